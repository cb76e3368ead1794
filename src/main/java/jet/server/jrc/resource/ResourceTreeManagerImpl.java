package jet.server.jrc.resource;

import java.security.acl.Acl;
import java.security.acl.Permission;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jet.server.ServerEnv;
import jet.server.db.resource.FolderRecord;
import jet.server.db.resource.NodeRecord;
import jet.server.db.resource.VersionNodeRecord;
import jet.server.intf.resource.Node;
import jet.server.intf.resource.ResourceTreeManager;
import jet.server.intf.security.SecurityService;
import jet.server.intf.security.User;
import jet.server.jrc.JRDataService;
import jet.server.jrc.security.UserDataToolkit;

/**
 * The resource tree of a realm, loaded from its rows in the system database: folders (node type
 * 1) and resources (type 2) as FolderImpl, with their parents, children and owners. Version rows
 * (type 3) are kept as records by resource. A realm without rows gets a root folder whose real
 * path is the realm folder. Changes go through this class, which writes them to the rows.
 */
public class ResourceTreeManagerImpl implements ResourceTreeManager {
	private final JRDataService dataService;
	private final Hashtable nodes = new Hashtable();
	private final Hashtable records = new Hashtable();
	private final Hashtable versions = new Hashtable();
	private FolderImpl root;

	public ResourceTreeManagerImpl(JRDataService dataService) throws SQLException {
		this.dataService = dataService;
		load();
	}

	private void load() throws SQLException {
		Vector rows = dataService.getNodeTable().getRecords(dataService.getRealmName());
		Hashtable byId = new Hashtable();
		for (int i = 0; i < rows.size(); i++) {
			NodeRecord r = (NodeRecord) rows.elementAt(i);
			byId.put(Integer.valueOf(r.getID()), r);
		}
		dataService.getFolderTable().readRecords(byId);
		dataService.getVersionNodeTable().readRecords(byId);
		Hashtable childIds = new Hashtable();
		for (int i = 0; i < rows.size(); i++) {
			NodeRecord r = (NodeRecord) rows.elementAt(i);
			if (r instanceof FolderRecord) {
				FolderImpl node = new FolderImpl((FolderRecord) r);
				nodes.put(Integer.valueOf(r.getID()), node);
				records.put(Integer.valueOf(r.getID()), r);
				if (node.isRoot() && root == null) {
					root = node;
				} else {
					Integer parent = Integer.valueOf(r.getParentID());
					Vector v = (Vector) childIds.get(parent);
					if (v == null) {
						childIds.put(parent, v = new Vector());
					}
					v.addElement(node);
				}
			} else if (r instanceof VersionNodeRecord) {
				versionsOf(((VersionNodeRecord) r).getResourceID()).addElement(r);
			}
		}
		if (root == null) {
			FolderRecord r = new FolderRecord();
			r.setID(dataService.getNodeTable().newID());
			r.setNodeType((byte) 1);
			r.setRealPath(ServerEnv.getRealmPath(dataService.getRealmName()));
			insert(r);
			root = new FolderImpl(r);
			nodes.put(Integer.valueOf(r.getID()), root);
			records.put(Integer.valueOf(r.getID()), r);
		}
		root.setAbsolutePath("/");
		wire(root, childIds);
	}

	private void wire(FolderImpl parent, Hashtable childIds) {
		Vector v = (Vector) childIds.get(Integer.valueOf(parent.getID()));
		for (int i = 0; v != null && i < v.size(); i++) {
			FolderImpl child = (FolderImpl) v.elementAt(i);
			child.setParent(parent);
			parent.addChild(child);
			wire(child, childIds);
		}
	}

	private Vector versionsOf(int resourceId) {
		Vector v = (Vector) versions.get(Integer.valueOf(resourceId));
		if (v == null) {
			versions.put(Integer.valueOf(resourceId), v = new Vector());
		}
		return v;
	}

