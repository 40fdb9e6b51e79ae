/*
 * Routes each connection request to the target data source whose key equals the value returned by
 * TenantContext.getCurrentTenant.
 */
package tech.pellato.multitenant.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import tech.pellato.multitenant.context.TenantContext;

public class MultiTenantDataSource extends AbstractRoutingDataSource {
    @Override
    protected Object determineCurrentLookupKey() {
        return TenantContext.getCurrentTenant();
    }
}
