package tech.pellato.multitenant.config;

import lombok.Getter;
import lombok.Setter;

/**
 * Bound from app.datasource by TenantManager to build the master pool.
 */
@Getter
@Setter
public class MasterDataSourceProperties {
    private String url;
    private String username;
    private String password;
    private String driverClassName;
    private Hikari hikari;

    @Getter
    @Setter
    public static class Hikari {
        private int maximumPoolSize;
        private int minimumIdle;
        private long idleTimeout;
    }
}
