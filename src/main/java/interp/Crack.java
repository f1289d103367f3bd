package interp;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.S;

/**
* This class, along with Token converts a list of characters (Strings)
* into an array of tokens for later compiling.
*/
public class Crack {
	ArrayList<InputStream> inputStreams = new ArrayList<>();
	ArrayList<Token> tokens = new ArrayList<>();
	/**
	* Bit flags from CrackOption.
	*/
	public long options = 0;
	/**
	* This app defined keywords that were put in a separate Array.
	*/
	String[] appKeywords = {};
	/**
	* This is discarded white space before a token.
	*/
	String leadingWhite = "";
	/**
	* Index in tokens of the first token made from the current input stream.
	*/
	int streamFirstToken = 0;
	/**
	* NEC requires some special handling for characters after the
	* the "NEC2" keyword.
	*/
	boolean inNEC;
	/**
	* This matches lower case j[IdentCharacters][OtherIdentCharacters]*
	*/
	public static final Pattern jIdentPattern =
		Pattern.compile("(j[\\$a-zA-Z]+[\\$a-zA-Z0-9]*).*");
	/**
	* This string is used in matching identifiers.
	*/
	static String withGreek = "\\_$a-zA-Z\u0391-\u03A9\u03B1-\u03C9";
	/**
	* This string is used in matching identifiers.
	*/
	static String identString = "([" + withGreek + "]+[" + withGreek + "0-9]*).*";
	/**
	* This matches [IdentCharacters][OtherIdentCharacters]*
	*/
	public static final Pattern identPattern =
		Pattern.compile(identString);
	/**
	* This string is used in matching numbers.
	*/
	String decimalDigits = "0123456789";

	/**
	* This string is used for matching numbers that start with "."
	*/
	String numberStart = "." + decimalDigits;

	/**
	* This list is used to match operators.  The longest match wins.
	*/
	String[] operators = {
			"->", "=", "+=", "-=","*=","/=","%=","&=","^^=","|=","<<=",">>=",">>>=","&&=","||=","^=","|=","|||=","**=",
			"^=", ".=", ":=", "<=>", "^T", "^*", "^I",
			"::", "?", ":",
			"^^", "||", "&&", "|", "&",
			"==", "!=", "~=", "!~=", "<=", ">=", "<", ">",
			"<<", ">>", ">>>", "+", "-", "*", "/", "%", "/_", "\u2220", "^", "**",
			"|||", "+", "-", "~", "!", "++", "--",
			"{", "}", "(", ")", "[", "]",
			".", ",", ";",
			"j",
			"\\[",
			"&{"
	};
	/**
	* This lists compile time keywords.
	*/
	String[] keywords = {
		"if", "else", "switch", "case", "default",
		"for", "break", "continue", "return", "dcl",
		"int", "null", "class", "new",
		"InCircuitWith", "NelderMead", "DifferentialEvolution",
		"Point", "NECSource", "NECWire", "DragTune", "MATH",
		"NEC2", "NECEND", "NECUnits", "true", "false",
		"at", "pragma", "Button", "SelectOneOf",
		"FileName", "String", "MultiValued", "Extended",
		"once", "try", "catch", "throw", "finally", "OnChange"
	};

	/**
	* An interface to report errors on tokens, where start and end are
	* the token's character indexes and msg is the error text.
	*/
	public interface Wrong { void wrong(int start, int end, String msg); }
	/**
	* Manage the index into the string we're looking to tokenize.
	*/
	class Index {
		/**
		* Return the index into the string we are looking to tokenize.
		* @return int is the index
		*/
		public int get() { return inputStreams.get(0).index; }
		/**
		* Set the index into the string we are looking to tokenize.
		* @param _found is what we need to set the index to.
		*/
		public void set(int _found) { inputStreams.get(0).index = _found; }
		/**
		* Advance the index into the string we are looking to tokenize.
		* @param _found is how much we need to advance the index.
		*/
		public void advance(int _found) { inputStreams.get(0).index += _found; }
	}
	/**
	* Here's the index into the string we're looking to tokenize.
	*/
	Index index = new Index();

	/**
	* Return the string we are working on.
	* @return String is the string we are working on.
	*/
	String expr() { return inputStreams.get(0).str; }

