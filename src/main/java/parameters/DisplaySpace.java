/*
 * Holds a string tag naming a display space, and prints it as "DisplaySpace:" followed by the tag.
 */
package parameters;

import utilities.S;

public class DisplaySpace {
	static S myS = new S();
	public String tag = "";

	public DisplaySpace(String n) {
		tag = n;
	}

	public boolean equals(DisplaySpace other) {
		S.p("BADNESS");
		return false;
	}
	
	public String toString() {
		return "DisplaySpace:"+tag;
	}
}
