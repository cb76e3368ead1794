package jet.server.cluster;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jet.server.cluster.core.JRView;
import jet.server.cluster.core.MemberListener;
import jet.server.cluster.core.MemberService;
import jet.server.jrc.JRMember;
import jet.server.rmi.RemoteObjectFactory;

/**
 * Finds the remote (RMI) objects bound on the members of the cluster and keeps them while their
 * member stays in the view.
 */
public class ClusterRemoteObjectLocator implements MemberListener {
	private static ClusterRemoteObjectLocator instance;

	private final MemberService memberService;
	/** "memberId/name" to the remote object. */
	private final Map found = new HashMap();

	private ClusterRemoteObjectLocator(MemberService memberService) {
		this.memberService = memberService;
	}

	public static synchronized void initInstance(MemberService memberService) {
		instance = new ClusterRemoteObjectLocator(memberService);
	}

	public static synchronized ClusterRemoteObjectLocator getInstance() {
		return instance;
	}

	/** The object bound under name on that member. */
	public Object getRemoteObject(int memberId, String name) throws Exception {
		String key = memberId + "/" + name;
		synchronized (found) {
			Object o = found.get(key);
			if (o != null)
				return o;
		}
		JRMember m = (JRMember) memberService.getMemberById(memberId);
		if (m == null)
			throw new ClusterRuntimeException("No member " + memberId + " in the cluster");
		Object o = RemoteObjectFactory.getRemoteObject(m.getHost(), m.getPort(), name);
		synchronized (found) {
			found.put(key, o);
		}
		return o;
	}

	/** Forgets the objects of the members that left. */
	public void viewAccepted(JRView newView) {
		synchronized (found) {
			for (Iterator it = found.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				int id = Integer.parseInt(key.substring(0, key.indexOf('/')));
				if (newView.getMemberById(id) == null)
					it.remove();
			}
		}
	}
}
