package jet.server.db.core;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

import jet.server.api.db.Database;
import jet.server.api.db.JDBCType;
import jet.server.api.db.Table;
import jet.server.db.Connector;
import jet.server.db.adapter.DBAdapter;
import jet.server.db.core.trans.LockTableIntf;
import jet.server.db.core.trans.TransExecutor;
import jet.server.db.core.trans.TransExecutorImpl;

/**
 * A database reached through a Connector of the ConnectorManager. It knows the tables that exist
 * in it (read from the JDBC metadata) and the ones appended, picks the DBAdapter, and creates the
 * probe table of the pool and the lock table of its TransExecutor.
 */
public class DatabaseImpl implements Database {
	/** The table the pool's idle probe selects from. */
	public static final String DUAL_TABLE = "TBL_DUAL_JINFONET";
	/** The table of named locks, one row a lock name. */
	public static final String LOCK_TABLE = "TBL_DB_LOCK";
	public static final String LOCK_COLUMN = "LOCKNAME";

	private final Connector connector;
	private final DBAdapter adapter;
	private final DBCollectionImpl tables = new DBCollectionImpl();
	private final DBCollectionImpl systemTables = new DBCollectionImpl();
	private final TransExecutor transExecutor;

	/**
	 * Takes the connection settings the ConnectorManager reads (datasource, driver, url, user,
	 * password, ...); "adapter" may name the DBAdapter class.
	 */
	public DatabaseImpl(Properties props) throws SQLException {
		connector = ConnectorManager.getInstance().getConnector(props);
		if (connector == null) {
			throw new SQLException("Cannot get a connector for " + props.getProperty("datasource"));
		}
		connector.connect();
		adapter = DBAdapter.createAdapter(this, props);
		loadTables();
		createIfMissing(DUAL_TABLE, "DUMMY", JDBCType.INTEGER, 0, 0);
		createIfMissing(LOCK_TABLE, LOCK_COLUMN, JDBCType.VARCHAR, 128, FieldImpl.NOT_NULL | FieldImpl.PRIMARY_KEY);
		transExecutor = TransExecutorImpl.createTransExecutor(this, adapter, new LockTableIntf() {
			public String getTableName() {
				return LOCK_TABLE;
			}

			public String getColumnName() {
				return LOCK_COLUMN;
			}
		});
	}

	public Connector getConnector() {
		return connector;
	}

	public DBAdapter getAdapter() {
		return adapter;
	}

	public int getTransactionIsolation() {
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	public TransExecutor getTransExecutor() {
		return transExecutor;
	}

	public DBCollectionImpl tables() {
		return tables;
	}

	public Table tables(String tableName) {
		return (Table) tables.get(tableName);
	}

	public void append(Table t) {
		tables.append(t);
	}

	/** Appends a table the server itself keeps. */
	public void appendSystemTable(Table t) {
		tables.append(t);
		systemTables.append(t);
	}

	public boolean isSystemTable(String tableName) {
		return systemTables.contains(tableName);
	}

	public void remove(Table t) {
		tables.remove(t.getName());
		systemTables.remove(t.getName());
	}

	/** Ends the database: its connector is destroyed, then the adapter's close step runs. */
	public void close() {
		connector.destroy();
		adapter.close();
	}

	/** Reads the tables of the connection's schema and their columns. */
	private void loadTables() throws SQLException {
		Connection conn = connector.getConnection();
		try {
			DatabaseMetaData meta = conn.getMetaData();
			String schema = conn.getSchema();
			ResultSet rs = meta.getTables(null, schema, "%", new String[] {"TABLE"});
			try {
				while (rs.next()) {
					String name = rs.getString("TABLE_NAME");
					try {
						tables.append(new TableImpl(this, name));
					} catch (InstantiationException e) {
						throw new SQLException(e.getMessage());
					}
				}
			} finally {
				rs.close();
			}
			for (Iterator it = tables.iterator(); it.hasNext();) {
				TableImpl t = (TableImpl) it.next();
				rs = meta.getColumns(null, schema, t.getName(), "%");
				try {
					while (rs.next()) {
						int flags = rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? FieldImpl.NOT_NULL : 0;
						t.append(new FieldImpl(t.getName(), rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
								rs.getInt("COLUMN_SIZE"), flags, rs.getInt("DECIMAL_DIGITS")));
					}
				} finally {
					rs.close();
				}
			}
		} finally {
			conn.close();
		}
	}

	private void createIfMissing(String name, String column, int type, int size, int flags) throws SQLException {
		if (tables.contains(name)) {
			return;
		}
		try {
			TableImpl t = new TableImpl(this, name);
			t.append(new FieldImpl(name, column, type, size, flags, 0));
			adapter.createTable(t);
			appendSystemTable(t);
		} catch (InstantiationException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
