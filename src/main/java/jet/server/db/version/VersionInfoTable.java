/*
 * Maps VersionInfoRecord fields to table rows keyed by VERSIONID, the record's handle. The REALM
 * column is written on insert and lets getRecords select one realm, but it is not held in the
 * record. Reads walk the fields by position with per-column null defaults, and insertRecord and
 * updateRecord both write through fill from RESOURCEID on. The constructor's field order, the
 * index walk in getRecords and the order in fill must therefore match.
 */
package jet.server.db.version;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import jet.server.api.db.Database;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;

/**
 * What each version of a realm's resources holds, one row per version handle (the version node's
 * id). The realm is the one of the version nodes, so the rows of every realm share the table.
 */
public class VersionInfoTable extends TableImpl {
	public static final String TABLE_NAME = "RESOURCEVERSIONINFO_1";

	public VersionInfoTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		append(new FieldImpl(TABLE_NAME, "VERSIONID", JDBCType.INTEGER, 0, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, "REALM", JDBCType.VARCHAR, 128, 0, 0));
		append(new FieldImpl(TABLE_NAME, "RESOURCEID", JDBCType.INTEGER, 0, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, "VTYPE", JDBCType.INTEGER, 0, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, "FILEPATH", JDBCType.VARCHAR, 1024, 0, 0));
		append(new FieldImpl(TABLE_NAME, "CATALOGID", JDBCType.INTEGER, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "REPORTID", JDBCType.INTEGER, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "PARAMFILE", JDBCType.VARCHAR, 1024, 0, 0));
		append(new FieldImpl(TABLE_NAME, "TASKID", JDBCType.VARCHAR, 256, 0, 0));
		append(new FieldImpl(TABLE_NAME, "FORMATS", JDBCType.BIGINT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "VIEWED", JDBCType.BIGINT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "EXPIRE", JDBCType.INTEGER, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "EXPIRETIME", JDBCType.BIGINT, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "EXPIREMETHOD", JDBCType.INTEGER, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "LAUNCHTYPE", JDBCType.INTEGER, 0, 0, 0));
		append(new FieldImpl(TABLE_NAME, "REPORTAMOUNT", JDBCType.INTEGER, 0, 0, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/**
	 * These are this class's own helpers. intOf returns the given default for null, and longOf
	 * returns 0 for null; non-null values must be Numbers.
	 */
	private static int intOf(FieldValue v, int def) {
		return v.getValue() == null ? def : ((Number) v.getValue()).intValue();
	}

	private static long longOf(FieldValue v) {
		return v.getValue() == null ? 0 : ((Number) v.getValue()).longValue();
	}

	/** The rows of the realm. */
	public Vector getRecords(String realm) throws SQLException {
		Vector v = new Vector();
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add("REALM", realm, Types.VARCHAR);
		// There is no ORDER BY, so rows come in whatever order the database returns.
		Recordset rs = query(fields().toArray(), "WHERE REALM=?", params, false);
		try {
			while (rs.next()) {
				FieldValue[] row = rs.fields();
				VersionInfoRecord r = new VersionInfoRecord();
				// i steps through the fields in constructor order, one index per column.
				int i = 0;
				r.handle = intOf(row[i++], -1);
				// Skips index 1, REALM, which the record has no field for.
				i++;
				r.resourceId = intOf(row[i++], -1);
				r.type = intOf(row[i++], 0);
				r.file = (String) row[i++].getValue();
				r.catalogId = intOf(row[i++], -1);
				r.reportId = intOf(row[i++], -1);
				r.paramFile = (String) row[i++].getValue();
				r.taskId = (String) row[i++].getValue();
				r.formats = longOf(row[i++]);
				r.viewed = longOf(row[i++]);
				// Any nonzero EXPIRE is true; for example, a stored 2 reads as true, and fill
				// writes it back as 1.
				r.expire = intOf(row[i++], 0) != 0;
				r.expireTime = longOf(row[i++]);
				r.expireMethod = intOf(row[i++], 0);
				r.launchType = intOf(row[i++], 0);
				// A null REPORTAMOUNT becomes -1, the same as a new record's default; catalogId
				// and reportId fall back to -1 in the same way.
				r.reportAmount = intOf(row[i++], -1);
				v.addElement(r);
			}
		} finally {
			rs.close();
		}
		return v;
	}

	/**
	 * The handle is the primary key, so it must be the version node's id and must not already have
	 * a row.
	 */
	public void insertRecord(String realm, VersionInfoRecord r) throws SQLException {
		FieldValue[] values = fields().values();
		values[0].setValue(Integer.valueOf(r.handle));
		values[1].setValue(realm);
		fill(values, 2, r);
		insert(values);
	}

	public void updateRecord(VersionInfoRecord r) throws SQLException {
		FieldValue[] all = fields().values();
		// Dropping VERSIONID and REALM leaves 16 - 2 = 14 columns, so an update cannot change the
		// key or the realm.
		FieldValue[] values = new FieldValue[all.length - 2];
		System.arraycopy(all, 2, values, 0, values.length);
		fill(values, 0, r);
		update(values, "WHERE VERSIONID=?", param(r.handle));
	}

	public void deleteRecord(int handle) throws SQLException {
		delete("WHERE VERSIONID=?", param(handle));
	}

	/**
	 * Writes fourteen values from index i; insertRecord passes 2 and updateRecord passes 0.
	 */
	private static void fill(FieldValue[] values, int i, VersionInfoRecord r) {
		values[i++].setValue(Integer.valueOf(r.resourceId));
		values[i++].setValue(Integer.valueOf(r.type));
		values[i++].setValue(r.file);
		values[i++].setValue(Integer.valueOf(r.catalogId));
		values[i++].setValue(Integer.valueOf(r.reportId));
		values[i++].setValue(r.paramFile);
		values[i++].setValue(r.taskId);
		values[i++].setValue(Long.valueOf(r.formats));
		values[i++].setValue(Long.valueOf(r.viewed));
		// The boolean is stored as INTEGER 1 or 0.
		values[i++].setValue(Integer.valueOf(r.expire ? 1 : 0));
		values[i++].setValue(Long.valueOf(r.expireTime));
		values[i++].setValue(Integer.valueOf(r.expireMethod));
		values[i++].setValue(Integer.valueOf(r.launchType));
		values[i++].setValue(Integer.valueOf(r.reportAmount));
	}

	private static ParameterMetaInfo param(int id) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add("VERSIONID", Integer.valueOf(id), Types.INTEGER);
		return params;
	}
}
