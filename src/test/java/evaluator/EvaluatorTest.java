/*
 * Tests the expression evaluator end to end. Each test builds a minimal form with one bind whose
 * calculate expression targets a single data field, runs Evaluator.evaluateDocument over it, and
 * compares the field's text afterwards. The one-argument calc passes an empty stoprecalc.
 */
package evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class EvaluatorTest {

	private static String calc(String calculate) throws Exception {
		return calc(calculate, "");
	}

	/** Runs one calculate expression through a one-field form and returns the field's text. */
	private static String calc(String calculate, String stoprecalc) throws Exception {
		// The calculate and stoprecalc strings are spliced into single-quoted attributes as they
		// are, so test expressions use double quotes inside and must not contain a single quote.
		String xml = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format' xmlns:fm='http://software602.cz/forms'"
				+ " xmlns:d='http://software602.cz/docflow'><fm:model><fm:bind Id='v' nodeset='/d:root/v' calculate='"
				+ calculate + "' stoprecalc='" + stoprecalc + "'/></fm:model><d:root><v/></d:root></fo:root>";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The d:root element is handed over as the data root, and the bind's nodeset /d:root/v
		// selects its only child.
		new Evaluator(doc, (Element) doc.getElementsByTagName("d:root").item(0)).evaluateDocument();
		return doc.getElementsByTagName("v").item(0).getTextContent();
	}

	@Test
	void argumentsSplitAtTopLevelCommasAndAfterGroups() throws Exception {
		// Nested calls and {- -} groups keep their inner commas, so the outer StrCat gets three
		// arguments, ab, -x, y- and c, which join to ab-x, y-c.
		assertEquals("ab-x, y-c", calc("\"StrCat(StrCat(a, b), {-x, y-}, c)\""));
		// Two calls separated only by a space still count as two arguments, giving p then q.
		assertEquals("pq", calc("\"StrCat(StrCat(p) StrCat(q))\""));
	}

	@Test
	void roundAndSwitchRules() throws Exception {
		// Round takes a value, a number of decimals and an optional mode: up lifts 1.21 to 1.3 but
		// leaves an exact 0.07 alone, down cuts 1.29 to 1.2, and with no mode 1.25 goes to 1.3.
		assertEquals("1.3", calc("\"Round(1.21, 1, up)\""));
		assertEquals("0.07", calc("\"Round(0.07, 2, up)\""));
		assertEquals("1.2", calc("\"Round(1.29, 1, down)\""));
		assertEquals("1.3", calc("\"Round(1.25, 1)\""));
		// Switch takes a key, a default, then key/value pairs: X matches no pair so the default
		// other comes back, while B picks 2.
		assertEquals("other", calc("\"Switch(X, other, A, 1, B, 2)\""));
		assertEquals("2", calc("\"Switch(B, other, A, 1, B, 2)\""));
	}

	@Test
	void failingStoprecalcXPathCountsAsFalse() throws Exception {
		// An XPath error in stoprecalc must not stop the calculation, so x is still written.
		assertEquals("x", calc("\"StrCat(x)\"", "nosuch()"));
	}

	@Test
	void unknownFunctionIsNotImplemented() {
		// The failure message names the unknown function after the prefix Not implemented.
		Exception e = assertThrows(Exception.class, () -> calc("\"Nope(1)\""));
		assertEquals("Not implemented: Nope", e.getMessage());
	}
}
