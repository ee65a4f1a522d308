/*
 * Builds a filled copy of a template data tree inside the target document. merge first appends a
 * dsig:Object to the target's document element, holding a deep clone of the first d:root. It then
 * walks that clone breadth-first alongside the source document's root. For each target child
 * element, the matching source children are found by evaluating the child's tag name as an XPath
 * relative to the source node. The template child is cloned once per extra match, and text is
 * copied at the leaves, all by changing the target Document in place.
 */
package merger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.FoNamespaceContext;

public class Merger {

	private Document targetDoc;
	private Document sourceDoc;

	private XPath xpath;


	/**
	 * Creates xml merger
	 * @param sourceDoc Document with data to be filled
	 * @param targetDoc Document with model of target file
	 */
	public Merger(Document sourceDoc, Document targetDoc) {

		// Both documents are required, and a null one fails before any XPath setup.
		if (sourceDoc == null || targetDoc == null) {
			throw new NullPointerException();
		}

		this.sourceDoc = sourceDoc;
		this.targetDoc = targetDoc;

		XPathFactory xfactory = XPathFactory.newInstance();
		this.xpath = xfactory.newXPath();

		// Prefixed tag names such as d:item are compiled as XPath below, so their prefixes must
		// resolve through this context.
		NamespaceContext ctx = new FoNamespaceContext();
		this.xpath.setNamespaceContext(ctx);
	}


	private Element prepareTarget() {
		Element dsigObject = this.targetDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:Object");
		Element docEl = this.targetDoc.getDocumentElement();
		docEl.appendChild(dsigObject);

		// prepareTarget needs at least one d:root element; with none, item(0) is null and
		// cloneNode throws NullPointerException.
		Element dRoot = (Element) (docEl.getElementsByTagName("d:root").item(0));
		Element dRootClone = (Element) (dRoot.cloneNode(true));
		dsigObject.appendChild(dRootClone);

		return dRootClone;
	}


	private void prepareTreeAndFillStructure(Element sourceDataRoot, Element targetDataRoot)
			throws XPathExpressionException {

		Queue<ElementTuple> queue = new LinkedList<ElementTuple>();
		queue.offer(new ElementTuple(sourceDataRoot, targetDataRoot));

		ElementTuple tup;
		while ((tup = queue.poll()) != null) {
			Element sourceElement = tup.getFirst();
			Element targetElement = tup.getSecond();

			NodeList nl = targetElement.getChildNodes();
			boolean leaf = true;
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);

				if (node instanceof Element) {
					leaf = false;

					Element el = (Element) node;
					String tagname = el.getTagName();

					XPathExpression cexpr = xpath.compile(tagname);
					NodeList nl2 = (NodeList) cexpr.evaluate(sourceElement, XPathConstants.NODESET);

					List<Element> elList = new ArrayList<Element>();

					// With 3 source matches, two clones are inserted before the template, and i is
					// advanced past each so the loop does not visit them. elList ends as [clone,
					// clone, template], pairing source matches 0 to 2 in document order. With zero
					// matches nothing is queued and the template keeps its content.
					for (int j = 1; j < nl2.getLength(); j++) {
						Element elClone = (Element) el.cloneNode(true);
						targetElement.insertBefore(elClone, el);
						i++;
						elList.add(elClone);
					}

					// false if we dont have sourceElement data for current targetElement
					if (nl2.getLength() > 0) {
						elList.add(el);
					}

					for (int j = 0; j < nl2.getLength(); j++) {
						queue.offer(new ElementTuple((Element) nl2.item(j), elList.get(j)));
					}
				}
			}

			// The target node has no element children, so the source node's whole text, including
			// that of its descendants, replaces the target's content.
			if (leaf) { // occurs when we insert clone with sourceDataRoot data, but target element is leaf
				targetElement.setTextContent(sourceElement.getTextContent());
			}
		}
	}


	public Element merge() throws XPathExpressionException {
		Element targetDataRoot = prepareTarget();
		Element sourceDataRoot = this.sourceDoc.getDocumentElement();

		prepareTreeAndFillStructure(sourceDataRoot, targetDataRoot);

		return targetDataRoot;
	}

}
