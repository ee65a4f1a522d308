/*
 * Parses the nested XML Signature layers of a form into a tree of FFNode. analyse requires a
 * Signature root. Each Signature yields a node holding its signer certificate from KeyInfo, its
 * Reference URIs and one child per Object. The first child element of each Object is in turn a
 * Signature, an XSL-FO root or a docflow root. Any other layout throws AssertionError, and
 * getFFInfo hands the root node to FFOps.
 */
package sollerex.zfo;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Element;

import sollerex.zfo.FFAnalysis.FFNode.Type;

// Analyses the nested Signature structure of a form.
public class FFAnalysis {
	/**
	 * parent is null only for the top Signature; only ENVELOPING_SIGNATURE nodes get a signer,
	 * refs and children, so FO and DOCFLOW nodes are leaves.
	 */
	public static class FFNode {
		public enum Type {
			ENVELOPING_SIGNATURE,
			FO,
			DOCFLOW
		};

		Type type;
		FFNode parent;
		X509Certificate signer;
		Element linkedElement;
		String refId; // containing Object has Id="refId"
		List<String> refs = new ArrayList<>(); // Reference URIs contained within SignedInfo
		List<FFNode> children = new ArrayList<>();
		FFNode(FFNode p, Type t, Element e) {
			parent = p;
			type = t;
			linkedElement = e;
		}
	};
	public static String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	private final CertificateFactory cf;
	public FFAnalysis() throws Exception {
		cf = CertificateFactory.getInstance("X.509");
	}
	
	public boolean isSignature(Element e) {
		return e.getLocalName().equals("Signature") &&
			   e.getNamespaceURI().equals(DSIG_NS);
	}
	public boolean isFo(Element e) {
		return e.getLocalName().equals("root") &&
		       e.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Format");
	}
	public boolean isDocflow(Element e) {
		return e.getLocalName().equals("root") &&
			   e.getNamespaceURI().equals("http://software602.cz/docflow");
	}

	/**
	 * Only the first KeyInfo is used, and within it only the first child of its first child, which
	 * must be X509Data then X509Certificate. The base64 text is trimmed before decoding. Returns
	 * null when the Signature has no KeyInfo.
	 */
	public X509Certificate findx509(List<Element> sig) throws Exception {
		for (Element e : sig) {
			if (e.getLocalName().equals("KeyInfo")) {
				Element x509Data = Utils.firstChild(e);
				if (!x509Data.getLocalName().equals("X509Data"))
					throw new AssertionError("expected KeyInfo to hold X509Data in first child position");
				Element x509Cert = Utils.firstChild(x509Data);
				if (!x509Cert.getLocalName().equals("X509Certificate"))
					throw new AssertionError("expected X509Data to hold X509Certificate in first child position");
				return (X509Certificate) cf.generateCertificate(
						new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(x509Cert.getTextContent().trim())));
			}
		}
		return null;
	}
	
	private FFNode analyseInternal(FFNode p, Element e) throws Exception {
		if (isSignature(e))
			return makeSignatureFFNode(p, e);
		else if (isFo(e))
			return new FFNode(p, Type.FO, e);
		else if (isDocflow(e))
			return new FFNode(p, Type.DOCFLOW, e);
		else
			throw new AssertionError("expected Signature, FO, or DocFlow top level element");
	}
	/**
	 * Only Object children are followed. Each Object's first child element decides the node type,
	 * and its recursion builds deeper layers. The Object's Id becomes that node's refId.
	 */
	public List<FFNode> findSignedObjects(List<Element> sig, FFNode p) throws Exception {
		List<FFNode> objs = new ArrayList<>();
		for (Element e : sig) {
			if ("Object".equals(e.getLocalName())) {
				Element fc = Utils.firstChild(e);
				FFNode n = analyseInternal(p, fc);
				n.refId = e.getAttribute("Id");
				if (n.refId == null)
					throw new AssertionError("expected Object to have Id");
				objs.add(n);
			}
		}
		if (objs.size() == 0)
			throw new AssertionError("expected Signature to contain at least 1 Object");
		return objs;
	}
	/**
	 * Reference URIs from every SignedInfo are collected in document order, and at least one is
	 * required.
	 */
	public List<String> findRefs(List<Element> sig) throws Exception {
		List<String> refs = new ArrayList<>();
		for (Element e : sig) {
			if ("SignedInfo".equals(e.getLocalName())) {
				for (Element si : Utils.childElements(e)) {
					if (si.getLocalName().equals("Reference"))
						refs.add(si.getAttribute("URI"));
				}
			}
		}
		if (refs.size() == 0)
			throw new AssertionError("expected SignedInfo to contain at least 1 Reference");
		return refs;
	}

	/**
	 * The signer is looked up before the Objects are recursed into, so a layer missing its
	 * certificate fails before its contents are read.
	 */
	public FFNode makeSignatureFFNode(FFNode p, Element e) throws Exception {
		List<Element> sig = Utils.childElements(e);
		FFNode ff = new FFNode(p, Type.ENVELOPING_SIGNATURE, e);
		ff.signer = findx509(sig);
		if (ff.signer == null)
			throw new AssertionError("expected Signature to contain X509 certificate");
		ff.refs = findRefs(sig);
		ff.children = findSignedObjects(sig, ff);
		return ff;
	}
	
	private FFNode top;
	public void analyse(Element e) throws Exception {
		if (!isSignature(e))
			throw new AssertionError("expected start element to be Signature");
		top = makeSignatureFFNode(null, e);
	}
	
	private int indent;
	private PrintStream ps;
	/**
	 * printNode raises indent by one per level: the top line has no prefix, its children two
	 * spaces and grandchildren four.
	 */
	private void indent() {
		for (int i = 0; i < indent; i++)
			ps.append("  ");
	}
	private void indentPrintln(Object toPrint) {
		indent();
		ps.println(toPrint);
	}
	private void printNode(FFNode n) {
		indentPrintln(n.type + " Id:" + n.refId);
		if (n.type == Type.ENVELOPING_SIGNATURE) {
			indentPrintln("Refs: " + Utils.join(n.refs));
			// Only signature nodes have a signer, so only they print Refs and Subject lines.
			indentPrintln("Subject: " + n.signer.getSubjectDN());
		}
		indent++;
		for (FFNode c : n.children)
			printNode(c);
		indent--;
	}
	public void printReport(PrintStream ps) {
		this.ps = ps;
		this.indent = 0;
		printNode(top);
	}

	public FFNode getFFInfo() {
		return top;
	}
}
