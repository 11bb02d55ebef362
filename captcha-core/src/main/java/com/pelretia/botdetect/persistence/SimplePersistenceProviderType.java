package com.pelretia.botdetect.persistence;

public enum SimplePersistenceProviderType {

	HSQLDB, REDIS, MEMCACHED, UNKNOWN;

	/**
	 * Case-insensitive; null or an unrecognized name gives UNKNOWN.
	 */
	public static SimplePersistenceProviderType parseString(String value) {
		for (SimplePersistenceProviderType type : values()) {
			// equalsIgnoreCase is false for null; the text "unknown" also matches UNKNOWN here.
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}

}
