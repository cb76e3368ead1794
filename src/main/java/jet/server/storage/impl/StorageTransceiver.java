/*
 * Keeps a cluster-wide map from storage path to StorageRecord, backed by a database table, and
 * copies the files behind those records between cluster members. Callers use add, get and delete,
 * which update the table and the shared map. A map listener on each member reacts to each change:
 * it updates the realm cache, deletes local files, or queues a copy addressed to that member. A
 * daemon FileCopyThread drains the queue through ensureCopied, which pulls the file from a holder
 * and republishes the record with the next target until the copy count is met.
 */
package jet.server.storage.impl;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jet.server.api.cluster.ClusterException;
import jet.server.api.db.Database;
import jet.server.api.rmi.RemoteReportServerToolkit;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.cluster.blocks.MapFlags;
import jet.server.cluster.blocks.MapListenerAdapter;
import jet.server.cluster.core.JRMessage;
import jet.server.cluster.core.JRView;
import jet.server.cluster.core.Topic;
import jet.server.cluster.core.Transceiver;
import jet.server.db.storage.StorageRecord;
import jet.server.db.storage.StorageResourceTable;
import jet.server.jrc.JRMember;
import jet.server.log.ServiceLogger;
import jet.server.storage.Storage;
import jet.server.storage.StorageEnv;
import jet.server.storage.StorageException;
import jet.server.storage.StoragePathInfo;
import jet.server.storage.UnavailableStorageException;
import jet.server.storage.util.StorageUtil;

public class StorageTransceiver extends Transceiver {
	/**
	 * Flags for JRMessage: path and list requests are answered in handleRequest, while copy and
	 * sync messages arrive through handleMessage.
	 */
	private static final int MSG_PATH_REQUEST = 1;
	private static final int MSG_LIST_REQUEST = 2;
	private static final int MSG_COPY = 3;
	private static final int MSG_SYNC = 4;
	private StorageResourceTable resourceTable;
	private ClusterMap resourceMap;
	// cache the whole repository in share memory nodes only
	private Hashtable realmCache;
	private final int localMemberId;
	/**
	 * Paths being copied right now; acquire and release use this set so two threads never copy the
	 * same path at once.
	 */
	private Set inProgress = new HashSet();
	private FileCopyThread copyThread = new FileCopyThread();

	/**
	 * The coordinator seeds the shared map from the database, while other members only build their
	 * realm cache from what the map already holds. viewAccepted then runs against the current view
	 * so a joining member can trigger a resync; queued messages wait until the copy thread starts.
	 */
	public StorageTransceiver(Database db) throws ClusterException, InstantiationException, SQLException {
		super(Topic.STORAGE);
		localMemberId = super.getLocalMember().getID();

		resourceTable = new StorageResourceTable(db);
		realmCache = new Hashtable();
		resourceMap = MapFactory.getMap(MapAttr.StorageResources);
		resourceMap.addListener(new StorageMapListener());
		if (isCoordinator())
			loadRecords();
		else
			refreshRealmCache();
		
		viewAccepted(super.getView());
		copyThread.start();
	}
	
	/**
	 * Reads every row into a local map first so the cluster map receives them in a single putAll,
	 * then rebuilds the realm cache from the result.
	 */
	private void loadRecords() {
		Map map = new HashMap(); 
		for (Iterator it = resourceTable.getAll().iterator(); it.hasNext();) {
			StorageRecord rec = (StorageRecord) it.next();
			map.put(rec.getPath(), rec);
		}
		resourceMap.putAll(map);
		refreshRealmCache();
	}
	
	/**
	 * Rebuilds from scratch; on members that are not resource nodes the cache is left untouched.
	 */
	private void refreshRealmCache() {
		if (resourceMap.isResourceNode()) {
			realmCache.clear();
			for (Iterator it = resourceMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String path = (String) entry.getKey();
				if (path.startsWith(Storage.StorageRoot.REALM.getRootPath()))
					realmCache.put(path, entry.getValue());
			}
		}
	}

