/*
 * A tree whose every child is itself a UITree, each node holding a name and a path, written out as
 * nested node elements. toXML(String) opens the file and hands the stream to toXML(OutputStream),
 * which writes the UTF-8 declaration and then lets the recursive write emit each node at its
 * depth, two spaces per level.
 */
package jet.server.util.ui;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A tree of named nodes, such as the folders of the repository, that can be written as XML.
 */
public class UITree implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String path;
	/**
	 * Kept in insertion order, which is the order the XML lists them; getChildren returns this
	 * same Vector, so changes made through it show in the tree.
	 */
	private final Vector children = new Vector();

	public UITree(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Vector getChildren() {
		return children;
	}

	public void addChild(UITree child) {
		children.addElement(child);
	}

	/** Writes the tree to the file; true on success. */
	public boolean toXML(String filePath) {
		try (OutputStream out = new FileOutputStream(filePath)) {
			return toXML(out);
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the tree as XML; true on success. */
	public boolean toXML(OutputStream out) {
		try {
			// The writer is flushed but not closed, so the caller's stream stays open; the file
			// variant closes its stream through try-with-resources.
			Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			write(w, 0);
			w.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void write(Writer w, int depth) throws IOException {
		for (int i = 0; i < depth; i++)
			w.write("  ");
		w.write("<node name=\"" + escape(name) + "\" path=\"" + escape(path) + "\"");
		// A node without children becomes one self-closing line, e.g. at depth 1: two spaces, then
		// <node name="x" path="y"/>.
		if (children.isEmpty()) {
			w.write("/>\n");
			return;
		}
		w.write(">\n");
		for (int i = 0; i < children.size(); i++)
			((UITree) children.elementAt(i)).write(w, depth + 1);
		for (int i = 0; i < depth; i++)
			w.write("  ");
		w.write("</node>\n");
	}

	private static String escape(String s) {
		// Null becomes empty; & is replaced first so the entities added after it are not escaped
		// again, e.g. "<" gives "&lt;", not "&amp;lt;".
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
