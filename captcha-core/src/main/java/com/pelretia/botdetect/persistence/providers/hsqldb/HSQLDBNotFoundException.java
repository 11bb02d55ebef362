package com.pelretia.botdetect.persistence.providers.hsqldb;

/**
 * Thrown when the HSQLDB client library is not on the classpath.
 */
public class HSQLDBNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HSQLDBNotFoundException(String message) {
		super(message);
	}

}
