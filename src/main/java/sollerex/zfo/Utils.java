package sollerex.zfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML, stream and key file helpers shared by the form operations.
 */
public class Utils {
	public static class KeyStuff {
		public X509Certificate cert;
		public PrivateKey privateKey;
	}

	/**
	 * Namespace-aware, and external entities are not resolved.
	 */
	public static Document parseXML(InputStream is) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbf.newDocumentBuilder().parse(is);
	}

	/**
	 * Writes the document as UTF-8 XML. The stream is left open.
	 */
	public static void printDocument(Document doc, OutputStream os) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
	}

	/**
	 * Returns null when the element has no child element.
	 */
	public static Element firstChild(Element e) {
		List<Element> l = childElements(e);
		return l.isEmpty() ? null : l.get(0);
	}

	public static List<Element> childElements(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				l.add((Element) n);
		}
		return l;
	}

	public static String join(List<String> l) {
		return String.join(", ", l);
	}

	/**
	 * Copies to the end of the input, which for a zip stream is the end of the current entry.
	 */
	public static void copyNoClose(InputStream is, OutputStream os) throws Exception {
		is.transferTo(os);
	}

	/**
	 * Takes the first key entry of the PKCS#12 file.
	 */
	public static KeyStuff loadKey(File keyStore, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(keyStore)) {
			ks.load(is, password);
		}
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				KeyStuff stuff = new KeyStuff();
				stuff.privateKey = (PrivateKey) ks.getKey(alias, password);
				stuff.cert = (X509Certificate) ks.getCertificate(alias);
				return stuff;
			}
		}
		throw new IllegalArgumentException("No key entry in " + keyStore);
	}
}
