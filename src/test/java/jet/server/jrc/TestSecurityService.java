package jet.server.jrc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import jet.server.api.exception.NoSuchUserException;
import jet.server.intf.security.Group;
import jet.server.intf.security.Role;
import jet.server.intf.security.SecurityService;
import jet.server.intf.security.User;

/**
 * A realm of two users: "admin", an administrator, and "bob", in role "staff".
 */
public class TestSecurityService implements SecurityService {
	public User getUser(final String name) throws NoSuchUserException {
		if (!"admin".equals(name) && !"bob".equals(name)) {
			throw new NoSuchUserException(name);
		}
		return (User) Proxy.newProxyInstance(User.class.getClassLoader(), new Class[] { User.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getName") || m.getName().equals("toString")) {
							return name;
						}
						return m.getName().equals("hashCode") ? Integer.valueOf(name.hashCode())
								: m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
					}
				});
	}

	public boolean isAdminUser(String name) {
		return "admin".equals(name);
	}

	public Role getRole(String name) {
		return null;
	}

	public Group getGroup(String name) {
		return null;
	}

	public Vector getRolesNameByUser(String user) {
		return "bob".equals(user) ? new Vector(java.util.Arrays.asList("staff")) : new Vector();
	}

	public Vector getGroupsNameByUser(String user) {
		return new Vector();
	}

	public Vector getUsersNameByGroup(String group) {
		return new Vector();
	}

	public Vector getUsersNameByRole(String role) {
		return "staff".equals(role) ? new Vector(java.util.Arrays.asList("bob")) : new Vector();
	}

	public Vector getAllRolesName() {
		return new Vector(java.util.Arrays.asList("staff"));
	}

	public Vector getAllGroupsName() {
		return new Vector();
	}
}
