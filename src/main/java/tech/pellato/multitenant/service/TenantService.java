/*
 * Loads the whole tenant list from one Secrets Manager secret whose text is a JSON array of
 * tenants, parsed with the injected ObjectMapper. The secret name comes from a property with a
 * default. Each call fetches and parses again, and nothing is cached. A failure in either the
 * fetch or the parsing is rethrown as a RuntimeException that keeps the original cause.
 */
package tech.pellato.multitenant.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tech.pellato.multitenant.config.AwsSecretsManagerConfig;
import tech.pellato.multitenant.model.Tenant;

@Service
public class TenantService {

    @Value("${aws.secretsManager.multitenantSecretName:dev-multitenant-config}")
    private String multitenantSecretName;

    private final AwsSecretsManagerConfig secretsManagerConfig;

    private final ObjectMapper objectMapper;

    @Autowired
    public TenantService(AwsSecretsManagerConfig secretsManagerConfig, ObjectMapper objectMapper) {
        this.secretsManagerConfig = secretsManagerConfig;
        this.objectMapper = objectMapper;
    }

    public List<Tenant> findAll() {
        try {
            String tenantsJson = secretsManagerConfig.getSecret(multitenantSecretName);
            // The anonymous TypeReference keeps the List<Tenant> element type that erasure would
            // drop, so the elements become Tenant objects and not maps.
            return objectMapper.readValue(tenantsJson, new TypeReference<List<Tenant>>() {
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to load tenants from AWS Secrets Manager", e);
        }
    }

}
