/*
 * Computes a form's calculated fields. evaluateDocument reads every fm:bind tree under the first
 * fm:model into a map of Bind objects keyed by Id. It then evaluates each bind against a private
 * copy of the binding element and swaps that copy back into the form. Before a bind runs, the
 * binds it depends on are evaluated recursively. An expression starting with a quote is parsed
 * here as a nested function call and dispatched to Functions; any other expression is run as
 * XPath. recDepth only sets the indentation of the console trace.
 */
package evaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.FoNamespaceContext;

public class Evaluator {

	private Document doc;
	private Document dataDoc;
	private DocumentBuilder dBuilder; 
	private XPath xpath;
	private Map<String, Bind> binds;
	private Element binding;
	private Functions functions;
	/**
	 * Starts at -1 so the outermost evaluateBind raises it to 0 and prints without indentation.
	 */
	private int recDepth = -1;

	public Evaluator(Document doc, Element binding) throws Exception {
		this.doc = doc;
		this.binding = binding;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(true);
		dBuilder = dbFactory.newDocumentBuilder();

		// importing current binding document (own copy; after evaluation
		// returning back instead old one)
		dataDoc = dBuilder.newDocument();
		// A deep import is needed because a node owned by doc cannot be appended to another
		// document directly.
		Node node = dataDoc.importNode(binding, true);
		dataDoc.appendChild(node);

		binds = new HashMap<String, Bind>();

		// Creating Xpath Object...
		XPathFactory xfactory = XPathFactory.newInstance();
		xpath = xfactory.newXPath();

		NamespaceContext ctx = new FoNamespaceContext();
		// Lets prefixed names in nodesets and calculate expressions resolve through
		// FoNamespaceContext.
		xpath.setNamespaceContext(ctx);

		functions = new Functions(doc);
	}

