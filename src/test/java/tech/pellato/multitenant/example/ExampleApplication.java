package tech.pellato.multitenant.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A service that includes the library: its own notes live in each tenant's database.
 */
@SpringBootApplication(scanBasePackages = "tech.pellato.multitenant")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
