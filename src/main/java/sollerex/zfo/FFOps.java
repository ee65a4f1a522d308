/*
 * Works on the DOM of an analysed form. disassemble picks the docflow node and its two nearest
 * Signature ancestors. fill merges new data and evaluates the form, and unsign makes the
 * publisher's Signature the document root again. sign wraps the whole root in a new enveloping
 * RSA-SHA256 XML Signature with a timestamp property. disassemble must run before the other calls,
 * and sign also needs a docflow node. Every change lands in the one Document owned by the top
 * node.
 */
package sollerex.zfo;

import evaluator.Evaluator;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import merger.Merger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sollerex.zfo.FFAnalysis.FFNode;
import sollerex.zfo.FFAnalysis.FFNode.Type;

public class FFOps {
	private FFNode top;
	private Document doc;
	private XMLSignatureFactory fac;
	private DatatypeFactory dtf;
	
	public FFOps(FFNode top) {
		fac = XMLSignatureFactory.getInstance();
		try {
			dtf = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
		this.top = top;
		// Every operation below reads and changes this Document, taken from the element the top
		// node was built from.
		doc = this.top.linkedElement.getOwnerDocument();
	}

	/**
	 * Depth-first and pre-order: it returns the first node of the given type found, or null.
	 */
	private FFNode locate(FFNode start, Type type) {
		if (start.type == type)
			return start;
		for (FFNode c : start.children) {
			FFNode r = locate(c, type);
			if (r != null)
				return r;
		}
		return null;
	}
	
	/**
	 * Merges newData into the form DOM, then evaluates the form over the merged data. Failures are
	 * printed to stderr and rethrown, so no half-filled form is signed or saved.
	 */
	public void fill(Document newData) throws Exception {

		try {
			Merger merger = new Merger(newData, this.doc);
			Element targetDataRoot = merger.merge();
			Evaluator evaluator = new Evaluator(this.doc, targetDataRoot);
			evaluator.evaluateDocument();

		} catch (Exception ex) {
			System.err.println("Something wrong happend");
			ex.printStackTrace(System.err);
			throw ex;
		}
	}
	
	private FFNode data;
	private FFNode signer;
	private FFNode issuer;
	
	/**
	 * In a filled and signed form the nesting is signer Signature, then issuer Signature, then
	 * docflow root. When no docflow node exists, the top Signature is the issuer and signer stays
	 * null. When the docflow node sits directly under the top, signer is null as well.
	 */
	public void disassemble() {
		data = locate(top, Type.DOCFLOW);
		if (data != null) {
			issuer = data.parent;
			if (issuer == null)
				throw new AssertionError("expected Data to have a parent");
			signer = issuer.parent;
		} else {
			issuer = top;
		}
	}
	
	public void printFormStatus(PrintStream ps) {
		ps.println("Form info:");
		ps.println("\tPublisher: " + issuer.signer.getSubjectDN());
		ps.println("\tFilled: " + (data != null ? "Yes" : "No"));
		ps.println("\tSigner: " + (signer != null ? signer.signer.getSubjectDN() : "Not Signed"));
	}
	
	/**
	 * When the issuer is nested, its Signature is detached from its parent Object and replaces the
	 * document element. This drops the outer layer with the previous signer's signature and any
	 * content merged under the old root. When the issuer is already the root, nothing changes.
	 */
	public void unsign() {
		Document doc = issuer.linkedElement.getOwnerDocument();
		if (issuer.linkedElement != doc.getDocumentElement()) {
			Element p = (Element) issuer.linkedElement.getParentNode();
			String id = p.getAttribute("Id");
			if (id == null)
				throw new AssertionError("Expected old Signature to have Id set");
			p.removeChild(issuer.linkedElement);
			doc.replaceChild(issuer.linkedElement, doc.getDocumentElement());
		}
	}
	
	public Element makeTimestamp(String target) {
		Element systeminfo =
				doc.createElementNS("http://software602.cz/forms", "fm:systeminfo");
		// createElementNS does not add a namespace declaration attribute, so xmlns:fm is set
		// explicitly on the element itself.
		systeminfo.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:fm", "http://software602.cz/forms");
		XMLGregorianCalendar c = dtf.newXMLGregorianCalendar(
				new GregorianCalendar(TimeZone.getTimeZone("UTC")));
		// An undefined millisecond gives whole seconds with no fraction. The UTC zone makes it end
		// in Z.
		c.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
		systeminfo.setAttribute("datetime", c.toXMLFormat());
		return systeminfo;
	}
	
	public Document sign(File keyStore, char [] password) throws Exception {
		// Requires disassemble to have found a docflow node; an unfilled form is rejected before
		// the key is loaded.
		if (data == null)
			throw new IllegalStateException("Form has not been filled");

		Utils.KeyStuff ks = Utils.loadKey(keyStore, password);
		// Only RSA keys are accepted, to match the RSA_SHA256 signature method used below.
		if (!ks.cert.getPublicKey().getAlgorithm().equals("RSA"))
			throw new UnsupportedOperationException("Only RSA keys have been tested");
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		X509Data kv = kif.newX509Data(Collections.singletonList(ks.cert));
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kv));

		// Ids come from the current epoch seconds. For ts 123, refId is "_123", sigId is "__123"
		// and the SignatureValue Id is "___123".
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		String refId = "_" + ts;
		String sigId = "_" + refId;
		// Declares the prefixes of copied elements (the filled data), so the digest covers what
		// is saved. The root is detached so it can become Object content. The Document stays
		// without an element until sign() appends the Signature as the new root.
		doc.normalizeDocument();
		Node n = doc.removeChild(doc.getDocumentElement());
		XMLStructure content = new DOMStructure(n);

		SignatureProperties props = fac.newSignatureProperties(
				Collections.singletonList(
						fac.newSignatureProperty(
								Collections.singletonList(
										new DOMStructure(makeTimestamp(sigId))),
								"#" + sigId, null)),
				null);
		
		List<XMLStructure> l = new ArrayList<XMLStructure>();
		l.add(content);
		l.add(props);

		// The Object holds the detached old root and the timestamp properties under refId. The
		// single Reference points to it with inclusive canonicalization and a SHA-256 digest,
		// while SignedInfo itself uses exclusive canonicalization.
		XMLObject obj = fac.newXMLObject(l, refId, "text/xml", null);

		Transform tm = fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
		
		Reference ref = fac.newReference("#" + refId, fac.newDigestMethod(DigestMethod.SHA256, null),
				 Collections.singletonList(tm), null, null);
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
						(C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				Collections.singletonList(ref));

		// The Signature gets sigId, which the timestamp property targets through "#" + sigId, and
		// its SignatureValue gets "_" + sigId.
		XMLSignature signature = fac.newXMLSignature(si, ki,
				Collections.singletonList(obj), sigId, "_" + sigId);
		// The private key signs, and the generated signature elements use the dsig prefix.
		DOMSignContext dsc = new DOMSignContext(ks.privateKey, doc);
		dsc.setDefaultNamespacePrefix("dsig");
		signature.sign(dsc);
		return doc;
	}
}
