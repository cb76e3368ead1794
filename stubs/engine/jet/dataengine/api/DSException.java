/*
 * Stand-in for the data engine's DSException: a data source or query failure of the engine, told
 * with its text.
 */
package jet.dataengine.api;

import jet.JException;

public class DSException extends JException {
	private static final long serialVersionUID = 1L;

	public DSException(String message) {
		super(message);
	}
}
