package jet.server.rmi.rpc;

/**
 * Calls the handlers registered on one member.
 */
public interface RpcDispatcher {
	/**
	 * Calls the method of the handler the param names, on the member, and returns its result
	 * (boxed for a primitive). An exception of the method reaches the caller as it was thrown.
	 */
	Object call(RpcParam param) throws Exception;
}
