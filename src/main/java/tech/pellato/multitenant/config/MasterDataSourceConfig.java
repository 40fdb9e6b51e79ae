package tech.pellato.multitenant.config;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.config.BootstrapMode;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

import tech.pellato.multitenant.manager.TenantManager;

/**
 * The library's own repositories work on the master pool, never through the tenant-routed one.
 * They bootstrap lazily, since TenantManager needs DataSourceConfigRepository and this factory
 * needs TenantManager's pool.
 */
@Configuration
@EnableJpaRepositories(
        basePackages = "tech.pellato.multitenant.repository",
        entityManagerFactoryRef = "masterEntityManagerFactory",
        transactionManagerRef = "masterTransactionManager",
        bootstrapMode = BootstrapMode.LAZY
)
public class MasterDataSourceConfig {

    private final TenantManager tenantManager;

    public MasterDataSourceConfig(TenantManager tenantManager) {
        this.tenantManager = tenantManager;
    }

    @Primary
    @Bean(name = "masterDataSource")
    public DataSource masterDataSource() {
        return tenantManager.getDefaultDataSource();
    }

    @Primary
    @Bean(name = "masterEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean masterEntityManagerFactory(
            EntityManagerFactoryBuilder builder,
            @Qualifier("masterDataSource") DataSource masterDataSource) {
        return builder
                .dataSource(masterDataSource)
                .packages("tech.pellato.multitenant.model")
                .persistenceUnit("master-pu")
                .build();
    }

    @Primary
    @Bean(name = "masterTransactionManager")
    public PlatformTransactionManager masterTransactionManager(
            @Qualifier("masterEntityManagerFactory") EntityManagerFactory masterEntityManagerFactory) {
        return new JpaTransactionManager(masterEntityManagerFactory);
    }
}
