/*
 * Wraps one ZFO file, a zip whose root holds a form.fo XML entry. The calls must run in order.
 * parse loads form.fo into a DOM, and analyse builds the signature tree and the FFOps that fill
 * and sign then use. save writes a copy of the zip with form.fo replaced by the current DOM.
 */
package sollerex.zfo;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FF {
	private Document doc;
	private File source;
	private int verbose;
	private FFOps ops;
	
	public FF(File source, int verbose) {
		this.source = source;
		this.verbose = verbose;
	}
	
	public void parse() throws Exception {
		try (ZipFile zf = new ZipFile(source)) {
			ZipEntry e = zf.getEntry("form.fo");
			if (e == null)
				throw new AssertionError("Expected to find form.fo in root of zfo file");
			InputStream is = zf.getInputStream(e);
			// The DOM comes from the zip entry; if parsing throws, closing the ZipFile also closes
			// this stream.
			doc = Utils.parseXML(is);
			is.close();
		}
	}
	
	public void analyse() throws Exception {
		FFAnalysis analysis = new FFAnalysis();
		analysis.analyse(doc.getDocumentElement());
		// A verbose level of 2 or more prints the signature tree, and 1 or more prints the form
		// status.
		if (verbose > 1) {
			System.out.println("Document structure:");
			analysis.printReport(System.out);
		}
		ops = new FFOps(analysis.getFFInfo());
		ops.disassemble();
		if (verbose > 0)
			ops.printFormStatus(System.out);
	}
	
	public void fill(File xmlfile) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities from the data file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document data = dbf.newDocumentBuilder().parse(xmlfile);
		ops.fill(data);
	}
	
	public void sign(File keyStore, char[] password) throws Exception {
		ops.unsign();
		ops.sign(keyStore, password);
	}
	
	public void save(File outFile) throws Exception {
		ZipCopier r = new ZipCopier(source, outFile) {
			@Override
			public void copyEntry(ZipEntry e) throws Exception {
				// Any entry whose name ends with form.fo, in any folder, is replaced by the
				// serialized DOM; all others are copied byte for byte.
				if (!e.getName().endsWith("form.fo")) {
					super.copyEntry(e);
				} else {
					outZip.putNextEntry(new ZipEntry(e.getName()));
					Utils.printDocument(doc, outZip);
				}
			}
		};
		r.copyZip();
	}
}
