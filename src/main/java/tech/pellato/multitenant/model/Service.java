package tech.pellato.multitenant.model;

/**
 * Services a data source row can belong to; tenant.service must name one of them.
 */
public enum Service {
    
    OSIRIS,ORGANIZATION, USER,MITRA,ASAP_FLOW,AUTH,MANAGER,INTEGRATION
    
}
