package merger;

import org.w3c.dom.Element;

/**
 * A pair of elements walked together by the merger: the source data element first, the target
 * element second.
 */
public class ElementTuple {

	private Element first;
	private Element second;

	public ElementTuple(Element first, Element second) {
		this.first = first;
		this.second = second;
	}

	public Element getFirst() {
		return first;
	}

	public Element getSecond() {
		return second;
	}

}
