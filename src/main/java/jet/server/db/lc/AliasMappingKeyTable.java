package jet.server.db.lc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jet.server.api.db.Database;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;

/**
 * The keys of the alias mappings, one row per key; the fields of each key are written through the
 * AliasMappingTable given with setAliasMappingTable.
 */
public class AliasMappingKeyTable extends TableImpl {
	public static final String TABLE_NAME = "ALIASMAPPINGKEY_1";

	private AliasMappingTable mappingTable;

	public AliasMappingKeyTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		append(new FieldImpl(TABLE_NAME, "KEYNAME", JDBCType.VARCHAR, 255, FieldImpl.PRIMARY_KEY, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	public void setAliasMappingTable(AliasMappingTable t) {
		this.mappingTable = t;
	}

	/** Every stored mapping: key to an ArrayList of its FieldInfos, in their order. */
	public Map queryAllAliasMapping() throws SQLException {
		Map mappings = new LinkedHashMap();
		Recordset rs = query(fields().toArray(), "ORDER BY KEYNAME", null, false);
		try {
			while (rs.next()) {
				mappings.put(rs.getString(0), new ArrayList());
			}
		} finally {
			rs.close();
		}
		mappingTable.readFields(mappings);
		return mappings;
	}

	/** Empties the key table and the field table. */
	public void deleteAllAliasMapping() throws SQLException {
		mappingTable.deleteAll();
		delete(null);
	}

	/** Stores the key and its FieldInfos in their order. */
	public void saveAliasMapping(String key, List fieldInfos) throws SQLException {
		FieldValue[] values = fields().values();
		values[0].setValue(key);
		insert(values);
		mappingTable.insertFields(key, fieldInfos);
	}

	/** Deletes the key and its fields. */
	public void deleteAliasMapping(String key) throws SQLException {
		mappingTable.deleteFields(key);
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add("KEYNAME", key, Types.VARCHAR);
		delete("WHERE KEYNAME=?", params);
	}
}
