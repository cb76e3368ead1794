package jet.server.db.core;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bind parameters of a where clause, bound in the order they were added.
 */
public class ParameterMetaInfo {
	private final List names = new ArrayList();
	private final List values = new ArrayList();
	private final List types = new ArrayList();

	public ParameterMetaInfo() {
	}

	public void add(String columnName, Object value, int sqlType) {
		names.add(columnName);
		values.add(value);
		types.add(Integer.valueOf(sqlType));
	}

	/** Binds the parameters from position start on; returns the next free position. */
	public int bind(PreparedStatement ps, int start) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			TableImpl.setValue(ps, start++, values.get(i), ((Integer) types.get(i)).intValue());
		}
		return start;
	}
}
