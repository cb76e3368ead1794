package jet.util;

/**
 * Base64 decoding of text sent by the clients.
 */
public class Base64 {
	private Base64() {
	}

	/** The bytes that the Base64 text stands for; line breaks are ignored. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
