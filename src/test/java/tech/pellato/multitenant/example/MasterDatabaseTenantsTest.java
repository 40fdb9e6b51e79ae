package tech.pellato.multitenant.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.servlet.ServletException;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.web.servlet.MockMvc;

import tech.pellato.multitenant.context.TenantContext;
import tech.pellato.multitenant.exception.InvalidTenantException;
import tech.pellato.multitenant.manager.TenantManager;
import tech.pellato.multitenant.model.DataSourceConfig;
import tech.pellato.multitenant.model.Service;
import tech.pellato.multitenant.model.Tenant;
import tech.pellato.multitenant.repository.DataSourceConfigRepository;
import tech.pellato.multitenant.repository.TenantRepository;

/**
 * Tenants registered in the master database, reached through the X-Tenant-ID header.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MasterDatabaseTenantsTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private DataSourceConfigRepository dataSourceConfigRepository;

    @Autowired
    private TenantManager tenantManager;

    @Autowired
    @Qualifier("masterDataSource")
    private DataSource masterDataSource;

    @BeforeAll
    static void registerTenants(@Autowired TenantRepository tenants, @Autowired DataSourceConfigRepository configs) {
        register(tenants, configs, "acme", "acme");
        register(tenants, configs, "globex", "globex");
    }

    private static void register(TenantRepository tenants, DataSourceConfigRepository configs, String tenantId, String database) {
        Tenant tenant = tenants.save(Tenant.builder().tenantId(tenantId).build());
        configs.save(new DataSourceConfig(tenant, Service.USER, "localhost", database, 5433L,
                "postgres", "postgres", "org.postgresql.Driver", 2, 1, 30000));
    }

    @Test
    void eachTenantReadsAndWritesItsOwnDatabase() throws Exception {
        // The note table comes from the tenant changelog, run on each tenant's first request.
        mockMvc.perform(post("/notes").header("X-Tenant-ID", "acme")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"text\":\"for acme\"}"))
                .andExpect(jsonPath("$.text").value("for acme"));

        mockMvc.perform(get("/notes").header("X-Tenant-ID", "acme"))
                .andExpect(jsonPath("$[*].text").value("for acme"));
        mockMvc.perform(get("/notes").header("X-Tenant-ID", "globex"))
                .andExpect(content().json("[]"));
        assertThat(new JdbcTemplate(tenantManager.getOrCreateDataSource("acme"))
                .queryForObject("select count(*) from databasechangelog", Integer.class)).isEqualTo(1);
    }

    @Test
    void unknownTenantFailsUntilItIsRegistered() throws Exception {
        ServletException failure = assertThrows(ServletException.class,
                () -> mockMvc.perform(get("/notes").header("X-Tenant-ID", "nobody")));
        Throwable cause = NestedExceptionUtils.getMostSpecificCause(failure);
        assertThat(cause).isInstanceOf(InvalidTenantException.class)
                .hasMessage("DataSource not found for tenant: nobody and service: USER");

        register(tenantRepository, dataSourceConfigRepository, "nobody", "globex");
        mockMvc.perform(get("/notes").header("X-Tenant-ID", "nobody"))
                .andExpect(content().json("[]"));
    }

    @Test
    void requestWithoutTenantUsesTheMasterDatabase() throws Exception {
        // The master changelog made the master tables; the tenant note table is not among them.
        assertThat(new JdbcTemplate(masterDataSource).queryForList(
                "select tablename from pg_tables where schemaname = 'public'", String.class))
                .contains("t_tenant", "t_datasource_config").doesNotContain("note");

        ServletException failure = assertThrows(ServletException.class, () -> mockMvc.perform(get("/notes")));
        assertThat(NestedExceptionUtils.getMostSpecificCause(failure))
                .hasMessageContaining("relation \"note\" does not exist");
    }

    @Test
    void failedTenantMigrationClosesTheNewPool() throws InterruptedException {
        // The postgres database already holds a note table that the tenant changelog did not make.
        new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5433/postgres", "postgres", "postgres"))
                .execute("create table if not exists note (id int)");
        register(tenantRepository, dataSourceConfigRepository, "hooli", "postgres");

        assertThrows(IllegalStateException.class, () -> tenantManager.getOrCreateDataSource("hooli"));

        JdbcTemplate master = new JdbcTemplate(masterDataSource);
        String openConnections = "select count(*) from pg_stat_activity where datname = 'postgres'";
        for (int tries = 0; tries < 50 && master.queryForObject(openConnections, Integer.class) > 0; tries++) {
            Thread.sleep(100);
        }
        assertThat(master.queryForObject(openConnections, Integer.class)).isZero();
    }

    @Test
    void deletingTenantSoftDeletesIt() {
        Tenant tenant = tenantRepository.save(Tenant.builder().tenantId("initech").build());
        assertThat(tenantRepository.findById(tenant.getId())).isPresent();

        tenantRepository.delete(tenant);

        assertThat(tenantRepository.findById(tenant.getId())).isEmpty();
        assertThat(new JdbcTemplate(masterDataSource).queryForObject(
                "select deleted_at is not null from t_tenant where id = ?", Boolean.class, tenant.getId())).isTrue();
    }

    @Test
    void currentTenantPoolIsBuiltAgainAfterEviction() {
        TenantContext.clear();
        assertThat(assertThrows(IllegalStateException.class, tenantManager::getCurrentTenantDataSource))
                .hasMessage("No tenant identifier found in context!");

        register(tenantRepository, dataSourceConfigRepository, "umbrella", "acme");
        TenantContext.setCurrentTenant("umbrella");
        try {
            HikariDataSource first = (HikariDataSource) tenantManager.getCurrentTenantDataSource();
            assertThat(tenantManager.getCurrentTenantDataSource()).isSameAs(first);

            tenantManager.evictDataSource("umbrella");

            assertThat(first.isClosed()).isTrue();
            HikariDataSource fresh = (HikariDataSource) tenantManager.getCurrentTenantDataSource();
            assertThat(fresh).isNotSameAs(first);
            assertThat(fresh.isClosed()).isFalse();
        } finally {
            TenantContext.clear();
        }
    }
}
