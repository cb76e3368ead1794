/*
 * Keeps one row per old table name in a small system table, holding whether that table's rows have
 * been copied. The constructor defines the two columns, creates the table when the database lacks
 * it and registers it as a system table. isUpdating() reads the flag and setUpdateDetails()
 * rewrites it.
 */
package jet.server.db;

import java.sql.SQLException;
import java.sql.Types;

import jet.server.api.db.Database;
import jet.server.api.db.Field;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;

/**
 * Records, by old table name, whether the rows of an old table have been copied to its new one.
 */
public class UpdateDetailsTable extends TableImpl {
	public static final String TABLE_NAME = "UPDATE_DETAILS_1";
	private static final String NAME_COLUMN = "TABLENAME";
	private static final String DONE_COLUMN = "UPDATED";

	public UpdateDetailsTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		// The name is the primary key, so each old table has at most one row.
		append(new FieldImpl(TABLE_NAME, NAME_COLUMN, JDBCType.VARCHAR, 128, FieldImpl.NOT_NULL | FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, DONE_COLUMN, JDBCType.BIT, 0, FieldImpl.NOT_NULL, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** True when the rows of that old table have been copied already. */
	public boolean isUpdating(String oldTableName) throws SQLException {
		Recordset rs = query(new Field[] {fields(1)}, "WHERE " + NAME_COLUMN + "=?", params(oldTableName), false);
		try {
			// No row means false; getBoolean(0) reads the one selected field, the flag column.
			return rs.next() && rs.getBoolean(0);
		} finally {
			rs.close();
		}
	}

	/**
	 * Delete then insert replaces the row. The method is synchronized, so two calls on this object
	 * cannot both delete and then both insert the same key.
	 */
	public synchronized void setUpdateDetails(String oldTableName, boolean done) throws SQLException {
		delete("WHERE " + NAME_COLUMN + "=?", params(oldTableName));
		FieldValue[] values = fields().values();
		values[0].setValue(oldTableName);
		values[1].setValue(Boolean.valueOf(done));
		insert(values);
	}

	private ParameterMetaInfo params(String oldTableName) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(NAME_COLUMN, oldTableName, Types.VARCHAR);
		return params;
	}
}
