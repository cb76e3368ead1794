package jet.server.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps file extensions to content types; extensions are kept in lower case without a dot.
 */
public class MIMETypeTable {
	private static final String[][] DEFAULTS = { { "htm", "text/html" }, { "html", "text/html" },
			{ "jsp", "text/html" }, { "txt", "text/plain" }, { "csv", "text/csv" }, { "css", "text/css" },
			{ "js", "application/javascript" }, { "json", "application/json" }, { "xml", "text/xml" },
			{ "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
			{ "bmp", "image/bmp" }, { "svg", "image/svg+xml" }, { "ico", "image/x-icon" },
			{ "pdf", "application/pdf" }, { "rtf", "application/rtf" }, { "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "ps", "application/postscript" }, { "zip", "application/zip" }, { "jar", "application/java-archive" },
			{ "class", "application/octet-stream" } };

	private final Hashtable types = new Hashtable();

	private MIMETypeTable() {
	}

	/** A table of the common types. */
	public static MIMETypeTable getDefaultMIMETypeTable() {
		MIMETypeTable t = new MIMETypeTable();
		for (int i = 0; i < DEFAULTS.length; i++)
			t.types.put(DEFAULTS[i][0], DEFAULTS[i][1]);
		return t;
	}

	private static String key(String extension) {
		String ext = extension.trim().toLowerCase();
		return ext.startsWith(".") ? ext.substring(1) : ext;
	}

	/** The content type of the extension ("pdf" or ".pdf", any case), or null when unknown. */
	public String getMIMEType(String extension) {
		if (extension == null)
			return null;
		return (String) types.get(key(extension));
	}

	/** The extensions, without dots, mapped to the content type (any case); empty when none. */
	public String[] getExtensions(String mimeType) {
		Vector v = new Vector();
		if (mimeType != null) {
			for (Enumeration e = types.keys(); e.hasMoreElements();) {
				String ext = (String) e.nextElement();
				if (((String) types.get(ext)).equalsIgnoreCase(mimeType.trim()))
					v.addElement(ext);
			}
		}
		String[] exts = new String[v.size()];
		v.copyInto(exts);
		java.util.Arrays.sort(exts);
		return exts;
	}
}
