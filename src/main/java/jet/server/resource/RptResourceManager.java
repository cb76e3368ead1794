package jet.server.resource;

/**
 * The repository as the report engine of the admin server reaches it.
 */
public interface RptResourceManager {
}
