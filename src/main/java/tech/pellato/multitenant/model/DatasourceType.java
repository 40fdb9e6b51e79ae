/*
 * A fixed set of three datasource kinds.
 */
package tech.pellato.multitenant.model;

public enum DatasourceType {
    OSIRIS,
    ORGANIZATION,
    USER
}
