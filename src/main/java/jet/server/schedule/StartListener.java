package jet.server.schedule;

/**
 * Told when a launch starts, before its task runs.
 */
public interface StartListener {
	/** source is the launch. A runtime exception here stops the launch's task from running. */
	void started(Object source);
}
