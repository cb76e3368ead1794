/*
 * Stand-in for the data engine's JAutoCacheKey: the key of an automatically cached query result,
 * made of the catalog, the data source, the query and its parameter values.
 */
package jet.dataservice.api.autocachekey;

import com.jinfonet.api.crd.QueryInformation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JAutoCacheKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String catalog;
	private final String dataSource;
	private final String queryName;
	private final Map paramValues;

	public JAutoCacheKey(QueryInformation q) {
		this.catalog = String.valueOf(q.getCatalogKey());
		this.dataSource = q.getDataSource();
		this.queryName = q.getQueryName();
		this.paramValues = q.getParamValues() == null ? new HashMap() : new HashMap(q.getParamValues());
	}

	public boolean equals(Object o) {
		if (!(o instanceof JAutoCacheKey))
			return false;
		JAutoCacheKey k = (JAutoCacheKey) o;
		return catalog.equals(k.catalog) && String.valueOf(dataSource).equals(String.valueOf(k.dataSource))
				&& String.valueOf(queryName).equals(String.valueOf(k.queryName)) && paramValues.equals(k.paramValues);
	}

	public int hashCode() {
		return (catalog + "/" + dataSource + "/" + queryName).hashCode() * 37 + paramValues.hashCode();
	}

	public String toString() {
		return catalog + "/" + dataSource + "/" + queryName + paramValues;
	}
}
