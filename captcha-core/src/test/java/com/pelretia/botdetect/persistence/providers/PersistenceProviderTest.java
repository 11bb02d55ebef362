/*
 * Defines, once for every storage backend, what a simple persistence provider must do. It must
 * save, check, load and remove a code under one key, and let entries expire after the provider's
 * timeout. Clear must drop only expired entries, and a provider must keep working after a
 * connection is closed. Subclasses supply provider(int), and each test writes under fresh random
 * keys so it never meets data left on the same store by other runs.
 */
package com.pelretia.botdetect.persistence.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.infrastructure.crypto.CodeCrypto;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The rules every provider keeps, each run against its real storage.
 */
abstract class PersistenceProviderTest {

	/** A provider built as SimplePersistenceProviderFactory builds it. */
	abstract ISimplePersistenceProvider provider(int codeTimeout) throws Exception;

	private static String newKey() {
		return "BDC_test_" + UUID.randomUUID().toString().replace("-", "");
	}

	@Test
	void savesLoadsAndRemovesCode() throws Exception {
		ISimplePersistenceProvider provider = provider(30);
		String key = newKey();
		assertFalse(provider.contains(key));
		assertNull(provider.load(key));

		provider.save(key, new Code("AB12C", 30, key));
		assertTrue(provider.contains(key));
		// The stored Code keeps its text encoded with the key, so decoding with that same key must
		// give back "AB12C".
		assertEquals("AB12C", CodeCrypto.decode(((Code) provider.load(key)).getCodeText(), key));

		provider.remove(key);
		assertFalse(provider.contains(key));
		assertNull(provider.load(key));
	}

	@Test
	void entriesExpireAfterTimeoutAndClearKeepsLiveOnes() throws Exception {
		// Both Codes carry the same 30, so only the provider timeout differs: with 1, the entry is
		// gone after the 2.5 second sleep, while the provider built with 30 keeps its entry
		// through clear().
		ISimplePersistenceProvider shortLived = provider(1);
		ISimplePersistenceProvider longLived = provider(30);
		String expiring = newKey();
		String live = newKey();
		shortLived.save(expiring, new Code("AB12C", 30, expiring));
		longLived.save(live, new Code("AB12C", 30, live));
		Thread.sleep(2500);

		shortLived.clear();
		assertFalse(shortLived.contains(expiring));
		assertNull(shortLived.load(expiring));
		assertTrue(longLived.contains(live));
	}

	@Test
	void closedSharedConnectionIsOpenedAgain() throws Exception {
		// Closing the connection of one provider must not break a provider built afterwards.
		provider(30).getConnection().close();
		ISimplePersistenceProvider provider = provider(30);
		String key = newKey();
		provider.save(key, new Code("AB12C", 30, key));
		assertTrue(provider.contains(key));
	}

}
