package jet.server.db.core.trans;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The work done in a transaction on the connection given.
 */
public interface ExecuteCallback {
	public Object execute(Connection conn) throws SQLException;
}
