package jet.server.api.db;

import java.sql.SQLException;

/**
 * The rows of a query. Columns are counted from 0 in the order they were selected. close() also
 * closes the statement and gives the connection back.
 */
public interface Recordset {
	public boolean next() throws SQLException;

	public void close() throws SQLException;

	public String getString(int column) throws SQLException;

	public int getInt(int column) throws SQLException;

	public boolean getBoolean(int column) throws SQLException;

	public String getString(String column) throws SQLException;

	public int getInt(String column) throws SQLException;

	public boolean getBoolean(String column) throws SQLException;

	public byte getByte(String column) throws SQLException;

	/** The current row, a value for each selected field in select order. */
	public FieldValue[] fields() throws SQLException;
}
