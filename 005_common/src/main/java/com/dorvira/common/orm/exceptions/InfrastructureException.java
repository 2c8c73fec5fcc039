/*
 * An unchecked exception for persistence failures; HibernateUtil wraps runtime errors from opening
 * sessions and from committing in it, keeping the cause.
 */
package com.dorvira.common.orm.exceptions;

/**
 * A failure of the persistence layer.
 */
public class InfrastructureException extends RuntimeException {

	public InfrastructureException(String message) {
		super(message);
	}

	public InfrastructureException(Throwable cause) {
		super(cause);
	}

	public InfrastructureException(String message, Throwable cause) {
		super(message, cause);
	}
}
