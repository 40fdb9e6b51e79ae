/*
 * Builds the Liquibase runner that applies the master changelog to the master database when the
 * application context starts, running only changesets tagged with the "master" context.
 */
package tech.pellato.multitenant.config;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LiquibaseConfig {

    private static final String LIQUIBASE_MASTER_CHANGELOG = "classpath:/db/changelog/master/schema-master.xml";

    @Bean
    public SpringLiquibase liquibase(@Qualifier("masterDataSource") DataSource masterDataSource) {
        // Stops startup with a clear message instead of handing Liquibase a null connection
        // source.
        if (masterDataSource == null) {
            throw new IllegalStateException("Master DataSource is not configured properly.");
        }

        SpringLiquibase springLiquibase = new SpringLiquibase();
        springLiquibase.setDataSource(masterDataSource);
        springLiquibase.setChangeLog(LIQUIBASE_MASTER_CHANGELOG);
        // Tenant databases run the "tenant" context instead, which keeps the two sets of
        // changesets apart.
        springLiquibase.setContexts("master");
        springLiquibase.setShouldRun(true);
        return springLiquibase;
    }
}
