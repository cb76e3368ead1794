/*
 * Records which output formats a report result has, the file name of each, and per-format flags
 * for viewed, PLS and security-constraint results. Each kind of flag is a long bit mask where bit
 * i is the format constant i. The bit is set with updateBits and tested with isBitSet. File names
 * live in fileNames at the same index and are built from sharedPrefix plus that index's entry in
 * suffixs. addFormat and removeFormat keep a name and its resultFormats bit in step, while
 * setFormat changes only the bit.
 */
package jet.server.schedule;

import java.util.Vector;

import jet.server.api.ResultFiles;

/**
 * The format constants are array indexes into suffixs and fileNames and bit positions in the
 * masks, so their order must match suffixs.
 */
public class JRResultFiles implements ResultFiles {
	private static final int FORMAT_COUNT = 14;
	public static final int RST_FORMAT = 0;
	public static final int HTML_FORMAT = 1;
	public static final int PDF_FORMAT = 2;
	public static final int TEXT_FORMAT = 3;
	public static final int EXCEL_FORMAT = 4;
	public static final int POSTSCRIPT_FORMAT = 5;
	public static final int RTF_FORMAT = 6;
	public static final int XML_FORMAT = 7;
	public static final int AST_FORMAT = 8;
	public static final int CSV_FORMAT = 9;
	public static final int TIFF_FORMAT = 10;
	public static final int SVG_FORMAT = 11;
	public static final int RSD_FORMAT = 12;
	public static final int WST_FORMAT = 13;

	/**
	 * Maps an index from this class to another numbering. RST to CSV keep their value, AST gives
	 * 12 and RSD gives 13. TIFF, SVG, WST and any out-of-range value give -1.
	 */
	public static int getFormat(final int internalFormat) {
		switch (internalFormat) {
		case RST_FORMAT:
		case HTML_FORMAT:
		case PDF_FORMAT:
		case TEXT_FORMAT:
		case EXCEL_FORMAT:
		case POSTSCRIPT_FORMAT:
		case RTF_FORMAT:
		case XML_FORMAT:
		case CSV_FORMAT:
			return internalFormat;
		case AST_FORMAT:
			return RSD_FORMAT;
		case RSD_FORMAT:
			return WST_FORMAT;
		default:
			return -1;
		}
	}
	private String reportName = null;
	private String reportDisplayName = null;
	public static final String[] suffixs = { ".rst", ".html", ".pdf", ".txt",
			".xls", ".ps", ".rtf", ".xml", ".ast", ".csv", ".tiff", ".svg", ".rsd", ".wst"};

	private String sharedPrefix = null;

	// bit mask of the formats that have result files
	private long resultFormats = 0;

	private long viewedFormats = 0;

	private long plsResults = 0;

	private long secConstraints = 0;

	/**
	 * -1 means the result is not an analysis result, as isAnalysisResult tests.
	 */
	private int analysisReportAmount = -1;

	// keep the file name of each format in use
	private String[] fileNames = new String[FORMAT_COUNT];

	/**
	 * With no extra masks, only the given format's bit and name are set.
	 */
	public JRResultFiles(final String sharedPrefix, final String format) {
		this(sharedPrefix, format, 0, 0, 0);
	}

	/**
	 * Construct a JRResultFiles with a single format.
	 * 
	 * @param sharedPrefix
	 *            is prefix of file name
	 * @param format
	 *            the file suffix of the format (like ".pdf")
	 */
	public JRResultFiles(final String sharedPrefix, final String format,
			final long viewedFormats, final long plsResults,
			final long secConstraints) {
		super();
		// A null prefix becomes "", so the names built from it are the bare suffix.
		this.sharedPrefix = sharedPrefix == null ? "" : sharedPrefix;
		this.viewedFormats = viewedFormats;
		this.plsResults = plsResults;
		this.secConstraints = secConstraints;
		// A null or unknown suffix gives index 14 from getIndexOfFormat, and addFormat then throws
		// IllegalArgumentException.
		this.addFormat(getIndexOfFormat(format == null ? "" : format));
	}

	/**
	 * Rebuilds the object from stored masks. Unlike the single-format constructor, the prefix is
	 * taken as given, with no null replacement.
	 */
	public JRResultFiles(String prefix, long formatBits, long viewedFormats,
			long plsResultBits, long secConstraintBits, int analysisReportAmount) {
		super();
		this.sharedPrefix = prefix;
		this.resultFormats = formatBits;
		this.viewedFormats = viewedFormats;
		this.plsResults = plsResultBits;
		this.secConstraints = secConstraintBits;
		this.analysisReportAmount = analysisReportAmount;

		int i = 0;
		// Only bits 0 to 13 get a file name. Any higher bit stays in resultFormats without one.
		while (i < FORMAT_COUNT) {
			if (isBitSet(formatBits, i)) {
				fileNames[i] = sharedPrefix + suffixs[i];
			}
			i++;
		}
	}

	public String getSharedPrefix() {
		return sharedPrefix;
	}

	public long getResultFormats() {
		return this.resultFormats;
	}

