/*
 * Parses a cracked token list into an FTPL tree by recursive descent, declaring names in a Scope
 * as it goes. methodStatement dispatches statement forms, while expressions pass through a chain
 * of Level objects built in the field initialisers, each calling the next tighter level through
 * higher. One token cursor (tokens, tknPtr) is advanced by take and rewound for look-ahead. A bit
 * mask, whatsOK, is passed down the calls and decides which constructs are allowed where. Netlist
 * component lines, plot commands and NEC2 card decks become synthetic built-in invocations and
 * netlist elements during the parse.
 */
package interp;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analyze.AnalyzeEnv;

import elvatro.Database;

import evbeBex.EvbeBexEnv;

import nec2.Task;
import nec2.XForm;

import obveDex.Netlist2;

import optimization.DifferentialEvolution;
import optimization.NelderMead;

import parameters.DisplaySpace;

import params.ParamType;
import params.SCButtonParam;
import params.SCFileNameParam;
import params.SCMultiParam;
import params.SCSelectParam;
import params.SCStringParam;

import storage.SetSrcTag;
import storage.Storage;
import storage.StorageOptionalArg;

import utilities.S;

/**
 * One instance holds the state of one parse: the cursor, the Scope, the wire map, component
 * reservations, the lazily made NEC task and netlist factory, and the inductor lists that
 * verifyInductors checks once the whole source has been read.
 */
public class Syntax {

    /**
     * Selects the built-in table that BuiltIns.isBuiltIn and argCountOK search. enablePlot,
     * enableNetlist and enableSweepExpression replace it, and enableDriveBlock ORs bits into it.
     * extensionSyntax accepts netlist lines only when it equals 2.
     */
    public int builtInSpace = 8;

	/**
	 * A precedence level: its Parser, the operators it accepts, and a link to the level built just
	 * before it, which binds tighter.
	 */
	class Level {
		Level previous;
		Parser parser;
		Opr[] oprs;

		/**
		 * @param p the parser
		 * @param args operator strings for this level
		 */
		public Level(Parser p, String... args) {
			// Construction order sets precedence. Each new level points back to the latest one and
			// then becomes the latest, so a parse started at a later level reaches the earlier
			// ones through higher.
			previous = previousLevel;
			previousLevel = this;
			parser = p;
			// Each operator string becomes an Opr with a synthetic source token; takeMatchAt
			// copies the matched one with the real token.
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
			// Parses one step tighter by running the previous level's parser on that level, so
			// each parser handles only its own operators and delegates the rest.
			return previous.parser.parse(previous, whatsOK);
		}
	}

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


    /**
     * Static count of reports made through syntaxError(String, Token...), shared by all instances.
     */
    public static   int        errorSomewhere = 0;

    /**
     * Same text as the tag that colonOp puts on a '::' case value and that processSwitch and
     * methodStatement test.
     */
    public static final String ISCASEVALUE = "IsCaseValue";

    /**
     * Names of $-variables that programs may assign; the timing test programs below set
     * $MaxLoopCount.
     */
    public static final String EVALFREQUENCIES = "$EvalFrequencies";
    public static final String MAXLOOPCOUNT = "$MaxLoopCount";

    /**
     * Failure kind that testExpecting counts as success: SYNTAX for a SyntaxError, EXCEPTION for
     * an InterpException.
     */
    enum Expect {
        SYNTAX,
        EXCEPTION,
        READONLY
    }

    /** sentinel value standing for an empty index "[]" */
    public static final Complex EMPTYINDEX = new Complex(3487259.0, -243);

    /**
     * Tag names; makeTPL puts AUTOARRAY or AUTOSCALER on both the node and the storage of an
     * auto-declared parameter.
     */
    public static final String MEMBERNAME = "memberName";
    public static final String AUTOARRAY = "autoArray";
    public static final String AUTOSCALER = "autoScaler";

	/**
	 * Text of the keyword token that constant and assignTo build to carry a literal value.
	 */
	public static final String CONSTANTKEYWORD = "<constant>";

    /**
     * Tag that makeTPL and declareIdent put on a name directly followed by the call bracket.
     */
    public static final String INVOCATION = "InSyntaxMethodOrConstructor";

    /**
     * DIDASTAMP is the tag processClassBody searches for to split stamp statements from the rest.
     * The bracketed names are synthetic built-ins called for netlist stamps, NEC Y parameters, the
     * NEC init block and the database lookup.
     */
    public static final String DIDASTAMP = "DidAStamp";
    public static final String NETLISTSTAMP = "<netlistStamp>";
    public static final String NECGETYPARAMS = "<necGetYParams>";
    public static final String NECINITBLOCK = "<necInitBlock>";
    public static final String AC6LALOOKUP = "<elvatroLookup>";
    public static final String PLOTELEMENT = "PlotElement";

    /**
     * Tags set by asgnOpBody: every assignment gets ASSIGNMENT, and '=' or '.=' also get
     * BASICASSIGNMENT, which getSaves and processPoint require.
     */
    public static final String ASSIGNMENT = "assignment";
    public static final String BASICASSIGNMENT = "basicAssignment";



    /**
     * Identifier that starts a checkReserveLocationName line.
     */
    public static final String RESERVELOCATION = "ReserveComponentLocation";

    /**
     * Identifier that starts a checkWireDeclaration line.
     */
    public static final String WIREDECLARATION = "WireDeclaration";

    /**
     * Prefix of the hidden method that processSelect makes to hold a selection's option list.
     */
    public static final String INITSELECTOPTIONS = "_iso_";

    /**
     * Operator text of the node that construct builds for 'new C(...) {...}'.
     */
    public static final String OVERLAY = "<overlayOp>";

    /**
     * ADDSCOPE heads the frame node that makeFrameTPL builds around the current scope.
     */
    public static final Token ADDSCOPE = new Token(Token.Type.OPR, "<ScopeAddScope>");
    public static final Token REMOVESCOPE = new Token(Token.Type.OPR, "<ScopeRemoveScope>");

    /**
     * Stands for the enclosing object when 'new' has no explicit outer object; it is also the
     * outer of an augmentation class.
     */
    public static final Token GETINCLASS = new Token(Token.Type.OPR, "<GetInClass>");

    /**
     * Names of the class-level variable holding the NEC Task, and of the component that stampNEC
     * declares for its Y parameters.
     */
    public static String NECBLOCK = "_NECBLOCK";
    static String NECBLOCKYPARAMS = "_NECBLOCK_YPARAMS";
	/**
	 * Name under which enableNetlist stores the Netlist2 factory; the test sources read members
	 * through it, as in __Netlist.sprm0.p.
	 */
	static String NETLISTNAME = "__Netlist";


    /**
     * Declarations for the parse; buildSymbolTable and doATest replace it with a fresh Scope
     * before parsing.
     */
    Scope scope;
    Environment env = null;

    /**
     * Token list being parsed; syntaxBaseExpression installs it already wrapped in the synthetic
     * outer braces.
     */
    ArrayList<Token> tokens;

	/**
	 * Cursor into tokens. Look-ahead code saves and restores it, and syntaxError(Token,String) may
	 * move it back.
	 */
	int tknPtr = 0;
    /**
     * Tree produced by the last syntaxBaseExpression.
     */
    FTPL tPLs = null;
    public SetGet  code1;

    boolean
        pragmaNoAutoDeclare = false;

    /**
     * Parameters declared by auto-declaration, SelectOneOf, String and the like go into
     * displaySpace. processExtended switches it to the extended space for the body of an Extended
     * statement.
     */
    public static final DisplaySpace extendedDisplaySpace    = new DisplaySpace("Extended");
    public static final DisplaySpace defaultDisplaySpace     = new DisplaySpace("Default");
    DisplaySpace displaySpace = defaultDisplaySpace;

    /** wraps a token without declaring it, tagging it when it names a built in */
    FTPL noDeclareIdent(Token t) {
        // No scope lookup or auto-declaration happens here, so member names, structure tags and
        // class names can be wrapped without creating variables.
        FTPL rslt = new FTPL(t);

        Object bi;
        if ((bi = BuiltIns.isBuiltIn(builtInSpace, t)) != null)
            rslt.addTagWithValue("BuiltIn", bi);

           return rslt;
    }


    /**
     * Component names reserved by ReserveComponentLocation and not yet claimed by a component
     * line.
     */
    ArrayList<String> reservations = new ArrayList<>();
    /** declares and returns the new component name or reserves it for automatic allocation when the component line is executed*/

    FTPL declareComponentName(Token t, boolean...args) {
        // A true first extra argument marks this call as a reservation; component lines pass none.
        boolean reservation = (args.length!=0) && args[0];

        // Components are class members, so a component declared inside a method or block is
        // refused.
        if (!scope.amAtClassLevel())
            syntaxError(t, "Can't declare component here");

        // addToClass returns null when the name already exists at class level.
        Storage newStorage = scope.addToClass(t, "dcl", false);

        if (newStorage == null) {
            // A clash is accepted only for a reserved name. The reservation is used up, and the
            // existing storage takes this token as its source tag.
            if (reservations.contains(t.s))
                ;
            else
                syntaxError(t, "Already Used:"+t.gets());

            reservations.remove(t.s);

            Storage there = scope.findStorageFor(t);
            if (there instanceof SetSrcTag)
                ((SetSrcTag)there).setSrcTag(t);
        }
        else
            if (reservation) reservations.add(t.s);

        FTPL rslt = new FTPL(new Token(t,t.s));

            return rslt;
    }

    /**
     * Set by checkSwitch when an SW component line is parsed; clearObservers resets it.
     */
    public static boolean observedSwitch = false;

	/**
	 * Set by processMultiValued; clearObservers resets it.
	 */
	public static boolean observedMultiValued = false;

    public static void clearObservers() {
        observedSwitch = false;
        observedMultiValued = false;
    }


    /**
     * Wires by name, filled by ensureWire; testExpecting clears it before each test parse.
     */
    HashMap<String,Wire> wires = new HashMap<>();

    /** registers and declares a wire the first time it is seen; returns the previously registered wire, if any */
    Wire ensureWire(Object arg) {
        // Callers often pass a new Wire for each mention, so only the first Wire of a name is
        // stored and declared. The result is null on that first sighting and the stored Wire
        // afterwards.
        Wire wire = (Wire)arg;
        Wire found = wires.get(wire.s);

        if (found == null) {
            wires.put(wire.s, wire);
            declareIdent(wire);
        }
        return found;
    }
    boolean NOTNECESSARY = false;


    /** declares an identifier in the current scope and returns its FTPL */
    FTPL declareIdent(Token t) {
                  // Short forms: the default type is 'dcl', and onlyNew is true, so declaring the
                  // same name twice in one scope is an error.
                  return declareIdent(t, "dcl"); }
    FTPL declareIdent(Token t, String type) { return declareIdent(t, type,  true,  false); }
    FTPL declareIdent(Token t, String type,  boolean onlyNew,  boolean notRO ) {
        FTPL rslt = new FTPL(t);

        Object bi;
        // A name followed by the call bracket is a method call or construction, so it is tagged
        // and not declared.
        if (atOp(chooseOpen()) ) {
            rslt.addTag("InSyntaxMethodOrConstructor");
            return rslt;
        }
        // Built-in names are tagged with their table entry; declaring one while onlyNew is set is
        // an error.
        if ((bi = BuiltIns.isBuiltIn(builtInSpace, t)) != null) {
            rslt.addTagWithValue("BuiltIn", bi);
            if (onlyNew)
                syntaxError(t, "'" + t.s + "'"+" is a Built In Function or Constant");
            return rslt;
        }

        // addToTOS puts the name in the innermost scope and returns null when it is already there.
        Storage st = scope.addToTOS(t, type, false);

        if ( (st == null ) && onlyNew)
            syntaxError(t, "Wire, variable, or component already declared or built in:" + t.s);

        return rslt;
    }

    /**
     * Returns false, so makeTPL's unknown-name branch auto-declares a parameter instead of
     * reporting the name.
     */
    boolean noAutoAllowed() { return false;}


    /** builds the FTPL for a token; an unknown identifier is looked up in scope and, if absent, declared automatically */
    FTPL makeTPL(long whatsOK, Token t, FTPL...args) {
        FTPL rslt = new FTPL(t);

        // Only identifiers are looked up; numbers, strings, keywords and operators just carry
        // their token and the given arguments.
        if (t.isType(Token.Type.IDNT)) {

            BuiltIns.BuiltInInstruction bi;
            if ((bi = BuiltIns.isBuiltIn(builtInSpace, t)) != null) {

                // Built-in constants are folded now: the routine is called with null arguments,
                // and its value becomes a constant node at the current token.
                if (bi.hasKeyword("<IsConstant>")) {
                    Object value = bi.routine.routine(null, null);
                    FTPL con = constant(whatsOK, at(), value);
                    return con;
                }
                rslt.addTagWithValue("BuiltIn", bi);
            }  else
                if (atOp(chooseOpen()) ) {
                    rslt.addTag("InSyntaxMethodOrConstructor");
                }
            else {
                // A declared name is found through the scope chain.
                Storage st = scope.findStorageFor(t);

                    if (st != null) {
                        // The node is assignable unless the name is a wire, is read-only, or is a
                        // component name still reserved. An autoScaler tag on the storage is
                        // copied to the node.
                        if (wires.get(rslt.src.s) == null &&
                            !st.getReadOnly() &&
                            !reservations.contains(t.gets()))
                            rslt.addTag("SyntaxIsLVal");
                        if (st.hasTag("autoScaler"))
                            rslt.addTag("autoScaler");
                    }
                else
                if (t.s.startsWith("$")) {
                    if (PreferencesMenu.legacy$VarAllocation.has()) scope.addToTOS(t, "dcl", false);
                    else                                            scope.addToClass(t, "dcl", false);

                    rslt.addTag("SyntaxIsLVal");
                }
                else {
                    if (noAutoAllowed()) syntaxError(t, "Not previously declared");

                    // Any other unknown name becomes a user parameter in the current display
                    // space: a file parameter when '[' follows, as in S[1], otherwise a numeric
                    // one.
                    st = scope.addToParams(t, (atOp("["))? ParamType.FILEPARAM:ParamType.NUMERICPARAM, displaySpace);

                    if (st == null) syntaxError(t,"No place to put requested item");
                    // Under a scope path prefix, inside an expression context (exprOK set), the
                    // storage is also marked as used in a sweep expression.
                    if (    st.hasTag("<ScopePathPrefix>") &&
                            inEXPR(whatsOK))
                        st.addTag("<ScopeInSweepExpression>");

                    // The node and the storage both get autoArray or autoScaler, so later stages
                    // can tell how the parameter was created; the scalar form also stays
                    // assignable.
                    if (atOp("[") ) {
                        rslt.addTag("autoArray");
                       st.addTag(AUTOARRAY);
                    }
                    else {
                        rslt.addTag("SyntaxIsLVal", AUTOSCALER);
                        st.addTag(AUTOSCALER);
                    }
                }
            }
        }

        // Arguments are attached for every kind of token; appendArgs reports a missing operand.
        appendArgs(rslt,  args);
        return rslt;
    }

    /**
     * Same as the Token form, using the operator's real source token.
     */
    FTPL makeTPL(long whatsOK, Opr opr, FTPL...args) {
        return makeTPL(whatsOK, opr.srcToken, args);}


    /**
     * Built-in table used for argument-count checks and fuzzy name suggestions.
     */
    BuiltIns builtIns = BuiltIns.getBuiltIns();

    /**
     * Option bit that makes juxtaposed operands multiply and switches calls to '[' ']'. The MATH
     * statement sets it for its block.
     */
    static final long ADJACENTMULTIPLY = 1;

    /**
     * Option bits from the constructor, plus ADJACENTMULTIPLY while a MATH block is parsed.
     */
    long options = 0L;

    /**
     * Bits for whatsOK. Callers add them to allow a construct below them, and methodStatement
     * strips some for nested statements. The code often writes the raw values: 4 is returnOK, 0x40
     * is breakOK, 0x42 is continueAndBreakOK, 0x100 is caseOK and 0x200 is exprOK.
     */
    static final long continueOK = 0x0002;
    static final long returnOK = 0x0004;
    static final long functionDCLOK = 0x0008;
    static final long pragmaOK = 0x0010;
    static final long inExtended = 0x0020;
    static final long breakOK = 0x0040;
    static final long continueAndBreakOK = (continueOK | breakOK);
    static final long dotsOK = (0x0080);
    static final long caseOK = (0x0100);
    public static final long exprOK = (0x0200);
    public static final long plotOK = (0x0400);
    public static final long funcOK = (0x0800);
    public static final long enableGeneratorDriveOK = 0x1000;
    public static final long enableIsolateDriveOK = 0x2000;
    public static final long enableIsolateLoadOK = 0x4000;

    public static final long enableNBlockOK = 0x8000;
    public static final long enableFunctionBlockOK = 0x10000;
    public static final long enableDaemonBlockOK = 0x20000;
    public static final long enableRUSEOK = 0x40000;
    public static final long definesOK = 0x80000;
    public static final long dialectOK = 0x100000;

    /**
     * Set in whatsOK where an expression must not change state; asgnOpBody and incOp then refuse
     * assignments and increments.
     */
    public static final long NOSIDEEFFECTS = 0x200000;

    /**
     * Set in whatsOK while a NEC2 card block is open, so a nested NEC2 is refused and NECEND is
     * accepted.
     */
    public static final long NEC2 = 0x400000;





    /**
     * Starts with a Scope over the given environment and ORs the option bits together.
     */
    public Syntax(Environment e, long... opts) {
        this.scope = new Scope(e);
        for(long opt:opts)
            this.options |= opt;
    }
    /**
     * Leaves scope unset; buildSymbolTable assigns one right after calling this constructor.
     */
    public Syntax(Environment e) {
    }

    /** thrown for the first halting syntax error */
    public class  SyntaxError extends RuntimeException {
        /**
         * Message and token, filled in by the syntaxError methods before throwing.
         */
        String      msg;
        Token       tkn;
    }


    /** marks the error on the given tokens (or the current token) and throws a SyntaxError */
    void syntaxError(String msg, Token...tokens) {
        // Counts the report, marks every given token, and then hands the first one to
        // syntaxError(Token,String), which throws. With no tokens, it reports at the current
        // token.
        errorSomewhere++;
        SyntaxError se = new SyntaxError();

        if (tokens.length != 0) {
            for (Token t:tokens) {
                t.addError(msg);
                se.tkn = t;
                se.msg = msg;
            }
            syntaxError(tokens[0], msg);
        }  else
            syntaxError(msg, at());

        throw se;
    }
    /** marks the error on the token, falling back to the nearest token taken from an input stream, and throws */
    void syntaxError(Token t, String msg) {
        SyntaxError se = new SyntaxError();

            // Synthetic tokens have no input stream, so the cursor is walked back to the nearest
            // token that came from the source and the error is marked there. The cursor is not
            // restored, since the throw follows.
            if (t.inputStream == null) {
                while (!atEnd() && (tknPtr >=0) && (at().inputStream == null))
                    tknPtr -= 1;
                t = at();
            }
            t.addError(msg);
        se.tkn = t;
        se.msg = msg;

        throw se;
    }

	// Operator.
	// This represents a MATHEMATICA like operator.
	// It includes an operation string, and the token from
	// the document that caused it to exist.
	public class Opr {
		/**
		 * A matched operator: its text, and the token it was found at, which becomes the node's
		 * source.
		 */
		Token srcToken;
		String op;

		/**
		 * @param o op string
		 */
		public Opr(String o) {
			// The source token is synthetic here; specify gives each match its real token.
			op = o;
			srcToken = new Token(o);
			srcToken.setType(Token.Type.OPR);
		}

		/**
		 * @param st source token
		 * @return an Opr
		 */
		public Opr specify(Token st) {
			// Copies instead of changing the Opr held by the Level, so different nodes don't share
			// one source token.
			Opr rslt = new Opr(op);
			rslt.srcToken = st;
			return rslt;
		}

		/**
		 * Wraps an existing token, taking its text as the operator.
		 */
		public Opr(Token t) {
			srcToken = t;
			op = t.s;
		}
	}

    /**
     * True when any bit of what is set in whatsOK; the two arguments can be swapped because this
     * is a plain AND.
     */
    boolean isOK(long whatsOK, long what) {
        if ((0 != (what & whatsOK)))
            return true;
        return false;
    }
    /**
     * Opposite of isOK: true when none of the bits are set.
     */
    boolean notOK(long whatsOK, long what) {
        if ((0 == (what & whatsOK)))
            return true;
        return false;
    }

    /** prints the next n tokens without consuming them */
    void dbg(int n) {
        // Prints n tokens from the cursor, then restores tknPtr so parsing is unchanged.
        int startPtr = tknPtr;
        for (int i = 0; i < n; i += 1) {
            S.dangle(at());
            take();
        }
        tknPtr = startPtr;
        S.p();
    }


    /**
     * Current token; take never moves past the end marker, which keeps this index inside the list.
     */
    Token at()      { return tokens.get(tknPtr); }

    /**
     * At the end marker the cursor stays put, so repeated takes return the end token instead of
     * running off the list.
     */
    Token take()    {
        if (atEnd()) return at();
        return tokens.get(tknPtr++);
    }

    /**
     * The end marker is an operator token whose converted value is '<END>'.
     */
    boolean atEnd() {
        if (!at().isType(Token.Type.OPR)) return false;
        if (!"<END>".equals(at().converted)) return false;
        return true;
    }

    /**
     * The end marker is ruled out before the type test.
     */
    boolean    atKeyword() {
        if (atEnd()) return false;
        if (!at().isType(Token.Type.KEYWORD)) return false;
        return true;
    }
    /**
     * True when the current keyword's text equals any of the given strings.
     */
    boolean atKeyword(String...strs) {

        if (!atKeyword()) return false;
        for (String str : strs)
             if ((str.equals(at() .s))) return true;
        return false;
    }
    /**
     * Same as atKeyword, for application keywords such as plot, rms, write and legend.
     */
    boolean atAppKeyword() {
        if (atEnd()) return false;
        if (!at().isType(Token.Type.APPKEYWORD)) return false;
        return true;
    }
    boolean atAppKeyword(String...strs) {
        if (!atAppKeyword()) return false;
        for (String str : strs)
            if (str.equals(at() .s))
                return true;
        return false;
    }
    /**
     * True when the current identifier's text matches one of the names; with no names it is false.
     */
    boolean    atIdent(String...names) {
        if (!atIdent()) return false;
        for (String name : names)
            if (name.equals(at() .s))
                return true;
        return false;
    }
    /**
     * Plain identifier test; false at the end marker.
     */
    boolean    atIdent() {
        if (atEnd()) return false;
        if (!at().isType(Token.Type.IDNT)) return false;
        return true;
    }
    /**
     * String literal test; the end marker does not count.
     */
    boolean atString() {
        if (!atEnd()) {
            if (at().isType(Token.Type.STR))
                return true;
        }
        return false;
    }


    boolean atNumber() {
        if (!atEnd()) {
            if (at().isType(Token.Type.NUM))
                return true;
        }
        return false;
    }


    /**
     * Any operator token other than the end marker.
     */
    boolean atOp() {
        if (!atEnd()) {
            if (at().isType(Token.Type.OPR))
                return true;
        }
        return false;
    }
    /**
     * Compares the whole token text, so '<=' and '<' are distinct tokens and don't match each
     * other.
     */
    boolean atOp(String str) {
        Token at = at();
        if (atOp() && (at.s.equals(str)))
                return true;
        return false;
    }


    /**
     * Each consumes the token only when it matches and reports whether it did; they are used for
     * optional separators and keywords.
     */
    boolean takeIfKeyword(String str) {
        boolean rslt=atKeyword(str); if (rslt) take(); return rslt; }
    boolean takeIfIdent(String str) {
        boolean rslt=atIdent(str); if (rslt) take(); return rslt; }
    boolean takeIfOp(String str) {
        boolean rslt=atOp(str);  if (rslt) take(); return rslt; }


