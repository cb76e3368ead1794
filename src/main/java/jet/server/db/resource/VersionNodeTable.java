/*
 * Keeps the version-only fields of VersionNodeRecords in a table keyed by NODEID, the id of the
 * node's row in NodeTable. readRecords has no realm to filter on and reads every row. It fills
 * only the records already in the given id-to-record table, so NodeTable.getRecords must build the
 * VersionNodeRecord instances first. insertRecord and updateRecord both write through fill, which
 * follows the constructor's field order from VERSIONNUMBER on.
 */
package jet.server.db.resource;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import jet.server.api.db.Database;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;

/**
 * The version data of version nodes, one row per node id of NodeTable.
 */
public class VersionNodeTable extends TableImpl {
	public static final String TABLE_NAME = "RESOURCEVERSION_1";
	private static final String[] COLUMNS = { "NODEID", "VERSIONNUMBER", "RESOURCEID", "AUTHOR", "AUTHOREMAIL",
			"BUILDINDESC", "EXPIREDTIME" };

	public VersionNodeTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.INTEGER, 0, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.INTEGER, 0, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.INTEGER, 0, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[3], JDBCType.VARCHAR, 128, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[4], JDBCType.VARCHAR, 256, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[5], JDBCType.VARCHAR, 1024, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[6], JDBCType.BIGINT, 0, 0, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** Fills the VersionNodeRecords of the table (node id to record) from their rows. */
	public void readRecords(Hashtable records) throws SQLException {
		// There is no WHERE clause because the table has no realm column; rows of other realms
		// find no record and are skipped.
		Recordset rs = query(fields().toArray(), null, null, false);
		try {
			while (rs.next()) {
				FieldValue[] row = rs.fields();
				// The key is the row's NODEID boxed as Integer, so the table passed in must be
				// keyed by Integer node ids.
				Object r = records.get(Integer.valueOf(((Number) row[0].getValue()).intValue()));
				// A missing id gives null, which fails instanceof, so rows without a matching
				// version record are skipped as well.
				if (!(r instanceof VersionNodeRecord)) {
					continue;
				}
				VersionNodeRecord v = (VersionNodeRecord) r;
				// A null VERSIONNUMBER becomes 0 and a null RESOURCEID becomes -1.
				v.setVersionNumber(NodeTable.intOf(row[1], 0));
				v.setResourceID(NodeTable.intOf(row[2], -1));
				v.setAuthor((String) row[3].getValue());
				v.setAuthorEmail((String) row[4].getValue());
				v.setBuildinDescription((String) row[5].getValue());
				// A null EXPIREDTIME becomes 0, the record's value for a version that does not
				// expire.
				v.setExpiredTime(row[6].getValue() == null ? 0 : ((Number) row[6].getValue()).longValue());
			}
		} finally {
			rs.close();
		}
	}

	public void insertRecord(VersionNodeRecord r) throws SQLException {
		FieldValue[] values = fields().values();
		values[0].setValue(Integer.valueOf(r.getID()));
		// Index 1 follows NODEID, so fill writes the six remaining columns.
		fill(values, 1, r);
		insert(values);
	}

	public void updateRecord(VersionNodeRecord r) throws SQLException {
		FieldValue[] all = fields().values();
		// Dropping NODEID leaves 7 - 1 = 6 columns, so an update never changes the key.
		FieldValue[] values = new FieldValue[all.length - 1];
		System.arraycopy(all, 1, values, 0, values.length);
		fill(values, 0, r);
		update(values, "WHERE NODEID=?", param(r.getID()));
	}

	public void deleteRecord(int id) throws SQLException {
		// Removes only the version data; the node's row in NodeTable stays.
		delete("WHERE NODEID=?", param(id));
	}

	private static void fill(FieldValue[] values, int i, VersionNodeRecord r) {
		values[i++].setValue(Integer.valueOf(r.getVersionNumber()));
		values[i++].setValue(Integer.valueOf(r.getResourceID()));
		values[i++].setValue(r.getAuthor());
		values[i++].setValue(r.getAuthorEmail());
		values[i++].setValue(r.getBuildinDescription());
		values[i++].setValue(Long.valueOf(r.getExpiredTime()));
	}

	private static ParameterMetaInfo param(int id) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add("NODEID", Integer.valueOf(id), Types.INTEGER);
		return params;
	}
}
