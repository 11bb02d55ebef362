/*
 * Hands out a JDBC connection to an HSQLDB database and reuses one connection per database, user
 * and password across all instances and threads. It creates the BDC_PERSISTENCE table when a
 * connection is newly opened, and HSQLDBPersistenceProvider then reads and writes that table.
 */
package com.pelretia.botdetect.persistence.providers.hsqldb;

import com.pelretia.botdetect.internal.infrastructure.persistence.CaptchaPersistenceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the JDBC connection, one per JVM for each database and user, and creates the table the provider uses; a closed
 * connection is opened again on the next use.
 */
public class HSQLDBConnection {

	/**
	 * Keyed by database, user and password joined with colons; getConnection touches it only under
	 * the class lock.
	 */
	private static final Map<String, Connection> connections = new HashMap<String, Connection>();

	private final String database;
	private final String username;
	private final String password;

	public HSQLDBConnection(String database, String username, String password) {
		try {
			// Loading the driver here makes a missing HSQLDB library fail at construction, as
			// HSQLDBNotFoundException, rather than at the first query.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException ex) {
			throw new HSQLDBNotFoundException("HSQLDB persistence needs the HSQLDB library on the classpath");
		}
		this.database = database;
		this.username = username;
		this.password = password;
	}

	public Connection getConnection() {
		synchronized (HSQLDBConnection.class) {
			try {
				String settings = database + ":" + username + ":" + password;
				Connection connection = connections.get(settings);
				if (connection == null || connection.isClosed()) {
					connection = DriverManager.getConnection(database, username, password);
					connections.put(settings, connection);
					try (Statement statement = connection.createStatement()) {
						// Runs for every newly opened connection; IF NOT EXISTS keeps it harmless
						// when the table is already there.
						statement.execute("CREATE TABLE IF NOT EXISTS BDC_PERSISTENCE (KEY_NAME VARCHAR(255) PRIMARY KEY, "
								+ "VALUE_DATA LONGVARCHAR, EXPIRES_AT BIGINT NOT NULL)");
					}
				}
				return connection;
			} catch (SQLException ex) {
				throw new CaptchaPersistenceException(ex);
			}
		}
	}

}
