/*
 * Stand-in for the report engine's JetObject, the base of the engine's object tree. It knows the
 * set that holds it and its named string properties, which ReportLoader saves and loads.
 */
package jet.controls;

import java.util.Vector;

public class JetObject {
	private JetSet parent;
	private Vector properties = new Vector();

	public JetObject() {
	}

	void addProperty(JetString prop) {
		properties.addElement(prop);
	}

	/** The object's JetString properties, in the order they were made. */
	public Vector getProperties() {
		return properties;
	}

	/** The property of that name, or null. */
	public JetString getProperty(String name) {
		for (int i = 0; i < properties.size(); i++) {
			JetString prop = (JetString) properties.elementAt(i);
			if (prop.getName().equals(name))
				return prop;
		}
		return null;
	}

	public JetSet getParent() {
		return parent;
	}

	void setParent(JetSet parent) {
		this.parent = parent;
	}

	/** Takes this object out of the set that holds it. */
	public void delete() {
		if (parent != null)
			parent.remove(this);
	}
}
