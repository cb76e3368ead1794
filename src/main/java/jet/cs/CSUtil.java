package jet.cs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import jet.server.schedule.JRResultFiles;

/**
 * Static helpers shared by the server and its clients: numbers and flags from text, file names,
 * query strings and escapes.
 */
public class CSUtil {
	public static String fileSep = File.separator;

	private CSUtil() {
	}

	/** The int in s, or def when s is null or not a number. */
	public static int parseInt(String s, int def) {
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The int in s, or 0. */
	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	/** True for "true", false for "false" (any case), otherwise def. */
	public static boolean getBoolean(String s, boolean def) {
		if (s == null)
			return def;
		s = s.trim();
		if ("true".equalsIgnoreCase(s))
			return true;
		if ("false".equalsIgnoreCase(s))
			return false;
		return def;
	}

	/** True only for "true" in any case. */
	public static boolean getBoolean(String s) {
		return getBoolean(s, false);
	}

	/** The extension of the file's last name with its dot (".pdf"), or "" when it has none. */
	public static String getExtName(String file) {
		int dot = extIndex(file);
		return dot < 0 ? "" : file.substring(dot);
	}

	/** The file without its last extension; any folder stays. */
	public static String getNameWithoutExt(String file) {
		int dot = extIndex(file);
		return dot < 0 ? file : file.substring(0, dot);
	}

	/** Strips the last ".ext". */
	public static String removeExtName(String name) {
		return getNameWithoutExt(name);
	}

	private static int extIndex(String file) {
		if (file == null)
			return -1;
		int dot = file.lastIndexOf('.');
		int sep = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		return dot > sep ? dot : -1;
	}

	/** "/A/B" gives {"/A", "B"}; "/B" gives {"/", "B"}. */
	public static String[] getLogicalFolderAndName(String path) {
		int i = path.lastIndexOf('/');
		if (i < 0)
			return new String[] { "", path };
		return new String[] { i == 0 ? "/" : path.substring(0, i), path.substring(i + 1) };
	}

	/** "k1=v1&k2=v2" with escaped keys and values and no leading "?". */
	public static String makeNoHeadQuery(Hashtable ht) {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(replWithEsc(String.valueOf(key), true)).append('=')
					.append(replWithEsc(String.valueOf(ht.get(key)), true));
		}
		return sb.toString();
	}

	/** The inverse of makeNoHeadQuery. */
	public static Properties parseQuery(String query) {
		Properties props = new Properties();
		if (query == null)
			return props;
		if (query.startsWith("?"))
			query = query.substring(1);
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			props.put(convertEscapes(key), convertEscapes(value));
		}
		return props;
	}

	public static String replWithEsc(String s) {
		return replWithEsc(s, false);
	}

	/**
	 * Escapes every character outside letters, digits and "-_.*~" as %XX of its UTF-8 bytes; '/' is
	 * kept unless escSlash is set.
	 */
	public static String replWithEsc(String s, boolean escSlash) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| "-_.*~".indexOf(b) >= 0 || (b == '/' && !escSlash))
				sb.append((char) b);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
		}
		return sb.toString();
	}

	/** The inverse of replWithEsc: %XX sequences back to the characters of their UTF-8 bytes. */
	public static String convertEscapes(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int hi, lo;
			if (bytes[i] == '%' && i + 2 < bytes.length && (hi = Character.digit(bytes[i + 1], 16)) >= 0
					&& (lo = Character.digit(bytes[i + 2], 16)) >= 0) {
				out.write((hi << 4) + lo);
				i += 2;
			} else
				out.write(bytes[i]);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The result format code (a JRResultFiles format constant) of an output format name such as
	 * "pdf" or ".pdf"; a report's own format, given as reportType, when no format is named; -1 for
	 * a format the server does not know.
	 */
	public static int getResultType(String format, int reportType) {
		if (format == null || format.trim().length() == 0)
			return reportType;
		String suffix = format.trim().toLowerCase();
		if (!suffix.startsWith("."))
			suffix = "." + suffix;
		for (int i = 0; i < JRResultFiles.suffixs.length; i++)
			if (JRResultFiles.suffixs[i].equals(suffix))
				return i;
		return -1;
	}
}
