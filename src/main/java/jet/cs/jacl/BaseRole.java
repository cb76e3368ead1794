package jet.cs.jacl;

import java.security.Principal;

/**
 * A role as the access control lists name it.
 */
public interface BaseRole extends Principal {
}
