package jet.cs.jacl;

import java.security.Principal;

/**
 * A user as the access control lists name it.
 */
public interface BaseUser extends Principal {
}