	public long getFormatViewedStatus() {
		return this.viewedFormats;
	}

	/**
	 * Names come out in index order, one for each non-null entry, whatever the mask bits say.
	 */
	public Vector getResultFileNames() {
		Vector names = new Vector();
		for (int i = 0; i < FORMAT_COUNT; i++) {
			if (this.fileNames[i] != null) {
				if (i == HTML_FORMAT) {
					names.addElement(this.getHtmlFileName());
				} else {
					names.addElement(this.fileNames[i]);
				}
			}
		}

		return names;
	}

	/**
	 * addFormat always passes null, so the name is sharedPrefix with the format's suffix.
	 */
	public void addFormat(final int format) {
		setFileName(format, null);
	}

	private void setFileName(final int format, String uniqueName) {
		if (format < 0 || format >= FORMAT_COUNT) {
			throw new IllegalArgumentException("Error format: " + format);
		}

		if (uniqueName == null) {
			uniqueName = sharedPrefix;
		}

		String newFileName = uniqueName;
		// Keeps an exact suffix as it is and lowercases one that differs only in case. For
		// example, "rep.PDF" for PDF is cut at its last dot to give "rep.pdf", while "rep" becomes
		// "rep.pdf".
		if (!newFileName.endsWith(suffixs[format])) {
			if (newFileName.toLowerCase().endsWith(suffixs[format])) {
				int dotIndex = newFileName.lastIndexOf(".");
				newFileName = newFileName.substring(0, dotIndex)
						+ suffixs[format];
			} else {
				newFileName = newFileName + suffixs[format];
			}
		}
		this.fileNames[format] = newFileName;

		this.resultFormats = updateBits(resultFormats, format, true);
	}

	/**
	 * Clears both the name and the bit, the reverse of addFormat.
	 */
	public void removeFormat(final int format) {
		if (format < 0 || format >= FORMAT_COUNT) {
			throw new IllegalArgumentException("Error format: " + format);
		}

		this.fileNames[format] = null;

		this.resultFormats = updateBits(resultFormats, format, false);
	}

	/**
	 * Touches only the mask. Afterwards hasXxxFile and getXxxFileName can disagree, a set bit with
	 * a null name or the other way round.
	 */
	public void setFormat(final int format, final boolean set) {
		if (format < 0 || format >= FORMAT_COUNT) {
			throw new IllegalArgumentException("Error format: " + format);
		}

		this.resultFormats = updateBits(resultFormats, format, set);
	}

	/**
	 * Viewed, PLS and security-constraint flags can only be set, never cleared. Each checks the
	 * same 0 to 13 range.
	 */
	public void setFormatViewed(final int formatIndex) {
		if (formatIndex < 0 || formatIndex >= FORMAT_COUNT) {
			throw new IllegalArgumentException("Error format: " + formatIndex);
		}
		viewedFormats = updateBits(viewedFormats, formatIndex, true);
	}

	public void setPLSResult(final int formatIndex) {
		if (formatIndex < 0 || formatIndex >= FORMAT_COUNT) {
			throw new IllegalArgumentException("Error format: " + formatIndex);
		}
		plsResults = updateBits(plsResults, formatIndex, true);
	}

	public void setSecConstraint(final int formatIndex) {
		if (formatIndex < 0 || formatIndex >= FORMAT_COUNT) {
			throw new IllegalArgumentException("Error format: " + formatIndex);
		}
		secConstraints = updateBits(secConstraints, formatIndex, true);
	}

	/**
	 * The match ignores case, so ".PDF" gives 2. When nothing matches, the loop runs out and
	 * returns FORMAT_COUNT (14), not -1.
	 */
	public int getIndexOfFormat(final String format) {
		int index =0;
		for (; index < FORMAT_COUNT; index++) {
			if (!suffixs[index].equalsIgnoreCase(format)) {
				continue;
			}
			break;
		}
		return index;
	}

