/*
 * Spring Data JPA repository with only inherited CRUD and paging operations for Tenant entities
 * keyed by UUID.
 */
package tech.pellato.multitenant.repository;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import tech.pellato.multitenant.model.Tenant;

@Repository
public interface TenantRepository extends JpaRepository<Tenant, UUID> {}
