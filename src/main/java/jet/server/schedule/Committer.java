package jet.server.schedule;

/**
 * Saves pending changes when CommitRunner finds them due.
 */
public interface Committer {
	/** Saves the pending changes; a throw leaves them pending. */
	void commit() throws Exception;
}
