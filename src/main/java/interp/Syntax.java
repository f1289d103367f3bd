package interp;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import java.util.ArrayList;
import java.util.HashMap;

import parameters.DisplaySpace;

import params.ParamType;

import storage.SetSrcTag;
import storage.Storage;

import utilities.S;

public class Syntax {

    public int builtInSpace = 8;

    /** one precedence level; each new level links back to the level created before it */
    class Level {
        /**
         * Each new level links to the one built before it, and higher() parses with that level's
         * parser. So levels must be built from tightest to loosest binding, and the first level
         * built must never call higher().
         */
        public Level(Parser p, String... args) {
            this.previous = previousLevel;
            previousLevel = this;
            this.parser = p;
            this.oprs = new Opr[args.length];
            for (int i = 0; i < args.length; i += 1)
                oprs[i] = new Opr(args[i]);
        }

        public FTPL higher(long whatsOK) {
            return previous.parser.parse(previous, whatsOK);
        }

        Level       previous;
        Parser      parser;
        Opr[]       oprs;
    }

    interface Parser {
        FTPL parse(Level lvl, long whatsOK);
    }


    public static   int        errorSomewhere = 0;

    public static final String ISCASEVALUE = "IsCaseValue";

    public static final String EVALFREQUENCIES = "$EvalFrequencies";
    public static final String MAXLOOPCOUNT = "$MaxLoopCount";

    enum Expect    {SYNTAX, EXCEPTION, READONLY}

    /** sentinel value standing for an empty index "[]" */
    public static final Complex EMPTYINDEX = new Complex(3487259.0, -243);

    public static final String MEMBERNAME = "memberName";
    public static final String AUTOARRAY = "autoArray";
    public static final String AUTOSCALER = "autoScaler";

	public static final String CONSTANTKEYWORD = "<constant>";

    public static final String INVOCATION = "InSyntaxMethodOrConstructor";

    public static final String DIDASTAMP = "DidAStamp";
    public static final String NETLISTSTAMP = "<netlistStamp>";
    public static final String NECGETYPARAMS = "<necGetYParams>";
    public static final String NECINITBLOCK = "<necInitBlock>";
    public static final String AC6LALOOKUP = "<elvatroLookup>";
    public static final String PLOTELEMENT = "PlotElement";

    public static final String ASSIGNMENT = "assignment";
    public static final String BASICASSIGNMENT = "basicAssignment";



    public static final String RESERVELOCATION = "ReserveComponentLocation";

    public static final String WIREDECLARATION = "WireDeclaration";

    public static final String INITSELECTOPTIONS = "_iso_";

    public static final String OVERLAY = "<overlayOp>";

    public static final Token ADDSCOPE = new Token(Token.Type.OPR, "<ScopeAddScope>");
    public static final Token REMOVESCOPE = new Token(Token.Type.OPR, "<ScopeRemoveScope>");
    public static final Token GETINCLASS = new Token(Token.Type.OPR, "<GetInClass>");

    public static String NECBLOCK = "_NECBLOCK";
    static String NECBLOCKYPARAMS = "_NECBLOCK_YPARAMS";
    static String NETLISTNAME = "__Netlist";


    Scope scope;
    Environment env = null;

    ArrayList<Token> tokens;
    int tknPtr = 0;
    FTPL tPLs = null;
    public SetGet  code1;

    boolean
        pragmaNoAutoDeclare = false;

    public static final DisplaySpace extendedDisplaySpace    = new DisplaySpace("Extended");
    public static final DisplaySpace defaultDisplaySpace     = new DisplaySpace("Default");
    DisplaySpace displaySpace = defaultDisplaySpace;

    /** wraps a token without declaring it, tagging it when it names a built in */
    FTPL noDeclareIdent(Token t) {
        FTPL rslt = new FTPL(t);

        Object bi;
        if ((bi = BuiltIns.isBuiltIn(builtInSpace, t)) != null)
            rslt.addTagWithValue("BuiltIn", bi);

           return rslt;
    }


