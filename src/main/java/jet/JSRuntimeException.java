package jet;

/**
 * An unchecked server error, made from a message id, a message or a cause.
 */
public class JSRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private int msgId = -1;

	public JSRuntimeException(int msgId) {
		super("[" + msgId + "]");
		this.msgId = msgId;
	}

	public JSRuntimeException(String message) {
		super(message);
	}

	public JSRuntimeException(Throwable cause) {
		super(cause);
	}

	/** The id of the message, or -1 when the exception was made from a text or a cause. */
	public int getMsgId() {
		return msgId;
	}
}
