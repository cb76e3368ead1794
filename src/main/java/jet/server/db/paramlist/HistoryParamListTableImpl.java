package jet.server.db.paramlist;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import jet.server.api.db.Database;
import jet.server.api.db.Field;
import jet.server.api.db.FieldValue;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Recordset;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.core.GlobalDataService;
import jet.server.db.core.ParameterMetaInfo;
import jet.server.db.core.TableImpl;
import jet.server.log.ServiceLogger;

/**
 * The users' parameter history in the system database, one row per realm and user holding the
 * bytes of the user's XML document. One instance serves the open system database; after the
 * database is closed and opened again, getInstatnce() gives an instance on the new one. Database
 * errors are logged and answered as "nothing found" or "not done".
 */
public class HistoryParamListTableImpl extends TableImpl {
	public static final String TABLE_NAME = "HISTORYPARAMLIST_1";
	private static final String[] COLUMNS = { "REALM", "USERNAME", "PARAMFILE" };

	private static HistoryParamListTableImpl instance;

	private HistoryParamListTableImpl(Database db) throws InstantiationException, SQLException {
		super(db, TABLE_NAME);
		append(new FieldImpl(TABLE_NAME, COLUMNS[0], JDBCType.VARCHAR, 128, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[1], JDBCType.VARCHAR, 255, FieldImpl.PRIMARY_KEY, 0));
		append(new FieldImpl(TABLE_NAME, COLUMNS[2], JDBCType.LONGVARBINARY, 0, 0, 0));
		if (!db.tables().contains(TABLE_NAME)) {
			adapter.createTable(this);
		}
		((DatabaseImpl) db).appendSystemTable(this);
	}

	/**
	 * The table on the open system database, created there on first use.
	 *
	 * @throws IllegalStateException when the system database is not open or the table cannot be
	 *             made
	 */
	public static synchronized HistoryParamListTableImpl getInstatnce() {
		GlobalDataService service = GlobalDataService.getInstance();
		if (service == null) {
			throw new IllegalStateException("The system database is not open");
		}
		if (instance == null || instance.getDatabase() != service.getDatabase()) {
			try {
				instance = new HistoryParamListTableImpl(service.getDatabase());
			} catch (InstantiationException e) {
				ServiceLogger.logError(e, 3);
				throw new IllegalStateException("Cannot open table " + TABLE_NAME);
			} catch (SQLException e) {
				ServiceLogger.logError(e, 3);
				throw new IllegalStateException("Cannot open table " + TABLE_NAME);
			}
		}
		return instance;
	}

	/** The row of the user, or null when there is none. */
	public HistoryParamListRecord getRecord(String realm, String user) {
		try {
			Recordset rs = query(new Field[] { fields(2) }, "WHERE REALM=? AND USERNAME=?", key(realm, user), false);
			try {
				if (rs.next()) {
					return new HistoryParamListRecord(toBytes(rs.fields()[0].getValue()));
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
		}
		return null;
	}

	/** Inserts the row of the user; file may be null. */
	public boolean addRecord(String realm, String user, byte[] file) {
		FieldValue[] values = fields().values();
		values[0].setValue(realm);
		values[1].setValue(user);
		values[2].setValue(file);
		try {
			return insert(values) > 0;
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	/** Replaces the bytes of the user's row, or inserts the row when there is none. */
	public boolean updateFile(String realm, String user, byte[] file) {
		FieldValue[] values = { fields().values()[2] };
		values[0].setValue(file);
		try {
			if (update(values, "WHERE REALM=? AND USERNAME=?", key(realm, user)) > 0) {
				return true;
			}
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
		return addRecord(realm, user, file);
	}

	/** Deletes the row of the user. */
	public boolean deleteRecord(String realm, String user) {
		try {
			return delete("WHERE REALM=? AND USERNAME=?", key(realm, user)) > 0;
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	/** The names of the users of the realm that have a row. */
	public Vector getUsers(String realm) {
		Vector v = new Vector();
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(COLUMNS[0], realm, Types.VARCHAR);
		try {
			Recordset rs = query(new Field[] { fields(1) }, "WHERE REALM=? ORDER BY USERNAME", params, false);
			try {
				while (rs.next()) {
					v.addElement(rs.getString(0));
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			ServiceLogger.logError(e, 3);
		}
		return v;
	}

	/** The bytes of a column value: byte[] on most drivers, a Blob on some. */
	private static byte[] toBytes(Object value) throws SQLException {
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			return blob.getBytes(1, (int) blob.length());
		}
		return (byte[]) value;
	}

	private static ParameterMetaInfo key(String realm, String user) {
		ParameterMetaInfo params = new ParameterMetaInfo();
		params.add(COLUMNS[0], realm, Types.VARCHAR);
		params.add(COLUMNS[1], user, Types.VARCHAR);
		return params;
	}
}
