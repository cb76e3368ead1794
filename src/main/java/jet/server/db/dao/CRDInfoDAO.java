/*
 * Stores and reads rows of the CRD_INFO_2 table, each describing a query by catalog, data source,
 * query type and name, with version, timing, user, password and file fields. newInstance builds
 * one shared instance, whose init defines seventeen columns, creates the table if it is missing,
 * registers it with the database and then moves rows out of CRD_INFO_1. Every data method works on
 * a connection the caller supplies and closes only its own statements and result sets, leaving
 * commit and close to the caller. Delete and update match a row by both id and version.
 */
package jet.server.db.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jet.server.api.db.Database;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Table;
import jet.server.db.UpdateDetailsTable;
import jet.server.db.core.DatabaseImpl;
import jet.server.db.core.FieldImpl;
import jet.server.db.model.CRDInfoModel;
import jet.server.log.ServiceLogger;

/**
 * 简介: <br>
 * 数据表CRD_INFO的数据访问对象 <br>
 * 
 */
public class CRDInfoDAO extends AbstractDAO {
	/**
	 * Rows are read from this table only during migration, after which migrateOldTable tries to
	 * drop it.
	 */
	public static final String TABLE_NAME_1 = "CRD_INFO_1";		//the old table
	public static final String TABLE_NAME = "CRD_INFO_2";

	private static final String ID_COLUMN = "ID";
	private static final String VERSION_COLUMN = "SVERSION";
	private static final String CATALOG_ID_COLUMN = "CATALOGID";
	private static final String CATALOG_PATH_COLUMN = "CATALOGPATH";
	private static final String DATA_SOURCE_COLUMN = "DATASOURCE";
	private static final String QUERY_TYPE_COLUMN = "QUERYTYPE";
	private static final String QUERY_NAME_COLUMN = "QUERYNAME";
	private static final String LAST_MODIFIED_COLUMN = "LASTMODIFIED";
	private static final String USER_NAME_COLUMN = "USERNAME";
	private static final String PASSWORD_COLUMN = "PWD";
	private static final String PARAM_FILE_COLUMN = "PARAMFILE";
	private static final String LAZY_COLUMN = "LAZY";
	private static final String RESULT_VERSION_COLUMN = "RESULTVERSION";
	private static final String CATALOG_VERSION_COLUMN = "CATALOGVERSION";
	private static final String CATALOG_LAST_MODIFIED_COLUMN = "CATALOGLASTMODIFIED";
	private static final String TASK_ID_COLUMN = "TASKID";
	private static final String CONFIG_FILE_COLUMN = "CONFIGFILE";
	
	/**
	 * Set by newInstance and cleared by reset; null until a construction succeeds.
	 */
	private static CRDInfoDAO instance;

	/** 插入记录的SQL */
	private static final String INSERT_SQL = buildInsertSql(
			new String[]{ID_COLUMN, VERSION_COLUMN, CATALOG_ID_COLUMN, CATALOG_PATH_COLUMN,
					DATA_SOURCE_COLUMN, QUERY_TYPE_COLUMN, QUERY_NAME_COLUMN, LAST_MODIFIED_COLUMN,
					USER_NAME_COLUMN, PASSWORD_COLUMN, PARAM_FILE_COLUMN, LAZY_COLUMN,
					RESULT_VERSION_COLUMN, CATALOG_VERSION_COLUMN, CATALOG_LAST_MODIFIED_COLUMN,
					TASK_ID_COLUMN, CONFIG_FILE_COLUMN});
	
	/**
	 * The fifteen updated columns are bound first, and id and version last, which is the order
	 * update follows.
	 */
	private static final String UPDATE_SQL = buildUpdateSql(ID_COLUMN, VERSION_COLUMN, 
			new String[]{CATALOG_ID_COLUMN, CATALOG_PATH_COLUMN,
					DATA_SOURCE_COLUMN, QUERY_TYPE_COLUMN, QUERY_NAME_COLUMN, LAST_MODIFIED_COLUMN,
					USER_NAME_COLUMN, PASSWORD_COLUMN, PARAM_FILE_COLUMN, LAZY_COLUMN,
					RESULT_VERSION_COLUMN, CATALOG_VERSION_COLUMN, CATALOG_LAST_MODIFIED_COLUMN,
					TASK_ID_COLUMN, CONFIG_FILE_COLUMN});
	
