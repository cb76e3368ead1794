package jet.server.cluster.core;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import jet.server.api.cluster.ClusterException;
import jet.server.jrc.JRMember;

/**
 * The handler of one topic's messages on this member. It registers itself with the started
 * channel when built (one transceiver a topic) and leaves it on close().
 */
public abstract class Transceiver {
	private final Topic topic;
	private final JRChannel channel;

	protected Transceiver(Topic topic) throws ClusterException {
		this.topic = topic;
		this.channel = ClusterServer.getChannel();
		if (!channel.hasStarted())
			throw new ClusterException("Transceiver:: the cluster channel has not started: " + topic);
		channel.registerTransceiver(this);
	}

	public Topic getTopic() {
		return topic;
	}

	/** Calls beforeClose() and leaves the channel. */
	public void close() throws ClusterException {
		try {
			beforeClose();
		} finally {
			channel.unregisterTransceiver(this);
		}
	}

	/** Called by close() before the transceiver leaves the channel. */
	protected void beforeClose() {
	}

	/** Called now and then, and soon after a merge of the cluster, to check the topic's state. */
	public void checkState() {
	}

	/** Called on each new view of the cluster. */
	public void viewAccepted(JRView view) {
	}

	/** A message of this topic from another member. */
	public abstract void handleMessage(JRMessage msg) throws ClusterException;

	/** A request of this topic from another member; the answer goes back to it. */
	public abstract Serializable handleRequest(JRMessage msg);

	public JRMember getLocalMember() {
		return channel.getLocalMember();
	}

	public JRView getView() {
		return channel.getMemberService().getView();
	}

	public boolean isCoordinator() {
		return channel.getMemberService().isCoordinator();
	}

	public MemberService getMemberService() {
		return channel.getMemberService();
	}

	/** Sends the message to that member (-1 for the coordinator) without waiting. */
	public void sendMessage(int dest, JRMessage msg) throws ClusterException {
		stamp(dest, msg);
		channel.sendMessage(msg);
	}

	/** Sends the message to every other member without waiting. */
	public void castMessage(JRMessage msg) throws ClusterException {
		stamp(-1, msg);
		channel.castMessage(msg);
	}

	/** The answer of that member (-1 for the coordinator) to the request; null from itself. */
	public Object sendRequest(int dest, JRMessage msg, long timeout) throws ClusterException {
		stamp(dest, msg);
		return channel.sendRequest(msg, timeout);
	}

	private void stamp(int dest, JRMessage msg) {
		msg.setTopic(topic);
		msg.setSource(getLocalMember().getID());
		msg.setDest(dest);
	}

	/** The ids (Integer) of the members of the current view. */
	public Set getMembersIdSet() {
		Set ids = new LinkedHashSet();
		for (Iterator it = getView().getMembers().iterator(); it.hasNext();)
			ids.add(Integer.valueOf(((JRMember) it.next()).getID()));
		return ids;
	}

	/** The member of that id in the current view, or null. */
	public JRMember getMemberByID(int id) {
		return (JRMember) getView().getMemberById(id);
	}

	public String toString() {
		return getClass().getName() + "[" + topic + "]";
	}
}
