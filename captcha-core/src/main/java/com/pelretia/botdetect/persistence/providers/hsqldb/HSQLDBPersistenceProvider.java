/*
 * Stores captcha values as rows of the BDC_PERSISTENCE table over a given JDBC connection, and
 * expects that table to exist as HSQLDBConnection creates it. Reads go through loadText, which
 * ignores expired rows, and writes go through update. Expired rows stay in the table until clear
 * deletes them.
 */
package com.pelretia.botdetect.persistence.providers.hsqldb;

import com.pelretia.botdetect.internal.infrastructure.io.Serialization;
import com.pelretia.botdetect.internal.infrastructure.persistence.CaptchaPersistenceException;
import com.pelretia.botdetect.persistence.IPersistenceConnection;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps each value Java-serialized in the BDC_PERSISTENCE table, with the time (ms) it expires.
 */
public class HSQLDBPersistenceProvider implements ISimplePersistenceProvider {

	private final Connection connection;
	/**
	 * Lifetime of a saved value in seconds; save turns it into an absolute expiry time in
	 * milliseconds.
	 */
	private final int codeTimeout;

	public HSQLDBPersistenceProvider(Connection connection, int codeTimeout) {
		this.connection = connection;
		this.codeTimeout = codeTimeout;
	}

	public void save(String key, Object value) {
		// MERGE inserts a new key or overwrites the value and expiry of an existing one, so saving
		// twice under one key leaves a single row. With codeTimeout 1200 the row expires 1,200,000
		// ms after the save; the 1000L keeps the product in long arithmetic.
		update("MERGE INTO BDC_PERSISTENCE USING (VALUES (CAST(? AS VARCHAR(255)), CAST(? AS LONGVARCHAR), "
				+ "CAST(? AS BIGINT))) AS V (K, D, E) ON KEY_NAME = V.K "
				+ "WHEN MATCHED THEN UPDATE SET VALUE_DATA = V.D, EXPIRES_AT = V.E "
				+ "WHEN NOT MATCHED THEN INSERT VALUES (V.K, V.D, V.E)",
				key, Serialization.serialize(value), System.currentTimeMillis() + codeTimeout * 1000L);
	}

	public Object load(String key) {
		return Serialization.deserialize(loadText(key));
	}

	public boolean contains(String key) {
		// An expired row that clear has not yet removed counts as absent, because loadText filters
		// on EXPIRES_AT.
		return loadText(key) != null;
	}

	public void remove(String key) {
		update("DELETE FROM BDC_PERSISTENCE WHERE KEY_NAME = ?", key);
	}

	/**
	 * Drops only the expired entries.
	 */
	public void clear() {
		// Uses <= where loadText uses >, so at any moment a row is either readable or deletable,
		// never both.
		update("DELETE FROM BDC_PERSISTENCE WHERE EXPIRES_AT <= ?", System.currentTimeMillis());
	}

	public IPersistenceConnection getConnection() {
		return connection::close;
	}

	/**
	 * The serialized value of a live entry, or null.
	 */
	private String loadText(String key) {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT VALUE_DATA FROM BDC_PERSISTENCE WHERE KEY_NAME = ? AND EXPIRES_AT > ?")) {
			statement.setString(1, key);
			statement.setLong(2, System.currentTimeMillis());
			try (ResultSet result = statement.executeQuery()) {
				return result.next() ? result.getString(1) : null;
			}
		} catch (SQLException ex) {
			throw new CaptchaPersistenceException(ex);
		}
	}

	private void update(String sql, Object... values) {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		} catch (SQLException ex) {
			throw new CaptchaPersistenceException(ex);
		}
	}

}