	/**
	 * Matching on version as well as id means a row whose version has since changed is not
	 * deleted, and delete returns 0.
	 */
	private static final String DELETE_SQL = "DELETE FROM {0} WHERE " + ID_COLUMN + " = ? AND " + VERSION_COLUMN + " = ?";

	private static final String SELECT_ALL_SQL = "SELECT * FROM {0}";
	
	private static final String SELECT_BY_ID_SQL = SELECT_ALL_SQL
			+ " WHERE " + ID_COLUMN + " = ?";
	
	private static final String SELECT_BY_CATALOG_ID_SQL = SELECT_ALL_SQL
			+ " WHERE " + CATALOG_ID_COLUMN + " = ?";

	private static final String SELECT_BY_CATALOG_PATH_SQL = SELECT_ALL_SQL
			+ " WHERE " + CATALOG_PATH_COLUMN + " = ?";

	private static final String SELECT_BY_CATALOG_ID_AND_KEY_SQL = SELECT_ALL_SQL
			+ " WHERE " + CATALOG_ID_COLUMN + " = ? and " 
			+ DATA_SOURCE_COLUMN + " = ? and "
			+ QUERY_TYPE_COLUMN + " = ? and "
			+ QUERY_NAME_COLUMN + " = ?";

	private static final String SELECT_BY_CATALOG_PATH_AND_KEY_SQL = SELECT_ALL_SQL
			+ " WHERE " + CATALOG_PATH_COLUMN + " = ? and " 
			+ DATA_SOURCE_COLUMN + " = ? and "
			+ QUERY_TYPE_COLUMN + " = ? and "
			+ QUERY_NAME_COLUMN + " = ?";

	/**
	 * Uses LIKE, so % and _ in the given value act as wildcards.
	 */
	private static final String SELECT_BY_PARAM_FILE_SQL = SELECT_ALL_SQL
			+ " WHERE " + PARAM_FILE_COLUMN + " like ?";
	
	private CRDInfoDAO(final Database database, UpdateDetailsTable updateDetailsTable)
			throws InstantiationException, SQLException {
		init(database, updateDetailsTable);
	}

	protected void init(Database db, UpdateDetailsTable updateDetailsTable)
			throws InstantiationException, SQLException {
		super.init(db, TABLE_NAME);
		// The id field is appended first because insert asks the adapter for a new id from
		// table.fields(0); the other fields follow INSERT_SQL's column order.
		table.append(new FieldImpl(tableName, ID_COLUMN, JDBCType.INTEGER, 0, 7,0));
		table.append(new FieldImpl(tableName, VERSION_COLUMN, JDBCType.INTEGER, 0, 0,0));
		table.append(new FieldImpl(tableName, CATALOG_ID_COLUMN, JDBCType.INTEGER, 0, 0,0));
		table.append(new FieldImpl(tableName, CATALOG_PATH_COLUMN, JDBCType.VARCHAR, 255, 0,0));
		table.append(new FieldImpl(tableName, DATA_SOURCE_COLUMN, JDBCType.VARCHAR, 255, 0,0));
		table.append(new FieldImpl(tableName, QUERY_TYPE_COLUMN, JDBCType.INTEGER, 0,0,0));
		table.append(new FieldImpl(tableName, QUERY_NAME_COLUMN, JDBCType.VARCHAR, 255, 0,0));
		table.append(new FieldImpl(tableName, LAST_MODIFIED_COLUMN, JDBCType.BIGINT, 0, 0,0));
		table.append(new FieldImpl(tableName, USER_NAME_COLUMN, JDBCType.VARCHAR, 255, 0,0));
		table.append(new FieldImpl(tableName, PASSWORD_COLUMN, JDBCType.VARCHAR, 255, 0,0));
		table.append(new FieldImpl(tableName, PARAM_FILE_COLUMN, JDBCType.VARCHAR, 255, 0,0));
		table.append(new FieldImpl(tableName, LAZY_COLUMN, JDBCType.INTEGER, 0, 0,0));
		table.append(new FieldImpl(tableName, RESULT_VERSION_COLUMN, JDBCType.INTEGER, 0, 0,0));
		table.append(new FieldImpl(tableName, CATALOG_VERSION_COLUMN, JDBCType.INTEGER, 0, 0,0));
		table.append(new FieldImpl(tableName, CATALOG_LAST_MODIFIED_COLUMN, JDBCType.BIGINT, 0, 0,0));
		table.append(new FieldImpl(tableName, TASK_ID_COLUMN, JDBCType.VARCHAR, 255, 0, 0));
		table.append(new FieldImpl(tableName, CONFIG_FILE_COLUMN, JDBCType.VARCHAR, 255, 0, 0));
		// The new table must exist and be registered before migrateOldTable runs, since migration
		// writes into it through insert.
		if(!db.tables().contains(tableName)) { 
			adapter.createTable(table);
		}
		((DatabaseImpl)db).append(table);
		// migrate the data from the old table.
		migrateOldTable(db, updateDetailsTable, TABLE_NAME_1);
	}
	
