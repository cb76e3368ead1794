/*
 * Stand-in for the report engine's ReportLoader: saves a JetObject tree to an XML file and loads
 * it back. Each object is written with its class, its JetString properties and its children (for
 * a JetSet), and the root with its version when it is a JetRootable. Loading makes each object
 * with its no-arg constructor.
 */
package jet.jetc;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jet.controls.JetObject;
import jet.controls.JetRootable;
import jet.controls.JetSet;
import jet.controls.JetString;

public class ReportLoader {
	private static final String OBJECT = "Object";
	private static final String PROPERTY = "Property";

	private String path;

	public ReportLoader() {
	}

	/** A loader that reads the file at path. */
	public ReportLoader(String path) {
		this.path = path;
	}

	/** Writes the tree under root to the file at path, its top element named rootTag. */
	public void save(JetObject root, String rootTag, String path) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element top = write(doc, root, rootTag);
		if (root instanceof JetRootable)
			top.setAttribute("version", String.valueOf(((JetRootable) root).getVersion()));
		doc.appendChild(top);
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(file));
	}

	private Element write(Document doc, JetObject obj, String tag) {
		Element e = doc.createElement(tag);
		e.setAttribute("class", obj.getClass().getName());
		Vector props = obj.getProperties();
		for (int i = 0; i < props.size(); i++) {
			JetString prop = (JetString) props.elementAt(i);
			if (prop.get() == null)
				continue;
			Element p = doc.createElement(PROPERTY);
			p.setAttribute("name", prop.getName());
			p.setTextContent(prop.get());
			e.appendChild(p);
		}
		if (obj instanceof JetSet) {
			JetSet set = (JetSet) obj;
			for (int i = 0; i < set.size(); i++)
				e.appendChild(write(doc, set.get(i), OBJECT));
		}
		return e;
	}

	/** Reads the tree from the file given to the constructor and returns its root. */
	public Object loadObject() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		Element top = doc.getDocumentElement();
		JetObject root = read(top);
		if (root instanceof JetRootable && top.hasAttribute("version"))
			((JetRootable) root).setVersion(Integer.parseInt(top.getAttribute("version")));
		return root;
	}

	private JetObject read(Element e) throws Exception {
		Class cls = Class.forName(e.getAttribute("class"), true, Thread.currentThread().getContextClassLoader());
		Constructor ctor = cls.getDeclaredConstructor();
		ctor.setAccessible(true);
		JetObject obj = (JetObject) ctor.newInstance();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (!(n instanceof Element))
				continue;
			Element child = (Element) n;
			if (PROPERTY.equals(child.getTagName())) {
				JetString prop = obj.getProperty(child.getAttribute("name"));
				if (prop != null)
					prop.set(child.getTextContent());
			} else if (OBJECT.equals(child.getTagName()) && obj instanceof JetSet) {
				((JetSet) obj).add(read(child));
			}
		}
		return obj;
	}
}
