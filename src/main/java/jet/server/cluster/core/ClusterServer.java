/*
 * Holds a single lazily created JRChannel in a static field and exposes startup, shutdown and
 * lookups over it. startup() initialises the cluster environment and starts the channel. It then
 * builds the remote object locator on the member service and registers it as a member listener.
 * Any failure is logged, tears the channel down and is rethrown as a ClusterException. shutdown()
 * nulls the field, so the next call creates a fresh channel.
 */
package jet.server.cluster.core;

import jet.server.api.cluster.ClusterException;
import jet.server.cluster.ClusterEnv;
import jet.server.cluster.ClusterRemoteObjectLocator;
import jet.server.log.ServiceLogger;

public class ClusterServer {
	
	private static JRChannel channel;
	

	static JRChannel getChannel(){
		if( channel==null ){
			channel = new JRChannel();
		}
		return channel;
	}
	
    public static void startup() throws ClusterException{   	
        try {
        	ClusterEnv.init();
        	getChannel().startup();
            //build up the RemoteObjectLocator after the JRChannel is started.
            ClusterRemoteObjectLocator.initInstance(getMemberService());
            //add listener
            getMemberService().addMemberListener(ClusterRemoteObjectLocator.getInstance());           
        }catch(ClusterException e){
        	ServiceLogger.logError(e);
        	// Tearing down here means a retried startup() builds a new JRChannel rather than
        	// reusing this one.
        	shutdown();
        	
        	throw e;
        }catch(Throwable e){
        	ServiceLogger.logError(e);
        	shutdown();
        	
        	throw new ClusterException(e);
        }
    }
    
    public static void shutdown(){
    	if( channel==null )
    		return;
    	
        try {
        	channel.shutdown();
        }catch(ClusterException e){
        	ServiceLogger.logError(e);
        }finally{
        	// Cleared even when shutdown throws. A started channel marks itself destroyed in its
        	// own finally block and refuses a second startup().
        	channel = null;
        }
    }

    public static MemberService getMemberService(){
        return getChannel().getMemberService();
    }

    public static Transceiver getTransceiver(Topic topic){
        return getChannel().getTransceiver(topic);    	
    }
}