	private void migrateOldTable(Database db, UpdateDetailsTable updateDetailsTable, String oldTableName) throws SQLException {
		// The flag records that a copy already finished; when it is set, a leftover old table is
		// only dropped, not copied again.
		boolean isUpdated = updateDetailsTable.isUpdating(oldTableName);
		if(db.tables().contains(oldTableName)) {
			Table oldTable = db.tables(oldTableName);
			if(!isUpdated) {
				// migrate the data from the old table.
				migrateData(oldTable);
				// Emptying the table and setting the flag right after the copy means that if the
				// drop below fails, the next start skips the copy and only retries the drop.
				oldTable.delete("");
				updateDetailsTable.setUpdateDetails(oldTableName, true);
			}
			
			((DatabaseImpl) db).remove(oldTable);
			// delete the old table.
			try {
				// A failed drop is logged rather than thrown, so construction still succeeds.
				adapter.dropTable(oldTable);
			} catch (SQLException e) {
				ServiceLogger.logError(3640001, oldTableName, 3);
				ServiceLogger.logError(e, 3);
			}
		}
	}
	
	/**
	 * Copies every old row in one transaction. Any failure rolls back the whole copy, and the
	 * error is logged and thrown, so the old table is kept.
	 */
	private void migrateData(Table oldTable) throws SQLException {
		Connection connection = null;
		try {
			connection = getConnection();
			// With auto-commit off, insert, which never commits, adds every row to the one
			// transaction committed below.
			connection.setAutoCommit(false);
			// old models
			List oldModels = selectOldModels(connection);
			for (Iterator iter = oldModels.iterator(); iter.hasNext();) {
				CRDInfoModel model = (CRDInfoModel) iter.next();
				// Each copied row gets a fresh id from insert, and since readBaseModel reads no
				// catalog path, none is carried over from the old table.
				insert(connection, model);
			}
			connection.commit();
		} catch (Exception e) {
			if(connection != null) {
				try {
					connection.rollback();
				} catch (SQLException e1) {
					ServiceLogger.logError(e1, 2);
				}
			}
			ServiceLogger.logError("upgrade crd info table exception.", 2);
			// Rethrowing also makes the constructor fail, so newInstance logs the error and leaves
			// instance null.
			throw e;
		} finally {
			if(connection != null)
				try {
					connection.close();
				} catch (SQLException e2) {
					ServiceLogger.logError(e2, 2);
				}
		}
	}

	/**
	 * A failed construction is logged and leaves instance null, so this returns null and a later
	 * call tries again. Once instance is set, later arguments are ignored.
	 */
	public static CRDInfoDAO newInstance(final Database database, UpdateDetailsTable updateDetailsTable) {
		if (instance == null) {
			try {
				instance = new CRDInfoDAO(database, updateDetailsTable);
			} catch (Exception e) {
				ServiceLogger.logError(1640001, TABLE_NAME, 1);
				ServiceLogger.logError(e, 1);
			}
		}
		return instance;
	}

	/**
	 * Returns null until newInstance has succeeded, and again after reset.
	 */
	public static CRDInfoDAO getInstance() {
		return instance;
	}

	/** Forgets the instance when its database closes, so that the next newInstance opens the table anew. */
	public static synchronized void reset() {
		instance = null;
	}
	
