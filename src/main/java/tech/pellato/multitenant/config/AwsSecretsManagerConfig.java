/*
 * Builds one Secrets Manager client after injection, from a static access key pair and a region
 * read from properties, and looks up a secret's text by name. The client is only created in the
 * post-construct hook, so getSecret works only once the bean is initialized; before that the
 * client field is null.
 */
package tech.pellato.multitenant.config;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

@Component
public class AwsSecretsManagerConfig {

    @Value("${aws.accessKeyId}")
    private String accessId;

    @Value("${aws.secretAccessKey}")
    private String secretAccessKey;

    @Value("${aws.secretsManager.region}")
    private String region;

    private SecretsManagerClient secretsManagerClient;

    @PostConstruct
    private void initializeSecretsManagerClient() {
        // Credentials are fixed when the bean starts, so changed key properties take effect only
        // after the bean is created again.
        this.secretsManagerClient = SecretsManagerClient.builder()
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(accessId, secretAccessKey)))
                .build();
    }

    public String getSecret(String secretName) {

        GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build();

        GetSecretValueResponse getSecretValueResponse = secretsManagerClient.getSecretValue(getSecretValueRequest);
        // secretString holds the text form of the secret; a secret stored only as binary gives
        // null here.
        return getSecretValueResponse.secretString();
    }
}
