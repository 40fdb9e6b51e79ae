package tech.pellato.multitenant.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import tech.pellato.multitenant.config.FlywayTenantMigration;
import tech.pellato.multitenant.context.TenantContext;
import tech.pellato.multitenant.datasource.DataSourceManager;
import tech.pellato.multitenant.datasource.MultiTenantDataSource;

/**
 * Tenants read from the Secrets Manager secret (stubs/secrets/dev-multitenant-config), migrated by
 * Flyway at start.
 */
@SpringBootTest(properties = "tenant.migration.path=db/migration/tenant")
class SecretTenantsTest {

    @Autowired
    private DataSourceManager dataSourceManager;

    private static String database(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getCatalog();
        }
    }

    private DataSource pool(String tenantId) {
        return (DataSource) dataSourceManager.getDataSources().get(tenantId);
    }

    @Test
    void eachSecretTenantGetsAPoolOnItsTenantTypeDatabase() throws SQLException {
        assertThat(dataSourceManager.tenantExists("alpha")).isTrue();
        assertThat(dataSourceManager.tenantExists("acme")).isFalse();
        // beta's ORGANIZATION datasource points at alpha; tenant.type=user picks its USER one.
        assertThat(database(pool("beta"))).isEqualTo("beta");
    }

    @Test
    void flywayMigratesEverySecretTenantAtStart() {
        for (String tenantId : new String[] {"alpha", "beta"}) {
            JdbcTemplate jdbc = new JdbcTemplate(pool(tenantId));
            assertThat(jdbc.queryForList("select version from flyway_schema_history where success", String.class))
                    .contains("1");
            assertThat(jdbc.queryForObject("select count(*) from note", Integer.class)).isZero();
        }
    }

    @Test
    void flywayMigrationIsOneBeanAndOnlyWhenMigrationIsEnabled(@Autowired ApplicationContext context) {
        assertThat(context.getBeansOfType(FlywayTenantMigration.class)).hasSize(1);
        try (ConfigurableApplicationContext disabled = SpringApplication.run(ExampleApplication.class,
                "--tenant.migration.enabled=false", "--server.port=0")) {
            assertThat(disabled.getBeansOfType(FlywayTenantMigration.class)).isEmpty();
        }
    }

    @Test
    void multiTenantDataSourceRoutesByTenantContext() throws SQLException {
        MultiTenantDataSource routing = new MultiTenantDataSource();
        routing.setTargetDataSources(dataSourceManager.getDataSources());
        routing.afterPropertiesSet();
        try {
            TenantContext.setCurrentTenant("alpha");
            assertThat(database(routing)).isEqualTo("alpha");
            TenantContext.setCurrentTenant("beta");
            assertThat(database(routing)).isEqualTo("beta");
        } finally {
            TenantContext.clear();
        }
    }
}
