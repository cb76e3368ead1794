/*
 * Keeps the realms' security data in five tables of the system database and creates those that are
 * missing when constructed. Each query or change takes a connection from the database's connector,
 * runs one prepared statement with its parameters bound by position, and closes the statement and
 * connection in finally blocks; a change is committed when auto-commit is off. The writing methods
 * are synchronized on the store, so within one instance a check-then-insert (addPrincipal,
 * addRelation) or a delete-then-insert cannot interleave with another write; the readers are not
 * synchronized.
 */
package jet.server.jrc.security.custom.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jet.server.api.db.JDBCType;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.TableImpl;

/**
 * The security tables of the realms in the system database: principals (users, roles, groups)
 * with their properties, the relations between them, their permissions on resources and their
 * realm-wide privileges. Every row carries its realm.
 */
public class SecurityStore {
	/** Principal types, as the aliases count them. */
	public static final int USER = 0;
	/**
	 * These values also fill the PTYPE column of the principal, property, permission and privilege
	 * tables.
	 */
	public static final int ROLE = 1;
	public static final int GROUP = 2;

	/** Relation types: parent, then child. */
	public static final int ROLE_USER = 1;
	/**
	 * Relation codes go in the RTYPE column only, so sharing numbers with the principal types
	 * (ROLE_USER and ROLE are both 1) causes no clash.
	 */
	public static final int ROLE_SUBROLE = 2;
	public static final int GROUP_USER = 3;
	public static final int GROUP_SUBGROUP = 4;
	public static final int ROLE_GROUP = 5;

	static final String PRINCIPAL_TABLE = "SEC_PRINCIPAL";
	static final String PROPERTY_TABLE = "SEC_PROPERTY";
	static final String RELATION_TABLE = "SEC_RELATION";
	static final String PERMISSION_TABLE = "SEC_PERMISSION";
	static final String PRIVILEGE_TABLE = "SEC_PRIVILEGE";

	/**
	 * Key columns are NOT NULL and part of the primary key; nullable() gives 0, a column with
	 * neither flag.
	 */
	private static final int KEY = FieldImpl.NOT_NULL | FieldImpl.PRIMARY_KEY;

	private final DatabaseImpl database;

	/** Creates the tables that are missing. */
	public SecurityStore(DatabaseImpl database) throws SQLException {
		this.database = database;
		// The principal key is realm, type and name, so one name can be a user and a role at once.
		// The times are milliseconds since the epoch, kept as BIGINT.
		create(PRINCIPAL_TABLE, new Object[][] { { "REALM", varchar(128), key() }, { "PTYPE", integer(), key() }, { "NAME", varchar(128), key() },
				{ "CREATE_TIME", bigint(), nullable() }, { "MODIFY_TIME", bigint(), nullable() } });
		create(PROPERTY_TABLE, new Object[][] { { "REALM", varchar(128), key() }, { "PTYPE", integer(), key() }, { "NAME", varchar(128), key() },
				{ "PKEY", varchar(128), key() }, { "PVALUE", varchar(1024), nullable() } });
		// All four columns form the key, so a second identical row would break the key;
		// addRelation checks for one first.
		create(RELATION_TABLE, new Object[][] { { "REALM", varchar(128), key() }, { "RTYPE", integer(), key() }, { "PARENT", varchar(128), key() },
				{ "CHILD", varchar(128), key() } });
		// A permission row is keyed by realm, principal and resource; PCODE holds the code as text
		// of up to 32 characters.
		create(PERMISSION_TABLE, new Object[][] { { "REALM", varchar(128), key() }, { "PTYPE", integer(), key() }, { "NAME", varchar(128), key() },
				{ "RESPATH", varchar(1024), key() }, { "RESTYPE", integer(), key() }, { "PCODE", varchar(32), nullable() } });
		create(PRIVILEGE_TABLE, new Object[][] { { "REALM", varchar(128), key() }, { "PTYPE", integer(), key() }, { "NAME", varchar(128), key() },
				{ "PRIV", varchar(64), key() } });
	}

	/** The names of the realm's principals of that type, in name order. */
	public Vector getNames(String realm, int ptype) throws SQLException {
		return strings("SELECT NAME FROM " + PRINCIPAL_TABLE + " WHERE REALM=? AND PTYPE=? ORDER BY NAME",
				new Object[] { realm, Integer.valueOf(ptype) });
	}

