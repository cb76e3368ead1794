/*
 * Stand-in for the report engine's TreeIterater: walks an object tree depth first, parents before
 * their children. The walk is taken when the iterater is made, so the tree may be changed while
 * it is read.
 */
package jet.util;

import java.util.Vector;

import jet.controls.JetObject;
import jet.controls.JetSet;

public class TreeIterater {
	private final Vector nodes = new Vector();
	private int next = 0;

	/** skipRoot true walks the root's descendants only. */
	public TreeIterater(JetObject root, boolean skipRoot) {
		if (!skipRoot)
			nodes.addElement(root);
		addChildren(root);
	}

	private void addChildren(JetObject obj) {
		if (!(obj instanceof JetSet))
			return;
		Vector children = ((JetSet) obj).getChildren();
		for (int i = 0; i < children.size(); i++) {
			JetObject child = (JetObject) children.elementAt(i);
			nodes.addElement(child);
			addChildren(child);
		}
	}

	/** The next object, or null at the end. */
	public Object next() {
		return next < nodes.size() ? nodes.elementAt(next++) : null;
	}
}
