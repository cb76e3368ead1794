/*
 * Declares how members exchange messages and requests, each addressed by the JRMessage itself or
 * by a list of member ids. Sends and casts do not wait for answers, while requests wait up to a
 * timeout.
 */
package jet.server.cluster.core;

import java.util.List;

import jet.server.api.cluster.ClusterException;

/**
 * Sends messages and requests to the members of the cluster. Destination lists hold member ids
 * (Integer).
 */
public interface Channel {
	void startup() throws ClusterException;

	void shutdown() throws ClusterException;

	/**
	 * Transceiver construction checks this and refuses a channel that has not started.
	 */
	boolean hasStarted();

	void sendMessage(JRMessage msg) throws ClusterException;

	void castMessage(JRMessage msg) throws ClusterException;

	void castMessage(List dests, JRMessage msg) throws ClusterException;

	Object sendRequest(JRMessage msg, long timeout) throws ClusterException;

	List castRequest(JRMessage msg, long timeout) throws ClusterException;

	List castRequest(List dests, JRMessage msg, long timeout) throws ClusterException;

	Object castRequestAndReturnFirstResult(List dests, JRMessage msg, boolean fastReturn, long timeout) throws ClusterException;
}
