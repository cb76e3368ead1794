/*
 * Builds SELECT, INSERT, UPDATE and DELETE statements from field names and an optional trailing
 * clause, binds values through setValue, and runs them on a connection from the owning
 * DatabaseImpl's connector. Update-style calls close their statement and connection before
 * returning. query instead hands both to a RecordsetImpl, which must be closed by the caller.
 * upgradeOldTable combines query and insert to copy an older table's rows into this one before
 * dropping the older table.
 */
package jet.server.db.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jet.server.api.db.Database;
import jet.server.api.db.Field;
import jet.server.api.db.FieldValue;
import jet.server.api.db.Recordset;
import jet.server.api.db.Table;
import jet.server.db.UpdateDetailsTable;
import jet.server.db.adapter.DBAdapter;
import jet.server.log.ServiceLogger;

/**
 * A table of a DatabaseImpl. Each statement takes a pooled connection of the database and gives
 * it back when done (a Recordset gives it back on close).
 */
public class TableImpl extends AbstractDBObject implements Table {
	/** The dialect of the database. */
	protected DBAdapter adapter;
	private final Database database;
	private final FieldCollectionImpl fieldList = new FieldCollectionImpl();

	/**
	 * Neither creates the table nor registers it with the database; subclasses such as
	 * AliasMappingKeyTable do that. The DatabaseImpl check matters because getConnection and close
	 * cast to it.
	 */
	public TableImpl(Database db, String name) throws InstantiationException, SQLException {
		super(name, null);
		if (!(db instanceof DatabaseImpl)) {
			throw new InstantiationException("Not a DatabaseImpl: " + db);
		}
		this.database = db;
		this.adapter = ((DatabaseImpl) db).getAdapter();
	}

	public String getNameWithoutSchema() {
		// For "SCHEMA.T1" this gives "T1". A name with no dot is returned whole, because
		// lastIndexOf gives -1 and substring(0) is used.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public Database getDatabase() {
		return database;
	}

	public void append(Field f) {
		fieldList.append(f);
	}

	public FieldCollectionImpl fields() {
		return fieldList;
	}

	/** The field at that column position, counted from 0. */
	public Field fields(int index) {
		// Builds a new array on every call. An index outside 0..size-1 throws
		// ArrayIndexOutOfBoundsException.
		return fieldList.toArray()[index];
	}

	public Field fields(String columnName) {
		return (Field) fieldList.get(columnName);
	}

	public Recordset query(Field[] fields, String where, boolean distinct) throws SQLException {
		return query(fields, where, null, distinct);
	}

