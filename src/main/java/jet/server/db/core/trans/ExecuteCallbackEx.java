package jet.server.db.core.trans;

/**
 * The work done under a lock, without a connection.
 */
public interface ExecuteCallbackEx {
	public Object execute() throws Exception;
}
