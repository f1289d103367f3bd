/*
 * Reads and writes a simple XML-like text using regular expressions. The constructor normalizes
 * the input into workSet, and the reading methods consume workSet from the front. peekName matches
 * an opening or empty tag, takeTagIf and takeEndIf strip single tags, and takeEntityIf strips a
 * whole element and leaves its inner text in textString for the typed getters. The static
 * encapsulate and escape helpers build text in the form these readers parse. beautify and compare
 * recurse by handing each nested body to a fresh instance.
 */
package utilities;

import jalnobex.Complex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLLike {

	public final static String xml1p8HeaderString = "<?xml version=\"1.8\" encoding=\"utf-8\"?>";
	public final static String xml1p0HeaderString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	/**
	 * Group 1 is the declaration's attribute text and group 2 is everything after the declaration;
	 * (?s) lets the rest span lines.
	 */
	public final static Pattern isXMLPattern = Pattern.compile("(?s)<\\?xml\\s+(.*?)\\?>(.*)");

	/**
	 * A stack of name groups: pushUninteresting adds a group, popUninteresting drops the newest
	 * one, and unInteresting checks a name against all groups still on the stack.
	 */
	public static ArrayList<String[]> uninterestingThings = new ArrayList<String[]>();

	public static void pushUninteresting(String... foo) {
		uninterestingThings.add(foo);
	}

	public static void popUninteresting() {
		// Popping with nothing pushed calls remove(-1), which throws IndexOutOfBoundsException.
		uninterestingThings.remove(uninterestingThings.size() - 1);
	}

	public static boolean unInteresting(String foo) {
		for (String[] things : uninterestingThings) {
			for (String thing : things) {
				if (foo.equals(thing)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Inner text of the last element taken; the typed getters read it, and the next take
	 * overwrites it.
	 */
	String textString = "";

	Map<String, String> attributeMap = new HashMap<String, String>();

	/**
	 * Tag names may hold letters, digits, underscores and hyphens but no whitespace, which is why
	 * nameTagEscape exists.
	 */
	final static Pattern emptyWithAttr = Pattern.compile("(?s)<([-\\w]+?)\\s+(.*?)\\s*/>");
	final static Pattern emptyNoAttr = Pattern.compile("(?s)<([-\\w]+?)\\s*/>");
	final static Pattern beginWithAttr = Pattern.compile("(?s)<([-\\w]+?)\\s+([^>]*?)(?<!/)>");
	final static Pattern beginNoAttr = Pattern.compile("(?s)<([-\\w]+?)>");
	final static Pattern simpleEnd = Pattern.compile("(?s)</([-\\w]+?)>");

	/**
	 * Each peek scan sets these to the last pattern tried and its matcher; takeTagIf reads them to
	 * decide how much of workSet to consume.
	 */
	Matcher peekMatcher;
	Pattern peekPattern;
	final static Pattern[] beginPatterns = { beginWithAttr, beginNoAttr, emptyWithAttr, emptyNoAttr };

	Matcher endMatcher;
	Pattern endPattern;
	final static Pattern[] endPatterns = { emptyWithAttr, emptyNoAttr, simpleEnd };

	public String workSet = "";
	/**
	 * Cached peek result, refreshed by every setWorkset; it is null when the front of workSet is
	 * not an opening or empty tag.
	 */
	String peekedName = "";

	public void setWorkset(String ws) {
		workSet = ws;
		// Re-peeking here keeps peekPattern and peekMatcher in step with the new workSet before
		// takeTagIf uses them.
		peekedName = oldPeekName();
	}

	public String getWorkset() {
		return workSet;
	}

	public String oldPeekName() {
		int i;
		boolean matched;
		int count;

		// Order matters: begin patterns are tried before empty ones; beginWithAttr stops at the
		// first '>' and rejects one preceded by '/', so <a b="1"/> falls through to emptyWithAttr.
		for (i = 0; i < beginPatterns.length; i++) {

			peekPattern = beginPatterns[i];
			peekMatcher = peekPattern.matcher(getWorkset());
			matched = peekMatcher.lookingAt();
			// Every begin pattern has a group 1, so the count test always passes; a null return
			// means the front is something else, such as text or a closing tag.
			count = peekMatcher.groupCount();

			if ((matched) && (count >= 1)) {
				return peekMatcher.group(1);
			}
		}
		return null;
	}

	public String peekName() {
		if (peekedName == null) {
			peekedName = oldPeekName();
		}
		return peekedName;
	}

	public String endName() {
		int i;
		boolean matched;
		int count;

		// Empty tags are tried before the closing tag, so an element written as <a/> counts as its
		// own end.
		for (i = 0; i < endPatterns.length; i++) {

			endPattern = endPatterns[i];
			endMatcher = endPattern.matcher(getWorkset());
			matched = endMatcher.lookingAt();
			count = endMatcher.groupCount();

			if (matched) {
				return endMatcher.group(1);
			}
		}
		return null;
	}

	public XMLLike(String line) {
		String workingLine;
		// Whitespace between tags is dropped and the ends are trimmed, so "<a> <b/> </a>" becomes
		// "<a><b/></a>"; whitespace inside text such as "<a> hi </a>" is kept.
		workingLine = line.replaceAll(">\\s*<", "><");
		workingLine = workingLine.replaceAll("^\\s*", "");
		workingLine = workingLine.replaceAll("\\s*$", "");

		// Each <!...> construct is removed up to its first '>'; without (?s), the match does not
		// cross a line break.
		workingLine = workingLine.replaceAll("<\\!.*?>", "");

		setWorkset(workingLine);
	}

	public boolean isXML() {
		boolean rval;
		String tmp;
		peekMatcher = isXMLPattern.matcher(getWorkset());
		rval = peekMatcher.lookingAt();
		if (rval) {
			// The declaration's attributes go into attributeMap, and workSet becomes the text
			// after the declaration.
			parseAttributes(peekMatcher.group(1));
			tmp = peekMatcher.group(2);
			setWorkset(tmp);

			return true;
		}
		return false;

	}

	/**
	 * As an inner class, each exception is tied to the XMLLike that raised it; remaining holds the
	 * input not yet consumed.
	 */
	public class XMLException extends RuntimeException {
		String remaining;

		public XMLException(String name, String more) {
			super(name);
			remaining = more;
			S.e("remiaining:", more);

		}
	}

	public static String nameTagEscape(String name) {
		// Each whitespace character becomes an underscore, so "line width" gives "line_width".
		return name.replaceAll("\\s", "_");
	}

	private static String leftArrow = "\u2191";
	private static String upArrow = "\u2190";

	public static String escape(String what) {
		// & is replaced first so that the ampersands added by the later replacements are not
		// escaped twice; "a<b" becomes "a&lt;b".
		what = what.replace("&", "&amp;");
		what = what.replace("<", "&lt;");
		what = what.replace(">", "&gt;");
		what = what.replace("\"", "&quot;");
		what = what.replace("'", "&apos;");

		// These two characters get named entities here, before unicodeEscape would turn them into
		// hex references.
		what = what.replace(leftArrow, "&leftArrow;");
		what = what.replace(upArrow, "&upArrow;");
		return unicodeEscape(what);
	}

	public static String unEscape(String what) {
		// The trailing semicolon is optional on input, so "&lt" also becomes "<".
		what = unicodeUnEscape(what);
		// Numeric references are decoded before named ones, which undoes escape's last step first.
		what = what.replaceAll("&lt;?", "<");
		what = what.replaceAll("&gt;?", ">");
		what = what.replaceAll("&quot;?", "\"");
		what = what.replaceAll("&leftArrow;?", leftArrow);
		what = what.replaceAll("&upArrow;?", upArrow);
		what = what.replaceAll("&apos;?", "'");
		// &amp; is undone last so that "&amp;lt;" comes back as "&lt;" rather than "<".
		what = what.replaceAll("&amp;?", "&");

		return what;

	}

	public String getResidual(Matcher m) {

		// setWorkset also re-peeks, so the shared matcher fields now describe the new front.
		String residual = getWorkset().substring(m.end());

		setWorkset(residual);

		return residual;
	}

	public boolean takeEndIf(String name) {
		String eName = endName();
		if (eName == null) {
			return false;
		}
		// Names match case-insensitively, so </Item> closes item.
		if (!name.equalsIgnoreCase(endMatcher.group(1))) {
			return false;
		}

		// All three end forms are consumed the same way, by cutting workSet just past the matched
		// tag.
		if (endPattern == emptyWithAttr) {
			getResidual(endMatcher);
			return true;
		}
		if (endPattern == emptyNoAttr) {
			getResidual(endMatcher);
			return true;
		}
		if (endPattern == simpleEnd) {
			getResidual(endMatcher);
			return true;
		}

		exception("INTERNAL: BAD END MATCH");
		return false;
	}

	/**
	 * Group 3 takes the rest of the string, so each pass of the loop in parseAttributes strips one
	 * name="value" pair off the front.
	 */
	static Pattern attributePattern = Pattern.compile("\\s*(\\w+?)=\"(.*?)\"(.*)");

	public void parseAttributes(String str) {
		String residual;
		// The map is replaced on every call, so an earlier tag's attributes are dropped even when
		// str is null.
		attributeMap = new HashMap<String, String>();
		if (str == null) {
			return;
		}

		while (str.length() != 0) {
			Matcher matcher = attributePattern.matcher(str);

			boolean is = matcher.lookingAt();
			int count = matcher.groupCount();
			// The loop stops at the first text that is not a pair; for example, a="1" b leaves "
			// b", which raises XMLException below.
			if (!is || count != 3) {
				break;
			}
			attributeMap.put(matcher.group(1), unEscape(matcher.group(2)));
			residual = matcher.group(3);
			str = residual;
		}
		if (str.length() != 0) {
			exception("Residual attribute string:" + str);
		}
	}

	public boolean takeTagIf(String tagName) {

		// A null peek, meaning no tag at the front, makes this return false.
		if (!tagName.equalsIgnoreCase(peekName())) {
			return false;
		}
		// Empty tags stay in workSet; only their attributes are read. In takeEntityIf, the earlier
		// takeEndIf is what consumes them.
		if (peekPattern == emptyWithAttr) {

			parseAttributes(peekMatcher.group(2));

			return true;
		}

		if (peekPattern == emptyNoAttr) {

			return true;
		}

		if (peekPattern == beginWithAttr) {

			parseAttributes(peekMatcher.group(2));
			getResidual(peekMatcher);
			return true;
		}

		// parseAttributes is not called here, so attributeMap still holds what the last parse left
		// in it.
		if (peekPattern == beginNoAttr) {
			getResidual(peekMatcher);
			return true;
		}

		exception("INTERNAL: BAD BEGIN MATCH");
		return true;

	}

	public String getTextString() {
		return textString;
	}

	public boolean amAtEnd() {
		if (getWorkset().length() == 0) {
			return true;
		}
		return false;

	}

	public static String encapsulate(String name, double... nums) {
		String rval = "";

		for (int i = 0; i < nums.length; i++) {
			// Values are joined by single spaces, so (1, 2.5) gives "1.0 2.5", which get(double[])
			// splits back.
			rval += (i != 0 ? " " : "") + Double.toString(nums[i]);
		}
		return encapsulate(name, rval);
	}

	public static String encapsulate(String name, double[]... rows) {
		String rval = "";

		for (int row = 0; row < rows.length; row++) {
			if (row != 0) {
				// Rows are separated by an apostrophe and columns by a space, so {{1,2},{3}} gives
				// "1.0 2.0'3.0", the form that get(double[][]) reads.
				rval += "'";
			}
			for (int col = 0; col < rows[row].length; col++) {
				if (col != 0) {
					rval += " ";
				}
				rval += Double.toString(rows[row][col]);
			}
		}
		return encapsulate(name, rval);

	}

	public static String encapsulate(String name, boolean val) {
		return encapsulate(name, val + "");
	}

	public static String encapsulate(String name, double val) {
		// Whole numbers lose the fraction, so 3.0 gives "3". NaN and values beyond the long range
		// fail the test, so 1e300 gives "1.0E300".
		if (val == (long) val) {
			return encapsulate(name, (long) val + "");
		}
		return encapsulate(name, val + "");
	}

	public static String encapsulate(String name, String text) {
		String rval;
		// Null or empty text yields an empty tag, which takeEntityIf reads back as an empty
		// textString. Text here is inserted unescaped.
		if (text == null || text.equals("")) {
			rval = "<" + name + "/>";
		} else {
			rval = "<" + name + ">" + text + "</" + name + ">";
		}
		return rval;
	}

	public static String encapsEscaped(String name, String text) {
		String rval;
		// text must not be null, because calling equals on it would throw NullPointerException.
		if (text.equals("")) {
			rval = "<" + name + "/>";
		} else {
			rval = "<" + name + ">" + escape(text) + "</" + name + ">";
		}
		return rval;
	}

	public String getEscapedTextString() {
		return unEscape(getTextString());
	}

	public void exception(String str) {
		// This method ends by throwing, so code after a call to exception() is not reached.
		System.out.println("WARNING: unrecognized xml");
		System.out.println("expr:" + getWorkset());
		throw new XMLException(str, getWorkset());
	}

	public boolean continueUntilEnd(String name) {
		// Meant as a loop test: it returns true while the end tag for name is not at the front,
		// and consumes that tag and returns false once it is; empty input throws.
		if (getWorkset().length() == 0) {
			exception("ERROR: unexpected EOF");
		}
		return (!takeEndIf(name));
	}

	public String mustTakeRaw(String name) {
		if (!takeEntityIf(name)) {
			exception("Expected:" + name);
		}
		return textString;
	}

	public String mustTakeEscaped(String name) {
		return unEscape(mustTakeRaw(name));
	}

	public void mustEnd(String name) {
		if (takeEndIf(name)) {
			return;
		}
		exception("must have:" + name);
	}

	public static void test() {

	}

	public int findStart(String name, int startPtr) {
		// Only the bare "<name>" form counts as a nested start; an opening tag with attributes is
		// not seen.
		int tmp = findFirstOf(startPtr, "<" + name + ">", "<" + name + "/>");
		if (tmp < 0) {
			// Returning workSet's length when no start remains puts the start past every end
			// index, so the caller's loop stops.
			return getWorkset().length();
		} else if (getWorkset().substring(tmp).startsWith("<" + name + "/>")) {
			// An empty "<name/>" is not a start, so the search resumes one character past it.
			return findStart(name, tmp + 1);
		}
		return tmp + ("<" + name + ">").length();
	}

	public int findFirstOf(int ptr, String a, String b) {
		for (int i = ptr; i < getWorkset().length(); i++) {
			if (getWorkset().startsWith(a, i)) {
				return i;
			}
			if (getWorkset().startsWith(b, i)) {
				return i;
			}

		}
		return -1;
	}

	/**
	 * Returns the earliest index at or after ptr where a or b begins, or -1, using two indexOf
	 * calls, and passes its arguments to S.p.
	 */
	public int defunctfindFirstOf(int ptr, String a, String b) {
		S.p("findFirstOf", ptr, a, b);
		int tmpA = getWorkset().indexOf(a, ptr);
		int tmpB = getWorkset().indexOf(b, ptr);

		if (tmpA < 0) {
			return tmpB;
		}
		if (tmpB < 0) {
			return tmpA;
		}

		return Math.min(tmpA, tmpB);

	}

	// sets textString to everything before the end tag and returns the index just past it
	public int findFirstEnd(String name, int endPtr) {
		int tmp;
		// An empty "<name/>" also counts as an end here.
		tmp = findFirstOf(endPtr, "</" + name + ">", "<" + name + "/>");

		if (tmp < 0) {
			exception("Missing end for:" + name);
		}
		textString = getWorkset().substring(0, tmp);
		// 3 is the length of "</" plus ">"; "<name/>" has the same length, so the result lands
		// just past either form.
		return tmp + 3 + name.length();
	}

	public boolean flushToEndOf(String name) {
		int startPtr = 0;
		int endPtr = 0;

		// The result is ignored, so even when the opening tag is not at the front, workSet is
		// still cut through the matching end.
		takeTagIf(name);

		while (true) {
			startPtr = findStart(name, startPtr);
			endPtr = findFirstEnd(name, endPtr);
			if (startPtr < endPtr) {
				startPtr += 1;
				continue;
			}
			setWorkset(getWorkset().substring(endPtr));
			return true;
		}
	}

	public boolean takeEntityIf(String name) {
		int startPtr = 0;
		int endPtr = 0;
		// An empty <name/> is consumed here, with empty text.
		if (takeEndIf(name)) {
			textString = "";
			return true;
		}
		if (takeTagIf(name)) {
			// The loop pairs each nested "<name>" with the next end. For x<a>y</a>z</a>rest, the
			// first start (4) is less than the first end (9), so the search goes on. With no
			// starts left the start is 18 and the next end is 14, so textString becomes
			// "x<a>y</a>z" and workSet becomes "rest".
			while (true) {
				startPtr = findStart(name, startPtr);
				endPtr = findFirstEnd(name, endPtr);

				if (startPtr < endPtr) {
					startPtr += 1;
					continue;
				}
				setWorkset(getWorkset().substring(endPtr));
				return true;
			}
		}
		return false;

	}

	public String beautify() {
		setWorkset(getWorkset().replaceAll(">\\s*<", "><"));
		String result = beautifyRecurrent("   ");
		return result;
	}

	public String beautifyRecurrent(String indent) {
		String rval = "";
		while (!amAtEnd()) {
			String begin = peekName();
			// Text with no leading tag is emitted as it stands and ends this level.
			if (begin == null) {
				rval += indent + getWorkset();
				return rval;
			}
			mustTakeRaw(begin);
			String nested = textString;
			if (nested.equals("")) {
				rval += indent + "<" + begin + "/>" + "\n";
			} else {
				XMLLike xmlLike = new XMLLike(nested);
				// A body that does not start with a tag is plain text and stays on one line.
				if (xmlLike.peekName() == null) {
					rval += indent + "<" + begin + ">" + nested + "</" + begin + ">" + "\n";
				} else {
					String entity = indent + "<" + begin + ">" + "\n" + xmlLike.beautifyRecurrent(indent + "    ")
							+ indent + "</" + begin + ">";
					String compressed = entity.replaceAll(">\\s*<", "><");
					// A nested element whose single-line form is under 75 characters is kept on
					// one line; otherwise the indented form is used.
					if (compressed.length() < 75) {
						rval += compressed + "\n";
					} else {
						rval += entity + "\n";
					}

				}
			}
		}
		return rval;
	}

	public void discardEntity() {
		String name = peekName();
		mustTakeRaw(name);
	}

	public boolean getTrueFalse() {
		// This test is case-insensitive, like getBoolean, whereas get(Boolean) needs exactly
		// "true".
		boolean rval = "true".equalsIgnoreCase(getEscapedTextString());
		return rval;
	}

	public String takeTag() {
		String name = peekName();
		takeTagIf(name);
		return name;
	}

	public Boolean getBoolean() {
		String str = unEscape(getTextString());
		return Boolean.valueOf(str);
	}

	public double[][] get(double[][] template) {
		String str = unEscape(getTextString());
		// template only selects this overload; its contents are not read.
		String[] rows = str.split("'");
		double[][] rval = new double[rows.length][0];
		for (int i = 0; i < rows.length; i++) {
			String[] parts = rows[i].split(" ");
			rval[i] = new double[parts.length];
			for (int col = 0; col < parts.length; col++) {
				rval[i][col] = Double.valueOf(parts[col]);

			}
		}
		return rval;

	}

	public boolean get(Boolean template) {
		String str = unEscape(getTextString());
		return "true".equals(str);
	}

	public double[] get(double[] template) {
		String str = unEscape(getTextString());
		// Splitting on single spaces means that empty text or a double space yields an empty part,
		// and Double.valueOf("") throws NumberFormatException.
		String[] parts = str.split(" ");
		double[] rval = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			rval[i] = Double.valueOf(parts[i]);
		}
		return rval;
	}

	public double getDouble() {
		String str = unEscape(getTextString());
		return Double.valueOf(str);
	}

	public Complex getComplex() {
		String str = unEscape(getTextString());
		return Complex.valueOf(str);
	}

	public int getInteger() {
		String str = unEscape(getTextString());
		return Integer.valueOf(str);
	}

	public static String beautify(String tmp) {
		return new XMLLike(tmp).beautify();
	}

	@Override
	public String toString() {
		return getWorkset();
	}

	public double getDoubleIf(String name, double dflt) {
		// An absent element yields dflt, but a present empty element makes getDouble throw
		// NumberFormatException.
		if (takeEntityIf(name)) {
			return getDouble();
		}
		return dflt;
	}

	public int getIntegerIf(String name, int dflt) {
		if (takeEntityIf(name)) {
			return getInteger();
		}
		return dflt;
	}

	// entity names whose values are skipped when comparing
	String[] ignores = { "w", "h", "relx", "rely", "fontscale", "scale", "x", "y", "relX", "relY" };

	/**
	 * The match is exact and case-sensitive, which is why both relx and relX are listed.
	 */
	boolean shouldIgnore(String s) {
		for (String ignore : ignores) {
			if (s.equals(ignore)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This shared instance only runs compareRecurrent and supplies ignores; each comparison builds
	 * its own readers, so no state carries over between calls.
	 */
	public static final XMLLike factory = new XMLLike("");

	public static boolean compare(String a, String b) {
		return factory.compareRecurrent(a, b);
	}

	private boolean compareRecurrent(String sa, String sb) {
		XMLLike a = new XMLLike(sa);
		XMLLike b = new XMLLike(sb);

		while (true) {
			if (a.amAtEnd() || b.amAtEnd()) {
				break;
			}
			String peeka = a.peekName();
			String peekb = b.peekName();
			// When neither front starts with a tag, the remaining text must match exactly.
			if (peeka == null && peekb == null) {
				boolean rval = a.workSet.equals(b.workSet);

				return rval;
			}
			// Element names must match in order and in case, and a tag present on one side only
			// fails the comparison.
			if (peeka == null || !peeka.equals(peekb)) {
				return false;
			}
			String valuea, valueb;
			a.takeEntityIf(peeka);
			b.takeEntityIf(peekb);
			valuea = a.getTextString();
			valueb = b.getTextString();
			// Ignored elements are still taken off both sides, so only their values are skipped.
			if (shouldIgnore(peeka)) {
				continue;
			}
			if (!valuea.equals(valueb)) {
				// Unequal values are compared again as markup, so whitespace between nested tags,
				// which the constructor removes, does not matter.
				if (!compare(valuea, valueb)) {
					return false;
				}
			}

		}
		// Both inputs must run out together; an extra element on either side gives false.
		if (a.amAtEnd() && b.amAtEnd()) {
			return true;
		}
		return false;

	}

	public static String unicodeEscape(String s) {

		StringBuilder rval = new StringBuilder();
		char c;

		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// Every char above 127 becomes a hex reference, e.g. 'Γ' (0x393) becomes "&#x393;".
			// Surrogate pairs are escaped one half at a time.
			if (c > 127) {
				rval.append(String.format("&#x%x;", (int) c));
			} else {
				rval.append(c);
			}

		}
		return rval.toString();

	}

	public static String unicodeUnEscape(String s) {
		StringBuilder rval = new StringBuilder();

		// An "&#" with no later ";" ends the scan, and the rest is copied without that "&#", so
		// "a&#b" gives "ab".
		int cursor = 0;
		while (true) {
			int x = s.indexOf("&#", cursor);
			if (x < 0) {
				rval.append(s.substring(cursor));
				break;
			}
			rval.append(s.substring(cursor, x));
			cursor = x + 2;

			int j = s.indexOf(";", cursor);
			if (j < 0) {
				rval.append(s.substring(cursor));
				break;
			}
			int v;

			// "&#x393;" is read as hex, "&#915;" as decimal; anything else that is not a number
			// throws NumberFormatException.
			if (s.charAt(cursor) == 'x') {
				cursor += 1;
				v = Integer.parseInt(s.substring(cursor, j), 16);

			} else {
				v = Integer.parseInt(s.substring(cursor, j), 10);

			}
			// The value is cast to char, so each escaped half of a surrogate pair is rebuilt on
			// its own.
			rval.append((char) v);
			cursor = j + 1;

		}
		return rval.toString();

	}

	/**
	 * Prints a sample string, its escaped form and its unescaped form to show the round trip.
	 */
	public static void testmain(String... args) {
		String foo, bar, un;
		foo = "this is \u0393 a test";
		System.out.println(foo);
		bar = unicodeEscape(foo);
		System.out.println(bar);
		un = unicodeUnEscape(bar);
		System.out.println(un);

	}
}
