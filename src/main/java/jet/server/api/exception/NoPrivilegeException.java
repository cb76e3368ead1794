package jet.server.api.exception;

import java.text.MessageFormat;

import jet.JSvrResource;

/**
 * The user may not do what was asked.
 */
public class NoPrivilegeException extends Exception {
	private static final long serialVersionUID = 1L;

	/** An error whose text is the message of messageId with args in it. */
	public NoPrivilegeException(int messageId, String[] args, Throwable cause) {
		super(MessageFormat.format(JSvrResource.getMessage(String.valueOf(messageId)), (Object[]) args), cause);
	}
}
