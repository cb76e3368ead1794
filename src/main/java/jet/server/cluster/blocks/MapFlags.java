package jet.server.cluster.blocks;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Flags that travel with a change of a shared map to its listeners: the caller's own objects, and
 * the members that must receive the change besides those that hold the map.
 */
public class MapFlags implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[] userFlags;
	private final Set forceDests = new LinkedHashSet();

	private MapFlags(Object[] userFlags) {
		this.userFlags = userFlags;
	}

	public static MapFlags create(Object... userFlags) {
		return new MapFlags(userFlags);
	}

	/** The objects given to create, or null when there are none. */
	public static Object[] getUserFlags(MapFlags flags) {
		if (flags == null || flags.userFlags == null || flags.userFlags.length == 0)
			return null;
		return flags.userFlags;
	}

	/** Adds members that must receive the change; ids below 0 are skipped. */
	public MapFlags forceDests(int[] memberIds) {
		if (memberIds != null)
			for (int i = 0; i < memberIds.length; i++)
				if (memberIds[i] >= 0)
					forceDests.add(Integer.valueOf(memberIds[i]));
		return this;
	}

	public MapFlags forceDests(Collection memberIds) {
		if (memberIds != null)
			for (Iterator it = memberIds.iterator(); it.hasNext();) {
				Number id = (Number) it.next();
				if (id != null && id.intValue() >= 0)
					forceDests.add(Integer.valueOf(id.intValue()));
			}
		return this;
	}

	/** The member ids given to forceDests. */
	public Set getForceDests() {
		return forceDests;
	}
}