	/**
	 * The null check closes the table only once. Setting stopped before the interrupt lets the
	 * copy thread leave its wait without logging the interrupt as an error.
	 */
	public void beforeClose() {
		if (resourceTable != null) {
			resourceTable.close();
			resourceTable = null;
			copyThread.stopped = true;
			// wakes the copy thread when it waits on an empty queue
			copyThread.interrupt();
		}
		realmCache = null;
		resourceMap = null;
	}

	class StorageMapListener extends MapListenerAdapter {
		/**
		 * Data type 0 reloads everything from the database; any other value only rebuilds the
		 * realm cache.
		 */
		public void afterInit(String mapName, int mapId, int dataType) {
			if (dataType == 0)
				loadRecords();
			else // realm cache
				refreshRealmCache();
		}

		/**
		 * Runs on each member that receives the put; any queued copy for the path is dropped
		 * because the new record supersedes it. User flags are (sync, message). With sync true,
		 * the members of the previous record are merged in, so a copy reported by one member does
		 * not erase copies recorded elsewhere. The message is queued only on the member it names
		 * as destination.
		 */
		public void afterPut(String mapName, int mapId, String path, StorageRecord rec, StorageRecord old, MapFlags ext) {
			if (path.startsWith(Storage.StorageRoot.REALM.getRootPath()))
				realmCache.put(path, rec);
			cancelPendingCopy(path);
			
			Object[] userFlags = MapFlags.getUserFlags(ext);
			if (userFlags != null) {
				boolean sync = ((Boolean) userFlags[0]).booleanValue();
				if (sync && old != null)
					rec.getMembers().addAll(old.getMembers());
				StorageMessage msg = (StorageMessage) userFlags[1];
				if (msg != null && msg.getDst() == getLocalMember().getID())
					copyThread.enqueue(msg);
			}
		}

		/**
		 * delete forces the remove to every member listed in the record, so each holder deletes
		 * its own file here. Failures are logged, not thrown.
		 */
		public void afterRemove(String mapName, int mapId, String path, StorageRecord old, MapFlags ext) {
			if (path.startsWith(Storage.StorageRoot.REALM.getRootPath()))
				realmCache.remove(path);
			if (old != null) {
				try {
					cancelPendingCopy(path);
					StorageUtil.delete(PATH.parse(path).getFile());
					ServiceLogger.logDebug(6670140, path, 6);
				} catch (Exception ex) {
					ServiceLogger.logError(ex, 3);
				}
			}
		}	
		
		/**
		 * The untyped callbacks cast and forward to the typed overloads above.
		 */
		public void afterRemove(String mapName, int mapId, Object key, Object old, MapFlags ext) {
			afterRemove(mapName, mapId, (String) key, (StorageRecord) old, ext);
		}
		
		public void afterPut(String mapName, int mapId, Object key, Object rec, Object old, MapFlags ext) {
			afterPut(mapName, mapId, (String) key, (StorageRecord) rec, (StorageRecord) old, ext);
		}

	}

	/**
	 * Registers a newly written file. A src of -1 or the local id means this member wrote it, and
	 * the directory flag is then read from the local file; otherwise the caller's flag is used. An
	 * existing record loses all its members, since only the writer holds the current content. TEMP
	 * paths are not persisted. The put carries sync false, so receivers do not merge old members
	 * back, and a copy message for the chosen target.
	 */
	public void add(PATH path, int src, boolean isDirectory) throws IOException, ClusterException {
		StorageRecord srecord = (StorageRecord) resourceMap.get(path.getPath());
		if (src == -1 || src == localMemberId) {
			src = localMemberId;
			isDirectory = path.getFile().isDirectory();
		} 
		if (srecord == null) {
			srecord = new StorageRecord();
			srecord.setPath(path.getPath());
			srecord.setDirectory(isDirectory);
		} else {
			srecord.getMembers().clear();
		}
		if (path.getRoot() != Storage.StorageRoot.TEMP)
			resourceTable.addFile(srecord, src);
		srecord.getMembers().add(src);
		cancelPendingCopy(path.getPath());
		StorageMessage msg = StorageMessage.forCopy(srecord, src, chooseTargetNode(path, srecord));
		MapFlags ext = MapFlags.create(Boolean.valueOf(false), msg).forceDests(new int[]{msg.getDst()});
		resourceMap.put(path.getPath(), srecord, ext);
	}

