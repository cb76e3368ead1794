package jet.server.schedule;

/**
 * Something the scheduler launches: it runs once per run() call.
 */
public interface Launchable extends Runnable {
}
