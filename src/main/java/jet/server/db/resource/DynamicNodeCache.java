package jet.server.db.resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The DynamicNodeRecords read from the table, by node name. Safe to use from several threads.
 */
class DynamicNodeCache {
	private final Map records = Collections.synchronizedMap(new HashMap());

	DynamicNodeCache() {
	}

	/** The cached record of that name, or null. */
	Object get(String name) {
		return records.get(name);
	}

	/** Caches a DynamicNodeRecord under its name. */
	void put(Object record) {
		records.put(((DynamicNodeRecord) record).getName(), record);
	}

	/** Drops the record of that name. */
	void remove(String name) {
		records.remove(name);
	}
}
