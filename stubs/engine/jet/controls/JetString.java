/*
 * Stand-in for the report engine's JetString: a named string property of a JetObject.
 */
package jet.controls;

public class JetString {
	private final String name;
	private String value;

	public JetString(JetObject owner, String name) {
		this.name = name;
		owner.addProperty(this);
	}

	public String getName() {
		return name;
	}

	public void set(String value) {
		this.value = value;
	}

	public String get() {
		return value;
	}
}
