/*
 * Registers the tenant migration bean only when tenant.migration.enabled is exactly true, with a
 * missing property meaning off, and creates it after the bean named liquibase.
 */
package tech.pellato.multitenant.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@ConditionalOnProperty(prefix = "tenant.migration", name = "enabled", havingValue = "true", matchIfMissing = false)
public class TenantMigrationConfig {

    @Bean(name = "tenantDatasourceMigration")
    @DependsOn("liquibase")
    public FlywayTenantMigration tenantFlywayMigration() {
        // Returned from a @Bean method, the object is still injected by Spring, so its @Value and
        // @Autowired fields are filled.
        return new FlywayTenantMigration();
    }
}
