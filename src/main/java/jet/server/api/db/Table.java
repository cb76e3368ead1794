package jet.server.api.db;

import java.sql.SQLException;

import jet.server.db.core.FieldCollectionImpl;

/**
 * A table of a database and its fields (columns).
 */
public interface Table {
	public String getName();

	/** The bare table name, without schema. */
	public String getNameWithoutSchema();

	/** The fields in column order. */
	public FieldCollectionImpl fields();

	/**
	 * Selects the fields from the rows the where clause (a whole clause, "where X=?", or null)
	 * matches; distinct gives each row once.
	 */
	public Recordset query(Field[] fields, String where, boolean distinct) throws SQLException;

	/** Deletes the rows the where clause matches ("" deletes all) and returns their count. */
	public int delete(String where) throws SQLException;
}