	/**
	 * A new id is taken from the adapter and written into the model before binding, so the
	 * caller's model carries the stored id afterwards. The seventeen values are bound in
	 * INSERT_SQL's column order.
	 */
	public int insert(Connection conn, CRDInfoModel model) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(rtp(INSERT_SQL));
			int i = 1;
			model.setId(adapter.getID(table, table.fields(0)));
			stmt.setInt(i++, model.getId());
			stmt.setInt(i++, model.getDataVersion());
			stmt.setInt(i++, model.getCatalogId());
			stmt.setString(i++, model.getCatalogPath());
			stmt.setString(i++, model.getDataSource());
			stmt.setInt(i++, model.getQueryType());
			stmt.setString(i++, model.getQueryName());
			stmt.setLong(i++, model.getLastModified());
			stmt.setString(i++, model.getUserName());
			stmt.setString(i++, model.getPassword());
			stmt.setString(i++, model.getParamFile());
			stmt.setInt(i++, model.getLazy());
			stmt.setInt(i++, model.getResultVersion());
			stmt.setInt(i++, model.getCatalogVersion());
			stmt.setLong(i++, model.getCatalogLastModified());
			stmt.setString(i++, model.getTaskId());
			stmt.setString(i++, model.getConfigFile());
			return stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}
	
	/**
	 * A null model deletes nothing and returns 0; otherwise the count is the number of rows
	 * matching both id and data version.
	 */
	public int delete(Connection conn, CRDInfoModel model) throws SQLException {
		if(model == null)
			return 0;
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(rtp(DELETE_SQL));
			int i = 1;
			stmt.setInt(i++, model.getId());
			stmt.setInt(i++, model.getDataVersion());
			return stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}
	
	/**
	 * Returns the number of rows with both the model's id and version, which is 0 when the stored
	 * version differs or the row is gone.
	 */
	public int update(Connection conn, CRDInfoModel model) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(rtp(UPDATE_SQL));
			int i = 1;
			stmt.setInt(i++, model.getCatalogId());
			stmt.setString(i++, model.getCatalogPath());
			stmt.setString(i++, model.getDataSource());
			stmt.setInt(i++, model.getQueryType());
			stmt.setString(i++, model.getQueryName());
			stmt.setLong(i++, model.getLastModified());
			stmt.setString(i++, model.getUserName());
			stmt.setString(i++, model.getPassword());
			stmt.setString(i++, model.getParamFile());
			stmt.setInt(i++, model.getLazy());
			stmt.setInt(i++, model.getResultVersion());
			stmt.setInt(i++, model.getCatalogVersion());
			stmt.setLong(i++, model.getCatalogLastModified());
			stmt.setString(i++, model.getTaskId());
			stmt.setString(i++, model.getConfigFile());
			stmt.setInt(i++, model.getId());
			stmt.setInt(i++, model.getDataVersion());
			return stmt.executeUpdate();
		} finally {
			closeStatement(stmt);
		}
	}
	
	/**
	 * Each row is read with readModel, so the catalog path is included; the result is a new
	 * Vector, empty when the table has no rows.
	 */
	public List listAll(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(rtp(SELECT_ALL_SQL));
			rs = stmt.executeQuery();
			List result = new Vector();
			while(rs.next()) {
				result.add(readModel(rs));
			}
			return result;
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	private List selectOldModels(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Passing the old table name to rtp makes the query read CRD_INFO_1, and its rows go
			// through readBaseModel, which does not read the catalog path.
			stmt = conn.prepareStatement(rtp(SELECT_ALL_SQL, TABLE_NAME_1));
			rs = stmt.executeQuery();
			List result = new Vector();
			while(rs.next()) {
				result.add(readBaseModel(rs));
			}
			return result;
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	public CRDInfoModel get(Connection conn, int id) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(rtp(SELECT_BY_ID_SQL));
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			return readModel(rs);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	/**
	 * Every row for the catalog id, in the order the database returns them, as a new Vector that
	 * is empty when none match.
	 */
	public List getByCatalog(Connection conn, int catalogId) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(rtp(SELECT_BY_CATALOG_ID_SQL));
			stmt.setInt(1, catalogId);
			rs = stmt.executeQuery();
			List result = new Vector();
			while(rs.next()) {
				result.add(readModel(rs));
			}
			return result;
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	/**
	 * Matches the catalog path exactly, unlike get(conn, paramFile), which uses LIKE.
	 */
	public List getByCatalog(Connection conn, String catalogPath) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(rtp(SELECT_BY_CATALOG_PATH_SQL));
			stmt.setString(1, catalogPath);
			rs = stmt.executeQuery();
			List result = new Vector();
			while(rs.next()) {
				result.add(readModel(rs));
			}
			return result;
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	/**
	 * True when get finds a row by the same id-or-key rule.
	 */
	public boolean existed(Connection conn, CRDInfoModel baseInfo) throws SQLException {
		return get(conn, baseInfo) != null;
	}
	
	/**
	 * A positive id wins, and the lookup is by id alone. With id 0 or below, the row is found by
	 * catalog path, data source, query type and name, not by catalog id. For example, id 12 calls
	 * get(conn, 12), while id 0 with path "/a" runs the path-and-key query.
	 */
	public CRDInfoModel get(Connection conn, CRDInfoModel baseInfo) throws SQLException {
		int id = baseInfo.getId();
		if(id > 0)
			return get(conn, id);
		return get(conn, baseInfo.getCatalogPath(), baseInfo.getDataSource(),
				baseInfo.getQueryType(), baseInfo.getQueryName());
	}
	
	/**
	 * If several rows match, only the first the database returns is read; the result is null when
	 * none match.
	 */
	public CRDInfoModel get(Connection conn, int catalogId, String dataSource, int queryType, String queryName) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(rtp(SELECT_BY_CATALOG_ID_AND_KEY_SQL));
			int i = 1;
			stmt.setInt(i++, catalogId);
			stmt.setString(i++, dataSource);
			stmt.setInt(i++, queryType);
			stmt.setString(i++, queryName);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			return readModel(rs);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	public CRDInfoModel get(Connection conn, String catalogPath, String dataSource, int queryType, String queryName) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(rtp(SELECT_BY_CATALOG_PATH_AND_KEY_SQL));
			int i = 1;
			stmt.setString(i++, catalogPath);
			stmt.setString(i++, dataSource);
			stmt.setInt(i++, queryType);
			stmt.setString(i++, queryName);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			return readModel(rs);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	/**
	 * paramFile is used as a LIKE pattern; only the first matching row is returned, or null when
	 * none match.
	 */
	public CRDInfoModel get(Connection conn, String paramFile) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(rtp(SELECT_BY_PARAM_FILE_SQL));
			int i = 1;
			stmt.setString(i++, paramFile);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			return readModel(rs);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
	}
	
	/**
	 * Reads every column except the catalog path. selectOldModels uses it alone for CRD_INFO_1,
	 * and readModel adds the path for the current table.
	 */
	private CRDInfoModel readBaseModel(ResultSet rs) throws SQLException {
		CRDInfoModel base = new CRDInfoModel();
		base.setId(rs.getInt(ID_COLUMN));
		base.setDataVersion(rs.getInt(VERSION_COLUMN));
		base.setCatalogId(rs.getInt(CATALOG_ID_COLUMN));
		base.setDataSource(rs.getString(DATA_SOURCE_COLUMN));
		base.setQueryType(rs.getInt(QUERY_TYPE_COLUMN));
		base.setQueryName(rs.getString(QUERY_NAME_COLUMN));
		base.setLastModified(rs.getLong(LAST_MODIFIED_COLUMN));
		base.setUserName(rs.getString(USER_NAME_COLUMN));
		base.setPassword(rs.getString(PASSWORD_COLUMN));
		base.setParamFile(rs.getString(PARAM_FILE_COLUMN));
		base.setLazy(rs.getInt(LAZY_COLUMN));
		base.setResultVersion(rs.getInt(RESULT_VERSION_COLUMN));
		base.setCatalogVersion(rs.getInt(CATALOG_VERSION_COLUMN));
		base.setCatalogLastModified(rs.getLong(CATALOG_LAST_MODIFIED_COLUMN));
		base.setTaskId(rs.getString(TASK_ID_COLUMN));
		base.setConfigFile(rs.getString(CONFIG_FILE_COLUMN));
		return base;
	}
	
	/**
	 * Used for the current table, which has the catalog path column.
	 */
	private CRDInfoModel readModel(ResultSet rs) throws SQLException {
		CRDInfoModel base = readBaseModel(rs);
		base.setCatalogPath(rs.getString(CATALOG_PATH_COLUMN));
		return base;
	}
}
