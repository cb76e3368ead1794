/*
 * A translation entry identified by its type and key text, which are both final. Only the value
 * text can change, so a record can be updated while it sits in a hash set or map.
 */
package jet.server.db.nls;

/**
 * The translation of a key text of a type; records are equal on type and key text.
 */
public class TextNLSRecord implements NLSRecord {
	private static final long serialVersionUID = 1L;

	private final NLSType type;
	private final String keyText;
	private String valueText;

	public TextNLSRecord(NLSType type, String keyText, String valueText) {
		this.type = type;
		this.keyText = keyText;
		this.valueText = valueText;
	}

	public NLSType getType() {
		return type;
	}

	public String getKeyText() {
		return keyText;
	}

	public String getValueText() {
		return valueText;
	}

	public void setValueText(String valueText) {
		this.valueText = valueText;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TextNLSRecord)) {
			return false;
		}
		TextNLSRecord r = (TextNLSRecord) obj;
		// Types are compared by identity, keys by value, and two null keys count as equal.
		return type == r.type && (keyText == null ? r.keyText == null : keyText.equals(r.keyText));
	}

	public int hashCode() {
		// The hash is built from the same two fields as equals, with 0 for each null part.
		return (type == null ? 0 : type.hashCode()) * 31 + (keyText == null ? 0 : keyText.hashCode());
	}

	public String toString() {
		return "TextNLSRecord[" + type + "," + keyText + "=" + valueText + "]";
	}
}
