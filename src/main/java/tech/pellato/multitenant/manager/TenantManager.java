/*
 * Owns the connection pools. One master pool is built from the app.datasource settings at startup,
 * and one pool per tenant is built lazily from that tenant's stored row for this service, then
 * cached until evicted. A new tenant pool can run the tenant Liquibase changelog before it is
 * handed out. init parses the service enum once, and it must run before any tenant lookup because
 * the repository query filters by that value.
 */
package tech.pellato.multitenant.manager;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import tech.pellato.multitenant.config.MasterDataSourceProperties;
import tech.pellato.multitenant.context.TenantContext;
import tech.pellato.multitenant.exception.InvalidTenantException;
import tech.pellato.multitenant.model.DataSourceConfig;
import tech.pellato.multitenant.model.Service;
import tech.pellato.multitenant.repository.DataSourceConfigRepository;

@Slf4j
@Component
@RequiredArgsConstructor
public class TenantManager {

    @Value("${tenant.service}")
    private String serviceFromProperty;

    @Value("${tenant.migration.path}")
    private String migrationPath;
    @Value("${tenant.migration.enabled}")
    private boolean migrationEnabled;
    /**
     * Set in init from tenant.service and null until then.
     */
    private Service service;

    private final DataSourceConfigRepository dataSourceConfigRepository;
    /**
     * Cache of tenant pools keyed by tenant id. computeIfAbsent on this concurrent map makes
     * parallel first requests for the same tenant build only one pool.
     */
    private final Map<String, DataSource> tenantDataSources = new ConcurrentHashMap<>();
    private final Environment environment;

    @Getter
    private DataSource defaultDataSource;

    @PostConstruct
    public void init() {
        // Uppercasing lets the property use any case, so "asap_flow" becomes ASAP_FLOW. A name
        // that is not in the enum throws IllegalArgumentException and stops startup.
        this.service = Service.valueOf(serviceFromProperty.toUpperCase());
        this.defaultDataSource = createDefaultDataSource();
    }

    public DataSource getOrCreateDataSource(String tenantId) {
        // If creation fails, no entry is stored, so a later call tries again.
        return tenantDataSources.computeIfAbsent(tenantId, this::createTenantDataSource);
    }

    private DataSource createDefaultDataSource() {
        log.info("Creating default data source for master");
        Binder binder = Binder.get(environment);
        // get() throws if nothing is bound under app.datasource.
        MasterDataSourceProperties properties = binder.bind("app.datasource", MasterDataSourceProperties.class).get();
        HikariConfig config = new HikariConfig();
        config.setUsername(properties.getUsername());
        config.setPassword(properties.getPassword());
        config.setJdbcUrl(properties.getUrl());
        config.setDriverClassName(properties.getDriverClassName());
        config.setPoolName("master-pool");
        config.setMaximumPoolSize(properties.getHikari().getMaximumPoolSize());
        config.setMinimumIdle(properties.getHikari().getMinimumIdle());
        config.setIdleTimeout(properties.getHikari().getIdleTimeout());
        return new HikariDataSource(config);
    }

    private DataSource createTenantDataSource(String tenantId) {
        log.info("Creating data source for tenant {}", tenantId);
        // The row must match both the tenant id and this service. Otherwise InvalidTenantException
        // propagates out through computeIfAbsent.
        DataSourceConfig config = dataSourceConfigRepository.findByTenant_TenantIdAndService(tenantId,service)
                .orElseThrow(() -> new InvalidTenantException("DataSource not found for tenant: " + tenantId+" and service: "+service));

        HikariConfig hikariConfig = getHikariConfig(config);
        HikariDataSource ds = new HikariDataSource(hikariConfig);
        // Migrations are skipped when the tenant in context is "master", even if they are enabled.
        if (migrationEnabled && !Objects.equals(TenantContext.getCurrentTenant(), "master")) {
            try {
                runLiquibaseMigrations(ds);
            } catch (RuntimeException e) {
                // Closes the half-built pool so a failed migration holds no connections, then
                // rethrows the error.
                ds.close();
                throw e;
            }
        }
        return ds;
    }

    private static HikariConfig getHikariConfig(DataSourceConfig config) {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl("jdbc:postgresql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase());
        hikariConfig.setUsername(config.getUsername());
        hikariConfig.setPassword(config.getPassword());
        hikariConfig.setDriverClassName(config.getDriverClassName());
        hikariConfig.setMaximumPoolSize(config.getMaxPoolSize());
        hikariConfig.setMinimumIdle(config.getMinimumIdle());
        // The stored idle timeout is narrowed to an int before it is passed to Hikari.
        hikariConfig.setIdleTimeout(config.getIdleTimeout().intValue());
        return hikariConfig;
    }

    /**
     * Runs Liquibase migrations for the given tenant-specific DataSource.
     */
    private void runLiquibaseMigrations(DataSource dataSource) {
        log.info("Running Liquibase migrations for DataSource.");
        SpringLiquibase springLiquibase = new SpringLiquibase();
        springLiquibase.setDataSource(dataSource);
        springLiquibase.setChangeLog(migrationPath);
        springLiquibase.setContexts("tenant");

        try {
            // Runs the changelog immediately with the "tenant" context. A failure is rethrown, so
            // pool creation fails, the new pool is closed and none is cached for that tenant.
            springLiquibase.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to execute Liquibase migrations for tenant DataSource.", e);
        }
    }

    public void evictDataSource(String tenantId) {
        // Evicting an unknown tenant does no harm: remove returns null, nothing is closed, and the
        // log line still appears.
        DataSource dataSource = tenantDataSources.remove(tenantId);
        if (dataSource instanceof HikariDataSource) {
            ((HikariDataSource) dataSource).close();
        }
        log.info("Evicted data source for tenant {}", tenantId);
    }

    public DataSource getCurrentTenantDataSource() {
        String tenantId = TenantContext.getCurrentTenant();
        // The routing DataSource falls back to master, but this method requires a tenant in
        // context.
        if (tenantId == null) {
            throw new IllegalStateException("No tenant identifier found in context!");
        }
        return getOrCreateDataSource(tenantId);
    }
}
