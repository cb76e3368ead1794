package jet.server.cluster.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jet.server.api.cluster.Member;
import jet.server.jrc.JRMember;

/**
 * A view of the cluster: its members in order, the coordinator first, and which of them are
 * shared-memory members.
 */
public class JRView implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List members;
	private final boolean mergeView;
	private final List sharedMemoryMembers = new ArrayList();

	public JRView(List members, boolean mergeView) {
		this.members = new ArrayList(members);
		this.mergeView = mergeView;
	}

	/** The JRMember objects, the oldest (the coordinator) first. */
	public List getMembers() {
		return new ArrayList(members);
	}

	public int size() {
		return members.size();
	}

	/** Whether this view came from merging partitions of the cluster. */
	public boolean isMergeView() {
		return mergeView;
	}

	/** Whether a member of this view is a shared-memory member. */
	public synchronized boolean hasSharedMemory() {
		return !sharedMemoryMembers.isEmpty();
	}

	/** The shared-memory members of this view. */
	public synchronized List getSharedMemoryMembers() {
		return new ArrayList(sharedMemoryMembers);
	}

	/** Records a member of this view as a shared-memory member. */
	public synchronized void addSharedMemoryMember(JRMember member) {
		if (members.contains(member) && !sharedMemoryMembers.contains(member))
			sharedMemoryMembers.add(member);
	}

	/** Takes over the shared-memory members of other that are in this view. */
	public void merge(JRView other) {
		if (other == null)
			return;
		for (Iterator it = other.getSharedMemoryMembers().iterator(); it.hasNext();)
			addSharedMemoryMember((JRMember) it.next());
	}

	/** The member of that id, or null when it is not in this view. */
	public Member getMemberById(int id) {
		for (Iterator it = members.iterator(); it.hasNext();) {
			JRMember m = (JRMember) it.next();
			if (m.getID() == id)
				return m;
		}
		return null;
	}

	public String toString() {
		return "JRView" + members + (mergeView ? " merged" : "");
	}
}
