package vn.bravotra.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Reads, walks and writes small XML files such as the SDK's strings.xml.
 */
public class XmlDocumentUtils {

	public static Document readingXMLFromFile(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public static Node getRootElement(Document document) {
		return document.getDocumentElement();
	}

	/**
	 * The direct child elements of parent with the given tag name, in document order.
	 */
	public static List<Node> getChildElementsByName(Element parent, String name) {
		List<Node> result = new ArrayList<Node>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * Writes the document to file in UTF-8, with its XML declaration.
	 */
	public static void writeXMLToFile(Document document, File file) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}
}
