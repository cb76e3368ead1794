/*
 * Stand-in for the data engine's JDataService: runs the queries of registered catalogs and gives
 * their rows as a result stream. JDataServiceImpl does the work.
 */
package jet.dataservice.api;

import com.jinfonet.api.crd.DataResult;
import com.jinfonet.api.crd.QueryInformation;
import com.jinfonet.api.objectmanager.CatalogKey;

import java.io.IOException;

import jet.JException;
import jet.JRStopEngineException;
import jet.dataengine.api.DSException;
import jet.exception.InvalidParameterException;
import jet.universe.JetUUniverse;

public interface JDataService {
	/** Makes the loaded catalog known under its key. */
	void registCatalog(CatalogKey key, JetUUniverse catalog) throws DSException;

	/** Runs the query of a registered catalog and returns its rows as the result's stream. */
	DataResult getDataResult(QueryInformation q) throws DSException, JRStopEngineException, IOException,
			InvalidParameterException, JException;

	/** Forgets the catalog; nothing happens when it was never registered. */
	void unregistCatalog(CatalogKey key) throws DSException;
}
