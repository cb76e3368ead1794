/*
 * Joins this node to the cluster by pairing a JGroups channel, which supplies membership views,
 * with an RMI channel used for message transport, and routes traffic to per-topic Transceivers.
 * startup() starts RMI then JGroups, verifies the first view, seeds the member service and merges
 * the coordinator's history view. The instance is also a thread whose run() loop periodically
 * calls checkState() on each transceiver. View changes are applied under viewLock on separate
 * threads. One-way sends and inbound topic messages go through single-thread executors. shutdown()
 * stops everything and cleanup() makes the instance unusable.
 */
package jet.server.cluster.core;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jet.server.api.cluster.ClusterException;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.ClusterRuntimeException;
import jet.server.cluster.jgroups.JGroupsChannel;
import jet.server.cluster.rmi.JRMIChannel;
import jet.server.jrc.JRMember;
import jet.server.log.ServiceLogger;

public class JRChannel extends Thread implements Channel,
                                                MessageReceiver,
                                                MembershipListener {

    private JRMember localMember;
    /**
     * Topic to Transceiver. Iteration by the run loop and view handling can proceed while
     * transceivers are registered or removed.
     */
    private ConcurrentMap transceivers;
    private JRMemberService memberService;
    private JGroupsChannel groupChannel;
    private JRMIChannel rmiChannel;
    private CoreTransceiver coreTransceiver;

    /**
     * One hour between routine state checks; DELAY_STEP (10 s) staggers the early check that
     * follows a merge view.
     */
    private static final long CHECK_INTERVAL = 3600 * 1000;
    private static final long DELAY_STEP = 10000;

    /**
     * Held around view handling and around each checkState call, so a transceiver is never checked
     * while a new view is being applied.
     */
    private final Object viewLock = new Object();
    /**
     * started gates sends and received traffic, stopping ends the run loop and turns away views,
     * and destroyed is set by cleanup(). They are volatile because the executor, view and run
     * threads read them.
     */
    private volatile boolean started = false;
    private volatile boolean stopping = false;
    private volatile boolean destroyed = false;
    
    /**
     * Each executor has one thread, so queued sends leave in submission order and inbound topic
     * messages are handled one at a time in arrival order.
     */
    private ExecutorService outboundExecutor;
    private ExecutorService inboundExecutor;

    /**
     * Only wires the parts together; nothing connects until startup().
     */
    JRChannel(){
        this.localMember = ClusterEnv.getMember();
        this.transceivers = new ConcurrentSkipListMap();

        this.memberService = new JRMemberService(localMember, this);
        this.groupChannel = new JGroupsChannel(localMember, this, this);
        this.rmiChannel = new JRMIChannel(localMember, this, this, memberService);

        this.coreTransceiver = new CoreTransceiver(this);
    }

    /**
     * Returns true, so the request paths below call RMI or the transceiver directly on the calling
     * thread.
     */
    private boolean isSynchronous(){
        return true;
    }
    
    public boolean hasStarted(){
        return started;
    }

    private boolean isDestroyed(){
        return destroyed;
    }

    private boolean isStopping(){
        return stopping;
    }

    private void checkNotDestroyed() throws ClusterRuntimeException{
        if(isDestroyed()){
            throw new ClusterRuntimeException("JRChannel:: illegal access, channel was destroied.");
        }
    }

    private void checkStarted() throws ClusterRuntimeException{
        if(!hasStarted()){
            throw new ClusterRuntimeException("JRChannel:: illegal access, channel not started.");
        }
    }

    public void startup() throws ClusterException{
        checkNotDestroyed();
        
        // A channel starts once; after a shutdown it is destroyed, so ClusterServer creates a new
        // one.
        if(hasStarted()){
            throw new ClusterException("JRChannel:: illegal access, channel has started.");
        }
        
        this.setName("JRChannelThread");

        // Daemon threads, so pending outbound work does not keep the JVM alive.
        this.outboundExecutor = Executors.newSingleThreadExecutor(
        		new ThreadFactory(){
                    private ThreadFactory defaultFactory = Executors.defaultThreadFactory();

                    public Thread newThread(Runnable r) {
                        Thread thread = defaultFactory.newThread(r);
                        thread.setName("JRChannel-out-" + thread.getName());
                        thread.setDaemon(true);
                        return thread;
                    }
                }
        );
        
        this.inboundExecutor = Executors.newSingleThreadExecutor(
        		new ThreadFactory(){
        			private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
                    public Thread newThread(Runnable r) {
                        Thread thread = defaultFactory.newThread(r);
                        thread.setName("JRChannel-in-" + thread.getName());
                        thread.setDaemon(true);
                        return thread;
                    }
                }
        );
        
        //channels should be started orderly.
        //first rmi channel, then groupChannel.
        rmiChannel.startup();
        groupChannel.startup();

        // The initial view is the JGroups membership passed through RMI verification, with no
        // previous view and no suspects.
        JRView view = rmiChannel.verifyView(null, null, groupChannel.getView());
        
        memberService.setView(view);

        // Must be set before the history request, because sendRequest calls checkStarted().
        started = true;

        // Null when this node is coordinator or when the request failed; otherwise the
        // coordinator's view is merged into the local one.
        JRView historyView = coreTransceiver.getHistoryView();
        if(historyView != null){
            view.merge(historyView);
        }

        // Starts run(), the periodic check loop on this thread.
        start();
        
        ServiceLogger.logDebug(4650050, 4);


        // Listeners hear of the connection only after the view and the check thread are ready.
        memberService.connected(localMember);
    }

    public void shutdown() throws ClusterException{
        // An unstarted channel has nothing to stop; cleanup is not run, so it is not marked
        // destroyed.
        if(!hasStarted()) return;
        
        try {
            stopping = true;
            // wakes run() from its sleep, so the check thread ends now
            interrupt();
            // started is still true here, which castMessage requires. The notice is queued on the
            // outbound executor, and peers remove this member when it arrives.
            coreTransceiver.notifyShutdown();

            memberService.beforeShutdown();

            Iterator iter = transceivers.values().iterator();
            while(iter.hasNext()){
                Transceiver transceiver = (Transceiver)iter.next();
                transceiver.close();
            }

            // Cleared before the executors stop, so new sends and incoming messages fail
            // checkStarted.
            started = false;

            // A plain shutdown lets queued casts, including the shutdown notice, run for up to one
            // second.
            outboundExecutor.shutdown();

            try {
                outboundExecutor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                ServiceLogger.logError(e);
            }

            // Queued inbound work is discarded and running handlers are interrupted.
            inboundExecutor.shutdownNow();

            try {
                inboundExecutor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                ServiceLogger.logError(e);
            }

            // The transports stop in the reverse of their startup order.
            groupChannel.shutdown();
            rmiChannel.shutdown();
        } finally {
            //reset status no matter shutdown has been success or failed.
            started = false;
            memberService.afterShutdown();
            cleanup();

            ServiceLogger.logDebug(4650051, 4);
        }
    }

    /**
     * After this, every accessor that calls checkNotDestroyed throws ClusterRuntimeException, and
     * startup() is refused.
     */
    private void cleanup(){
        this.destroyed = true;

        this.transceivers.clear();
        this.memberService.clear();

        this.transceivers = null;
        this.localMember = null;
        this.memberService = null;
        this.groupChannel = null;
        this.rmiChannel = null;
        this.coreTransceiver = null;
    }

    CoreTransceiver getCoreTransceiver(){
        return coreTransceiver;
    }

    /**
     * Topics are unique: a second transceiver for a taken topic is logged and rejected with an
     * exception. On success the putIfAbsent result, null, is returned.
     */
    Transceiver registerTransceiver(Transceiver transceiver){
        checkNotDestroyed();

        Transceiver registered = (Transceiver)transceivers.putIfAbsent(transceiver.getTopic(), transceiver);
        if(registered != null){
            ServiceLogger.logError("JRChannel:: registerTransceiver(): attemp to replaced registed transceiver " + registered, 3);
            throw new ClusterRuntimeException("Attemp to replaced registed transceiver.");
        }
        return registered;
    }

    boolean unregisterTransceiver(Transceiver transceiver){
        checkNotDestroyed();
        return transceivers.remove(transceiver.getTopic()) != null;
    }

    public Transceiver getTransceiver(Topic topic){
        checkNotDestroyed();
        return (Transceiver)transceivers.get(topic);
    }

    public JRMember getLocalMember(){
        checkNotDestroyed();
        return localMember;
    }

    public JRMemberService getMemberService(){
        checkNotDestroyed();
        return memberService;
    }

    public void run(){
        ServiceLogger.logDebug("JRChannelThread:: start.");

        // The first check runs an hour after start unless a merge view interrupts the sleep.
        long delay = CHECK_INTERVAL; //wait a while before checking

        while(!isStopping()){
            try{
                // shutdown() interrupts this sleep, so the loop exits at once.
                Thread.sleep(delay);

                if(!isStopping()){
                    ServiceLogger.logDebug("JRChannel:: check transceiver state periodly: delay=" + delay);
                    for (Object t : transceivers.values())
					{
						Transceiver transceiver = (Transceiver) t;
						// Checked before each transceiver, so a shutdown during a long pass stops
						// it early.
						if (isStopping())
							break;
						synchronized (viewLock)
						{
							transceiver.checkState();
						}
					}
					// A completed pass returns to the hourly interval, replacing any staggered
					// delay.
					delay = CHECK_INTERVAL;
				}
            } catch(InterruptedException e){
                if(isStopping())
                    break;
                // Besides shutdown, handleView interrupts after a merge view to ask for an early
                // check.
                ServiceLogger.logDebug("JRChannel:: Interrupted by view accepted.");
                // Members are staggered by their position in the view, so they do not all check at
                // once: index 0 waits 1000 ms, 1 waits 11000 ms, 2 waits 21000 ms, and later
                // positions wait 60000 ms.
                int myPosition = memberService.getView().getMembers().indexOf(localMember);
                if(myPosition < 3){
                    delay = 1000 + myPosition * DELAY_STEP;
                } else {
                    delay = 60000;
                }
            } catch (Throwable e) {
                // Other errors are logged and the loop keeps its current delay.
                ServiceLogger.logError(e);
            }
        }

        ServiceLogger.logDebug("JRChannelThread:: stop.");
    }

    /**
     * Lets viewAccepted return at once while verification and notification happen on this thread;
     * errors are only logged.
     */
    class ViewHandlerThread extends Thread {
        private final JRView view;

        ViewHandlerThread(JRView view){
            this.view = view;
        }

        public void run(){
            try{
                handleView(view);
            }catch(Exception e){
                ServiceLogger.logError(e, 3);
            }
        }
    }

    void handleView(JRView view) throws ClusterException{
        // Views that arrive during or after shutdown are ignored.
        if(isDestroyed() || isStopping()) return;

        synchronized(viewLock){
            // Marked as not settled (updating) while the view is verified. Only the two early
            // returns set it back to settled here; setView() does on the normal path.
            memberService.setViewUpdating(false);
            
            JRView oldView = memberService.getJRView();

            JRView newView;
            Set suspects = memberService.getSuspectedMembers();
            try{
                // RMI verification returns the old view object itself when there is nothing new to
                // apply, which the identity check below relies on.
                newView = rmiChannel.verifyView(oldView, suspects, view);
            }catch(ClusterException e){
                ServiceLogger.logError(e);
                memberService.setViewUpdating(true);
                return;
            }
            
            if(newView == oldView){
                memberService.setViewUpdating(true);
                return;
            }
            
            memberService.setView(newView);
            // After a merge, a node with shared memory announces itself so that peers add it to
            // their shared-memory members.
            if(newView.isMergeView() && newView.hasSharedMemory()){
                this.coreTransceiver.notifyIamShareMemory();
            }

            Iterator iter = transceivers.values().iterator();
            while(iter.hasNext()){
                Transceiver transceiver = (Transceiver)iter.next();
                try{
                    ServiceLogger.logDebug("JRChannel:: notifyView: transceiver=" + transceiver);
                    // A failing transceiver is logged and skipped, so the rest still receive the
                    // view.
                    transceiver.viewAccepted(newView);
                }catch(Throwable e){
                    ServiceLogger.logError(e);
                }
            }

            // Member service listeners are told last, after every transceiver.
            memberService.viewAccepted(newView);

            // The incoming view, not the verified one, decides this. Waking run() makes the
            // transceivers be checked within seconds instead of an hour.
            if(view.isMergeView()){
                this.interrupt();
            }
        }
    }

    public void viewAccepted(final JRView view) {
    	if(!hasStarted())
    		return;
    	
		// Each view gets its own thread; viewLock makes them apply one at a time.
		new ViewHandlerThread(view).start();
    }

    public void suspect(JRMember member) {
    	if(!hasStarted())
    		return;
    }

    /**
     * Core messages are handled on the calling thread. Other topics are queued to the single
     * inbound thread, so the logged time covers only dispatch, not handling.
     */
    public void handleMessage(final JRMessage msg) {
        checkStarted();
        long start = System.currentTimeMillis();
        try{
            if(msg.getTopic() == Topic.CORE){
                coreTransceiver.handleMessage(msg);
                return;
            }

            // A message without a topic, or for an unregistered topic, is logged and dropped.
            final Transceiver t = msg.getTopic() == null ? null : (Transceiver)transceivers.get(msg.getTopic());
            if(t != null){
                inboundExecutor.submit(new Callable(){
                    public Object call() throws ClusterException {
                        t.handleMessage(msg);
                        return null;
                    }
                });
            } else {
                ServiceLogger.logError("JRChannel:: handleMessage(): There is not a transceiver to HANDLE the message: " + msg, 3);
            }
        }finally{
            
            
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650052, new Object[]{time, msg}, 7);
        }
    }

    /**
     * Core requests are answered by CoreTransceiver. Other requests run the transceiver's
     * handleRequest on the caller's thread, and its result becomes the reply. Unknown topics get
     * null.
     */
    public Serializable handleRequest(final JRMessage msg){
        checkStarted();
        long start = System.currentTimeMillis();

        try{
            if(msg.getTopic() == Topic.CORE){
                return coreTransceiver.handleRequest(msg);
            }

            final Transceiver t = msg.getTopic() == null ? null : (Transceiver)transceivers.get(msg.getTopic());

            if(t == null) {
                ServiceLogger.logError("JRChannel:: handleRequest(): There is not a transceiver to HANDLE the message: " + msg, 3);
                return null;
            }

            if(isSynchronous()){
                return t.handleRequest(msg);
            }

            try {
                Future f = inboundExecutor.submit(new Callable(){
                    public Serializable call() throws ClusterException {
                        return t.handleRequest(msg);
                    }
                });
                return (Serializable)f.get();
            } catch (InterruptedException e) {
                ServiceLogger.logError(e);
            } catch (ExecutionException e) {
                ServiceLogger.logError(e);
            }
            
            return null;
        } finally{
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650053, new Object[]{time, msg}, 7);
        }
    }

    /**
     * Point-to-point send queued to the outbound thread. It returns before delivery, so an RMI
     * error inside the task stays in the discarded Future and is not seen by the caller.
     */
    public void sendMessage(final JRMessage msg) throws ClusterException{
        checkStarted();

        // Skip messages addressed to myself.
        if (msg.getDest() == localMember.getID())
          return;

        // If coordinator want to send message to coordinator itself...
        if (msg.getDest() == -1){
            if(memberService.isCoordinator()){
                return;
            }
            // The caller's message is changed in place and now carries the coordinator's ID.
            msg.setDest(memberService.getCoordinator().getID());
        }
        
        long start = System.currentTimeMillis();
        try{
            outboundExecutor.submit(new Callable(){
                public Object call() throws ClusterException {
                    rmiChannel.sendMessage(msg);
                    return null;
                }
            });
        }finally{
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650054, new Object[]{time, msg}, 7);
        }
    }

    /**
     * Broadcast to the view, skipped when fewer than two members exist. The destination is forced
     * to -1 and the send is queued, so the call returns before delivery.
     */
    public void castMessage(final JRMessage msg) throws ClusterException{
        checkStarted();
        if(memberService.getView().size() < 2){
            return;
        }

        long start = System.currentTimeMillis();
        try{
            msg.setDest(-1);
            outboundExecutor.submit(new Callable(){
                public Object call() throws ClusterException {
                    rmiChannel.castMessage(msg);
                    return null;
                }
            });
        }finally {
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650055, new Object[]{time, -1, msg}, 7);
        }
    }

    public void castMessage(final List dests, final JRMessage msg) throws ClusterException{
        checkStarted();
        if(memberService.getView().size() < 2){
            return;
        }

        // Nothing is sent for no targets or a list holding only this node. A list naming this node
        // along with others is passed to RMI unchanged.
        if(dests == null || dests.size() == 0 || (dests.size() == 1 && dests.contains(localMember.getID()))){
            return;
        }

        long start = System.currentTimeMillis();
        try{
            msg.setDest(-1);
            outboundExecutor.submit(new Callable(){
                public Object call() throws ClusterException {
                    rmiChannel.castMessage(dests, msg);
                    return null;
                }
            });
        }finally {
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650055, new Object[]{time, dests, msg}, 7);
        }
    }

    /**
     * Blocking request to one member, or to the coordinator for -1; returns null when the target
     * is this node or when this coordinator targets itself. The call runs on the caller's thread,
     * and the timeout is handed to the RMI channel.
     */
    public Object sendRequest(final JRMessage msg, final long timeout) throws ClusterException{
        checkStarted();

        if (msg.getDest() == localMember.getID())
          return null;
        
        // If coordinator want to send request to coordinator itself...
        if (msg.getDest() == -1){
            if(memberService.isCoordinator()){
                return null;
            }
            msg.setDest(memberService.getCoordinator().getID());
        }
        
        long start = System.currentTimeMillis();
        Future future;

        try{
            if(isSynchronous()){
                return rmiChannel.sendRequest(msg, timeout);
            }

            future = outboundExecutor.submit(new Callable(){
                public Object call() throws ClusterException {
                    return rmiChannel.sendRequest(msg, timeout);
                }
            });

            if(timeout > 0)
                return future.get(timeout, TimeUnit.MILLISECONDS);
            else
                return future.get();
        } catch(InterruptedException e){
            throw new ClusterException(e);
        } catch(ExecutionException e){
            throw new ClusterException(e);
        } catch (TimeoutException e) {
            throw new ClusterException(e);
        }finally{
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650056, new Object[]{time, msg}, 7);
        }
    }

    /**
     * Collects replies from the other members; returns null, not an empty list, when the view has
     * fewer than two members.
     */
    public List castRequest(final JRMessage msg, final long timeout) throws ClusterException{
        checkStarted();

        if(memberService.getView().size() < 2){
            return null;
        }

        long start = System.currentTimeMillis();
        
        try{
            msg.setDest(-1);
            if(isSynchronous())
                return rmiChannel.castRequest(msg, timeout);

            Future future = outboundExecutor.submit(new Callable(){
                public List call() throws ClusterException {
                    return rmiChannel.castRequest(msg, timeout);
                }
            });

            if(timeout > 0)
                return (List)future.get(timeout, TimeUnit.MILLISECONDS);
            else
                return (List)future.get();
        } catch(InterruptedException e){
            throw new ClusterException(e);
        } catch(ExecutionException e){
            throw new ClusterException(e);
        } catch (TimeoutException e) {
            throw new ClusterException(e);
        }finally{
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650057, new Object[]{time, -1, msg}, 7);
        }
    }

    /**
     * Like the call above, but limited to dests; returns null for a null or empty list, or for a
     * list of just this node.
     */
    public List castRequest(final List dests, final JRMessage msg, final long timeout) throws ClusterException{
        checkStarted();

        if(memberService.getView().size() < 2){
            return null;
        }

        if(dests == null || dests.size() == 0 || (dests.size() == 1 && dests.contains(localMember.getID()))){
            return null;
        }

        long start = System.currentTimeMillis();
        try{
            msg.setDest(-1);
            if(isSynchronous())
                return rmiChannel.castRequest(dests, msg, timeout);

            Future future = outboundExecutor.submit(new Callable(){
                public List call() throws ClusterException {
                    return rmiChannel.castRequest(dests, msg, timeout);
                }
            });

            if(timeout > 0)
                return (List)future.get(timeout, TimeUnit.MILLISECONDS);
            else
                return (List)future.get();
        } catch(InterruptedException e){
            throw new ClusterException(e);
        } catch(ExecutionException e){
            throw new ClusterException(e);
        } catch (TimeoutException e) {
            throw new ClusterException(e);
        }finally{
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650057, new Object[]{time, dests, msg}, 7);
        }
    }

    /**
     * Hands fastReturn and timeout to the RMI channel, which produces the single result. The null
     * cases are the same as castRequest with dests.
     */
    public Object castRequestAndReturnFirstResult(final List dests, final JRMessage msg, final boolean fastReturn, final long timeout)
            throws ClusterException{
        checkStarted();

        if(memberService.getView().size() < 2){
            return null;
        }

        if(dests == null || dests.size() == 0 || (dests.size() == 1 && dests.contains(localMember.getID()))){
            return null;
        }

        long start = System.currentTimeMillis();
        try{
            msg.setDest(-1);
            if(isSynchronous())
                return rmiChannel.castRequestAndReturnFirstResult(dests, msg, fastReturn, timeout);

            Future future = outboundExecutor.submit(new Callable(){
                public Object call() throws ClusterException {
                    return rmiChannel.castRequestAndReturnFirstResult(dests, msg, fastReturn, timeout);
                }
            });

            if(timeout > 0)
                return future.get(timeout, TimeUnit.MILLISECONDS);
            else
                return future.get();
        } catch(InterruptedException e){
            throw new ClusterException(e);
        } catch(ExecutionException e){
            throw new ClusterException(e);
        } catch (TimeoutException e) {
            throw new ClusterException(e);
        }finally{
            long time = System.currentTimeMillis() - start;
            ServiceLogger.logDebug(6650057, new Object[]{time, dests, msg}, 7);
        }
    }
}
