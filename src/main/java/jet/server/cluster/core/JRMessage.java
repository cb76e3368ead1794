package jet.server.cluster.core;

import java.io.Serializable;

/**
 * A message or request between members: its topic, its flag (what it asks), its payload, and the
 * ids of the source and destination members (-1 for all members or the coordinator).
 */
public class JRMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int flag;
	private final Object object;
	private Topic topic;
	private int source = -1;
	private int dest = -1;

	public JRMessage(int flag, Object object) {
		this.flag = flag;
		this.object = object;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int memberId) {
		this.source = memberId;
	}

	public int getDest() {
		return dest;
	}

	public void setDest(int memberId) {
		this.dest = memberId;
	}

	public int getFlag() {
		return flag;
	}

	/** The payload. */
	public Object getObject() {
		return object;
	}

	public String toString() {
		return "JRMessage[" + topic + " flag=" + flag + " " + source + "->" + dest + "]";
	}
}
