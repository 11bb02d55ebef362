/*
 * Runs the shared provider rules against an in-memory HSQLDB database. Every provider(...) call
 * connects to the same named database as user SA and wraps that connection with the given code
 * timeout.
 */
package com.pelretia.botdetect.persistence.providers;

import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.persistence.providers.hsqldb.HSQLDBConnection;
import com.pelretia.botdetect.persistence.providers.hsqldb.HSQLDBPersistenceProvider;

class HSQLDBPersistenceProviderTest extends PersistenceProviderTest {

	ISimplePersistenceProvider provider(int codeTimeout) {
		HSQLDBConnection connection = new HSQLDBConnection("jdbc:hsqldb:mem:bdc_hsqldb_database", "SA", "");
		return new HSQLDBPersistenceProvider(connection.getConnection(), codeTimeout);
	}

}