    ArrayList<String> reservations = new ArrayList<>();
    /** declares and returns the new component name or reserves it for automatic allocation when the component line is executed*/

    FTPL declareComponentName(Token t, boolean...args) {
        // The optional first flag asks for a reservation. It is recorded only when the name is new
        // to the class.
        boolean reservation = (args.length!=0) && args[0];

        if (!scope.amAtClassLevel())
            syntaxError(t, "Can't declare component here");

        Storage newStorage = scope.addToClass(t, "dcl", false);

        if (newStorage == null) {
            if (reservations.contains(t.s))
                ;
            else
                syntaxError(t, "Already Used:"+t.gets());

            // Only a name reserved earlier can be declared twice. That second declaration uses up
            // the reservation, so a third declaration is an error again.
            reservations.remove(t.s);

            Storage there = scope.findStorageFor(t);
            // The existing storage is pointed at this later token, so its source position follows
            // the actual declaration rather than the reservation.
            if (there instanceof SetSrcTag)
                ((SetSrcTag)there).setSrcTag(t);
        }
        else
            if (reservation) reservations.add(t.s);

        FTPL rslt = new FTPL(new Token(t,t.s));

            return rslt;
    }

    public static boolean observedSwitch = false;
    public static boolean observedMultiValued = false;

    public static void clearObservers() {
        observedSwitch = false;
        observedMultiValued = false;
    }


    HashMap<String,Wire> wires = new HashMap<>();

    /** registers and declares a wire the first time it is seen; returns the previously registered wire, if any */
    Wire ensureWire(Object arg) {
        Wire wire = (Wire)arg;
        // Wires are keyed by their text. This returns null the first time a name is seen, when the
        // wire is also declared, and the earlier wire on every later call.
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
                  return declareIdent(t, "dcl"); }
    FTPL declareIdent(Token t, String type) { return declareIdent(t, type,  true,  false); }
    FTPL declareIdent(Token t, String type,  boolean onlyNew,  boolean notRO ) {
        FTPL rslt = new FTPL(t);

        Object bi;
        // A name followed by the opening bracket is treated as an invocation and is never declared
        // here.
        if (atOp(chooseOpen()) ) {
            rslt.addTag("InSyntaxMethodOrConstructor");
            return rslt;
        }
        if ((bi = BuiltIns.isBuiltIn(builtInSpace, t)) != null) {
            rslt.addTagWithValue("BuiltIn", bi);
            if (onlyNew)
                syntaxError(t, "'" + t.s + "'"+" is a Built In Function or Constant");
            return rslt;
        }

        Storage st = scope.addToTOS(t, type, false);

        // When onlyNew is false, a name that already exists is accepted silently.
        if ( (st == null ) && onlyNew)
            syntaxError(t, "Wire, variable, or component already declared or built in:" + t.s);

        return rslt;
    }

    boolean noAutoAllowed() { return false;}


