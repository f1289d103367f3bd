package interp;

import jalnobex.Complex;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obveDex.Netlist2;

import nec2.Task;

import evbeBex.EvbeBexEnv;
import storage.Storage;

import utilities.S;

public class Syntax {
    public static String NECBLOCK = "_NECBLOCK";
    static String NETLISTNAME = "__Netlist";
    Scope scope;
    ArrayList<Token> tokens;
    int tknPtr = 0;

    ArrayList<String> reservations = new ArrayList<String>();

    public static boolean observedSwitch = false;

    BuiltIns builtIns = BuiltIns.getBuiltIns();
    public int builtInSpace = 8;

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

    /**
     * Token text joined without separators, from start up to but not including end.
     */
    String buildExprString(int start, int end) {
        String expr = "";
        while (start < end)
            expr += tokens.get(start++).gets();
        return expr;
    }

    interface TryThing {
        FTPL f();
    }


    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Plot<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public FTPL checkPlot(long whatsOK) {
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
        while (!atEnd()) {
            endLastExpr = tknPtr;
            if ((axisPart = getAxisPart()) != null)
                break;
            // Once the final expression has its label, only an axis spec or ';' may follow. A
            // label belongs to the last expression only.
            if (lastExpr != null && valueLabel != null)
                syntaxError("Expected a legal axis specification or ';'");
            startLastExpr = tknPtr;
            if (atString()) {
                if (valueLabel != null)
                    syntaxError("Unexpected second label");
                valueLabel = take();
            }
            // Expressions are queued one step late, so exprs receives all but the current one
            // inside the loop. The last is added after it.
            if (lastExpr != null)
                exprs.add(lastExpr);
            if (atString())
                syntaxError("Expected non-string expression");
            lastExpr = getRVal(whatsOK, "plot value");
            if (atOp(","))
                syntaxError("comma no longer supported in plot statements");
        }
        // Without an explicit label, the last expression's token text, joined without spaces,
        // becomes its label.
        if (valueLabel == null) {
            Token tok = tokens.get(startLastExpr);
            if (startLastExpr == endLastExpr)
                syntaxError("Missing expression");
            String tmp = "";
            while (startLastExpr < endLastExpr)
                tmp += tokens.get(startLastExpr++).s;
            if (!"".equals(tmp))
                valueLabel = new Token(tok, Token.Type.STR, tmp);
            if (!tmp.equals(lastExpr.src.expressionSource))
                S.e("Strings didn't match");
        }
        if (lastExpr != null)
            exprs.add(lastExpr);
        // wave takes a single value; extra leading expressions would be color or stroke.
        if (isWave && exprs.size() > 1) {
            syntaxError(cmdTok, "Only one expression expected\n    (no color or stroke supported)");
        }

        if (lastExpr == null)
            syntaxError("Missing expression");

        if (!atOp(";"))
            syntaxError("Expected ;");

        FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<PlotCommand>"));
        // Argument order the plot built-in reads: command, line type, value label, axis label,
        // axis, then expressions.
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
        Token axisLabel = null;
        Token axis = null;
        int otp = tknPtr;
        if (atString()) {
            axisLabel = take();
        }
        // SWR, PWR and Smith followed by '(' are function calls, not axis names, so the pointer
        // rewinds.
        if (atIdent("SWR", "PWR", "Smith")) {
            int backup = tknPtr;
            Token tkn = take();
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
        // An axis part must end right at ';'. Otherwise everything, including any label, is
        // un-taken.
        if (!atOp(";")) {
            tknPtr = otp; // back up if confused
            return null;
        }
        // No axis keyword gives a KEYWORD token with null text. A missing label defaults to the
        // axis token.
        if (axis == null)
            axis = new Token(Token.Type.KEYWORD, null);
        if (axisLabel == null)
            axisLabel = axis;
        return new Token[]{axisLabel, axis};
    }

    Netlist2 netlistFactory = null;
    Task necTask = null;
    Token necElementNameToken;

    /**
     * Returns null when no NEC element has been seen.
     */
    FTPL initNECElement() {
        if (necTask != null) {
            FTPL invk = syntheticInvoke(0, new Token(Token.Type.IDNT, "<necInitBlock>"));
            appendArgs(invk, constant(0, null, necTask));
            return invk;
        } else {
            return null;
        }
    }

    Task necFactory(Token t) {
        // One Task per Syntax. It is stored read-only under NECBLOCK, reusing existing storage
        // when found.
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
        // Wires are registered before the element is constructed from them.
        for (Object arg: args)
            if (arg instanceof Wire)
                ensureWire(arg);
        Netlist2.Constructor constructor = netlistFactory.new Constructor(type, name.src, args);
        constructor.construct(null, netlistFactory);
    }

    Wire P2node1 = null;
    Wire P2node2 = null;

    // ----------------------- Ports -------------------------
    FTPL checkPorts(long whatsOK) {
        if (!atIdent("P1") && !atIdent("P2"))
            return null;
        Token nameTok = take();
        Wire node1 = maybeWire(false);
        if (node1 == null)
            return null;
        // The name is declared only after a node confirms this is a port line. A line that falls
        // back to other parsing declares nothing.
        FTPL name = declareComponentName(nameTok);
        Wire node2 = maybeWire(true);

        mustOp(";");

        if (nameTok.gets().equals("P2")) {
            // Remembered for emitControlledSource, which wires controlled sources across this
            // port.
            P2node1 = node1;
            P2node2 = node2;
        }

        createElement(Netlist2.Type.PORT, name, node1, node2);
        FTPL rslt = genUpStamp(whatsOK, name);
        return rslt;
    }

    Wire makeWire(Token tag, String name) {
        Wire node = new Wire(new Token(tag, Token.Type.IDNT, name));
        return node;
    }

    Wire maybeWire(boolean must) {
        Wire node = null;
        if (atIdent()) {
            node = new Wire(take());
        } else if (must)
            syntaxError("Expected node name");
        return node;
    }

    FTPL genUpStamp(long whatsOK, FTPL name, FTPL... stuff) {
        FTPL rslt = syntheticInvoke(whatsOK, new Token(name.src, Token.Type.IDNT, "<netlistStamp>"));
        appendArgs(rslt, name);
        for (FTPL tpl : stuff)
            appendArgs(rslt, tpl);
        rslt.addTag("DidAStamp");
        return rslt;
    }

    // ----------------------- WireDeclaration -------------------------
    FTPL checkWireDeclaration(long whatsOK) {
        if (!atIdent("WireDeclaration")) {
            return null;
        }
        take();
        Wire wire = maybeWire(true);
        ensureWire(wire);
        mustOp(";");
        // Non-null result tells tryThings the line was consumed even though nothing needs
        // evaluating.
        return constant(whatsOK, null, null);
    }

    // ----------------------- Switches -------------------------
    FTPL checkSwitch(long whatsOK) {
        if (!atIdent())
            return null;
        String s = at().s;
        if (!s.startsWith("SW"))
            return null;
        Complex sawNC = Complex.ZERO;
        // An SW-prefixed name that is a built-in in this space is left to ordinary expression
        // parsing.
        if (BuiltIns.isBuiltIn(builtInSpace, at()) != null)
            return null;
        observedSwitch = true;
        Token nameTok = take();
        FTPL val = null;
        // NC may appear before or after the value expression; either sets the normally-closed flag
        // to 1.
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
        // Declared only after the first node is found, so a non-switch line returns before
        // declaring a name.
        FTPL name = declareComponentName(nameTok);
        while (!atEnd() && !atOp(";"))
            nodes.add(maybeWire(true));
        Object[] nodeArray = new Object[nodes.size()];
        for (int i = 0; i < nodeArray.length; i++)
            nodeArray[i] = nodes.get(i);
        createElement(Netlist2.Type.SWITCH, name, nodeArray);
        // Stamp arguments: name, value, then NC flag (1 or 0).
        FTPL rslt = genUpStamp(whatsOK, name, val, constant(whatsOK, null, sawNC));
        mustOp(";");
        return rslt;
    }

    //  ----------------------- Ties -------------------------
    int tieNum = 1000;

    /**
     * Joins two wires with a zero-value independent source. Names run vsrc1000, vsrc1001, ... from
     * tieNum.
     */
    FTPL tie(Token t, Wire a, Wire b) {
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

        // Parenthesized form: value, optional q, optional f, with commas optional between them.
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
        Token node1 = maybeWire(false);
        if (node1 == null)
            return null;
        FTPL name = declareComponentName(nameTok);
        Token node2 = maybeWire(true);
        // Unparenthesized form may give q and f after the nodes instead. Giving q in both places
        // is an error.
        if (!atOp(";") && !atEnd()) {
            if (q != null)
                syntaxError("Already have q");
            q = getArithmetic(whatsOK);
            if (!atOp(";"))
                f = getArithmetic(whatsOK);
        }

        // Defaults: q of 1e6, f of 0.
        if (q == null)
            q = constant(whatsOK, null, 1e6);
        if (f == null)
            f = constant(whatsOK, null, 0);
        if (nameTok.gets().startsWith("L"))
            seenInductors.add(nameTok);
        createElement(Netlist2.Type.RLC, name, node1, node2);
        FTPL computeZ = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<computeZ>"));
        // computeZ receives the element letter (R, L or C) from the name's first character.
        appendArgs(computeZ,
                constant(whatsOK, nameTok, nameTok.s.charAt(0)), val, q, f);
        FTPL rslt = genUpStamp(whatsOK, name, val, q, f, computeZ);
        mustOp(";");
        return rslt;
    }

    // ========================== Extensions =============================
    // ---------------------------- PLOT ---------------------------------
    boolean inPLOT(long whatsOK) {
        if ((whatsOK & 0x400L) != 0)
            return true;
        return false;
    }

    // ---------------------------- basic -----------------------------
    boolean inLOAD = false;

    boolean inEXPR(long whatsOK) {
        if ((whatsOK & 0x200L) != 0)
            return true;
        return false;
    }

    boolean inDOTS(long whatsOK) {
        if ((whatsOK & 0x80L) != 0)
            return true;
        return false;
    }

    boolean inCase(long whatsOK) {
        if ((whatsOK & 0x100L) != 0)
            return true;
        return false;
    }

    // Tries each alternative from the same token position; first non-null result wins.
    private FTPL tryThings(TryThing... things) {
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
        // Netlist element forms are only tried after enableNetlist has set builtInSpace to 2.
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

        // On no match the token position is restored, so the caller can parse the same text
        // another way.
        tknPtr = start;
        return null;
    }

    // --------------- drive blocks --------------------------
    void enablePlot(long whatsOK) {
        if ((whatsOK & 0x400L) != 0)
            builtInSpace = 4;
    }

    FTPL enableDriveBlock(long whatsOK) {
        if ((whatsOK & 0x1000L) != 0)
            builtInSpace |= 1;
        // 0x11 includes bit 1, so this implies the 0x1000 setting too. Bits accumulate, unlike
        // enablePlot, which replaces the space.
        if ((whatsOK & 0x2000L) != 0)
            builtInSpace |= 0x11;
        if ((whatsOK & 0x4000L) != 0)
            builtInSpace |= 0x40;

        return null;
    }

    // --------------- netlist --------------------------
    boolean isNBlock(long whatsOK) {
        if ((whatsOK & 0x8000L) != 0)
            return true;
        return false;
    }

    void enableNetlist(long whatsOK) {
        // 0x48000 covers the netlist-block bit 0x8000 and bit 0x40000. Either one switches into
        // netlist parsing.
        if ((whatsOK & 0x48000L) == 0)
            return;
        builtInSpace = 2;
        netlistFactory = new Netlist2(scope.topOfStack());
        Token identToken = new Token(Token.Type.IDNT, NETLISTNAME);
        declareIdent(identToken);
        Storage st = scope.findStorageFor(identToken);
        // Exposes the factory to evaluation under NETLISTNAME.
        st.jam(netlistFactory);
    }

    ArrayList<Token> impliedInductors = new ArrayList<Token>();
    ArrayList<Token> seenInductors = new ArrayList<Token>();

    FTPL fetchedLength;
    String fetchedUnits;
    FTPL fetchedUnitsConstant;
    String fetchedType;
    FTPL fetchedTypeConstant;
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


    /**
     * Run after all netlist lines are parsed. Each inductor named by a K line must also appear as
     * an L element, or it is reported at the K reference.
     */
    void verifyInductors() {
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
        if (!atIdent())
            return null;
        if (!at().s.startsWith("K"))
            return null;
        Token nameTok = take();
        // A K name not followed by an identifier is not a coupling line.
        int start = tknPtr;
        if (!atIdent())
            return null;
        tknPtr = start;
        ArrayList<Token> inductors = new ArrayList<>();
        // expect ends as the number of inductor pairs, n(n-1)/2. Adding the third inductor adds 2
        // (expect 3), and adding the fourth adds 3 (expect 6). With two inductors it stays 1.
        int expect = 1;
        while (atIdent()) {
            if (at().s.startsWith("L")) {
                if (inductors.size() > 1)
                    expect += inductors.size();
                for (Token scn : inductors)
                    if (scn.s.equals(at().s))
                        syntaxError("duplicate reference");
                // Every referenced inductor is recorded here so verifyInductors can later demand a
                // matching L element, whatever order the lines appear in.
                impliedInductors.add(at());
                inductors.add(take());
                continue;
            }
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
        // Either one coefficient (applied to every pair) or exactly one per inductor pair is
        // accepted; any other count between is an error.
        if (constants.size() > 1 && constants.size() != expect)
            syntaxError("Expected " + expect + " coupling coefficients");
        mustOp(";");

        createElement(Netlist2.Type.K, name, inductors);

        FTPL rslt = genUpStamp(whatsOK, name);
        for (FTPL constant : constants)
            appendArgs(rslt, constant);
        return rslt;
    }


    FTPL syntheticInvoke(long whatsOK, String name, FTPL... args) {
        FTPL rval = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, name));

        appendArgs(rval, args);
        return rval;
    }

