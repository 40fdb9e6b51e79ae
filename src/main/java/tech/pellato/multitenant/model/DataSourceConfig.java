/*
 * JPA entity in t_datasource_config describing one tenant database connection: location, login,
 * service and pool sizing. DataSourceManager reads it through the getters and compares the
 * service's toString to tenant.type.
 */
package tech.pellato.multitenant.model;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "t_datasource_config")
public class DataSourceConfig extends AbstractModel implements Serializable {
    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;
    private Service service;
    private String host;
    private String database;
    /**
     * Formatted with %d into the JDBC URL.
     */
    private Long port;
    private String username;
    private String password;
    private String driverClassName;

    private Integer maxPoolSize;
    private Integer minimumIdle;
    /**
     * Milliseconds, as Hikari reads its idle timeout.
     */
    private Integer idleTimeout;
}
