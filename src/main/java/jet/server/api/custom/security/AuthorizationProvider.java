package jet.server.api.custom.security;

/**
 * The authorization provider of a realm; the security data only holds it and hands it out.
 */
public interface AuthorizationProvider {
}
