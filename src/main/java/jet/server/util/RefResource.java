package jet.server.util;

import java.io.File;
import java.util.Locale;

import jet.server.jrc.resource.nls.NLSUtil;

/**
 * Facts about report files on disk.
 */
public class RefResource {

	private static final String CONTROLLER_SUFFIX = NLSUtil.FILENAME_CONCAT_CHAR + NLSUtil.CONTROLLER_NAME_CHAR
			+ NLSUtil.XML_FILE_EXTENSION;

	private RefResource() {
	}

	/**
	 * True when the report is multi-locale: an NLS controller file of some locale
	 * (NLSUtil.getNLSControllerFileNameFromReportName) lies beside the report file.
	 */
	public static boolean isNationalLanguageSupport(String reportFileName) {
		if (null == reportFileName)
			return false;
		File report = new File(reportFileName);
		String reportName = report.getName();
		File dir = report.getAbsoluteFile().getParentFile();
		if (reportName.indexOf('.') <= 0 || null == dir)
			return false;
		String[] names = dir.list();
		if (null == names)
			return false;
		// the root locale's name gives the common prefix "<base>_"
		String prefix = NLSUtil.getNLSControllerFileNameFromReportName(reportName, Locale.ROOT);
		prefix = prefix.substring(0, prefix.length() - CONTROLLER_SUFFIX.length());
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (!name.startsWith(prefix) || !name.endsWith(CONTROLLER_SUFFIX))
				continue;
			int start = prefix.length();
			int end = name.length() - CONTROLLER_SUFFIX.length();
			if (end < start)
				continue;
			Locale locale = ServerUtil.getLocale(name.substring(start, end));
			if (null != locale && name.equals(NLSUtil.getNLSControllerFileNameFromReportName(reportName, locale)))
				return true;
		}
		return false;
	}
}