	/**
	 * Returns false when no record exists, and true when this member is listed and the file is
	 * present. Otherwise it cancels any queued copy for the path and pulls the file to this member
	 * synchronously. If no holder can supply it, UnavailableStorageException propagates.
	 */
	public boolean get(PATH path) throws IOException, ClusterException, UnavailableStorageException {
		StorageRecord srecord = (StorageRecord) resourceMap.get(path.getPath());
		if (srecord == null)
			return false;
		if (srecord.getMembers().contains(localMemberId) && path.getFile().exists())
			return true;
		copyThread.cancel(path.getPath());
		ensureCopied(StorageMessage.forCopy(srecord, -1 , localMemberId));
		return true; 
	}
	
	/**
	 * A missing record is logged and ignored. The remove is forced to every member holding a copy
	 * so each one's afterRemove deletes its file.
	 */
	public void delete(PATH path) throws IOException, ClusterException {
		StorageRecord srecord = (StorageRecord) resourceMap.get(path.getPath());
		if (srecord == null) {
			ServiceLogger.logDebug(4670137, path.getPath(), 4);
			return;
		}
		if (path.getRoot() != Storage.StorageRoot.TEMP)
			resourceTable.deleteFile(srecord);
		resourceMap.remove(path.getPath(), MapFlags.create().forceDests(srecord.getMembers()));
	}
	
	/**
	 * Consults only the shared map; the file need not be present on this member.
	 */
	public boolean exists(PATH path) {
		return resourceMap.get(path.getPath()) != null;
	}
	
	public void cleanup(Storage.StorageRoot root) throws ClusterException {
		ServiceLogger.logDebug(4670138, new Object[]{}, 4);
	}
	
	/**
	 * A view of one is skipped because there is no second member to copy to. Resync walks the
	 * whole map, which is done on a resource node; any other member hands the work over with
	 * MSG_SYNC.
	 */
	public void viewAccepted(JRView view) {
		/*
		 * Resync storage resource copies
		 */
		if (view.size() == 1)
			return;
		
		/* Only the last member of the view triggers the resync */
		if (((JRMember) view.getMembers().get(view.size() - 1)).getID() != localMemberId)
			return;
		
		if (resourceMap.isResourceNode())
			resyncCopies();
		else { 
			try {
				super.sendMessage(super.getMemberService().getDefaultShareMemoryNode().getID(), new JRMessage(MSG_SYNC, null));
			} catch (ClusterException e) {
				ServiceLogger.logError(e);
			} // ask the share memory node to resync
		}
	}
	
	/**
	 * Builds one copy message per record that still needs a copy, with src -1 so ensureCopied may
	 * use any holder, and queues them as one batch. Records with no live holder or with enough
	 * copies are skipped, and a path that fails to parse is logged and skipped.
	 */
	private void resyncCopies() {
		List msgList = new ArrayList();
		for (Iterator it = resourceMap.values().iterator(); it.hasNext();) {
			StorageRecord srecord = (StorageRecord) it.next();
			try {
				int dst = chooseTargetNode(PATH.parse(srecord.getPath()), srecord);
				if (dst == -1)
					continue;
				StorageMessage msg = StorageMessage.forCopy(srecord, -1, dst);
				ServiceLogger.logDebug(4670149, new Object[]{new Integer(dst), srecord}, 5);
				msgList.add(msg);
			} catch (IOException ex) {
				ServiceLogger.logError(ex, 3);
			}
		}
		copyThread.enqueueAll(msgList);
	}
	
