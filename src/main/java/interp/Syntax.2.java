package interp;

import jalnobex.Complex;

import java.util.ArrayList;

import nec2.Task;
import nec2.XForm;

public class Syntax {
	Scope scope;
	int tknPtr = 0;
	long options = 0L;

	// Operator.
	// This represents a MATHEMATICA like operator.
	// It includes an operation string, and the token from
	// the document that caused it to exist.
	public class Opr {
		Token srcToken;
		String op;

		/**
		 * @param o op string
		 */
		public Opr(String o) {
			op = o;
			// A synthetic OPR token stands in until specify() attaches the real one.
			srcToken = new Token(o);
			srcToken.setType(Token.Type.OPR);
		}

		/**
		 * @param st source token
		 * @return an Opr
		 */
		public Opr specify(Token st) {
			// The level's shared Opr is never modified. A copy carries the real document token so
			// errors point at the source.
			Opr rslt = new Opr(op);
			rslt.srcToken = st;
			return rslt;
		}

		public Opr(Token t) {
			srcToken = t;
			op = t.s;
		}
	}

	// asgnOp parses the higher level first and then hands the result
	// to asgnOpBody to look for an assignment operator.

	Parser asgnOp = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) {
			// The token is captured before the higher level consumes input, so asgnOpBody can
			// refer back to where the expression began.
			Token peek = at(); // marker for a syntax source entry
			FTPL rslt = lvl.higher(whatsOK);
			return asgnOpBody(whatsOK, lvl, peek, rslt);
		}
	};

	class Level {
		Level previous;
		Parser parser;
		Opr[] oprs;

		/**
		 * @param p the parser
		 * @param args operator strings for this level
		 */
		public Level(Parser p, String... args) {
			// Each new Level links to the one constructed just before it, and higher() delegates
			// to that one. Levels must therefore be created from the tightest-binding level to the
			// loosest.
			previous = previousLevel;
			previousLevel = this;
			parser = p;
			oprs = new Opr[args.length];
			for (int i = 0; i < args.length; i++) {
				oprs[i] = new Opr(args[i]);
			}
		}

		/**
		 * @param whatsOK level stuff which must be OK
		 * @return the FTPL parse
		 */
		public FTPL higher(long whatsOK) {
			// Relies on previous being non-null, so it must never be called on the first Level
			// created.
			return previous.parser.parse(previous, whatsOK);
		}
	}

	/**
	 * Field initializers run in textual order, so this captures the last Level constructed by an
	 * initializer above this line; getSaves, processPoint and forInitDeclaration start their
	 * parses from it.
	 */
	Level assignLevel = previousLevel;
	/**
	 * Token last seen for an Open curly brace
	 */
	Token outerOpenCurly = null;
	/**
	 * Token last seen for a Closing curly brace
	 */
	Token outerCloseCurly = null;

	/**
	 * Interface for parse methods
	 */
	interface Parser {
		/**
		 * @param lvl     the lexer/parser levels
		 * @param whatsOK long variable used to watch for constructs not allowed in
		 *                certain places
		 * @return an FTPL parse result
		 */
		FTPL parse(Level lvl, long whatsOK);
	}

	Parser colonOp = new Parser() {
		/**
		 * colonOp tries for a range in a matrix ay before b every c 1:2:3
		 *
		 * @param lvl     this level
		 * @param whatsOK requirements for success
		 * @return a constructed parse if found otherwise just move up
		 */
		@Override
		public FTPL parse(Level lvl, long whatsOK) {
			FTPL start = lvl.higher(whatsOK);
			// make 1::2 for case statements...
			if (inCase(whatsOK) && atOp(":")) {
				// In a case label, "a:b" becomes a "::" node tagged IsCaseValue, and here only a
				// is attached.
				FTPL rslt = makeTPL(whatsOK, new Token(take(), Token.Type.OPR, "::"));
				appendArgs(rslt, start);
				rslt.addTag("IsCaseValue");
				return rslt;
			}
			// saw start, if not matrix expression just return
			if (!inEXPR(whatsOK))
				return start;
			// a NULL comes back for some statements like 'break'
			if (start == null)
				return start;
			// no colon where expected
			Opr opr = takeMatchAt(lvl.oprs);
			if (opr == null)
				return start;
			FTPL end = lvl.higher(whatsOK);
			if (end == null)
				syntaxError("Expected end specification");
			// In an expression the step part is mandatory, so a two-part "a:b" is an error here.
			// The full form is "start:end:[logStep] step".
			mustOp(":");
			FTPL logFlag = constant(whatsOK, null, takeIfIdent("logStep"));

			FTPL dotsFlag = constant(whatsOK, null, inDOTS(whatsOK));
			FTPL steps = lvl.higher(whatsOK);
			if (atEnd())
				syntaxError("Unexpected EOF");
			if (steps == null)
				syntaxError("Expected a step size");
			FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<colonOperation>"));
			// The args order is fixed as dots flag, log flag, start, end, steps.
			appendArgs(invk, dotsFlag, logFlag, start, end, steps);
			invk.addTag("<colonOperation>");
			return invk;
		}
	};

	/**
	 * takeMatchAt finds an operator that matches the current token, if any
	 *
	 * @param oprs array of operators to check if any match
	 * @return the operator matched
	 */
	Opr takeMatchAt(Opr[] oprs) {
		// The first matching entry wins, so array order matters when one operator is a prefix of
		// another.
		for (Opr opr : oprs)
			if (atOp(opr.op)) {
				Opr rslt = opr.specify(at());
				take();
				return rslt;
			}
		return null;
	}

	/**
	 * parens is a parse method for grouping parentheses
	 */
	Parser parens = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) {
			FTPL rslt = null;
			if (atOp("(")) {
				take();
				rslt = getRVal(whatsOK, "Expression");
				mustOp(")");
			} else
				rslt = lvl.higher(whatsOK);
			return rslt;
		}
	};

	/**
	 * mathematicaInvoke parses an identifier enclosed in this level's operator
	 * and a closing "]", then hands it to functionInvocation.
	 */
	Parser mathematicaInvoke = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) {
			// 3*[hello]...won't parse
			if (!adjacentOK())
				return lvl.higher(whatsOK);
			// require "["...
			Opr opr = takeMatchAt(lvl.oprs);
			if (opr == null)
				return lvl.higher(whatsOK);
			if (!atIdent())
				syntaxError("Expected identifier");
			FTPL ident = makeTPL(whatsOK, take());
			mustOp("]");
			FTPL tmp = functionInvocation(whatsOK, ident);
			return tmp;
		}
	};

	/**
	 * preOp is a parse method for operators that go before their operand as prefix
	 */
	Parser preOp = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) {
			Opr opr;
			// if there are operators at this level check them out
			if ((opr = takeMatchAt(lvl.oprs)) != null) {
				if (opr.op.equals("j")) {
					// disallow j*..., and like things
					if (atOp(")") || atOp(";") || atOp("*") || atOp("+") || atOp("-") || atOp("/"))
						return constant(whatsOK, null, Complex.J);
					else
						return makeTPL(whatsOK, opr, parse(lvl, whatsOK));
				}
				// Recursing at the same level allows stacked prefixes such as "- -x".
				FTPL arg = parse(lvl, whatsOK);
				// a preOp is a nop?
				if (opr.op.equals("+"))
					return arg;
				else if (opr.op.equals("-"))
					return makeTPL(whatsOK, opr, constant(whatsOK, null, Complex.ZERO), arg);
				else
					return makeTPL(whatsOK, opr, arg);
			}
			return lvl.higher(whatsOK);
		}
	};

	/**
	 * suffixInc parses x++ i.e., a suffix increment
	 */
	Parser suffixInc = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) { // parse post ++ --
			FTPL higher = null;
			// parse the stuff before the operator
			higher = lvl.higher(whatsOK);
			if (higher == null || !higher.hasTag("SyntaxIsLVal"))
				return higher;
			// if they entered "++" "--"...
			Token opTkn = at();
			Opr opr = takeMatchAt(lvl.oprs);
			// no post unary, we are OK
			if (opr == null)
				return higher;
			// The op text gets "post" appended ("++" becomes "++post") to keep it distinct from
			// the prefix forms built by incOp.
			FTPL rslt = makeTPL(whatsOK, new Token(opTkn, Token.Type.OPR, opTkn.s + "post"));
			// The "assignment" tag lets getCommaSeparatedAssigns accept x++ as a statement
			// element.
			rslt.addTag("assignment"); // fake these too
			appendArgs(rslt, higher);
			return rslt;
		}
	};

	/**
	 * matrixSuffix parses post transposition and post conjugation.
	 */
	Parser matrixSuffix = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) {
			FTPL soFar = lvl.higher(whatsOK);
			if (soFar == null)
				return soFar;
			Opr opr = null;
			// Repeated suffixes nest left to right, so x applied with two suffixes wraps as
			// op(op(x)).
			while ((opr = takeMatchAt(lvl.oprs)) != null) {
				Token opTkn = opr.srcToken;
				FTPL rslt = makeTPL(whatsOK, new Token(opTkn, Token.Type.OPR, opTkn.s));
				appendArgs(rslt, soFar);
				soFar = rslt;
			}
			return soFar;
		}
	};

	/** incOp parses preinc and predec */
	Parser incOp = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) { // parse pre ++ --
			// The token is captured before takeMatchAt consumes it, so errors point at the
			// operator.
			Token opTkn = at();
			// if they entered "++" "--"...
			Opr opr = takeMatchAt(lvl.oprs);
			FTPL rslt = null;
			if (opr == null)
				rslt = lvl.higher(whatsOK);
			else {
				FTPL tmp = lvl.higher(whatsOK);
				if (tmp == null)
					return tmp;
				if (!tmp.hasTag("SyntaxIsLVal"))
					syntaxError(opr.srcToken, "Not a legal LVal");
				if (isOK(2097152L, whatsOK))
					syntaxError(opTkn, "side effects not allowed in this subexpression (1)");
				rslt = makeTPL(whatsOK, opr);
				appendArgs(rslt, tmp);
				rslt.addTag("assignment"); // fake these too
				// The result is no longer an LVal, so it cannot itself be the target of another
				// increment or an assignment.
				rslt.removeTag("SyntaxIsLVal");
			}
			return rslt;
		}
	};
	static private final boolean IncOK = true;

	String chooseOpen() {
		// "[" is used when adjacentOK() holds, otherwise "(". chooseClose returns the matching
		// closer.
		if (adjacentOK())
			return "[";
		return "(";
	}

	String chooseClose(Token open) {
		if (open.s.equals("["))
			return "]";
		return ")";
	}

	boolean getSaves(long whatsOK, FTPL saves) {
		return getSaves(whatsOK, saves, null, new String[] {});
	}

	boolean getSaves(long whatsOK, FTPL svs, FTPL opts, String[] options) {
		boolean sawNonOptional = false;
		for (; !atEnd() && !atOp(")");) {
			Token identTok = at();
			boolean option = false;
			for (int i = 0; i < options.length; i++)
				if (options[i].equals(identTok.gets()))
					option = true;
			sawNonOptional = sawNonOptional || !option;
			// Option names are declared before the parse so the assignment level resolves them.
			// They go to opts rather than svs. With an empty options array every entry is
			// non-optional, so the result is true exactly when at least one entry was seen.
			if (option)
				declareIdent(identTok, "dcl", true, true);
			// supports both a = 1...
			FTPL asgnOp = assignLevel.parser.parse(assignLevel, whatsOK);
			// or just "a" in the save list without an assignment.
			FTPL bucket = option ? opts : svs;
			if (asgnOp != null) {
				// a = modifies, and also ++a, a--
				if (asgnOp.hasTag("basicAssignment"))
					appendArgs(bucket, asgnOp);
				else if (asgnOp.hasTag("SyntaxIsLVal"))
					appendArgs(bucket, asgnOp);
				else
					syntaxError(identTok, "Expected assignment or assignable");
			}
			// A trailing "," or ";" before ")" is accepted. A null parse result is skipped
			// silently.
			if (!takeIfOp(";") && !takeIfOp(",") && !atOp(")"))
				syntaxError("Expected ',' or ';'");
		}
		if (!takeIfOp(")"))
			syntaxError("Expected ')'");
		return sawNonOptional;
	}

	FTPL processTry(long whatsOK) {
		FTPL rslt = makeTPL(whatsOK, take());
		FTPL saves = makeTPL(whatsOK, new Token(at(), "{"));
		boolean sawSaves = false;
		if (takeIfOp("(")) {
			sawSaves = getSaves(whatsOK, saves);
		}
		if (!atOp("{"))
			syntaxError("Expected '{'");
		FTPL statement = methodStatement(whatsOK);
		appendArgs(rslt, saves, statement);
		// A try with a save list may stand alone; without one it needs at least one catch or
		// finally.
		if (!sawSaves && !atKeyword("catch") && !atKeyword("finally"))
			syntaxError("Expected catch or finally");

		while (atKeyword("catch")) {
			take();
			mustOp("(");
			if (!atIdent())
				syntaxError("expected catch exception type");
			FTPL type = constant(whatsOK, null, take().gets());
			if (!atIdent())
				syntaxError("Expected identifier to store value");
			Token identTok = take();
			mustOp(")");
			if (!atOp("{"))
				syntaxError("Expected '{'");
			// The exception identifier is declared in its own scope, so it is visible only inside
			// this catch body.
			scope.pushScope();
			declareIdent(identTok);
			FTPL ident = makeTPL(whatsOK, identTok);
			FTPL catcher = methodStatement(whatsOK);
			// Each catch appends a group of four args: type, frame, ident, body. With one catch
			// plus finally, rslt holds 2 + 4 + 1 = 7 args, and finally is always last.
			appendArgs(rslt, type, makeFrameTPL(whatsOK), ident, catcher);
			scope.popScope();
		}

		if (atKeyword("finally")) {
			take();
			if (!atOp("{"))
				syntaxError("Expected '{'");
			FTPL fnl = methodStatement(whatsOK);
			appendArgs(rslt, fnl);
		}
		return rslt;
	}

	/* -- onChange ------------------------------------------------------- */

	FTPL processOnChange(long whatsOK) {
		Token hook = take();
		FTPL rslt = new FTPL(hook);
		mustOp("(");
		ArrayList<FTPL> targets = new ArrayList<FTPL>();
		Token targTok = at();
		// Targets are read one after another with no separator consumed. Each target must be
		// assignable.
		while (!atEnd() && !atOp(")")) {
			Token ptr = at();
			// Fixed flags of 4 are used here instead of the caller's whatsOK.
			FTPL ident = getRVal(4L, "What to Listen To");
			if (!ident.hasTag("SyntaxIsLVal"))
				syntaxError(ptr, "Unreasonable thing to watch");
			targets.add(ident);
		}
		mustOp(")");
		if (targets.size() == 0)
			syntaxError(targTok, "expected targets to watch");
		FTPL statement = methodStatement(4L);
		// The body is the first arg and the watched targets follow it.
		appendArgs(rslt, statement);
		for (FTPL tar : targets)
			appendArgs(rslt, tar);
		rslt.addTag("NoSemicolon");
		return rslt;
	}

	/* -- Optimizer ----------------------------------------------------- */

	FTPL processOptimizer(long whatsOK, String[] opts) {
		FTPL rslt = new FTPL(take());
		FTPL options = makeTPL(whatsOK, new Token(at(), "{"));
		FTPL saves = makeTPL(whatsOK, new Token(at(), "{"));
		// The scope is pushed before getSaves so that option names declared there stay local to
		// the optimizer body.
		scope.pushScope();
		Token tag = at();
		mustOp("(");
		// At least one non-option entry is required, so a list of options alone is rejected.
		if (!getSaves(whatsOK, saves, options, opts))
			syntaxError(tag, "Expected parameters to vary");
		if (atEnd())
			syntaxError("unexpected EOF");
		if (atOp("}"))
			syntaxError("unexpected '}'");
		FTPL statement = methodStatement(4L);
		rslt.addTag("NoSemicolon");
		appendArgs(rslt, makeFrameTPL(whatsOK), options, saves, statement);
		scope.popScope();
		return rslt;
	}

	/* -- POINT ---------------------------------------------------------- */
	// [100mHz] Point[Smith, (p1 = 1.5,p2=1.5), fd[pp1 p2],
	// fd[pp1 ^ p2 - p2]];
	// [100] Point[Smith, (..), fd[pp1]]
	// [100] Point[SWR, (..), fd[pp1]]
	// [100];
	FTPL processPoint(long whatsOK) {
		Token tag = take();
		FTPL rslt = makeTPL(whatsOK, tag);
		FTPL saves = makeTPL(whatsOK, new Token(at(), "{"));
		FTPL statements = makeTPL(whatsOK, new Token(at(), "{"));
		mustOp("(");
		// Smith or SWR or PWR
		if (!atIdent("Smith", "SWR", "PWR", "y1", "y2", "xy1", "xy2"))
			syntaxError("Expected canvas name (such as 'Smith' or 'SWR'");
		FTPL canvas = constant(whatsOK, null, take().gets());
		mustOp(",");
		FTPL anOp = null;
		boolean sawAssign = false;
		FTPL val = null;
		// startPtr is reset on each pass, so the recorded expression string covers only the last
		// parsed item.
		int startPtr = tknPtr;
		for (; !atEnd();) {
			startPtr = tknPtr;
			anOp = assignLevel.parser.parse(assignLevel, whatsOK);
			if (!anOp.hasTag("basicAssignment"))
				break;
			appendArgs(saves, anOp);
			sawAssign = true;
			if (!takeIfOp(","))
				break;
		}
		// At least one basic assignment must come before the value expression.
		if (!sawAssign)
			syntaxError("Expected at least one assignment");
		String expr = buildExprString(startPtr, tknPtr);
		anOp.src.expressionSource = expr;
		val = anOp;
		// remaining comma separated values are strings to display
		for (; !atEnd() && takeIfOp(",");)
			appendArgs(statements, getRVal(whatsOK, "string to display"));
		// default emits data
		if (statements.args.size() == 0) {
			// When no display strings follow, a single "default:" label is supplied.
			String label = "default:";
			appendArgs(statements, constant(whatsOK, null, label));
		}
		mustOp(")");
		// The args order is fixed as canvas, value, assignments, display strings.
		appendArgs(rslt, canvas, val, saves, statements);
		return rslt;
	}

	/* -- INCIRCUITWITH ----------------------------------------------- */

	FTPL processInCircuitWith(long whatsOK) {
		Token tag = take();
		FTPL rslt = makeTPL(whatsOK, tag);
		FTPL saves = makeTPL(whatsOK, new Token(at(), "{"));
		mustOp("(");
		getSaves(whatsOK, saves);
		// Bit 4 is added only after the save list, so it applies to the body alone. processReturn
		// requires this bit, which allows return inside the body.
		whatsOK = whatsOK | 4L;
		if (atEnd())
			syntaxError("Expected more");
		tag = at();
		FTPL statements = new FTPL(new Token(tag, Token.Type.OPR, "{"));
		getHackStatements(whatsOK, statements);
		appendArgs(rslt, saves, statements);
		rslt.addTag("NoSemicolon");
		return rslt;
	}

	/**
	 * getHackStatements tries to get either an expression or a set of statements.
	 *
	 * @param whatsOK    conditions that should have been met to parse here
	 * @param statements the hack statements
	 */
	void getHackStatements(long whatsOK, FTPL statements) {
		if (atOp("{"))
			appendMethodStatements(statements, whatsOK);
		else {
			FTPL expr = getRVal(whatsOK, "need expression");
			appendArgs(statements, expr);
			mustOp(";");
		}
	}

	/* -- throw statements... throw Exception("a","b"); -- */
	FTPL processThrow(long whatsOK) {
		FTPL rslt = makeTPL(whatsOK, take());
		FTPL type = constant(whatsOK, null, null);
		if (takeIfOp("(")) {
			// The type is either a parenthesized expression or a bare identifier kept as a string
			// constant.
			type = getRVal(whatsOK, "throw type");
			mustOp(")");
		} else if (atIdent())
			type = constant(whatsOK, null, take().gets());
		else {
			syntaxError("expected throw type identifier");
		}
		FTPL val = getRVal(whatsOK, "throw value");
		mustOp(";");
		appendArgs(rslt, type, val);
		return rslt;
	}

	FTPL processReturn(long whatsOK) {
		// return is legal only where an enclosing construct has set bit 4 of whatsOK. The value is
		// optional.
		if (0L == (whatsOK & 4L))
			syntaxError("Unexpected 'return'");
		FTPL rslt = makeTPL(whatsOK, take());
		if (!atOp(";"))
			appendArgs(rslt, getRVal(whatsOK, "Return Value"));
		mustOp(";");
		return rslt;
	}

	/**
	 * appendMethodStatements gathers up one or more statements collecting them to
	 * the body.
	 *
	 * @param body    FTPL with method statements appended
	 * @param whatsOK ability to parse special statements, for loops, returns...
	 */
	void appendMethodStatements(FTPL body, long whatsOK) {
		boolean added = at() == outerOpenCurly;
		mustOp("{");
		for (; !atEnd() && !atOp("}");) {
			FTPL part = methodStatement(whatsOK);
			if (part != null)
				appendArgs(body, part);
		}
		// The outermost block must close on exactly the recorded outer "}" token (identity
		// compare). An inner "}" that ends the outer block early leaves text behind and is
		// reported here.
		if (added && at() != outerCloseCurly) {
			if (atEnd())
				syntaxError("Unexpected EOF");
			else
				syntaxError("Unexpected text");
		}
		mustOp("}");
	}

	/**
	 * getCommaSeparatedAssigns parses a comma separated set of assignments.
	 *
	 * @param whatsOK controls what if anything is allowed at this point
	 * @param incOK   not used here
	 * @return the FTPL
	 */
	FTPL getCommaSeparatedAssigns(long whatsOK, boolean incOK) {
		Token fakeCurly = new Token(Token.Type.OPR, "{");
		FTPL rslt = makeTPL(whatsOK, fakeCurly);
		for (; !atEnd();) {
			// The keyword text is read before takeIfKeyword consumes it, so that declareIdent
			// receives "int" or "dcl".
			String type = at().gets();
			if (takeIfKeyword("int") || takeIfKeyword("dcl")) {
				if (!atIdent())
					syntaxError(at(), "Expected identifier");
				declareIdent(at(), type);
			}
			Token start = at();
			FTPL tmp = getRVal(whatsOK, "Expression");
			// these unary forms have saved the day, because of back-up parsing like
			// x + y++;
			if (!tmp.hasTag("assignment"))
				syntaxError(start, "Must be assignment");
			appendArgs(rslt, tmp);
			if (!takeIfOp(","))
				break;
		}
		return rslt;
	}

	/**
	 * isAsgnTPL looks for tag "assignment"
	 *
	 * @param tpl the tree
	 * @return true if the tree is not null and has the tag "assignment"
	 */
	boolean isAsgnTPL(FTPL tpl) {
		if (tpl == null)
			return false;
		return tpl.hasTag("assignment");
	}

	/**
	 * forInitDeclaration gets the next declaration
	 *
	 * @param whatsOK controls what if anything is allowed at this point
	 * @return the FTPL
	 */
	FTPL forInitDeclaration(long whatsOK) {
		if (!atIdent())
			syntaxError("Expected identifier 0");
		int oldTknPtr = tknPtr;
		FTPL rslt = makeTPL(whatsOK, take());
		if (!atOp("=")) {
			if (atOp("("))
				syntaxError("Can't define method here");
			syntaxError("Expected initialization");
		}
		// This is lookahead only: the identifier token was taken just to check for "=". The
		// pointer is rewound so the assignment level reparses the whole "x = ..." and the first
		// TPL is discarded.
		tknPtr = oldTknPtr;
		rslt = assignLevel.parser.parse(assignLevel, whatsOK);
		return rslt;
	}

	/**
	 * mayBeAForEach parses a foreach style for statement
	 *
	 * @param forToken the for token
	 * @param whatsOK  controls what if anything is allowed at this point
	 * @return the TPL potentially for each expression
	 */
	FTPL mayBeAForEach(Token forToken, long whatsOK) {
		int start = tknPtr;
		FTPL rslt = null;
		ArrayList<Token> identToks = new ArrayList<Token>();
		if (atKeyword("dcl") || atKeyword("int")) {
			Token dclToken = take();
			for (; !atEnd();) {
				if (!atIdent())
					syntaxError("Expected identifier");
				identToks.add(take());
				if (!takeIfOp(","))
					break;
			}
			if (atOp(":")) {
				Token colonToken = take();
				ArrayList<FTPL> lsts = new ArrayList<FTPL>();
				for (; !atEnd();) {
					FTPL lst = getRVal(whatsOK, "List for for");
					lsts.add(lst);
					if (!takeIfOp(","))
						break;
				}
				mustOp(")");
				// Idents and lists pair by position. For example, "for (dcl a, b : xs, ys)" walks
				// xs with a and ys with b.
				if (lsts.size() != identToks.size()) {
					syntaxError("Number of idents and number of lists must be the same");
				}
				scope.pushScope();
				for (Token identTok : identToks)
					declareIdent(identTok, dclToken.gets());

				FTPL identTPLs = makeTPL(whatsOK, dclToken);
				for (Token identTok : identToks)
					appendArgs(identTPLs, makeTPL(whatsOK, identTok));

				FTPL lstTPLs = makeTPL(whatsOK, colonToken);
				for (FTPL lstTPL : lsts)
					appendArgs(lstTPLs, lstTPL);

				FTPL body = methodStatement(whatsOK | 0x42L);
				rslt = makeTPL(whatsOK, new Token(forToken, "forEach"), makeFrameTPL(whatsOK), identTPLs, lstTPLs, body);
				scope.popScope();
				return rslt;
			}
		}
		// Rewinding lets processFor reparse a classic for header from just after "(". Nothing was
		// declared on this path, so no scope needs undoing.
		if (rslt == null)
			tknPtr = start;
		return null;
	}

	/* -- a define construct... define too[.5i] ; */
	FTPL processDefine(long whatsOK) {
		Token defineToken = take();
		FTPL rslt = makeTPL(whatsOK, defineToken);
		if (!atIdent())
			syntaxError("Expected identifier for define");
		Token iTkn = take();
		FTPL itpl = makeTPL(whatsOK, iTkn);
		// this can be a long string, it is taken by getRVal.
		FTPL equ = getRVal(whatsOK, "equivalence value");
		appendArgs(rslt, itpl, equ);
		mustOp(";");
		return rslt;
	}

	/* -- NECTask options  NECUnits m,m; */
	FTPL processNECUnits(long whatsOK) {
		Token unitsTok = take();
		Task necTask = necFactory(unitsTok);
		// Each task allows only one NECUnits statement.
		if (necTask.NECWireXYZScale != null)
			syntaxError("Only one NECUnits per element");
		XForm XYZUnits = XForm.find(at().gets());
		if (XYZUnits == null)
			syntaxError("expected 'meters','mm','feet',or 'inches'");
		take();
		// The radius units default to the XYZ units, and the comma is optional. So "NECUnits feet,
		// inches;" gives separate scales, while "NECUnits mm;" uses mm for both.
		XForm radiusUnits = XYZUnits;
		takeIfOp(",");
		if (!atOp(";")) {
			radiusUnits = XForm.find(at().gets());
			if (radiusUnits == null)
				syntaxError("expected 'meters','mm','feet',or 'inches'");
			take();
		}
		mustOp(";");
		// The scales are set only after the whole statement has parsed. The returned constant
		// carries no value.
		necTask.NECWireXYZScale = XYZUnits;
		necTask.NECWireRadiusScale = radiusUnits;
		return constant(0L, unitsTok, null);
	}

	/* -- a for statement... for (x = 3; x < 4; x++) */
	FTPL processFor(long whatsOK) {
		FTPL rslt = null;
		Token forToken = take();
		rslt = makeTPL(whatsOK, forToken);
		mustOp("(");
		// mayBeAForEach either returns the complete loop or rewinds. rslt above is discarded in
		// the foreach case.
		FTPL forEach = mayBeAForEach(forToken, whatsOK);
		if (forEach != null)
			return forEach;
		// The scope is pushed only for the classic form, because the foreach form pushes its own.
		scope.pushScope();
		FTPL init;
		if (atOp(";"))
			init = constant(whatsOK, null, 0);
		else
			init = getCommaSeparatedAssigns(whatsOK, false);
		mustOp(";");
		FTPL bool;
		Token condTkn = at();
		if (atOp(";"))
			bool = constant(whatsOK, null, 1);
		else
			bool = getRVal(whatsOK, "'While' expression");
		// An assignment as the loop condition is rejected.
		if (bool.hasTag("assignment"))
			syntaxError(condTkn, "Assignments in conditional no longer supported");
		mustOp(";");
		FTPL iterate;
		if (atOp(")"))
			iterate = constant(whatsOK, null, 0);
		else
			iterate = getCommaSeparatedAssigns(whatsOK, true);
		mustOp(")");
		FTPL body = methodStatement(whatsOK | 0x42L);
		appendArgs(rslt, makeFrameTPL(whatsOK), init, bool, iterate, body);
		scope.popScope();
		return rslt;
	}
}
