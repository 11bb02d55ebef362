/*
 * Contract for key-value storage: save, load, check or remove one entry, or clear all entries.
 */
package com.pelretia.botdetect.persistence;

public interface IPersistenceProvider {

	void save(String key, Object value);

	Object load(String key);

	boolean contains(String key);

	void remove(String key);

	void clear();

}
