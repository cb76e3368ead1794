package jet.cs;

import java.util.Properties;

/**
 * A user's own task, made by the server like any TaskIntf. Its definition can be written to
 * Properties, as the server does in the .act file of a running task.
 */
public interface CustomTaskIntf extends TaskIntf {
	/** Writes the task's definition into props. */
	void toProperties(Properties props) throws Exception;
}
