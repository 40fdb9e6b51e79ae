package tech.pellato.multitenant.example;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import tech.pellato.multitenant.model.AbstractModel;

@Getter
@Setter
@Entity
@Table(name = "note")
public class Note extends AbstractModel {
    private String text;
}
