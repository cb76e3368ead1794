package jet.server.db.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jet.server.api.db.Database;
import jet.server.db.adapter.DBAdapter;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.TableImpl;
import jet.server.log.ServiceLogger;

/**
 * Base of the data access objects: the table, its name and the database's dialect, SQL with a
 * {0} placeholder for the table name, and quiet closing.
 */
public abstract class AbstractDAO {
	protected TableImpl table;
	protected String tableName;
	protected DBAdapter adapter;

	protected void init(Database db, String tableName) throws InstantiationException, SQLException {
		this.table = new TableImpl(db, tableName);
		this.tableName = tableName;
		this.adapter = ((DatabaseImpl) db).getAdapter();
	}

	/** INSERT INTO {0} (c1,..,cn) VALUES (?,..,?) */
	protected static String buildInsertSql(String[] cols) {
		StringBuffer sql = new StringBuffer("INSERT INTO {0} (");
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < cols.length; i++) {
			sql.append(i > 0 ? "," : "").append(cols[i]);
			marks.append(i > 0 ? ",?" : "?");
		}
		return sql.append(") VALUES (").append(marks).append(")").toString();
	}

	/** UPDATE {0} SET c1=?,..,cn=? WHERE idCol=? AND versionCol=? */
	protected static String buildUpdateSql(String idCol, String versionCol, String[] cols) {
		StringBuffer sql = new StringBuffer("UPDATE {0} SET ");
		for (int i = 0; i < cols.length; i++) {
			sql.append(i > 0 ? "," : "").append(cols[i]).append("=?");
		}
		return sql.append(" WHERE ").append(idCol).append("=? AND ").append(versionCol).append("=?").toString();
	}

	/** The SQL with this DAO's table name for {0}. */
	String rtp(String sql) {
		return rtp(sql, tableName);
	}

	String rtp(String sql, String tableName) {
		return sql.replace("{0}", tableName);
	}

	Connection getConnection() throws SQLException {
		return ((DatabaseImpl) table.getDatabase()).getConnector().getConnection();
	}

	void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				ServiceLogger.logError(e, 4);
			}
		}
	}

	void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				ServiceLogger.logError(e, 4);
			}
		}
	}
}
