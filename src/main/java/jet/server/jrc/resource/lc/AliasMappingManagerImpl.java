/*
 * Keeps alias mappings, each a key naming a list of JRFieldInfo, in a cluster-shared map that is
 * backed by a database key table. Call setAliasMappingKeyTable first and then init: init gets the
 * shared map and, on the coordinator or when clustering is off, fills it from the table.
 * saveAliasMappings and removeAliasMappings check isAdmin, change the table first and then the
 * shared map. Reads hand back cloned ArrayLists, so callers never hold the stored lists.
 * parseAliasMapping turns JSON text into the key-to-list Map shape that saveAliasMappings takes.
 */
package jet.server.jrc.resource.lc;

import com.jinfonet.webreport.util.json.JSONArray;
import com.jinfonet.webreport.util.json.JSONException;
import com.jinfonet.webreport.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jet.server.ServerEnv;
import jet.server.api.RptServerException;
import jet.server.api.cluster.ClusterException;
import jet.server.api.lc.AliasMappingManager;
import jet.server.api.lc.FieldInfo;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.cluster.core.ClusterServer;
import jet.server.db.lc.AliasMappingKeyTable;
import jet.server.db.lc.AliasMappingTable;
import jet.server.intf.security.SecurityService;
import jet.server.jrc.security.UserDataToolkit;
import jet.server.log.ServiceLogger;

public class AliasMappingManagerImpl implements AliasMappingManager {
	
	/**
	 * Passed to UserDataToolkit to find the SecurityService used for admin checks.
	 */
	private String securityContext =null;
	private AliasMappingKeyTable keyTable = null;
	/**
	 * Stays null until init runs, so every method that reads or writes mappings needs init to have
	 * been called.
	 */
	private ClusterMap mappingMap = null;
	
	AliasMappingManagerImpl(String securityContext) {
		this.securityContext = securityContext;
	}
	
	public static AliasMappingManagerImpl getInstance(String securityContext) throws RptServerException {
		return new AliasMappingManagerImpl(securityContext);
	}

	/**
	 * The mapping table is handed to the key table and not kept here; this must run before init,
	 * because init and every write go through keyTable.
	 */
	public void setAliasMappingKeyTable(AliasMappingKeyTable keyTable,
			AliasMappingTable mappingTable) {
		this.keyTable=keyTable;
		keyTable.setAliasMappingTable(mappingTable);
	}

	public void init() throws RptServerException {
		try{
			mappingMap = MapFactory.getMap(MapAttr.aliasMappingMap);
			
		}catch (ClusterException e){
			ServiceLogger.logError(e);
			throw new RptServerException(e);
		}
		
		// Cluster Enabled 时，仅重Master上获取数据
		if ( !ServerEnv.isClusterEnabled() || ClusterServer.getMemberService().isCoordinator() ) {
			Map aliasMappings = null;
			try {
				aliasMappings = keyTable.queryAllAliasMapping();
			} catch (Exception e) {
				throw new RptServerException(e);
			}
			
			Iterator it = aliasMappings.keySet().iterator();
			// The puts run under the same mappingMap monitor that the reads and the save take.
			synchronized (mappingMap) {
				while ( it.hasNext() ) {
					String key = (String) it.next();
					mappingMap.put(key, aliasMappings.get(key));
				}				
			}
		}
	}
	
	/**
	 * With no SecurityService for the context, only the literal name "admin" passes; otherwise the
	 * service decides.
	 */
	private boolean isAdmin(String userName) {
		SecurityService securityService = UserDataToolkit.getSecurityService(securityContext);
		if (securityService == null) {
			return "admin".equals(userName);
		}
		
		return securityService.isAdminUser(userName);
	}
	
	/**
	 * Replaces the whole set: every table row is deleted and each key is saved again. A failure
	 * partway through throws with the table half rewritten and the shared map untouched, because
	 * the shared map is only updated after the loop.
	 */
	public synchronized void saveAliasMappings(Map mappings, String userName) throws RptServerException {
		if ( !isAdmin(userName) ) {
			throw new RptServerException(600036);
		}
		try{
			keyTable.deleteAllAliasMapping();
		}catch(Exception e){
			throw new RptServerException(e);
		}	
		if(null==mappings)return;
		for(Iterator i=mappings.keySet().iterator();i.hasNext();){
			String key=(String)i.next();
			List fieldInfos=(List)mappings.get(key);
			try{
				keyTable.saveAliasMapping(key,fieldInfos);
			}catch(Exception e){
				throw new RptServerException(e);
			}
		}
		
		// Reconciles the shared map: keys absent from the new mappings are removed, then every new
		// key is put. For example, shared {a,b} and new {b,c} leave {b,c}.
		synchronized (mappingMap) {
			Iterator it = mappingMap.keySet().iterator();
			while ( it.hasNext() ) {
				String key = (String) it.next();
				if ( mappings.containsKey( key ) ) continue;
				mappingMap.remove( key );
			}
			it = mappings.keySet().iterator();
			while ( it.hasNext() ) {
				String key = (String) it.next();
				List fieldInfos=(List)mappings.get(key);
				// The values must be ArrayLists. The shallow clone keeps later edits to the
				// caller's list out of the shared map, although the JRFieldInfo elements
				// themselves are shared.
				ArrayList fieldList = (ArrayList) ((ArrayList) fieldInfos).clone();
				mappingMap.put(key, fieldList );
			}	
		}
	}
	
