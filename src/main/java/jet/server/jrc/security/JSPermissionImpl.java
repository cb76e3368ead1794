package jet.server.jrc.security;

import java.io.Serializable;
import java.security.acl.Permission;

/**
 * A permission on a resource. Each permission is one bit of a permission code, as the security
 * providers store it.
 */
public class JSPermissionImpl implements Permission, Serializable {
	private static final long serialVersionUID = 1L;

	public static final JSPermissionImpl READ = new JSPermissionImpl("READ", 1);
	public static final JSPermissionImpl WRITE = new JSPermissionImpl("WRITE", 2);
	public static final JSPermissionImpl EXECUTE = new JSPermissionImpl("EXECUTE", 4);
	public static final JSPermissionImpl DELETE = new JSPermissionImpl("DELETE", 8);

	/** All permissions, in bit order. */
	public static final JSPermissionImpl[] ALL = { READ, WRITE, EXECUTE, DELETE };

	private final String name;
	private final int bit;

	private JSPermissionImpl(String name, int bit) {
		this.name = name;
		this.bit = bit;
	}

	/** The permission's bit in a permission code. */
	public int getBit() {
		return bit;
	}

	public boolean equals(Object o) {
		return o instanceof JSPermissionImpl && ((JSPermissionImpl) o).bit == bit;
	}

	public int hashCode() {
		return bit;
	}

	public String toString() {
		return name;
	}
}
