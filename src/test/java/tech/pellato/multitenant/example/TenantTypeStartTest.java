package tech.pellato.multitenant.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.core.NestedExceptionUtils;

class TenantTypeStartTest {

    @Test
    void startFailsWhenASecretTenantHasNoDatasourceOfTenantType() {
        Exception failure = assertThrows(Exception.class,
                () -> SpringApplication.run(ExampleApplication.class, "--tenant.type=mitra", "--server.port=0"));
        assertThat(NestedExceptionUtils.getMostSpecificCause(failure)).hasMessage("No datasource found of type mitra");
    }
}
