package jet.server.jrc.security.custom;

/**
 * Names of ACLs and permission codes as the security providers give them.
 */
public class SecurityUtil {
	private SecurityUtil() {
	}

	/** The name of a resource's ACL, also its key in the security cache. */
	public static String createAclName(String resourcePath, int type) {
		return "JAcl{" + type + ":" + resourcePath + "}";
	}

	/** The permission code a provider gives as text; NumberFormatException when it is not one. */
	public static int getPermissionCodeFromString(String code) {
		if (code == null)
			throw new NumberFormatException("null");
		return Integer.parseInt(code.trim());
	}
}
