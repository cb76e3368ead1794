/*
 * Stand-in for the report engine's JetSet: a JetObject that holds child JetObjects in order.
 */
package jet.controls;

import java.util.Vector;

public class JetSet extends JetObject {
	private Vector children = new Vector();

	public JetSet() {
	}

	/** Adds the object as the last child, taking it out of any set that held it. */
	public void add(JetObject child) {
		if (child.getParent() != null)
			child.getParent().remove(child);
		children.addElement(child);
		child.setParent(this);
	}

	public boolean remove(JetObject child) {
		boolean removed = children.removeElement(child);
		if (removed)
			child.setParent(null);
		return removed;
	}

	public int size() {
		return children.size();
	}

	public JetObject get(int index) {
		return (JetObject) children.elementAt(index);
	}

	/** A copy of the children, in order. */
	public Vector getChildren() {
		return new Vector(children);
	}
}
