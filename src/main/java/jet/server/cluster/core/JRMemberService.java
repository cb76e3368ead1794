package jet.server.cluster.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jet.server.api.cluster.ClusterException;
import jet.server.api.cluster.Member;
import jet.server.jrc.JRMember;
import jet.server.jrc.JRReportMember;
import jet.server.log.ServiceLogger;

/**
 * The members of the cluster as the local member sees them: the verified view (the local member
 * always in it), the pending-report counts of the members, the members that announced their
 * shutdown, and the member listeners.
 */
public class JRMemberService implements MemberService {
	/** How long a member that announced its shutdown is kept out of new views, in milliseconds. */
	private static final long SUSPECT_TIME = 30000;

	private final JRMember local;
	private final JRChannel channel;
	private volatile JRView view;
	private volatile boolean viewSettled = true;
	private final List listeners = new CopyOnWriteArrayList();
	/** Member id (Integer) to pending-report count (Integer). */
	private final Map pendingReports = new ConcurrentHashMap();
	/** Member to the time it announced its shutdown (Long). */
	private final Map suspects = new ConcurrentHashMap();

	public JRMemberService(JRMember local, JRChannel channel) {
		this.local = local;
		this.channel = channel;
	}

	/** Installs the view; its members take the pending-report counts known. */
	public void setView(JRView newView) {
		for (Iterator it = newView.getMembers().iterator(); it.hasNext();)
			applyPending((JRMember) it.next());
		view = newView;
		viewSettled = true;
	}

	/** The current view; before the first view, one of the local member alone. */
	public JRView getView() {
		JRView v = view;
		if (v == null) {
			List l = new ArrayList();
			l.add(local);
			v = new JRView(l, false);
		}
		return v;
	}

	/** The view as stored, null before the first one. */
	public JRView getJRView() {
		return view;
	}

	/** false while a new view is verified; true once it is settled. */
	public void setViewUpdating(boolean settled) {
		viewSettled = settled;
	}

	public boolean isViewSettled() {
		return viewSettled;
	}

	/** The members that announced their shutdown lately; they are kept out of new views. */
	public Set getSuspectedMembers() {
		Set s = new HashSet();
		long now = System.currentTimeMillis();
		for (Iterator it = suspects.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (now - ((Long) e.getValue()).longValue() > SUSPECT_TIME)
				it.remove();
			else
				s.add(e.getKey());
		}
		return s;
	}

	/** Tells the member listeners of the new view. */
	public void viewAccepted(JRView newView) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			MemberListener l = (MemberListener) it.next();
			try {
				l.viewAccepted(newView);
			} catch (Throwable e) {
				ServiceLogger.logError(e);
			}
		}
	}

	/** The local member joined: the pending-report counts are fetched and the listeners told. */
	public void connected(JRMember localMember) {
		Map pendings = channel.getCoreTransceiver().getPenddingReportsMap();
		for (Iterator it = new ArrayList(pendings.entrySet()).iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			setPendingReports(((Integer) e.getKey()).intValue(), ((Integer) e.getValue()).intValue());
		}
		viewAccepted(getView());
	}

	public void beforeShutdown() {
		ServiceLogger.logDebug("JRMemberService:: leaving the cluster: " + local, 4);
	}

	public void afterShutdown() {
		view = null;
		viewSettled = true;
	}

	public void clear() {
		listeners.clear();
		pendingReports.clear();
		suspects.clear();
		view = null;
	}

	public void addMemberListener(MemberListener l) throws ClusterException {
		listeners.add(l);
	}

	public boolean isCoordinator() {
		return local.equals(getCoordinator());
	}

	/** The first member of the view. */
	public JRMember getCoordinator() {
		return (JRMember) getView().getMembers().get(0);
	}

	/** A member announced its shutdown: it leaves the view, and the view is handled anew. */
	public void removeMember(int memberId) {
		JRMember m = (JRMember) getView().getMemberById(memberId);
		pendingReports.remove(Integer.valueOf(memberId));
		if (m == null || m.equals(local))
			return;
		suspects.put(m, Long.valueOf(System.currentTimeMillis()));
		List rest = getView().getMembers();
		rest.remove(m);
		channel.viewAccepted(new JRView(rest, false));
	}

	/** Records the pending-report count of a member. */
	public void setPendingReports(int memberId, int count) {
		pendingReports.put(Integer.valueOf(memberId), Integer.valueOf(count));
		Member m = getView().getMemberById(memberId);
		if (m instanceof JRReportMember)
			((JRReportMember) m).setPenddingReports(count);
	}

	/** Records the local count and casts it to the other members when it changed. */
	public void setPenddingReports(int count) {
		setPendingReports(local.getID(), count);
		if (!channel.hasStarted())
			return;
		List dests = new ArrayList();
		for (Iterator it = getView().getMembers().iterator(); it.hasNext();) {
			JRMember m = (JRMember) it.next();
			if (!m.equals(local))
				dests.add(Integer.valueOf(m.getID()));
		}
		try {
			channel.getCoreTransceiver().notifyPenddingReportsChanged(dests, count);
		} catch (ClusterException e) {
			ServiceLogger.logError(e);
		}
	}

	private void applyPending(JRMember m) {
		Integer n = (Integer) pendingReports.get(Integer.valueOf(m.getID()));
		if (n != null && m instanceof JRReportMember)
			((JRReportMember) m).setPenddingReports(n.intValue());
	}

	/** The first shared-memory member of the view, or the coordinator when there is none. */
	public JRMember getDefaultShareMemoryNode() {
		List nodes = getShareMemoryNodes();
		return nodes.isEmpty() ? getCoordinator() : (JRMember) nodes.get(0);
	}

	/** The shared-memory members, in view order. */
	public List getShareMemoryNodes() {
		JRView v = getView();
		List shared = v.getSharedMemoryMembers();
		List nodes = new ArrayList();
		for (Iterator it = v.getMembers().iterator(); it.hasNext();) {
			Object m = it.next();
			if (shared.contains(m))
				nodes.add(m);
		}
		return nodes;
	}

	public Collection getMembers() {
		return getView().getMembers();
	}

	public Member getMemberById(int id) {
		return getView().getMemberById(id);
	}
}
