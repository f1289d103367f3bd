package utilities;

import java.util.Set;

/** if a key isn't found in a set of keys this has various debug options to find the probably misstake. */
public class KeyInSet {

	/**
	 * Prints the matching lines and only the first differing pair. Returns true if the strings
	 * differ.
	 */
	public static boolean whyNot(String k, String what) {
		boolean diff = false;
		S.p("-------- start compare ----------");
		String kLines[] = k.split("\n");
		String wLines[] = what.split("\n");
		int i=0;
		while (i<kLines.length || i<wLines.length) {
			if (i<kLines.length && i< wLines.length && kLines[i].equals(wLines[i])) {
				S.p("=", wLines[i]);
				i++;
				continue;
			}
			if (i<kLines.length) {
				diff = true;
				S.p("added:", "'" + kLines[i] + "'");
			}
			if (i<wLines.length) {
				diff = true;
				S.p("removed", "'" + wLines[i] + "'");
			}
			break;
		}

		S.p("diff:", diff);
		S.p("-------- done compare ----------");
		return diff;
	}
	public static void whyNot(Set<String> keys, String what) {
		S.p("------------ looking -------------");
		for (String k : keys) {
			// An identical key means what is in the set, so the search stops there.
			if (!whyNot(k, what))
				break;
		}
	}
}
