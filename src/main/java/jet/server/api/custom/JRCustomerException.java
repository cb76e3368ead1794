package jet.server.api.custom;

/**
 * The error a custom or built-in security provider reports when it cannot answer.
 */
public class JRCustomerException extends Exception {
	private static final long serialVersionUID = 1L;

	public JRCustomerException(String message) {
		super(message);
	}

	public JRCustomerException(Throwable cause) {
		super(cause);
	}
}
