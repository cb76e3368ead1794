/*
 * Stand-in for the report engine's JDebug: debug output. WARNING writes one line to the error
 * stream.
 */
package guitools.toolkit;

public class JDebug {
	private JDebug() {
	}

	public static void WARNING(Throwable t) {
		System.err.println("WARNING: " + t);
	}
}