	/**
	* Are we looking at an operator?
	* @return true if we are looking at an operator, and have
	* consumed it if so.
	*/
	boolean atOp() {
		int start = index.get();
		String opFound = "";
		// Every operator is tried and the longest match wins, so ">>>=" beats ">>", ">" and ">>="
		// whatever their order in the list.
		for (String op : operators)
			if (lookingAt(op) && op.length() > opFound.length())
				opFound = op;
		// Nothing matched, so no input is consumed and the caller goes on to try identifiers and
		// strings.
		if (opFound.equals(""))
			return false;
		index.advance(opFound.length());
		addToken(Token.Type.OPR, start, opFound);
		return true;
	}
	/**
	* At end of the string we are working on?
	* @return true if we are at end of the current string
	* or there are no input streams.
	*/
	boolean atEnd() {
		// With no input streams this counts as at end, so callers never index into an empty list.
		if (inputStreams.size() != 0 && index.get() != expr().length())
			return false;
		return true;
	}
	/**
	* Do we have more stuff to process?
	* @return true if we have more stuff to process
	*/
	boolean isMore() {
		return !atEnd();
	}
	/**
	* Whether next character is whitespace?
	* Whitespace is a space, tab, newline or carriage return, or the
	* start of a comment.
	* @return true if the next character is whitespace
	*/
	boolean atWhite() {
		if (atEnd())
			return false;
		// Only the current stream is checked; moving on to the next stream is done by skipWhite.
		int c = expr().charAt(index.get());
		int i = " \t\n\r".indexOf(c);
		if (i >= 0)
			return true;
		if (lookingAt("//"))
			return true;
		// Inside an NEC2 block, "CM" and "CE" start comment lines, so they count as whitespace
		// there.
		if (inNEC && lookingAt("CM"))
			return true;
		if (inNEC && lookingAt("CE"))
			return true;
		if (lookingAt("/*"))
			return true;
		return false;
	}
	static S myS = new S();

	/**
	* The current matcher in use.
	*/
	Matcher matcher;
	/**
	* Are we looking at any of the Strings passed us?
	* @param opts A vararg of Strings.
	* @return true if any of the opts Strings match
	*/
	boolean lookingAt(String... opts) {
		for (String opt : opts)
			if (lookingAt(opt))
				return true;
		return false;
	}

    /**
    * Are we looking at this String s?
    * @param s A String.
    * @return true if s matches
    */
    boolean lookingAt(String s) {
        boolean rval = expr().startsWith(s, index.get());
        return rval;
    }

    /**
    * Are we looking at this String s?  If so consume it.
    * @param s A String.
    * @return true if s matches.
    */
    boolean consumeIf(String s) {
        if (lookingAt(s)) {
            index.advance(s.length());
            return true;
        }
        return false;
    }
	/**
	* Look at current input position.  If the current char
	* is white space or the beginning of a comment, skip over
	* the white space or the comment.  When the current input
	* stream is exhausted, move on to the next one.
	*/
	void skipWhite() {
		// Special case for NEC input
		if (inNEC && lookingAt(" ", "\t")) {
			// Inside NEC2, a run of blanks is a field separator, so it becomes one "<necWhite>"
			// token instead of being dropped.
			while (lookingAt(" ", "\t"))
				index.advance(1);
			addToken(Token.Type.OPR, index.get(), "<necWhite>");
		}
		for (;;) {
			// If we're at end, we'll either exit or continue
			// to process white in the next input stream.
			if ( atEnd() && inputStreams.size()>1) {
				inputStreams.remove(0);
				streamFirstToken = tokens.size();
				if (!leadingWhite.equals(""))
					S.p("Trailing whitespace:" + leadingWhite);
				leadingWhite = "";
				continue;
			}
			// Not looking at white means we can quit.
			if (!atWhite())
				return;

			// Line comments run up to and including the first "\r" or "\n", or to the end of the
			// stream.
			if (lookingAt("//") || (inNEC && lookingAt("CM")) || (inNEC && lookingAt("CE"))) {
				while (!atEnd() && !consumeIf("\r") && !consumeIf("\n"))
					index.advance(1);
			} else if (lookingAt("/*"))
				skipNested();
			else {
				// Inside NEC2, line ends matter, so each "\r" or "\n" gives its own "<eol>" token;
				// "\r\n" gives two.
				if ((lookingAt("\r") || lookingAt("\n")) && inNEC)
					addToken(Token.Type.OPR, index.get(), "<eol>");
				index.advance(1);
			}
		}
	}

