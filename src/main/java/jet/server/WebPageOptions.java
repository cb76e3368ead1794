package jet.server;

/**
 * The settings of the server's web pages.
 */
public class WebPageOptions {
	/** How the values of a parameter given several times are joined: ";", "&nbsp;", ",", ":", "\"" or "{}". */
	public String getMultipleParameterValuesDelimiter() {
		return ServerEnv.getMultipleParameterValuesDelimiter();
	}
}
