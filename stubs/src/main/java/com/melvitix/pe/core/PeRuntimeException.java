package com.melvitix.pe.core;

/**
 * Stand-in for the platform's unchecked exception, which this library cannot have: it gives the
 * message key as its message; the arguments are not kept.
 */
public class PeRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PeRuntimeException(String messageKey) {
		super(messageKey);
	}

	public PeRuntimeException(String messageKey, Object[] args) {
		super(messageKey);
	}

	public PeRuntimeException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}

}
