/*
 * Stand-in for the report engine's JetUUniverse: a loaded catalog. The catalog file is a
 * properties file naming its data sources by their JDBC settings and their queries by SQL:
 *   datasource.<ds>.driver, datasource.<ds>.url, datasource.<ds>.user, datasource.<ds>.password
 *   query.<ds>.<query>=<SQL, with ? for each parameter>
 *   query.<ds>.<query>.params=<the parameter names for the ?s, in order, comma separated>
 * Names hold no dots.
 */
package jet.universe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JetUUniverse {
	private Properties props;

	public JetUUniverse(File catalogFile) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(catalogFile);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		props = p;
	}

	/** The JDBC setting (driver, url, user or password) of the data source, or null. */
	public String getDataSourceSetting(String dataSource, String name) {
		return props.getProperty("datasource." + dataSource + "." + name);
	}

	public boolean hasDataSource(String dataSource) {
		return getDataSourceSetting(dataSource, "url") != null;
	}

	/** The SQL of the query of that data source, or null. */
	public String getQuerySQL(String dataSource, String queryName) {
		return props.getProperty("query." + dataSource + "." + queryName);
	}

	/** The parameter names the query binds to its ?s, in order. */
	public String[] getQueryParameters(String dataSource, String queryName) {
		String list = props.getProperty("query." + dataSource + "." + queryName + ".params", "").trim();
		if (list.length() == 0)
			return new String[0];
		String[] names = list.split(",");
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].trim();
		return names;
	}

	/** Releases the catalog. */
	public void free() {
		props = new Properties();
	}
}