	public boolean exists(String realm, int ptype, String name) throws SQLException {
		// True when the query returns any row.
		return strings("SELECT NAME FROM " + PRINCIPAL_TABLE + " WHERE REALM=? AND PTYPE=? AND NAME=?",
				new Object[] { realm, Integer.valueOf(ptype), name }).size() > 0;
	}

	/**
	 * The principal's properties, or null when there is no such principal; its create and modify
	 * times are put as Dates under the keys given (a null key leaves the time out).
	 */
	public Properties getProperties(String realm, int ptype, String name, String createKey, String modifyKey)
			throws SQLException {
		// Both queries run on this one connection, which is closed in the outer finally on every
		// path.
		Connection conn = database.getConnector().getConnection();
		try {
			Properties props = null;
			PreparedStatement ps = conn.prepareStatement("SELECT CREATE_TIME, MODIFY_TIME FROM " + PRINCIPAL_TABLE
					+ " WHERE REALM=? AND PTYPE=? AND NAME=?");
			try {
				bind(ps, new Object[] { realm, Integer.valueOf(ptype), name });
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					props = new Properties();
					long created = rs.getLong(1);
					long modified = rs.getLong(2);
					// wasNull reports on the column read last, so it must follow getLong(2)
					// directly: it tells whether MODIFY_TIME is null. A null CREATE_TIME would
					// read as 0.
					boolean noModify = rs.wasNull();
					if (createKey != null)
						props.put(createKey, new Date(created));
					if (modifyKey != null && !noModify)
						props.put(modifyKey, new Date(modified));
				}
				rs.close();
			} finally {
				ps.close();
			}
			// Without a principal row the result is null, even if property rows exist for that
			// name.
			if (props == null)
				return null;
			ps = conn.prepareStatement("SELECT PKEY, PVALUE FROM " + PROPERTY_TABLE + " WHERE REALM=? AND PTYPE=? AND NAME=?");
			try {
				bind(ps, new Object[] { realm, Integer.valueOf(ptype), name });
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String value = rs.getString(2);
					// Null values are left out, so the result never holds a key mapped to null.
					if (value != null)
						props.setProperty(rs.getString(1), value);
				}
				rs.close();
			} finally {
				ps.close();
			}
			return props;
		} finally {
			conn.close();
		}
	}

	/** Adds the principal with its properties (String values); false if it exists already. */
	public synchronized boolean addPrincipal(String realm, int ptype, String name, Properties props) throws SQLException {
		// The check and the insert run under the store's lock, so two calls in this store cannot
		// both create the name. MODIFY_TIME stays null until setProperty.
		if (exists(realm, ptype, name))
			return false;
		update("INSERT INTO " + PRINCIPAL_TABLE + " (REALM, PTYPE, NAME, CREATE_TIME) VALUES (?,?,?,?)",
				new Object[] { realm, Integer.valueOf(ptype), name, Long.valueOf(System.currentTimeMillis()) });
		if (props != null) {
			// propertyNames also lists default keys; a value that is not a String reads as null
			// from getProperty, so no row is written for it.
			for (java.util.Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				putProperty(realm, ptype, name, key, props.getProperty(key));
			}
		}
		return true;
	}

	/** Sets one property (null removes it) and the principal's modify time. */
	public synchronized void setProperty(String realm, int ptype, String name, String key, String value)
			throws SQLException {
		// The modify time is set even when the value is null and the property is only removed.
		putProperty(realm, ptype, name, key, value);
		update("UPDATE " + PRINCIPAL_TABLE + " SET MODIFY_TIME=? WHERE REALM=? AND PTYPE=? AND NAME=?",
				new Object[] { Long.valueOf(System.currentTimeMillis()), realm, Integer.valueOf(ptype), name });
	}

	/** Relates parent and child; false if they are related already. */
	public synchronized boolean addRelation(String realm, int rtype, String parent, String child) throws SQLException {
		// Adding a relation that exists already writes nothing and returns false.
		if (getChildren(realm, rtype, parent).contains(child))
			return false;
		update("INSERT INTO " + RELATION_TABLE + " (REALM, RTYPE, PARENT, CHILD) VALUES (?,?,?,?)",
				new Object[] { realm, Integer.valueOf(rtype), parent, child });
		return true;
	}

	public synchronized void removeRelation(String realm, int rtype, String parent, String child) throws SQLException {
		// Removing a relation that does not exist deletes no rows and raises no error.
		update("DELETE FROM " + RELATION_TABLE + " WHERE REALM=? AND RTYPE=? AND PARENT=? AND CHILD=?",
				new Object[] { realm, Integer.valueOf(rtype), parent, child });
	}

	public Vector getChildren(String realm, int rtype, String parent) throws SQLException {
		return strings("SELECT CHILD FROM " + RELATION_TABLE + " WHERE REALM=? AND RTYPE=? AND PARENT=? ORDER BY CHILD",
				new Object[] { realm, Integer.valueOf(rtype), parent });
	}

	public Vector getParents(String realm, int rtype, String child) throws SQLException {
		return strings("SELECT PARENT FROM " + RELATION_TABLE + " WHERE REALM=? AND RTYPE=? AND CHILD=? ORDER BY PARENT",
				new Object[] { realm, Integer.valueOf(rtype), child });
	}

	/** Principal name to permission code (a String) on that resource. */
	public Hashtable getPermissions(String realm, int ptype, String resourcePath, int resourceType) throws SQLException {
		// pairs skips rows whose PCODE is null.
		return pairs("SELECT NAME, PCODE FROM " + PERMISSION_TABLE + " WHERE REALM=? AND PTYPE=? AND RESPATH=? AND RESTYPE=?",
				new Object[] { realm, Integer.valueOf(ptype), resourcePath, Integer.valueOf(resourceType) });
	}

	/** Sets the principal's permission code on the resource; null or "0" removes it. */
	public synchronized void setPermission(String realm, int ptype, String name, String resourcePath, int resourceType,
			String code) throws SQLException {
		// The same key values drive the delete, so any old code for this principal and resource
		// goes first.
		Object[] key = new Object[] { realm, Integer.valueOf(ptype), name, resourcePath, Integer.valueOf(resourceType) };
		update("DELETE FROM " + PERMISSION_TABLE + " WHERE REALM=? AND PTYPE=? AND NAME=? AND RESPATH=? AND RESTYPE=?", key);
		// The code is trimmed first: " 7 " is stored as "7", while null, blank or "0" leaves no
		// row. "00" is not equal to "0" and is stored.
		if (code != null && !code.trim().equals("0") && code.trim().length() > 0)
			update("INSERT INTO " + PERMISSION_TABLE + " (REALM, PTYPE, NAME, RESPATH, RESTYPE, PCODE) VALUES (?,?,?,?,?,?)",
					new Object[] { realm, Integer.valueOf(ptype), name, resourcePath, Integer.valueOf(resourceType), code.trim() });
	}

	/** Removes every permission on the resource. */
	public synchronized void clearPermissions(String realm, String resourcePath, int resourceType) throws SQLException {
		// Every principal type is cleared, since PTYPE is not in the condition.
		update("DELETE FROM " + PERMISSION_TABLE + " WHERE REALM=? AND RESPATH=? AND RESTYPE=?",
				new Object[] { realm, resourcePath, Integer.valueOf(resourceType) });
	}

	/** Principal name to a String[] of its privilege names. */
	public Hashtable getPrivileges(String realm, int ptype) throws SQLException {
		// Rows are collected per name into Vectors first, then turned into String arrays after the
		// connection is closed. ORDER BY NAME, PRIV sorts each array by privilege name; a
		// principal with no privileges has no entry.
		Hashtable lists = new Hashtable();
		Connection conn = database.getConnector().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT NAME, PRIV FROM " + PRIVILEGE_TABLE
					+ " WHERE REALM=? AND PTYPE=? ORDER BY NAME, PRIV");
			try {
				bind(ps, new Object[] { realm, Integer.valueOf(ptype) });
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					Vector v = (Vector) lists.get(rs.getString(1));
					if (v == null)
						lists.put(rs.getString(1), v = new Vector());
					v.add(rs.getString(2));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			conn.close();
		}
		Hashtable result = new Hashtable();
		for (java.util.Enumeration e = lists.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Vector v = (Vector) lists.get(name);
			result.put(name, v.toArray(new String[v.size()]));
		}
		return result;
	}

	/** Replaces the principal's privileges. */
	public synchronized void setPrivileges(String realm, int ptype, String name, String[] privileges) throws SQLException {
		// Each statement opens its own connection and commits on its own, so if an insert fails,
		// the delete and the inserts before it remain. A null or empty array leaves the principal
		// with no privileges.
		update("DELETE FROM " + PRIVILEGE_TABLE + " WHERE REALM=? AND PTYPE=? AND NAME=?",
				new Object[] { realm, Integer.valueOf(ptype), name });
		for (int j = 0; privileges != null && j < privileges.length; j++)
			update("INSERT INTO " + PRIVILEGE_TABLE + " (REALM, PTYPE, NAME, PRIV) VALUES (?,?,?,?)",
					new Object[] { realm, Integer.valueOf(ptype), name, privileges[j] });
	}

	private void putProperty(String realm, int ptype, String name, String key, String value) throws SQLException {
		// A delete followed by an insert replaces the value whether a row exists or not, with no
		// separate update statement.
		update("DELETE FROM " + PROPERTY_TABLE + " WHERE REALM=? AND PTYPE=? AND NAME=? AND PKEY=?",
				new Object[] { realm, Integer.valueOf(ptype), name, key });
		if (value != null)
			update("INSERT INTO " + PROPERTY_TABLE + " (REALM, PTYPE, NAME, PKEY, PVALUE) VALUES (?,?,?,?,?)",
					new Object[] { realm, Integer.valueOf(ptype), name, key, value });
	}

	/**
	 * Only the first column of each row is read.
	 */
	private Vector strings(String sql, Object[] params) throws SQLException {
		Vector v = new Vector();
		Connection conn = database.getConnector().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				bind(ps, params);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					v.add(rs.getString(1));
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			conn.close();
		}
		return v;
	}

	private Hashtable pairs(String sql, Object[] params) throws SQLException {
		Hashtable h = new Hashtable();
		Connection conn = database.getConnector().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				bind(ps, params);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					if (rs.getString(2) != null)
						h.put(rs.getString(1), rs.getString(2));
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			conn.close();
		}
		return h;
	}

	/**
	 * The commit is made only when auto-commit is off; with auto-commit on the statement is
	 * committed by itself.
	 */
	private void update(String sql, Object[] params) throws SQLException {
		Connection conn = database.getConnector().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				bind(ps, params);
				ps.executeUpdate();
				if (!conn.getAutoCommit())
					conn.commit();
			} finally {
				ps.close();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * JDBC parameters count from 1, so parameter j goes to index j + 1.
	 */
	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int j = 0; j < params.length; j++)
			ps.setObject(j + 1, params[j]);
	}

	private void create(String name, Object[][] columns) throws SQLException {
		// A table already known to the database is kept as it is, and its columns are not
		// compared.
		if (database.tables().contains(name))
			return;
		try {
			TableImpl t = new TableImpl(database, name);
			for (int j = 0; j < columns.length; j++) {
				int[] type = (int[]) columns[j][1];
				// Each column is given as {name, {JDBC type, size}, flags}.
				t.append(new FieldImpl(name, (String) columns[j][0], type[0], type[1], ((Integer) columns[j][2]).intValue(), 0));
			}
			database.getAdapter().createTable(t);
			// The new table is also registered with the database as a system table, after it has
			// been created.
			database.appendSystemTable(t);
		} catch (InstantiationException e) {
			// Only the message of the InstantiationException is carried into the SQLException.
			throw new SQLException(e.getMessage());
		}
	}

	private static int[] varchar(int size) {
		return new int[] { JDBCType.VARCHAR, size };
	}

	/**
	 * The types without a length pass a size of 0.
	 */
	private static int[] integer() {
		return new int[] { JDBCType.INTEGER, 0 };
	}

	private static int[] bigint() {
		return new int[] { JDBCType.BIGINT, 0 };
	}

	private static Integer key() {
		return Integer.valueOf(KEY);
	}

	private static Integer nullable() {
		return Integer.valueOf(0);
	}
}
