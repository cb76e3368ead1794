package jet.server.api.db;

import java.sql.Types;

/**
 * Column types, the java.sql.Types values.
 */
public final class JDBCType {
	public static final int VARCHAR = Types.VARCHAR;
	public static final int INTEGER = Types.INTEGER;
	public static final int BIT = Types.BIT;
	public static final int BIGINT = Types.BIGINT;
	public static final int TINYINT = Types.TINYINT;
	/** Bytes of any length. */
	public static final int LONGVARBINARY = Types.LONGVARBINARY;

	private JDBCType() {
	}
}
