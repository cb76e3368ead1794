package jet.server.db.adapter;

import jet.server.api.db.Field;
import jet.server.api.db.JDBCType;
import jet.server.db.core.DatabaseImpl;

/**
 * A desktop file database reached through ODBC; it has TEXT, BYTE and no BIGINT.
 */
public class DBAccessdb extends DBOdbc {

	public DBAccessdb(DatabaseImpl database) {
		super(database);
	}

	protected String getTypeName(Field f) {
		switch (f.getType()) {
		case JDBCType.VARCHAR:
			return "TEXT(" + f.getSize() + ")";
		case JDBCType.BIGINT:
			return "DOUBLE";
		case JDBCType.TINYINT:
			return "BYTE";
		case JDBCType.LONGVARBINARY:
			return "LONGBINARY";
		default:
			return super.getTypeName(f);
		}
	}
}
