package jet;

/**
 * A failure of the server's or the engine's work, told with its text.
 */
public class JException extends Exception {
	private static final long serialVersionUID = 1L;

	public JException(String message) {
		super(message);
	}
}
