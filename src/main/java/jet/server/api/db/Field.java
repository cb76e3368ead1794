package jet.server.api.db;

/**
 * A column of a table.
 */
public interface Field {
	public String getName();

	/** The type, a JDBCType (java.sql.Types) value. */
	public int getType();

	/** The length of a VARCHAR column, 0 for numbers. */
	public int getSize();

	/** The bits NOT_NULL, UNIQUE and PRIMARY_KEY of FieldImpl. */
	public int getFlags();

	public int getScale();

	/** A new empty value of this field, for insert and update. */
	public FieldValue createFieldValue();
}
