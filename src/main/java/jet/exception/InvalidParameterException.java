package jet.exception;

import jet.JException;

/**
 * A parameter value is missing or does not fit its parameter.
 */
public class InvalidParameterException extends JException {
	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
