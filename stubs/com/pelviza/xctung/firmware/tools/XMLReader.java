/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): XML reading shared by the profile and firmware parsers. */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML files of profiles and firmware definitions.
 */
class XMLReader {

	private XMLReader() {
	}

	/**
	 * Reads an XML file and checks the name of its root element.
	 * 
	 * @param file The XML file.
	 * @param rootName The expected root element name.
	 * @return The root element.
	 * @throws ParsingException if the file cannot be read, is not XML or has
	 *                          another root element.
	 */
	static Element read(File file, String rootName) throws ParsingException {
		if (!file.isFile())
			throw new ParsingException(String.format("The file '%s' does not exist.", file.getName()));
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Plain data files: no document types or external entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Fatal errors are reported through the exception only, not printed.
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(file).getDocumentElement();
		} catch (SAXException e) {
			throw new ParsingException(String.format("The file '%s' is not valid XML: %s", file.getName(), e.getMessage()), e);
		} catch (IOException | ParserConfigurationException e) {
			throw new ParsingException(String.format("The file '%s' cannot be read: %s", file.getName(), e.getMessage()), e);
		}
		if (!root.getTagName().equals(rootName))
			throw new ParsingException(String.format("The file '%s' is not valid: its root element is '%s' instead of '%s'.",
					file.getName(), root.getTagName(), rootName));
		return root;
	}

	/**
	 * Returns the child elements with the given name.
	 * 
	 * @param parent The parent element.
	 * @param name The element name.
	 * @return The child elements, in document order.
	 */
	static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && ((Element) node).getTagName().equals(name))
				children.add((Element) node);
		return children;
	}

	/**
	 * Returns the trimmed text of the only child element with the given name.
	 * 
	 * @param file The file, for messages.
	 * @param parent The parent element.
	 * @param name The element name.
	 * @return The trimmed text.
	 * @throws ParsingException if there is not exactly one such element.
	 */
	static String childText(File file, Element parent, String name) throws ParsingException {
		List<Element> children = children(parent, name);
		if (children.size() != 1)
			throw new ParsingException(String.format("The file '%s' is not valid: it needs exactly one '%s' element.",
					file.getName(), name));
		return children.get(0).getTextContent().trim();
	}
}
