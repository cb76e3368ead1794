package jet.server.cluster.core;

import java.io.Serializable;

/**
 * Takes the messages and requests that arrive from other members.
 */
public interface MessageReceiver {
	void handleMessage(JRMessage msg);

	/** The answer to the request, sent back to its source. */
	Serializable handleRequest(JRMessage msg);
}