	public void handleMessage(JRMessage msg) {
		switch (msg.getFlag()) {
		case MSG_COPY:
			StorageMessage smsg = (StorageMessage) msg.getObject();
			copyThread.enqueue(smsg);
			break;
		case MSG_SYNC:
			resyncCopies();
			break;
		}
	}

	/**
	 * A path request returns this member's canonical file path only if it holds a copy. Otherwise
	 * it returns null; a missing record fails inside the try and also yields null. List requests
	 * come from members that are not resource nodes, through list.
	 */
	public Serializable handleRequest(JRMessage msg) {		
		switch (msg.getFlag()) {
		case MSG_PATH_REQUEST:
			try {
				String path = (String) msg.getObject();
				ServiceLogger.logDebug(6670139, path, 6);
				StorageRecord srecord = (StorageRecord) resourceMap.get(path);
				if (srecord.getMembers().contains(localMemberId))
					return PATH.parse(path).getFile().getCanonicalPath();
			} catch (Exception ex) {
				ServiceLogger.logError(ex, 3);
			}
			break;
		case MSG_LIST_REQUEST:
			try {
				StorageMessage smsg = (StorageMessage) msg.getObject();
				ServiceLogger.logDebug("Storage:: handle list: " + smsg.getPath());
				return listChildren(smsg.getPath(), smsg.getRecursive());
			} catch (Exception ex) {
				ServiceLogger.logError(ex, 3);
			}
			break;
		}
		return null;
	}
	
	/**
	 * Returns the member to receive the next copy, or -1. It returns -1 when no live member holds
	 * a copy, when the copy count is already reached, or when every live member holds one. A
	 * negative setting is a percentage of live members, at least 1: -50 with 4 members gives
	 * round(0.5 * 4) = 2. A setting of 0 sets no limit, so copies spread to every member.
	 * Preference goes to this member, then to a share memory node, then to the first remaining id.
	 */
	private int chooseTargetNode(PATH path, StorageRecord srecord) {				
		List nodes = new ArrayList(super.getMembersIdSet());
		
		// live members that already hold a copy
		List existings = new ArrayList(nodes);
 		existings.retainAll(srecord.getMembers());
		if (existings.size() == 0)
			return -1;
		
 		int copys = StorageEnv.getCopies(path.getRoot());
 		
		// if copys < 0, the number of copys is by percent of cluster size
		if (copys < 0) 
			copys = Math.max(1, Math.round(Math.abs(copys / 100F) * nodes.size()));
		if (copys != 0 && (copys <= existings.size()))
			return -1;
		
		List targets = new ArrayList(nodes);
		targets.removeAll(srecord.getMembers());
		if (targets.size() > 0) {
			if (targets.contains(localMemberId))
				return localMemberId;

			/* choose one share node if there are */
			for (Iterator it = super.getMemberService().getShareMemoryNodes().iterator(); it.hasNext();) {
				JRMember mem = (JRMember) it.next();
				if (targets.contains(new Integer(mem.getID())))
					return mem.getID();
			}
			return ((Integer) targets.get(0)).intValue();
		} else
			return -1;
	}

	private void cancelPendingCopy(String path) {
		copyThread.cancel(path);
	}
	
	/**
	 * Blocks while another thread copies the same path, then claims it; interrupts are swallowed
	 * so the wait goes on. Each call must be paired with release in a finally block.
	 */
	private void acquire(String path) {
		synchronized (inProgress) {
			while (inProgress.contains(path))
				try {
					inProgress.wait();
				} catch (InterruptedException ex) {}
			inProgress.add(path);
		}
	}
	
	private void release(String path) {
		synchronized (inProgress) {
			inProgress.remove(path);
			inProgress.notifyAll();
		}
	}

