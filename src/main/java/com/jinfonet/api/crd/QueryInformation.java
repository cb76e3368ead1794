/*
 * Carries one query request from its caller to the code that runs it. The catalog, query, type,
 * data source, parameters and locale are fixed when the object is made. The connection overrides
 * and the configs are set afterwards and can be replaced at any time. Each runtime getter resolves
 * its value only when it is called, so values and configs may be set in either order.
 */
package com.jinfonet.api.crd;

import com.jinfonet.api.objectmanager.CatalogKey;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A query to run: the catalog, the query and its data source, the parameter values, and the
 * connection values that replace the data source's at run time. A runtime value is the one set,
 * else the configs' entry (jrs.jdbc_url, jrs.jndi_datasource, jrs.ds_user, jrs.ds_pswd), else "".
 */
public class QueryInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final CatalogKey catalogKey;
	private final String queryName;
	private final int type;
	private final String dataSource;
	private final Map paramValues;
	private final Locale locale;
	private String jdbcUrl;
	private String jndiName;
	private String user;
	private String pwd;
	private Properties configs;

	/** type 2 is a parameter query, 1 any other. */
	public QueryInformation(CatalogKey catKey, String queryName, int type, String dataSource, Map paramValues,
			Locale locale) {
		this.catalogKey = catKey;
		this.queryName = queryName;
		this.type = type;
		this.dataSource = dataSource;
		this.paramValues = paramValues;
		this.locale = locale;
	}

	public CatalogKey getCatalogKey() {
		return catalogKey;
	}

	public String getQueryName() {
		return queryName;
	}

	public int getType() {
		return type;
	}

	public String getDataSource() {
		return dataSource;
	}

	public Map getParamValues() {
		return paramValues;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setConfigs(Properties configs) {
		this.configs = configs;
	}

	public Properties getConfigs() {
		return configs;
	}

	/**
	 * Resolves a value in three steps. A set value wins even when it is "", so setUser("") hides a
	 * jrs.ds_user entry. Otherwise the configs' entry is used, and otherwise "". The result is
	 * never null. For example, with user unset and configs holding jrs.ds_user=sa,
	 * getRuntimeUser() gives "sa".
	 */
	private String runtime(String value, String configKey) {
		if (value != null)
			return value;
		if (configs != null && configs.getProperty(configKey) != null)
			return configs.getProperty(configKey);
		return "";
	}

	public String getRuntimeJdbcUrl() {
		return runtime(jdbcUrl, "jrs.jdbc_url");
	}

	public String getRuntimeJndiName() {
		return runtime(jndiName, "jrs.jndi_datasource");
	}

	public String getRuntimeUser() {
		return runtime(user, "jrs.ds_user");
	}

	public String getRuntimePwd() {
		return runtime(pwd, "jrs.ds_pswd");
	}

	/**
	 * Lists the resolved runtime user, URL and JNDI name rather than the stored fields, so the
	 * text depends on the configs at the time of the call. The password is not included.
	 */
	public String toString() {
		return "[catalog=" + catalogKey + ", dataSource=" + dataSource + ", query=" + queryName + ", type=" + type
				+ ", params=" + paramValues + ", locale=" + locale + ", runtimeUser=" + getRuntimeUser()
				+ ", runtimeJdbcUrl=" + getRuntimeJdbcUrl() + ", runtimeJndiName=" + getRuntimeJndiName() + "]";
	}
}