    /*
     * makes an invocation from a plain identifier
     */
    FTPL syntheticInvoke(long whatsOK, Token t) {
        return syntheticInvoke(whatsOK, t, true);
    }

    /**
     * When mustBeBuiltin is false, a name with no built-in in the current space becomes an
     * ordinary call.
     */
    FTPL syntheticInvoke(long whatsOK, Token t, boolean mustBeBuiltin) {
        FTPL func = noDeclareIdent(t);
        FTPL rslt = makeTPL(whatsOK, new Token(Token.Type.OPR, "()"));
        BuiltIns.BuiltInInstruction bi = builtIns.argCountOK(builtInSpace, func.src, -1);
        if (bi != null)
            func.addTagWithValue("BuiltIn", bi);
        else if (mustBeBuiltin)
            syntaxError(t, "INTERNAL ERROR can't find builtIn:" + t.s);
        appendArgs(rslt, func);
        return rslt;
    }

    void enableSweepExpression(long whatsOK) {
        if (inEXPR(whatsOK))
            builtInSpace = 32;
    }

    boolean peekAtMention() {
        boolean rval = false;
        int startPtr = tknPtr;
        try {
            if (atIdent()) {
                Token t = take();
                if (atOp(";")) {
                    // A bare 'name;' mention may not reuse a reserved location name.
                    if (reservations.contains(t.s))
                        syntaxError(t, "Parameter can't be same name as location");
                    rval = true;
                }
            }
        } finally {
            // Always restores the pointer, even if syntaxError leaves by exception, so this only
            // peeks.
            tknPtr = startPtr;
        }
        return rval;
    }

