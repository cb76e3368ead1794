package jet.server.db.core.trans;

import java.sql.Connection;

/**
 * Only the lock of this JVM; not cluster-safe.
 */
public class SimpleLockHandler extends AbstractLockHandler {

	public SimpleLockHandler(LockTableIntf t) {
		super(t);
	}

	protected void execObtainLock(Connection conn, String key) throws LockException {
	}
}
