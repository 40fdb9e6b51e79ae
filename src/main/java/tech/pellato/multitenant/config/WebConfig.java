/*
 * Registers the tenant interceptor with Spring MVC so that it runs around handled requests.
 */
package tech.pellato.multitenant.config;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.pellato.multitenant.interceptor.TenantInterceptor;

@Configuration
@RequiredArgsConstructor
public class WebConfig implements WebMvcConfigurer {

    private final TenantInterceptor tenantInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor applies to every request path.
        registry.addInterceptor(tenantInterceptor);
    }
}
