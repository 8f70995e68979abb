package com.melvitix.pe.core;

/**
 * Stand-in for the platform's checked exception, which this library cannot have: its message is
 * the message key; the arguments are not kept.
 */
public class PeException extends Exception {

	private static final long serialVersionUID = 1L;

	public PeException(String messageKey) {
		this(messageKey, null);
	}

	public PeException(String messageKey, Object[] args) {
		super(messageKey);
	}

	public String getMessageKey() {
		return getMessage();
	}

}
