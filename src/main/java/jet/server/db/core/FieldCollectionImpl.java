package jet.server.db.core;

import java.util.Iterator;

import jet.server.api.db.Field;
import jet.server.api.db.FieldValue;

/**
 * The fields of a table, in column order.
 */
public class FieldCollectionImpl extends DBCollectionImpl {

	public synchronized Field[] toArray() {
		Field[] fields = new Field[size()];
		int i = 0;
		for (Iterator it = iterator(); it.hasNext();) {
			fields[i++] = (Field) it.next();
		}
		return fields;
	}

	/** A new empty value for each field, in column order. */
	public FieldValue[] values() {
		Field[] fields = toArray();
		FieldValue[] values = new FieldValue[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = fields[i].createFieldValue();
		}
		return values;
	}
}
