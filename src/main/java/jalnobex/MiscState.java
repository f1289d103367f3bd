package jalnobex;

import utilities.XMLLike;

/**
 * The MiscState section of a saved circuit. It holds no entries of its own: it is written empty,
 * and on reading every entity inside it is discarded, so files that carry entries still load.
 */
public class MiscState {
	/**
	 * The tag name both written and expected on reading; toXMLLike and fromXMLLike must agree on
	 * it.
	 */
	public static final String wrapper = "MiscState";

	public static String toXMLLike() {
		return XMLLike.encapsulate(wrapper, "");
	}

	/**
	 * Called after the opening tag has been taken; reads up to and including the end of the
	 * section (an empty tag "<MiscState/>" is its own end).
	 */
	public static void fromXMLLike(XMLLike xmlLike) {
		while (xmlLike.continueUntilEnd(wrapper)) {
			// Each entry found is dropped, so no name inside the section is rejected.
			xmlLike.discardEntity();
		}
	}
}
