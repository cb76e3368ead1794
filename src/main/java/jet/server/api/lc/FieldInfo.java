package jet.server.api.lc;

/**
 * A data field named by catalog, data source, query and its detail path, whose last entry is the
 * field's name.
 */
public interface FieldInfo {
	String getCatalog();

	String getDataSource();

	String getQuery();

	String[] getFieldDetails();

	String getFieldName();

	/** catalog/dataSource/query/detail1/.../detailN */
	String getFullPath();

	int getType();

	/** The MD5 digest of the full path. */
	String getSignature();
}
