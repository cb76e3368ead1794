package jet.server.db.adapter;

import jet.server.api.db.Field;
import jet.server.api.db.JDBCType;
import jet.server.db.core.DatabaseImpl;

/**
 * The DBSQLServerdb dialect: Unicode NVARCHAR text and TINYINT; in a cluster its lock handler is
 * MSSQLDbLockHandler.
 */
public class DBSQLServerdb extends DBAdapter {

	public DBSQLServerdb(DatabaseImpl database) {
		super(database);
	}

	protected String getTypeName(Field f) {
		switch (f.getType()) {
		case JDBCType.VARCHAR:
			return "NVARCHAR(" + f.getSize() + ")";
		case JDBCType.TINYINT:
			return "TINYINT";
		case JDBCType.LONGVARBINARY:
			return "VARBINARY(MAX)";
		default:
			return super.getTypeName(f);
		}
	}
}