	/**
	 * Rewrites the source path with the source member's own disk directory and file separator,
	 * because its layout can differ from the local one. The destination is the local canonical
	 * path.
	 */
	private void copyFromMember(PATH srcPath, JRMember src) throws IOException, ClusterException {
		long st = System.currentTimeMillis();
		StorageEnv env = StorageEnv.getStorageEnv(src.getID());
		String srcPathStr = PATH.replaceRootDiskPath(srcPath, env.getDiskDir(srcPath.getRoot()), env.getFileSeprator());
		String desPathStr = srcPath.getFile().getCanonicalPath();
		RemoteReportServerToolkit.getRemoteFileService(src.getHost(), src.getPort()).copyFromRemote(srcPathStr, desPathStr, true);
		long duration = System.currentTimeMillis() - st;
		ServiceLogger.logDebug(6670143, new Object[]{new Long(duration), new Integer(0), srcPath.getPath(), srcPathStr}, 6);
	}

	/**
	 * If the message names another member as destination, it is forwarded there as MSG_COPY and
	 * the method returns. This member is marked as source when it holds a copy, and a failed send
	 * falls through to copying locally. Otherwise, holding the path lock, it tries each holder in
	 * random order, the given source first, until one copy succeeds.
	 */
	private void ensureCopied(StorageMessage msg) throws IOException, UnavailableStorageException {
		StorageRecord srecord = msg.getStroageRecord();
		if (msg.getDst() != -1 && msg.getDst() != localMemberId) {
			try {
				if (msg.getSrc() == -1 && srecord.getMembers().contains(localMemberId))
					msg.setSrc(localMemberId);
				super.sendMessage(msg.getDst(), new JRMessage(MSG_COPY, msg));
				return;
			} catch (ClusterException e) {
				ServiceLogger.logError(e, 3);
			} // continue to copy
		}
		acquire(msg.getPath());
		try {
			ServiceLogger.logDebug(6670144, new Object[]{msg.getPath(), new Integer(msg.getSrc())}, 6);
			List nodes = StorageUtil.randomList(srecord.getMembers()); // -- keep a cluster random distribution
			if (msg.getSrc() != -1 && nodes.remove(new Integer(msg.getSrc()))) // try the source node first
				nodes.add(0, new Integer(msg.getSrc()));
			PATH path = PATH.parse(msg.getPath()); 
			path.getFile().getCanonicalPath();
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				int src = ((Integer) it.next()).intValue();
				try {
					JRMember node = super.getMemberByID(src);
					// A missing member is skipped, and so is this member, since it cannot copy
					// from itself.
					if (node == null || node.equals(super.getLocalMember()))
						continue;
					copyFromMember(path, node);
				} catch (Throwable ex) {
					ServiceLogger.logError(ex, 3);
					continue;
				}
				/*
				 * copy succ, persiste local store members
				 */
				if (path.getRoot() != Storage.StorageRoot.TEMP && !resourceTable.addMember(srecord, localMemberId))
					return;
				// Reached only when the table accepted this member or the root is TEMP; the
				// in-memory record is then brought in line.
				srecord.getMembers().add(localMemberId);
				
				/*
				 * copy succ, dispatch notify
				 */
				int dst = chooseTargetNode(path, srecord);
				// Republishing with sync true makes receivers merge in members recorded elsewhere.
				// When a target remains, the message is reused with this member as source, so each
				// finished copy hands the file on to the next member. The chain ends when
				// chooseTargetNode returns -1.
				if (dst == -1) // update only 
					resourceMap.put(msg.getPath(), srecord, MapFlags.create(Boolean.valueOf(true), null));
				else {
					msg.setSrc(localMemberId);
					msg.setDst(dst);
					MapFlags ext = MapFlags.create(Boolean.valueOf(true), msg).forceDests(new int[]{dst});
					resourceMap.put(msg.getPath(), srecord, ext);
				}
				return;
			}
		} finally {
			release(msg.getPath());			
		}
		// Reached only when every holder failed or was skipped.
		ServiceLogger.logDebug(6670141, srecord, 6);
		throw new UnavailableStorageException(msg.getPath());
	}

	/**
	 * The only consumer of copy messages. enqueue, enqueueAll and cancel may be called from any
	 * thread and synchronize on pending.
	 */
	class FileCopyThread extends Thread {
		private volatile boolean stopped;
		
		FileCopyThread() {
			super("StorageFileCopy");
			setDaemon(true);
		}
		public void run() {
			while (!stopped) {
				try {
					// Failures are logged and the loop goes on; stopped is checked only between
					// messages. Once closed, the interrupt that ends the wait is not logged.
					ensureCopied(take());
				} catch (Throwable ex) {
					if (!stopped)
						ServiceLogger.logError(ex, 3);
				}
			}
		}

		private List pending = new ArrayList();
				
		/**
		 * Removing an equal message first keeps a single instance in the queue and moves it to the
		 * tail.
		 */
		private void enqueue(StorageMessage msg) {
			synchronized (pending) {
				pending.remove(msg);
				pending.add(msg);
				pending.notifyAll();
			}
		}
		
		private void enqueueAll(List msgList) {
			if (msgList == null || msgList.size() == 0)
				return;					
			synchronized (pending) {
				pending.removeAll(msgList);
				pending.addAll(msgList);
				pending.notifyAll();
			}
		}
		
		/**
		 * Drops only the first queued message for the path; a null path is ignored.
		 */
		private void cancel(String path) {
			if (path == null)
				return;
			synchronized (pending) {
				for (Iterator it = pending.iterator(); it.hasNext();) {
					StorageMessage msg = (StorageMessage) it.next();
					if (path.equals(msg.getPath())) {
						pending.remove(msg);
						return;
					}
				}
			}			
		}

		/**
		 * Waits until the queue is non-empty and takes from the head, so messages run in arrival
		 * order; the interrupt from beforeClose ends the wait.
		 */
		private StorageMessage take() throws InterruptedException {
			StorageMessage msg = null;
			synchronized (pending) {
				while (pending.isEmpty())
					pending.wait();
				msg = (StorageMessage) pending.remove(0);
			}
			return msg;
		}
	}

	private StoragePathInfo toPathInfo(StorageRecord r) {
		StoragePathInfo info = new StoragePathInfo();
		info.setPath(r.getPath());
		info.setIsDir(r.isDirectory());
		info.setLastModified(r.getLastModified());
		return info;
	}

	/**
	 * Resource nodes answer from their own realm cache. Other members ask the default share memory
	 * node with MSG_LIST_REQUEST, and a cluster error becomes a StorageException.
	 */
	public ArrayList list(String parent, boolean recursive) throws StorageException {
		if (resourceMap.isResourceNode())
			return listChildren(parent, recursive);
		
		try {
			return (ArrayList) super.sendRequest(super.getMemberService().getDefaultShareMemoryNode().getID(), 
					new JRMessage(MSG_LIST_REQUEST, StorageMessage.forList(parent, recursive)), 0L);
		} catch (ClusterException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Lists only paths held in the realm cache. For a missing or directory parent, it matches keys
	 * that start with the parent plus a slash; without recursion, no further slash may follow. For
	 * parent /a, /a/b is listed, and /a/b/c only when recursive. A parent that is a file yields an
	 * empty list.
	 */
	private ArrayList listChildren(String parent, boolean recursive) throws StorageException {
		StorageRecord parentRecord = (StorageRecord) resourceMap.get(parent);
		if (parentRecord == null || parentRecord.isDirectory()) {
			ArrayList list = new ArrayList();
			for (Iterator it = realmCache.keySet().iterator(); it.hasNext();) {
				String k = (String) it.next();
				if (k.startsWith(parent + "/") && (recursive || k.indexOf("/", parent.length() + 1) == -1)) {
					list.add(toPathInfo((StorageRecord) realmCache.get(k)));
				}
			}
			return list;
		} else
			return new ArrayList();
	}
}
