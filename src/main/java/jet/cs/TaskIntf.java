package jet.cs;

/**
 * A task the server runs. The server makes it from the class named in the run's jrs.task_class
 * property, with a public constructor taking the run's Properties, or else a public no-arg one.
 */
public interface TaskIntf {
	/** The task's id. */
	String getId();

	/** The work of one run. */
	Runnable getRunnableObj();
}
