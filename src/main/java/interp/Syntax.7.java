package interp;

import jalnobex.Complex;

import java.util.ArrayList;
import java.util.HashMap;

import nec2.Task;

import optimization.DifferentialEvolution;
import optimization.NelderMead;

import utilities.S;

public class Syntax {

    /**
     * What a test expects when it does not expect a value.
     */
    enum Expect {
        SYNTAX,
        EXCEPTION,
        READONLY
    }

    /**
     * Receiver token used when parsing "new", so the constructed class is looked up in the current
     * class.
     */
    public static final Token GETINCLASS = new Token(Token.Type.OPR, "<GetInClass>");
    Scope scope;

    ArrayList<Token> tokens;
    int tknPtr = 0;

    FTPL tPLs = null;

    HashMap<String, Wire> wires = new HashMap<>();

    BuiltIns builtIns = BuiltIns.getBuiltIns();

    public class SyntaxError extends RuntimeException {
        String msg;
        Token tkn;

    }

    public class Opr {
        Token srcToken;
        String op;

        public Opr(String o) {
            op = o;
            srcToken = new Token(o);
            srcToken.setType(Token.Type.OPR);
        }

        /*
         * This thing gets used to encode the occurence of an oprator with in an expression level.
         * The copy carries the token of the operator we found.
         */
        public Opr specify(Token st) {
            // The copy keeps the operator text but points at the token actually found, so errors
            // land at that spot.
            Opr rslt = new Opr(op);
            rslt.srcToken = st;
            return rslt;
        }

        public Opr(Token t) {
            srcToken = t;
            op = t.s;
        }
    }

    Parser asgnOp = new Parser() {
        @Override
        public FTPL parse(Level lvl, long whatsOK) {
            // The start token is captured before the left side is parsed, since parsing moves the
            // pointer.
            Token peek = at();
            FTPL rslt = lvl.higher(whatsOK);
            return asgnOpBody(whatsOK, lvl, peek, rslt);
        }
    };

    Task necTask = null;
    int necPortNum = 0;

    interface Parser {
        public FTPL parse(Level lvl, long whatsOK);

    }

