/*
 * Holds one row per node id with the folder settings of that node. readRecords fills FolderRecords
 * that are already in a Hashtable keyed by Integer node id. Ids that are missing from the table or
 * that map to other objects are skipped. insertRecord writes the id and then fill(), while
 * updateRecord writes every column except the id. fill() sets the seven settings by position for
 * both.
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
 * The settings of folder and resource nodes, one row per node id of NodeTable.
 */
public class FolderTable extends TableImpl {
	public static final String TABLE_NAME = "RESOURCEFOLDER_1";
	private static final String[] COLUMNS = { "NODEID", "REALPATH", "OWNER", "MAXVERSIONAMOUNT",
			"ARCHIVENEWVERSION", "ENABLEARCHIVEPOLICY", "SHARED", "ENABLEDYNAMIC" };

	public FolderTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.INTEGER, 0, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.VARCHAR, 2048, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.VARCHAR, 128, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[3], JDBCType.INTEGER, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[4], JDBCType.BIT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[5], JDBCType.BIT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[6], JDBCType.BIT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[7], JDBCType.BIT, 0, 0, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** Fills the FolderRecords of the table (node id to record) from their rows. */
	public void readRecords(Hashtable records) throws SQLException {
		Recordset rs = query(fields().toArray(), null, null, false);
		try {
			while (rs.next()) {
				FieldValue[] row = rs.fields();
				// The id is boxed as Integer to match the Hashtable keys; the column is read
				// through Number because the driver's integer class may vary.
				Object r = records.get(Integer.valueOf(((Number) row[0].getValue()).intValue()));
				// The instanceof test also skips ids with no entry, since null is never an
				// instance.
				if (!(r instanceof FolderRecord)) {
					continue;
				}
				FolderRecord f = (FolderRecord) r;
				f.setRealPath((String) row[1].getValue());
				f.setOwnerName((String) row[2].getValue());
				f.setMaxVersionAmount(NodeTable.intOf(row[3], 0));
				// A null BIT value reads as false, as do the three flags below.
				f.setArchiveNewVersion(Boolean.TRUE.equals(row[4].getValue()));
				f.setEnableArchivePolicy(Boolean.TRUE.equals(row[5].getValue()));
				f.setShared(Boolean.TRUE.equals(row[6].getValue()));
				f.setEnalbeDynamicResource(Boolean.TRUE.equals(row[7].getValue()));
			}
		} finally {
			rs.close();
		}
	}

	public void insertRecord(FolderRecord r) throws SQLException {
		FieldValue[] values = fields().values();
		values[0].setValue(Integer.valueOf(r.getID()));
		// fill() starts at index 1 because index 0 already holds NODEID.
		fill(values, 1, r);
		insert(values);
	}

	public void updateRecord(FolderRecord r) throws SQLException {
		FieldValue[] all = fields().values();
		// NODEID is dropped: 8 column values become 7, copied from index 1, so fill() starts at 0.
		FieldValue[] values = new FieldValue[all.length - 1];
		System.arraycopy(all, 1, values, 0, values.length);
		fill(values, 0, r);
		// The node id appears only in the condition, so the key itself is never rewritten.
		update(values, "WHERE NODEID=?", param(r.getID()));
	}

	public void deleteRecord(int id) throws SQLException {
		delete("WHERE NODEID=?", param(id));
	}

	/**
	 * The i++ order must follow COLUMNS 1 to 7; changing a column's position means changing this
	 * sequence.
	 */
	private static void fill(FieldValue[] values, int i, FolderRecord r) {
		values[i++].setValue(r.getRealPath());
		values[i++].setValue(r.getOwnerName());
		values[i++].setValue(Integer.valueOf(r.getMaxVersionAmount()));
		values[i++].setValue(Boolean.valueOf(r.isArchiveNewVersion()));
		values[i++].setValue(Boolean.valueOf(r.isEnableArchivePolicy()));
		values[i++].setValue(Boolean.valueOf(r.isShared()));
		values[i++].setValue(Boolean.valueOf(r.isEnableDynamicResource()));
	}

	private static ParameterMetaInfo param(int id) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		// The same name as COLUMNS[0], bound as an INTEGER.
		params.add("NODEID", Integer.valueOf(id), Types.INTEGER);
		return params;
	}
}
