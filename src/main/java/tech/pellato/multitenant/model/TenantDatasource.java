package tech.pellato.multitenant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Filled from the tenant secret JSON. Field names must match its keys.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class TenantDatasource implements Serializable {
    private DatasourceType type;
    private String host;
    private String database;
    /**
     * Printed with %d into the JDBC URL.
     */
    private Long port;
    private String username;
    private String password;
    private String driverClassName;

    private Integer maxPoolSize;
    private Integer minimumIdle;
    /**
     * Passed to Hikari as milliseconds.
     */
    private Integer idleTimeout;
}
