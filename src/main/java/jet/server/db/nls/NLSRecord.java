package jet.server.db.nls;

import java.io.Serializable;

/**
 * A global NLS record: a TextNLSRecord or a FontNLSRecord.
 */
public interface NLSRecord extends Serializable {
}
