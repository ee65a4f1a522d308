/*
 * Maps function names to the implementations called from Evaluator's quoted expressions. evaluate
 * looks up a name and runs it with arguments already reduced to strings and with the current data
 * node as context. Booleans travel as the exact strings "true" and "false", which If, Or and
 * Evaluator compare as text. DataTransform and GetListItemData read form parameters from doc,
 * while DataXpath and argument paths resolve against the context node. Variables such as $name and
 * $value go through a fresh XPath built by newBoundXPath.
 */
package evaluator;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import utils.FoNamespaceContext;

public class Functions {

	private Map<String, Function> fMap;
	private Document doc;
	private XPath xpath;
	private DocumentBuilder dBuilder;

	public Functions(Document doc) throws Exception {
		this.doc = doc;
		
		// Creating Xpath Object...
		XPathFactory xfactory = XPathFactory.newInstance();
		xpath = xfactory.newXPath();

		NamespaceContext ctx = new FoNamespaceContext();
		xpath.setNamespaceContext(ctx);
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(true);
		dBuilder = dbFactory.newDocumentBuilder();
		
		fMap = new HashMap<String, Function>();
		fMap.put("DataXpath",
				new Function(this) {
					@Override
					public String execute(List<String> args, Node ctx) throws Exception {
						// The argument is XPath text evaluated as a string from the context node;
						// for example, "../total" reads a sibling of the node being computed.
						String expr = args.get(0);
						return (String) parent.xpath.evaluate(expr, ctx, XPathConstants.STRING);
					}
				});
		fMap.put("If",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				// Any first argument other than exactly "true" selects the third argument. Both
				// branches have already been evaluated before If runs.
				if (args.get(0).equals("true")) {
					return args.get(1);
				} else {
					return args.get(2);
				}
			}
		});
		fMap.put("DataTransform",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {

				Map<String, String> vars = new HashMap<String, String>();
				// The template name is passed as the variable $name, not pasted into the path, so
				// quotes in the name cannot change the expression.
				vars.put("name", args.get(0));
				XPathExpression cexpr =
						parent.newBoundXPath(vars).compile("//fo:root/fm:formparams/fm:template[@name=$name]/xsl:stylesheet");
				Node node = (Node) cexpr.evaluate(parent.doc, XPathConstants.NODE);
				
				// preparing stylesheet...
				TransformerFactory factory = TransformerFactory.newInstance();
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				// The stylesheet and the input node are each copied into a document of their own,
				// so the transformer sees a standalone stylesheet and a single input root.
				Document doc = parent.dBuilder.newDocument();
				node = doc.importNode(node, true);
				doc.appendChild(node);
				Transformer transformer = factory.newTransformer(new DOMSource(doc));
				
				// node for transformation... 
				cexpr = parent.xpath.compile(args.get(1));
				node = (Node) cexpr.evaluate(ctx, XPathConstants.NODE);
				doc = parent.dBuilder.newDocument();
				node = doc.importNode(node, true);
				doc.appendChild(node);
				
				StringWriter result=new StringWriter();
		        transformer.transform(new DOMSource(doc), new StreamResult(result));
		        return result.toString();
			}
		});
		fMap.put("IsEmpty",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				// Arguments are trimmed while splitting, so a blank argument such as "IsEmpty( )"
				// also gives "true".
				return (args.get(0).isEmpty()) ? "true" : "false";
			}
		});
		fMap.put("StrCmp",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				// The comparison is exact and case-sensitive.
				return (args.get(0).equals(args.get(1))) ? "true" : "false";
			}
		});
		fMap.put("Or",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				boolean result = false;
				// Returns "true" if any argument is exactly "true". There is always at least one
				// argument, because splitting yields one even for empty input.
				for (String arg : args) {
					if (arg.equals("true"))
						result = true;
				}
				return (result) ? "true" : "false";
			}
		});
		fMap.put("Round",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				double d = 0;
				// An empty first argument counts as zero.
				if (args.get(0).isEmpty())
					d = 0;
				else
					d = Double.parseDouble(args.get(0));
				// The second argument is the number of decimal places. Round("1.234","2","up")
				// scales to 123.4 in decimal, so no binary error moves the step, takes the ceiling
				// 124, and returns "1.24". Results are doubles, so 3 prints as "3.0".
				double a = Double.parseDouble(args.get(1));
				d = BigDecimal.valueOf(d).scaleByPowerOfTen((int) a).doubleValue();
				if (args.size() == 3 && args.get(2).equals("up")) {
					d = Math.ceil(d);
				} else if (args.size() == 3 && args.get(2).equals("down")) {
					d = Math.floor(d);
				} else {
					// Without a valid third argument, Math.round rounds halves toward positive
					// infinity: Round("-2.5","0") gives "-2.0".
					d = Math.round(d);
				}
				d /= Math.pow(10, a);
				return String.valueOf(d);
			}
		});
		fMap.put("StrCat",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				StringBuilder sb = new StringBuilder();
				// Concatenates the arguments in order with no separator.
				for (String arg : args) {
					sb.append(arg);
				}
				return sb.toString();
			}
		});
		fMap.put("CurrentDate",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				Date date = new Date();
				// The first argument is a SimpleDateFormat pattern applied to the current time in
				// the default time zone; for example, "yyyy" gives the four-digit year.
				SimpleDateFormat df = new SimpleDateFormat(args.get(0));
				return df.format(date);
			}
		});
		fMap.put("GetNumSigns",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				return "2";
			}
		});
		fMap.put("GetListItemData",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {

				// The second argument is XPath from the context node giving the value to look up,
				// typically the current node's text.
				XPathExpression cexpr = parent.xpath.compile(args.get(1));
				String val = (String) cexpr.evaluate(ctx, XPathConstants.STRING);
				
				// The third argument is appended as a path step, so GetListItemData(units, .,
				// @label) returns the label of the list item whose value matches, within the enum
				// named units.
				String expr = "fm:formparams/fm:enum[@name=$name]/fm:list/fm:listitem[@value=$value]/" + args.get(2);
				
				Map<String, String> vars = new HashMap<String, String>();
				vars.put("name", args.get(0));
				vars.put("value", val);
				cexpr = parent.newBoundXPath(vars).compile(expr);
				// The lookup runs from the first fo:root element in doc.
				Element foRoot = (Element) parent.doc.getElementsByTagName("fo:root").item(0);
				val = (String) cexpr.evaluate(foRoot, XPathConstants.STRING);
				
				return val;
			}
		});
		fMap.put("GetNamedParam",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				return "";
			}
		});
		fMap.put("Switch",
				new Function(this) {
			@Override
			public String execute(List<String> args, Node ctx) throws Exception {
				String key = args.get(0);
				String defaultValue = args.get(1);
				String result = null;
				
				// The arguments after the key and the default form pairs of match value and
				// result; the last matching pair wins. For example, Switch(b, none, a, 1, b, 2)
				// gives "2", and with key c it gives "none".
				for (int i = 2; i < args.size(); i += 2) {
					if (key.equals(args.get(i))) {
						result = args.get(i+1);
					}
				}
				if (result == null)
					result = defaultValue;

				return result;
			}
		});
	}

	/**
	 * A separate XPath is built on each call so that the shared xpath, used by DataXpath and
	 * argument paths, keeps no variable resolver. Variables are looked up by local name, and a
	 * name missing from vars resolves to null.
	 */
	private XPath newBoundXPath(final Map<String, String> vars) {
		XPath bound = XPathFactory.newInstance().newXPath();
		bound.setNamespaceContext(new FoNamespaceContext());
		bound.setXPathVariableResolver(new XPathVariableResolver() {
			@Override
			public Object resolveVariable(QName name) {
				return vars.get(name.getLocalPart());
			}
		});
		return bound;
	}

	public String evaluate(String functionName, List<String> args, Node ctx) throws Exception {
		Function function = fMap.get(functionName);
		// Names are case-sensitive map keys, and an unknown name throws instead of returning an
		// empty string.
		if (function == null) throw new Exception("Not implemented: " + functionName);
		
		return function.execute(args, ctx);
	}
	
}
