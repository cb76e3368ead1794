package jet.server.jrc.resource;

import java.util.Date;

import jet.server.api.CatalogVersionRecord;

/**
 * One version of a Catalog resource as clients see it; its real path is the version's file.
 */
public class CatalogVersionRecordImpl extends FileVersionRecordImpl implements CatalogVersionRecord {
	private static final long serialVersionUID = 1L;

	public CatalogVersionRecordImpl(String versionID, String resourcePath, int versionNumber, String versionName,
			Date createdTime, String creator, String catalog) {
		super(versionID, resourcePath, versionNumber, versionName, createdTime, creator, catalog);
	}
}
