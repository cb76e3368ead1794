package jet;

/**
 * The engine's work was stopped before it ended.
 */
public class JRStopEngineException extends JException {
	private static final long serialVersionUID = 1L;

	public JRStopEngineException(String message) {
		super(message);
	}
}
