package jet.server.api.lc;

import java.util.List;
import java.util.Map;

import jet.server.api.RptServerException;

/**
 * Alias mappings: each alias key names a list of data fields (FieldInfo). Only administrators
 * change them.
 */
public interface AliasMappingManager {
	/** Replaces every mapping with those given (key to List of FieldInfo). */
	void saveAliasMappings(Map mappings, String userName) throws RptServerException;

	void removeAliasMappings(String keyName, String userName) throws RptServerException;

	/** Every mapping, key to a copy of its field list. */
	Map getAllAlisasMappings() throws RptServerException;

	List getAllKeys() throws RptServerException;

	/** A copy of the field list of the key. */
	List getFieldsByKey(String key) throws RptServerException;

	FieldInfo parseFieldInfo(String catalog, String dataSource, String query, String[] fieldDetails)
			throws RptServerException;

	/** Mappings from their JSON form, key to List of FieldInfo. */
	Map parseAliasMapping(String szAliasMapping) throws RptServerException;
}