	/**
	* Looking at "/*", skip over a nested comment.
	*/
	void skipNested() {
		index.advance(2);
		while(true) {
			if (atEnd())
				break;
			if (lookingAt("*/")) {
				index.advance(2);
				return;
			} else if (lookingAt("/*"))
				skipNested();
			else if (lookingAt("//"))
				index.advance(2);
			else
				index.advance(1);
		}
		// Reached only at the end of the stream with a comment still open.
		errorToken(index.get(), "Unterminated /* comment block");
	}
	/**
	* Add this token t starting at start index through index.get().
	* @param t is the token type to add.
	* @param start is where this token starts; it ends at index.get().
	* @param s is the object associated with this token type.
	* @return the Token that we have added.
	*/
	Token addToken(Token.Type t, int start, Object s) {
		String text = "";
		String xpr = expr();
		// The token text is the source between start and the current index; for synthetic tokens
		// such as "<END>" or "<eol>" that is empty, so s's text is used.
		if (start >= 0 && start <xpr.length() && index.get()>=0 && index.get()<=xpr.length())
			text = expr().substring(start, index.get());
			if (text.equals(""))
				text = s+"";
		Token token = Token.make(inputStreams.get(0), t, start,
			index.get(), text, s);
		// The pending whitespace goes to this token and is then reset, so each token owns only the
		// whitespace before it.
		token.whiteSpace = leadingWhite;
		leadingWhite = "";
		tokens.add(token);
		return token;
	}
	/**
	* Add the error msg to the token starting at start, or to a new
	* UNKNOWN token if there is none.
	* @param start is where the token starts.
	* @param msg is the error message.
	*/
	void errorToken(int start, String msg) {
		// An error at a position that already has a token in the current stream is attached to
		// that token, so no duplicate UNKNOWN token is made.
		for (int i = streamFirstToken; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.start == start) {
				t.addError(msg);
				return;
			}
		}
		Token token = addToken(Token.Type.UNKNOWN, start, null);
		token.addError(msg);
	}

	/**
	* Crack a string.
	* We're looking at a '"', a '\'' or a unicode left quote (U+201C).
	* Strings have escapes, which are replaced in the resulting String.
	* A unicode left quote is terminated by a unicode right quote (U+201D).
	*/
	void crackString() {
		int start = index.get();
		String term = atChar();
		// Special case for the left unicode quote.
		if (term.equals("\u201C")) term = "\u201D";
		// Escape letters and their results line up by position, e.g. "n" at index 2 maps to a
		// newline; the quote itself can be escaped.
		String escapes="tbnr\\"+term;
		String escapeTo="\t\b\n\r\\"+term;
		index.advance(1);
		String s = "";
		while (!atEnd()) {
			if (lookingAt(term)) {
				index.advance(1);
				addToken(Token.Type.STR, start, s);
				return;
			} else if (atChar().equals("\u201D") && term.equals("\"")) {
				// A unicode right quote also ends a '"' string.
				index.advance(1);
				addToken(Token.Type.STR, start, s);
				return;
			}
			else if (!lookingAt("\\")) {
				s += atChar();
				index.advance(1);
			}
			else {
				index.advance(1);
				// String terminator nowhere to be seen
				if (atEnd())
					break;
				String st = atChar();
				index.advance(1);
				int i = escapes.indexOf(st);
				if (i >= 0)
					s += escapeTo.substring(i,i+1);
				else
					s += st;
			}
		}
		// Reached only when the stream ends before the closing quote.
		errorToken(start, "Expected ending '\"'");
	}

	/**
	* Crack a number.
	* Numbers can be matched by a number of patterns.
	* Generally we are looking a clean decimal number.
	*/
	void crackNumber() {
		int start = index.get();
		MyValueOf mvo = new MyValueOf(expr(), index.get());
		if (mvo.tookSome){
			index.set(mvo.end);
			// With JSuffixOK a trailing "j" is eaten as part of the number, but the stored value
			// stays the value MyValueOf parsed.
			if ((options & CrackOption.JSuffixOK)!=0 && "j".equals(atChar()))
				index.advance(1);
			addToken(Token.Type.NUM, start, mvo.value);
		}
	}


	/**
	* Return the current thing we are looking at.
	* @return String which is the current character or "" at the end of the String
	*/
	String atChar() {
		if (atEnd())
			return "";
		return expr().substring(index.get(), index.get()+1);
	}

	/**
	* Print the tokens that have errors, showing their errors at the same time.
	* @param tokens are our tokens
	*/
	static void dumpTokens(ArrayList<Token> tokens) {
		String rval;
		for (Token t : tokens) {
			rval = " "+t;
			if (t.newErrors == null)
				continue;
			for (String e : t.newErrors)
				rval += " "+e;
			System.out.println(rval);
		}
	}

	/**
	* The JIsOperator flag is looking for strings like "j[a-zA-Z]+".
	* That expression must be as long as possible.
	*
	* @return whether the token is a JOperator
	*/
	boolean jOperator() {
		int start = index.get();
		// Unless JIsOperator is set this does nothing, and a leading "j" is handled like any other
		// identifier start.
		if (0 == (options & CrackOption.JIsOperator))
			return false;
		// This runs before atOp, so "jx" becomes one identifier and not the operator "j" followed
		// by "x".
		if (matches(jIdentPattern)){
			addIdentToken(start, matcher.group(1));
			return true;
		}
		return false;
	}

	/**
	* Are we a number?
	* @return true if we are looking at # component and chomp it if we do
	*/
	boolean atNumber() {
		int start;
		// Input starting with "." also tries the number path; when no number is read, the "."
		// falls through to atOp.
		int tmp = numberStart.indexOf(atChar());
		if (tmp < 0)
			return false;
		start = index.get();
		crackNumber();
		if (index.get() == start)
			// Shouldn't happen?
			return false;
		// Here we have number[Ident] or number either of which are errors
		if (atIdent())
			errorToken(start, "Malformed Number");
		// Here we have number.ident or number. either of which are errors
		if (".".equals(atChar()))
			errorToken(start, "Malformed Number");
		return true;
	}

	/**
	* Are we at a string.
	* @return true and crack a string if we are looking at the start of a string
	*/
	boolean atString() {
		if (lookingAt("\"")) {
			crackString();
		}
		// The unicode version of the start quote.
		else if (lookingAt("“")) {
			crackString();
		} else if (lookingAt("”")) {
			int start = index.get();
			index.advance(1);
			errorToken(start, "unexpected unicode right '\"'");
		}
		else if (lookingAt("\'")) {
			crackString();
		}
		else
			return false;
		return true;
	}
	/**
	* Make an identifier token
	* @param start of the token
	* @param str consumed
	*/
	void addIdentToken(int start, String str) {
		Token.Type type = Token.Type.IDNT;
		for (String kw : keywords)
			if (kw.equals(str)) {
				// The NEC2 and NECEND keywords switch the NEC handling in skipWhite and atWhite on
				// and off.
				type = Token.Type.KEYWORD;
                // NEC2
                if (str.equals("NEC2"))
                    inNEC = true;
                if (str.equals("NECEND"))
                    inNEC = false;
            }
		for (String kw : appKeywords)
			if (kw.equals(str))
				type = Token.Type.APPKEYWORD;
        index.advance(str.length());
        addToken(type, start, str);
	}
	/**
	* Are we matching a Pattern?  If so set matcher.
	* @param p Pattern we are looking for.
	* @return true if the Pattern matches.
	*/
	boolean matches(Pattern p){
		// The matcher works on the rest of the string, so group offsets count from the current
		// index.
		String str = this.expr().substring(this.index.get());
		matcher = p.matcher(str);
		return matcher.lookingAt();
	}
	/**
	* Are we looking at an identifier name?
	* Matches identPattern, which also allows '$' and Greek letters.
	*
	* @return true if we are and we have consumed it and set matcher
	*/
	boolean atIdent() {
		int start = index.get();
		if (atEnd())
			return false;
		if (!matches(identPattern))
			return false;
		addIdentToken(start, matcher.group(1));
		return true;
	}

	/**
	* Initialize the character by character Tokenizer.
	* Flags allow restriction of the cracking into the Tokens
	* specified.
	*/
	public Crack(String[] kw, long... flags) {
		appKeywords = kw;
		for (long flag : flags)
			this.options = this.options | flag;
	}

	/**
	* Add an input stream to the list of input streams.
	* @param is is the string and where it came from.
	*/
	void addInputStream(InputStream is) {
		// Null streams are dropped without notice.
		if (is == null)
			return;
		this.inputStreams.add(is);
	}

    /**
* This is how we convert Strings to tokens when debugging.
* @param str are the strings to crack
* @return the cracked tokens
*/
	public ArrayList<Token> crack(String... str) {
        for (String s : str)
		    addInputStream(new InputStream("<debugging>", s, null));
		return doCrack();
	}
	/**
* This is how we convert a list of InputStreams into Tokens.
* @param inStreams is the list of InputStreams
* @return the cracked tokens
*/
	public ArrayList<Token> crack(ArrayList<InputStream> inStreams) {
		// Null or empty input gives null, not an empty token list.
		if (inStreams == null)
			return null;
		if (inStreams.size() == 0)
			return null;
		for (InputStream inStream : inStreams)
			addInputStream(inStream);
		return doCrack();
	}
	/**
* This does the work after the input streams are ready.
* @return the cracked tokens
*/
	public ArrayList<Token> doCrack() {
		skipWhite();
		while(!atEnd()) {
			int start = index.get();
			// Order matters: j identifiers before numbers, numbers before operators so ".5" is a
			// number, operators before identifiers so "j" alone is an operator.
			if (jOperator()){}
			else if (atNumber()){}
			else if (atOp()) {}
			else if (atIdent()) {}
			else if (atString()) {}
			else {
				// An unknown character is used up one at a time, so the loop always moves forward.
				String what = expr().substring(index.get(), index.get()+1);
				index.advance(1);
				errorToken(start, "don't recognize char '"+what+"'");
			}
			skipWhite();
		}
		// Every token list ends with "<END>", marked at the last character of the last stream.
		addToken(Token.Type.OPR, expr().length()-1, "<END>");
		return tokens;
	}


	/**
* @return A String of tokens
*/
	@Override
	public String toString(){
		String rval = "";
		for (Token t : tokens)
			rval += t+"\n";
		return rval;
	}

	/**
* Are there any errors in the tokens?
* @return true if there are errors
*/
	public boolean hasErrors() {
		return hasErrors(tokens);
	}
	/**
* Are there any errors in this list of tokens?
* @param tokens are our tokens
* @return true if there are errors
*/
	public static boolean hasErrors(ArrayList<Token> tokens) {
		for (Token tkn : tokens)
			if (tkn.hasError())
				return true;
		return false;
	}
	/**
* If there are any errors in the current list of tokens, dump them.
* @return true if there are and we dumped
*/
	public boolean dumpIfErrors() {
		return dumpIfErrors(tokens);
	}

    /**
    * If there are any errors in this list of tokens, dump the tokens
    * and errors.
    * @param tokens are our tokens
    * @return true if there are and we dumped
    */
    public static boolean dumpIfErrors(ArrayList<Token> tokens) {
        if (!hasErrors(tokens))
            return false;
		dumpTokens(tokens);
		return true;
	}

    /**
    * Pass each error of each token, with its character positions [start, end), to m.
    * @param m is an implemented interface to wrong on the tokens.
    */
    public void wrong(Wrong m) {
        for (Token t : tokens) {
            if (t.hasError())
                for (String str : t.newErrors)
                    m.wrong(t.start, t.end, str);
        }
    }
    /**
    * Dump the tokens.
    */
    public void dumpTokens() { dumpTokens(this.tokens); }

	/**
	* Report the errors in this list of tokens.
	* @param verbose will also list the tokens without errors
	* @return String of the errors
	*/
	public String errors(boolean verbose){
		String rval = "";
		for (Token t : tokens)
			if (t.hasError()) {
				rval += t+":";
				for (String e : t.newErrors)
					rval +=  " "+e;
				rval +=  "\n";
			} else if (verbose)
				rval += t+"\n";
		return rval;
	}
	/**
	* Flag for running test().
	*/
	public static boolean doTest = false;
	/**
	* Crack these strings and print out the tokens with errors if any.
	*/
	public void test(){
		crack("class", "Dog{Int a=23;}");
		dumpTokens(this.tokens);
	}
	/**
	* Do what clients want when errors exist.
	*/
	public void reportErrors() {
		for (Token t : tokens)
			t.reportErrors();
	}
}
