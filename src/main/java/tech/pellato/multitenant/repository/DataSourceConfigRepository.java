/*
 * Spring Data JPA repository giving CRUD access to DataSourceConfig entities keyed by UUID.
 */
package tech.pellato.multitenant.repository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import tech.pellato.multitenant.model.DataSourceConfig;
import tech.pellato.multitenant.model.Service;

@Repository
public interface DataSourceConfigRepository extends JpaRepository<DataSourceConfig, UUID> {
  /**
   * Derived query: the underscore traverses to tenant.tenantId, also matching service; the
   * Optional is empty when nothing matches.
   */
  Optional<DataSourceConfig> findByTenant_TenantIdAndService(String tenantId, Service service);
}
