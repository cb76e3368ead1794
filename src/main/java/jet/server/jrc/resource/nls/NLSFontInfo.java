package jet.server.jrc.resource.nls;

import java.io.Serializable;

/**
 * One font mapping of a locale: an original face and size (0 is any size) and the target face and
 * size, the target size being added to the original one when it is relative.
 */
public class NLSFontInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String originalFontFace;
	private final int originalFontSize;
	private final String targetFontFace;
	private final int targetFontSize;
	private final boolean relative;

	public NLSFontInfo(String originalFontFace, int originalFontSize, String targetFontFace,
			int targetFontSize, boolean relative) {
		this.originalFontFace = originalFontFace;
		this.originalFontSize = originalFontSize;
		this.targetFontFace = targetFontFace;
		this.targetFontSize = targetFontSize;
		this.relative = relative;
	}

	public String getOriginalFontFace() {
		return originalFontFace;
	}

	public int getOriginalFontSize() {
		return originalFontSize;
	}

	/** True when the mapping holds for any original size, written as "*". */
	public boolean isIgnoreSize() {
		return originalFontSize == 0;
	}

	public String getTargetFontFace() {
		return targetFontFace;
	}

	public int getTargetFontSize() {
		return targetFontSize;
	}

	public boolean isRelative() {
		return relative;
	}

	public String toString() {
		return "NLSFontInfo[" + originalFontFace + "_" + (isIgnoreSize() ? "*" : String.valueOf(originalFontSize))
				+ "=" + targetFontFace + "_" + targetFontSize + "_" + relative + "]";
	}
}