    /** builds the FTPL for a token; an unknown identifier is looked up in scope and, if absent, declared automatically */
    FTPL makeTPL(long whatsOK, Token t, FTPL...args) {
        FTPL rslt = new FTPL(t);

        if (t.isType(Token.Type.IDNT)) {

            BuiltIns.BuiltInInstruction bi;
            if ((bi = BuiltIns.isBuiltIn(builtInSpace, t)) != null) {

                // Constant built-ins are evaluated now with no arguments and folded into a
                // constant node, so they never reach run time as a call.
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
                Storage st = scope.findStorageFor(t);

                    if (st != null) {
                        // A known name is assignable unless it is a wire, read-only, or still only
                        // reserved.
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

                    // Any other unknown name becomes a parameter: a file parameter if "[" follows,
                    // otherwise a numeric one.
                    st = scope.addToParams(t, (atOp("["))? ParamType.FILEPARAM:ParamType.NUMERICPARAM, displaySpace);

                    if (st == null) syntaxError(t,"No place to put requested item");
                    if (    st.hasTag("<ScopePathPrefix>") &&
                            inEXPR(whatsOK))
                        st.addTag("<ScopeInSweepExpression>");

                    // An auto-created array is not assignable; an auto-created scalar is
                    // assignable and tagged autoScaler.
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

        appendArgs(rslt,  args);
        return rslt;
    }

    FTPL makeTPL(long whatsOK, Opr opr, FTPL...args) {
        return makeTPL(whatsOK, opr.srcToken, args);}


    BuiltIns builtIns = BuiltIns.getBuiltIns();

    static final long ADJACENTMULTIPLY = 1;

    long options = 0L;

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

    public static final long NOSIDEEFFECTS = 0x200000;

    public static final long NEC2 = 0x400000;





    public Syntax(Environment e, long... opts) {
        this.scope = new Scope(e);
        // Options from every argument are ORed together; repeating one changes nothing.
        for(long opt:opts)
            this.options |= opt;
    }
    public Syntax(Environment e) {
    }

    /** thrown for the first halting syntax error */
    public class  SyntaxError extends RuntimeException {
        String      msg;
        Token       tkn;
    }


    /** marks the error on the given tokens (or the current token) and throws a SyntaxError */
    void syntaxError(String msg, Token...tokens) {
        // Both branches end in syntaxError(Token, String), which always throws. Every given token
        // gets the message, but the thrown error names the first.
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

            // A token with no input stream has no place in the source, so the error moves to the
            // nearest earlier token that has one. This search moves tknPtr back as a side effect.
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


    /** an operator together with the token it came from */
    public class Opr {
        Token srcToken;

        String op;

        public Opr(String o) {
            this.op = o;
            this.srcToken = new Token(o);
            this.srcToken.setType(Token.Type.OPR);
        }
        public Opr specify(Token st) {
            // The copy keeps the operator text but reports errors at the given token.
            Opr rslt = new Opr(op);
            rslt.srcToken = st;
            return rslt;
        }
        public Opr(Token t) {
            srcToken = t;
            op = t.s;
        }

    }

    boolean isOK(long whatsOK, long what) {
        if ((0 != (what & whatsOK)))
            return true;
        return false;
    }
    boolean notOK(long whatsOK, long what) {
        if ((0 == (what & whatsOK)))
            return true;
        return false;
    }

    /** prints the next n tokens without consuming them */
    void dbg(int n) {
        // The pointer is restored afterwards, so printing consumes nothing.
        int startPtr = tknPtr;
        for (int i = 0; i < n; i += 1) {
            S.dangle(at());
            take();
        }
        tknPtr = startPtr;
        S.p();
    }


    Token at()      { return tokens.get(tknPtr); }

    Token take()    {
        // At the end marker the pointer stays put, so repeated take() keeps returning the end
        // token and never runs past the list.
        if (atEnd()) return at();
        return tokens.get(tknPtr++);
    }

    boolean atEnd() {
        if (!at().isType(Token.Type.OPR)) return false;
        // The end of input is an operator token whose converted text is "<END>".
        if (!"<END>".equals(at().converted)) return false;
        return true;
    }

    boolean    atKeyword() {
        if (atEnd()) return false;
        if (!at().isType(Token.Type.KEYWORD)) return false;
        return true;
    }
    boolean atKeyword(String...strs) {

        if (!atKeyword()) return false;
        for (String str : strs)
             if ((str.equals(at() .s))) return true;
        return false;
    }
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
    boolean    atIdent(String...names) {
        if (!atIdent()) return false;
        for (String name : names)
            if (name.equals(at() .s))
                return true;
        return false;
    }
    boolean    atIdent() {
        if (atEnd()) return false;
        if (!at().isType(Token.Type.IDNT)) return false;
        return true;
    }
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


    boolean atOp() {
        if (!atEnd()) {
            if (at().isType(Token.Type.OPR))
                return true;
        }
        return false;
    }
    boolean atOp(String str) {
        Token at = at();
        if (atOp() && (at.s.equals(str)))
                return true;
        return false;
    }


    boolean takeIfKeyword(String str) {
        boolean rslt=atKeyword(str); if (rslt) take(); return rslt; }
    boolean takeIfIdent(String str) {
        boolean rslt=atIdent(str); if (rslt) take(); return rslt; }
    boolean takeIfOp(String str) {
        boolean rslt=atOp(str);  if (rslt) take(); return rslt; }


    Parser      boolOp = new Parser() { public FTPL parse(Level lvl, long whatsOK) {
        FTPL rslt = lvl.higher(whatsOK);
        Opr opr;
        // Only one operator is taken, so this level does not chain. In "a < b < c", the second "<"
        // is left for the caller.
        if ((opr = takeMatchAt(lvl.oprs)) != null) {
            FTPL second = lvl.higher(whatsOK);
            rslt = makeTPL( whatsOK, opr, rslt, second);
            return rslt;
            }
        return rslt;
    }};
    Parser      triOp   = new Parser() { public FTPL parse(Level lvl, long whatsOK) {
        Token condTkn = at();
        FTPL rslt = lvl.higher(whatsOK);
        if (rslt == null)
            return rslt;

        Opr opr;
        if ((opr = takeMatchAt(lvl.oprs)) != null) {
            if (rslt.hasTag("assignment"))
                syntaxError(condTkn,"Assignments in conditional no longer supported");

            // Both branches reparse at this same level, so the operator nests to the right. For
            // example, "a ? b : c ? d : e" puts the second conditional in the false branch.
            FTPL ifTrue =   triOp.parse(lvl, whatsOK);
            mustOp(":");
            FTPL ifFalse =  triOp.parse(lvl, whatsOK);


            rslt = makeTPL( whatsOK, opr, rslt, ifTrue, ifFalse);
            return rslt;
        }
        return rslt;
    }};
    Parser      asgnOp   = new Parser() { public FTPL parse(Level lvl, long whatsOK) {
        Token peek = at();
        FTPL rslt = lvl.higher(whatsOK);

        return asgnOpBody( whatsOK,  lvl,  peek,  rslt);

    }};

    FTPL asgnOpBody(long whatsOK, Level lvl, Token peek, FTPL rslt ) {
            boolean groupAsgn;

            // These are checked before takeMatchAt consumes the operator.
            groupAsgn = atOp(".=");
            boolean jamAsgn   = atOp(":=");


        Opr opr;
        if ((opr = takeMatchAt(lvl.oprs)) != null) {
            if (rslt == null)
                syntaxError(peek, "Not a legal target for assign. (s1)");

            // ".=" and ":=" may target expressions that are not assignable; every other assignment
            // needs SyntaxIsLVal.
            if ( !(jamAsgn || groupAsgn) &&
                !rslt.hasTag("SyntaxIsLVal"))
                syntaxError(peek, "Not a legal target for assign.(s2)");

            if (isOK(NOSIDEEFFECTS, whatsOK))
                syntaxError(peek, "side effects not allowed in this subexpression (1)");

            // Recursing at the same level makes assignment right-associative: "a = b = c" assigns
            // c to b, then the result to a.
            FTPL second = asgnOp.parse(lvl, whatsOK);

            FTPL tmp = makeTPL( whatsOK, opr);

            rslt = appendArgs(tmp, rslt,second);
            if (second.hasTag("NoSemicolon"))
                rslt.addTag("NoSemicolon");
            rslt.addTag(ASSIGNMENT);
            // Only "=" and ".=" count as basic assignments; ":=" and compound operators do not.
            if (opr.op.equals("="))
                rslt.addTag(BASICASSIGNMENT);
            if (opr.op.equals(".="))
                rslt.addTag(BASICASSIGNMENT);
        }
        return rslt;
    }

    FTPL appendArgs(FTPL to, FTPL...args) {
        // A true result means an operand was missing. The message adds an end-of-file hint when
        // input ran out.
        if (to.apndArgs(args)) {

            String tmp = "Needed an operand";
            if (atEnd()) tmp += "(Unexpected EOF?)";
            syntaxError(to.src, tmp);
        }
        return to;
    }





    boolean     adjacentOK() { return optionIsSet(ADJACENTMULTIPLY); }
    boolean     optionIsSet(long opt) { if (0 != (options & opt) ) return true; return false;  }
    Parser      adjOp = new Parser() {
        public FTPL parse(Level lvl, long whatsOK) {
            FTPL rslt = lvl.higher(whatsOK);
            if (!adjacentOK()) return rslt;


                // adjacent operands are joined by an implied multiplication
                while (!atEnd() &&
                        (!atOp() ||
                                atOp("(") ||
                                atOp("\\["))) {

                    Opr impliedTimes = new Opr("*");
                    Token peeked = at();
                        // The implied "*" takes the position of the right operand, so errors on it
                        // point at real source text.
                        impliedTimes.srcToken.start = peeked.start;
                        impliedTimes.srcToken.end   = peeked.end;
                    FTPL second = lvl.higher(whatsOK);
                    rslt = makeTPL( whatsOK, impliedTimes, rslt, second);
                }

        return rslt;
    }};
    Parser      selectDotInvoke = new Parser() {
        public FTPL parse(Level lvl, long whatsOK) {
            FTPL rslt = lvl.higher(whatsOK);
            if (rslt == null) {
                return rslt;
            }

            // Every pass tags the result DotOrIndexOK, so the rewind below can only happen on the
            // first pass. There it hands the "." back to the levels above.
            int oldTknPtr = tknPtr;

            while (
                    (atOp(".")||
                    atOp(chooseOpen())                 ||
                    atOp("["))) {

                Token peek = at();


                if (atOp(".") ) {
                    take();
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
                            // The member node takes the selector name first and the object second;
                            // the selector is not declared.
                            rslt = makeTPL(whatsOK, peek, noDeclareIdent(take()), rslt);
                            rslt.addTag("SyntaxIsLVal");
                        }
                        else {
                            tknPtr = oldTknPtr;
                            return rslt;
                        }
                    }
                } else {
                    // With adjacent multiply on, "[" is not taken as indexing here.
                    if (!adjacentOK() &&
                            atOp("[")) {

                        FTPL index = null;
                        take();
                            if (atOp("]"))
                            index = constant(whatsOK, at(), EMPTYINDEX);
                        else
                         index = getRVal(whatsOK, "Indexing Expression");

                        mustOp("]");
                        // The index node holds the index first and the indexed value second.
                        rslt = appendArgs( makeTPL(whatsOK, peek), index, rslt);
                        rslt.addTag("SyntaxIsLVal");

                    } else
                        if (atOp(                      chooseOpen())) {
                            rslt    = functionInvocation(whatsOK, rslt);
                    }
                }
                rslt.addTag("DotOrIndexOK");
            }
            if (rslt.hasTag("BuiltIn")) {
                // A built-in that ends the chain is invoked automatically, and its result can
                // never be assigned to.
                rslt = autoInvoke(whatsOK, rslt);
                rslt.removeTag("SyntaxIsLVal");
            }

            return rslt;
    }};

    FTPL getImpedance(long whatsOK, FTPL soFar) {
            // The value so far becomes the first argument of a synthetic "<getFileParamValue>"
            // call, followed by any parsed arguments.
            FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<getFileParamValue>"));
            appendArgs(invk, soFar);
            appendArgumentValues(whatsOK, invk);
        return invk;
    }


    Parser      binOp = new Parser() { public FTPL parse(Level lvl, long whatsOK) {
        FTPL rslt = lvl.higher(whatsOK);
        Opr opr;
        // The loop makes operators left-associative: "a - b - c" parses as "(a - b) - c".
        while ((opr = takeMatchAt(lvl.oprs)) != null) {
            FTPL second = lvl.higher(whatsOK);
            rslt = makeTPL( whatsOK, opr, rslt, second );
        }
        return rslt;
    }};


}
