/*
 * Describes one column with fixed values: its table name, JDBC type code, size, flag bits and
 * scale. createFieldValue gives each caller a new, empty value holder tied to this column.
 * FieldCollectionImpl.values and the recordsets of TableImpl use these holders to carry a row's
 * data.
 */
package jet.server.db.core;

import jet.server.api.db.Field;
import jet.server.api.db.FieldValue;

/**
 * A column: name, JDBCType, size, flags and scale.
 */
public class FieldImpl extends AbstractDBObject implements Field {
	/** Flag bits; other bits are not used in SQL. */
	public static final int NOT_NULL = 1;
	public static final int UNIQUE = 2;
	public static final int PRIMARY_KEY = 8;

	private final String tableName;
	private final int type;
	private final int size;
	/**
	 * The bits are combined with bitwise OR; for example, NOT_NULL | PRIMARY_KEY gives 9.
	 */
	private final int flags;
	private final int scale;

	public FieldImpl(String tableName, String name, int type, int size, int flags, int scale) {
		super(name, null);
		this.tableName = tableName;
		this.type = type;
		this.size = size;
		this.flags = flags;
		this.scale = scale;
	}

	public String getTableName() {
		return tableName;
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public int getFlags() {
		return flags;
	}

	public int getScale() {
		return scale;
	}

	public FieldValue createFieldValue() {
		return new Value(this);
	}

	/**
	 * A holder that can be changed. Its value starts as null, and setValue overwrites it.
	 */
	private static final class Value implements FieldValue {
		private final Field field;
		private Object value;

		Value(Field field) {
			this.field = field;
		}

		public Field getField() {
			return field;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
