package com.pelretia.botdetect.web.servlet.persistence;

import com.pelretia.botdetect.persistence.IPersistenceProvider;

import javax.servlet.http.HttpSession;

public class JavaSessionPersistenceProvider implements IPersistenceProvider {
	/**
	 * Prefixing keeps these attributes apart from others in the same session, so key "k" is stored
	 * as "SessionPersistanceProvider_k".
	 */
	private static final String KEY_NAME_SPACE = "SessionPersistanceProvider_";
	
	private HttpSession session;
	
	/**
	 * Constructor.
	 * @param session HttpSession
	 */
	public JavaSessionPersistenceProvider(HttpSession session) {
		this.session = session;
	}

	/**
	 * Generates session key by key passed.
	 * @param key key
	 * @return generated session key
	 */
	private String getSessionKey(String key) {
		return KEY_NAME_SPACE + key;
	}
 
	/* (non-Javadoc)
	 * @see com.pelretia.botdetect.persistence.IPersistenceProvider#save(java.lang.String, java.lang.Object)
	 */
	@Override
	public void save(String key, Object value) {
		String sessionKey = getSessionKey(key);
		session.setAttribute(sessionKey, value);
	}

	/* (non-Javadoc)
	 * @see com.pelretia.botdetect.persistence.IPersistenceProvider#load(java.lang.String)
	 */
	@Override
	public Object load(String key) {
		String sessionKey = getSessionKey(key);
		return session.getAttribute(sessionKey);
	}

	/* (non-Javadoc)
	 * @see com.pelretia.botdetect.persistence.IPersistenceProvider#contains(java.lang.String)
	 */
	@Override
	public boolean contains(String key) {
		String sessionKey = getSessionKey(key);
		// A null attribute counts as absent, so a key saved with a null value is reported as not
		// contained.
		return session.getAttribute(sessionKey) != null;
	}

	/* (non-Javadoc)
	 * @see com.pelretia.botdetect.persistence.IPersistenceProvider#remove(java.lang.String)
	 */
	@Override
	public void remove(String key) {
		String sessionKey = getSessionKey(key);
		session.removeAttribute(sessionKey); 
	}

	/**
	 * Invalidates the whole session.
	 */
	public void clear() {
		// This invalidates the entire session, which also drops attributes not written through
		// this provider.
		if (session != null) {			
			session.invalidate();
		}
	}
}
