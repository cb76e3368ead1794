/*
 * A font substitution entry: an original face and size, which are final, map to a target face and
 * size that can change, with an optional relative flag. equals and hashCode look only at the
 * original face and size, so a hash set or map keeps one entry per original. Changing the target
 * in place keeps the entry's hash.
 */
package jet.server.db.nls;

/**
 * The font that replaces an original face and size; records are equal on the original face and
 * size.
 */
public class FontNLSRecord implements NLSRecord {
	private static final long serialVersionUID = 1L;

	private final String orginalFace;
	private final int orginalSize;
	private String targetFace;
	private int targetSize;
	private boolean relative;

	public FontNLSRecord(String orginalFace, int orginalSize, String targetFace, int targetSize, boolean relative) {
		this.orginalFace = orginalFace;
		this.orginalSize = orginalSize;
		this.targetFace = targetFace;
		this.targetSize = targetSize;
		this.relative = relative;
	}

	public String getOrginalFace() {
		return orginalFace;
	}

	public int getOrginalSize() {
		return orginalSize;
	}

	public String getTargetFace() {
		return targetFace;
	}

	public void setTargetFace(String targetFace) {
		this.targetFace = targetFace;
	}

	public int getTargetSize() {
		return targetSize;
	}

	public void setTargetSize(int targetSize) {
		this.targetSize = targetSize;
	}

	/** True when the target size is added to the original size. */
	public boolean isRelative() {
		return relative;
	}

	public void setRelative(boolean relative) {
		this.relative = relative;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof FontNLSRecord)) {
			return false;
		}
		FontNLSRecord r = (FontNLSRecord) obj;
		// Two records with null faces are equal when their sizes match, and ("Arial",10) equals
		// ("Arial",10) whatever their targets are.
		return orginalSize == r.orginalSize
				&& (orginalFace == null ? r.orginalFace == null : orginalFace.equals(r.orginalFace));
	}

	public int hashCode() {
		// The hash uses the same two fields as equals; a null face with size 12 hashes to 12.
		return (orginalFace == null ? 0 : orginalFace.hashCode()) * 31 + orginalSize;
	}

	public String toString() {
		return "FontNLSRecord[" + orginalFace + "," + orginalSize + "->" + targetFace + "," + targetSize
				+ (relative ? ",relative]" : "]");
	}
}
