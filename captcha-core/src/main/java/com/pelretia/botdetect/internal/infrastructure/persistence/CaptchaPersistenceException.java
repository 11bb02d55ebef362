package com.pelretia.botdetect.internal.infrastructure.persistence;

/**
 * Unchecked wrapper for a failure of the persistence storage.
 */
public class CaptchaPersistenceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets a SQLException escape methods that declare no checked exceptions.
	 */
	public CaptchaPersistenceException(Throwable cause) {
		super(cause);
	}

}
