/*
 * Handles cluster-core traffic on Topic.CORE for one JRChannel: shutdown notices, pending-report
 * counts, shared-memory announcements, and requests for the pending-report map and the history
 * view. Outgoing notices go through the channel with destination -1. Incoming messages and
 * requests arrive from JRChannel.handleMessage and handleRequest and are dispatched by flag. The
 * pendingReports map, keyed by member ID, holds both local counts and counts received from peers,
 * and the whole map is returned to requesters.
 */
package jet.server.cluster.core;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jet.server.api.cluster.ClusterException;
import jet.server.jrc.JRMember;
import jet.server.log.ServiceLogger;

/**
 * Transceiver dealing with clustering core messages. 
 *
 */
class CoreTransceiver {
    /**
     * Flag values carried in JRMessage and switched on below; flags 3 and 4 are answered only in
     * handleRequest, the others only in handleMessage.
     */
    private final int MSG_SHUTDOWN = 1;
    private final int MSG_PENDING_REPORTS = 2;
    private final int MSG_REQUEST_PENDING_REPORTS = 3;
    private final int MSG_REQUEST_HISTORY_VIEW = 4;
    private final int MSG_SHARE_MEMORY = 5;

    private JRChannel channel;
    
    /**
     * Member ID to last known pending-report count as Integer, filled by local notifications, peer
     * casts and the coordinator's reply.
     */
    private ConcurrentHashMap pendingReports = new ConcurrentHashMap();
    /**
     * Becomes true once the map is seeded, either because this node is coordinator or because a
     * reply arrived; a failed request leaves it false so the next call asks again.
     */
    private boolean pendingReportsLoaded = false;

    public CoreTransceiver(JRChannel channel){
        this.channel = channel;
    }

    public void notifyShutdown() throws ClusterException{
        JRMessage msg = new JRMessage(MSG_SHUTDOWN, null);
        msg.setTopic(Topic.CORE);
        msg.setSource(channel.getLocalMember().getID());
        msg.setDest(-1);
        channel.castMessage(msg);
    }

    public void notifyPenddingReportsChanged(List dest, int pendingReports) throws ClusterException{
        int source = channel.getLocalMember().getID();
        // When the count is unchanged from the stored value, nothing is cast, so repeated calls
        // with the same number send no messages. It is stored once cast, so a failed cast is
        // tried again by the next call.
        Integer storedPending = (Integer)this.pendingReports.get(source);

        if(storedPending != null && storedPending.intValue() == pendingReports){
            return;  //do not need cast message
        }

        JRMessage msg = new JRMessage(MSG_PENDING_REPORTS, pendingReports);
        msg.setTopic(Topic.CORE);
        msg.setSource(source);
        msg.setDest(-1);

        channel.castMessage(dest, msg);
        this.pendingReports.put(source, pendingReports);
    }

    public void handleMessage(JRMessage msg){
        switch (msg.getFlag()) {
            case MSG_SHUTDOWN:
                // A peer that announced its shutdown is removed from the member service as soon as
                // its notice arrives.
                channel.getMemberService().removeMember(msg.getSource());
                break;
            case MSG_PENDING_REPORTS:
                // Kept in the shared map so this node can hand it on, and copied into the member
                // service's per-member count.
                pendingReports.put(msg.getSource(), (Integer)msg.getObject());
                channel.getMemberService().setPendingReports(msg.getSource(), ((Integer)msg.getObject()).intValue());
                break;
            case MSG_SHARE_MEMORY:
                channel.getMemberService().getJRView().addSharedMemoryMember((JRMember)msg.getObject());
                break;
        }
    }

    public Serializable handleRequest(JRMessage msg){
        switch (msg.getFlag()) {
            case MSG_REQUEST_PENDING_REPORTS:
                // only coordinator will response this request.
                return pendingReports;
            case MSG_REQUEST_HISTORY_VIEW:
                // The member service's current view is returned so the requester can merge it into
                // its own.
                return channel.getMemberService().getJRView();
        }

        // Unknown flags yield null, which the channel passes back as the reply.
        return null;
    }

    public Map getPenddingReportsMap(){
        if(pendingReportsLoaded)
            return pendingReports;

        // The coordinator is the node others ask, so its own map counts as complete without any
        // request.
        if(channel.getMemberService().isCoordinator()){
            pendingReportsLoaded = true;
            return pendingReports;
        }

        JRMessage msg = new JRMessage(MSG_REQUEST_PENDING_REPORTS, null);
        msg.setTopic(Topic.CORE);
        msg.setSource(channel.getLocalMember().getID());
        // JRChannel.sendRequest rewrites -1 to the coordinator's ID.
        msg.setDest(-1);

        try {
            Map pendings = (Map)channel.sendRequest(msg, 0L);
            pendingReportsLoaded = true;
            // Merged rather than swapped in: entries with the same member ID are overwritten by
            // the coordinator's values, and other local entries stay.
            if(pendings != null)
                pendingReports.putAll(pendings);
        } catch (ClusterException e) {
            ServiceLogger.logError(e);
        }

        return pendingReports;
    }

    /**
     * Returns null when this node is coordinator, because sendRequest returns null then, and also
     * when the request fails.
     */
    public JRView getHistoryView(){
        JRMessage msg = new JRMessage(MSG_REQUEST_HISTORY_VIEW, null);
        msg.setTopic(Topic.CORE);
        msg.setSource(channel.getLocalMember().getID());
        msg.setDest(-1);
        JRView historyView = null;
        try {
            historyView = (JRView)channel.sendRequest(msg, 0L);
        } catch (ClusterException e) {
            ServiceLogger.logError(e);
        }
        return historyView;
    }

    public void notifyIamShareMemory() {
        // The local member object itself is sent; receivers add it to their view's shared-memory
        // members.
        JRMessage msg = new JRMessage(MSG_SHARE_MEMORY, channel.getLocalMember());
        msg.setTopic(Topic.CORE);
        msg.setSource(channel.getLocalMember().getID());
        msg.setDest(-1);
        try {            
            channel.castMessage(msg);            
        } catch (ClusterException e) {
            ServiceLogger.logError(e);
        }    }
}
