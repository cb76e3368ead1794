/*
 * Builds a fresh CRD result by turning an ExtCRDInfo into a QueryInformation and running it
 * against a JDataService. generateCRDResult calls convert and then fetchDataResult, which loads
 * the catalog and registers it with the service for the query. In finally it frees and unregisters
 * the catalog. Any exception is logged and ends as a null result. The returned CRDSimpleResult is
 * keyed by the CRD key plus the info's result version, and it carries the data result's stream and
 * type.
 */
package jet.server.crd;

import com.jinfonet.api.crd.DataResult;
import com.jinfonet.api.crd.QueryInformation;
import com.jinfonet.api.objectmanager.CatalogKey;
import com.jinfonet.api.objectmanager.CatalogKeyImp;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jet.JException;
import jet.JRStopEngineException;
import jet.dataengine.api.DSException;
import jet.dataservice.api.JDataService;
import jet.exception.InvalidParameterException;
import jet.server.api.crd.CRDInfo;
import jet.server.api.crd.CRDInfoKey;
import jet.server.log.ServiceLogger;
import jet.server.schedule.jrtasks.JRTUtil;
import jet.universe.JetUUniverse;

public class CRDResultToolkit {

	public static CRDSimpleResult generateCRDResult(final JDataService service, final ExtCRDInfo crdInfo) {
		int resultCount = crdInfo.getResultVersion();

		ServiceLogger.logDebug(
				"CRDResultToolkit: generateCRDResult...... [crdInfo=" + crdInfo + ",resultCount=" + resultCount + "]",
				5);
		CRDInfoKey crdKey = crdInfo.getCRDKey();
		// The result version becomes the result id, so each nextResultVersion call on the info
		// gives a distinct key.
		CRDResultKey resultKey = new CRDResultKey(crdKey, resultCount);
		DataResult result = fetchDataResult(service, convert(crdInfo));
		// A failed fetch yields null here instead of an exception, so callers must check for it.
		if (result == null)
			return null;

		CRDSimpleResult crdResult = new CRDSimpleResult(resultKey, result.getType());
		crdResult.setStream(result.getStream());

		ServiceLogger.logDebug("CRDResultToolkit: generateCRDResult end. result = " + crdResult + "[crdInfo=" + crdInfo
				+ ",resultCount=" + resultCount + "] ", 5);

		return crdResult;
	}

	public static QueryInformation convert(final ExtCRDInfo crdInfo) {
		// Query type 2 is used for parameter queries and 1 for every other query type.
		int type = 1;
		if (crdInfo.getQueryType() == CRDInfo.QUERY_TYPE_PARAMETER) {
			type = 2;
		}

		Properties configs = new Properties();
		Map configMap = crdInfo.getConnConfigs();
		if (configMap != null) {
			for (Iterator iter = configMap.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				// Each config entry is a String array; only its first element is kept, and keys
				// with null or empty arrays are dropped.
				String[] values = (String[]) configMap.get(key);
				if (values != null && values.length > 0) {
					String value = values[0];
					configs.put(key, value);
				}
			}
		}

		Date lastModified = crdInfo.getCatalogLastModified();
		// A missing last-modified date is sent as 0.
		CatalogKeyImp catKey = new CatalogKeyImp(crdInfo.getCatalogPath(),
				lastModified == null ? 0L : lastModified.getTime(), crdInfo.getCatalogVersion());

		String query = crdInfo.getQueryName();
		String dataSource = crdInfo.getDataSource();
		Map parameters = crdInfo.getParamValues();

		QueryInformation qinfo = new QueryInformation(catKey, query, type, dataSource, parameters, Locale.getDefault());

		// The JDBC URL and JNDI name are never set on the query info; when the runtime value is
		// blank, the matching config entry is removed as well.
		qinfo.setJdbcUrl(null);
		String jdbcUrl = crdInfo.getRuntimeJdbcUrl();
		if (jdbcUrl == null || jdbcUrl.trim().length() == 0)
			configs.remove("jrs.jdbc_url");
		qinfo.setJndiName(null);
		String jndiName = crdInfo.getRuntimeJndiName();
		if (jndiName == null || jndiName.trim().length() == 0)
			configs.remove("jrs.jndi_datasource");

		String runtimePwd = crdInfo.getRuntimePassword();
		// A runtime password that is empty after trimming clears the password and its config
		// entry. Null or non-blank is passed through, like the user name below.
		if (runtimePwd == null || runtimePwd.trim().length() != 0) {
			qinfo.setPwd(crdInfo.getRuntimePassword()); // 使用运行时的密码
		} else {
			qinfo.setPwd("");
			configs.remove("jrs.ds_pswd");
		}

		String runtimeUser = crdInfo.getRuntimeUserName();
		if (runtimeUser == null || runtimeUser.trim().length() != 0) {
			qinfo.setUser(crdInfo.getRuntimeUserName());
		} else {
			qinfo.setUser("");
			configs.remove("jrs.ds_user");
		}
		// Configs are attached only when at least one entry is left.
		if (configs.size() != 0)
			qinfo.setConfigs(configs);
		return qinfo;
	}

	private static DataResult fetchDataResult(final JDataService service, final QueryInformation queryInfo) {
		CatalogKey catKey = queryInfo.getCatalogKey();
		JetUUniverse catalog = null;
		DataResult dataResult = null;
		try {
			// The catalog is loaded under the fixed user name shown.
			catalog = JRTUtil.getCatalog(catKey, "JReport_System_User");
			service.registCatalog(catKey, catalog);
			ServiceLogger.logDebug("CRDResultToolkit: getDataResult ......[queryInfo=" + queryInfo + "]",
					5);

			dataResult = service.getDataResult(queryInfo);

			ServiceLogger.logDebug("CRDResultToolkit: getDataResult end result=" + dataResult + "[queryInfo="
					+ queryInfo + "]", 5);

		} catch (DSException e) {
			ServiceLogger.logError(e, 2);
		} catch (JRStopEngineException e) {
			ServiceLogger.logError(e, 2);
		} catch (IOException e) {
			ServiceLogger.logError(e, 2);
		} catch (InvalidParameterException e) {
			ServiceLogger.logError(e, 2);
		} catch (JException e) {
			ServiceLogger.logError(e, 2);
		} catch (Exception e) {
			ServiceLogger.logError(e, 2);
		} finally {
			// This cleanup runs whether or not the query succeeded; a failure to unregister is
			// only logged.
			if (catalog != null) {
				catalog.free();
			}

			try {
				service.unregistCatalog(catKey);
			} catch (DSException e) {
				ServiceLogger.logError(e, 3);
			}
		}

		ServiceLogger.logDebug(
				"CRDResultToolkit: getDataResult end. result is " + dataResult + ".[queryInfo=" + queryInfo + "]",
				5);

		return dataResult;
	}
}
