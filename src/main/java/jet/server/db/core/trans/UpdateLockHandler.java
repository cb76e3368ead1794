/*
 * Takes a lock by setting the lock column to its own value on the row whose column equals the key,
 * which locks that row in the caller's transaction without changing its data.
 */
package jet.server.db.core.trans;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * <br>通过对更新表的来进行锁定
 * <br>特点:
 * <br>1.适应以事物执行时锁定的更新查询
 * <br>2.操作之后要及时提交事务, 最好读写是在同一个事务中
 * 
 */
class UpdateLockHandler extends AbstractLockHandler {
	private String updateSql;
	private LockTableIntf lockTableInfo;
	
	protected UpdateLockHandler(LockTableIntf lockTableInfo) {
		super(lockTableInfo);
		this.lockTableInfo = lockTableInfo;
		
		StringBuilder sb = new StringBuilder();
		//sql
		sb.append("UPDATE ").append(lockTableInfo.getTableName())
			.append(" SET ").append(lockTableInfo.getColumnName()).append("=").append(lockTableInfo.getColumnName())
			.append(" WHERE ").append(lockTableInfo.getColumnName()).append("=?") ;
		this.updateSql = sb.toString();
	}

	protected void execObtainLock(Connection conn, String key) throws LockException {
		PreparedStatement stmt = null;
		try {
			// When no row matches, the transaction is rolled back, addLock is called for the key
			// and the update is retried. It runs at most four times (i from 0 to 3), and every
			// error is rethrown as a LockException naming the handler and the key.
			for(int i = 0 ; ; i++){
				stmt = conn.prepareStatement(updateSql);
				stmt.setString(1, key);
				int cnt = stmt.executeUpdate();
				if(cnt>0){
					break;
				}
				closeStatement(stmt);
				conn.rollback();
				//not exists such key
				super.addLock(conn, key, lockTableInfo);
				if(i>=3){
					throw new LockException( "not exists such lock" );
				}
			}
		} catch (Exception e) {
			throw new LockException(getHandlerDesc() + " obtain lock '" + key +"' failed: " + e.getMessage(), e);
		} finally {
			closeStatement(stmt);
		}
	}

	public boolean requiresConnection() {
		return true;
	}
}
