package jet.server.api.db;

/**
 * A value of a field, to be stored or as read.
 */
public interface FieldValue {
	public Field getField();

	public Object getValue();

	/** A String, Integer, Long, Byte, Boolean or null. */
	public void setValue(Object value);
}
