package jet.server.cluster.blocks;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jet.server.api.cluster.ClusterException;
import jet.server.cluster.core.JRMessage;
import jet.server.cluster.core.Topic;
import jet.server.cluster.core.Transceiver;
import jet.server.log.ServiceLogger;

/**
 * Replicates the shared maps: a put or remove made on one member is cast to the others, which
 * make it on their copy and tell their listeners; a joining member asks the coordinator for the
 * contents of every map.
 */
class MapTransceiver extends Transceiver {
	static final int MSG_PUT = 1;
	static final int MSG_REMOVE = 2;
	static final int MSG_REQUEST_CONTENTS = 3;

	MapTransceiver() throws ClusterException {
		super(Topic.MAP);
	}

	/** Casts a change of the map to the other members. */
	void castChange(int flag, String mapName, Object key, Object value, MapFlags flags) {
		try {
			castMessage(new JRMessage(flag, new Object[] { mapName, key, value, flags }));
		} catch (Exception e) {
			ServiceLogger.logError(e);
		}
	}

	/** Takes over the contents the coordinator holds; nothing when this member is it. */
	void loadContents() throws ClusterException {
		Map all = (Map) sendRequest(-1, new JRMessage(MSG_REQUEST_CONTENTS, null), 30000L);
		if (all == null)
			return;
		for (Iterator it = all.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			MapFactory.lookup((String) e.getKey()).install((Map) e.getValue());
		}
	}

	public void handleMessage(JRMessage msg) throws ClusterException {
		Object[] o = (Object[]) msg.getObject();
		ClusterMap map = MapFactory.lookup((String) o[0]);
		if (msg.getFlag() == MSG_PUT)
			map.apply(true, o[1], o[2], (MapFlags) o[3]);
		else if (msg.getFlag() == MSG_REMOVE)
			map.apply(false, o[1], null, (MapFlags) o[3]);
	}

	/** Answers the contents request with map name to a copy of the map. */
	public Serializable handleRequest(JRMessage msg) {
		if (msg.getFlag() != MSG_REQUEST_CONTENTS)
			return null;
		return MapFactory.contents();
	}

	protected void beforeClose() {
		MapFactory.transceiverClosed(this);
	}
}
