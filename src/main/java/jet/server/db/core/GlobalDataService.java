package jet.server.db.core;

import java.io.File;
import java.sql.SQLException;
import java.util.Properties;

import jet.server.ServerEnv;
import jet.server.db.UpdateDetailsTable;
import jet.server.db.dao.CRDInfoDAO;
import jet.server.db.nls.GlobalNLSTable;
import jet.server.db.resource.DynamicNodeTableImpl;
import jet.server.log.ServiceLogger;

/**
 * The system database of the server (the HSQLDB file database in its db folder, or the database
 * server of the settings) and its tables:
 * update details, global NLS, CRD information and dynamic nodes. The start opens it and the stop
 * closes it.
 */
public class GlobalDataService {
	public static final String DRIVER = "org.hsqldb.jdbcDriver";
	/** The name of the database files in the db folder. */
	public static final String DB_NAME = "system";

	private static GlobalDataService instance;

	private final DatabaseImpl database;
	private final UpdateDetailsTable updateDetailsTable;
	private final GlobalNLSTable globalNLSTable;
	private final CRDInfoDAO crdInfoDAO;
	private final DynamicNodeTableImpl dynamicNodeTable;

	private GlobalDataService(Properties props) throws InstantiationException, SQLException {
		database = new DatabaseImpl(props);
		updateDetailsTable = new UpdateDetailsTable(database);
		globalNLSTable = new GlobalNLSTable(database);
		crdInfoDAO = CRDInfoDAO.newInstance(database, updateDetailsTable);
		if (crdInfoDAO == null) {
			throw new InstantiationException("Cannot open table " + CRDInfoDAO.TABLE_NAME);
		}
		dynamicNodeTable = DynamicNodeTableImpl.newInstance(database, updateDetailsTable);
		if (dynamicNodeTable == null) {
			throw new InstantiationException("Cannot open table DYNAMICNODE_4");
		}
	}

	/** The open service, or null before open() and after close(). */
	public static synchronized GlobalDataService getInstance() {
		return instance;
	}

	/**
	 * Opens the system database of the settings db.driver, db.url, db.user and db.password (a
	 * database server that the members of a cluster share), or with no db.url the HSQLDB database
	 * in the server's db folder.
	 */
	public static synchronized GlobalDataService open() throws InstantiationException, SQLException {
		Properties settings = ServerEnv.getInstallProps();
		String url = settings.getProperty("db.url", "").trim();
		Properties props = new Properties();
		if (url.length() > 0) {
			props.setProperty("driver", settings.getProperty("db.driver", "").trim());
			props.setProperty("url", url);
			props.setProperty("user", settings.getProperty("db.user", ""));
			props.setProperty("password", settings.getProperty("db.password", ""));
			return open(props);
		}
		File dir = new File(ServerEnv.getDBPath());
		dir.mkdirs();
		props.setProperty("driver", DRIVER);
		props.setProperty("url", "jdbc:hsqldb:file:" + new File(dir, DB_NAME).getPath());
		props.setProperty("user", "SA");
		props.setProperty("password", "");
		return open(props);
	}

	/** Opens the system database of those connection settings. */
	public static synchronized GlobalDataService open(Properties props) throws InstantiationException, SQLException {
		if (instance == null) {
			instance = new GlobalDataService(props);
			ServiceLogger.logDebug("System database opened: " + props.getProperty("url"), 4);
		}
		return instance;
	}

	/** Closes the tables and the database and stops the connection pools. */
	public static synchronized void close() {
		if (instance != null) {
			instance.globalNLSTable.close();
			instance.dynamicNodeTable.close();
			instance.updateDetailsTable.close();
			instance.database.close();
			instance = null;
			CRDInfoDAO.reset();
		}
		ConnectorManager.destroy();
	}

	public DatabaseImpl getDatabase() {
		return database;
	}

	public UpdateDetailsTable getUpdateDetailsTable() {
		return updateDetailsTable;
	}

	public GlobalNLSTable getGlobalNLSTable() {
		return globalNLSTable;
	}

	public CRDInfoDAO getCRDInfoDAO() {
		return crdInfoDAO;
	}

	public DynamicNodeTableImpl getDynamicNodeTable() {
		return dynamicNodeTable;
	}
}