    /**
     * Parses at most one operator of its level: 'a < b' becomes <(a, b) and returns at once, so
     * comparisons don't chain here.
     */
    Parser      boolOp = new Parser() { public FTPL parse(Level lvl, long whatsOK) {
        FTPL rslt = lvl.higher(whatsOK);
        Opr opr;
        if ((opr = takeMatchAt(lvl.oprs)) != null) {
            FTPL second = lvl.higher(whatsOK);
            rslt = makeTPL( whatsOK, opr, rslt, second);
            return rslt;
            }
        return rslt;
    }};
    Parser      triOp   = new Parser() { public FTPL parse(Level lvl, long whatsOK) {
        // Kept so that an assignment used as the condition is reported at its first token.
        Token condTkn = at();
        FTPL rslt = lvl.higher(whatsOK);
        if (rslt == null)
            return rslt;

        Opr opr;
        if ((opr = takeMatchAt(lvl.oprs)) != null) {
            if (rslt.hasTag("assignment"))
                syntaxError(condTkn,"Assignments in conditional no longer supported");

            // Both branches recurse into this level, so 'a ? b : c ? d : e' nests to the right;
            // the ':' between the branches is required.
            FTPL ifTrue =   triOp.parse(lvl, whatsOK);
            mustOp(":");
            FTPL ifFalse =  triOp.parse(lvl, whatsOK);


            // Node arguments are the condition, the true branch and the false branch.
            rslt = makeTPL( whatsOK, opr, rslt, ifTrue, ifFalse);
            return rslt;
        }
        return rslt;
    }};

	// asgnOp parses the higher level first and then hands the result
	// to asgnOpBody to look for an assignment operator.

	Parser asgnOp = new Parser() {
		@Override
		public FTPL parse(Level lvl, long whatsOK) {
			Token peek = at(); // marker for a syntax source entry
			// The left side is parsed one level tighter; asgnOpBody then checks for an assignment
			// operator after it.
			FTPL rslt = lvl.higher(whatsOK);
			return asgnOpBody(whatsOK, lvl, peek, rslt);
		}
	};

    /**
     * Turns the already parsed left side into an assignment when an operator of this level
     * follows; otherwise returns it unchanged.
     */
    FTPL asgnOpBody(long whatsOK, Level lvl, Token peek, FTPL rslt ) {
            boolean groupAsgn;

            // Recorded before the operator is consumed, because '.=' and ':=' may have targets not
            // tagged SyntaxIsLVal, such as the <autoDialect> call built by checkDialectAssign.
            groupAsgn = atOp(".=");
            boolean jamAsgn   = atOp(":=");


        Opr opr;
        if ((opr = takeMatchAt(lvl.oprs)) != null) {
            if (rslt == null)
                syntaxError(peek, "Not a legal target for assign. (s1)");

            if ( !(jamAsgn || groupAsgn) &&
                !rslt.hasTag("SyntaxIsLVal"))
                syntaxError(peek, "Not a legal target for assign.(s2)");

            // Assignments are refused where NOSIDEEFFECTS is set.
            if (isOK(NOSIDEEFFECTS, whatsOK))
                syntaxError(peek, "side effects not allowed in this subexpression (1)");

            // The right side recurses into asgnOp, so 'a = b = 1' groups as a = (b = 1).
            FTPL second = asgnOp.parse(lvl, whatsOK);

            FTPL tmp = makeTPL( whatsOK, opr);

            // The operator node gets the target and the value as its two arguments.
            rslt = appendArgs(tmp, rslt,second);
            // A value that needs no ';', such as an InCircuitWith block, passes that on to the
            // whole assignment.
            if (second.hasTag("NoSemicolon"))
                rslt.addTag("NoSemicolon");
            rslt.addTag(ASSIGNMENT);
            if (opr.op.equals("="))
                rslt.addTag(BASICASSIGNMENT);
            if (opr.op.equals(".="))
                rslt.addTag(BASICASSIGNMENT);
        }
        return rslt;
    }

    /**
     * apndArgs returning true is reported as a missing operand, with a hint when the cursor is at
     * the end of the source.
     */
    FTPL appendArgs(FTPL to, FTPL...args) {
        if (to.apndArgs(args)) {

            String tmp = "Needed an operand";
            if (atEnd()) tmp += "(Unexpected EOF?)";
            syntaxError(to.src, tmp);
        }
        return to;
    }





    /**
     * True inside MATH blocks, where ADJACENTMULTIPLY is set.
     */
    boolean     adjacentOK() { return optionIsSet(ADJACENTMULTIPLY); }
    /**
     * True when any bit of opt is set in the constructor or MATH options.
     */
    boolean     optionIsSet(long opt) { if (0 != (options & opt) ) return true; return false;  }
    Parser      adjOp = new Parser() {
        public FTPL parse(Level lvl, long whatsOK) {
            // Outside MATH blocks this level only passes the tighter result through.
            FTPL rslt = lvl.higher(whatsOK);
            if (!adjacentOK()) return rslt;


                // adjacent operands are joined by an implied multiplication
                while (!atEnd() &&
                        (!atOp() ||
                                atOp("(") ||
                                atOp("\\["))) {

                    // The implied '*' borrows the next operand's start and end, so errors and
                    // source ranges point at it. In a MATH block '2 x y' becomes *(*(2, x), y).
                    Opr impliedTimes = new Opr("*");
                    Token peeked = at();
                        impliedTimes.srcToken.start = peeked.start;
                        impliedTimes.srcToken.end   = peeked.end;
                    FTPL second = lvl.higher(whatsOK);
                    rslt = makeTPL( whatsOK, impliedTimes, rslt, second);
                }

        return rslt;
    }};
    Parser      selectDotInvoke = new Parser() {
        public FTPL parse(Level lvl, long whatsOK) {
            // Parses the base, then loops over the '.', call-bracket and '[' selectors attached to
            // it.
            FTPL rslt = lvl.higher(whatsOK);
            if (rslt == null) {
                return rslt;
            }

            // Saved so that an unsupported member name can be left for the caller. Each pass ends
            // by tagging DotOrIndexOK, so this back-up can happen only at the first selector.
            int oldTknPtr = tknPtr;

            while (
                    (atOp(".")||
                    atOp(chooseOpen())                 ||
                    atOp("["))) {

                Token peek = at();


                if (atOp(".") ) {
                    take();
                    // 'x.new C(...)' constructs C with x as the outer object.
                    if (atKeyword("new"))
                        rslt = construct(whatsOK, rslt);
                    else {
                        if (!atIdent())
                            syntaxError("expected member selection");

                        else
                            // only these member names, or a chain already dotted or indexed, are selected here
                            if (atIdent("M") ||
                                atIdent("A") ||
                                atIdent("R") ||
                                atIdent("X") ||
                                atIdent("I") ||
                                rslt.hasTag("DotOrIndexOK"))
                       {
                            // The node is '.'(member, object); the member name is wrapped without
                            // being declared, and the selection is assignable.
                            rslt = makeTPL(whatsOK, peek, noDeclareIdent(take()), rslt);
                            rslt.addTag("SyntaxIsLVal");
                        }
                        else {
                            // A '.' after an untagged base with another member name is not a
                            // selection here, so the '.' is given back to the caller.
                            tknPtr = oldTknPtr;
                            return rslt;
                        }
                    }
                } else {
                    // '[' indexes only outside MATH blocks; inside them it is the call bracket.
                    if (!adjacentOK() &&
                            atOp("[")) {

                        FTPL index = null;
                        take();
                            // Empty brackets, as in a[], index with the EMPTYINDEX sentinel.
                            if (atOp("]"))
                            index = constant(whatsOK, at(), EMPTYINDEX);
                        else
                         index = getRVal(whatsOK, "Indexing Expression");

                        mustOp("]");
                        // The index node is '['(index, array) and is assignable, so a[i] = v
                        // works.
                        rslt = appendArgs( makeTPL(whatsOK, peek), index, rslt);
                        rslt.addTag("SyntaxIsLVal");

                    } else
                        if (atOp(                      chooseOpen())) {
                            // A call bracket after the chain calls it, e.g. obj.f(1) or f(1)(2).
                            rslt    = functionInvocation(whatsOK, rslt);
                    }
                }
                rslt.addTag("DotOrIndexOK");
            }
            // A result still tagged BuiltIn here is a bare built-in name; it is wrapped into a
            // call and is no longer assignable.
            if (rslt.hasTag("BuiltIn")) {
                rslt = autoInvoke(whatsOK, rslt);
                rslt.removeTag("SyntaxIsLVal");
            }

            return rslt;
    }};

    /**
     * Builds <getFileParamValue>(soFar, args...) and reads the bracketed argument list that must
     * start at the cursor.
     */
    FTPL getImpedance(long whatsOK, FTPL soFar) {
            FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<getFileParamValue>"));
            appendArgs(invk, soFar);
            appendArgumentValues(whatsOK, invk);
        return invk;
    }


    Parser      binOp = new Parser() { public FTPL parse(Level lvl, long whatsOK) {
        // Left-associative: 'a - b - c' loops to -(-(a, b), c).
        FTPL rslt = lvl.higher(whatsOK);
        Opr opr;
        while ((opr = takeMatchAt(lvl.oprs)) != null) {
            FTPL second = lvl.higher(whatsOK);
            rslt = makeTPL( whatsOK, opr, rslt, second );
        }
        return rslt;
    }};

