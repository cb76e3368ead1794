package jet.server.db.core.trans;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * As UpdateLockHandler, with the row lock asked for by the ROWLOCK and UPDLOCK table hints of the
 * DBSQLServerdb dialect, so the update locks the key's row only.
 */
public class MSSQLDbLockHandler extends AbstractLockHandler {
	private final String updateSql;

	public MSSQLDbLockHandler(LockTableIntf t) {
		super(t);
		String col = t.getColumnName();
		updateSql = "UPDATE " + t.getTableName() + " WITH (ROWLOCK, UPDLOCK) SET " + col + "=" + col + " WHERE "
				+ col + "=?";
	}

	protected void execObtainLock(Connection conn, String key) throws LockException {
		PreparedStatement stmt = null;
		try {
			for (int i = 0;; i++) {
				stmt = conn.prepareStatement(updateSql);
				stmt.setString(1, key);
				if (stmt.executeUpdate() > 0) {
					break;
				}
				closeStatement(stmt);
				conn.rollback();
				addLock(conn, key, lockTable);
				if (i >= 3) {
					throw new LockException("not exists such lock");
				}
			}
		} catch (Exception e) {
			throw new LockException(getHandlerDesc() + " obtain lock '" + key + "' failed: " + e.getMessage(), e);
		} finally {
			closeStatement(stmt);
		}
	}

	public boolean requiresConnection() {
		return true;
	}
}