	public synchronized void removeAliasMappings(String keyName, String userName) throws RptServerException {
		// A null key returns before the admin check, so it never throws, even for a non-admin.
		if ( null == keyName )	return; 
		if ( !isAdmin(userName) ) {
			throw new RptServerException(600036);
		}
		
		try {
			keyTable.deleteAliasMapping(keyName);
		} catch (Exception e) {
			throw new RptServerException(e);
		}
		// Reached only after the table delete succeeds.
		mappingMap.remove(keyName);
	}

	/**
	 * Each stored value is cast to ArrayList and cloned, so the caller may change the result
	 * freely.
	 */
	public synchronized Map getAllAlisasMappings() throws RptServerException {
		Map mappings = new HashMap();
		
		synchronized (mappingMap) {
			for ( Iterator iter = mappingMap.keySet().iterator(); iter.hasNext(); ) {
				String key = (String) iter.next();
				mappings.put(key, ((ArrayList)((ArrayList)mappingMap.get(key)).clone()));
			}
		}	
		return mappings;
	}
	
	public List getAllKeys() throws RptServerException {
		List keys = new ArrayList();
		Iterator it = null;
		synchronized (mappingMap) {
			it = mappingMap.keySet().iterator();
		}
		while (it.hasNext()) {
			keys.add((String) it.next());
		}
		return keys;
	}

	/**
	 * Returns a copy of the stored list; a null key or a key with no mapping gives null.
	 */
	public List getFieldsByKey(String key)throws RptServerException{
		if(null==key)return null;
		List fields = null;
		synchronized (mappingMap) {
			if(mappingMap.get(key) != null)
				fields = (List)((ArrayList) mappingMap.get(key)).clone();
		}
		return fields;
	}
	
	/**
	 * Bad parts raise IllegalArgumentException from JRFieldInfo, not RptServerException.
	 */
	public FieldInfo parseFieldInfo(String catalog, String dataSource, String query, String[] fieldDetails) throws RptServerException {
		return new JRFieldInfo(catalog, dataSource, query, fieldDetails);
	}

	/**
	 * Expects text shaped like
	 * {"container":{"k":[{"catalog":"c","dataSource":"d","query":"q","fieldDetails":["t","f"]}]}},
	 * which gives k mapped to one field with the path c/d/q/t/f. If "container" is missing, the
	 * result is an empty map. A key whose value is not an array gets an empty list, and items that
	 * are not objects are skipped.
	 */
	public Map parseAliasMapping(String szAliasMapping)
			throws RptServerException {
		Map mappings = new HashMap();
		try {
			JSONObject itemObj;
			JSONArray fieldDetailsArray;
			
			JSONObject container =  new JSONObject(szAliasMapping);
			JSONObject mapping = container.optJSONObject("container");
			
			if (mapping != null) {
				String key;
				JSONArray  items;
				Iterator itKeys = mapping.keys();
				while ( itKeys.hasNext() ) {
					key = (String)itKeys.next();
					
					items = mapping.optJSONArray(key);
					List aliases = new ArrayList();
					if (items != null) {
						for ( int i=0; i<items.length(); i++ ) {
							itemObj = items.optJSONObject(i);
							if (itemObj != null) {
								fieldDetailsArray = itemObj.optJSONArray("fieldDetails");
								// A missing fieldDetails array gives length 0, which the
								// JRFieldInfo constructor rejects with IllegalArgumentException.
								String[] details = new String[fieldDetailsArray != null ? fieldDetailsArray.length() : 0];
								if (fieldDetailsArray != null) {
									for ( int ii=0; ii<fieldDetailsArray.length(); ii++ ) {
										details[ii] = fieldDetailsArray.getString(ii);
									}
								}
								
								// A JSONException from these lookups is rethrown wrapped in
								// RptServerException.
								aliases.add( new JRFieldInfo(itemObj.getString("catalog"), itemObj.getString("dataSource"), itemObj.getString("query"), details) );
							}
						}
					}
					
					// Every key under "container" is put, even when its list ends up empty.
					mappings.put(key, aliases);
					
				}
			}
		} catch (JSONException e) {
			throw new RptServerException(e);
		}
		
		return mappings;
	}
	
	
}
