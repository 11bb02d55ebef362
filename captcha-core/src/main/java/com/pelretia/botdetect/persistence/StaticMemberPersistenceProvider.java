package com.pelretia.botdetect.persistence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class capable to persist objects in static map 
 * (persists as long as app is alive).
 */
public class StaticMemberPersistenceProvider implements IPersistenceProvider {
    
    // Singleton
    private StaticMemberPersistenceProvider() {
    }
    
    private static volatile StaticMemberPersistenceProvider instance = null;
    private static Object locker = new Object();

    /**
     * There is only one instance, so all callers share a single container that lasts as long as
     * the class stays loaded.
     */
    public static StaticMemberPersistenceProvider getInstance() {
	if (instance == null) {
	    synchronized(locker) {
		if (instance == null) { // Repetition avoids concurrency issues
		    instance = new StaticMemberPersistenceProvider();
		}
	    }
	}
	return instance;
    }

    // Namespacing for keys
    private String keyNameSpace = "SimplePersistenceProvider_";
    /**
     * Every key gets the same prefix, so stored keys never match the raw keys callers pass. A null
     * key becomes the prefix followed by "null", and so shares an entry with the string "null".
     */
    private String getHashMapKey(String key) {
	return keyNameSpace + key;
    }
    
    // Container
    private Map container =  Collections.synchronizedMap(new HashMap());

    /**
     * Generic object persistence implementation.
     *
     * Persists an object.
     *
     * @param key String key
     * @param obj object to be persisted
     */
    public void save(String key, Object obj) {
	container.put(getHashMapKey(key), obj);
    }

    /**
     * Generic object persistence implementation.
     *
     * Loads the previously persisted object from the data storage.
     *
     * @param key String key
     * @return The persisted object, or null if the key is not present.
     */
    public Object load(String key) {	
	// Null comes back both for a missing key and for a key saved with a null value. Use contains
	// to tell these apart.
	return container.get(getHashMapKey(key));
    }

    /**
     * Generic object persistence implementation.
     *
     * Checks is an <code>Object</code> key exists in the data storage.
     *
     * @param key String key
     * @return *true* if the key exists in the data storage, otherwise return *false*.
     */
    public boolean contains(String key) {
	// Each call is synchronized on its own. A contains followed by a load is not atomic, so
	// another thread may remove the entry in between.
	return container.containsKey(getHashMapKey(key));
    }

    /**
     * Generic object persistence implementation.
     *
     * Removes one <code>Object</code> specified by its unique key from
     * persistence storage.
     *
     * @param key String key
     */
    public void remove(String key) {
	container.remove(getHashMapKey(key));
    }

    /**
     * Generic object persistence implementation.
     *
     * Removes all previously persisted objects from the data storage.
     */
    public void clear() {
	// This empties the shared container for every caller.
	container.clear();
    }
}
