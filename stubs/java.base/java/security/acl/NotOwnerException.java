/*
 * Stand-in for java.security.acl.NotOwnerException, removed from the JDK in Java 14. Compiled into
 * java.base with --patch-module; only what the server's code calls.
 */
package java.security.acl;

public class NotOwnerException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotOwnerException() {
    }
}
