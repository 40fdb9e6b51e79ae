/*
 * Routes each JDBC connection request to a pool chosen by the tenant id in the current context,
 * and falls back to the master pool under the key "master". Tenant pools come from TenantManager
 * on first use and are cached in this class's own map.
 */
package tech.pellato.multitenant.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import tech.pellato.multitenant.context.TenantContext;
import tech.pellato.multitenant.manager.TenantManager;

public class TenantAwareDataSource extends AbstractRoutingDataSource {

    private final TenantManager tenantManager;
    private final Map<Object, Object> resolvedDataSources = new ConcurrentHashMap<>();

    public TenantAwareDataSource(TenantManager tenantManager) {
        this.tenantManager = tenantManager;
        resolvedDataSources.put("master", tenantManager.getDefaultDataSource());
        setDefaultTargetDataSource(tenantManager.getDefaultDataSource());
        setTargetDataSources(resolvedDataSources);
        // Resolves the initial target map, so the source is usable before any tenant has been
        // seen.
        afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        String tenantId = TenantContext.getCurrentTenant();
        // When no tenant is in context, the work runs against master.
        return tenantId != null ? tenantId : "master";
    }

    @Override
    protected DataSource determineTargetDataSource() {
        String tenantId = (String) determineCurrentLookupKey();
        return (DataSource) resolvedDataSources.computeIfAbsent(tenantId, key -> {
            if ("master".equals(key)) {
                return tenantManager.getDefaultDataSource();
            } else {
                // This call may throw InvalidTenantException. computeIfAbsent then stores nothing,
                // so the next request for that tenant tries again.
                DataSource newDataSource = tenantManager.getOrCreateDataSource(tenantId);
                synchronized (this) {
                    // Hands the parent a fresh copy that also holds the new pool, then re-resolves
                    // its targets.
                    Map<Object, Object> updatedTargetDataSources = new ConcurrentHashMap<>(resolvedDataSources);
                    updatedTargetDataSources.put(tenantId, newDataSource);
                    setTargetDataSources(updatedTargetDataSources);
                    afterPropertiesSet();
                }
                return newDataSource;
            }
        });
    }
}
