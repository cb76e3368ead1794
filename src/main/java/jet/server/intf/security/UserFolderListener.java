package jet.server.intf.security;

/**
 * Told about the users' folders by whoever manages them; the security data keeps one listener.
 */
public interface UserFolderListener {
}
