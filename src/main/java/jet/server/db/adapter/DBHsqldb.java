package jet.server.db.adapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import jet.server.api.db.Field;
import jet.server.api.db.JDBCType;
import jet.server.db.core.DatabaseImpl;
import jet.server.log.ServiceLogger;

/**
 * HSQLDB, the system database. The database stays open while its pool is closed; close() then
 * shuts it down on a connection of its own, so its files are written and closed.
 */
public class DBHsqldb extends DBAdapter {
	private final Properties props;

	public DBHsqldb(DatabaseImpl database, Properties props) {
		super(database);
		this.props = props;
	}

	protected String getTypeName(Field f) {
		if (f.getType() == JDBCType.TINYINT) {
			return "TINYINT";
		}
		if (f.getType() == JDBCType.LONGVARBINARY) {
			return "VARBINARY(16M)";
		}
		return super.getTypeName(f);
	}

	public void close() {
		String url = props.getProperty("url");
		if (url == null) {
			return;
		}
		try {
			Connection conn = DriverManager.getConnection(url, props.getProperty("user", "SA"),
					props.getProperty("password", ""));
			Statement stmt = conn.createStatement();
			stmt.execute("SHUTDOWN");
			stmt.close();
			conn.close();
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
		}
	}
}