	private boolean isBitSet(final long number, final int bitIndex) {
		// The long literal keeps the shift 64-bit. For example, bit 2 gives mask 4.
		long mask = 1l << bitIndex;
		if ((number & mask) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a new mask rather than changing a field, so callers must assign the result.
	 */
	private long updateBits(long number, final int bitIndex,
			final boolean set) {

		if (set) {
			number |= (1l << bitIndex);
		} else {
			number &= ~(1l << bitIndex);
		}
		return number;
	}

	// following are the ResultFiles methods
	public boolean hasRstFile() {
		return isBitSet(resultFormats, RST_FORMAT);
	}

	public String getRstFileName() {
		return fileNames[RST_FORMAT];
	}

	public boolean hasWstFile() {
		return isBitSet(resultFormats, WST_FORMAT);
	}

	public String getWstFileName() {
		return fileNames[WST_FORMAT];
	}

	
	public boolean hasHtmlFile() {
		return isBitSet(resultFormats, HTML_FORMAT);
	}

	public String getHtmlFileName() {
		return fileNames[HTML_FORMAT];
	}

	public boolean hasPdfFile() {
		return isBitSet(resultFormats, PDF_FORMAT);
	}

	public String getPdfFileName() {
		return fileNames[PDF_FORMAT];
	}

	public boolean hasExcelFile() {
		return isBitSet(resultFormats, EXCEL_FORMAT);
	}

	public String getExcelFileName() {
		return fileNames[EXCEL_FORMAT];
	}

	public boolean hasXmlFile() {
		return isBitSet(resultFormats, XML_FORMAT);
	}

	public String getXmlFileName() {
		return fileNames[XML_FORMAT];
	}

	public boolean hasPostScriptFile() {
		return isBitSet(resultFormats, POSTSCRIPT_FORMAT);
	}

	public String getPostScriptFileName() {
		return fileNames[POSTSCRIPT_FORMAT];
	}

	/**
	 * Counts as having a text file when either TEXT or CSV is set.
	 */
	public boolean hasTextFile() {
		boolean hasTxt = isBitSet(resultFormats, TEXT_FORMAT);
		if (!hasTxt ) {
			hasTxt = isBitSet(resultFormats, CSV_FORMAT);
		}
		return hasTxt;
	}

	/**
	 * Follows the name array, not the mask: the TEXT name if present, otherwise the CSV name,
	 * which may be null.
	 */
	public String getTextFileName() {
		return fileNames[TEXT_FORMAT] == null ? fileNames[CSV_FORMAT]
				: fileNames[TEXT_FORMAT];
	}

	public boolean hasRtfFile() {
		return isBitSet(resultFormats, RTF_FORMAT);
	}

	public String getRtfFileName() {
		return fileNames[RTF_FORMAT];
	}

	public boolean hasAstFile() {
		return isBitSet(resultFormats, AST_FORMAT);
	}

	public String getAstFileName() {
		return fileNames[AST_FORMAT];
	}

	/**
	 * The format mask prints as a decimal number. For example, HTML plus PDF prints 6.
	 */
	public String toString() {
		return "JRResultFiles[" + sharedPrefix + ":" + resultFormats + ", "
				+ analysisReportAmount + "]";
	}

	public boolean hasTiffFile() {
		return isBitSet(resultFormats, TIFF_FORMAT);
	}

	public String getTiffFileName() {
		return fileNames[TIFF_FORMAT];
	}

	public boolean hasSvgFile() {
		return isBitSet(resultFormats, SVG_FORMAT);
	}

	public String getSvgFileName() {
		return fileNames[SVG_FORMAT];
	}

	public boolean hasRsdFile() {
		return isBitSet(resultFormats, RSD_FORMAT);
	}

	public String getRsdFileName() {
		return fileNames[RSD_FORMAT];
	}

	public boolean isAnalysisResult() {
		return analysisReportAmount != -1;
	}

	public int getAnalysisReportAmount() {
		return analysisReportAmount;
	}

	public String getReportName() {
		return reportName;
	}

	public String getReportDisplayName() {
		return this.reportDisplayName;
	}

	public void setReportName(final String reportName) {
		this.reportName = reportName;
	}

	public void setReportDisplayName(final String reportDisplayName) {
		this.reportDisplayName = reportDisplayName;
	}

	public boolean isViewedExcelFile() {
		return isBitSet(viewedFormats, EXCEL_FORMAT);
	}
	public boolean isViewedHtmlFile() {
		return isBitSet(viewedFormats, HTML_FORMAT);
	}

	public boolean isViewedPdfFile() {
		return isBitSet(viewedFormats, PDF_FORMAT);
	}

	public boolean isViewedPostScriptFile() {
		return isBitSet(viewedFormats, POSTSCRIPT_FORMAT);
	}

	public boolean isViewedRsdFile() {
		return isBitSet(viewedFormats, RSD_FORMAT);
	}

	public boolean isViewedRstFile() {
		return isBitSet(viewedFormats, RST_FORMAT);
	}

	public boolean isViewedRtfFile() {
		return isBitSet(viewedFormats, RTF_FORMAT);
	}

	/**
	 * Like hasTextFile, the CSV viewed bit also counts as viewed text.
	 */
	public boolean isViewedTextFile() {
		boolean isViewed = isBitSet(viewedFormats, TEXT_FORMAT);
		if (!isViewed) {
			isViewed = isBitSet(viewedFormats, CSV_FORMAT);
		}
		return isViewed;
	}

	public boolean isViewedXmlFile() {
		return isBitSet(viewedFormats, XML_FORMAT);
	}
	
	public boolean isViewedWstFile() {
		return isBitSet(viewedFormats, WST_FORMAT);
	}

	public boolean isPLSHtmlFile() {
		return isBitSet(plsResults, HTML_FORMAT);
	}

	public boolean isPLSRsdFile() {
		return isBitSet(plsResults, RSD_FORMAT);
	}

	public boolean isSecurityConstraintHtmlFile() {
		return isBitSet(secConstraints, HTML_FORMAT);
	}

	public boolean isSecurityConstraintRsdFile() {
		return isBitSet(secConstraints, RSD_FORMAT);
	}

	public long getPlsResultBits() {
		return plsResults;
	}

	public long getSecConstraintBits() {
		return secConstraints;
	}
}