	/** The names of a path: "/A/b.cat" gives {"A", "b.cat"}; "" and "/" give none. */
	public static String[] parsePath(String path) {
		Vector v = new Vector();
		String[] parts = path == null ? new String[0] : path.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				v.addElement(parts[i]);
			}
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}

	public FolderImpl getRoot() {
		return root;
	}

	/** The node at the path (names in any case), or null. */
	public synchronized Node findNode(String path) {
		String[] names = parsePath(path);
		Node node = root;
		for (int i = 0; i < names.length && node != null; i++) {
			node = node instanceof FolderImpl ? ((FolderImpl) node).getChild(names[i]) : null;
		}
		return node;
	}

	public synchronized Node getNodeByID(int id) {
		return (Node) nodes.get(Integer.valueOf(id));
	}

	/** Every folder and resource of the tree. */
	public synchronized Vector getAllNodes() {
		return new Vector(nodes.values());
	}

	/**
	 * Administrators hold every permission; other users as the node answers (owner and creator
	 * rules), or else as the access control list of the node, or of the nearest node above it
	 * that has one, says.
	 */
	public boolean checkPermission(Node node, User user, Permission perm) {
		SecurityService service = getSecurityService();
		if (service != null && service.isAdminUser(user.getName())) {
			return true;
		}
		if (node.checkPermission(user, perm)) {
			return true;
		}
		Node n = getAclNode(node);
		if (n == null || service == null) {
			return false;
		}
		Acl acl = service.getAcl(n.getAbsolutePath(), n.getNodeType());
		((NodeImpl) n).setAcl(acl, user);
		return acl != null && acl.checkPermission(user, perm);
	}

	/** The node, or the nearest node above it, that has permissions of its own; null if none. */
	public Node getAclNode(Node node) {
		for (Node n = node; n != null; n = n.getParent()) {
			if (n.getAclID() != -1) {
				return n;
			}
		}
		return null;
	}

	public SecurityService getSecurityService() {
		return UserDataToolkit.getSecurityService();
	}

	/** Adds the folder or resource of the record under parent and writes its rows. */
	public synchronized FolderImpl addNode(FolderImpl parent, FolderRecord r) throws SQLException {
		r.setID(dataService.getNodeTable().newID());
		r.setParentID(parent.getID());
		insert(r);
		FolderImpl node = new FolderImpl(r);
		node.setParent(parent);
		parent.addChild(node);
		nodes.put(Integer.valueOf(r.getID()), node);
		records.put(Integer.valueOf(r.getID()), r);
		return node;
	}

	private void insert(FolderRecord r) throws SQLException {
		dataService.getNodeTable().insertRecord(dataService.getRealmName(), r);
		dataService.getFolderTable().insertRecord(r);
	}

	/** Adds the next version row of the resource, created by creator. */
	public synchronized VersionNodeRecord addVersion(FolderImpl resource, String creator) throws SQLException {
		Vector v = versionsOf(resource.getID());
		int number = 0;
		for (int i = 0; i < v.size(); i++) {
			number = Math.max(number, ((VersionNodeRecord) v.elementAt(i)).getVersionNumber());
		}
		VersionNodeRecord r = new VersionNodeRecord();
		r.setID(dataService.getNodeTable().newID());
		r.setParentID(resource.getID());
		r.setName(resource.getName());
		r.setNodeType((byte) 3);
		r.setCreatorName(creator);
		r.setAuthor(creator);
		r.setVersionNumber(number + 1);
		r.setResourceID(resource.getID());
		dataService.getNodeTable().insertRecord(dataService.getRealmName(), r);
		dataService.getVersionNodeTable().insertRecord(r);
		v.addElement(r);
		return r;
	}

	/**
	 * Adds a version row of the resource with the given id (a version handle of the version
	 * service), number, name (the resource's for null) and description.
	 */
	public synchronized VersionNodeRecord addVersion(FolderImpl resource, String creator, int id, int number,
			String name, String description) throws SQLException {
		VersionNodeRecord r = new VersionNodeRecord();
		r.setID(id);
		r.setParentID(resource.getID());
		r.setName(name == null || name.length() == 0 ? resource.getName() : name);
		r.setDescription(description);
		r.setNodeType((byte) 3);
		r.setCreatorName(creator == null ? "" : creator);
		r.setAuthor(creator);
		r.setCreateTime(new java.util.Date());
		r.setVersionNumber(number);
		r.setResourceID(resource.getID());
		dataService.getNodeTable().insertRecord(dataService.getRealmName(), r);
		dataService.getVersionNodeTable().insertRecord(r);
		versionsOf(resource.getID()).addElement(r);
		return r;
	}

	/** Removes the version row of that id; false when there is none. */
	public synchronized boolean removeVersionRow(int versionId) throws SQLException {
		VersionNodeRecord r = getVersion(versionId);
		if (r == null) {
			return false;
		}
		dataService.getVersionNodeTable().deleteRecord(versionId);
		dataService.getNodeTable().deleteRecord(versionId);
		((Vector) versions.get(Integer.valueOf(r.getResourceID()))).removeElement(r);
		return true;
	}

	/** Every version row of the realm. */
	public synchronized Vector getAllVersions() {
		Vector all = new Vector();
		for (Enumeration e = versions.elements(); e.hasMoreElements();) {
			all.addAll((Vector) e.nextElement());
		}
		return all;
	}

	/** The version rows of the resource. */
	public synchronized Vector getVersions(int resourceId) {
		Vector v = (Vector) versions.get(Integer.valueOf(resourceId));
		return v == null ? new Vector() : new Vector(v);
	}

	/** The version row of that node id, or null. */
	public synchronized VersionNodeRecord getVersion(int versionId) {
		for (Enumeration e = versions.elements(); e.hasMoreElements();) {
			Vector v = (Vector) e.nextElement();
			for (int i = 0; i < v.size(); i++) {
				VersionNodeRecord r = (VersionNodeRecord) v.elementAt(i);
				if (r.getID() == versionId) {
					return r;
				}
			}
		}
		return null;
	}

	public synchronized void saveVersion(VersionNodeRecord r) throws SQLException {
		dataService.getNodeTable().updateRecord(r);
		dataService.getVersionNodeTable().updateRecord(r);
	}

	/** Writes the node's rows and gives it and its subtree their paths again. */
	public synchronized void saveNode(FolderImpl node) throws SQLException {
		FolderRecord r = (FolderRecord) records.get(Integer.valueOf(node.getID()));
		dataService.getNodeTable().updateRecord(r);
		dataService.getFolderTable().updateRecord(r);
		if (!node.isRoot()) {
			repath(node);
		}
	}

	private void repath(FolderImpl node) {
		node.setParent(node.getParent());
		Vector children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			repath((FolderImpl) children.elementAt(i));
		}
	}

	/** Removes the node, its subtree and their versions, rows and all. */
	public synchronized void removeNode(FolderImpl node) throws SQLException {
		Vector children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			removeNode((FolderImpl) children.elementAt(i));
		}
		Vector v = getVersions(node.getID());
		for (int i = 0; i < v.size(); i++) {
			int id = ((VersionNodeRecord) v.elementAt(i)).getID();
			dataService.getVersionNodeTable().deleteRecord(id);
			dataService.getNodeTable().deleteRecord(id);
		}
		versions.remove(Integer.valueOf(node.getID()));
		dataService.getFolderTable().deleteRecord(node.getID());
		dataService.getNodeTable().deleteRecord(node.getID());
		((FolderImpl) node.getParent()).removeChild(node);
		nodes.remove(Integer.valueOf(node.getID()));
		records.remove(Integer.valueOf(node.getID()));
		node.remove();
	}
}
