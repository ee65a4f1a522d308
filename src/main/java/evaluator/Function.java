/*
 * One named function: takes evaluated string arguments and a context node, returns a string.
 */
package evaluator;

import java.util.List;

import org.w3c.dom.Node;

public abstract class Function {

	protected Functions parent;
	
	public Function(Functions parent) {
		this.parent = parent;
	}
	
	public abstract String execute(List<String> args,
			Node ctx) throws Exception;
	
}