    // NECSource( {wire1, wire2} or impedance, wire, [~]location [, drive factor] )
    FTPL processNECSource(long whatsOK) {
        Token tag = take();
        // Called before any arguments are parsed so the task exists before ports are added to it.
        necFactory(tag);
        FTPL rslt = makeTPL(whatsOK, tag);
        mustOp("(");
        FTPL nets;
        if (atOp("{")) {
            // The braces hold two wires that form the port's net pair. Otherwise a single
            // impedance expression takes their place.
            nets = makeTPL(0L, new Token(take(), Token.Type.OPR, "arrayImmediate"));
            Token node1 = maybeWire(false);
            if (node1 == null)
                syntaxError("Expected first wire declaration");
            takeIfOp(",");
            Token node2 = maybeWire(false);
            if (node2 == null)
                syntaxError("Expected second wire declaration");
            appendArgs(nets, constant(0L, node1, node1.gets()), constant(0L, node2, node2.gets()));
            // The ports are added second wire first.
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
        // The default drive factor is 1, positioned at the current token for error reporting.
        FTPL driveFactor = constant(0L, at(), 1);
        if (takeIfOp(","))
            driveFactor = getRVal(0L, "drive factor");
        mustOp(")");
        // '~' flips the drive and mirrors the location along the wire
        if (reversed) {
            driveFactor = applyOpr(driveTok, "*", constant(0L, driveTok, -1), driveFactor);
            loc = applyOpr(locTok, "-", constant(0L, locTok, 100), loc);
        }
        // The port number is pre-incremented, so the first source gets port 1.
        appendArgs(rslt, constant(0L, tag, necTask), nets, nec1, loc, constant(0L, tag, ++necPortNum), driveFactor);
        rslt.addTag("DidAStamp");
        return rslt;
    }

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

    Parser number = new Parser() {
        @Override
        public FTPL parse(Level lvl, long whatsOK) {
            // Keyword functions in the higher level take precedence over identifiers with the same
            // name.
            FTPL rslt = lvl.higher(whatsOK);
            if (rslt != null)
                return rslt;
            // Only collections and identifiers may be followed by '.', '[' or a call. Numbers,
            // strings and constants may not.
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
                    // An identifier that can be auto-invoked is replaced by its invocation.
                    // Otherwise it stays a plain reference.
                    FTPL tmp = autoInvokeIfOnly(whatsOK, rslt);
                    if (tmp != null)
                        rslt = tmp;
                }
                memberOK = true;
            }
            if (memberOK && rslt != null)
                rslt.addTag("DotOrIndexOK");
            return rslt;
        }
    };

    FTPL constant(long whatsOK, Token mdl, Object value) {
        // Integer and Double are widened to Complex. Other values are stored as given.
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

    /**
     * Represents a level of expressions.  We are defining a binary expression evaluator
     * each level has a parser to try, a set of oprators to look for, and a link to the
     * previous higher precedence level
     */
    class Level {
        Level previous;
        Parser parser;
        Opr oprs[];

        /**
         * Registers this level as the newest one. The very first level built has no previous
         * level, so its parser must never call higher().
         */
        public Level(Parser p, String... args) {
            previous = previousLevel;
            previousLevel = this;
            parser = p;
            oprs = new Opr[args.length];
            for (int i = 0; i < args.length; ++i) {
                oprs[i] = new Opr(args[i]);
            }
        }

        /**
         * Evaluate parser at next higher level.
         *
         * @param whatsOK
         * @return Result
         */
        public FTPL higher(long whatsOK) {
            // Every level parser tries the higher-precedence level first, so operands bind tighter
            // than this level's operators.
            return previous.parser.parse(previous, whatsOK);
        }
    }

    // The level tables are built from highest to lowest precedence; the field after each
    // table captures the last level that table built.
    Level[] accessOpr = {new Level(hackFunctions, "<ERROR>"), new Level(number, "<ERROR>"), new Level(parens, "("),
            new Level(mathematicaInvoke, "\\["), new Level(selectDotInvoke, "[", ".", "(")};
    /**
     * The level tables must be built in this order because each Level links back to the one built
     * just before it, and that link is the next-higher precedence. Field initializers run in
     * textual order, so a Parser field must be set above the table that uses it.
     */
    Level targetLevel = previousLevel;
    Level[] arithOprs = {new Level(matrixSuffix, "^*", "^T", "^I"), new Level(incOp, "++", "--"),
            new Level(suffixInc, "++", "--"), new Level(preOp, "!", "~", "-", "+", "j"), new Level(binOp, "/_"),
            new Level(binOp, "\u2220"), new Level(binOp, "**"), new Level(binOp, "^"), new Level(binOp, "*", "%", "/")};
    Level productLevel = previousLevel;
    Level[] prodOprs = {new Level(adjOp, " "), new Level(binOp, "|||"), new Level(binOp, "-", "+"),
            new Level(binOp, "<<", ">>", ">>>"), new Level(boolOp, "<", "<=", ">=", ">"), new Level(binOp, "!=", "!~="),
            new Level(binOp, "==", "~="), new Level(binOp, "&"), new Level(binOp, "^^"), new Level(binOp, "|"),
            new Level(binOp, "&&"), new Level(binOp, "||"), new Level(triOp, "?"), new Level(colonOp, ":")};
    /**
     * Top of the arithmetic chain. Parsing from here takes every operator except assignment.
     */
    Level arithmeticLevel = previousLevel;

    public FTPL getArithmetic(long whatsOK) {
        return arithmeticLevel.parser.parse(arithmeticLevel, whatsOK);
    }

    Level basicAssignLevel = new Level(asgnOp, "->", "=", ".=", ":=", "+=", "-=", "^=", "*=", "/=", "%=", "|=", "&=",
            "<<=", ">>=", ">>>=", "&&=", "||=", "**=", "^^=", "|||=", "<=>");
    /**
     * Only one assignment level is built, so this equals basicAssignLevel. It is the entry point
     * for a full rvalue.
     */
    Level assignLevel = previousLevel;

    // Take optional comma, then get value
    public FTPL cmaRVal(long whatsOK, String help) {
        // The comma is optional, so "f(a b)" and "f(a, b)" both parse.
        takeIfOp(",");
        return getRVal(whatsOK, help);
    }

    public FTPL getProduct(long whatsOK, String help) {
        FTPL rval = getFromLevel(productLevel, whatsOK, help);
        return rval;
    }

    public FTPL getRVal(long whatsOK, String help) {
        FTPL rval = getFromLevel(assignLevel, whatsOK, help);
        // Marks the tree as parsed at rvalue level.
        rval.addTag("WasRvalTag");
        return rval;
    }

    // Parse starting at the given level and remember the source text of the expression
    public FTPL getFromLevel(Level level, long whatsOK, String help) {
        // The token range start..end is kept as the expression's source text.
        int startPtr = tknPtr;
        if (atEnd())
            syntaxError("Unexpected EOF looking for " + help);
        Token start = at();
        FTPL rslt = level.parser.parse(level, whatsOK);
        // With a non-null help, a missing expression is a syntax error naming what was wanted.
        if (rslt == null && help != null)
            syntaxError(start, "Error looking for:" + help);
        int endPtr = tknPtr;
        String expr = buildExprString(startPtr, endPtr);
        rslt.src.expressionSource = expr;
        return rslt;
    }

    Token outerOpenCurly = null;
    Token outerCloseCurly = null;
    Crack cracked;

    public FTPL syntaxBaseExpression(long whatsOK, String name, ArrayList<Token> tkns) {
        ClassStruct cls = scope.env.getInClass();
        if (cls == null)
            S.e("SYNTAX buildSymbolTable: Top element isn't a class:" + scope);
        // Each class is parsed once. State 0 means fresh, and it is set to 1 here.
        if (cls.state != 0)
            S.e("SYNTAX buildSymboTable class is stale");
        cls.state = 1;

        // we box up the whole file in  '{' ---- '}'
        outerOpenCurly = new Token(Token.Type.OPR, "{");
        // The whole file is boxed in braces so it parses as one class body. The closing brace goes
        // before the final token, so the last token stays last.
        tkns.add(0, outerOpenCurly);
        outerCloseCurly = new Token(Token.Type.OPR, "}");
        tkns.add(tkns.size() - 1, outerCloseCurly);

        tokens = tkns;
        tknPtr = 0;
        // These enables run before the body is parsed so their keywords are known while it is
        // parsed.
        enableDriveBlock(whatsOK);
        enablePlot(whatsOK);   // enable plotting
        enableSweepExpression(whatsOK);
        enableNetlist(whatsOK);

        FTPL tmp = processClassBody(whatsOK | 0x10L);  //top level defs
        // Every implied method still undeclared gets an error on its token, plus a near-name
        // suggestion when fuzzyMatch finds one.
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
        // Wires are per-program, so they are cleared before each test run.
        wires.clear();
        // Numeric expectations become Complex so they compare like interpreter values.
        if (expect instanceof Double)
            expect = new Complex((Double) expect);
        if (expect instanceof Integer)
            expect = new Complex((Integer) expect);
        cracked = new Crack(new String[0], 0x31L);
        ArrayList<Token> foo = cracked.crack(s);
        try {
            syntaxBaseExpression(whatsOK, name, foo);
            // Cracker errors are turned into a SyntaxError so they count as syntax failures below.
            if (cracked.hasErrors())
                syntaxError("Returned Errors");
            // A clean parse returns true whatever was expected.
            return true;
        } catch (SyntaxError se) {
            // A syntax error counts as success only when SYNTAX was expected.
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


}
