/*
 * Tenant entity over t_tenant with soft delete. Deleting runs an UPDATE that stamps deleted_at,
 * and the Where clause hides those rows from queries.
 */
package tech.pellato.multitenant.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * Equality compares only this class's fields, tenantId and datasources, and not the inherited id.
 */
@Data
@Entity
@Builder(toBuilder = true)
@DynamicInsert
@DynamicUpdate
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Table(name = "t_tenant")
@Where(clause = "deleted_at is null")
@SQLDelete(sql = "UPDATE t_tenant SET deleted_at = CURRENT_TIMESTAMP WHERE id=?")
public class Tenant extends AbstractModel implements Serializable {

    @Column(name = "tenant_id",nullable = false)
    private String tenantId;
    /**
     * The data source configs own this relation through their tenant field, and this side only
     * mirrors it.
     */
    @OneToMany(mappedBy = "tenant")
    private List<DataSourceConfig> datasources;

}
