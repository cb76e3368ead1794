package jet.server.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out connections of one database setting: a pool of JDBC connections or a JNDI data
 * source.
 */
public interface Connector {
	/** Opens and closes one connection to check the settings. */
	public boolean testConnecting() throws SQLException;

	/** Loads the driver or data source and opens the first connection. */
	public void connect() throws SQLException;

	/** Commits and closes every connection. */
	public void disconnect() throws SQLException;

	/** A connection whose close() gives it back. */
	public Connection getConnection() throws SQLException;

	/** As getConnection(), waiting at most timeout ms when the pool is full. */
	public Connection getConnection(long timeout) throws SQLException;

	/** Disconnects and drops the connector from its manager. */
	public void destroy();
}
