/*
 * The same key-value contract as IPersistenceProvider, plus getConnection, which returns an
 * IPersistenceConnection.
 */
package com.pelretia.botdetect.persistence;

public interface ISimplePersistenceProvider {
	
	void save(String key,Object value);
	
	Object load(String key);
	
	boolean contains(String key);
	
	void remove(String key);
	
	void clear();
	
	IPersistenceConnection getConnection();
	
}
