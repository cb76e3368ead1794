/*
 * Stand-in for java.security.acl.Acl, removed from the JDK in Java 14. Compiled into java.base with
 * --patch-module; only what the server's code calls.
 */
package java.security.acl;

import java.security.Principal;

public interface Acl {
    /** True when the principal holds the permission in this ACL. */
    boolean checkPermission(Principal principal, Permission permission);
}
