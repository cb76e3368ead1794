package jet.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Maps file extensions to content types. The file form is one "extension=content/type" line per
 * extension, as java.util.Properties reads it; extensions are kept in lower case without a dot.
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

	/** Reads the table from a file in the form save writes. */
	public MIMETypeTable(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(in);
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String ext = (String) e.nextElement();
			put(ext, p.getProperty(ext));
		}
	}

	/** A table of the common types. */
	public static MIMETypeTable getDefaultMIMETypeTable() {
		MIMETypeTable t = new MIMETypeTable();
		for (int i = 0; i < DEFAULTS.length; i++)
			t.put(DEFAULTS[i][0], DEFAULTS[i][1]);
		return t;
	}

	private static String key(String extension) {
		String ext = extension.trim().toLowerCase();
		return ext.startsWith(".") ? ext.substring(1) : ext;
	}

	/** Maps the extension ("pdf" or ".pdf") to the content type. */
	public void put(String extension, String mimeType) {
		if (extension != null && mimeType != null && key(extension).length() > 0)
			types.put(key(extension), mimeType.trim());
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

	/** Every extension in the table. */
	public Enumeration extensions() {
		return types.keys();
	}

	/** Writes the table, sorted by extension, in the form the constructor reads. */
	public void save(OutputStream out) throws IOException {
		Vector keys = new Vector(types.keySet());
		java.util.Collections.sort(keys);
		PrintStream ps = new PrintStream(out, false, "ISO-8859-1");
		for (int i = 0; i < keys.size(); i++)
			ps.println(keys.elementAt(i) + "=" + types.get(keys.elementAt(i)));
		ps.flush();
		if (ps.checkError())
			throw new IOException("cannot write the content-type table");
	}
}
