package com.pelretia.botdetect.persistence;

/**
 * The shared client behind a persistence provider.
 */
public interface IPersistenceConnection {

	/**
	 * The providers return a lambda over their client's close or shutdown method.
	 */
	void close() throws Exception;

}
