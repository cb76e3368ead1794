package jet.server.rmi.rpc;

import java.io.Serializable;

/**
 * One remote call: the name of the handler, its method and the arguments, with the parameter
 * types when the arguments alone do not tell them.
 */
public class RpcParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String handlerName;
	private final String methodName;
	private final Object[] args;
	private Class[] types;

	public RpcParam(String handlerName, String methodName, Object... args) {
		this.handlerName = handlerName;
		this.methodName = methodName;
		this.args = args == null ? new Object[0] : args;
	}

	/** The parameter types of the method to call. */
	public void setTypes(Class... paramTypes) {
		types = paramTypes;
	}

	public Class[] getTypes() {
		return types;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getArgs() {
		return args;
	}

	public String toString() {
		return handlerName + "." + methodName + "(" + args.length + " args)";
	}
}
