package jet.server.jrc.security;

import java.io.Serializable;
import java.security.acl.Permission;

import jet.cs.jacl.JAclEntry;

/**
 * Turns permission codes and privilege names into the Permission objects of ACL entries. A
 * permission code holds the bits of JSPermissionImpl; a privilege code the bits of the
 * privileges below.
 */
public class PermissionUtil {
	/** May schedule tasks. */
	public static final Privilege SCHEDULE = new Privilege("SCHEDULE", 1);
	/** May publish resources. */
	public static final Privilege PUBLISH = new Privilege("PUBLISH", 2);
	/** May run ad hoc reports. */
	public static final Privilege ADHOC = new Privilege("ADHOC", 4);

	private static final Privilege[] PRIVILEGES = { SCHEDULE, PUBLISH, ADHOC };

	private PermissionUtil() {
	}

	/** Adds the permissions whose bits are set in the code; returns the entry. */
	public static JAclEntry addPermissionToAclEntry(JAclEntry entry, int permissionCode) {
		for (int i = 0; i < JSPermissionImpl.ALL.length; i++)
			if ((permissionCode & JSPermissionImpl.ALL[i].getBit()) != 0)
				entry.addPermission(JSPermissionImpl.ALL[i]);
		return entry;
	}

	/** Adds the privileges whose bits are set in the code; returns the entry. */
	public static JAclEntry addPrivilegeToAclEntry(JAclEntry entry, int privilegeCode) {
		for (int i = 0; i < PRIVILEGES.length; i++)
			if ((privilegeCode & PRIVILEGES[i].bit) != 0)
				entry.addPermission(PRIVILEGES[i]);
		return entry;
	}

	/** The bits of the named privileges, names in any case; unknown names add nothing. */
	public static int getPrivilegesCodeFromPrivilegeNames(String[] names) {
		int code = 0;
		for (int i = 0; names != null && i < names.length; i++)
			for (int j = 0; j < PRIVILEGES.length; j++)
				if (PRIVILEGES[j].name.equalsIgnoreCase(names[i]))
					code |= PRIVILEGES[j].bit;
		return code;
	}

	/**
	 * A realm-wide privilege, held in the realm's extend ACL.
	 */
	public static final class Privilege implements Permission, Serializable {
		private static final long serialVersionUID = 1L;

		private final String name;
		private final int bit;

		private Privilege(String name, int bit) {
			this.name = name;
			this.bit = bit;
		}

		public boolean equals(Object o) {
			return o instanceof Privilege && ((Privilege) o).bit == bit;
		}

		public int hashCode() {
			return bit;
		}

		public String toString() {
			return name;
		}
	}
}
