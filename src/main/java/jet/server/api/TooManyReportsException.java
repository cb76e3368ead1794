package jet.server.api;

import java.text.MessageFormat;

/**
 * No server can take another report now.
 */
public class TooManyReportsException extends RptServerException {
	private static final long serialVersionUID = 1L;

	private String[] args;

	/** The text of msgId, filled with args. */
	public TooManyReportsException(int msgId, String[] args, Throwable cause) {
		super(msgId);
		this.args = args;
		if (cause != null)
			initCause(cause);
	}

	public String getMessage() {
		String msg = super.getMessage();
		return args == null || msg == null ? msg : MessageFormat.format(msg, (Object[]) args);
	}
}