	public Recordset query(Field[] fields, String where, ParameterMetaInfo params, boolean distinct)
			throws SQLException {
		StringBuffer sql = new StringBuffer("SELECT ");
		if (distinct) {
			sql.append("DISTINCT ");
		}
		// Columns keep the order of the fields array, so column 0 of the returned recordset is
		// fields[0].
		for (int i = 0; i < fields.length; i++) {
			sql.append(i > 0 ? "," : "").append(fields[i].getName());
		}
		sql.append(" FROM ").append(getName()).append(clause(where));
		// On success the connection stays open and belongs to the returned recordset until its
		// close.
		Connection conn = getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			if (params != null) {
				params.bind(ps, 1);
			}
			return new RecordsetImpl(conn, ps, ps.executeQuery(), fields);
		} catch (SQLException e) {
			closeQuietly(ps);
			conn.close();
			throw e;
		}
	}

	/** Inserts one row; only the column name and type of each value's field are used. */
	public int insert(FieldValue[] values) throws SQLException {
		// With values for columns A and B this builds "INSERT INTO T (A,B) VALUES (?,?)".
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(getName()).append(" (");
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			sql.append(i > 0 ? "," : "").append(values[i].getField().getName());
			marks.append(i > 0 ? ",?" : "?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		return executeUpdate(sql.toString(), values, null);
	}

	/** Sets the values on the rows the where clause matches; values are bound before params. */
	public int update(FieldValue[] values, String where, ParameterMetaInfo params) throws SQLException {
		StringBuffer sql = new StringBuffer("UPDATE ").append(getName()).append(" SET ");
		for (int i = 0; i < values.length; i++) {
			sql.append(i > 0 ? "," : "").append(values[i].getField().getName()).append("=?");
		}
		// The where text is appended as given, so it must contain the WHERE keyword itself. Its ?
		// markers come after the SET markers, which matches the order executeUpdate binds them in.
		sql.append(clause(where));
		return executeUpdate(sql.toString(), values, params);
	}

	public int delete(String where) throws SQLException {
		return delete(where, null);
	}

	public int delete(String where, ParameterMetaInfo params) throws SQLException {
		return executeUpdate("DELETE FROM " + getName() + clause(where), null, params);
	}

	/**
	 * Copies the rows of the old table once, as the update details record, then unregisters and
	 * drops the old table.
	 */
	protected void upgradeOldTable(Database db, UpdateDetailsTable t, String oldName) throws SQLException {
		if (!db.tables().contains(oldName)) {
			return;
		}
		Table old = db.tables(oldName);
		// When the update details already mark oldName, the copy is skipped but the removal and
		// drop still run. A rerun after a failed drop therefore inserts no duplicate rows.
		if (!t.isUpdating(oldName)) {
			mergeOldTable(old);
			t.setUpdateDetails(oldName, true);
		}
		((DatabaseImpl) db).remove(old);
		try {
			adapter.dropTable(old);
		} catch (SQLException e) {
			ServiceLogger.logError(3640001, oldName, 3);
			ServiceLogger.logError(e, 3);
		}
	}

	/** Copies every row of the old table into this one. */
	protected void mergeOldTable(Table old) throws SQLException {
		// insert uses only each value's column name and type, so this table needs columns with the
		// same names as the old one.
		Recordset rs = old.query(old.fields().toArray(), null, false);
		try {
			while (rs.next()) {
				insert(rs.fields());
			}
		} finally {
			rs.close();
		}
	}

	/** Unregisters the table from its database; the data stays. */
	public void close() {
		((DatabaseImpl) database).remove(this);
	}

	private Connection getConnection() throws SQLException {
		return ((DatabaseImpl) database).getConnector().getConnection();
	}

	private int executeUpdate(String sql, FieldValue[] values, ParameterMetaInfo params) throws SQLException {
		Connection conn = getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			// JDBC positions start at 1. An update with two values and one param binds the values
			// at 1 and 2 and the param at 3.
			int i = 1;
			if (values != null) {
				for (int j = 0; j < values.length; j++) {
					setValue(ps, i++, values[j].getValue(), values[j].getField().getType());
				}
			}
			if (params != null) {
				params.bind(ps, i);
			}
			int count = ps.executeUpdate();
			// Commits only when auto-commit is off; otherwise the driver has already committed.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			return count;
		} finally {
			closeQuietly(ps);
			conn.close();
		}
	}

	private static String clause(String where) {
		// "  WHERE A=1 " becomes " WHERE A=1"; null or a blank string gives "".
		return where == null || where.trim().length() == 0 ? "" : " " + where.trim();
	}

	static void setValue(PreparedStatement ps, int index, Object value, int sqlType) throws SQLException {
		// setNull needs the SQL type code, which the value itself cannot supply. setObject leaves
		// the mapping of the Java type to the driver.
		if (value == null) {
			ps.setNull(index, sqlType);
		} else {
			ps.setObject(index, value);
		}
	}

	static void closeQuietly(Statement s) {
		if (s != null) {
			try {
				s.close();
			} catch (SQLException e) {
				ServiceLogger.logError(e, 4);
			}
		}
	}

	/**
	 * The rows of a query with their statement and connection; columns are counted from 0.
	 */
	private static final class RecordsetImpl implements Recordset {
		private final Connection conn;
		private final Statement stmt;
		private final ResultSet rs;
		private final Field[] fields;

		RecordsetImpl(Connection conn, Statement stmt, ResultSet rs, Field[] fields) {
			this.conn = conn;
			this.stmt = stmt;
			this.rs = rs;
			this.fields = fields;
		}

		public boolean next() throws SQLException {
			return rs.next();
		}

		/**
		 * The statement and connection are released even when closing the result set throws.
		 */
		public void close() throws SQLException {
			try {
				rs.close();
			} finally {
				closeQuietly(stmt);
				conn.close();
			}
		}

		public String getString(int column) throws SQLException {
			// Turns the 0-based column of this interface into JDBC's 1-based index; column 0 reads
			// index 1.
			return rs.getString(column + 1);
		}

		public int getInt(int column) throws SQLException {
			return rs.getInt(column + 1);
		}

		public boolean getBoolean(int column) throws SQLException {
			return rs.getBoolean(column + 1);
		}

		public String getString(String column) throws SQLException {
			return rs.getString(column);
		}

		public int getInt(String column) throws SQLException {
			return rs.getInt(column);
		}

		public boolean getBoolean(String column) throws SQLException {
			return rs.getBoolean(column);
		}

		public byte getByte(String column) throws SQLException {
			return rs.getByte(column);
		}

		/**
		 * Each call returns new holders filled from the current row, so earlier results are not
		 * overwritten by next().
		 */
		public FieldValue[] fields() throws SQLException {
			FieldValue[] values = new FieldValue[fields.length];
			for (int i = 0; i < fields.length; i++) {
				values[i] = fields[i].createFieldValue();
				values[i].setValue(rs.getObject(i + 1));
			}
			return values;
		}
	}
}
