// Stand-in for the platform's XML (DOM) helpers.
package com.mellavex.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlFunc {
	private XmlFunc() {
	}

	private static DocumentBuilder builder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document createDocument(String rootTagName) throws Exception {
		Document d = builder().newDocument();
		d.appendChild(d.createElement(rootTagName));
		return d;
	}

	public static Document getDocument(InputStream in) throws Exception {
		return builder().parse(in);
	}

	public static Document getDocumentFrom(String classpathResource, Class<?> anchor) throws Exception {
		InputStream in = (anchor != null ? anchor : XmlFunc.class).getResourceAsStream(classpathResource);
		if (in == null)
			throw new java.io.FileNotFoundException(classpathResource);
		try {
			return getDocument(in);
		} finally {
			in.close();
		}
	}

	public static Element getRootElement(Document d) {
		return d == null ? null : d.getDocumentElement();
	}

	public static List<Element> getChildElements(Element e) {
		List<Element> r = new ArrayList<Element>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					r.add((Element) n);
		return r;
	}

	/** The text of n's CDATA/text children (CDATA preferred), or def when there is none. */
	public static String getItemCDATAContent(Node n, String def) {
		if (n == null)
			return def;
		StringBuilder cdata = new StringBuilder(), text = new StringBuilder();
		boolean hasCdata = false;
		NodeList l = n.getChildNodes();
		for (int i = 0; i < l.getLength(); i++) {
			Node c = l.item(i);
			if (c.getNodeType() == Node.CDATA_SECTION_NODE) {
				hasCdata = true;
				cdata.append(c.getNodeValue());
			} else if (c.getNodeType() == Node.TEXT_NODE)
				text.append(c.getNodeValue());
		}
		if (hasCdata)
			return cdata.toString();
		String t = text.toString().trim();
		return t.isEmpty() ? def : t;
	}

	public static void setItemCDATAContent(Element e, String text) {
		while (e.getFirstChild() != null)
			e.removeChild(e.getFirstChild());
		if (text != null)
			e.appendChild(e.getOwnerDocument().createCDATASection(text));
	}

	public static void addNodeCDATAValue(Element parent, String childTag, String value) {
		Element c = parent.getOwnerDocument().createElement(childTag);
		CDATASection s = parent.getOwnerDocument().createCDATASection(value == null ? "" : value);
		c.appendChild(s);
		parent.appendChild(c);
	}

	/** Sets the attribute; a null value removes it. */
	public static void setElementAttribute(Element e, String name, String value) {
		if (value == null)
			e.removeAttribute(name);
		else
			e.setAttribute(name, value);
	}

	/** Depth-first: the first element under root (root included) whose attribute equals the value. */
	public static Element getElementByAttributeInDepth(Node root, String attrName, String attrValue) {
		if (root == null)
			return null;
		if (root instanceof Element && ((Element) root).hasAttribute(attrName) && ((Element) root).getAttribute(attrName).equals(attrValue))
			return (Element) root;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			Element r = getElementByAttributeInDepth(n, attrName, attrValue);
			if (r != null)
				return r;
		}
		return null;
	}

	public static void saveDocument(Document d, OutputStream out, String encoding) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
		t.transform(new DOMSource(d), new StreamResult(out));
		out.flush();
	}
}
