package jet.server.api;

/**
 * A version of a catalog.
 */
public interface CatalogVersionRecord extends VersionRecord {
}
