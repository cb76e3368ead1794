package jet.server.jrc;

import java.sql.SQLException;

import jet.server.db.core.DatabaseImpl;
import jet.server.db.cfg.PropsTable;
import jet.server.db.core.GlobalDataService;
import jet.server.db.resource.AliasTable;
import jet.server.db.resource.FolderTable;
import jet.server.db.resource.NodeTable;
import jet.server.db.resource.VersionNodeTable;
import jet.server.db.version.VersionInfoTable;

/**
 * The data of a realm in the system database: the tables of its repository. The start creates
 * it once the GlobalDataService is open and closes it before the service.
 */
public class JRDataService {
	private final String realmName;
	private final NodeTable nodeTable;
	private final FolderTable folderTable;
	private final VersionNodeTable versionNodeTable;
	private final VersionInfoTable versionInfoTable;
	private final AliasTable aliasTable;
	private final PropsTable propsTable;

	public JRDataService(String realmName) throws InstantiationException, SQLException {
		this.realmName = realmName;
		DatabaseImpl db = GlobalDataService.getInstance().getDatabase();
		nodeTable = new NodeTable(db);
		folderTable = new FolderTable(db);
		versionNodeTable = new VersionNodeTable(db);
		versionInfoTable = new VersionInfoTable(db);
		aliasTable = new AliasTable(db, realmName);
		propsTable = new PropsTable(db, realmName);
	}

	public String getRealmName() {
		return realmName;
	}

	public NodeTable getNodeTable() {
		return nodeTable;
	}

	public FolderTable getFolderTable() {
		return folderTable;
	}

	public VersionNodeTable getVersionNodeTable() {
		return versionNodeTable;
	}

	/** What each version holds (the version service's rows). */
	public VersionInfoTable getVersionInfoTable() {
		return versionInfoTable;
	}

	public AliasTable getAliasTable() {
		return aliasTable;
	}

	/** The sets of name/value pairs of the realm, such as the users' preferences with the cluster on. */
	public PropsTable getPropsTable() {
		return propsTable;
	}

	/** Unregisters the tables from the database; the data stays. */
	public void close() {
		propsTable.close();
		versionInfoTable.close();
		aliasTable.close();
		versionNodeTable.close();
		folderTable.close();
		nodeTable.close();
	}
}
