package jet.server.db.adapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
import jet.server.log.ServiceLogger;

/**
 * The SQL of a kind of database: table creation with its type names, table drop and new ids. The
 * subclasses give the differences; a database server with none of its own (e.g. PostgreSQL)
 * takes this generic one.
 */
public class DBAdapter {
	protected final DatabaseImpl database;
	/** The last id given, by "table.column". */
	private final Map lastIds = new HashMap();

	protected DBAdapter(DatabaseImpl database) {
		this.database = database;
	}

	/**
	 * The adapter named by the "adapter" setting (a class of this package, e.g. DBHsqldb), or
	 * else the one the url calls for; the generic one for any other url.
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
				return new DBAdapter(db);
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
	 * A new id for that column: one above the largest given. An HSQLDB file database has one
	 * server only: its ids are counted on in memory after the first call, so no read of the table
	 * is needed while another transaction writes it. Other databases may be shared by several
	 * servers: the last id of each column is kept in the table JR_IDS and raised under its row
	 * lock, in a transaction of its own.
	 */
	public int getID(Table t, Field f) throws SQLException {
		String key = t.getName() + "." + f.getName();
		synchronized (lastIds) {
			if (!(this instanceof DBHsqldb)) {
				return nextSharedID(key, t, f);
			}
			Integer last = (Integer) lastIds.get(key);
			if (last == null) {
				last = Integer.valueOf(selectMax(t, f));
			}
			int id = last.intValue() + 1;
			lastIds.put(key, Integer.valueOf(id));
			return id;
		}
	}

	private int nextSharedID(String key, Table t, Field f) throws SQLException {
		for (int attempt = 0;; attempt++) {
			Connection conn = database.getConnector().getConnection();
			boolean auto = conn.getAutoCommit();
			try {
				createIdTable(conn);
				conn.setAutoCommit(false);
				PreparedStatement up = conn.prepareStatement("UPDATE JR_IDS SET LASTID = LASTID + 1 WHERE IDNAME = ?");
				up.setString(1, key);
				int n = up.executeUpdate();
				up.close();
				if (n == 0) {
					int max = selectMax(t, f);
					PreparedStatement ins = conn.prepareStatement("INSERT INTO JR_IDS (IDNAME, LASTID) VALUES (?, ?)");
					ins.setString(1, key);
					ins.setInt(2, max + 1);
					ins.executeUpdate();
					ins.close();
				}
				PreparedStatement sel = conn.prepareStatement("SELECT LASTID FROM JR_IDS WHERE IDNAME = ?");
				sel.setString(1, key);
				ResultSet rs = sel.executeQuery();
				rs.next();
				int id = rs.getInt(1);
				rs.close();
				sel.close();
				conn.commit();
				return id;
			} catch (SQLException e) {
				conn.rollback();
				// another server inserted the same row first: raise it instead
				if (attempt >= 2) {
					throw e;
				}
			} finally {
				conn.setAutoCommit(auto);
				conn.close();
			}
		}
	}

	private void createIdTable(Connection conn) throws SQLException {
		ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), "%", new String[] { "TABLE" });
		boolean found = false;
		while (rs.next()) {
			found |= "JR_IDS".equalsIgnoreCase(rs.getString("TABLE_NAME"));
		}
		rs.close();
		if (!found) {
			Statement stmt = conn.createStatement();
			try {
				stmt.execute("CREATE TABLE JR_IDS (IDNAME VARCHAR(200) NOT NULL, LASTID INTEGER NOT NULL, PRIMARY KEY (IDNAME))");
			} catch (SQLException e) {
				// made by another server meanwhile
			} finally {
				stmt.close();
			}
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
			// a database server takes true and false in a BOOLEAN column, not in a BIT one
			return getClass() == DBAdapter.class ? "BOOLEAN" : "BIT";
		case JDBCType.TINYINT:
			return "SMALLINT";
		case JDBCType.LONGVARBINARY:
			return getBinaryTypeName();
		default:
			throw new IllegalArgumentException("Unsupported type " + f.getType() + " of " + f.getName());
		}
	}

	/** The type of a column of bytes of any length: BYTEA on PostgreSQL, BLOB elsewhere. */
	private String getBinaryTypeName() {
		try {
			Connection conn = database.getConnector().getConnection();
			try {
				return "PostgreSQL".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName()) ? "BYTEA" : "BLOB";
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return "BLOB";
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
