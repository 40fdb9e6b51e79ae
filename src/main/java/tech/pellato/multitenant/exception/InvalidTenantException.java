/*
 * Unchecked error raised when no data source configuration exists for a tenant and service.
 */
package tech.pellato.multitenant.exception;

public class InvalidTenantException extends RuntimeException {

    private static final long serialVersionUID = 3457628169719430758L;

    public InvalidTenantException(String message) {
        super(message);
    }
}
