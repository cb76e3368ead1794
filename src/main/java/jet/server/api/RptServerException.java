package jet.server.api;

/**
 * A failure of a report-server call, as it is reported to its client.
 */
public class RptServerException extends Exception {
	private static final long serialVersionUID = 1L;

	/** An error whose text is the message of the code. */
	public RptServerException(int errorCode) {
		super(jet.JSvrResource.getMessage(String.valueOf(errorCode)));
	}

	public RptServerException(Throwable cause) {
		super(cause);
	}
}
