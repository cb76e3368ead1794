/*
 * Stand-in for the data engine's DataResultImpl: a query result over its stream. The stream holds,
 * in Java serialization, the column names (String[]), then each row (Object[]), then null.
 */
package jet.dataservice.impl;

import com.jinfonet.api.crd.DataResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Vector;

import jet.dataengine.api.DSException;
import jet.dataservice.api.JParameterCRD;

public class DataResultImpl implements DataResult {
	private final InputStream in;
	private final int type;

	public DataResultImpl(InputStream in, int type) throws IOException {
		this.in = in;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public InputStream getStream() {
		return in;
	}

	/** Reads the whole stream into its columns and rows, and closes it. */
	public JParameterCRD getParameterCRD() throws IOException, DSException {
		ObjectInputStream ois = new ObjectInputStream(in);
		try {
			String[] columns = (String[]) ois.readObject();
			Vector rows = new Vector();
			Object row;
			while ((row = ois.readObject()) != null)
				rows.addElement(row);
			return new JParameterCRD(columns, rows);
		} catch (ClassNotFoundException e) {
			throw new DSException("not a query result: " + e.getMessage());
		} catch (ClassCastException e) {
			throw new DSException("not a query result: " + e.getMessage());
		} finally {
			ois.close();
		}
	}

	public String toString() {
		return "[DataResultImpl type=" + type + "]";
	}
}