	/**
	 * Token last seen for an Open curly brace
	 */
	Token outerOpenCurly = null;
	/**
	 * Token last seen for a Closing curly brace
	 */
	Token outerCloseCurly = null;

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
			// Parses the first value one level tighter before deciding what a colon means.
			FTPL start = lvl.higher(whatsOK);
			// make 1::2 for case statements...
			if (inCase(whatsOK) && atOp(":")) {
				// In a case label such as '3:', the colon becomes a '::' node tagged IsCaseValue
				// with the value as its argument; processSwitch keeps only that argument.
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
			// A value with no colon after it, as in '5', comes back unchanged.
			if (opr == null)
				return start;
			// A range needs both colons: '1:10:1' gives start 1, end 10 and step 1. The identifier
			// logStep may follow the second colon.
			FTPL end = lvl.higher(whatsOK);
			if (end == null)
				syntaxError("Expected end specification");
			mustOp(":");
			// The Boolean from takeIfIdent becomes the constant's value; constant converts only
			// Integer and Double to Complex.
			FTPL logFlag = constant(whatsOK, null, takeIfIdent("logStep"));

			// Records whether dotsOK was set in whatsOK.
			FTPL dotsFlag = constant(whatsOK, null, inDOTS(whatsOK));
			FTPL steps = lvl.higher(whatsOK);
			if (atEnd())
				syntaxError("Unexpected EOF");
			if (steps == null)
				syntaxError("Expected a step size");
			// Arguments are dotsFlag, logFlag, start, end and steps. methodStatement sees the
			// <colonOperation> tag and lets an optional comma end the statement.
			FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<colonOperation>"));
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
		// Operators are tried in declaration order against the whole current token. On a match the
		// token is consumed and the Opr is copied with it as source.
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
			// Inside parentheses the full assignment-level grammar applies. The group is tagged
			// DotOrIndexOK so that selectors may follow it.
			if (atOp("(")) {
				take();
				rslt = getRVal(whatsOK, "Expression");
				mustOp(")");
				rslt.addTag("DotOrIndexOK");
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
			// Without the opening operator, the tighter level handles the token.
			if (opr == null)
				return lvl.higher(whatsOK);
			if (!atIdent())
				syntaxError("Expected identifier");
			// The identifier goes through makeTPL, so an unknown name is auto-declared before
			// functionInvocation reads the arguments.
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
				// 'j' directly before ')', ';', '*', '+', '-' or '/' is the constant J, so '2*j'
				// and '(j)' work; before an operand it applies to that operand, as in 'j 3'.
				if (opr.op.equals("j")) {
					// disallow j*..., and like things
					if (atOp(")") || atOp(";") || atOp("*") || atOp("+") || atOp("-") || atOp("/"))
						return constant(whatsOK, null, Complex.J);
					else
						return makeTPL(whatsOK, opr, parse(lvl, whatsOK));
				}
				// The operand is parsed at this same level, so prefixes stack, e.g. '- -x' or
				// '!~x'. Unary minus becomes 0 - arg, and unary plus returns the operand itself.
				FTPL arg = parse(lvl, whatsOK);
				// a preOp is a nop?
				if (opr.op.equals("+"))
					return arg;
				else if (opr.op.equals("-"))
					return makeTPL(whatsOK, opr, constant(whatsOK, null, Complex.ZERO), arg);
				else
					return makeTPL(whatsOK, opr, arg);
			}
			// With no prefix operator, the tighter level handles the token.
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
			// Only assignable results take a postfix ++ or --; others are returned before the
			// operator is looked at.
			if (higher == null || !higher.hasTag("SyntaxIsLVal"))
				return higher;
			// if they entered "++" "--"...
			Token opTkn = at();
			Opr opr = takeMatchAt(lvl.oprs);
			// no post unary, we are OK
			if (opr == null)
				return higher;
			// The node text is the operator plus 'post', so 'x++' gives ++post(x). It is tagged
			// assignment so it can stand as a statement or as a for-loop step.
			FTPL rslt = makeTPL(whatsOK, new Token(opTkn, Token.Type.OPR, opTkn.s + "post"));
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
			// Suffixes repeat left to right: 'A^T^*' gives ^*(^T(A)).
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
			Token opTkn = at();
			// if they entered "++" "--"...
			Opr opr = takeMatchAt(lvl.oprs);
			// Without a prefix ++ or --, the tighter level handles the token.
			FTPL rslt = null;
			if (opr == null)
				rslt = lvl.higher(whatsOK);
			else {
				// '++x' parses x one level up and requires it to be assignable.
				FTPL tmp = lvl.higher(whatsOK);
				if (tmp == null)
					return tmp;
				if (!tmp.hasTag("SyntaxIsLVal"))
					syntaxError(opr.srcToken, "Not a legal LVal");
				// 2097152 is 0x200000, the NOSIDEEFFECTS bit.
				if (isOK(2097152L, whatsOK))
					syntaxError(opTkn, "side effects not allowed in this subexpression (1)");
				// The result is tagged assignment, like the postfix form, and is not itself
				// assignable.
				rslt = makeTPL(whatsOK, opr);
				appendArgs(rslt, tmp);
				rslt.addTag("assignment"); // fake these too
				rslt.removeTag("SyntaxIsLVal");
			}
			return rslt;
		}
	};
	static private final boolean IncOK = true;

	/**
	 * MATH blocks call with '[' and everywhere else uses '('; makeTPL, declareIdent,
	 * selectDotInvoke and autoInvokeIfOnly all test this bracket.
	 */
	String chooseOpen() {
		if (adjacentOK())
			return "[";
		return "(";
	}

	/**
	 * '[' pairs with ']', and anything else pairs with ')'.
	 */
	String chooseClose(Token open) {
		if (open.s.equals("["))
			return "]";
		return ")";
	}

	/**
	 * Save list with no option names.
	 */
	boolean getSaves(long whatsOK, FTPL saves) {
		return getSaves(whatsOK, saves, null, new String[] {});
	}

	/**
	 * Reads entries up to ')' and consumes it. Each entry is an assignment or a bare assignable
	 * name. Names listed in options are declared fresh and go to opts; the rest go to svs. Returns
	 * whether any non-option entry was seen.
	 */
	boolean getSaves(long whatsOK, FTPL svs, FTPL opts, String[] options) {
		boolean sawNonOptional = false;
		for (; !atEnd() && !atOp(")");) {
			Token identTok = at();
			boolean option = false;
			for (int i = 0; i < options.length; i++)
				if (options[i].equals(identTok.gets()))
					option = true;
			// One non-option entry is enough to make the result true.
			sawNonOptional = sawNonOptional || !option;
			if (option)
				declareIdent(identTok, "dcl", true, true);
			// supports both a = 1...
			FTPL asgnOp = assignLevel.parser.parse(assignLevel, whatsOK);
			// or just "a" in the save list without an assignment.
			FTPL bucket = option ? opts : svs;
			// 'a = 1', '++a' and a bare 'a' are accepted; other expressions are refused.
			if (asgnOp != null) {
				// a = modifies, and also ++a, a--
				if (asgnOp.hasTag("basicAssignment"))
					appendArgs(bucket, asgnOp);
				else if (asgnOp.hasTag("SyntaxIsLVal"))
					appendArgs(bucket, asgnOp);
				else
					syntaxError(identTok, "Expected assignment or assignable");
			}
			// Entries are separated by ';' or ','; the last one may be followed directly by ')'.
			if (!takeIfOp(";") && !takeIfOp(",") && !atOp(")"))
				syntaxError("Expected ',' or ';'");
		}
		if (!takeIfOp(")"))
			syntaxError("Expected ')'");
		return sawNonOptional;
	}

	FTPL processTry(long whatsOK) {
		// Node arguments in order: saves and body; then type, frame, variable and body for each
		// catch; then the finally body.
		FTPL rslt = makeTPL(whatsOK, take());
		FTPL saves = makeTPL(whatsOK, new Token(at(), "{"));
		boolean sawSaves = false;
		// A parenthesised save list, as in 'try (a = 1) {...}', makes catch and finally optional.
		if (takeIfOp("(")) {
			sawSaves = getSaves(whatsOK, saves);
		}
		if (!atOp("{"))
			syntaxError("Expected '{'");
		FTPL statement = methodStatement(whatsOK);
		appendArgs(rslt, saves, statement);
		if (!sawSaves && !atKeyword("catch") && !atKeyword("finally"))
			syntaxError("Expected catch or finally");

		while (atKeyword("catch")) {
			take();
			mustOp("(");
			if (!atIdent())
				syntaxError("expected catch exception type");
			// The exception type is kept as its name string and is not resolved.
			FTPL type = constant(whatsOK, null, take().gets());
			if (!atIdent())
				syntaxError("Expected identifier to store value");
			Token identTok = take();
			mustOp(")");
			if (!atOp("{"))
				syntaxError("Expected '{'");
			// Each catch gets its own scope, so the exception variable is local. The frame is
			// built after the declaration, so it includes that variable.
			scope.pushScope();
			declareIdent(identTok);
			FTPL ident = makeTPL(whatsOK, identTok);
			FTPL catcher = methodStatement(whatsOK);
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
		// Targets are read one expression at a time until ')', with no separator handling; each
		// must be assignable.
		while (!atEnd() && !atOp(")")) {
			Token ptr = at();
			// Permission 4 (returnOK) replaces the caller's bits, here and for the body.
			FTPL ident = getRVal(4L, "What to Listen To");
			if (!ident.hasTag("SyntaxIsLVal"))
				syntaxError(ptr, "Unreasonable thing to watch");
			targets.add(ident);
		}
		mustOp(")");
		if (targets.size() == 0)
			syntaxError(targTok, "expected targets to watch");
		FTPL statement = methodStatement(4L);
		// The body comes first, and the watched targets follow it.
		appendArgs(rslt, statement);
		for (FTPL tar : targets)
			appendArgs(rslt, tar);
		rslt.addTag("NoSemicolon");
		return rslt;
	}

	/* -- Optimizer ----------------------------------------------------- */

	FTPL processOptimizer(long whatsOK, String[] opts) {
		// Optimizer call, e.g. NelderMead(a = 1, b = 2, opt = 3) {...}. Entries named in opts are
		// options; the rest are parameters to vary.
		FTPL rslt = new FTPL(take());
		FTPL options = makeTPL(whatsOK, new Token(at(), "{"));
		FTPL saves = makeTPL(whatsOK, new Token(at(), "{"));
		// A scope for this statement, so option names declared by getSaves are local to it.
		scope.pushScope();
		Token tag = at();
		mustOp("(");
		// getSaves returns false when only option names appeared, which leaves nothing to vary.
		if (!getSaves(whatsOK, saves, options, opts))
			syntaxError(tag, "Expected parameters to vary");
		if (atEnd())
			syntaxError("unexpected EOF");
		if (atOp("}"))
			syntaxError("unexpected '}'");
		FTPL statement = methodStatement(4L);
		rslt.addTag("NoSemicolon");
		// Arguments: the frame of the local scope, options, saves and body.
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
		// Point(canvas, assignments..., value, strings...). For 'Point(Smith, p = 1.5, f(p), 'x')'
		// the save list holds p = 1.5, the value is f(p), and the display list holds 'x'.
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
		int startPtr = tknPtr;
		for (; !atEnd();) {
			startPtr = tknPtr;
			anOp = assignLevel.parser.parse(assignLevel, whatsOK);
			// The loop ends at the first item that is not a plain '=' assignment, and that item
			// becomes the value. If the commas ran out first, the last assignment is the value and
			// also stays in saves.
			if (!anOp.hasTag("basicAssignment"))
				break;
			appendArgs(saves, anOp);
			sawAssign = true;
			if (!takeIfOp(","))
				break;
		}
		if (!sawAssign)
			syntaxError("Expected at least one assignment");
		// The value's source text is rebuilt from the tokens it spans.
		String expr = buildExprString(startPtr, tknPtr);
		anOp.src.expressionSource = expr;
		val = anOp;
		// remaining comma separated values are strings to display
		for (; !atEnd() && takeIfOp(",");)
			appendArgs(statements, getRVal(whatsOK, "string to display"));
		// default emits data
		if (statements.args.size() == 0) {
			// With no strings given, a single 'default:' label is used.
			String label = "default:";
			appendArgs(statements, constant(whatsOK, null, label));
		}
		mustOp(")");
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
		// 4 (returnOK) is added so that the body may return.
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
			// The single-expression form needs a closing ';'.
			FTPL expr = getRVal(whatsOK, "need expression");
			appendArgs(statements, expr);
			mustOp(";");
		}
	}

	/* -- throw statements... throw Exception("a","b"); -- */
	FTPL processThrow(long whatsOK) {
		// 'throw Type value;' or 'throw (expr) value;'. A bare identifier is taken as a name
		// string; a parenthesised type is an expression.
		FTPL rslt = makeTPL(whatsOK, take());
		FTPL type = constant(whatsOK, null, null);
		if (takeIfOp("(")) {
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
		// return is allowed only where returnOK (4) is set, as in method, optimizer and handler
		// bodies.
		if (0L == (whatsOK & 4L))
			syntaxError("Unexpected 'return'");
		FTPL rslt = makeTPL(whatsOK, take());
		// The value is optional, so 'return;' leaves the node with no arguments.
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
		// Notes whether this brace is the synthetic outer one that syntaxBaseExpression inserted.
		boolean added = at() == outerOpenCurly;
		mustOp("{");
		for (; !atEnd() && !atOp("}");) {
			FTPL part = methodStatement(whatsOK);
			if (part != null)
				appendArgs(body, part);
		}
		// The outer block must close at the synthetic outer '}'. A stray '}' in the source ends
		// the loop early, and the text after it is reported.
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
		// Builds a '{' node holding each assignment of a for-loop init or step, e.g. 'i = 0, j =
		// 1' or 'i++, j--'.
		Token fakeCurly = new Token(Token.Type.OPR, "{");
		FTPL rslt = makeTPL(whatsOK, fakeCurly);
		for (; !atEnd();) {
			// Read before takeIfKeyword consumes it, so type is 'int' or 'dcl' when a declaration
			// follows.
			String type = at().gets();
			if (takeIfKeyword("int") || takeIfKeyword("dcl")) {
				if (!atIdent())
					syntaxError(at(), "Expected identifier");
				declareIdent(at(), type);
			}
			Token start = at();
			// Only results tagged assignment are accepted, which includes ++ and -- in both
			// positions.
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
		// Looks one identifier ahead to check for '=', then rewinds so the whole assignment is
		// parsed at assignLevel.
		if (!atIdent())
			syntaxError("Expected identifier 0");
		int oldTknPtr = tknPtr;
		FTPL rslt = makeTPL(whatsOK, take());
		if (!atOp("=")) {
			// A '(' after the name would be a function definition, which cannot appear here.
			if (atOp("("))
				syntaxError("Can't define method here");
			syntaxError("Expected initialization");
		}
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
		// Start of the header, restored when this is not a for-each so that processFor can read it
		// normally.
		int start = tknPtr;
		FTPL rslt = null;
		ArrayList<Token> identToks = new ArrayList<Token>();
		// Form: for (dcl a, b : listA, listB) body, with one list per variable.
		if (atKeyword("dcl") || atKeyword("int")) {
			Token dclToken = take();
			for (; !atEnd();) {
				if (!atIdent())
					syntaxError("Expected identifier");
				identToks.add(take());
				if (!takeIfOp(","))
					break;
			}
			// Without ':' after the names this is an ordinary for header.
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
				if (lsts.size() != identToks.size()) {
					syntaxError("Number of idents and number of lists must be the same");
				}
				// Loop variables get their own scope, which is popped after the body.
				scope.pushScope();
				for (Token identTok : identToks)
					declareIdent(identTok, dclToken.gets());

				FTPL identTPLs = makeTPL(whatsOK, dclToken);
				for (Token identTok : identToks)
					appendArgs(identTPLs, makeTPL(whatsOK, identTok));

				FTPL lstTPLs = makeTPL(whatsOK, colonToken);
				for (FTPL lstTPL : lsts)
					appendArgs(lstTPLs, lstTPL);

				// 0x42 is continueAndBreakOK, which allows continue and break in the body.
				FTPL body = methodStatement(whatsOK | 0x42L);
				// forEach node arguments: frame, the declaration holding the variables, the ':'
				// node holding the lists, and the body.
				rslt = makeTPL(whatsOK, new Token(forToken, "forEach"), makeFrameTPL(whatsOK), identTPLs, lstTPLs, body);
				scope.popScope();
				return rslt;
			}
		}
		// The cursor is put back, and null tells processFor to parse a classic header.
		if (rslt == null)
			tknPtr = start;
		return null;
	}

	/* -- a define construct... define too[.5i] ; */
	FTPL processDefine(long whatsOK) {
		// 'define name value;' becomes define(name, value).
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
		// Gets or creates the single NEC task of this parse.
		Task necTask = necFactory(unitsTok);
		if (necTask.NECWireXYZScale != null)
			syntaxError("Only one NECUnits per element");
		// XForm.find maps the unit name; an unknown one is reported.
		XForm XYZUnits = XForm.find(at().gets());
		if (XYZUnits == null)
			syntaxError("expected 'meters','mm','feet',or 'inches'");
		take();
		// With only one unit, as in 'NECUnits feet;', the radius uses the same unit as the
		// coordinates.
		XForm radiusUnits = XYZUnits;
		takeIfOp(",");
		if (!atOp(";")) {
			radiusUnits = XForm.find(at().gets());
			if (radiusUnits == null)
				syntaxError("expected 'meters','mm','feet',or 'inches'");
			take();
		}
		mustOp(";");
		necTask.NECWireXYZScale = XYZUnits;
		necTask.NECWireRadiusScale = radiusUnits;
		// Leaves no code behind; the units are stored on the task.
		return constant(0L, unitsTok, null);
	}

	/* -- a for statement... for (x = 3; x < 4; x++) */
	FTPL processFor(long whatsOK) {
		FTPL rslt = null;
		Token forToken = take();
		rslt = makeTPL(whatsOK, forToken);
		mustOp("(");
		// A for-each header is handled completely there; otherwise the cursor is back just after
		// '('.
		FTPL forEach = mayBeAForEach(forToken, whatsOK);
		if (forEach != null)
			return forEach;
		// The header's variables are local to the loop.
		scope.pushScope();
		FTPL init;
		// Empty parts get constants: no init gives 0, no condition gives 1 (loop until break), and
		// no step gives 0.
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
		if (bool.hasTag("assignment"))
			syntaxError(condTkn, "Assignments in conditional no longer supported");
		mustOp(";");
		FTPL iterate;
		if (atOp(")"))
			iterate = constant(whatsOK, null, 0);
		else
			iterate = getCommaSeparatedAssigns(whatsOK, true);
		mustOp(")");
		// continueAndBreakOK (0x42) is added for the body.
		FTPL body = methodStatement(whatsOK | 0x42L);
		// Node arguments: frame, init, condition, step and body.
		appendArgs(rslt, makeFrameTPL(whatsOK), init, bool, iterate, body);
		scope.popScope();
		return rslt;
	}


	/**
	 * Parses the name of an evaluation phase and returns it as a constant.
	 * 
	 * @param whatsOK
	 * @return
	 */
	FTPL getPhase(long whatsOK) {
		// The name must map to an EvalPhase through BuiltIns.isAnEvalPhase; the error text lists
		// the choices returned by isAnEvalPhase(null).
		if(!atIdent())
			syntaxError("Expected one of:"+BuiltIns.isAnEvalPhase(null));
		Object phz = BuiltIns.isAnEvalPhase(at().s);
		if(!(phz instanceof EvalPhase)) syntaxError("Expected one of:"+BuiltIns.isAnEvalPhase(null));;
		take();
		FTPL phase = constant(whatsOK, null, phz);
		return phase;
	}

	/**
	 * 'at(phase[, phase]) body'. The second phase defaults to the first, so the node always has
	 * two phases before the body.
	 */
	FTPL processAt(long whatsOK) {
		FTPL rslt = null;
		FTPL beginEval = null;
		FTPL beginAssign = null;
		
		rslt =  makeTPL(whatsOK, take());
			mustOp("(");
			beginEval = getPhase(whatsOK);
			appendArgs(rslt, beginEval);
			if(takeIfOp(",")) {
				beginAssign = getPhase(whatsOK);
				appendArgs(rslt, beginAssign);
			} else {
				appendArgs(rslt, beginEval);
			}
			mustOp(")");
		// methodStatement dispatches here with whatsOK 0, so the body gets no permissions such as
		// return.
		FTPL body = methodStatement(whatsOK);
		appendArgs(rslt, body);
		return rslt;
	}

	FTPL processSwitch(long whatsOK) {
		Token switchTok = at();
		int count = 0;
		FTPL rslt;
		rslt = makeTPL(whatsOK, take());
		mustOp("(");

		appendArgs(rslt, getRVal(whatsOK, "switch index expression"));
		mustOp(")");
		mustOp("{");

		boolean sawDefault = false;

		while (!atEnd() && !atOp("}")) {
			// caseOK is set before each entry so that colonOp reads 'value:' as a case label.
			whatsOK |= 0x100L;

			if (atKeyword("case")) {
				count += 1;
				FTPL caseTPL = makeTPL(whatsOK, take());
				FTPL value;
				Token vTok = at();
				// 'case name:' takes the name as a string constant.
				if (peekIsIdentColon()) {
					value = constant(whatsOK, vTok, vTok.gets());
				} else {
					// Otherwise the value must come back as colonOp's '::' node, whose first
					// argument is the case value.
					value = getRVal(whatsOK, "selection value");
					if (!value.hasTag("IsCaseValue")) {
						syntaxError(vTok, "Expected selection value");
					}
					value = value.args.get(0);
				}
				appendArgs(caseTPL, value);
				appendArgs(rslt, caseTPL);
			} else if (atKeyword("default")) {
				count += 1;
				if (sawDefault)
					syntaxError("only one 'default' allowed");
				sawDefault = true;
				FTPL choice = makeTPL(whatsOK, take());
				mustOp(":");
				appendArgs(rslt, choice);

			} else if (peekIsIdentColon()) {
				// A bare 'name:' without 'case' is also a case label on the string name.
				Token tmpTok;
				{
					tmpTok= take();
				}
				mustOp(":");
				FTPL caseTPL = makeTPL(whatsOK, new Token(Token.Type.KEYWORD, "case"));
				appendArgs(caseTPL, constant(whatsOK, tmpTok, tmpTok.gets()));
				appendArgs(rslt, caseTPL);
				count++;
			} else {
				// 0x40L permits 'break' inside the case bodies
				FTPL s = methodStatement(whatsOK | 0x40L);
				// A statement that parsed as a case value, e.g. a bare '3:', also becomes a case;
				// other statements are appended in source order after the case they follow.
				if (s.hasTag("IsCaseValue")) {
					FTPL caseTPL = makeTPL(whatsOK, new Token(
							Token.Type.KEYWORD, "case"));
					appendArgs(caseTPL, s.args.get(0));
					appendArgs(rslt, caseTPL);
					count++;
				} else if (count >= 0) {
					appendArgs(rslt, s);
				} else
					syntaxError("needed 'case' or 'default'");
			}
		}
		// At least one case, default or label is required.
		if (count == 0)
			syntaxError(switchTok, "Need at least one option");
		mustOp("}");
		return rslt;
	}

	FTPL processIf(long whatsOK) {
		FTPL rslt;
		// 'if (cond) stmt [else stmt]': node arguments are the condition, the then branch and the
		// optional else branch.
		rslt = makeTPL(whatsOK, take());
		mustOp("(");
		Token condTkn = at();
		FTPL bool = getRVal(whatsOK, "Conditional Expression");
		if(bool.hasTag("assignment"))
			syntaxError(condTkn, "Assignments in conditional no longer supported");
		mustOp(")");
		FTPL trueStatement = methodStatement(whatsOK);
		appendArgs(rslt, bool, trueStatement);
		if (atKeyword("else")) {
			take();
			appendArgs(rslt, methodStatement(whatsOK));
		}
		return rslt;
	}
	
	/**
	 * Looks one token past an identifier for ':' and restores the cursor.
	 */
	boolean peekIsIdentColon() {
		if( ! atIdent()) return false;
		int tmp = tknPtr;
		take();
		boolean rval=  atOp(":");
		tknPtr = tmp;
		return rval;
	}
	
	
	FTPL processOnce(long whatsOK) {
		FTPL rslt;
		// 'once stmt' becomes once(stmt).
		rslt = makeTPL(whatsOK, take());
		FTPL statement = methodStatement(whatsOK);
		appendArgs(rslt, statement);
		return rslt;
	}

	void mustOp(String op) {
		// At the end marker the report is 'Unexpected EOF', whatever op was wanted.
		if (atEnd())
			syntaxError("Unexpected EOF");
		boolean rslt = atOp(op);
		if (rslt) {
			take();
			return;
		}
		String msg = "Expected '"+op+"'";
		syntaxError(msg);
	}

	FTPL processContinue(long whatsOK) {
		// continue needs continueOK (2), which loop bodies add.
		if (0 == (whatsOK & 2L)) {
			syntaxError("Unexpected 'continue'");
		}
		FTPL rslt = makeTPL(whatsOK, take());
		mustOp(";");
		return rslt;
	}

	FTPL processBreak(long whatsOK) {
		// break needs breakOK (0x40), which loop bodies and switch statements add.
		if (0 == (whatsOK & 0x40L))
			syntaxError("Unexpected 'break'");
		FTPL rslt = makeTPL(whatsOK, take());
		mustOp(";");
		return rslt;
	}

	int getFormalArgs(long whatsOK, boolean buttonArg) {
		// Declares formal arguments in the current scope and returns how many are required. '&a'
		// is by reference, 'b:expr' is optional with a default, and 'c[]' is an array that must
		// come last.
		int numArgs = 0;
		if (!atOp("("))
			syntaxError("Expected '('");
		take();

		// buttonArg forces one pass even at ')', so a button method with '()' still gets one
		// argument.
		while (!atEnd() && (!atOp(")")|| buttonArg)) {
			FTPL val=null;
			String type = takeIfOp("&") ? "&" : "dcl";
			  
			Token iTok = null;
			if(atIdent()) iTok = take();
			else if (buttonArg) {
				// A button without a named argument gets $ButtonModifiers, so 'Button b() {...}'
				// has one argument and this returns 1.
				iTok = new Token(at(), Token.Type.IDNT, "$ButtonModifiers");
				
			} else syntaxError("expected identifier 1");
				
			
			buttonArg = false;
			if(atOp("[")) {
				mustOp("["); mustOp("]");
				type = "[]";
				if(!atOp(")")) syntaxError(at(), "Expected ')' after []");
			} else if(takeIfOp(":")) {
				val = getRVal(0L, "default Value for "+iTok.gets());
				type = ":";
			}
			

			// The type string decides the storage kind; null means the name is already an
			// argument.
			Storage st = scope.addToTOS(iTok, type, false);
			if(st == null) syntaxError(at(), "Duplicate arg name");
			// Optional arguments keep their default expression and don't count toward the required
			// number.
			if(st instanceof StorageOptionalArg) {
				((StorageOptionalArg)st).ftpl = val;
			} else numArgs++;
			// A comma must be followed by another argument.
			if (takeIfOp(",") && atOp(")"))
				syntaxError("Comma implied more arguments coming");
		}
		mustOp(")");
		return numArgs;
	}

	long notOK(long whatsOK, long... exclude) {
		// Clears every excluded bit from whatsOK.
		long result = whatsOK;
		for (long not : exclude) {
			result = result & ~ not;
		}

		return result;
	}

	boolean atIsolatedIdent() {
		// True for 'ident ;', looking one token ahead and restoring the cursor.
		if (!atIdent())
			return false;
		int start = tknPtr;
		take();
		boolean rval = atOp(";");
		tknPtr = start;
		return rval;
	}

	boolean isInvocation(FTPL tpl) {
		// Invocation nodes are operator nodes with the text '()'.
		if (tpl.src != null && tpl.src.isType(Token.Type.OPR) && tpl.src.s.equals("()"))
			return true;
		return false;
	}

	FTPL processArrayDeclaration(long whatsOK, FTPL ident) {
		// Reads '[n][m]' after a declared name; either every bracket has a size or none does.
		ident.addTag("isArray");
		ArrayList<FTPL> dimensions = new ArrayList<FTPL>();

		int count = 0;

		Token peek = at();

		do {
			count++;
			mustOp("[");
			if(!atOp("]")) {
				FTPL dim = getArithmetic(whatsOK);
				dimensions.add(dim);
			}
			mustOp("]");

		} while (atOp("["));

		// Mixed sizes, as in a[3][], are refused.
		if (dimensions.size() != 0 && dimensions.size() != count) {
			syntaxError("Sorry, dimensions must be sized");
		}
		
		// Unsized arrays may take a collection immediate, as in a[] = {1, 2, 3}.
		if(atOp("=")) {
			if(dimensions.size() != 0) syntaxError("can't have sized dimensions AND initail data");
			FTPL asgn = makeTPL(whatsOK, take());
			FTPL tmp = collectionImmediate(whatsOK);
			appendArgs(asgn, ident, tmp);
			return asgn;
		}

		if (dimensions.size() != 0) {
			// Sized arrays become ident = [](n, m).
			return syntheticAsgn(whatsOK, ident, arrayInitCode(whatsOK, peek, dimensions));
		} else {
			// Unsized arrays without initial data are assigned null.
			return assignTo(whatsOK, ident, null);
		}
	}

	FTPL processFunctionDeclaration(long whatsOK, Token identToken, Boolean buttonArg) {
		// Registers the method, then parses its arguments and body in a new scope. The body is
		// parsed with returnOK (4) only, so none of the caller's bits carry in.
		if (scope.methodExists(identToken))
			syntaxError(identToken, "Method already exists");
		ClassStruct.Method method = scope.addMethod(identToken);
		if(method == null) syntaxError(identToken, "Can't declare method here or method already exists");
		scope.pushScope();
		Token args = at();
		int numArgs = getFormalArgs(whatsOK, buttonArg);
		// A button method must end up with exactly one argument, named or synthesised by
		// getFormalArgs.
		if(buttonArg && numArgs != 1) syntaxError(args, "Expected 0 or 1 arguments");
		
		// The argument scope is attached before the body is parsed and replaced by the popped
		// scope after it.
		method.argsPrototype = scope.getTOS();
		if (!atOp("{"))
			syntaxError("Expected '{' to start function body");
		FTPL rslt = methodStatement(4L); 
		
		method.bodyTPL = rslt;
		method.argsPrototype = scope.popScope();
		// The declaration leaves only a constant placeholder in the statement list.
		return constant(whatsOK, new Token("<methodDeclaration>"), 0);
	}
	
	Token createHiddenFunction(String prefix, Token identToken, FTPL body) {
		// Registers a method named prefix plus name, whose body is an already built tree and whose
		// argument scope is empty; processSelect uses it to hold the option list.
		identToken = new Token(identToken, prefix+identToken.gets()) ;
		if (scope.methodExists(identToken))
			syntaxError(identToken, "Method already exists");
		ClassStruct.Method method = scope.addMethod(identToken);
		if(method == null) syntaxError(identToken, "Can't declare method here or method already exists");
		scope.pushScope();

		method.bodyTPL = body;
		method.argsPrototype = scope.popScope();
		return identToken;
	}
	
	

	/**
	 * This code processes a Collection immediate statement for an array as well
	 * as a structure with named elements
	 * 
	 * <pre>
	 *  A = {} e.g. empty array 
	 *  A = {1,2,3,4,5,} e.g. an array with 5 elememnts and an extra ,
	 *  A = {a:1, b:3, c:4} an assoviative array
	 * </pre>
	 * 
	 * 
	 * @param whatsOK
	 * @return
	 */
	FTPL collectionImmediate(long whatsOK) {
		// The '{' token becomes the node; its text is replaced later by arrayImmediate or
		// structureImmediate.
		FTPL rslt = makeTPL(whatsOK, take());
		String type = "";
		FTPL element = null;

		while (!atEnd() && !atOp("}")) {
			// A comma with no element before it adds a null, so '{1,,3}' gives 1, null, 3.
			// Structures refuse this.
			if (takeIfOp(",")) {
				if (type.equals("structure"))
					syntaxError("expected identifier 3");
				element = constant(whatsOK, null, null);
				appendArgs(rslt, element);
				continue;
			}
			// An identifier followed by ':' starts a tagged element; any other identifier is
			// rewound and parsed as an expression element.
			if(atIdent()) {
				int elementTokenPointer = tknPtr;
				Token elementToken = take();  
				if(atOp(":")) {
					element = noDeclareIdent(elementToken);
					if(type.equals("array")) syntaxError("Can't mix tags and no tags in collection immediate");
					type = "structure";
					// A tagged element is ':'(tag, value), tagged assignment; {a:1} holds :(a, 1).
					FTPL asgn = makeTPL(whatsOK, take());
					element = appendArgs(asgn, element, getArithmetic(whatsOK));
					element.addTag("assignment");
					takeIfOp(",");
				} else { // array immediate
					if(type.equals("structure")) syntaxError("Missing ':'");
					tknPtr = elementTokenPointer;
					type = "array";
					element = getArithmetic(whatsOK);
					// A trailing comma is eaten, so '{1,2,}' has two elements.
					takeIfOp(",");
				}
			} else {	// not an identifier so it must be an array element
				element = getArithmetic(whatsOK);
				if (type.equals("structure"))
					syntaxError("expected identifier 3");
				type="array";
				takeIfOp(",");
			}
			appendArgs(rslt, element);
		}
		mustOp("}");
		Token newsrc;
		// An empty '{}' never sets type, so it becomes a structureImmediate.
		if(type.equals("array")) {
			newsrc =new Token(rslt.src, Token.Type.OPR, "arrayImmediate");
		} else newsrc = new Token(rslt.src, Token.Type.OPR, "structureImmediate");
		rslt.src = newsrc;
		return rslt;
	}

	FTPL syntheticAsgn(long whatsOK, FTPL rslt, FTPL val) {
		// Builds =(target, value) without parsing.
		FTPL asgn = makeTPL(whatsOK, new Token(Token.Type.OPR, "="));
		FTPL tmp = appendArgs(asgn, rslt, val);
		return tmp;
	}
	
	FTPL syntheticAsgnFinal(long whatsOK, FTPL rslt, FTPL val) {
		// Like syntheticAsgn, with the operator '=Final'.
		FTPL asgn = makeTPL(whatsOK, new Token(Token.Type.OPR, "=Final"));
		FTPL tmp = appendArgs(asgn, rslt, val);
		return tmp;
	}

	FTPL arrayInitCode(long whatsOK, Token peek, ArrayList<FTPL> dimensions) {
		// Builds '[]'(dims...) at the array's first bracket.
		peek = new Token(peek, "[]");
		FTPL asgn = makeTPL(whatsOK, peek);
		for(FTPL dim:dimensions) {
			appendArgs(asgn, dim);
		}
			return asgn;
	}

	FTPL assignTo(long whatsOK, FTPL rslt, Object initialValue) {
		// Assigns a literal value carried by a '<constant>' keyword token.
		FTPL val = makeTPL(whatsOK, new Token(Token.Type.KEYWORD, "<constant>", initialValue));
		return syntheticAsgn(whatsOK, rslt, val);
	}

	FTPL declareArray(long whatsOK, Token identToken) {
		// 'dcl a[3][4] = init' becomes a = BuildArray(init, 3, 4); without '=' the init argument
		// is null.
		FTPL ident = makeTPL(whatsOK, identToken);

		FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "BuildArray"));
		ArrayList<FTPL> dims = new ArrayList<FTPL>();
		while (!atEnd() && atOp("[")) {
			take();

			FTPL dim = getRVal(whatsOK, "Array Dimension");

			mustOp("]");
			dims.add(dim);

		}
		FTPL expr = constant(whatsOK, identToken, null);

		if (atOp("=")) {
			take();
			expr = getRVal(whatsOK, "Array Initial Value");
		}
		appendArgs(invk, expr);

		for (FTPL dim : dims) {
			appendArgs(invk, dim);
		}
		return syntheticAsgn(whatsOK, ident, invk);
	}

	FTPL getSelectOptions(long whatsOK) {
		// Reads '{a, b, c}' or '{1, 2, 3}' as a list of token texts; a mix of names and numbers is
		// refused. Returns null, consuming nothing, when no '{' is present.
		if(!takeIfOp("{")) return null;
		ArrayList<String> options = new ArrayList<String>();
		boolean sawNumber = false;
		boolean sawIdent = false;
		while(!atEnd() && !atOp("}")) {
			if(atIdent()) sawIdent = true;
			else if(atNumber()) sawNumber = true;
			else syntaxError("Expected identifier or number");
			options.add(at().gets());
			if(sawNumber && sawIdent) syntaxError("choices must be all numeric or all idents");
			take();
			takeIfOp(",");
		}
		mustOp("}");
		return constant(whatsOK, null, options);
	}

	FTPL processSelect(long whatsOK) {
		// 'SelectOneOf {choices} name;' or 'SelectOneOf expr name {...}' registers a selection
		// parameter whose options live in a hidden method named _iso_ plus the name.
		take();
		FTPL optionsTPL = getSelectOptions(whatsOK);
		if(optionsTPL == null) {
			optionsTPL = getRVal(whatsOK, "Select Options");
		}
	
		//	now get the identifier
		if (!atIdent())
			syntaxError("Expected identifier");
		Token identToken = take();
		ensureNoBuiltIns(identToken); 
		
		Storage st = scope.addToParams(identToken, ParamType.SELECTION, displaySpace);
		if(st == null) syntaxError(identToken, "Parameter already declared");
		// The options tree is kept as the body of the hidden method, not as a statement.
		createHiddenFunction("_iso_", identToken, optionsTPL);
		// Anything other than ';' after the name is parsed as a method body for the parameter.
		if(!atOp(";")) {
			processFunctionDeclaration(whatsOK, identToken, false);
		} else mustOp(";");
		
		((SCSelectParam)st).setClass(scope.getInClass(), new SrcTag(identToken));
		
		
		// The statement's code is <initSelectParam>(name).
		FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<initSelectParam>"));
		appendArgs(invk, noDeclareIdent(identToken));
		return invk;
		
	}
	
	FTPL processString(long whatsOK) {
		// 'String name;', 'String name = value;' or 'String name(...) {...}' each register a
		// string parameter; only the '=' form leaves code behind.
		take();
		FTPL rslt = constant(whatsOK, null, null);
		if (!atIdent())
			syntaxError("Expected identifier");
		Token identToken = take();
		ensureNoBuiltIns(identToken);
		Storage st = scope.addToParams(identToken, ParamType.STRING, displaySpace);
		if(st == null) syntaxError(identToken, "Parameter already declared");
		((SCStringParam)st).setClass(scope.getInClass(), new SrcTag(identToken));
		
		// The empty branches leave ';' and '=' for the steps below; anything else starts a method
		// declaration.
		if(takeIfOp(";")) {
		} else if (atOp("=")) {
//			do nothing
		} else {
			processFunctionDeclaration(whatsOK, identToken, false);
		}
		
		if(atOp("=")) {
			Token opr = take();
			FTPL val = getRVal(whatsOK, "String Init Value");
			FTPL itpl = makeTPL(whatsOK, identToken);
			rslt = makeTPL(whatsOK, opr
					, itpl, val);
			mustOp(";");
		}
		
		return rslt;
	}
	
	
	FTPL processMultiValued(long whatsOK) {
		// Same shapes as processString, for a multivalued parameter; it also sets
		// observedMultiValued.
		observedMultiValued = true;
		take();
		FTPL rslt = constant(whatsOK, null, null);
		if (!atIdent())
			syntaxError("Expected identifier");
		Token identToken = take();
		ensureNoBuiltIns(identToken);
		Storage st = scope.addToParams(identToken, ParamType.MULTIVALUED, displaySpace);
		if(st == null) syntaxError(identToken, "Parameter already declared");
		((SCMultiParam)st).setClass(scope.getInClass(), new SrcTag(identToken));
		
		if(takeIfOp(";")) {
		} else if (atOp("=")) {
//			do nothing
		} else {
			processFunctionDeclaration(whatsOK, identToken, false);
		}
		
		if(atOp("=")) {
			Token opr = take();
			FTPL val = getRVal(whatsOK, "MultiValued Init Value");
			FTPL itpl = makeTPL(whatsOK, identToken);
			rslt = makeTPL(whatsOK, opr
					, itpl, val);
			mustOp(";");
		}
		
		return rslt;
	}
	
	

	FTPL processButton(long whatsOK) {
		// 'Button name(args) {...}' declares a button parameter with a method taking zero or one
		// argument.
		take();
		
		if (!atIdent())
			syntaxError("Expected identifier");
		
		Token identToken = take();
		ensureNoBuiltIns(identToken);
		
		Storage st = scope.addToParams(identToken, ParamType.BUTTON, displaySpace);
		if(st == null) syntaxError(identToken, "Parameter Aleady defined");
		
		FTPL ftpl = processFunctionDeclaration(whatsOK, identToken, true);
		((SCButtonParam)st).setClass(scope.getInClass(), new SrcTag(identToken));
		
		return ftpl;
	}

	void ensureNoBuiltIns(Token tok) {
		// Parameters may not reuse built-in names.
		if (BuiltIns.isBuiltIn(tok)) {
			syntaxError(tok, "is a built in variable");
		}
	}

	FTPL processFileName(long whatsOK) {
		// 'FileName name;' or 'FileName name(...) {...}'; leaves no code.
		take();

		if (!atIdent())
			syntaxError("Expected identifier");

		Token identToken = take();
		
		Storage st = scope.addToParams(identToken, ParamType.FILENAME, displaySpace);
		if(st == null) syntaxError(identToken, "Parameter Aleady defined");
		((SCFileNameParam)st).setClass(scope.getInClass(), new SrcTag(identToken));
		
		if(!takeIfOp(";")) {
		processFunctionDeclaration(whatsOK, identToken, false);
		}
		return constant(whatsOK, null, null);
	}

	
	FTPL processDeclarations(long whatsOK) {
		// int or dcl followed by comma-separated names, initialisers and arrays, or by a single
		// function definition.
		boolean sawNonFunction = false;
		String type = at().gets();
		FTPL rslt;
		FTPL part;

		rslt = makeTPL(whatsOK, new Token(take(), Token.Type.OPR, "{"));
		do {
			part = null;
			if (!atIdent()) {
				syntaxError("Expected identifier 4");
			}
			int oldTknPtr = tknPtr;
			Token identToken = take();

			// A '(' after the name makes this a function definition. It is allowed only as the
			// sole item, outside functions (no returnOK), and where functionDCLOK (8) is set.
			if (atOp("(")) { // looks like a function
				if (sawNonFunction) {
					syntaxError(identToken,
							"Can't mix function and non-funciton declarations");
				}
				if (0 != (whatsOK & 4L)) {
					syntaxError("Can't define function in function");
				}
				if (rslt.args.size() != 0) {
					syntaxError("Function declarations must be separate");
				}
				if (0 == (whatsOK & 8L)) {
					syntaxError("Can't have function declaration here");
				}

				// Function definitions return at once; the closing brace ends them, so no ';' is
				// read.
				return processFunctionDeclaration(whatsOK, identToken, false);
			} else {
				sawNonFunction = true;
				if (atOp("[")) {
					declareIdent(identToken, type, true, false);
					part = declareArray(whatsOK, identToken);
				} else if (atOp("=")) {
					declareIdent(identToken, type, true, false);
					// For 'b = 2' the name is declared, then the cursor goes back to it so the
					// whole assignment is parsed.
					tknPtr = oldTknPtr;
					part = assignLevel.parser.parse(assignLevel, whatsOK);
				} else {
					declareIdent(identToken, type, true, false);
				}
			}
			if (part != null)
				appendArgs(rslt, part);
			// Items are separated by ',' until ';'. 'dcl a, b = 2;' gives a '{' node holding only
			// =(b, 2).
			if(!atOp(";")) mustOp(","); 
			} while (!atEnd() && (!atOp(";")));
		mustOp(";");
		// With no initialisers the statement becomes a constant 0 at the keyword.
		if (rslt.args.size() == 0) {
			rslt = constant(whatsOK, new Token(rslt.src), 0);
		}
		return rslt;
	}

	EvbeBexEnv.PlotCmd getPlotCmd() {
		// Maps the current application keyword to its plot command, or returns null.
		if (atAppKeyword("plot"))
			return EvbeBexEnv.PlotCmd.PLOTCMD;
		if (atAppKeyword("rms"))
			return EvbeBexEnv.PlotCmd.RMSCMD;
		if (atAppKeyword("totalPower"))
			return EvbeBexEnv.PlotCmd.TOTALPOWER;
		if (atAppKeyword("wave"))
			return EvbeBexEnv.PlotCmd.WAVECMD;
		if (atAppKeyword("peak"))
			return EvbeBexEnv.PlotCmd.PEAKCMD;
		return null;
	}

	Token getLineType() {
		// The line style lines, dots or grid is optional; the default is a synthetic 'lines'
		// keyword at the current token.
		if (atIdent("lines", "dots", "grid"))
			return take();
		else
			return new Token(at(), Token.Type.KEYWORD, "lines");
	}

	public void showAt(String msg) {
		S.p(msg, "" + at());
	}

	public FTPL checkLegendOrWriteCommand(long whatsOK) {
		// 'write' or 'legend' takes a format, then values separated by optional commas up to ';'.
		// For write, each value is followed by its source text as a string constant.
		boolean isWrite = false;
		EvbeBexEnv.PlotCmd cmd;
		if(atAppKeyword("write")) cmd = EvbeBexEnv.PlotCmd.WRITE;
		else if (atAppKeyword("legend")) cmd = EvbeBexEnv.PlotCmd.LEGEND;
		else return null;
		isWrite = (cmd ==EvbeBexEnv.PlotCmd.WRITE); 
		Token cmdToken = take();
		FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<WriteDataOrLegend>"));
		appendArgs(invk, constant(whatsOK, cmdToken, cmd));
		
		// A string format is taken as a literal node; anything else is parsed as an expression.
		if(atString()) {
			appendArgs(invk, makeTPL(whatsOK, take()));
		} else appendArgs(invk, getRVal(whatsOK, "get format"));
		
		takeIfOp(",");
		
		if(atEnd() || atOp(";")) syntaxError("Expected more");
		
		while(!atEnd() && !atOp(";")) {
			
			Token startTok = at();
			FTPL val = getRVal(whatsOK, "value to write");
			String expr= val.src.expressionSource;
			appendArgs(invk, val);
			if(isWrite) appendArgs(invk, constant(whatsOK, startTok, expr));
			takeIfOp(",");
			
		}
		
		mustOp(";");
		return invk;
	}

    /**
     * One excitation card of a NEC2 block; processNEC2 collects these and emitSources turns them
     * into sources.
     */
    class EX {
        Token tag;
        int num;
        Complex wAndS;
        FTPL real;
        FTPL imag;
        FTPL driveFactor;
        Wire common;
        boolean isCurrentSource;
        Wire lastCurrentChain;

        public EX(Token t) {
            tag = t;
        }
    }

    String buildExprString(int start, int end) {
        // Concatenates token texts from start up to end without spaces, so 'a', '+', '1' give
        // 'a+1'.
        String expr = "";
        while (start < end)
            expr += tokens.get(start++).gets();
        return expr;
    }

    /**
     * One alternative for tryThings.
     */
    interface TryThing {
        FTPL f();
    }


    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Plot<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public FTPL checkPlot(long whatsOK) {
        // 'plot [lines|dots|grid] [label] value... [axis label] [axis];'. All values are passed
        // on, and the label defaults to the source text of the last value.
        EvbeBexEnv.PlotCmd cmd = null;
        cmd = getPlotCmd();
        if (cmd == null)
            return null;
        Token cmdTok = take();
        Token[] axisPart = null;
        boolean isWave = cmdTok.s.equals("wave");
        Token lineType;
        if (isWave) {
            Token tmp = cmdTok;
            lineType = cmdTok;
            axisPart = new Token[]{tmp,tmp};
        } else {
            lineType = getLineType();
        }
        ArrayList<FTPL> exprs = new ArrayList<FTPL>();

        FTPL lastExpr = null;
        int startLastExpr = tknPtr;
        int endLastExpr = tknPtr;
        Token valueLabel = null;
        // Each pass first checks whether the rest is an axis part ending at ';'; if not, an
        // optional label and another value are read.
        while (!atEnd()) {
            endLastExpr = tknPtr;
            if ((axisPart = getAxisPart()) != null)
                break;
            if (lastExpr != null && valueLabel != null)
                syntaxError("Expected a legal axis specification or ';'");
            startLastExpr = tknPtr;
            if (atString()) {
                if (valueLabel != null)
                    syntaxError("Unexpected second label");
                valueLabel = take();
            }
            if (lastExpr != null)
                exprs.add(lastExpr);
            if (atString())
                syntaxError("Expected non-string expression");
            lastExpr = getRVal(whatsOK, "plot value");
            if (atOp(","))
                syntaxError("comma no longer supported in plot statements");
        }
        // Without a label, the last value's source text is used: 'plot lines x*2;' gets the label
        // 'x*2'.
        if (valueLabel == null) {
            Token tok = tokens.get(startLastExpr);
            if (startLastExpr == endLastExpr)
                syntaxError("Missing expression");
            String tmp = "";
            while (startLastExpr < endLastExpr)
                tmp += tokens.get(startLastExpr++).s;
            if (!"".equals(tmp))
                valueLabel = new Token(tok, Token.Type.STR, tmp);
            // The rebuilt text is compared with the one getFromLevel stored, and a mismatch is
            // reported through S.e.
            if (!tmp.equals(lastExpr.src.expressionSource))
                S.e("Strings didn't match");
        }
        if (lastExpr != null)
            exprs.add(lastExpr);
        if (isWave && exprs.size() > 1) {
            syntaxError(cmdTok, "Only one expression expected\n    (no color or stroke supported)");
        }

        if (lastExpr == null)
            syntaxError("Missing expression");

        if (!atOp(";"))
            syntaxError("Expected ;");

        // Arguments: command, line type, value label, axis label, axis, then the values.
        FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<PlotCommand>"));
        appendArgs(invk,
                constant(whatsOK, cmdTok, cmd),
                constant(whatsOK, lineType, lineType.converted),
                constant(whatsOK, valueLabel, valueLabel.converted),
                constant(whatsOK, axisPart[0], axisPart[0].converted),
                constant(whatsOK, axisPart[1], axisPart[1].converted));
        for (FTPL expr : exprs)
            appendArgs(invk, expr);
        return invk;
    }

    Token[] getAxisPart() {
        // Reads an optional string label and an optional axis name, which must be followed by ';'.
        // Returns [label, axis], where the axis is a keyword token with null text when no axis was
        // named and the label defaults to the axis. Otherwise it rewinds and returns null.
        Token axisLabel = null;
        Token axis = null;
        int otp = tknPtr;
        if (atString()) {
            axisLabel = take();
        }
        if (atIdent("SWR", "PWR", "Smith")) {
            int backup = tknPtr;
            Token tkn = take();
            // 'SWR(' is a call to SWR, not an axis name.
            if (atOp("(")) {
                tknPtr = backup;
                return null;
            } else {
                if (axisLabel != null)
                    syntaxError("Can't override label of this axis");
                axis = new Token(tkn, Token.Type.KEYWORD);
            }
        } else if (atIdent("y1", "y2", "xy2", "xy1")) {
            axis = new Token(take(), Token.Type.KEYWORD);
        }
        if (!atOp(";")) {
            tknPtr = otp; // back up if confused
            return null;
        }
        if (axis == null)
            axis = new Token(Token.Type.KEYWORD, null);
        if (axisLabel == null)
            axisLabel = axis;
        return new Token[]{axisLabel, axis};
    }

    /**
     * netlistFactory is set by enableNetlist; necTask is made on first use by necFactory.
     */
    Netlist2 netlistFactory = null;
    Task necTask = null;
    Token necElementNameToken;

    FTPL initNECElement() {
        // When a NEC task exists, processClassBody puts <necInitBlock>(task) first in the class
        // body.
        if (necTask != null) {
            FTPL invk = syntheticInvoke(0, new Token(Token.Type.IDNT, "<necInitBlock>"));
            appendArgs(invk, constant(0, null, necTask));
            return invk;
        } else {
            return null;
        }
    }

    Task necFactory(Token t) {
        // Creates the task once and stores it read-only in the class-level variable _NECBLOCK;
        // later calls return the same task.
        if (necTask == null) {
            necElementNameToken = new Token(t, Token.Type.IDNT, NECBLOCK);
            SrcTag srcTag = new SrcTag(t);
            necTask = new Task(srcTag);
            Storage st = scope.findStorageFor(necElementNameToken);
            if (st == null)
                st = scope.addToClass(necElementNameToken, "dcl", false);
            if (st != null) {
                st.setReadOnly(true);
                st.jam(necTask);
            }
        }
        return necTask;
    }

    void createElement(Netlist2.Type type, FTPL name, Object... args) {
        // Registers any Wire arguments, then builds the netlist element in the factory during
        // parsing.
        for (Object arg: args)
            if (arg instanceof Wire)
                ensureWire(arg);
        Netlist2.Constructor constructor = netlistFactory.new Constructor(type, name.src, args);
        constructor.construct(null, netlistFactory);
    }

    /**
     * Nodes of the P2 port; NEC sources use them to connect controlled sources and the final tie.
     */
    Wire P2node1 = null;
    Wire P2node2 = null;

    // ----------------------- Ports -------------------------
    FTPL checkPorts(long whatsOK) {
        // 'P1 a b;' or 'P2 a b;'. Without a node after the name this is not a port line, and
        // tryThings tries the next form.
        if (!atIdent("P1") && !atIdent("P2"))
            return null;
        Token nameTok = take();
        Wire node1 = maybeWire(false);
        if (node1 == null)
            return null;
        FTPL name = declareComponentName(nameTok);
        Wire node2 = maybeWire(true);

        mustOp(";");

        if (nameTok.gets().equals("P2")) {
            P2node1 = node1;
            P2node2 = node2;
        }

        createElement(Netlist2.Type.PORT, name, node1, node2);
        FTPL rslt = genUpStamp(whatsOK, name);
        return rslt;
    }

    Wire makeWire(Token tag, String name) {
        // A Wire whose identifier token copies tag's position.
        Wire node = new Wire(new Token(tag, Token.Type.IDNT, name));
        return node;
    }

    Wire maybeWire(boolean must) {
        // Takes an identifier as a wire; without one it returns null, or reports an error when
        // must is true.
        Wire node = null;
        if (atIdent()) {
            node = new Wire(take());
        } else if (must)
            syntaxError("Expected node name");
        return node;
    }

    FTPL genUpStamp(long whatsOK, FTPL name, FTPL... stuff) {
        // Builds <netlistStamp>(name, values...) tagged DidAStamp, which processClassBody uses to
        // collect stamp code.
        FTPL rslt = syntheticInvoke(whatsOK, new Token(name.src, Token.Type.IDNT, "<netlistStamp>"));
        appendArgs(rslt, name);
        for (FTPL tpl : stuff)
            appendArgs(rslt, tpl);
        rslt.addTag("DidAStamp");
        return rslt;
    }

    // ----------------------- WireDeclaration -------------------------
    FTPL checkWireDeclaration(long whatsOK) {
        // 'WireDeclaration name;' registers a wire and leaves a null constant.
        if (!atIdent("WireDeclaration")) {
            return null;
        }
        take();
        Wire wire = maybeWire(true);
        ensureWire(wire);
        mustOp(";");
        return constant(whatsOK, null, null);
    }

    // ----------------------- Switches -------------------------
    FTPL checkSwitch(long whatsOK) {
        // 'SWn [(] [NC] value [NC] [)] node node...;'. NC before or after the value gives a flag
        // of 1, otherwise 0. Built-in names beginning with SW are left to other forms.
        if (!atIdent())
            return null;
        String s = at().s;
        if (!s.startsWith("SW"))
            return null;
        Complex sawNC = Complex.ZERO;
        if (BuiltIns.isBuiltIn(builtInSpace, at()) != null)
            return null;
        observedSwitch = true;
        Token nameTok = take();
        FTPL val = null;
        boolean hadOpen = takeIfOp("(");
        if (takeIfIdent("NC"))
            sawNC = Complex.ONE;
        val = getArithmetic(whatsOK);
        if (takeIfIdent("NC"))
            sawNC = Complex.ONE;
        if (hadOpen)
            mustOp(")");
        ArrayList<Token> nodes = new ArrayList<>();
        Token node1 = maybeWire(false);
        if (node1 == null)
            return null;
        nodes.add(node1);
        FTPL name = declareComponentName(nameTok);
        while (!atEnd() && !atOp(";"))
            nodes.add(maybeWire(true));
        Object[] nodeArray = new Object[nodes.size()];
        for (int i = 0; i < nodeArray.length; i++)
            nodeArray[i] = nodes.get(i);
        createElement(Netlist2.Type.SWITCH, name, nodeArray);
        FTPL rslt = genUpStamp(whatsOK, name, val, constant(whatsOK, null, sawNC));
        mustOp(";");
        return rslt;
    }

    //  ----------------------- Ties -------------------------
    int tieNum = 1000;

    FTPL tie(Token t, Wire a, Wire b) {
        // Connects a and b with a zero-valued INDPSRC element named vsrc1000, vsrc1001 and so on;
        // the counter rises with each tie.
        String s = "vsrc" + tieNum++;
        FTPL val = constant(0, t, 0);
        FTPL name = declareComponentName(new Token(t, Token.Type.IDNT, s));
        createElement(Netlist2.Type.INDPSRC, name, a, b);
        FTPL rslt = genUpStamp(0, name, val);
        return rslt;
    }

    // =============================================================
    // ----------------------- voltage / current sources -------------------------
    FTPL checkVSCS(long whatsOK) {
        // 'vsrcN value a b;' or 'csrcN value a b;'.
        if (!atIdent())
            return null;
        String s = at().s;
        if (!s.startsWith("vsrc") && !s.startsWith("csrc"))
            return null;
        if (BuiltIns.isBuiltIn(builtInSpace, at()) != null)
            return null;
        Token nameTok = take();

        FTPL val = null;
        val = getArithmetic(whatsOK);
        Token node1 = maybeWire(false);
        if (node1 == null)
            return null;
        FTPL name = declareComponentName(nameTok);
        Token node2 = maybeWire(true);
        createElement(Netlist2.Type.INDPSRC, name, node1, node2);
        FTPL rslt = genUpStamp(whatsOK, name, val);
        mustOp(";");
        return rslt;
    }

    // ============================================================
    static final Pattern rlcPattern = Pattern.compile("([RLC].*)");

    FTPL checkRLC(long whatsOK) {
        // Names starting with R, L or C: 'R0 val a b [q [f]]' or 'R3 (val[, q[, f]]) a b'. q
        // cannot be given both inside the parentheses and after the nodes.
        if (!atIdent())
            return null;

        Matcher m = rlcPattern.matcher(at().s);
        if (!m.lookingAt())
            return null;

        if (BuiltIns.isBuiltIn(builtInSpace, at()) != null)
            return null;
        Token nameTok = take();
        FTPL val = null;
        FTPL q = null;
        FTPL f = null;

        if (takeIfOp("(")) {
            {
                val = getArithmetic(whatsOK);
                if (!atEnd()) {
                    if (!atOp(")")) {
                        takeIfOp(",");
                        q = getArithmetic(whatsOK);
                        if (!atEnd()) {
                            if (!atOp(")")) {
                                takeIfOp(",");
                                f = getArithmetic(whatsOK);
                            }
                        }
                    }
                }
            }
            mustOp(")");
        } else {
            val = getArithmetic(whatsOK);
        }
        // A value with no node after it means this was not a component line.
        Token node1 = maybeWire(false);
        if (node1 == null)
            return null;
        FTPL name = declareComponentName(nameTok);
        Token node2 = maybeWire(true);
        if (!atOp(";") && !atEnd()) {
            if (q != null)
                syntaxError("Already have q");
            q = getArithmetic(whatsOK);
            if (!atOp(";"))
                f = getArithmetic(whatsOK);
        }

        // Defaults: q is 1e6 and f is 0.
        if (q == null)
            q = constant(whatsOK, null, 1e6);
        if (f == null)
            f = constant(whatsOK, null, 0);
        // Inductor names are kept so that verifyInductors can check K lines against them.
        if (nameTok.gets().startsWith("L"))
            seenInductors.add(nameTok);
        createElement(Netlist2.Type.RLC, name, node1, node2);
        // Impedance call <computeZ>(first letter, val, q, f); the letter from charAt is kept as a
        // Character constant.
        FTPL computeZ = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<computeZ>"));
        appendArgs(computeZ,
                constant(whatsOK, nameTok, nameTok.s.charAt(0)), val, q, f);
        FTPL rslt = genUpStamp(whatsOK, name, val, q, f, computeZ);
        mustOp(";");
        return rslt;
    }

    // ========================== Extensions =============================
    // ---------------------------- PLOT ---------------------------------
    boolean inPLOT(long whatsOK) {
        // True when plotOK (0x400) is set.
        if ((whatsOK & 0x400L) != 0)
            return true;
        return false;
    }

    // ---------------------------- basic -----------------------------
    boolean inLOAD = false;

    boolean inEXPR(long whatsOK) {
        // True when exprOK (0x200) is set.
        if ((whatsOK & 0x200L) != 0)
            return true;
        return false;
    }

    boolean inDOTS(long whatsOK) {
        // True when dotsOK (0x80) is set.
        if ((whatsOK & 0x80L) != 0)
            return true;
        return false;
    }

    boolean inCase(long whatsOK) {
        // True when caseOK (0x100) is set.
        if ((whatsOK & 0x100L) != 0)
            return true;
        return false;
    }

    // Tries each alternative from the same token position; first non-null result wins.
    private FTPL tryThings(TryThing... things) {
        // A SyntaxError thrown by an alternative is not caught, so an alternative that has already
        // declared a component stops the search.
        int startTokPtr = tknPtr;
        for (TryThing thing : things) {
            tknPtr = startTokPtr;
            FTPL rslt = thing.f();
            if (rslt != null)
                return rslt;
        }
        return null;
    }

    boolean generatorOK = true;
    public FTPL extensionSyntax(long whatsOK) {
        // Netlist lines are accepted only after enableNetlist has set builtInSpace to 2.
        boolean netlistOK = builtInSpace == 2;

        int start = tknPtr;
        FTPL rslt = null;

        if (rslt == null && netlistOK)
            rslt = tryThings(
                    () -> checkReserveLocationName(whatsOK),
                    () -> checkSwitch(whatsOK),
                    () -> checkRLC(whatsOK),
                    () -> checkVSCS(whatsOK),
                    () -> checkWireDeclaration(whatsOK),
                    () -> checkPorts(whatsOK),
                    () -> checkTLine(whatsOK),
                    () -> checkSPRM(whatsOK),
                    () -> checkYPRM(whatsOK),
                    () -> controlledSources(whatsOK),
                    () -> couplingConstants(whatsOK));

        // Plot, then write or legend, each parsed from the statement start, when plotOK is set.
        if (rslt == null && inPLOT(whatsOK)) {
            tknPtr = start;
            rslt = checkPlot(whatsOK);
        }

        if (rslt == null && inPLOT(whatsOK)) {
            tknPtr = start;
            rslt = checkLegendOrWriteCommand(whatsOK);
        }

        if (rslt != null)
            return rslt;

        // Nothing matched, so the cursor goes back to the statement start.
        tknPtr = start;
        return null;
    }

    // --------------- drive blocks --------------------------
    void enablePlot(long whatsOK) {
        // With plotOK set, builtInSpace is set to 4.
        if ((whatsOK & 0x400L) != 0)
            builtInSpace = 4;
    }

    FTPL enableDriveBlock(long whatsOK) {
        // ORs table bits into builtInSpace for each drive flag that is set; it returns null in
        // every case.
        if ((whatsOK & 0x1000L) != 0)
            builtInSpace |= 1;
        if ((whatsOK & 0x2000L) != 0)
            builtInSpace |= 0x11;
        if ((whatsOK & 0x4000L) != 0)
            builtInSpace |= 0x40;

        return null;
    }

    // --------------- netlist --------------------------
    boolean isNBlock(long whatsOK) {
        // True when enableNBlockOK (0x8000) is set.
        if ((whatsOK & 0x8000L) != 0)
            return true;
        return false;
    }

    void enableNetlist(long whatsOK) {
        // 0x48000 is enableNBlockOK | enableRUSEOK. Either one sets up a netlist factory on the
        // top scope and stores it in the variable __Netlist.
        if ((whatsOK & 0x48000L) == 0)
            return;
        builtInSpace = 2;
        netlistFactory = new Netlist2(scope.topOfStack());
        Token identToken = new Token(Token.Type.IDNT, NETLISTNAME);
        declareIdent(identToken);
        Storage st = scope.findStorageFor(identToken);
        st.jam(netlistFactory);
    }

    /**
     * Inductor names cited by K lines and those declared by L lines; verifyInductors compares
     * them.
     */
    ArrayList<Token> impliedInductors = new ArrayList<Token>();
    ArrayList<Token> seenInductors = new ArrayList<Token>();

    /**
     * Results of fetchLengthAndUnits, read by the caller right after it returns.
     */
    FTPL fetchedLength;
    String fetchedUnits;
    FTPL fetchedUnitsConstant;
    String fetchedType;
    FTPL fetchedTypeConstant;
    /**
     * Tag names; the code mostly writes these as literal strings, e.g. 'SyntaxIsLVal'.
     */
    public static final String CANTBELVAL = "SyntaxNotAnLVal";
    public static final String ISLVAL = "SyntaxIsLVal";
    public static final String STOLENCLOSECURLY = "stokenCloseCurly";
    public static final String DOTINDEXOK = "DotOrIndexOK";
    public static final String ISACONSTANT = "IsAConstant";
    public static final String PARAMFOREXPR = "__ParamForExpr";
    public static final String VALUESFOREXPR = "__ValuesForExpr";
    public static final String COLONOPERATION = "<colonOperation>";
    public static final String VARYOPERATION = "<varyOperation>";
    public static final String EXPRSINGLETON = "<exprSingleton>";


    void verifyInductors() {
        // Runs after the whole source is parsed, so a K line may name inductors declared later.
        for (Token implied : impliedInductors) {
            String name = implied.gets();
            boolean sawIt = false;
            for (Token seen : seenInductors) {
                if (name.equals(seen.gets())) {
                    sawIt = true;
                    break;
                }
            }
            if (!sawIt)
                syntaxError(implied, "Missing inductor declaration");
        }
    }

    FTPL couplingConstants(long whatsOK) {
        // 'Kname L1 L2 ... k...;'. With n inductors, either one coefficient or one per pair is
        // expected.
        if (!atIdent())
            return null;
        if (!at().s.startsWith("K"))
            return null;
        Token nameTok = take();
        int start = tknPtr;
        if (!atIdent())
            return null;
        tknPtr = start;
        ArrayList<Token> inductors = new ArrayList<>();
        // expect grows to n(n-1)/2: adding a third inductor adds 2, a fourth adds 3 and a fifth
        // adds 4, so five inductors need 1 or 10 coefficients.
        int expect = 1;
        while (atIdent()) {
            if (at().s.startsWith("L")) {
                if (inductors.size() > 1)
                    expect += inductors.size();
                for (Token scn : inductors)
                    if (scn.s.equals(at().s))
                        syntaxError("duplicate reference");
                impliedInductors.add(at());
                inductors.add(take());
                continue;
            }
            // A non-L name before two inductors have been read is refused; after that it ends the
            // list.
            if (inductors.size() < 2)
                syntaxError("Name should start with 'L'");
            break;
        }
        if (inductors.size() < 2)
            syntaxError("Expected more inductors");
        FTPL name = declareComponentName(nameTok);
        ArrayList<FTPL> constants = new ArrayList<FTPL>();
        while (!atEnd() && !atOp(";")) {
            if (constants.size() >= expect)
                syntaxError("Too many coupling constants");
            constants.add(getRVal(whatsOK, "coupling coefficient"));
        }
        if (constants.size() == 0)
            syntaxError("Expected a coupling constant");
        // More than one coefficient must match the pair count exactly.
        if (constants.size() > 1 && constants.size() != expect)
            syntaxError("Expected " + expect + " coupling coefficients");
        mustOp(";");

        // The whole inductor list is passed to the element as one argument.
        createElement(Netlist2.Type.K, name, inductors);

        FTPL rslt = genUpStamp(whatsOK, name);
        for (FTPL constant : constants)
            appendArgs(rslt, constant);
        return rslt;
    }


    FTPL syntheticInvoke(long whatsOK, String name, FTPL... args) {
        // Invocation of a named built-in with the given arguments already attached.
        FTPL rval = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, name));

        appendArgs(rval, args);
        return rval;
    }

    /*
     * makes an invocation from a plain identifier
     */
    FTPL syntheticInvoke(long whatsOK, Token t) {
        // By default the name must be a built-in.
        return syntheticInvoke(whatsOK, t, true);
    }

    FTPL syntheticInvoke(long whatsOK, Token t, boolean mustBeBuiltin) {
        FTPL func = noDeclareIdent(t);
        FTPL rslt = makeTPL(whatsOK, new Token(Token.Type.OPR, "()"));
        // argCountOK is asked with -1, which does not fix an argument count; the entry found is
        // tagged on the function node.
        BuiltIns.BuiltInInstruction bi = builtIns.argCountOK(builtInSpace, func.src, -1);
        if (bi != null)
            func.addTagWithValue("BuiltIn", bi);
        else if (mustBeBuiltin)
            syntaxError(t, "INTERNAL ERROR can't find builtIn:" + t.s);
        appendArgs(rslt, func);
        return rslt;
    }

    void enableSweepExpression(long whatsOK) {
        // With exprOK set, builtInSpace is set to 32.
        if (inEXPR(whatsOK))
            builtInSpace = 32;
    }

    boolean peekAtMention() {
        // Refuses 'name;' when name is a reserved component location. The finally block restores
        // the cursor in every case, including that error.
        boolean rval = false;
        int startPtr = tknPtr;
        try {
            if (atIdent()) {
                Token t = take();
                if (atOp(";")) {
                    if (reservations.contains(t.s))
                        syntaxError(t, "Parameter can't be same name as location");
                    rval = true;
                }
            }
        } finally {
            tknPtr = startPtr;
        }
        return rval;
    }

    Token makeOprToken(Token mdl, String op) {
        // Operator token at mdl's position.
        return new Token(mdl, Token.Type.OPR, op);
    }

    FTPL applyOpr(Token tag, String op, FTPL n, FTPL d) {
        // Builds op(n, d) without parsing.
        FTPL rval = makeTPL(0, makeOprToken(tag, op), n, d);
        return rval;
    }

    void emitControlledSource(FTPL rval, EX first, EX ex) {
        // Emits the netlist element for a NEC2 source after the first. A voltage source is a vcvsN
        // from its common wire to P2node2, sensing P2node1 to P2node2. A current source is a cccsN
        // on the common wire, sensing from a new chain wire to the previous chain end, with its
        // drive divided by the first source's.
        boolean isC = ex.isCurrentSource;
        String name = isC ? "cccs" : "vcvs";
        name = name + ex.num;
        Token nameTok = new Token(ex.tag, Token.Type.IDNT, name);
        FTPL ident = declareComponentName(nameTok);

        if (!isC) {
            createElement(Netlist2.Type.CONTROLLED, ident, ex.common, P2node2, P2node1, P2node2);
            FTPL rslt = genUpStamp(0, ident, ex.driveFactor);
            appendArgs(rval, rslt);
        } else {
            // each current source gets its own chain node, linked to the previous one
            Wire chain = makeWire(ex.tag, "$EX_" + ex.num + "_chain");
            ensureWire(chain);
            // The new chain wire becomes the chain's end, which emitSources finally ties to
            // P2node1.
            createElement(Netlist2.Type.CONTROLLED, ident, ex.common, P2node2, chain, first.lastCurrentChain);
            first.lastCurrentChain = chain;
            FTPL scaled = applyOpr(ex.tag,"/", ex.driveFactor, first.driveFactor);
            FTPL rslt = genUpStamp(0, ident, scaled);
            appendArgs(rval, rslt);
        }
    }

    FTPL controlledSources(long whatsOK) {
        // 'vcvsN', 'vccsN' or 'cccsN gen1 gen2 sense1 sense2 gain;'.
        FTPL rslt = null;
        if (!atIdent())
            return null;
        Token nameTok = at();
        String op = at().s;
        if (!op.startsWith("vcvs") && !op.startsWith("vccs") && !op.startsWith("cccs"))
            return null;
        take();

        Token gen1 = maybeWire(false);
        if (gen1 == null)
            return null;
        Token gen2 = maybeWire(true);
        FTPL name = declareComponentName(nameTok);
        Token sns1 = maybeWire(true);
        Token sns2 = maybeWire(true);
        createElement(Netlist2.Type.CONTROLLED, name, gen1, gen2, sns1, sns2);
        FTPL gain = getRVal(whatsOK, "gain");
        rslt = genUpStamp(whatsOK, name, gain);
        mustOp(";");
        return rslt;
    }

    ArrayList<Token> getCurlyNodes() {
        // '{a b c d}' with optional commas: an even number of wires, at least two. Returns null
        // when no '{' starts it.
        ArrayList<Token> nodes = new ArrayList<>();
        if (!takeIfOp("{")) return null;
        Token atNodes = at();
        while (!atEnd() && !takeIfOp("}")) {
            Token node = maybeWire(true);
            if (node == null) return null;
            nodes.add(node);
            takeIfOp(",");
        }
        if (atEnd()) syntaxError("missing '}'");
        if ((nodes.size() % 2) == 1) {
            syntaxError(atNodes,"Expected even nymbers of wires");
        } 
        if (nodes.size() < 2)  syntaxError(atNodes,"Need at least 2 nodes");
        return nodes;
    }

    FTPL stampNEC(long whatsOK) {
        // When stamp code exists, adds a _NECBLOCK_YPARAMS Y-parameter element across the task's
        // ports, with its data from <necGetYParams>(task).
        if (necTask  == null) return null;
        Token nameTok = new Token(Token.Type.IDNT,NECBLOCKYPARAMS);
        FTPL name = declareComponentName(nameTok);
        createElement(Netlist2.Type.YPRM,name,necTask.ports.toArray(new Object[0]));
        FTPL params = syntheticInvoke(0,new Token(Token.Type.IDNT,"<necGetYParams>"));
        appendArgs(params, constant(0,null,necTask));
        FTPL rslt = genUpStamp(whatsOK,name, params);
        return rslt;
    }

    FTPL checkYPRM(long whatsOK) {
        // 'yprmN {nodes} params;'.
        FTPL rslt = null;
        if (!atIdent()) return null;
        if (!at().s.startsWith("yprm")) return null;
        Token nameTok = take();
        ArrayList<Token> nodes = new ArrayList<>();
        if (!atOp("{")) syntaxError("Expected '{'");
        nodes = getCurlyNodes();
        FTPL name = declareComponentName(nameTok);
        createElement(Netlist2.Type.YPRM,name,nodes.toArray(new Object[0]));
        FTPL params = getRVal(whatsOK,"Y parameter array");
        rslt = genUpStamp(whatsOK, name, params);
        mustOp(";");
        return rslt;
    }

    FTPL checkSPRM(long whatsOK) {
        // 'sprmN a b c d params [impedances];' or the same with '{nodes}'.
        FTPL rslt = null;
        if (!atIdent()) return null;
        if (!at().s.startsWith("sprm")) return null;
        Token nameTok = take();
        if (!isNBlock(whatsOK)) {
            // Outside N-blocks the name becomes 'S' plus the rest, so sprm0 becomes S0.
            nameTok = new Token(nameTok,"S" + nameTok.s.substring(4));
        }
        ArrayList<Token> nodes = new ArrayList<>();
        if (atOp("{")) {
            nodes = getCurlyNodes();
        } else {
            Token node1 = maybeWire(false);
            if (node1 == null) return null;
            nodes.add(node1);
            nodes.add(maybeWire(true));
            nodes.add(maybeWire(true));
            nodes.add(maybeWire(true));
        }
        FTPL name = declareComponentName(nameTok);
        createElement(Netlist2.Type.SPRM, name, nodes.toArray(new Object[0]));
        FTPL params = getRVal(whatsOK,"Scattering Parameters");
        if (!atOp(";")) {
            FTPL imps = getRVal(whatsOK, "Scattering Impedances");
            rslt = genUpStamp(whatsOK,name,params,imps);
        } else {
            rslt = genUpStamp(whatsOK,name,params);
        }
        mustOp(";");
        return rslt;
    }
    
    FTPL noCurlyRVal(long whatsOK,String what) {
        // Refuses a '{' where a plain value is needed.
        if (atOp("{")) syntaxError("Unexpected {");
        return getRVal(whatsOK,what);
    }

    void fetchLengthAndUnits(long whatsOK) {
        // Reads ', length [units] ,' and notes whether braced characteristics follow. Without
        // units, the preferred length units must be ft.
        takeIfOp(",");
        fetchedLength = noCurlyRVal(whatsOK,"length");
        String units = null;
        if (atIdent("inches") || atIdent("in") || atIdent("ins") || atIdent("feet") || atIdent("ft") || 
            atIdent("mm") || atIdent("meters") || atIdent("meter") || atIdent("mtrs") || atIdent("m") || atIdent("cm") || atIdent("cms")) {
            units = at().s;
            fetchedUnitsConstant=constant(whatsOK,take(),units);
        } else {
            String preferencesUnits = GBL.thePreferencesMenu.getPreferredLengthUnitsAbbreviation();
            if (!preferencesUnits.equals("ft")) syntaxError("Must have length units when preferencs units aren't 'ft'");
            units = "ft";
            fetchedUnitsConstant=constant(whatsOK,null,units);
        }
        fetchedUnits = units;
        takeIfOp(",");
        // 'k0k1k2' when a '{' follows, otherwise 'simplified'.
        fetchedType="simplified";
        if (atOp("{")) fetchedType = "k0k1k2";
        fetchedTypeConstant=constant(whatsOK,null,fetchedType);
    }

    FTPL checkTLine(long whatsOK) {
        // 'transN a b c d length [units] [characteristics];'.
        FTPL rslt = null;
        if (!atIdent()) return null;
        if (!at().s.startsWith("trans")) return null;
        Token nameTok = take();
        if (!isNBlock(whatsOK)) {
            // Outside N-blocks transN becomes T plus the rest, e.g. trans3 becomes T3.
            nameTok = new Token(nameTok,"T" + nameTok.s.substring(5));
        }
        Token node1 = maybeWire(false);
        if (node1 == null) return null;
        Token node2 = maybeWire(true);
        FTPL name = declareComponentName(nameTok);
        Token node3 = maybeWire(true);
        Token node4 = maybeWire(true);
        fetchLengthAndUnits(whatsOK);
        createElement(Netlist2.Type.TLINE, name, node1, node2, node3, node4, fetchedUnits, fetchedType);
        // The stamp gets <MHz>() and the length, then the characteristics that
        // appendCharacteristics appends.
        FTPL MHz = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<MHz>"));
        rslt=genUpStamp(whatsOK,name,MHz,fetchedLength);
        appendCharacteristics(whatsOK, rslt, ";");
        mustOp(";");
        return rslt;
    }
    
    /**
     * Accepts three forms. {"name"} fills values from the ELVATRO database. {vf} looks up by
     * velocity factor. {vf,Zo,k0,k1,k2} gives raw values. The first and last forms append five
     * values and then a string constant, in the same order.
     */
    void appendCharacteristics(long whatsOK,FTPL rslt,String terminator) {
        // The braced forms are read inside '{ }'; the open form reads up to four optional values
        // before the terminator.
        takeIfOp(",");
        if (atOp("{")) {
            take();
            if (atString()) {
                populateFromDan(whatsOK,rslt);
            } else {
                FTPL tmp = noCurlyRVal(whatsOK,"vf");
                if (atOp("}")) {
                    // '{vf}' alone becomes a single <elvatroLookup>(vf) argument.
                    appendArgs(rslt, syntheticInvoke(whatsOK, "<elvatroLookup>", tmp));
                } else {
                    appendArgs(rslt, tmp);
                    takeIfOp(",");
                    appendArgs(rslt, noCurlyRVal(whatsOK,"Zo"));
                    takeIfOp(",");
                    appendArgs(rslt, noCurlyRVal(whatsOK,"k0"));
                    takeIfOp(",");
                    appendArgs(rslt, noCurlyRVal(whatsOK,"k1"));
                    takeIfOp(",");
                    appendArgs(rslt, noCurlyRVal(whatsOK,"k2"));
                    appendArgs(rslt, constant(whatsOK,at(),"raw_k0k1k2"));
                }
            }
            mustOp("}");
        } else {
            // Defaults for the open form: Zo from <Zo>(), vf 1, loss 0 and loss frequency 0.
            // Values are read in the order Zo, vf, loss, frequency but appended as vf, Zo, loss,
            // frequency.
            FTPL ZoTPL     = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<Zo>"));
            FTPL vfTPL     = constant(whatsOK, at(),Complex.ONE);
            FTPL lossTPL     = constant(whatsOK, at(),Complex.ZERO);
            FTPL freqTPL     = constant(whatsOK, at(),Complex.ZERO);
            if (!atOp(terminator)) { ZoTPL = noCurlyRVal(whatsOK,"Zo"); }
            takeIfOp(",");
            if (!atOp(terminator)) { vfTPL = noCurlyRVal(whatsOK,"vf"); }
            takeIfOp(",");
            if (!atOp(terminator)) { lossTPL = noCurlyRVal(whatsOK,"loss/100"); }
            takeIfOp(",");
            if (!atOp(terminator)) { freqTPL = noCurlyRVal(whatsOK,"loss freq"); }
            appendArgs(rslt, vfTPL, ZoTPL, lossTPL, freqTPL);
        }    
    }

    FTPL populateFromDan(long whatsOK,FTPL invk) {
        // Finds the closest Database entry for the string and appends its nominal vf, Zo, k0, k1,
        // k2 and name.
        if (!atString()) syntaxError("Expected string choosing ELVATRO data");
        Token which = take();
        elvatro.Entry entry = Database.findBestMatch((String)which.converted);
        if (entry == null) syntaxError(which,"Couldn't find anything close in database");
        appendArgs(invk, constant(whatsOK, which, entry.nomVF));
        appendArgs(invk, constant(whatsOK, which, entry.nomZo));
        appendArgs(invk, constant(whatsOK, which, entry.k0));
        appendArgs(invk, constant(whatsOK, which, entry.k1));
        appendArgs(invk, constant(whatsOK, which, entry.k2));
        appendArgs(invk, constant(whatsOK, which, entry.name));
        return invk;
    }

    FTPL processClass(long whatsOK) {
        // 'class Name[(args)] { body }' at class level; the placeholder constant leaves no code.
        if (!scope.amAtClassLevel()) syntaxError("Can't delare class here");
        take();
        if (!atIdent()) syntaxError("Need identifier");
        Token nameTok = take();
        if (scope.constructorExists(nameTok)) syntaxError(nameTok,"class already exists");
        createConstructor(whatsOK,nameTok);
        return constant(whatsOK, new Token("<classDeclaration>"), 0);
    }
   
    ClassStruct createConstructor(long whatsOK, Token nameTok) {
        // Pushes a class scope, declares constructor arguments as class variables, parses the
        // body, checks implied methods, and registers the class with its argument count.
        scope.pushClass(nameTok);
        int numArgs = 0;
        if (takeIfOp("(")) {
            while(!atEnd() && !atOp(")")) {
                if (!atIdent()) syntaxError("expected identifier");
                Token identTok = take();
                declareIdent(identTok, "dcl", true,false);
                numArgs++;
                if (takeIfOp(",")) continue;
                if (atOp(")")) continue;
                syntaxError("expected ')' to end class args");
            }
            mustOp(")");
        }
        FTPL rslt = processClassBody(whatsOK);
        scope.verifyImplied();
        ClassStruct cls = scope.popClass(nameTok);
        cls.numArgs = numArgs;
        scope.addConstructor(cls);
        return cls;
    }

    boolean searchForTag(FTPL tpl, String tag) {
        // Depth-first search of the tree for a tag.
        if (tpl.hasTag(tag)) return true;
        for (FTPL arg : tpl.args) {
            if (searchForTag(arg,tag)) return true;
        }
        return false;
    }

    FTPL processClassBody(long whatsOK) {
        // Parses a class body and splits it. stampTPLs gets every statement containing a stamp,
        // each preceded by the non-stamp statements since the previous stamp; finalTPLs gets all
        // non-stamp statements. With 'a=1; R1 ...; b=2;', stamps hold a=1 and R1, and finals hold
        // a=1 and b=2.
        if (!atOp("{")) syntaxError("Need {");
        FTPL all    = new FTPL(at());
        FTPL stamp  = makeTPL(whatsOK,at());
        FTPL accum  = makeTPL(whatsOK,at());
        FTPL nonStamp = makeTPL(whatsOK,at());
        // functionDCLOK (8) allows function definitions in the body.
        appendMethodStatements(all, whatsOK | 8L );
        whatsOK &= ~0x10L;
        // The NEC init call, when present, goes first in the statement list.
        FTPL necTPL = initNECElement();
        if (necTPL != null) {
            all.args.add(0,necTPL);
        }
        for (FTPL scn : all.args)  {
            if (searchForTag(scn, "DidAStamp")) {
                for (FTPL tmp : accum.args) appendArgs(stamp,tmp); accum.args.clear();
                appendArgs(stamp, scn);
            } else {
                appendArgs(nonStamp, scn); appendArgs(accum,scn);
            }
        }
        // The NEC Y-parameter stamp is added only when other stamp code exists.
        if (stamp.args.size() != 0) {
            necTPL = stampNEC(0);
            if (necTPL != null) {
                appendArgs(stamp,necTPL);
            }
        }
        if (!scope.amAtClassLevel()) syntaxError("Expected to be ending class definition");
        ClassStruct classStruct = scope.topAsClass();
        classStruct.stampTPLs = (stamp.args.size() != 0) ? stamp : null;
        classStruct.finalTPLs = (nonStamp.args.size() != 0) ? nonStamp : null;
        // A class that used NEC needs a NECUnits statement.
        if (necTask != null && necTask.NECWireXYZScale == null) {
            syntaxError(necTask.srcTag.src,"MISSING NECUnit statement");
        }
        return constant(whatsOK,null,0);
    }
    
    FTPL checkReserveLocationName(long whatsOK) {
        // 'ReserveComponentLocation a, b;': each name is declared now as a reservation, to be
        // claimed by a later component line.
        if (!atIdent("ReserveComponentLocation")) return null;
        FTPL rval = constant(whatsOK,take(),null);
        while(!atEnd()) {
            if (!atIdent()) syntaxError("Expected identifier to reserve");
            Token ident = take();
            declareComponentName(ident,true);
            if (atOp(";")) break;
            mustOp(",");
        }
        mustOp(";");
        return rval;
    }
    
    FTPL processDragTune(long whatsOK) {
        // 'DragTune a, b;': the names become string arguments of <DragTune>(...). Each name also
        // goes through makeTPL and may be auto-declared.
        take();
        FTPL rslt = syntheticInvoke(whatsOK,"<DragTune>");
        while (!atEnd()) {
            if (atIdent()) {
                FTPL arg = makeTPL(whatsOK,take());
                appendArgs(rslt, constant(whatsOK, arg.src, arg.src.s));
            }
            if (takeIfOp(",")) continue;
            if (takeIfOp(";")) break;
            syntaxError("Expected ',' or ';'");  
        }
        return rslt;
    }

    FTPL makeFrameTPL(long whatsOK) {
        // <ScopeAddScope>(constant holding the current scope), so the tree records which
        // declarations a block, loop or catch introduces.
        return makeTPL(whatsOK,ADDSCOPE, constant(whatsOK,ADDSCOPE,scope.topOfStack()));  // constant of the scope
    }

    FTPL processPL(long whatsOK) {
        // pl, pe or el followed by comma-separated values up to ';' calls the built-in of that
        // name.
        Token iTok = take();
        FTPL rval = syntheticInvoke(whatsOK, iTok);
        while (!atEnd() && !atOp(";")) {
            FTPL tmp = getRVal(whatsOK,"Thing to print");
            appendArgs(rval,tmp);
            takeIfOp(",");
        }
        mustOp(";");
        return rval;
    }

    FTPL processPragma() {
        take();
        while (!atEnd() && !atOp(";")) {
            boolean disable = takeIfOp("!");
            if (!atIdent()) syntaxError("expected pragma identififer");
            Token identTok = take();
            if (identTok.gets().startsWith("NoA")) { // NoAutoDeclare
                pragmaNoAutoDeclare = !disable;
            } else {
                syntaxError(identTok,"Unknown pragma");
            }
            takeIfOp(",");
        }
        mustOp(";");
        return null;
    }

    FTPL processExtended(long whatsOK) {
        // 'Extended stmt' or 'Extended {...}'. Parameters declared inside go to the extended
        // display space, which the finally block restores even on an error. Nesting is refused
        // through inExtended (0x20).
        DisplaySpace oldDisplaySpace = displaySpace;
        if (0 != (whatsOK & 0x20L)) syntaxError("recursive 'Extend'");
        take();
        FTPL rval = new FTPL(at());
        whatsOK |= 0x20L;
        try {
            displaySpace = extendedDisplaySpace;     // Extended{}
            if (atOp("{")) {
                appendMethodStatements(rval,whatsOK);
            } else {
                rval = methodStatement(whatsOK);
            }
        } finally {
            displaySpace=oldDisplaySpace;
        }
        return rval;
    }
    
    FTPL checkDialectAssign(long whatsOK,FTPL f) {
        // For a block of assignable items, such as '{a, b} .= expr', builds an assignment to
        // <autoDialect>(a, b). Such a block followed by '=' is refused, and anything else returns
        // null.
        for (FTPL scn : f.args) {
            if (!scn.hasTag("SyntaxIsLVal"))    return null;
        }
        if (atOp("=")) syntaxError("Illegal left hand side");
        if (!atOp(".=")) return null;
        FTPL dialect = syntheticInvoke(whatsOK,new Token(f.src,Token.Type.IDNT,"<autoDialect>"));
        for (FTPL a : f.args) appendArgs(dialect, a);
        dialect.addTag("SyntaxIsLVal");
        FTPL asgn = asgnOpBody(whatsOK,basicAssignLevel,f.src,dialect);
        asgn.addTag("stokenCloseCurly");
        return asgn;
    }
    
    FTPL methodStatement(long whatsOK) {
        boolean entryInEXPR = inEXPR(whatsOK);
        long whatWasOK = whatsOK;
        whatsOK &= ~0x10L;
        whatsOK &= ~0x100L;
        whatsOK &= ~0x200L;
        whatsOK &= ~0x80000L;
        FTPL rslt;
        if (atEnd()) return null;
        if (atKeyword("pragma")) {
            if (0==(whatWasOK & 0x10L))       syntaxError("'pragma's must come first in the source");
            return processPragma();
        }
        if (atKeyword("Extended")) return processExtended(whatWasOK);
        // Called for its check of reserved location names; the cursor is unchanged.
        peekAtMention();
        // Netlist and plot forms are tried before keywords.
        if ((rslt=extensionSyntax(whatsOK)) != null) return rslt;
        if (atKeyword("Button")) {
            if (0==(whatWasOK & 0x10L))       syntaxError("Buttons need to come first");
            rslt=processButton(whatsOK);
            return rslt;
        }
        if (atKeyword("FileName")) {
            if (0==(whatWasOK & 0x10L))       syntaxError("FileNames need to come first");
            rslt=processFileName(whatsOK);
            return rslt;
        }
        if (atKeyword("String")) {
            if (0==(whatWasOK & 0x10L))       syntaxError("Strings need to come first");
            rslt=processString(whatsOK);
            return rslt;
        }
        if (atKeyword("SelectOneOf")) {
            if (0==(whatWasOK & 0x10L))   syntaxError("Selections need to come first");
            rslt = processSelect(whatsOK);
            return rslt;
        }
        if (atKeyword("MultiValued")) {
            if (0==(whatWasOK & 0x10L))   syntaxError("Selections need to come first");
            rslt = processMultiValued(whatsOK);
            return rslt;
        }
        // '?' alone produces <questionPrint>().
        if (atOp("?")) {
            rslt = syntheticInvoke(whatsOK,"<questionPrint>");
            take();
            return rslt;
        }
        if (atKeyword("int") ||atKeyword("dcl")) {
            return rslt=processDeclarations(whatsOK);
        }
        if (atKeyword("class")) {
            return processClass(whatsOK);
        }
        // Bit 0x400000 marks an open NEC2 block; NECEND is accepted only while it is set.
        if (atKeyword("NEC2")) {
            // NEC2 sets the NEC2 bit for its cards, and a second NEC2 inside is refused.
            if (0 != (whatsOK & 0x400000L)) syntaxError("NESTED NEC2");
            return processNEC2(whatsOK | 0x400000L);
        }
        if (atKeyword("NECEND")) {
            if (0 == (whatsOK & 0x400000L)) syntaxError("Missing 'NEC2' drective");
            take();
            return null;
        }
        // 'MATH { ... }' parses with ADJACENTMULTIPLY in its own scope and without the caller's
        // bits; options are restored after success and after a SyntaxError.
        if (atKeyword("MATH")) {
            take();
            long oldOptions = options;
            scope.pushScope();
            try {
                rslt = makeTPL(whatsOK,at()); // { ...
                options |= 1L;
                appendMethodStatements(rslt,0);
                // The frame goes first in the block's arguments.
                rslt.args.add(0,makeFrameTPL(whatsOK));
            } catch(SyntaxError se) {
                options = oldOptions;
                throw se;
            }
            scope.popScope();
            options = oldOptions;
            return rslt;    
        }
        if (atKeyword("try")) {
            return processTry(whatsOK);
        }
        if (atKeyword("throw")) {
            return processThrow(whatsOK);
        }
        if (atKeyword("return")) {
            return processReturn(whatsOK);
        }
        if (atKeyword("continue")) {
            return processContinue(whatsOK);
        }
        if (atKeyword("break")) {
            return processBreak(whatsOK);
        }
        if (atKeyword("NECUnits")) {
            return processNECUnits(whatsOK);
        }
        if (atKeyword("for")) {
            return processFor(whatsOK);
        }
        if (atKeyword("Point")) {
            return processPoint(whatsOK);
        }
        if (atKeyword("once")) {
            return processOnce(whatsOK);
        }
        if (atIdent("pl")) {
            return processPL(whatsOK);
        }
        if (atIdent("pe")) {
            return processPL(whatsOK);
        }
        if (atIdent("el")) {
            return processPL(whatsOK);
        }
        // at is parsed with whatsOK 0.
        if (atKeyword("at")) {
            return processAt(0);
        }
        if (atKeyword("DragTune")) {
            return processDragTune(whatsOK);
        }
        if (atKeyword("if")) {
            return processIf(whatsOK);
        }
        if (atKeyword("switch")) {
            return processSwitch(whatsOK);
        }
        if (atOp("{")) {
            // In an expression context a block sets exprOK and dotsOK for its contents; a block
            // already in dots mode is refused.
            if (entryInEXPR) {
                if (inDOTS(whatsOK)) {
                    syntaxError("Can't nested '{' in sweep expressions");
                }
                whatsOK |= 0x280L;
            }
            rslt = makeTPL(whatsOK,at()); // { ...
            scope.pushScope();
            // dialectOK (0x100000) lets items be separated by commas; functionDCLOK is removed.
            appendMethodStatements(rslt,0x100000L | whatsOK & ~8L );
            FTPL asDialect = checkDialectAssign(whatsOK,rslt);
            if (asDialect != null) rslt = asDialect;
            // A frame node is added only when the block declared something.
            if (scope.topOfStack().size() != 0) {
                rslt.args.add(0,makeFrameTPL(whatsOK));
            }
            scope.popScope();
            return rslt;
        }
        if (atOp(";")) {
            rslt = makeTPL(whatsOK,take());
            return rslt;
        }
        if (atIdent("SWR")) {
            Token tkn = at();
            // A statement starting with SWR is renamed Swr in place, in both text and converted
            // value.
            at().s = "Swr";
            tkn.converted = "Swr";
        }
        rslt = getRVal(whatWasOK & ~0x10L,"Expression");
        // Range and Vary statements end with an optional comma instead of ';'.
        if (rslt.hasTag("<colonOperation>")) {
            takeIfOp(",");
            return rslt;
        }
        if (rslt.hasTag("<varyOperation>")) {
            takeIfOp(",");
            return rslt;
        }
        // In an expression context a value not ended by ';' is wrapped as <exprSingleton>(dots
        // flag, value), and a comma may follow.
        if (entryInEXPR) {
            if (atOp(";"))  take();
            else rslt = syntheticInvoke(whatsOK, "<exprSingleton>" , constant(whatsOK,null,inDOTS(whatsOK)),rslt);
            takeIfOp(",");
            return rslt;
        }
        // With dialectOK a comma ends the statement.
        if ((whatsOK & 0x100000L) != 0) {
            if (takeIfOp(",")) return rslt;
        }
        // A statement right before '}' needs no ';'.
        if (atOp("}")) return rslt;
        if        (atEnd()) {
            syntaxError("Unexpected EOF");
        }
        // Nodes tagged NoSemicolon or IsCaseValue end without ';'.
        if (rslt==null || rslt.hasTag("NoSemicolon") || rslt.hasTag("IsCaseValue")) {
            return rslt;
        }
        mustOp(";");
        return rslt;
    }

	FTPL autoInvokeIfOnly(long whatsOK, FTPL idnt) {
		// Calls a bare built-in name with no arguments when the table allows it; otherwise removes
		// the BuiltIn tag and returns null. A following call bracket also gives null, leaving the
		// call to selectDotInvoke.
		if (atOp(chooseOpen())) return null;
		BuiltIns.BuiltInInstruction bi = builtIns.argCountOK(builtInSpace,idnt.src,-1);
		if (bi==null) {
			idnt.removeTag("BuiltIn");
			return null;
		}
		idnt.addTagWithValue("BuiltIn",bi);
		FTPL invk = makeTPL(whatsOK,new Token(idnt.src,Token.Type.OPR,"()"));
		appendArgs(invk,idnt);
		invk.addTag("SyntaxNotAnLVal");
		// Vary gets an extra dots-flag argument and the <varyOperation> tag that methodStatement
		// looks for.
		if ("Vary".equals(idnt.src.s)) {
			appendArgs(invk,constant(whatsOK,null,inDOTS(whatsOK)));
			invk.addTag("<varyOperation>");
		}
		return invk;
	}
	
	FTPL autoInvoke(long whatsOK, FTPL idnt) {
		// Wraps a built-in name into a call, reporting 'Missing arguments' when argCountOK finds
		// no entry.
		BuiltIns.BuiltInInstruction bi = builtIns.argCountOK(builtInSpace,idnt.src,-1);
		if (bi==null) syntaxError(idnt.src,"Missing arguments");
		idnt.addTagWithValue("BuiltIn",bi);
		FTPL invk = makeTPL(whatsOK,new Token(idnt.src,Token.Type.OPR,"()"));
		appendArgs(invk,idnt);
		return invk;
	}

	void appendArgumentValues(long whatsOK, FTPL invk) {
		// Reads arguments up to the bracket matching open. A word in the built-in's keyword list
		// that is not a variable stands for itself. For example, f(a,,b) gives a, null, b, and a
		// keyword alone gives its string.
		Token open = take();
		Object bi = invk.args.get(0).getTagValue("BuiltIn");
		ArrayList<String> keywords = new ArrayList<String>();
		if (bi!=null) keywords = ((BuiltIns.BuiltInInstruction)bi).keywords;
		// Calls to NEC functions count as stamp code.
		if (keywords.contains("<NECFunction>")) invk.addTag("DidAStamp");
		while (!atEnd() && !atOp(chooseClose(open))) {
			String nm = at().s;
			FTPL tmp;
			// 1. Empty argument (immediately followed by comma)
			if (atOp(",")) {
				tmp = constant(whatsOK, null, null);
			}
			// 2. Known keyword for this function
			else if(atIdent() && scope.findStorageFor(at())==null && keywords.contains(nm)) {
				int start = tknPtr;
				Token tkn = take();
				// if keyword is immediately followed by comma or ')', it is an immediate constant argument
				if (atOp(",") || atOp(")")) {
					tmp = constant(whatsOK, tkn, tkn.s);
				} else {
					// Otherwise back up and parse it as an expression
					tknPtr = start;
					tmp = getRVal(whatsOK, "Expression");
				}
			}
			// 3. Normal expression
			else {
				tmp = getRVal(whatsOK, "Expression");
			}
			appendArgs(invk, tmp);
			// Any argument that is not last must be followed by ','.
			if (!atOp(chooseClose(open))) mustOp(",");
		}
		mustOp(chooseClose(open));
	}
	
	
	/**
	 * 'T(load, length [units] [, characteristics])' appends the load, the length, the units
	 * constant and the type constant, then the characteristics.
	 */
	void magicTInvocation(long whatsOK, FTPL invk) {
		// "T" function is a transmission-line
		mustOp("(");
		appendArgs(invk,getRVal(whatsOK, "Terminating Impedance"));
		fetchLengthAndUnits(whatsOK);
		appendArgs(invk,fetchedLength,fetchedUnitsConstant,fetchedTypeConstant);
		appendCharacteristics(whatsOK,invk, ")");
		mustOp(")");
	}
	
	/**
	 * Builds '()'(callee, args...). Built-ins are checked for argument count now. User methods are
	 * recorded in the scope, and calls to methods not yet defined are checked by verifyImplied at
	 * the end.
	 */
	FTPL functionInvocation(long whatsOK, FTPL soFar) {
		FTPL invk = null;
		invk = makeTPL(whatsOK,new Token(soFar.src,Token.Type.OPR,"()"));
		appendArgs(invk, soFar);
		// T has its own argument syntax.
		if (soFar.src.s.equals("T")) {
			magicTInvocation(whatsOK, invk);
		} else {
			appendArgumentValues(whatsOK, invk);
		}
		if (soFar.hasTag("BuiltIn")) fastFailBuiltIn(invk);
		int argCount = invk.args.size()-1;
		if (soFar.src.isType(Token.Type.IDNT)) {
			if (!soFar.hasTag("BuiltIn")) {
				boolean countOK = scope.ensureMethodWithArgs(soFar.src, argCount);
				if (!countOK) syntaxError(soFar.src,"Wrong number of args (syntax)");
			}
			if ("Vary".equals(soFar.src.s)) {
				invk.addTag("<varyOperation>");
				appendArgs(invk,constant(whatsOK,null,inDOTS(whatsOK)));
			}
		}
		invk.addTag("FunctionInvocation");
		return invk;
	}
	
	/**
	 * Looks up the entry for the actual argument count and replaces the callee's BuiltIn tag with
	 * it.
	 */
	void fastFailBuiltIn(FTPL invk) {
		int argCount = invk.args.size()-1;
		Object answer = builtIns.argCountOK(builtInSpace, invk.get(0).src, argCount);
		if (answer==null) {
			syntaxError(invk.get(0).src,"invalid number of args");
		}
		invk.get(0).addTagWithValue("BuiltIn", answer);
	}

	
	/**
	 * Counter for naming augmentation classes <augmentation1>, <augmentation2>, and so on.
	 */
	int augmentNum=0;
	
	public static final String NEC2WIREPREFIX = "$GW_";
	public static final String NEC2SOURCEPREFIX = "$EX_";
	
	
	/**
	 * 'new Name(args) [{ body }]' gives the node new(name, outer, args...). A following block
	 * defines an anonymous class, and the result is <overlayOp>(new(augmentation, <GetInClass>),
	 * new(...)).
	 */
	FTPL construct(long whatsOK, FTPL classSelection) {
		if (!atKeyword("new")) syntaxError("Expected 'new'");
		Token newOpToken = new Token(take(), Token.Type.OPR);
		FTPL rslt = makeTPL(whatsOK,newOpToken);
		if (!atIdent()) syntaxError("Expected class name");
		Token nameTok = take();
		FTPL nameTPL = noDeclareIdent(nameTok);
		appendArgs(rslt,nameTPL,classSelection);
		mustOp("(");
		while (!atEnd() && !atOp(")")) {
			FTPL arg = getRVal(whatsOK,"Class init arg");
			if (!takeIfOp(",")) {
				if (!atOp(")")) syntaxError("Expected ')'");
			}
			appendArgs(rslt,arg);
		}
		mustOp(")");
		if (atOp("{")) {
			// Creating an "overlay"
			FTPL newOpForAug = makeTPL(whatsOK,newOpToken);
			Token augNameToken = new Token(at(),Token.Type.OPR,"<augmentation"+(++augmentNum)+">");
			FTPL augNameTPL = noDeclareIdent(augNameToken);
			// The block is parsed as a class body of its own, with no caller bits.
			createConstructor(0,augNameToken);
			appendArgs(newOpForAug,augNameTPL,makeTPL(whatsOK,GETINCLASS));
			FTPL overlay = makeTPL(whatsOK,new Token(at(),Token.Type.OPR,"<overlayOp>"));
			appendArgs(overlay,newOpForAug,rslt);
			return overlay;
		}
		return rslt;
	}
	
	/**
	 * A card must end at <eol>, after any NEC white space.
	 */
	void mustEOL(Token start) {
		skipNECWhite();
		if (!takeIfOp("<eol>")) syntaxError(start,"expected end of line");
	}
	
	/**
	 * Checks, without consuming, that the next field is a whole number, so 2.5 is refused.
	 */
	double mustInteger(Token ifEOL, String msg) {
		skipNECWhite();
		if (atOp("<eol>")) syntaxError(ifEOL, "needed "+msg);
		double tmp = mustNumber(ifEOL,msg);
		if (tmp!=(int)tmp) {
			syntaxError("must be integer "+msg);
		}
		return tmp;
	}
	
	/**
	 * Returns the current number without consuming it; callers take it themselves.
	 */
	Double mustNumber(Token ifEOL, String msg) {
		if (atOp("<eol>")) syntaxError(ifEOL,"needed "+msg);
		skipNECWhite();
		if (!atNumber()) syntaxError(at(),"expected constant "+msg);
		if (!(at().converted instanceof Double)) {
			syntaxError(at(),"INTERNAL ERROR EXPECTED NUMBER IN SYNTAX");
		}
		Double tmp = (Double)at().converted;
		return tmp;
	}
	
	/**
	 * Identifier $GW_ plus the tag, e.g. $GW_1. As a $-name, makeTPL creates it on first use.
	 */
	FTPL makeWireTarget(long whatsOK, Token mdl, double wt) {
		Token tok = new Token(mdl,Token.Type.IDNT,NEC2WIREPREFIX+(int)wt);
		return makeTPL(whatsOK, tok);
	}
	
	/**
	 * Identifier $EX_ plus the source number.
	 */
	FTPL makeSourceTarget(long whatsOK, Token mdl, double sn) {
		Token tok = new Token(mdl,Token.Type.IDNT,NEC2SOURCEPREFIX+(int)sn);
		return makeTPL(whatsOK, tok);
	}

	
	
	/**
	 * Constant node that also keeps its numeric value as a double.
	 */
	class ConstantFTPL extends FTPL {
		double val;
		public ConstantFTPL(Token mdl,double v) {
			super(new Token(mdl,Token.Type.KEYWORD, "<constant>",new Complex(v)));
			val=v;
			addTag("IsAConstant");
		}
	}
	
	/**
	 * Reads one card field after an optional comma. An identifier or '(' starts an expression,
	 * which getRVal reads from before any '-'; otherwise the field is a number, negated after '-'.
	 */
	FTPL necField(Token ifNone,String what) {
		takeIfOp(",");
		skipNECWhite();
		Token tag = at();
		if (atOp("<eol>")) syntaxError(ifNone, "expected "+what);
		int startPtr=tknPtr;
		boolean negated = takeIfOp("-");
		if (atIdent()) {
			// Backtrack and just call getRVal (which in turn choose unit or constant)
			tknPtr=startPtr;
			return getRVal(0,what);
		}
		if (atOp("(")) {
			// Back up over any negation so getRVal sees it too
			tknPtr=startPtr;
			return getRVal(0,what);
		}
		double val = mustNumber(ifNone, what);
		take();
		if (negated) val = -val;
		FTPL tmp = new ConstantFTPL(tag, val);
		return tmp;
	}
	
	
	/**
	 * arrayImmediate node holding the given elements.
	 */
	FTPL makeList(Token tag, FTPL... args) {
		FTPL lst = makeTPL(0,new Token(tag,Token.Type.OPR,"arrayImmediate"));
		appendArgs(lst, args);
		return lst;	
	}
	
	/**
	 * Reads a wire tag and segment number, checking that the tag came from an earlier GW card and
	 * that the segment lies in 1..segment count. Returns them as the real and imaginary parts of a
	 * Complex.
	 */
	Complex wireSegOK(HashMap<Double,Double> tag2segcount,Token tag) {
		takeIfOp(",");
		skipNECWhite();
		double wTag = mustInteger(tag,"w1 tag number");
		
		Double segCnt = tag2segcount.get(wTag);
		if (segCnt==null) {
			syntaxError("bad wire tag");
		}
		take();
		takeIfOp(",");
		double segNum = mustInteger(tag,"w1 segment number");
		if (segNum<1 || segCnt<segNum) syntaxError("Bad segment number");
		take();
		return new Complex(wTag,segNum);
	}
	
	/**
	 * Requires a field exactly equal to v.
	 */
	void mustConstant(Token ifNot, double v) {
		takeIfOp(",");
		skipNECWhite();
		Token t = at();
		Double maybe = mustNumber(ifNot,"expected "+v);
		if (maybe.doubleValue()!=v) {
			syntaxError(t,"expected exactly "+v);
		}
		take();
	}
	
	/**
	 * A parsed GW card: its assignment, and the segments that NT cards map to other wires. A wire
	 * named first on an NT card is phantom, and its assignment is not emitted.
	 */
	static class SavedGW {
		Double tag;
		
		Double segs;
		boolean phantom=false;
		FTPL asgn;
		HashMap<Double,Complex> segToTagSeg=new HashMap<Double,Complex>();
		
		public SavedGW(Double tag, Double segs, FTPL asgn) {
			super();
			this.tag = tag;
			this.segs = segs;
			this.asgn = asgn;
		}
		
		/**
		 * Linear search by tag in the static list.
		 */
		public static SavedGW findSavedGW(Double tag) {
			for (SavedGW scn: savedGWs) {
				if (scn.tag.equals(tag)) return scn;
			}
			return null;
		}
	}
	
	
	/**
	 * Static, so shared by all instances; processNEC2 replaces it at the start of every block.
	 */
	static LinkedList<SavedGW> savedGWs;

	/**
	 * Skips any run of <necWhite> tokens.
	 */
	void skipNECWhite() {
		while (takeIfOp("<necWhite>"));
	}
	
	/**
	 * Parses NEC2 cards up to NECEND. NT, GS, GW and EX cards are used; any other card is skipped
	 * to end of line. Wires are emitted as assignments, then sources, and the block is tagged
	 * DidAStamp.
	 */
	FTPL processNEC2(long whatsOK) {
		Token nec2tag = take();
		savedGWs=new LinkedList<SavedGW>();
		Task task = necFactory(nec2tag);
		
		Token fakeCurly = new Token(Token.Type.OPR,"{");
		FTPL rval = makeTPL(whatsOK,fakeCurly);
		
		HashMap<Double,Double> tag2segcount = new HashMap<Double,Double>();
		LinkedList<EX> exes = new LinkedList<EX>();
		Token endToken=null;
		
		while (!atEnd()) {
			skipNECWhite();
			if (atOp(";")) {take(); continue;}
			if (atOp("<eol>")) {take(); continue;}
			if (atKeyword("NECEND")) {
				endToken = take();
				break;
			}
			// 'NT t1 s1 t2 s2 0 0 0 1 [0 [0]]'. For example, 'NT 1 3 2 4 0 0 0 1' makes wire 1
			// phantom and maps its segment 3 to wire 2 segment 4.
			if (atIdent("NT")) {
				Token tag= take();
				Complex s1;
				Complex t2,s2;
				s1 = wireSegOK(tag2segcount,tag);
				takeIfOp(",");
				t2 = wireSegOK(tag2segcount,tag); s2 = t2;
				
				// Record the segment mapping in the saved GW of the first wire
				SavedGW phantom = SavedGW.findSavedGW(s1.real());
				if (phantom==null) syntaxError("can't find target wire of NT");
				phantom.phantom=true;
				phantom.segToTagSeg.put(s1.imag(),s2);

				// Eat the rest of the card
				mustConstant(tag,0);
				mustConstant(tag,0);
				mustConstant(tag,0);
				mustConstant(tag,1);
				if (!atOp("<eol>")) mustConstant(tag,0);
				if (!atOp("<eol>")) mustConstant(tag,0);
				mustEOL(tag);
				continue;
			}
			// 'GS 0 0 scale [radius scale]', one per block; the radius scale defaults to the
			// coordinate scale.
			if (atIdent("GS")) {
				if (task.NECDeckXYZScale!=null) {
					syntaxError("only one GS card per circuit element");
				}
				Token tag = take();
				mustConstant(tag,0);
				mustConstant(tag,0);
				Double XYZScale = mustNumber(tag,"Expected scale");
				if (XYZScale!=null) take();
				Double radiusScale=XYZScale;
				takeIfOp(",");
				if (!atOp("<eol>")) {
					radiusScale = mustNumber(tag,"Expected radius scale");
					if (radiusScale!=null) take();
				}
				task.NECDeckXYZScale=XYZScale;
				task.NECDeckRadiusScale=radiusScale;
				mustEOL(tag);
				continue;
			}
			if (atIdent("GW")) {
				// Wire
				Token tag = take();
				// 'GW tag segs x1 y1 z1 x2 y2 z2 radius'. For example, 'GW 1 10 0 0 0 0 0 1 .001'
				// gives $GW_1 = NECWire(task, NECPoint({0,0,0}), NECPoint({0,0,1}), .001*2,
				// IsDeckWire).
				FTPL tpl = makeTPL(whatsOK,new Token(tag,Token.Type.KEYWORD,"NECWire"));
				double wireTag = mustInteger(tag,"tag number");
				if (wireTag<1) syntaxError("wire tag must be >= 1");
				// Tags must be unique and at least 1; the segment count is kept for the NT and EX
				// checks.
				if (tag2segcount.get(wireTag)!=null) syntaxError("duplicate wire tag");
				take();
				takeIfOp(",");
				Double segCount=mustInteger(tag,"constant segment count");
				take();
				tag2segcount.put(wireTag,segCount);
				FTPL sx = necField(tag,"start x");
				FTPL sy = necField(tag,"start y");
				FTPL sz = necField(tag,"start z");
				FTPL ex = necField(tag,"end x");
				FTPL ey = necField(tag,"end y");
				FTPL ez = necField(tag,"end z");
				Token radiusTok = at();
				FTPL radius = necField(tag,"radius");
				FTPL xyz1 = makeList(tag,sx,sy,sz);
				
				xyz1 = syntheticInvoke(whatsOK,"NECPoint",xyz1);
				
				FTPL xyz2 = makeList(tag,ex,ey,ez);
				xyz2 = syntheticInvoke(whatsOK,"NECPoint",xyz2);
				
				// Cards give a radius, and the wire gets radius * 2.
				FTPL diameter = applyOpr(radiusTok, "*", radius, constant(0,radiusTok,2));
				appendArgs(tpl,constant(0,tag,necTask),xyz1,xyz2,diameter,IsDeckWire);
				
				// Save the operation
				FTPL target = makeWireTarget(whatsOK, tag, wireTag);
				FTPL asgn = syntheticAsgn(whatsOK, target, tpl);
				savedGWs.add(new SavedGW(wireTag,segCount,asgn));
				mustEOL(tag);
				continue;
			}
			// 'EX 0 tag seg 0 Vreal [Vimag] [0 0 0 0]': only type 0 is accepted, and the extra
			// fields must be zero.
			if (atIdent("EX")) {
				Token tag = take();
				EX ex = new EX(tag);
				double type = mustInteger(tag,"source type");
				if (type!=0) {
					syntaxError("Only support type 0");
				}
				take();
				takeIfOp(",");
				double wireTag = mustInteger(tag,"wire tag");
				if (wireTag<1) syntaxError("wire tag must be > 0");
				Double segCount = tag2segcount.get(wireTag);
				if (segCount==null) syntaxError("undeclared wire tag:"+wireTag);
				take();
				takeIfOp(",");				
				double segNum = mustInteger(tag,"segment number");
				ex.wAndS= new Complex(wireTag,segNum);
				take();
				takeIfOp(",");
				mustConstant(tag,0);
				Token vtok = at();
				ex.real = necField(tag, "Vreal");
				// The imaginary part defaults to 0.
				ex.imag = constant(0,vtok,0);
				if (!atOp("<eol>")) {
					ex.imag = necField(at(),"Vimag");
				}
				// Remaining fields must be zero if present
				flushFn("F3");
				flushFn("F4");
				flushFn("F5");
				flushFn("F6");
				exes.add(ex);
				mustEOL(tag);
				continue;
				
			}
			
			// Unknown cards are skipped up to end of line.
			while (!atEnd() && !atOp("<eol>")) {take();}
		}
		
		if (endToken==null) {
			syntaxError("expected 'NECEND'");
		}

		emitGWs(rval,savedGWs);
		
		emitSources(rval,tag2segcount,savedGWs,exes);
		
		rval.addTag("DidAStamp");
		return rval;
	}
	
	
	/**
	 * Appends each non-phantom wire's assignment.
	 */
	void emitGWs(FTPL rval, LinkedList<SavedGW> savedGWs) {
		for (SavedGW gw: savedGWs) {
			if (gw.phantom) continue;
			appendArgs(rval,gw.asgn);
		}
	}
	
	/**
	 * An optional trailing card field that must be 0 when present.
	 */
	void flushFn(String name) {
		skipNECWhite();
		if (!atOp("<eol>")){
			takeIfOp(",");
			Token t = at();
			double bar = mustNumber(t,"unknown param "+name);
			if (bar!=0) {
				syntaxError(t,"unrecognized number");
			}
			take();
		}
	}
	
	
	/**
	 * Source counter shared by all NEC2 blocks of this parse.
	 */
	int EXnum=1;
	void emitSources(FTPL rval, HashMap<Double, Double> tag2segcount, LinkedList<SavedGW> savedGWs, LinkedList<EX> exes) {
		EX first=null;
		for (EX ex: exes) {
			// Sources are numbered in card order.
			ex.num=EXnum++;
			Double wire = ex.wAndS.real();
			Complex phantom=null;
			SavedGW gw = SavedGW.findSavedGW(wire);
			if (gw!=null) {
				phantom = gw.segToTagSeg.get(ex.wAndS.imag());
			}
			if (phantom!=null) {
				// Segment maps to a segment on another wire: rotate the drive by 90 degrees
				ex.wAndS=phantom;
				FTPL tmp = ex.real;
				FTPL negImag = applyOpr(rval.src, "-", constant(0,null,0),ex.imag);
				ex.real=negImag;
				ex.imag=tmp;
				// A moved source other than the first becomes a current source.
				ex.isCurrentSource=(first!=null);
			}
			// The drive factor is Complex(real, imag); for a moved source, (1, 2) becomes (-2, 1).
			ex.driveFactor=syntheticInvoke(0,"Complex",ex.real,ex.imag);
			
			Double segCnt = tag2segcount.get(ex.wAndS.real());
			// The segment must exist on the wire it now drives.
			if (segCnt<ex.wAndS.imag()) syntaxError(ex.tag,"BAD SEGMENT ON WIRE :"+ex.wAndS.real());
			// Feed point as a fraction along the wire, taken at the segment's middle: segment 5 of
			// 10 gives 0.45, passed below as 45.
			double fraction = (ex.wAndS.imag()-0.5)/segCnt;
			FTPL drivenWire = makeWireTarget(0,at(),ex.wAndS.real());
			FTPL target = makeSourceTarget(0,ex.tag,ex.num);
			ex.common = makeWire(ex.tag,NEC2SOURCEPREFIX+ex.num+"_cmn");
			// The first source drives its common wire directly and starts the current chain; later
			// ones go through emitControlledSource.
			if (first==null) {
				ex.lastCurrentChain=ex.common;
				first = ex;
			} else {
				emitControlledSource(rval, first, ex);
			}
			// The port pair {common, P2node2} is added to the task.
			FTPL drive=makePorts(ex.tag,ex.common,P2node2);
			FTPL tpl = makeTPL(0,new Token(ex.tag,Token.Type.KEYWORD,"NECSource"));
			// Arguments: NECSource(task, ports, wire, percent along it, port number).
			appendArgs(tpl,constant(0,ex.tag,necTask),
					drive, 
					drivenWire, 
					constant(0,ex.tag,fraction*100.0),
					constant(0,ex.tag,++necPortNum));
			
			FTPL asgn = syntheticAsgn(0, target, tpl);
			appendArgs(rval,asgn);	
		}
		// The end of the current chain is tied to P2node1 by a zero source.
		if (first!=null) {
			FTPL tie = tie(first.tag,P2node1,first.lastCurrentChain);
			appendArgs(rval,tie);
		}
			
	}
	
	/**
	 * Registers both wires, adds them to the task as a port, and returns their names as an
	 * arrayImmediate.
	 */
	FTPL makePorts(Token tag, Token a, Token b) {
		FTPL nets = makeTPL(0,new Token(tag,Token.Type.OPR,"arrayImmediate"));
		// Create the basic wires
		Wire wire1 = makeWire(tag, a.gets());
		Wire wire2 = makeWire(tag, b.gets());
		ensureWire(wire1);
		ensureWire(wire2);
		appendArgs(nets,constant(0,tag,a.gets()),constant(0,tag,b.gets()));
		Task task=necFactory(tag);
		task.addPorts(wire1, wire2);
		return nets;
		
	}
	
	/** Called if non-deck wire fcn encountered */
	FTPL processNECWire(long whatsOK) {
		// 'NECWire(p1, p2 [, radius])': the radius defaults to null, and IsNECWire marks the wire
		// as not coming from a card.
		Token tag = take();
		necFactory(tag);
		FTPL rslt = makeTPL(whatsOK,tag);
		mustOp("(");
		FTPL xyz1 = getRVal(0,"first wire endpoint");
		xyz1 = syntheticInvoke(whatsOK,"NECPoint",xyz1);
		mustOp(",");
		FTPL xyz2 = getRVal(0,"second wire endpoint");
		xyz2 = syntheticInvoke(whatsOK,"NECPoint",xyz2);
		FTPL radius = constant(whatsOK,tag,null);
		if (takeIfOp(",")) radius = getRVal(whatsOK, "wire radius");
		mustOp(")");
		appendArgs(rslt,constant(0,tag,necTask),xyz1,xyz2,radius,IsNECWire);
		rslt.addTag("DidAStamp");
		return rslt;
	}
	
	/**
	 * Marker constants that tell NECWire nodes from calls and from deck cards apart. They are
	 * built during field initialisation, before the constructor sets scope, which makeTPL needs
	 * only for identifiers.
	 */
	FTPL IsNECWire=constant(0,null,0);
	FTPL IsDeckWire = constant(0,null,1);
	
	/**
	 * Port number given to each NEC source, counted across deck cards and NECSource calls.
	 */
	int necPortNum=0;

    // NECSource( {wire1, wire2} or impedance, wire, [~]location [, drive factor] )
    FTPL processNECSource(long whatsOK) {
        // Makes sure the task exists.
        Token tag = take();
        necFactory(tag);
        FTPL rslt = makeTPL(whatsOK, tag);
        mustOp("(");
        FTPL nets;
        if (atOp("{")) {
            nets = makeTPL(0L, new Token(take(), Token.Type.OPR, "arrayImmediate"));
            Token node1 = maybeWire(false);
            if (node1 == null)
                syntaxError("Expected first wire declaration");
            takeIfOp(",");
            Token node2 = maybeWire(false);
            if (node2 == null)
                syntaxError("Expected second wire declaration");
            appendArgs(nets, constant(0L, node1, node1.gets()), constant(0L, node2, node2.gets()));
            // A braced pair adds a task port in the order second, first.
            necFactory(tag).addPorts(node2, node1);
            mustOp("}");
        } else
            nets = getRVal(0L, "Impedance at port");
        takeIfOp(",");
        FTPL nec1 = getRVal(0L, "wire specificaiton");
        takeIfOp(",");
        Token driveTok = at();
        boolean reversed = takeIfOp("~");
        Token locTok = at();
        FTPL loc = getRVal(0L, "location of source");
        FTPL driveFactor = constant(0L, at(), 1);
        if (takeIfOp(","))
            driveFactor = getRVal(0L, "drive factor");
        mustOp(")");
        // '~' flips the drive and mirrors the location along the wire
        if (reversed) {
            // With '~', location 30 and drive factor f become 100 - 30 = 70 and -1 * f.
            driveFactor = applyOpr(driveTok, "*", constant(0L, driveTok, -1), driveFactor);
            loc = applyOpr(locTok, "-", constant(0L, locTok, 100), loc);
        }
        // Arguments: NECSource(task, nets, wire, location, port number, drive factor).
        appendArgs(rslt, constant(0L, tag, necTask), nets, nec1, loc, constant(0L, tag, ++necPortNum), driveFactor);
        rslt.addTag("DidAStamp");
        return rslt;
    }

    /**
     * Tightest level: statement forms usable inside expressions, each parsed with fixed bits
     * instead of the caller's. Returns null when none starts here.
     */
    Parser hackFunctions = new Parser() {
        @Override
        public FTPL parse(Level lvl, long whatsOK) {
            if (atKeyword("InCircuitWith"))
                return processInCircuitWith(4L);
            if (atKeyword("OnChange"))
                return processOnChange(4L);
            if (atKeyword("NelderMead"))
                return processOptimizer(4L, NelderMead.optionNames);
            if (atKeyword("DifferentialEvolution"))
                return processOptimizer(4L, DifferentialEvolution.optionNames);
            if (atKeyword("NECSource"))
                return processNECSource(0L);
            if (atKeyword("NECWire"))
                return processNECWire(0L);
            return null;
        }
    };

    /**
     * Literals and names, tried after hackFunctions: true is 1, false is 0, null, numbers tagged
     * IsAConstant, strings, collection immediates, new, and identifiers, which may become
     * zero-argument built-in calls.
     */
    Parser number = new Parser() {
        @Override
        public FTPL parse(Level lvl, long whatsOK) {
            FTPL rslt = lvl.higher(whatsOK);
            if (rslt != null)
                return rslt;
            boolean memberOK = false;
            if (atKeyword("true"))
                return constant(whatsOK, take(), 1);
            if (atKeyword("false"))
                return constant(whatsOK, take(), 0);
            if (atEnd())
                rslt = null;
            else if (atNumber()) {
                rslt = makeTPL(whatsOK, take());
                rslt.addTag("IsAConstant");
            } else if (atString())
                rslt = makeTPL(whatsOK, take());
            else if (atKeyword("null"))
                rslt = constant(whatsOK, take(), null);
            else if (atOp("{")) {
                rslt = collectionImmediate(whatsOK);
                memberOK = true;
            } else if (atKeyword("new"))
                rslt = construct(whatsOK, makeTPL(whatsOK, GETINCLASS));
            else {
                if (!atIdent())
                    rslt = null;
                else {
                    Token tkn = take();
                    rslt = makeTPL(whatsOK, tkn);
                    FTPL tmp = autoInvokeIfOnly(whatsOK, rslt);
                    if (tmp != null)
                        rslt = tmp;
                }
                memberOK = true;
            }
            // Collections and names may take member selection after them.
            if (memberOK && rslt != null)
                rslt.addTag("DotOrIndexOK");
            return rslt;
        }
    };

    /**
     * Integer and Double values become Complex, so 3 is stored as Complex 3.
     */
    FTPL constant(long whatsOK, Token mdl, Object value) {
        if (value instanceof Integer)
            value = new Complex((Integer) value);
        if (value instanceof Double)
            value = new Complex((Double) value);
        FTPL rval = makeTPL(whatsOK, new Token(mdl, Token.Type.KEYWORD, "<constant>", value));
        rval.addTag("IsAConstant");
        return rval;
    }

    /**
     * The most recently built level; each new Level links back to it
     */
    Level previousLevel = null;

    // The level tables are built from highest to lowest precedence; the field after each
    // table captures the last level that table built.
    Level[] accessOpr = {new Level(hackFunctions, "<ERROR>"), new Level(number, "<ERROR>"), new Level(parens, "("),
            new Level(mathematicaInvoke, "\\["), new Level(selectDotInvoke, "[", ".", "(")};
    /**
     * previousLevel is now the selectDotInvoke level, the last of the access levels.
     */
    Level targetLevel = previousLevel;
    Level[] arithOprs = {new Level(matrixSuffix, "^*", "^T", "^I"), new Level(incOp, "++", "--"),
            new Level(suffixInc, "++", "--"), new Level(preOp, "!", "~", "-", "+", "j"), new Level(binOp, "/_"),
            new Level(binOp, "\u2220"), new Level(binOp, "**"), new Level(binOp, "^"), new Level(binOp, "*", "%", "/")};
    /**
     * productLevel is the '*', '%', '/' level. In the list above, '**' binds tighter than '*', and
     * prefix operators bind tighter still.
     */
    Level productLevel = previousLevel;
    Level[] prodOprs = {new Level(adjOp, " "), new Level(binOp, "|||"), new Level(binOp, "-", "+"),
            new Level(binOp, "<<", ">>", ">>>"), new Level(boolOp, "<", "<=", ">=", ">"), new Level(binOp, "!=", "!~="),
            new Level(binOp, "==", "~="), new Level(binOp, "&"), new Level(binOp, "^^"), new Level(binOp, "|"),
            new Level(binOp, "&&"), new Level(binOp, "||"), new Level(triOp, "?"), new Level(colonOp, ":")};
    /**
     * arithmeticLevel is the colonOp level, the loosest below assignment. Comparisons bind tighter
     * than '&&', which binds tighter than '||', then '?' and ':'.
     */
    Level arithmeticLevel = previousLevel;

    /**
     * Parses an expression without assignments, as used for component values.
     */
    public FTPL getArithmetic(long whatsOK) {
        return arithmeticLevel.parser.parse(arithmeticLevel, whatsOK);
    }

    /**
     * Assignment operators, right-associative through asgnOpBody.
     */
    Level basicAssignLevel = new Level(asgnOp, "->", "=", ".=", ":=", "+=", "-=", "^=", "*=", "/=", "%=", "|=", "&=",
            "<<=", ">>=", ">>>=", "&&=", "||=", "**=", "^^=", "|||=", "<=>");
    /**
     * Same object as basicAssignLevel, since that was the last level built.
     */
    Level assignLevel = previousLevel;

    // Take optional comma, then get value
    public FTPL cmaRVal(long whatsOK, String help) {
        takeIfOp(",");
        return getRVal(whatsOK, help);
    }

    public FTPL getProduct(long whatsOK, String help) {
        FTPL rval = getFromLevel(productLevel, whatsOK, help);
        return rval;
    }

    public FTPL getRVal(long whatsOK, String help) {
        FTPL rval = getFromLevel(assignLevel, whatsOK, help);
        rval.addTag("WasRvalTag");
        return rval;
    }

    // Parse starting at the given level and remember the source text of the expression
    public FTPL getFromLevel(Level level, long whatsOK, String help) {
        int startPtr = tknPtr;
        if (atEnd())
            syntaxError("Unexpected EOF looking for " + help);
        Token start = at();
        FTPL rslt = level.parser.parse(level, whatsOK);
        if (rslt == null && help != null)
            syntaxError(start, "Error looking for:" + help);
        int endPtr = tknPtr;
        String expr = buildExprString(startPtr, endPtr);
        rslt.src.expressionSource = expr;
        return rslt;
    }
    Crack cracked;

    public FTPL syntaxBaseExpression(long whatsOK, String name, ArrayList<Token> tkns) {
        ClassStruct cls = scope.env.getInClass();
        if (cls == null)
            S.e("SYNTAX buildSymbolTable: Top element isn't a class:" + scope);
        if (cls.state != 0)
            S.e("SYNTAX buildSymboTable class is stale");
        cls.state = 1;

        // we box up the whole file in  '{' ---- '}'
        outerOpenCurly = new Token(Token.Type.OPR, "{");
        tkns.add(0, outerOpenCurly);
        outerCloseCurly = new Token(Token.Type.OPR, "}");
        tkns.add(tkns.size() - 1, outerCloseCurly);

        tokens = tkns;
        tknPtr = 0;
        enableDriveBlock(whatsOK);
        enablePlot(whatsOK);   // enable plotting
        enableSweepExpression(whatsOK);
        enableNetlist(whatsOK);

        FTPL tmp = processClassBody(whatsOK | 0x10L);  //top level defs
        ArrayList<ClassStruct.ImpliedMethod> missingMethods = scope.verifyImplied();
        for (ClassStruct.ImpliedMethod t : missingMethods) {
            String what = t.tok.gets();
            ArrayList<String> methodNames = scope.getMethodNames();
            String maybe = builtIns.fuzzyMatch(what, methodNames);
            String msg = "";
            if (maybe != null)
                msg = "<linebreak>" + maybe;
            t.tok.addError("Missing Method Declaration (or inconsistent number of args)" + msg);
        }
        verifyInductors();
        tPLs = tmp;
        return tPLs;
    }

    FTPL getTPLs() {
        return tPLs;
    }

    // Top Level Syntax Element!
    public boolean testExpecting(long whatsOK, String name, Object expect, String s) {
        wires.clear();
        if (expect instanceof Double)
            expect = new Complex((Double) expect);
        if (expect instanceof Integer)
            expect = new Complex((Integer) expect);
        cracked = new Crack(new String[0], 0x31L);
        ArrayList<Token> foo = cracked.crack(s);
        try {
            syntaxBaseExpression(whatsOK, name, foo);
            if (cracked.hasErrors())
                syntaxError("Returned Errors");
            return true;
        } catch (SyntaxError se) {
            if (expect instanceof Expect && (Expect) expect == Expect.SYNTAX)
                return true;
            System.out.println("couldn't understand:" + s);
            System.out.println("dumpTokens:" + cracked.errors(true));
            return false;
        } catch (InterpException e) {
            if (expect instanceof Expect && (Expect) expect == Expect.EXCEPTION)
                return true;
            System.out.println("caught exception:" + e.msg);
            return false;
        }

    }

    public static String forTest = concatProgram("",
            "println('------------- Start for Test ---------------------');",
            "dcl errorCount = 0;",
            "dcl ary;",
            "dcl trace = 0;",
            "dcl cmp(n,a,b)    { if (a != b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
            "dcl notcmp(n,a,b) { if (a == b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
            "dcl sum = 0;",
            "for (dcl n:{1,2,3,4,5}) sum += n;",
            "cmp(1,sum,15);",
            "if (errorCount != 0) errorOutln('------ ErrorCount:'+errorCount+' -------');",
            "println('-------------  End  for Test ---------------------');"
    );

    public static String funcTest = concatProgram("",
            "println('------------- Start function Test ---------------------');",
            "dcl errorCount = 0;",
            "dcl ary;",
            "dcl trace = 0;",
            "dcl cmp(n,a,b)    { if (a != b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
            "dcl notcmp(n,a,b) { if (a == b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
            "ary = {1,'bad',3}; Poke(ary[1],2); cmp(1,ary[1],2); ",
            "cmp(2,SizeOf('this'),4);",
            "ary = {1,2}; cmp(2.1,SizeOf(ary),2);",
            "dcl x = 1 + j 2; cmp(3,1,Real(x)); cmp(3.1,2,Imag(x)); cmp(3.2,(1-j 2),Conj(x));",
            "cmp(4,Exp(1)," + Complex.ONE.exp().fullPrecisionString() + ");",
            "cmp(5,Log10(10),1);",
            "cmp(6,Ln(1)," + Complex.ONE.log().fullPrecisionString() + ");",
            "cmp(7,Min(5,4,3,2,6),2);",
            "cmp(8,Max(6,4,3,2,5),6);",
            "cmp(9,Abs(4),4); cmp(9.1,Abs(-5),5);",
            "cmp(10,Int(4.5),4);",
            "cmp(11,Select(2,'a','b','c','d','e'),'c');",
            "cmp(12,Asinh(2)," + Complex.TWO.asinh().fullPrecisionString() + ");",
            "cmp(13,Acosh(2)," + Complex.TWO.acosh().fullPrecisionString() + ");",
            "cmp(14,Atanh(.5)," + Complex.HALF.atanh().fullPrecisionString() + ");",
            "cmp(15,Asin(.5)," + Math.asin(.5) + ");",
            "cmp(16,Acos(.5)," + Math.acos(.5) + ");",
            "cmp(17,Atan2(1,2)," + Math.atan2(1.0, 2.0) + ");",
            "cmp(18,Atan(.5)," + Complex.HALF.radians() + ");",
            "cmp(19,Cosh(.5)," + Complex.HALF.cosh().fullPrecisionString() + ");",
            "cmp(20,Sinh(.5)," + Complex.HALF.sinh().fullPrecisionString() + ");",
            "cmp(21,Tanh(.5)," + Complex.HALF.tanh().fullPrecisionString() + ");",
            "cmp(22,Sin(.5)," + Complex.HALF.sin().fullPrecisionString() + ");",
            "cmp(23,Cos(.5)," + Complex.HALF.cos().fullPrecisionString() + ");",
            "cmp(24,Tan(.5)," + Complex.HALF.tan().fullPrecisionString() + ");",
            "cmp(25,Sqrt(.5)," + Complex.HALF.sqrt().fullPrecisionString() + ");",
            "cmp(26,Mag(.5)," + Complex.HALF.fullPrecisionString() + ");",
            "cmp(26.1,Mag(-.5)," + Complex.HALF.fullPrecisionString() + ");",
            "cmp(26.2,Mag(-j2)," + Complex.TWO.fullPrecisionString() + ");",
            "cmp(26.3,Mag(1+j1)," + Complex.TWO.sqrt().fullPrecisionString() + ");",
            "cmp(27,IndB(10),20);",
            "if (errorCount != 0) errorOutln('------ ErrorCount:'+errorCount+' -------');",
            "println('-------------  End  function Test ---------------------');"
    );

    public static String concatProgram(String... strings) {
    	String result = "";
    	for (String s : strings)
    		result += s+"\n";
    	return result;
    	}
    static double sumOfFirst = 10000.0;

	public static String opTest = Syntax.concatProgram("",
		"println('-----------start opTest ----------');",
		"dcl errorCount = 0;",
		"dcl trace = 0;",
		"dcl cmp(n,a,b)    { if (a != b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl notcmp(n,a,b) { if (a == b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl a,ary,strct;",
		"strct = {a:1,b:2,c:3,print:55}; cmp(101,strct.b,2); cmp(101.1,strct['c'],3);",
		"strct = {a:1,b:2,c:3,print:55}; cmp(101.6,strct.print,55); cmp(101.7,strct['print'],55);",
		"ary = {0,1,2,3,4,5}; cmp(100,SizeOf(ary),6);",
		"dcl inc(a) {return a+1;} cmp(102,inc(4),5);",
		"cmp(100,SizeOf('test'),4);",
		"cmp(41, 0 ? 2 : 3, 3);",
		"cmp(42, 1 ? 2 : 3, 2);",
		"cmp(1,1 + -1,0);",
		"cmp(2,1 + -2,-1);",
		"cmp(3,2*3,6);",
		"cmp(4,4**2,16);",
		"cmp(5,4**.5,2);",
		"a = 1; cmp(6,++a,2);",
		"a = 1; cmp(7,--a,0);",
		"cmp(8,!1,0);",
		"cmp(8.5,!0,1);",
		"cmp(9,~-4,3);",
		"cmp(10,j 3,3j);",
		"cmp(11,1 < 2, 1);",
		"cmp(12,1 <= 2,1);",
		"cmp(14,1 >  2,0);",
		"cmp(15,3 < 2, 0);",
		"cmp(16,3 <= 2,0);",
		"cmp(17,3 >= 2,1);",
		"cmp(18,3 >  2,1);",
		"cmp(19,3 == 2,0);",
		"cmp(20,2 == 2,1);",
		"cmp(21,3 != 2,1);",
		"cmp(22,2 != 2,0);",
		"cmp(23,4.5*3,13.5);",
		"cmp(24,4.5/3,1.5);",
		"cmp(25,10%3,1);",
		"cmp(26,5+9,14);",
		"cmp(27,5-9,-4);",
		"cmp(28,2<<2,8);",
		"cmp(29,8>>2,2);",
		"cmp(30,8>>>2,2);",
		"cmp(31,8 & 9,8);",
		"cmp(32,8 ^^ 9,1);",
		"cmp(33,8 | 4,12);",
		"cmp(34, 8 && 4,1);",
		"cmp(35, 8 && 0,0);",
		"cmp(36,   0 && 4,0);",
		"cmp(36.5, 0 && 0,0);",
		"cmp(37, 8 || 4,1);",
		"cmp(38, 8 || 0,1);",
		"cmp(39, 0 || 4,1);",
		"cmp(40, 0 || 0,0);",
		"a=0;cmp(41,1 || ++a,1); cmp(41.1,a,0);", // a should not change
		"a=0;cmp(42,0 || ++a,1); cmp(42.1,a,1);", // a should change
		"a=0;cmp(43,1 && ++a,1); cmp(43.1,a,1);", // a should change
		"a=0;cmp(44,0 && ++a,0); cmp(44.1,a,0);", // a should not change
		"ary = {0,1,2};",
		"a=0; cmp(50,++ary[++a],2); cmp(50.1,a,1);",
		"a=1; cmp(51,++ary[--a],1); cmp(51.1,a,0);",
		"a=0; ary = {0,1,2}; cmp(52,ary[++a] += 11, 12); cmp(52.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(53,ary[++a] -= 11,-10); cmp(53.1,a,1);",
		"a=1; ary = {0,1,2}; cmp(54,ary[++a] /= 2,   1); cmp(54.1,a,2);",
		"a=0; ary = {0,1,2}; cmp(55,ary[++a] %= 2,   1); cmp(55.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(56,ary[++a] ^^= 3,  2); cmp(56.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(57,ary[++a] |= 2,   3); cmp(57.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(58,ary[++a] &= 3,   1); cmp(58.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(59,ary[++a] <<= 1,  2); cmp(59.1,a,1);",
		"a=1; ary = {0,1,2}; cmp(60,ary[++a] >>= 1,  1); cmp(60.1,a,2);",
		"a=1; ary = {0,1,2}; cmp(61,ary[++a] >>>= 1, 1); cmp(61.1,a,2);",
		"a=0; ary = {0,1,2}; cmp(62,ary[++a] ||= 11, 1); cmp(62.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(63,ary[++a] &&= 11, 11); cmp(63.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(64,ary[++a] *=  11, 11); cmp(64.1,a,1);",
		"a=1; ary = {0,1,2}; cmp(64,ary[++a] **=  2,  4); cmp(64.1,a,2);",
		"cmp(70,10|||10,5);",
		"a=20; a|||=20; cmp(71,a,10);",
		"notcmp(107,1,2);",
		"println('------ ErrorCount:'+errorCount+' -------');",
		"println('------------Done-----------');");

	public static String testByReference = concatProgram("",
		"dcl myPoke(&a,b) {a=b;}",
		"dcl val = 2; myPoke(val,55);",
		"println('val:'+val);");

	public static String shortSum = concatProgram("",
		"$MaxLoopCount = 1M;",
		"dcl expect = "+performance(false)+";",
		"dcl size = "+sumOfFirst+";",
		"dcl sumFirstI(n) {",
		"\t\t   dcl sum=0;",
		"         for (dcl i=1;i<=n;++i)",
		"\t\t\t\tsum+=i;",
        "         return sum;",
    	"         };",
	    "dcl start = Time.millis;",
	    "dcl sum = sumFirstI(size);",
	    "dcl end = Time.millis;",
		"print('sum of first '+size+' sum:'+sum);",
		"println(' shortSum elapsed:'+(end-start));",
		"if (sum != expect) errorOut('sums differ:',sum,expect);");

	public static String testProgram = concatProgram("",
		"$MaxLoopCount = 1M;",
		"dcl expect = "+performance(false)+";",
		"dcl size = "+sumOfFirst+";",
		"dcl start = Time.millis;",
		"dcl s = {i:size,sum:0};",
		"dcl sumFirstN(s) {",
		"\t\t\t$maxLoopCount = size*2;",
        "         for (s=s;s.i>=0;--s.i)",
    	" \t\t\t\t{",
        "\t\t\t\ts.sum += s.i;",
        "\t\t\t\t}",
        "         };",
	    "sumFirstN(s);",
		"print('sum of first '+size+' sum:'+s.sum);",
	    "dcl end = Time.millis;",
		"println(' structure elapsed:'+(end-start));",
		"",
	    "start = Time.millis;",
    	"dcl sumFirstI(n) {",
    	"\t\t   dcl sum=0;",
        "         for (dcl i=1;i<=n;++i)",
    	" \t\t\t\t{",
        "\t\t\t\tsum+=i;",
        "\t\t\t\t}",
        "         return sum;",
    	"         };",
	    "dcl sum = sumFirstI(size);",
		"print('sum of first '+size+' sum:'+sum);",
	    "end = Time.millis;",
		"println('  complex  elapsed:'+(end-start));",
		"if (sum != expect) errorOut('sums differ:',sum,expect);");

	// sums 0..sumOfFirst in Complex arithmetic as a reference value and timing
	static 
	double performance(boolean print) {
		long start = (new Date()).getTime();
		Complex last = new Complex(sumOfFirst);
		Complex sum = Complex.ZERO;
		start = (new Date()).getTime();
		for (Complex i = Complex.ZERO; i.compareTo(last) <= 0; i=i.plus(Complex.ONE))
			sum = sum.plus(i);
		long end = (new Date()).getTime();
		if (print)
			S.p("sum of first "+last+" sum:"+sum+"  java      elapsed:"+(end-start));
		return sum.real();
		}
	
	
	public static String simpleClass = Syntax.concatProgram(
		"class a {dcl b = 243;}",
		"dcl a1 = new a();",
		"dcl a2 = new a();",
		"a1.b = 575; a2.b = 243;",
		"if (a1.b != 575) errorOut('a1 is wrong',a1.b,' should be 575');",
		"if (a2.b != 243) errorOut('a2 is wrong',a2.b,' should be 243');");

	public ClassStruct doATest(String prog) {
		String name = "testSuite";
		Environment e = new Environment();
		scope = new Scope(e);
		scope.pushClass(new Token("<doATest>"));
		testExpecting(prog == testNetlist ? enableNBlockOK : 0L, name, null, prog);
		if (cracked.hasErrors()) {
			cracked.dumpIfErrors();
			S.p("TPLS:");
			this.getTPLs().dump("");
			return null;
		}
		if (!scope.amAtClassLevel()) {
			S.e("TOP ISN'T A CLASS");
			return null;
		}
		ClassStruct cls = (ClassStruct) scope.env.stack;
		cls.state = 1;
		CodeGenerator1 cg = new CodeGenerator1();
		cg.generate(cls);
		cls.initialize();
		return cls;
		}	
	
	ClassStruct classStruct;
	
	public Object buildSymbolTable(long whatsOK, Environment e, String[] keywords, String name,InputStream iss) {
		ArrayList<InputStream>  streams = new ArrayList<InputStream>();
		streams.add(iss);
		return buildSymbolTable(whatsOK,e,keywords,name,streams);
		}
	// returns the cracker when it found errors, otherwise the top class
	public Object buildSymbolTable(long whatsOK, Environment e, String[] keywords, String name,ArrayList<InputStream>  iss) {
	    classStruct = null;
	    Crack cracked = new Crack(keywords, 49L);
		ArrayList<Token>  syntacticList = cracked.crack(iss);
		Syntax syntax = new Syntax(e);
		syntax.scope = new Scope(e);
		try {
			syntax.syntaxBaseExpression(whatsOK, name, syntacticList);
			} catch (SyntaxError se ) {}
		if (cracked.hasErrors())
			return cracked;
		classStruct = (ClassStruct) e.topOfStack();
		return classStruct;
	}

	
	public static String testNetlist = concatProgram(
		"println('------------  starting testNetlist -------------');",
		"P1 a b;",
		"P2 a gnd;",
		"dcl MHz = 10;",
		"dcl val = 23; dcl q = 17; dcl f = 243;",
		"C0 1 a b;",
		"C1 1 a b q;",
		"C2 1 a b q f;",
		"C3 (1 q) a b;",
		"C4 (1 q f) a b;",
		"L0 1 a b;",
		"L1 1 a b;",
		"L2 1 a b;",
		"L3 1 a b;",
		"L4 1 a b;",
		"K6 L0 L1 L2 L3 L4 1 2 3 4  5 6 7  8 9  10;",
		"R0 val w1 w2;",
		"R1 val w1 w2 q;",
		"R2 val w1 w2 q f;",
		"R3 (val) w1 w2;",
		"R4 (val q) w1 w2;",
		"R5 (val q f) w1 w2;",
        "vcvs0 w1 w2 w3 w4 val;",
        "vccs0 w1 w2 w3 w4 val;",
		"dcl len = 1, Zo = 2, vf = 3, k0 = 4, k1 = 5, k2 = 6;",
		"dcl loss = 8, freq = 9;",
		"trans0 w1 w2 w3 w4 len;",
		"trans1 w1 w2 w3 w4 len Zo;",
		"trans2 w1 w2 w3 w4 len Zo vf;",
		"trans3 w1 w2 w3 w4 len Zo vf loss;",
		"trans4 w1 w2 w3 w4 len Zo vf loss freq;",
		"trans5 w1 w2 w3 w4 len {'Belden 8219'};",
		"trans6 w1 w2 w3 w4 len {vf Zo k0 k1 k2};",
		"trans7 w1 w2 w3 w4 len feet;",
		"trans8 w1 w2 w3 w4 len inches;",
		"trans9 w1 w2 w3 w4 len cm;",
		"trans10 w1 w2 w3 w4 len cms;",
		"trans11 w1 w2 w3 w4 len meter;",
		"trans12 w1 w2 w3 w4 len meters;",
		"println('------------  finished testnetlist-----------------');");

	public static String testFBlock = concatProgram(
		"println('------------- starting  testFBlock ------------');",
		"dcl MHz = 10;",
		"dcl Zl=1,len=2,Zo=3,vf=4,loss=5,freq=1;",
		"T(Zl,len,Zo,vf,loss,freq);",
		"T(Zl,len,Zo,vf,loss);",
		"T(Zl,len,Zo,vf);",
		"T(Zl,len,Zo);",
		"T(Zl,len);",
		"dcl z0=.1,z1=.2,z2=.3;",
		"T(Zl,len,{vf,Zo,z1,z1,z2});",
		"C(318p);",
		"C(318p,2k);",
		"C(318p,2k,1);",
		"L(318p);",
		"L(318p,2k);",
		"L(318p,2k,1);",
		"R(50);",
		"X(50);",
		"println('------------- finishing testFBlock ------------');");

	public static String testProgram3 = concatProgram("",
		"dcl target;",
		"println('target:'+target);",
		"println('target=null:'+(target==null));",
		"poke(target,5);",
		"println('target=null:'+(target==null));",
		"println('target:'+target);",
		"dcl myPoke(&pointer,b){pointer=b;};",
		"myPoke(target,55);",
		"println('target after myPoke:'+target);",
		"dcl aStruct = {a:1};",
		"myPoke(aStruct.a,55);",
		"println('aStruct:'+aStruct);",
		"dcl anArray = {0,5,10};",
		"anArray[12] = 'twelve';",
		"println('anArray:'+anArray);",
		"myPoke(anArray[12],'12');",
		"println('anArray now:'+anArray);",
		"myPoke(anArray[12],null);",
		"println('anArray then:'+anArray);",
		"myPoke(anArray[13],'13');",
		"println('anArray finally:'+anArray);"
		);

	public static String testClasses = Syntax.concatProgram("",
		"println('-----------start classTest ----------');",
		"dcl errorCount = 0;",
		"dcl trace = 0;",
		"dcl cmp(n,a,b)    { if (a != b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl notcmp(n,a,b) { if (a == b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl outer = 'outer';",
		"class a{",
		"    dcl a=23; ",
		"    dcl add23(arg) {return a+arg;}",
		"    class b {dcl return23(){return a;} dcl val = 13;}",
		"    class c {dcl returnOuter(){return outer;}}",
		"    }",
		"dcl ana = new a(); ana.a = 243;",		
		"cmp(1.1,outer,ana.outer);",
		"cmp(27.1,new a().new b().val,13);",
		"dcl anothera = new a(); anothera.a = 575;",
		"cmp(8.1,243,ana.a); cmp(8.2,575,anothera.a);",
		"cmp(1,50,(new a()).add23(27));",
		"cmp(2,23,   ((new a()).new b()).return23());",
		"cmp(3,outer,((new a()).new c()).returnOuter());",		
		"dcl foo = ana.new b(); foo.val = 23;",
		"dcl bar = ana.new b(); bar.val = 17;",
		"cmp(4.1,foo.val,23); cmp(4.2,bar.val,17);",
		"foo.outer = 'doghouse'; cmp(5,foo.outer,bar.outer);",
		"class WithArg(a) {dcl val = a;}",
		"dcl anWithArg = new WithArg(222); cmp (5,222,anWithArg.a);",
		"println('------ ErrorCount:'+errorCount+' -------');",
		"println('------------Done-----------');");

	public static String testProgram1 = concatProgram("",
		"println('--------------------  test program 1 ------------------');",

		"{dcl a;}{dcl b;}{dcl a;}",
		"dcl classA,classB;",
		"dcl classFunc(arg) {dcl local; {dcl local;} {dcl local; return arg+classB;}}",

		"println('---------------- end  test program 1 ------------------');");

	public static String oldsimpleSource =
		"P1 w1 gnd;\n" + 
		"//L0 795n w1 w2;\n" + 
		"//C0 318.2p w2 w3;\n" + 
		"//R0 50 w3 w4;\n" + 
		"P2 w4 gnd;\n" 
		;
	
	public static String foosimpleSource =
		"P1 w0 gnd;\n" + 
		"P2 w1 gnd;\n" + 
		"L0 800n w0 gnd;\n" + 
		"L1 800n w1 gnd;\n" + 
		"K0 L0 L1 1;\n" ;
	
	public static String vcvssimpleSource =
		"P1 _net1 gnd ;  \n" + 
		"P2 _net5 gnd ; \n" + 
		"vcvs1 _net4 gnd _net5 gnd 10; \n" + 
		"R1 10k _net5 _net1 ;  \n" + 
		"R2 1 _net4 _net1 ;  \n" ; 

	public static String dogsimpleSource =
		"trans0 w1 gnd w2 gnd 5{.667 50 0 0 0};\n"+ 
		"P1 w1 gnd ; \n" + 
		"P2 w2 gnd ; \n" ;


	public static String bigsimpleSource =
		"MHz = 1;\n" + 
		"class a{" +
		"P1 _net3 gnd ;\n" + 
		"P2 _net4 gnd ;\n" + 
		"C1 (318p) _net10 _net5 ;\n" + 
		"trans1 _net3 _net5 gnd gnd 5;\n" + 
		"trans2 _net6 gnd _net10 gnd 20;\n" + 
		"L1 (800n) _net6 gnd ;\n" + 
		"L2 (800n) _net4 gnd ; \n" + 
		"}\n" + 
		"dcl start = Time.millis;\n" + 
		"dcl b = new a();\n" +
		"dcl inc = .1;\n" + 
		"dcl numPoints = 0;\n" +  
		"for (MHz = 1; MHz < 100; MHz += inc) {\n" + 
		"++numPoints;\n" + 
		"_Stamp(b);\n" + 
		"}\n" + 
		"('time:'+(Time.millis-start)+ '  NumPoints:'+numPoints);\n" + 
		"";

	public static String sprmsimpleSource =
			"sprm0 w1 gnd w2 gnd {.11,.21,.12,.22,50,50};\n" + 
			"P1 w1 gnd;\n"+
			"P2 w2 gnd;\n"+

			"_ApplyV("+NETLISTNAME+",.1,1);"+ 
			NETLISTNAME+".sprm0.p;";

		
		public static String doubleXFormersimpleSource = 
				"P1 w1 gnd ; \n" + 
			    "L0 8u w1 gnd 1k; \n" +
				"L1 8u w2 gnd 1k; \n" +
				"K0 L0 L1 .9; \n" +
				"L2 8u w2 gnd 1k; \n" +
				"L3 8u w3 gnd 1k; \n" +
			    "K1 L2 L3 .9; \n" +
			    "P2 w3 gnd ; \n" +
			    NETLISTNAME+".disABCD;"; 

		public static String xtalsimpleSource =
			"MHz = 1;\n" + 
			" dcl C1_ = 10p;\n" + 
			" dcl C2_ = 318p;\n" + 
			" dcl Ccpl = 318n;\n" + 
			" dcl L1_ = 800n;\n" + 
			"class a{\n" + 
			" //   dcl MHz = 1;\n" + 
			"        P1 _net3 gnd ;\n" + 
			"    C1 (C1_) _net8 _net3 ;\n" + 
			"    L1 (L1_) _net8 _net7 ;\n" + 
			"    C2 (C2_) _net7 _net3 ;\n" + 
			"    C3 (C1_) _flt1 _net8 ;\n" + 
			"    L2 (L1_) _flt1 _flt3 ;\n" + 
			"    C4 (C2_) _flt3 _net8 ;\n" + 
			"    C5 (C1_) _flt4 _flt1 ;\n" + 
			"    L3 (L1_) _flt4 _flt6 ;\n" + 
			"    C6 (C2_) _flt6 _flt1 ;\n" + 
			"    C7 (C1_) _flt7 _flt4 ;\n" + 
			"    L4 (L1_) _flt7 _flt9 ;\n" + 
			"    C8 (C2_) _flt9 _flt4 ;\n" + 
			"    C9 (C1_) _net2 _flt7 ;\n" + 
			"    L5 (L1_) _net2 _flt12 ;\n" + 
			"    C10 (C2_) _flt12 _flt7 ;\n" + 
			"    C11 (Ccpl) gnd _net8 ;\n" + 
			"    C12 (Ccpl) gnd _flt1 ;\n" + 
			"    C13 (Ccpl) gnd _flt4 ;\n" + 
			"    C14 (Ccpl) gnd _flt7 ;\n" + 
			"    P2 _net2 gnd ;\n" + 
			"    }\n" + 
			"dcl start = Time.millis;\n" + 
			"dcl b = new a();\n" +
			"dcl inc = .1;\n" + 
			"dcl numPoints = 0;\n" +  
			"for (MHz = 1; MHz < 100; MHz += inc) {\n" + 
			"    ++numPoints;\n" + 
			" //   b.MHz = MHz;\n" + 
			"    b._Stamp();\n" + 
			"    }\n" + 
			"('time:'+(Time.millis-start)+ '  NumPoints:'+numPoints);\n" + 
			"";

	public void test() {
		AnalyzeEnv.setEvalPhase(EvalPhase.endOfEval);
		AnalyzeEnv.setSweepPhase(EvalPhase.inSweep);
		System.out.println("-------------start Interp tests-------------");


		doATest(Syntax.simpleClass);

		doATest(testClasses);
	 	doATest(Syntax.opTest);
 		performance(true);
		doATest(Syntax.shortSum);
	 	doATest(Syntax.testProgram);
		doATest(Syntax.shortSum);
		doATest(testFBlock);

	    doATest(Syntax.testNetlist);
	    doATest(Syntax.testProgram1);
	    doATest(Syntax.funcTest);

	    doATest(Syntax.forTest);
	    System.out.println("-------------done  Interp tests-------------");

		}


}
