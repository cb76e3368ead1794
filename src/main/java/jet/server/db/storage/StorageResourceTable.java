/*
 * Stores each StorageRecord as one row per holding member, with RPATH and MEMBER_ID together as
 * the primary key. The directory flag and modification time are repeated on every row of a path.
 * getAll groups the rows back into one record per path. addFile replaces all rows of a path with a
 * single row for the source member, addMember replaces or adds one member's row, and deleteFile
 * removes every row of the path.
 */
package jet.server.db.storage;

import java.io.IOException;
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
import jet.server.log.ServiceLogger;

/**
 * The storage records of the cluster, one row per record and holder.
 */
public class StorageResourceTable extends TableImpl {
	public static final String TABLE_NAME = "STORAGE_RESOURCE";
	private static final String[] COLUMNS = { "RPATH", "MEMBER_ID", "IS_DIR", "LAST_MODIFIED" };

	public StorageResourceTable(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.VARCHAR, 1024, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.INTEGER, 0, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.INTEGER, 0, FieldImpl.NOT_NULL, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[3], JDBCType.BIGINT, 0, FieldImpl.NOT_NULL, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/** Every record with its holders; an error is logged and gives what was read. */
	public List getAll() {
		Map records = new LinkedHashMap();
		try {
			// Rows come sorted by path, and the LinkedHashMap keeps the order of first appearance,
			// so the returned list is in path order.
			Recordset rs = query(fields().toArray(), "ORDER BY RPATH", null, false);
			try {
				while (rs.next()) {
					FieldValue[] row = rs.fields();
					// The first row of a path builds the record from its IS_DIR and LAST_MODIFIED,
					// and later rows only add their member. For example, rows ("/a", 1) and ("/a",
					// 2) give one record "/a" with members {1, 2}.
					StorageRecord rec = (StorageRecord) records.get(row[0].getValue());
					if (rec == null) {
						rec = new StorageRecord();
						rec.setPath((String) row[0].getValue());
						// Any nonzero IS_DIR reads as a directory, matching the 1 or 0 that
						// insertRow writes.
						rec.setDirectory(((Number) row[2].getValue()).intValue() != 0);
						rec.setLastModified(((Number) row[3].getValue()).longValue());
						records.put(rec.getPath(), rec);
					}
					rec.getMembers().add(Integer.valueOf(((Number) row[1].getValue()).intValue()));
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			// The map keeps the rows read before the failure, so the list can lack records or
			// holders.
			ServiceLogger.logError(e, 3);
		}
		return new ArrayList(records.values());
	}

	/** Stores the record with new content, held by srcMember only. */
	public void addFile(StorageRecord rec, int srcMember) throws IOException {
		// The new time is set on the caller's object as well as on the stored row.
		rec.setLastModified(System.currentTimeMillis());
		try {
			// Deleting every row of the path first drops all earlier holders, so srcMember is left
			// as the only holder.
			delete("WHERE RPATH=?", pathParam(rec));
			insertRow(rec, srcMember);
		} catch (SQLException e) {
			// The SQLException is kept as the cause of the IOException.
			throw new IOException("cannot store " + rec.getPath(), e);
		}
	}

	/** Deletes the record and its holders. */
	public void deleteFile(StorageRecord rec) throws IOException {
		try {
			delete("WHERE RPATH=?", pathParam(rec));
		} catch (SQLException e) {
			throw new IOException("cannot delete " + rec.getPath(), e);
		}
	}

	/** Records another holder of the record; false when it cannot be stored. */
	public boolean addMember(StorageRecord rec, int memberId) {
		try {
			ParameterMetaInfo params = pathParam(rec);
			params.add(COLUMNS[1], Integer.valueOf(memberId), Types.INTEGER);
			// Deleting this member's row first lets a repeated call for the same member pass the
			// primary key instead of failing on a duplicate.
			delete("WHERE RPATH=? AND MEMBER_ID=?", params);
			// The row copies the record's current directory flag and time. rec.getMembers() is not
			// changed here; the caller updates it.
			insertRow(rec, memberId);
			return true;
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	private void insertRow(StorageRecord rec, int memberId) throws SQLException {
		FieldValue[] values = fields().values();
		values[0].setValue(rec.getPath());
		values[1].setValue(Integer.valueOf(memberId));
		// The boolean is stored as INTEGER 1 or 0.
		values[2].setValue(Integer.valueOf(rec.isDirectory() ? 1 : 0));
		values[3].setValue(Long.valueOf(rec.getLastModified()));
		insert(values);
	}

	private static ParameterMetaInfo pathParam(StorageRecord rec) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(COLUMNS[0], rec.getPath(), Types.VARCHAR);
		return params;
	}
}
