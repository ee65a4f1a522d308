/*
 * Tests the command-line tool end to end on a sample form. A helper zips form.fo into a .zfo in a
 * temporary directory, and run calls FFMain.main with System.out redirected so the printed report
 * can be checked. The archives it produces are reopened to read the filled data or to validate
 * signatures. The fill and fill-and-sign helpers chain these steps, so later tests can inspect,
 * re-sign or verify their output. The options used are -f form, -d data, -o output, -k key file
 * with -p password, -b batch directory and -v verbosity.
 */
package sollerex.zfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FFMainTest {
	@TempDir
	Path dir;

	private static String res(String name) throws Exception {
		// Turning the resource URL into a File path needs the resource to be a plain file on disk,
		// so a resource packed inside a jar would fail here.
		return new File(FFMainTest.class.getResource("/" + name).toURI()).getPath();
	}

	/** The sample form.fo zipped into a .zfo, as the README makes it. */
	private String form() throws Exception {
		File zfo = dir.resolve("form.zfo").toFile();
		// Only one entry, form.fo, is written, and closing the zip in try-with-resources finishes
		// the archive before its path is returned.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zfo.toPath()))) {
			zip.putNextEntry(new ZipEntry("form.fo"));
			Files.copy(Path.of(res("form.fo")), zip);
		}
		return zfo.getPath();
	}

	private static String run(String... args) throws Exception {
		// System.out is global, so it is swapped for a UTF-8 buffer and restored in finally, so a
		// throwing main does not leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			FFMain.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	private static Document formFo(String zfo) throws Exception {
		// The entry is parsed while the zip is still open, and the DOM that comes back no longer
		// needs the stream.
		try (ZipFile zf = new ZipFile(zfo); InputStream is = zf.getInputStream(zf.getEntry("form.fo"))) {
			return Utils.parseXML(is);
		}
	}

	/** The text of the index-th element with this name in the filled data (the last d:root). */
	private static String field(Document doc, String name, int index) {
		// Names are matched within that last root in document order, so qty with index 1 is the
		// second qty element.
		NodeList roots = doc.getElementsByTagName("d:root");
		Element data = (Element) roots.item(roots.getLength() - 1);
		return data.getElementsByTagName(name).item(index).getTextContent();
	}

	private String fill() throws Exception {
		String out = dir.resolve("filled.zfo").toString();
		run("-f", form(), "-d", res("data.xml"), "-o", out);
		return out;
	}

	private String fillAndSign() throws Exception {
		String out = dir.resolve("signed.zfo").toString();
		// At -v 1 the run prints its status, and if any FAILURE appears the assertion fails and
		// shows the whole log.
		String log = run("-f", form(), "-d", res("data.xml"), "-k", res("key.pfx"), "-p", "password", "-o", out, "-v", "1");
		assertFalse(log.contains("FAILURE"), log);
		return out;
	}

	@Test
	void inspectPrintsTreeAndStatus() throws Exception {
		String out = run("-f", form(), "-v", "2");
		// At -v 2 the report shows the signature tree: an enveloping signature referencing #_form,
		// its certificate subject and the form's Id. The summary block is matched with its exact
		// tabs and newlines for an unfilled, unsigned form.
		assertTrue(out.contains("ENVELOPING_SIGNATURE"), out);
		assertTrue(out.contains("Refs: #_form"), out);
		assertTrue(out.contains("Subject: CN=Sample Publisher, O=Sample"), out);
		assertTrue(out.contains("FO Id:_form"), out);
		assertTrue(out.contains("Form info:\n\tPublisher: CN=Sample Publisher, O=Sample\n\tFilled: No\n\tSigner: Not Signed"), out);
	}

	@Test
	void fillPoursDataIntoEveryLevel() throws Exception {
		Document doc = formFo(fill());
		assertEquals("Jan Novak", field(doc, "name", 0));
		assertEquals("CZ", field(doc, "country", 0));
		// Repeated elements fill in order: qty 2 and price 10.5 go to the first pair, qty 3 and
		// price 1.25 to the second.
		assertEquals("2", field(doc, "qty", 0));
		assertEquals("10.5", field(doc, "price", 0));
		assertEquals("3", field(doc, "qty", 1));
		assertEquals("1.25", field(doc, "price", 1));
	}

	@Test
	void fillRunsCalculations() throws Exception {
		Document doc = formFo(fill());
		assertEquals("JAN NOVAK", field(doc, "greeting", 0));
		assertEquals("Czech Republic", field(doc, "countryname", 0));
		assertEquals("21.0", field(doc, "total", 0));
		assertEquals("3.8", field(doc, "total", 1));
		// computed from the computed totals, and again from the sum
		assertEquals("24.8", field(doc, "sum", 0));
		assertEquals("2.0", field(doc, "discount", 0));
		assertEquals("0", field(doc, "shipping", 0));
		assertEquals("Jan Novak, Czech Republic: 24.8", field(doc, "summary", 0));
		// The date depends on the day of the run, so only its dd.mm.yyyy shape is checked.
		assertTrue(field(doc, "date", 0).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
		// stoprecalc keeps the note from the data
		assertEquals("Deliver after 5 pm", field(doc, "note", 0));
	}

	@Test
	void fillAndSignInOneRunVerifies() throws Exception {
		String signed = fillAndSign();
		// Inspecting the signed output at -v 1 should report it as filled and signed by the
		// key.pfx subject.
		String out = run("-f", signed, "-v", "1");
		assertTrue(out.contains("Filled: Yes"), out);
		assertTrue(out.contains("Signer: CN=Sample Signer, O=Sample"), out);

		Document doc = formFo(signed);
		// Every Id must be unique across the document. Each one is registered as an ID attribute,
		// because a freshly parsed DOM has no schema and the validator could not otherwise resolve
		// the signature's same-document references.
		NodeList all = doc.getElementsByTagName("*");
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("Id")) {
				assertTrue(ids.add(e.getAttribute("Id")), e.getAttribute("Id"));
				e.setIdAttribute("Id", true);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(res("key.pfx")), "password".toCharArray());
		// The key selector offers only the public key of the signer alias, and unmarshalling
		// starts at the document element, so it is the outermost signature that is validated.
		DOMValidateContext ctx = new DOMValidateContext(
				KeySelector.singletonKeySelector(ks.getCertificate("signer").getPublicKey()), doc.getDocumentElement());
		XMLSignature sig = XMLSignatureFactory.getInstance().unmarshalXMLSignature(ctx);
		assertTrue(sig.validate(ctx));
	}

	@Test
	void resignKeepsOneSigner() throws Exception {
		String resigned = dir.resolve("resigned.zfo").toString();
		run("-f", fillAndSign(), "-k", res("key.pfx"), "-p", "password", "-o", resigned);
		String out = run("-f", resigned, "-v", "2");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of occurrences. Two means the publisher's signature plus one signer's, with
		// no second signer added on top.
		assertEquals(2, out.split("ENVELOPING_SIGNATURE", -1).length - 1, out);
		assertTrue(out.contains("Publisher: CN=Sample Publisher, O=Sample"), out);
		assertTrue(out.contains("Signer: CN=Sample Signer, O=Sample"), out);
	}

	@Test
	void batchFillsXmlAndCtuOnly() throws Exception {
		Path batch = Files.createDirectory(dir.resolve("batch"));
		String data = Files.readString(Path.of(res("data.xml")));
		Files.writeString(batch.resolve("a.xml"), data.replace("Jan Novak", "Anna"));
		Files.writeString(batch.resolve("b.ctu"), data.replace("Jan Novak", "Bert"));
		Files.writeString(batch.resolve("note.txt"), "not data");
		// Only the .xml and .ctu files are filled, each into a .zfo with the same base name beside
		// it, and the .txt file produces nothing.
		run("-f", form(), "-b", batch.toString());
		assertEquals("Anna", field(formFo(batch.resolve("a.zfo").toString()), "name", 0));
		assertEquals("Bert", field(formFo(batch.resolve("b.zfo").toString()), "name", 0));
		assertFalse(Files.exists(batch.resolve("note.zfo")));
	}

	@Test
	void failuresPrintOneLineAndTraceAtVerbose2() throws Exception {
		String x = dir.resolve("x.zfo").toString();
		// Signing an unfilled form fails with just the message and a newline, with no stack trace.
		assertEquals("FAILURE: Form has not been filled\n",
				run("-f", form(), "-k", res("key.pfx"), "-p", "password", "-o", x));
		String filled = fill();
		// A wrong password makes loadKey fail. At the default verbosity the output is one line
		// ending in its only newline, while -v 2 adds the stack trace.
		String out = run("-f", filled, "-k", res("key.pfx"), "-p", "wrong", "-o", x);
		assertTrue(out.startsWith("FAILURE: ") && out.indexOf('\n') == out.length() - 1, out);
		out = run("-f", filled, "-k", res("key.pfx"), "-p", "wrong", "-o", x, "-v", "2");
		assertTrue(out.contains("FAILURE: ") && out.contains("\tat sollerex.zfo.Utils.loadKey"), out);
	}

	@Test
	void usageWithoutForm() throws Exception {
		// Runs FFMain in a separate JVM on the same classpath so that the process exit code can be
		// checked. Stderr is merged in, so the usage text is captured whichever stream prints it.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "sollerex.zfo.FFMain", "-v", "1")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(1, p.waitFor());
		assertTrue(out.startsWith("usage: -f ctu.zfo"), out);
	}

	@Test
	void analysisRefusesSignatureWithoutCertificate() throws Exception {
		Document doc = Utils.parseXML(new FileInputStream(res("form.fo")));
		// Removing the first ds:KeyInfo leaves the signature without its certificate, and analyse
		// is expected to throw an AssertionError with exactly this message.
		Element keyInfo = (Element) doc.getElementsByTagNameNS(FFAnalysis.DSIG_NS, "KeyInfo").item(0);
		keyInfo.getParentNode().removeChild(keyInfo);
		AssertionError e = assertThrows(AssertionError.class, () -> new FFAnalysis().analyse(doc.getDocumentElement()));
		assertEquals("expected Signature to contain X509 certificate", e.getMessage());
	}
}
