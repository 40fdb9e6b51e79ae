/*
 * Builds one Hikari connection pool per tenant at startup and keeps them in a map keyed by tenant
 * id. After injection, the tenants come from TenantService; for each one, the datasource entry
 * matching tenant.type is picked and turned into a PostgreSQL pool. The map's Object keys and
 * values match what AbstractRoutingDataSource takes as its target data sources, and
 * FlywayTenantMigration walks the same map. The map is filled only here, so tenantExists knows
 * only the tenants loaded at startup.
 */
package tech.pellato.multitenant.datasource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tech.pellato.multitenant.model.DataSourceConfig;
import tech.pellato.multitenant.model.Tenant;
import tech.pellato.multitenant.service.TenantService;

@Component
public class DataSourceManager {

    @Getter
    private Map<Object, Object> dataSources = new HashMap<>();

    @Value("${tenant.type}")
    private String tenantType;

    @Autowired
    private TenantService tenantService;

    @PostConstruct
    private void loadTenants() {
        List<Tenant> tenants = tenantService.findAll();

        for (Tenant tenant : tenants) {
            // Each tenant needs a datasource whose service equals tenant.type ignoring case, e.g.
            // "user" matches USER. Otherwise startup aborts. Only the first match is used.
            DataSourceConfig datasource = tenant.getDatasources().stream()
                    .filter(t -> t.getService().toString().equalsIgnoreCase(tenantType)).findFirst()
                    .orElseThrow(() -> new RuntimeException(String.format("No datasource found of type %s", tenantType)));
            HikariDataSource ds = getHikariDataSource(tenant, datasource);
            // Keys are the tenant id strings, the same type tenantExists looks up.
            dataSources.put(tenant.getTenantId(), ds);
        }
    }

    private HikariDataSource getHikariDataSource(Tenant tenant, DataSourceConfig datasource) {
        HikariConfig config = new HikariConfig();
        config.setUsername(datasource.getUsername());
        config.setPassword(datasource.getPassword());
        config.setJdbcUrl(String.format("jdbc:postgresql://%s:%d/%s", datasource.getHost(), datasource.getPort(), datasource.getDatabase()));
        config.setDriverClassName(datasource.getDriverClassName());
        // tenant.type user and tenant id ACME give the pool name user-acme.
        config.setPoolName(String.format("%s-%s", tenantType.toLowerCase(), tenant.getTenantId().toLowerCase()));

        // These three Integer fields are unboxed here, so a null in any of them throws and aborts
        // startup.
        config.setMaximumPoolSize(datasource.getMaxPoolSize());
        config.setMinimumIdle(datasource.getMinimumIdle());
        config.setIdleTimeout(datasource.getIdleTimeout().intValue());

        // Building HikariDataSource from a config starts the pool at once, so a database that
        // cannot be reached shows up during startup.
        return new HikariDataSource(config);
    }

    /**
     * Matches the id exactly, case included, against the keys stored by loadTenants.
     */
    public boolean tenantExists(String tenantId) {
        return dataSources.containsKey(tenantId);
    }
}
