/*
 * Stores an ordered list of FieldInfo entries for each key, one row per entry keyed by key name
 * and sequence number, with the entry's string details kept as JSON array text. The constructor
 * declares the six columns and creates the table only when the database does not list it yet. It
 * then registers the table as a system table, so an instance must exist before any other call.
 * insertFields turns list positions into SEQ values. readFields reads every row in key and
 * sequence order, rebuilds JRFieldInfo objects and appends them to lists the caller supplies.
 * deleteFields and deleteAll remove rows.
 */
package jet.server.db.lc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.jinfonet.webreport.util.json.JSONArray;
import com.jinfonet.webreport.util.json.JSONException;

import jet.server.api.db.Database;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.api.lc.FieldInfo;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;
import jet.server.jrc.resource.lc.JRFieldInfo;

/**
 * The fields of the alias mappings, one row per field of a key in the key's order; the field's
 * details are kept as a JSON array.
 */
public class AliasMappingTable extends TableImpl {
	public static final String TABLE_NAME = "ALIASMAPPING_1";
	/**
	 * The order here is also the order of the appended fields, and every values[i] and row[i]
	 * below is read by this position.
	 */
	private static final String[] COLUMNS = { "KEYNAME", "SEQ", "CATALOG", "DATASOURCE", "QUERYNAME",
			"FIELDDETAILS" };

	public AliasMappingTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		// KEYNAME and SEQ are both marked as primary key, so one key holds one row per sequence
		// number.
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.VARCHAR, 255, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.INTEGER, 0, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.VARCHAR, 1024, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[3], JDBCType.VARCHAR, 255, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[4], JDBCType.VARCHAR, 255, FieldImpl.NOT_NULL, 0));
		// The JSON text of a field's details has to fit into this 4096-character column.
		append(new FieldImpl(TABLE_NAME, COLUMNS[5], JDBCType.VARCHAR, 4096, FieldImpl.NOT_NULL, 0));
		// The table is created only when it is absent, so an existing table and its rows are kept.
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** Inserts the fields of the key, in the list's order. */
	public void insertFields(String key, List fieldInfos) throws SQLException {
		for (int i = 0; i < fieldInfos.size(); i++) {
			FieldInfo f = (FieldInfo) fieldInfos.get(i);
			FieldValue[] values = fields().values();
			values[0].setValue(key);
			// SEQ is the list index, so the third field of a key is stored with 2, and readFields
			// sorts on it to restore the list order; each call starts again at 0.
			values[1].setValue(Integer.valueOf(i));
			values[2].setValue(f.getCatalog());
			values[3].setValue(f.getDataSource());
			values[4].setValue(f.getQuery());
			// The detail strings become one JSON array text, for example two details "a" and "b"
			// become ["a","b"].
			values[5].setValue(new JSONArray(java.util.Arrays.asList(f.getFieldDetails())).toString());
			insert(values);
		}
	}

	/**
	 * Adds the stored fields to the lists of the mappings (key to ArrayList), in their order; keys
	 * that are not in mappings are passed over.
	 */
	public void readFields(Map mappings) throws SQLException {
		// Sorting by key and then SEQ makes each key's rows arrive together and in their stored
		// order, so plain appends rebuild each list in order.
		Recordset rs = query(fields().toArray(), "ORDER BY KEYNAME, SEQ", null, false);
		try {
			while (rs.next()) {
				FieldValue[] row = rs.fields();
				// The mapped value is cast to ArrayList, so the caller must seed each wanted key
				// with an ArrayList; rows of keys with no entry are skipped.
				ArrayList list = (ArrayList) mappings.get(row[0].getValue());
				if (list == null) {
					continue;
				}
				JSONArray a;
				try {
					// A parse failure is rethrown as SQLException naming the key, so callers deal
					// with one exception type for bad stored details.
					a = new JSONArray((String) row[5].getValue());
				} catch (JSONException e) {
					throw new SQLException("Bad field details of alias " + row[0].getValue() + ": " + e.getMessage());
				}
				String[] details = new String[a.length()];
				for (int i = 0; i < details.length; i++) {
					try {
						details[i] = a.getString(i);
					} catch (JSONException e) {
						throw new SQLException("Bad field details of alias " + row[0].getValue() + ": " + e.getMessage());
					}
				}
				// Columns 2 to 4 give catalog, data source and query, in the same order
				// insertFields wrote them.
				list.add(new JRFieldInfo((String) row[2].getValue(), (String) row[3].getValue(),
						(String) row[4].getValue(), details));
			}
		} finally {
			// The recordset is closed even when a bad row has made the loop throw.
			rs.close();
		}
	}

	/** Deletes the fields of the key. */
	public void deleteFields(String key) throws SQLException {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(COLUMNS[0], key, Types.VARCHAR);
		// The key is bound as a VARCHAR parameter rather than joined into the condition text.
		delete("WHERE KEYNAME=?", params);
	}

	public void deleteAll() throws SQLException {
		delete(null);
	}
}
