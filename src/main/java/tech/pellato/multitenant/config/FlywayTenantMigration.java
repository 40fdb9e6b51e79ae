/*
 * Runs Flyway migrations from one location against each tenant pool in DataSourceManager's map,
 * once, when the bean's properties are set. Tenants are migrated one after another in the map's
 * iteration order, and an exception from any migration stops the loop and fails creation of this
 * bean.
 */
package tech.pellato.multitenant.config;

import java.util.Map;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import tech.pellato.multitenant.datasource.DataSourceManager;

public class FlywayTenantMigration implements InitializingBean {

    @Value("${tenant.migration.path:db/migration/tenant}")
    private String tenantMigrationPath;

    private static final Logger log = LoggerFactory.getLogger(FlywayTenantMigration.class);

    @Autowired
    private DataSourceManager dataSourceManager;

    public void migrate() {
        log.info("Starting flyway migrations for masterDataSource");
        for (Map.Entry<Object, Object> entry : dataSourceManager.getDataSources().entrySet()) {
            log.info("Migrating tenant data source {}", entry.getKey());
            Flyway.configure()
                    .dataSource((DataSource) entry.getValue())
                    .locations(tenantMigrationPath)
                    .baselineOnMigrate(true)
                    .load()
                    .migrate();
        }
    }

    /**
     * Spring calls this after field injection, so dataSourceManager and the path are set before
     * migrate runs.
     */
    public void afterPropertiesSet() throws Exception {
        migrate();
    }
}
