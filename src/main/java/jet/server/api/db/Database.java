package jet.server.api.db;

import jet.server.db.core.DBCollectionImpl;

/**
 * A database: its tables, keyed by name.
 */
public interface Database {
	/** The tables of the database, the ones that exist in it and the ones appended. */
	public DBCollectionImpl tables();

	/** The table of that name, or null. */
	public Table tables(String tableName);
}
