package jet.server.db.core.trans;

/**
 * The lock table: one key column, one row a lock name.
 */
public interface LockTableIntf {
	public String getTableName();

	public String getColumnName();
}
