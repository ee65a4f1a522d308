package utils;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Jmenne prostory pro zpracovani XSLT/XPATH
 */
public class FoNamespaceContext implements NamespaceContext {
	/**
	 * Vraci URI pro dany prefix
	 * @param	prefix		Zkraceny nazev jmenneho prostoru
	 * @return	Plny nazev jmenneho prostoru (namespace URI)
	 */
	@Override
	public String getNamespaceURI(String prefix){
		// A null prefix throws NullPointerException here.
		if(prefix.equals("d"))
			return "http://software602.cz/docflow";
		if(prefix.equals("fm"))
			return "http://software602.cz/forms";
		if(prefix.equals("fo"))
			return "http://www.w3.org/1999/XSL/Format";
		if(prefix.equals("xsl"))
			return "http://www.w3.org/1999/XSL/Transform";
		if(prefix.equals("p"))
			return "http://isds.czechpoint.cz/v20/CreateMultipleMessage";
		// Any unknown prefix maps to the empty string, which means no namespace, so XPath steps
		// using it match only unqualified names.
		return "";
	}
	/**
	 * Vraci prefixy pro dany namespace URI
	 * @param namespace Namespace URI
	 * @return	Vzdy null
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Iterator getPrefixes(String namespace){
		return null;
	}
	@Override
	public String getPrefix(String namespace){
		// Reverse lookup from URI to prefix is not supported.
		return null;
	}
}
