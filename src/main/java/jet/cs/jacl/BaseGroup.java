package jet.cs.jacl;

import java.security.Principal;

/**
 * A group as the access control lists name it.
 */
public interface BaseGroup extends Principal {
}
