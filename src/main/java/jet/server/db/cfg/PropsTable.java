package jet.server.db.cfg;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jet.server.api.db.Database;
import jet.server.api.db.Field;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;

/**
 * Sets of name/value pairs of a realm, each set stored under a key, one row per pair.
 */
public class PropsTable extends TableImpl {
	public static final String TABLE_NAME = "PROPS_1";
	private static final String[] COLUMNS = { "REALM", "PROPKEY", "NAME", "PROPVALUE" };

	private final String realm;

	public PropsTable(Database db, String realm) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		this.realm = realm;
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.VARCHAR, 128, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.VARCHAR, 255, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.VARCHAR, 255, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[3], JDBCType.VARCHAR, 4096, 0, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** The pairs stored under key; empty when there are none. */
	public Properties queryProp(String key) throws SQLException {
		Properties props = new Properties();
		Recordset rs = query(new Field[] { fields(2), fields(3) }, "WHERE REALM=? AND PROPKEY=?",
				key(key), false);
		try {
			while (rs.next()) {
				String value = rs.getString(1);
				props.put(rs.getString(0), value == null ? "" : value);
			}
		} finally {
			rs.close();
		}
		return props;
	}

	/**
	 * Stores the own entries of props under key (not those of its defaults); with replace the
	 * pairs stored before are dropped first.
	 */
	public void doUpdateProp(String key, Properties props, boolean replace) throws SQLException {
		if (replace) {
			deleteProp(key);
		}
		for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			updateProp(key, (String) e.getKey(), (String) e.getValue());
		}
	}

	/** Sets one pair under key. */
	public void updateProp(String key, String name, String value) throws SQLException {
		FieldValue[] values = fields().values();
		ParameterMetaInfo where = key(key);
		where.add(COLUMNS[2], name, Types.VARCHAR);
		values[3].setValue(value);
		if (update(new FieldValue[] { values[3] }, "WHERE REALM=? AND PROPKEY=? AND NAME=?", where) == 0) {
			values[0].setValue(realm);
			values[1].setValue(key);
			values[2].setValue(name);
			insert(values);
		}
	}

	/** Deletes every pair under key. */
	public void deleteProp(String key) throws SQLException {
		delete("WHERE REALM=? AND PROPKEY=?", key(key));
	}

	private ParameterMetaInfo key(String key) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(COLUMNS[0], realm, Types.VARCHAR);
		params.add(COLUMNS[1], key, Types.VARCHAR);
		return params;
	}
}
