/*
 * Caches global NLS text and font records per locale in nlsByLocale, backed by GlobalNLSTable and
 * mirrored to the cluster map globalNLSMap. The constructor registers a listener on that map and
 * seeds a null entry for each locale the table knows. getCachedNLS loads a locale's list from the
 * table on first use and publishes it to the cluster map. The addNLS and remove(Locale, List)
 * methods edit the cached list in place, then saveLocale writes it to the local cache, the cluster
 * map and the table. Locales outside the legal list, the root locale plus the JDK's available
 * locales, are ignored by the getNLS lookups, the adds and saveLocale.
 */
package jet.server.jrc.resource.nls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jet.server.api.cluster.ClusterException;
import jet.server.cluster.blocks.ClusterMap;
import jet.server.cluster.blocks.MapAttr;
import jet.server.cluster.blocks.MapFactory;
import jet.server.cluster.blocks.MapFlags;
import jet.server.cluster.blocks.MapListenerAdapter;
import jet.server.db.core.GlobalDataService;
import jet.server.db.nls.FontNLSRecord;
import jet.server.db.nls.GlobalNLSTable;
import jet.server.db.nls.NLSRecord;
import jet.server.db.nls.NLSType;
import jet.server.db.nls.TextNLSRecord;
import jet.server.log.ServiceLogger;

public class GlobalNLSLibrary {
	
	/**
	 * Taken from the GlobalDataService singleton.
	 */
	private GlobalNLSTable nlsTable = null;
	
	/**
	 * Built lazily by getAvailableLocales and not rebuilt afterwards.
	 */
	private List availableLocales;
	
	/**
	 * A key mapped to null means the locale is known but not yet loaded; a missing key means the
	 * locale has no global NLS.
	 */
	private Map nlsByLocale;
	
	private ClusterMap clusterNlsMap = null;
	
	public GlobalNLSLibrary(String providerId) {
		
		nlsTable =  GlobalDataService.getInstance().getGlobalNLSTable();
		initialize();
	}
	
	/**
	 * The listener is added first so that puts and removes from other members reach nlsByLocale.
	 * Every locale the table reports is then registered with a null list, to be loaded on first
	 * use. If either step fails, the library is not built.
	 */
	private void initialize() {
		// Makes initialization run only once per instance.
		if(null != nlsByLocale)
			return;
		nlsByLocale = new HashMap();
		try {
			clusterNlsMap = MapFactory.getMap(MapAttr.globalNLSMap);
			clusterNlsMap.addListener(new MapListenerAdapter() {

				// Replaces the local entry with the list that was put into the cluster map.
				public void afterPut(String mapName, int block, Locale key,
						ArrayList value, ArrayList prev, MapFlags attrs) {
						ServiceLogger.logDebug("GlobalNLSLibrary: listened globalNLSMap.afterPut: " + 
								"key is "+ key + ",value is " + value + ",prev is " + prev, 6);
						synchronized (nlsByLocale) {
							nlsByLocale.put(key,value);
						}
				}

				public void afterRemove(String mapName, int block, Locale key,
						ArrayList value, MapFlags attrs) {
						ServiceLogger.logDebug("GlobalNLSLibrary: listened globalNLSMap.afterRemove: " + 
								"key is "+ key + ",value is " + value, 6);
						synchronized (nlsByLocale) {
							nlsByLocale.remove(key);
						}
				}

				// The Object-typed callbacks cast and forward to the typed overloads, so keys must
				// be Locale and values ArrayList.
				@Override
				public void afterRemove(String mapName, int block, Object key,
						Object value, MapFlags attrs) {
					afterRemove(mapName, block, (Locale) key, (ArrayList) value, attrs);
				}

				@Override
				public void afterPut(String mapName, int block, Object key,
						Object value, Object prev, MapFlags attrs) {
					afterPut(mapName, block, (Locale) key, (ArrayList) value, (ArrayList) prev, attrs);
				}
			} );
		} catch (ClusterException e) {
			ServiceLogger.logError(e);
			// Either failure escapes the constructor as IllegalStateException.
			throw new IllegalStateException("cannot share the global NLS", e);
		}
		List locales = null;
		try {
			locales = nlsTable.availableLocales();
		} catch (SQLException e) {
			ServiceLogger.logError(e);
			throw new IllegalStateException("cannot read the global NLS locales", e);
		}
		Iterator itor = locales.iterator();
		while(itor.hasNext()) {
			Locale locale = (Locale)itor.next();
			registerLocale(locale);
		}
	}
	
	/**
	 * Skips illegal locales and never replaces a list that is already there.
	 */
	private void registerLocale(Locale locale) {
		if(!isLegalLocale(locale))return;
		synchronized (nlsByLocale) {
			if(!nlsByLocale.containsKey(locale))
				nlsByLocale.put(locale, null);
		}
	}
	
	public List getNLS(Locale locale) {
		return getCachedNLS(locale);
	}
	
	/**
	 * Finds the record through the list's contains and indexOf with a probe record, so
	 * TextNLSRecord.equals decides which fields must match. It gives null for an illegal or
	 * unknown locale, a failed load, or no match.
	 */
	public synchronized TextNLSRecord getNLS(Locale locale, int type, String key) {
		List nlsList = getCachedNLS(locale);
		if(null == nlsList) return null;
		TextNLSRecord cmp = new TextNLSRecord(NLSType.fromTypeValue(type), key, key);
		if(nlsList.contains(cmp))
			return (TextNLSRecord)nlsList.get(nlsList.indexOf(cmp));
		return null;
	}
	
