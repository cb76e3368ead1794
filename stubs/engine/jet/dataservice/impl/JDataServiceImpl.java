/*
 * Stand-in for the data engine's JDataService implementation: runs a catalog query over JDBC. The
 * data source's settings come from the catalog; a user, password or JDBC URL that the query
 * carries at run time replaces the catalog's. The parameters named by the query are bound to its
 * ?s, and the rows are written to the result's stream in the form DataResultImpl reads.
 */
package jet.dataservice.impl;

import com.jinfonet.api.crd.DataResult;
import com.jinfonet.api.crd.QueryInformation;
import com.jinfonet.api.objectmanager.CatalogKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import jet.JException;
import jet.JRStopEngineException;
import jet.dataengine.api.DSException;
import jet.dataservice.api.JDataService;
import jet.exception.InvalidParameterException;
import jet.universe.JetUUniverse;

public class JDataServiceImpl implements JDataService {
	private final Hashtable catalogs = new Hashtable();

	public void registCatalog(CatalogKey key, JetUUniverse catalog) throws DSException {
		if (catalog == null)
			throw new DSException("no catalog for " + key);
		catalogs.put(key, catalog);
	}

	public void unregistCatalog(CatalogKey key) throws DSException {
		if (key != null)
			catalogs.remove(key);
	}

	public DataResult getDataResult(QueryInformation q) throws DSException, JRStopEngineException, IOException,
			InvalidParameterException, JException {
		JetUUniverse catalog = (JetUUniverse) catalogs.get(q.getCatalogKey());
		if (catalog == null)
			throw new DSException("catalog not registered: " + q.getCatalogKey());
		String ds = q.getDataSource();
		String sql = catalog.getQuerySQL(ds, q.getQueryName());
		if (!catalog.hasDataSource(ds) || sql == null)
			throw new DSException("no query " + q.getQueryName() + " of data source " + ds + " in " + q.getCatalogKey());
		String[] names = catalog.getQueryParameters(ds, q.getQueryName());
		Map values = q.getParamValues();
		Object[] args = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			if (values == null || !values.containsKey(names[i]))
				throw new InvalidParameterException("no value for parameter " + names[i]);
			args[i] = values.get(names[i]);
		}
		String url = q.getRuntimeJdbcUrl().length() > 0 ? q.getRuntimeJdbcUrl() : catalog.getDataSourceSetting(ds, "url");
		String user = catalog.getDataSourceSetting(ds, "user");
		String pwd = catalog.getDataSourceSetting(ds, "password");
		if (q.getRuntimeUser().length() > 0) {
			user = q.getRuntimeUser();
			pwd = q.getRuntimePwd();
		}
		try {
			String driver = catalog.getDataSourceSetting(ds, "driver");
			if (driver != null && driver.length() > 0)
				Class.forName(driver);
			Connection conn = DriverManager.getConnection(url, user, pwd == null ? "" : pwd);
			try {
				PreparedStatement ps = conn.prepareStatement(sql);
				for (int i = 0; i < args.length; i++)
					ps.setObject(i + 1, args[i]);
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				String[] columns = new String[md.getColumnCount()];
				for (int i = 0; i < columns.length; i++)
					columns[i] = md.getColumnLabel(i + 1);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(columns);
				while (rs.next()) {
					if (Thread.currentThread().isInterrupted())
						throw new JRStopEngineException("query " + q.getQueryName() + " stopped");
					Object[] row = new Object[columns.length];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getObject(i + 1);
					out.writeObject(row);
				}
				out.writeObject(null);
				out.close();
				rs.close();
				ps.close();
				return new DataResultImpl(new ByteArrayInputStream(bytes.toByteArray()), q.getType());
			} finally {
				conn.close();
			}
		} catch (ClassNotFoundException e) {
			throw new DSException("no JDBC driver " + e.getMessage());
		} catch (SQLException e) {
			throw new DSException(e.getMessage());
		}
	}
}
