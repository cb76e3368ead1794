package jet.server.schedule;

/**
 * Told when a launch has ended.
 */
public interface TerminationListener {
	/** source is the launch. */
	void terminated(Object source);
}