	// constructing binds hierarchy
	private void dfsBuild(String nodeset, Element bind) {
		Bind b = new Bind();
		String id = bind.getAttribute("Id");
		b.setId(id);
		b.setCalculate(bind.getAttribute("calculate"));
		b.setStoprecalc(bind.getAttribute("stoprecalc"));

		// The child's nodeset is appended to the parent's full path: parent "/a" with child "b"
		// gives "/a/b", and a child already starting with "/" is joined without an extra slash.
		String nodesetAppend = bind.getAttribute("nodeset");
		if (nodesetAppend.startsWith("/")) {
			nodeset = nodeset + nodesetAppend;
		} else {
			nodeset = nodeset + "/" + nodesetAppend;
		}
		b.setNodeset(nodeset);

		String dependAttr = bind.getAttribute("depends");
		if (!dependAttr.isEmpty()) {
			// The pipe is escaped because split takes a regex, so "x|y" yields the Ids x and y.
			String[] depends = dependAttr.split("\\|");
			for (int i = 0; i < depends.length; i++) {
				b.addDepend(depends[i]);
			}
		}

		// A later bind with the same Id replaces the earlier one in the map.
		binds.put(id, b);

		NodeList nodeList = bind.getChildNodes();
		// Each element child is a nested bind that inherits this path as its prefix; text and
		// comment nodes are skipped.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				dfsBuild(nodeset, (Element) node);
			}
		}
	}

	// constructing binds hierarchy
	private void buildBinds(Element bind) {
		dfsBuild("", bind);
	}

	private static List<String> argumentsSplit(String argString) {
		// Splits at commas outside any bracket. Parentheses are not counted inside braces. When a
		// bracketed group closes and the next non-space character is not a comma, that character
		// also starts a new argument: "{a,b} c" gives "a,b" and "c".
		int parentheses = 0;
		int braces = 0;
		int previousLast = 0;
		int open = 0;
		int end = 0;
		List<String> args = new ArrayList<String>();

		for (int i = 0; i < argString.length(); i++) {
			char c = argString.charAt(i);
			if (c == '(' && braces == 0) {
				parentheses++;
				open = 1;
			} else if (c == ')' && braces == 0)
				parentheses--;
			else if (c == '{') {
				braces++;
				open = 1;
			} else if (c == '}')
				braces--;
			if (c == ',' && parentheses == 0 && braces == 0) {
				args.add(argString.substring(previousLast, i));
				previousLast = i + 1;
				end = 0;
			}
			if (c != ' ' && end == 1) {
				end = 0;
				args.add(argString.substring(previousLast, i));
				previousLast = i;
			}
			if (open == 1 && parentheses == 0 && braces == 0) {
				open = 0;
				end = 1;
			}
		}
		// An empty input still yields one empty argument, so "IsEmpty()" calls IsEmpty with [""].
		args.add(argString.substring(previousLast, argString.length()));

		for (int i = 0; i < args.size(); i++) {
			String arg = args.get(i);
			arg = arg.trim();
			// A braced argument is a literal. Its braces are stripped so that commas inside
			// survive: "If(x,y,z), {Hi, you}" gives "If(x,y,z)" and "Hi, you".
			if (arg.length() > 1 && arg.charAt(0) == '{')
				arg = arg.substring(1, arg.length() - 1);
			args.set(i, arg);
		}
		return args;
	}
	
	private String eval602(String expr, Node ctx) throws Exception {
		String result = "";
		// Matches a capitalised name followed by everything up to the last closing parenthesis.
		// Text that does not match, such as a literal or a path, is returned unchanged.
		Pattern p = Pattern.compile("[ ]*([A-Z]([A-Z]|[a-z])*)\\((.*)\\)[ ]*");
		Matcher match = p.matcher(expr);
		if (expr.isEmpty() || !match.matches()) {
			result = expr;
		} else {
			String fName = match.group(1);
			List<String> args = argumentsSplit(match.group(3));
			for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
			System.out.println("fName: " + fName);
			for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
			System.out.println(args);
			// Arguments are evaluated innermost first with the same context node. For example,
			// "StrCat(IsEmpty(), x)" evaluates IsEmpty with [""] to "true", keeps "x" as a literal
			// and returns "truex".
			for (int i = 0; i < args.size(); i++) {
				args.set(i, eval602(args.get(i), ctx));
			}
			result = functions.evaluate(fName, args, ctx);
		}
		return result;
	}

	private Object evaluateExpression(String exp, Node ctx, QName returnType) throws Exception {
		for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
		System.out.println("-----------------------------------------------------");
		for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
		System.out.println("exp: " + exp);
		Object result;
		
		if (exp.startsWith("\"")) {		// it is a 6-02 expression
			// Every double quote is removed, not only the outer pair. Literal text that contains
			// commas therefore goes in braces instead.
			exp = exp.replaceAll("\"", "");
			String text_result = eval602(exp, ctx);
			
			// For BOOLEAN, only the exact text "true" gives true. Any other return type receives
			// the raw string, which evaluateBind casts to String.
			if (returnType.equals(XPathConstants.BOOLEAN)) {
				if (text_result.equals("true"))
					result = true;
				else
					result = false;
			} else
				result = text_result;
			
			for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
			System.out.println(result);
			System.out.println();

		} else {							// it is a pure xpath expression
			// A failing XPath is logged and gives false or an empty string instead of an exception.
			try {
				result = xpath.evaluate(exp, ctx, returnType);
			} catch (Exception e) {
				for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
				System.err.println("Cannot evaluate XPath expression");
				for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
				System.err.println(e);
				
				result = returnType.equals(XPathConstants.BOOLEAN) ? false : "";
			}
			
			for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
			System.out.println(result);
		}
		
		for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
		System.out.println("-----------------------------------------------------");
		System.out.println();
		return result;
	}
	
	private void evaluateBind(Bind bind) throws Exception {
		recDepth++;
		for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
		System.out.println("Id: " + bind.getId());

		if (!bind.isAlreadyEvaluated()) {
			// Dependencies run first so that their results are already written into dataDoc when
			// this bind's expressions read them. An unknown Id is reported and skipped instead of
			// stopping the evaluation.
			for (String depend : bind.getDepends()) {
				for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
				System.out.println("depends: " + depend);
				if (binds.containsKey(depend)) {
					evaluateBind(binds.get(depend));
				} else {
					for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
					System.err.println("It is not possible resolve dependency \"" + depend + "\", so skiping this dependency");
				}
			}

			// The nodeset is evaluated in dataDoc, so results are written into the working copy
			// rather than into doc. Each matched node becomes the context for stoprecalc and
			// calculate.
			NodeList nl = (NodeList) xpath.evaluate(bind.getNodeset(),
					dataDoc.getDocumentElement(),
					XPathConstants.NODESET);

			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);

				// nodes whose stoprecalc evaluates to true are left unchanged
				if (bind.getStoprecalc().isEmpty() ||
						!(boolean) evaluateExpression(bind.getStoprecalc(),
								node,
								XPathConstants.BOOLEAN)) {

					if (!bind.getCalculate().isEmpty()) {
						String result = (String) evaluateExpression(bind.getCalculate(),
								node,
								XPathConstants.STRING);

						// setTextContent replaces all children of the node with a single text node
						// holding the result.
						node.setTextContent(result);
					} else {
						for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
						System.out.println("No expression to evaluate");
					}
					
				}
			}

			// The flag is set even when the nodeset matched nothing, so a later dependent or the
			// outer loop skips this bind.
			bind.setAlreadyEvaluated(true);

		} else {
			for (int j = 0; j < recDepth * 4; j++) System.out.print(" ");
			System.out.println("Already evaluated");
		}
		
		// Restores the depth for sibling dependencies and for the next top-level bind.
		recDepth--;
	}

	private void evaluateBinds() throws Exception {
		// The map's iteration order is unspecified, so any required ordering has to come from
		// depends. A bind already reached as a dependency is skipped here by its flag.
		for (Bind bind : binds.values()) {
			System.out.println("*****************************************");
			evaluateBind(bind);
		}
	}

	public void evaluateDocument() throws Exception {

		// Only the first element whose qualified tag name is literally "fm:model" is used.
		Element modelElement = (Element) doc.getElementsByTagName("fm:model").item(0);
		for (int i = 0; i < modelElement.getChildNodes().getLength(); i++) {
			Node node = modelElement.getChildNodes().item(i);
			// Only direct fm:bind children start a tree; dfsBuild collects the binds nested inside
			// them.
			if (node.getNodeName().equals("fm:bind")) {
				System.out.println("fooo");
				buildBinds((Element) node);
			}
		}

		// Evaluation starts only after all trees are built, so dependencies can refer to binds in
		// other trees.
		evaluateBinds();

		Node node = dataDoc.getDocumentElement();
		node = doc.importNode(node, true);
		// After the replacement, the binding element stored in this object is no longer part of
		// doc.
		binding.getParentNode().replaceChild(node, binding);
	}

}
