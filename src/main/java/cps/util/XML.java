package cps.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers that wrap the checked exceptions of the XML APIs.
 */
public class XML {
	/**
	 * Creates an empty document.
	 *
	 * @return
	 *     new document
	 */
	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Reads a document from a file.
	 *
	 * @param file
	 *     XML file to read
	 *
	 * @return
	 *     read document
	 */
	public static Document readDocument(File file) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Writes a document to a file, indented.
	 *
	 * @param document
	 *     document to write
	 * @param file
	 *     file to write to
	 */
	public static void writeDocument(Document document, File file) {
		writeDocument(document, file, true);
	}

	/**
	 * Writes a document to a file in UTF-8.
	 *
	 * @param document
	 *     document to write
	 * @param file
	 *     file to write to
	 * @param indent
	 *     if true, elements are indented
	 */
	public static void writeDocument(Document document, File file, boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (indent) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Appends a child element holding a text.
	 *
	 * @param parent
	 *     parent element
	 * @param name
	 *     name of the child element
	 * @param value
	 *     object whose string is the text of the child
	 *
	 * @return
	 *     appended child element
	 */
	public static Element addTextNode(Element parent, String name, Object value) {
		Document document = parent.getOwnerDocument();
		Element elm = document.createElement(name);
		elm.appendChild(document.createTextNode(String.valueOf(value)));
		parent.appendChild(elm);
		return elm;
	}

	/**
	 * Returns the value of an attribute.
	 *
	 * @param elm
	 *     element having the attribute
	 * @param attribute
	 *     attribute name
	 *
	 * @return
	 *     value of the attribute, or an empty string if it is absent
	 */
	public static String getString(Element elm, String attribute) {
		return elm.getAttribute(attribute);
	}

	/**
	 * Returns the first child element.
	 *
	 * @param elm
	 *     parent element
	 *
	 * @return
	 *     first child element, or null
	 */
	public static Element first(Element elm) {
		return element(elm.getFirstChild());
	}

	/**
	 * Returns the next sibling element.
	 *
	 * @param elm
	 *     element whose sibling is returned
	 *
	 * @return
	 *     next sibling element, or null
	 */
	public static Element next(Element elm) {
		return element(elm.getNextSibling());
	}

	/**
	 * Returns the node itself or its first following sibling that is an element.
	 */
	private static Element element(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) node = node.getNextSibling();
		return (Element) node;
	}
}