	/**
	 * Uses the same probe lookup with a FontNLSRecord built from face and size.
	 */
	public synchronized FontNLSRecord getNLS(Locale locale, String face, int size) {
		List nlsList = getCachedNLS(locale);
		if(null == nlsList) return null;
		FontNLSRecord cmp = new FontNLSRecord(face, size, face, size, true);
		if(nlsList.contains(cmp))
			return (FontNLSRecord)nlsList.get(nlsList.indexOf(cmp));
		return null;
	}
	
	/**
	 * If no list is cached, a new one copies nlsList as is. Otherwise, with overwrite an equal
	 * record is replaced and moved to the end; without it the existing record stays. For example,
	 * cached [A,B] and input [B',C] give [A,B',C] with overwrite and [A,B,C] without.
	 */
	public synchronized void addNLS(Locale locale, List nlsList, boolean overwrite) {
		if(!isLegalLocale(locale))return;
		List cached = getCachedNLS(locale);
		if(null == cached) {
			cached = new ArrayList();
			Iterator itor = nlsList.iterator();
			while(itor.hasNext()) {
				cached.add((NLSRecord)itor.next());
			}
		} else {
			Iterator itor;
			if(overwrite) {
				for(itor=nlsList.iterator();itor.hasNext();) {
					NLSRecord rec = (NLSRecord)itor.next();
					if(cached.contains(rec))
						cached.remove(rec);
					cached.add(rec);
				}
			} else {
				for(itor=nlsList.iterator();itor.hasNext();) {
					NLSRecord rec = (NLSRecord)itor.next();
					if(!cached.contains(rec))
						cached.add(rec);
				}
			}
		}
		saveLocale(locale, cached);
	}
	
	/**
	 * Follows the same rules as the list form, applied to one record.
	 */
	public synchronized void addNLS(Locale locale, NLSRecord record, boolean overwrite) {
		if(!isLegalLocale(locale))return;
		List cached = getCachedNLS(locale);
		if(null == cached) {
			cached = new ArrayList();
			cached.add(record);
		} else {
			if(!cached.contains(record)) {
				cached.add(record);
			} else if(overwrite){
				cached.remove(record);
				cached.add(record);
			} 
		}
		saveLocale(locale, cached);
	}
	
	/**
	 * When no list is cached for the locale, nothing is removed or saved.
	 */
	public synchronized void remove(Locale locale, List nlsList) {
		if(null==nlsList)return;
		List cached = getCachedNLS(locale);
		if(null != cached) {
			Iterator itor;
			for(itor=nlsList.iterator();itor.hasNext();) {
				NLSRecord rec = (NLSRecord)itor.next();
				if(cached.contains(rec))
					cached.remove(rec);
			}
			saveLocale(locale, cached);
		}
	}
	
	/**
	 * Drops the locale from the local cache, the cluster map and the table; a table failure is
	 * only logged.
	 */
	public void remove(Locale locale) {
		ServiceLogger.logDebug("GlobalNLSLibrary.remove(): locale=" + locale, 6);
		synchronized (nlsByLocale) {
			nlsByLocale.remove(locale);
		}
		clusterNlsMap.remove(locale);
		try {
			nlsTable.deleteNLS(locale);
		} catch (SQLException e) {
			ServiceLogger.logError(e);
		}
	}
	
	public boolean isLegalLocale(Locale locale) {
		List availables = getAvailableLocales();
		return availables.contains(locale);
	}
	
	/**
	 * Also true for locales that are registered but not yet loaded.
	 */
	public boolean hasGlobalNLS(Locale locale) {
		return nlsByLocale.containsKey(locale);
	}
	
	public List getAvailableLocales() {
		if(null != availableLocales)
			return availableLocales;
		Locale[] locales = NLSUtil.sortLocale(Locale.getAvailableLocales());
		availableLocales = new ArrayList();
		// The root locale comes first, ahead of the JDK locales sorted by NLSUtil.sortLocale.
		availableLocales.add(new Locale("", "", ""));
        for (int i = 0; i < locales.length; i++) {
        	availableLocales.add(locales[i]);
        }
		return availableLocales;
	}
	
	public Locale[] AvailableLocalesOfGlobalNLS(){
		return (Locale[])nlsByLocale.keySet().toArray(new Locale[0]);
	}
	
	/**
	 * Writes in the order local cache, cluster map, table. The list must be an ArrayList for the
	 * cluster put. A table failure is only logged, so the cache and the cluster map can then hold
	 * changes the table lacks.
	 */
	private void saveLocale(Locale locale, List nlsList) {
		if( nlsList == null || !isLegalLocale(locale)) return; 
		ServiceLogger.logDebug("GlobalNLSLibrary.saveLocale(): locale=" + locale, 6);
		
		synchronized (nlsByLocale) {
			nlsByLocale.put(locale, nlsList) ;
		}
		clusterNlsMap.put(locale, (ArrayList)nlsList);
		try {
			nlsTable.saveNLS(locale, nlsList);
		} catch(SQLException sqle) {
			ServiceLogger.logError(sqle);
		}
	}

	/**
	 * Returns null for an illegal locale, an unregistered locale, or a load that throws
	 * SQLException.
	 */
	private List getCachedNLS(Locale locale) {
		if(!isLegalLocale(locale))
			return null;
		synchronized (nlsByLocale) {
			if(!nlsByLocale.containsKey(locale))
				return null;
			List cachedNLS = (List)nlsByLocale.get(locale);
			if(null != cachedNLS) {
				return cachedNLS;
			}
			try {
				// The loaded list is cached and shared as it is; it must be an ArrayList for the
				// cluster put below.
				List nlsList = nlsTable.queryNLS(locale);
				synchronized (nlsByLocale) {
					nlsByLocale.put(locale, nlsList);
				}
				clusterNlsMap.put(locale, (ArrayList)nlsList);
				return nlsList;
			} catch(SQLException sqle) {
				ServiceLogger.logError(sqle);
			}
		}
		return null;
	}
}
