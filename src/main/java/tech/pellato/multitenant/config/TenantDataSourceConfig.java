/*
 * Wires the JPA stack used for tenant data. A routing DataSource picks a pool per connection from
 * the tenant context. An entity manager factory over it scans the packages named by
 * tenant.entities, and a transaction manager is built on that factory. Repositories in the
 * packages named by tenant.repositories are bound to this factory and transaction manager by bean
 * name, so the names below must match the annotation.
 */
package tech.pellato.multitenant.config;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

import tech.pellato.multitenant.datasource.TenantAwareDataSource;
import tech.pellato.multitenant.manager.TenantManager;

@Configuration
@EnableJpaRepositories(
        basePackages = "${tenant.repositories}",
        entityManagerFactoryRef = "tenantEntityManagerFactory",
        transactionManagerRef = "tenantTransactionManager"
)
public class TenantDataSourceConfig {

    private final TenantManager tenantManager;

    public TenantDataSourceConfig(TenantManager tenantManager) {
        this.tenantManager = tenantManager;
    }

    /**
     * Tenant-aware DataSource routing logic.
     */
    @Bean(name = "tenantAwareDataSource")
    public DataSource tenantAwareDataSource() {
        TenantAwareDataSource dataSource = new TenantAwareDataSource(tenantManager);
        // Registers the master pool as the fallback target, and afterPropertiesSet resolves the
        // target map before the bean is first used.
        dataSource.setDefaultTargetDataSource(tenantManager.getDefaultDataSource());
        dataSource.afterPropertiesSet();
        return dataSource;
    }

    /**
     * Tenant-aware EntityManagerFactory to provide entity packages for tenant databases.
     */
    @Bean(name = "tenantEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean tenantEntityManagerFactory(
            EntityManagerFactoryBuilder builder,
            @Value("${tenant.entities}") String models,
            @Qualifier("tenantAwareDataSource") DataSource tenantAwareDataSource) {

        // Every query through this factory gets its connection from the routing DataSource, so the
        // tenant in context when the connection is taken decides which database is used.
        return builder
                .dataSource(tenantAwareDataSource)
                .packages(models)
                .persistenceUnit("tenant-pu")
                .build();
    }

    /**
     * Defines a transaction manager for tenant-specific entity management.
     */
    @Bean(name = "tenantTransactionManager")
    public PlatformTransactionManager tenantTransactionManager(
            @Qualifier("tenantEntityManagerFactory") EntityManagerFactory tenantEntityManagerFactory) {
        // The transaction manager binds to the tenant factory, so a transaction keeps one
        // connection, and so one tenant database, until it ends.
        return new JpaTransactionManager(tenantEntityManagerFactory);
    }
}
