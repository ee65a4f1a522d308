/*
 * Holds one bind from the form model: its Id, its full nodeset path, its calculate and stoprecalc
 * expressions and the Ids it depends on. Evaluator fills these fields while building and then sets
 * alreadyEvaluated, so that each bind runs at most once per evaluation.
 */
package evaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Bind {

	private String id;
	private boolean alreadyEvaluated;
	private List<String> depends;
	private String nodeset;
	private String calculate;
	private String stoprecalc;
	
	public Bind() {
		depends = new ArrayList<String>();
	}
	
	public void addDepend(String bind) {
		depends.add(bind);
	}

	public String getNodeset() {
		return nodeset;
	}

	public void setNodeset(String nodeset) {
		this.nodeset = nodeset;
	}

	public String getCalculate() {
		return calculate;
	}

	public void setCalculate(String calculate) {
		this.calculate = calculate;
	}

	public String getStoprecalc() {
		return stoprecalc;
	}

	public void setStoprecalc(String stoprecalc) {
		this.stoprecalc = stoprecalc;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isAlreadyEvaluated() {
		return alreadyEvaluated;
	}

	public void setAlreadyEvaluated(boolean alreadyEvaluated) {
		this.alreadyEvaluated = alreadyEvaluated;
	}

	/**
	 * Callers get a read-only view, so new dependencies can only be added through addDepend.
	 */
	public List<String> getDepends() {
		return Collections.unmodifiableList(depends);
	}
	
}