    Token makeOprToken(Token mdl, String op) {
        return new Token(mdl, Token.Type.OPR, op);
    }

    FTPL applyOpr(Token tag, String op, FTPL n, FTPL d) {
        FTPL rval = makeTPL(0, makeOprToken(tag, op), n, d);
        return rval;
    }

    void emitControlledSource(FTPL rval, EX first, EX ex) {
        boolean isC = ex.isCurrentSource;
        String name = isC ? "cccs" : "vcvs";
        name = name + ex.num;
        Token nameTok = new Token(ex.tag, Token.Type.IDNT, name);
        FTPL ident = declareComponentName(nameTok);

        if (!isC) {
            // Voltage-controlled case: generator between ex.common and P2node2, sensing the P2
            // port voltage. This relies on P2 having been parsed, because P2node1/P2node2 are only
            // set there.
            createElement(Netlist2.Type.CONTROLLED, ident, ex.common, P2node2, P2node1, P2node2);
            FTPL rslt = genUpStamp(0, ident, ex.driveFactor);
            appendArgs(rval, rslt);
        } else {
            // each current source gets its own chain node, linked to the previous one
            Wire chain = makeWire(ex.tag, "$EX_" + ex.num + "_chain");
            ensureWire(chain);
            createElement(Netlist2.Type.CONTROLLED, ident, ex.common, P2node2, chain, first.lastCurrentChain);
            // Must follow createElement, which still needs the previous chain node. The next
            // current source then links to this one.
            first.lastCurrentChain = chain;
            // Each current source's drive is taken relative to the first source's drive. For
            // example, a first factor of 2 and this one of 6 stamp 3.
            FTPL scaled = applyOpr(ex.tag,"/", ex.driveFactor, first.driveFactor);
            FTPL rslt = genUpStamp(0, ident, scaled);
            appendArgs(rval, rslt);
        }
    }

    FTPL controlledSources(long whatsOK) {
        FTPL rslt = null;
        if (!atIdent())
            return null;
        // Name token is read before take() so it can be declared after the nodes are confirmed.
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
        // Nodes are in order: generator pair, then sensing pair. The gain follows.
        createElement(Netlist2.Type.CONTROLLED, name, gen1, gen2, sns1, sns2);
        FTPL gain = getRVal(whatsOK, "gain");
        rslt = genUpStamp(whatsOK, name, gain);
        mustOp(";");
        return rslt;
    }

}
