package jet.server.db.adapter;

import jet.server.db.core.DatabaseImpl;

/**
 * A database reached through an ODBC driver; it takes the standard SQL of DBAdapter.
 */
public class DBOdbc extends DBAdapter {

	public DBOdbc(DatabaseImpl database) {
		super(database);
	}
}
