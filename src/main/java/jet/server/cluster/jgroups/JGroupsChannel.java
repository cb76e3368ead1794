/*
 * Joins a JGroups group and turns each group view into a JRView for the membership listener.
 * startup builds the stack from the settings and installs an address generator that puts the
 * encoded local JRMember into the member's address. It then connects and keeps the first view.
 * Later views arrive through viewAccepted, which stores each one before telling the listener, and
 * getView reads it without locking.
 */
package jet.server.cluster.jgroups;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.util.ExtendedUUID;

import jet.server.api.cluster.ClusterException;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.core.JRView;
import jet.server.cluster.core.MembershipListener;
import jet.server.cluster.core.MessageReceiver;
import jet.server.jrc.JRMember;
import jet.server.jrc.JRReportMember;
import jet.server.log.ServiceLogger;

/**
 * The group membership of the cluster on JGroups: TCP with a fixed list of initial hosts
 * (TCPPING), no multicast. The settings give the cluster name (cluster.name), the local address
 * and port (cluster.bind_addr, cluster.bind_port) and the hosts to look for
 * (cluster.initial_hosts, e.g. 127.0.0.1[7800],127.0.0.1[7801]). Each member's address carries
 * its JRMember, so the group view turns into a JRView. Messages go over RMI, not here.
 */
public class JGroupsChannel implements Receiver {
	/**
	 * The key under which encode's bytes sit in the ExtendedUUID; decode on every member reads
	 * them back under the same key.
	 */
	private static final String MEMBER_KEY = "jrmember";

	private final JRMember local;
	private final MessageReceiver receiver;
	private final MembershipListener listener;
	private JChannel channel;
	/**
	 * Volatile because getView is not synchronized and must see the view written by startup or by
	 * the JGroups thread calling viewAccepted.
	 */
	private volatile JRView view;

	public JGroupsChannel(JRMember local, MessageReceiver receiver, MembershipListener listener) {
		this.local = local;
		this.receiver = receiver;
		this.listener = listener;
	}

	/** The protocol stack, from the settings. */
	static String config() {
		String addr = ClusterEnv.getSetting("cluster.bind_addr");
		String port = ClusterEnv.getSetting("cluster.bind_port");
		return "<config xmlns=\"urn:org:jgroups\">"
				+ "<TCP bind_addr=\"" + (addr.length() == 0 ? "127.0.0.1" : addr) + "\" bind_port=\""
				+ (port.length() == 0 ? "7800" : port) + "\" port_range=\"0\" sock_conn_timeout=\"300ms\""
				+ " diag.enabled=\"false\" use_virtual_threads=\"false\"/>"
				+ "<TCPPING async_discovery=\"true\" port_range=\"0\" initial_hosts=\""
				+ ClusterEnv.getSetting("cluster.initial_hosts") + "\"/>"
				+ "<MERGE3 min_interval=\"2s\" max_interval=\"5s\"/>"
				+ "<FD_SOCK2/>"
				+ "<FD_ALL3 timeout=\"12s\" interval=\"3s\"/>"
				+ "<VERIFY_SUSPECT2 timeout=\"1.5s\"/>"
				+ "<pbcast.NAKACK2 use_mcast_xmit=\"false\"/>"
				+ "<UNICAST3/>"
				+ "<pbcast.STABLE desired_avg_gossip=\"50s\" max_bytes=\"4M\"/>"
				+ "<pbcast.GMS print_local_addr=\"false\" join_timeout=\"2s\"/>"
				+ "<MFC max_credits=\"2M\" min_threshold=\"0.4\"/>"
				+ "<UFC max_credits=\"2M\" min_threshold=\"0.4\"/>"
				+ "<FRAG2 frag_size=\"60K\"/>"
				+ "</config>";
	}

	/** Joins the group. */
	public synchronized void startup() throws ClusterException {
		try {
			channel = new JChannel(new ByteArrayInputStream(config().getBytes(StandardCharsets.UTF_8)));
			// The generator must be installed before connect, so the address the group first sees
			// already carries the local JRMember.
			channel.addAddressGenerator(new AddressGenerator() {
				public Address generateAddress() {
					return generateAddress(null);
				}

				public Address generateAddress(String name) {
					// Each call makes a fresh random UUID named after the server and attaches the
					// encoded member.
					return ExtendedUUID.randomUUID(local.getServerName()).put(MEMBER_KEY, encode(local));
				}
			});
			channel.setReceiver(this);
			String name = ClusterEnv.getSetting("cluster.name");
			channel.connect(name.length() == 0 ? "jrserver" : name);
			// Taken once connect returns, so getView has a view without waiting for viewAccepted.
			view = toJRView(channel.getView());
		} catch (Exception e) {
			// Any failure closes and drops the half-built channel, so shutdown finds nothing and a
			// later startup starts anew.
			if (channel != null)
				channel.close();
			channel = null;
			throw new ClusterException(e);
		}
	}

	/** Leaves the group. */
	public synchronized void shutdown() throws ClusterException {
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	/** The members of the group, as JRMember objects. */
	public JRView getView() {
		return view;
	}

	public void viewAccepted(View v) {
		JRView jv = toJRView(v);
		// Stored before the listener runs, so a listener that calls getView sees this view.
		view = jv;
		ServiceLogger.logDebug("JGroupsChannel:: view " + jv, 5);
		listener.viewAccepted(jv);
	}

	private JRView toJRView(View v) {
		List members = new ArrayList();
		for (Iterator it = v.getMembers().iterator(); it.hasNext();) {
			Address a = (Address) it.next();
			// Addresses without an encoded member are left out, and a repeated member is kept only
			// at its first place, so the group's order stays.
			JRMember m = a instanceof ExtendedUUID ? decode(((ExtendedUUID) a).get(MEMBER_KEY)) : null;
			if (m != null && !members.contains(m))
				members.add(m);
		}
		return new JRView(members, v instanceof MergeView);
	}

	static byte[] encode(JRMember m) {
		// Four fields joined by newlines, e.g. id 3, host h, port 8888, server s gives
		// "3\nh\n8888\ns".
		return (m.getID() + "\n" + m.getHost() + "\n" + m.getPort() + "\n" + m.getServerName())
				.getBytes(StandardCharsets.UTF_8);
	}

	static JRMember decode(byte[] b) {
		if (b == null)
			return null;
		// A limit of 4 leaves any newline in the server name inside the last field. Fewer fields
		// give null, and a non-numeric id or port makes parseInt throw.
		String[] s = new String(b, StandardCharsets.UTF_8).split("\n", 4);
		if (s.length < 4)
			return null;
		return new JRReportMember(Integer.parseInt(s[0]), s[1], Integer.parseInt(s[2]), s[3]);
	}
}
