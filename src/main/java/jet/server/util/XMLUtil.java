package jet.server.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jet.server.log.ServiceLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reading, writing and walking XML documents. Errors are logged and answered with null or false.
 */
public class XMLUtil {

	private XMLUtil() {
	}

	/** The document of the file, or null when it is missing or not XML. */
	public static Document loadDocument(String filePath) {
		File f = new File(filePath);
		if (!f.isFile()) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		} catch (Exception e) {
			ServiceLogger.logError(e, 4);
			return null;
		}
	}

	/** The document of the bytes, or null for null or bytes that are not XML. */
	public static Document loadDocument(byte[] xml) {
		if (xml == null) {
			return null;
		}
		try {
			InputStream in = new ByteArrayInputStream(xml);
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			ServiceLogger.logError(e, 4);
			return null;
		}
	}

	/** The document as UTF-8 bytes, or null for a null document. */
	public static byte[] saveDocument(Document doc) {
		if (doc == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return write(doc, out) ? out.toByteArray() : null;
	}

	/** Writes the document to the file, creating its folders; false when it could not. */
	public static boolean saveDocument(Document doc, String filePath) {
		if (doc == null) {
			return false;
		}
		File f = new File(filePath);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try {
			OutputStream out = new java.io.FileOutputStream(f);
			try {
				return write(doc, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	private static boolean write(Document doc, OutputStream out) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return true;
		} catch (Exception e) {
			ServiceLogger.logError(e, 3);
			return false;
		}
	}

	/** Deletes the file if it is there. */
	public static void deleteXMLFile(String filePath) {
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
	}

	/** The child elements of parent, in their order; never null. */
	public static Element[] getChildElements(Element parent) {
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add(n);
			}
		}
		return (Element[]) list.toArray(new Element[list.size()]);
	}

	/** The first child element of parent, or null. */
	public static Element getChildElement(Element parent) {
		Element[] children = getChildElements(parent);
		return children.length > 0 ? children[0] : null;
	}

	/** The value of the attribute, or null when the element has none of that name. */
	public static String getAttribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** The first child element of parent whose attribute has that value, or null. */
	public static Element getElementByAttr(Element parent, String attrName, String value) {
		Element[] children = getChildElements(parent);
		for (int i = 0; i < children.length; i++) {
			if (value.equals(getAttribute(children[i], attrName))) {
				return children[i];
			}
		}
		return null;
	}

	/** The first child element of parent with that tag name, or null. */
	public static Element getElementByName(Element parent, String tagName) {
		Element[] children = getChildElements(parent);
		for (int i = 0; i < children.length; i++) {
			if (children[i].getTagName().equals(tagName)) {
				return children[i];
			}
		}
		return null;
	}

	/** Appends a copy of child, which may come from another document, to parent. */
	public static Element insertElement(Element parent, Element child) {
		Element e = (Element) parent.getOwnerDocument().importNode(child, true);
		parent.appendChild(e);
		return e;
	}

	/** Removes, for each name in the list, the last child element of parent with that tag name. */
	public static void removeElement(Element parent, String[] tagNames) {
		for (int i = 0; i < tagNames.length; i++) {
			Element[] children = getChildElements(parent);
			for (int j = children.length - 1; j >= 0; j--) {
				if (children[j].getTagName().equals(tagNames[i])) {
					parent.removeChild(children[j]);
					break;
				}
			}
		}
	}

	/** Removes child from parent. */
	public static void removeElement(Element parent, Element child) {
		parent.removeChild(child);
	}
}
