/*
 * Stand-in for the data engine's JParameterCRD: the data of a stored query result, read back from
 * its stream as the column names and the rows (each an Object[] of the column values).
 */
package jet.dataservice.api;

import java.io.Serializable;
import java.util.Vector;

public class JParameterCRD implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] columnNames;
	private final Vector rows;

	public JParameterCRD(String[] columnNames, Vector rows) {
		this.columnNames = columnNames;
		this.rows = rows;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	/** The rows, each an Object[] in the order of the columns. */
	public Vector getRows() {
		return rows;
	}
}
