/*
 * Stand-in for java.security.acl.Permission, removed from the JDK in Java 14. Compiled into java.base
 * with --patch-module; only what the server's code calls.
 */
package java.security.acl;

public interface Permission {
    boolean equals(Object another);

    String toString();
}
