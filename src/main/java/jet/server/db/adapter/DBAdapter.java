package jet.server.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jet.server.api.db.Field;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Table;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;

/**
 * The SQL of a kind of database: table creation with its type names, table drop and new ids. The
 * subclasses give the differences.
 */
public abstract class DBAdapter {
	protected final DatabaseImpl database;
	/** The last id given, by "table.column". */
	private final Map lastIds = new HashMap();

	protected DBAdapter(DatabaseImpl database) {
		this.database = database;
	}

	/**
	 * The adapter named by the "adapter" setting (a class of this package, e.g. DBHsqldb), or
	 * else the one the url calls for.
	 */
	public static DBAdapter createAdapter(DatabaseImpl db, Properties props) throws SQLException {
		String name = props.getProperty("adapter");
		String url = props.getProperty("url", props.getProperty("datasource", ""));
		if (name == null || name.trim().length() == 0) {
			if (url.startsWith("jdbc:hsqldb:") || url.startsWith("jdbc://jdbc:hsqldb:")) {
				name = "DBHsqldb";
			} else if (url.startsWith("jdbc:odbc:") || url.startsWith("jdbc://jdbc:odbc:")) {
				name = "DBOdbc";
			} else {
				throw new SQLException("No database adapter for " + url + ", set \"adapter\"");
			}
		}
		name = name.trim();
		if ("DBHsqldb".equals(name)) {
			return new DBHsqldb(db, props);
		} else if ("DBOdbc".equals(name)) {
			return new DBOdbc(db);
		} else if ("DBAccessdb".equals(name)) {
			return new DBAccessdb(db);
		} else if ("DBSQLServerdb".equals(name)) {
			return new DBSQLServerdb(db);
		}
		throw new SQLException("Unknown database adapter: " + name);
	}

	/** CREATE TABLE from the table's fields; PRIMARY_KEY fields form the key. */
	public void createTable(Table t) throws SQLException {
		Field[] fields = t.fields().toArray();
		StringBuffer sql = new StringBuffer("CREATE TABLE ").append(t.getName()).append(" (");
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			int flags = fields[i].getFlags();
			sql.append(i > 0 ? ", " : "").append(fields[i].getName()).append(' ').append(getTypeName(fields[i]));
			if ((flags & (FieldImpl.NOT_NULL | FieldImpl.PRIMARY_KEY)) != 0) {
				sql.append(" NOT NULL");
			}
			if ((flags & FieldImpl.PRIMARY_KEY) != 0) {
				key.append(key.length() > 0 ? "," : "").append(fields[i].getName());
			} else if ((flags & FieldImpl.UNIQUE) != 0) {
				sql.append(" UNIQUE");
			}
		}
		if (key.length() > 0) {
			sql.append(", PRIMARY KEY (").append(key).append(")");
		}
		sql.append(")");
		execute(sql.toString());
	}

	public void dropTable(Table t) throws SQLException {
		execute("DROP TABLE " + t.getName());
	}

	/**
	 * A new id for that column: one above the largest stored, counted on in memory after the
	 * first call, so no read of the table is needed while another transaction writes it.
	 */
	public int getID(Table t, Field f) throws SQLException {
		String key = t.getName() + "." + f.getName();
		synchronized (lastIds) {
			Integer last = (Integer) lastIds.get(key);
			if (last == null) {
				last = Integer.valueOf(selectMax(t, f));
			}
			int id = last.intValue() + 1;
			lastIds.put(key, Integer.valueOf(id));
			return id;
		}
	}

	/** Ends the use of the database; nothing by default. */
	public void close() {
	}

	/** The SQL type of the field. */
	protected String getTypeName(Field f) {
		switch (f.getType()) {
		case JDBCType.VARCHAR:
			return "VARCHAR(" + f.getSize() + ")";
		case JDBCType.INTEGER:
			return "INTEGER";
		case JDBCType.BIGINT:
			return "BIGINT";
		case JDBCType.BIT:
			return "BIT";
		case JDBCType.TINYINT:
			return "SMALLINT";
		default:
			throw new IllegalArgumentException("Unsupported type " + f.getType() + " of " + f.getName());
		}
	}

	protected void execute(String sql) throws SQLException {
		Connection conn = database.getConnector().getConnection();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(sql);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			conn.close();
		}
	}

	private int selectMax(Table t, Field f) throws SQLException {
		Connection conn = database.getConnector().getConnection();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT MAX(" + f.getName() + ") FROM " + t.getName());
			int max = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			return max;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			conn.close();
		}
	}

	public String toString() {
		return getClass().getName();
	}
}
