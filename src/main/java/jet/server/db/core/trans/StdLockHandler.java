package jet.server.db.core.trans;

/**
 * The cluster default: the lock of this JVM and the update of the key's row in the lock table.
 */
public class StdLockHandler extends UpdateLockHandler {

	public StdLockHandler(LockTableIntf t) {
		super(t);
	}
}
