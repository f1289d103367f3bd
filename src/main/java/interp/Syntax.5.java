package interp;

import elvatro.Database;

import jalnobex.Complex;
import jalnobex.GBL;

import java.util.ArrayList;

import obveDex.Netlist2;

import nec2.Task;

import parameters.DisplaySpace;

public class Syntax {
    public static final Token ADDSCOPE = new Token(Token.Type.OPR, "<ScopeAddScope>");

    Scope scope;
    boolean pragmaNoAutoDeclare = false;

    public class SyntaxError extends RuntimeException {
        String msg; Token tkn;
    }

    public static final DisplaySpace extendedDisplaySpace =  new DisplaySpace("Extended");;
    DisplaySpace displaySpace = defaultDisplaySpace;
    
    long options = 0;

    static String NECBLOCKYPARAMS = "_NECBLOCK_YPARAMS";
    Task necTask = null;
    
    FTPL fetchedLength;
    String fetchedUnits;
    FTPL fetchedUnitsConstant;
    String fetchedType;
    FTPL fetchedTypeConstant;
    Level basicAssignLevel = new Level(asgnOp,"->", "=", ".=", ":=", "+=", "-=", "^=", "*=", "/=", "%=","|=","&=", "<<=", ">>=", ">>>=", "&&=", "||=", "**=", "^^=", "|||=", "<=>");

    /**
     * Reads a braced, comma-optional wire list such as {a,b,c,d}. It returns null when there is no
     * '{' or a wire can't be read. The list must hold an even count of at least two, so {a} fails
     * the even check first.
     */
    ArrayList<Token> getCurlyNodes() {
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

    /**
     * Runs only when an NEC block is active. It stamps a Y-parameter element under the fixed name
     * NECBLOCKYPARAMS, with the task's ports as nodes. The parameters come from invoking
     * <necGetYParams> with the task passed as a constant.
     */
    FTPL stampNEC(long whatsOK) {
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
        FTPL rslt = null;
        if (!atIdent()) return null;
        // A yprm statement requires the braced node list; its name is kept exactly as written.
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
        FTPL rslt = null;
        if (!atIdent()) return null;
        if (!at().s.startsWith("sprm")) return null;
        Token nameTok = take();
        // Outside an N block the four-letter "sprm" prefix is replaced by "S", so "sprm12" is
        // named "S12".
        if (!isNBlock(whatsOK)) {
            nameTok = new Token(nameTok,"S" + nameTok.s.substring(4));
        }
        ArrayList<Token> nodes = new ArrayList<>();
        if (atOp("{")) {
            nodes = getCurlyNodes();
        } else {
            // Without braces exactly four wires are read. If the first wire is absent, this is not
            // treated as an sprm statement.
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
        // Reference impedances are optional. They are present whenever the parameters are not
        // followed directly by ';'.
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
        if (atOp("{")) syntaxError("Unexpected {");
        return getRVal(whatsOK,what);
    }

    /**
     * This must run before the element is created, because the element takes fetchedUnits and
     * fetchedType from here. A bare length is only allowed when the preferred units are "ft",
     * which are then assumed.
     */
    void fetchLengthAndUnits(long whatsOK) {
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
        fetchedType="simplified";
        // The '{' is only peeked, not taken. appendCharacteristics consumes it, so the type and
        // the characteristics form always agree.
        if (atOp("{")) fetchedType = "k0k1k2";
        fetchedTypeConstant=constant(whatsOK,null,fetchedType);
    }

    FTPL checkTLine(long whatsOK) {
        FTPL rslt = null;
        if (!atIdent()) return null;
        if (!at().s.startsWith("trans")) return null;
        Token nameTok = take();
        // Outside an N block "trans" becomes "T", so "trans5" is named "T5".
        if (!isNBlock(whatsOK)) {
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
        FTPL MHz = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<MHz>"));
        // Stamp arguments are the <MHz> invocation and the length, followed by the characteristics
        // appended next.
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
        takeIfOp(",");
        if (atOp("{")) {
            take();
            if (atString()) {
                populateFromDan(whatsOK,rslt);
            } else {
                FTPL tmp = noCurlyRVal(whatsOK,"vf");
                if (atOp("}")) {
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
            // In the unbraced form, any trailing field may be omitted up to the terminator. The
            // defaults are Zo from <Zo>, vf 1, loss 0 and frequency 0.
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
            // Fields are written as Zo, vf but appended as vf, Zo, so the stamp sees the same
            // leading order as the braced forms.
            appendArgs(rslt, vfTPL, ZoTPL, lossTPL, freqTPL);
        }    
    }

    FTPL populateFromDan(long whatsOK,FTPL invk) {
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

    /**
     * Consumes the 'class' keyword. Class names must be unique, and the returned constant 0 is
     * only a placeholder statement.
     */
    FTPL processClass(long whatsOK) {
        if (!scope.amAtClassLevel()) syntaxError("Can't delare class here");
        take();
        if (!atIdent()) syntaxError("Need identifier");
        Token nameTok = take();
        if (scope.constructorExists(nameTok)) syntaxError(nameTok,"class already exists");
        createConstructor(whatsOK,nameTok);
        return constant(whatsOK, new Token("<classDeclaration>"), 0);
    }
   
    /**
     * Arguments are declared as "dcl" inside the pushed class scope, and a trailing comma such as
     * (a,b,) is accepted. verifyImplied must run while the class is still on the scope stack.
     */
    ClassStruct createConstructor(long whatsOK, Token nameTok) {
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
        cls.initialTPLs = rslt;
        scope.addConstructor(cls);
        return cls;
    }

    /**
     * Depth-first search of the whole template tree, so a stamp nested inside a block still
     * counts.
     */
    boolean searchForTag(FTPL tpl, String tag) {
        if (tpl.hasTag(tag)) return true;
        for (FTPL arg : tpl.args) {
            if (searchForTag(arg,tag)) return true;
        }
        return false;
    }

    /**
     * Body statements are parsed with bit 8 set.
     */
    FTPL processClassBody(long whatsOK) {
        if (!atOp("{")) syntaxError("Need {");
        FTPL all    = new FTPL(at());
        FTPL stamp  = makeTPL(whatsOK,at());
        FTPL accum  = makeTPL(whatsOK,at());
        FTPL nonStamp = makeTPL(whatsOK,at());
        appendMethodStatements(all, whatsOK | 8L );
        whatsOK &= ~0x10L;
        // The NEC element is placed first so it is partitioned like any other statement.
        FTPL necTPL = initNECElement();
        if (necTPL != null) {
            all.args.add(0,necTPL);
        }
        // Statements that contain a stamp go to stamp. Each is preceded by the non-stamp
        // statements seen since the previous stamp. Every non-stamp statement also goes to
        // nonStamp. For [a,S1,b,S2,c] this gives stamp=[a,S1,b,S2] and nonStamp=[a,b,c].
        for (FTPL scn : all.args)  {
            if (searchForTag(scn, "DidAStamp")) {
                for (FTPL tmp : accum.args) appendArgs(stamp,tmp); accum.args.clear();
                appendArgs(stamp, scn);
            } else {
                appendArgs(nonStamp, scn); appendArgs(accum,scn);
            }
        }
        // The NEC Y-parameter stamp is added only when the class stamps something, and always
        // after the other stamps.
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
        // An NEC block without a NECUnits statement is rejected here, after the body is complete.
        if (necTask != null && necTask.NECWireXYZScale == null) {
            syntaxError(necTask.srcTag.src,"MISSING NECUnit statement");
        }
        return constant(whatsOK,null,0);
    }
    
    FTPL checkReserveLocationName(long whatsOK) {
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
    
    /**
     * Each identifier becomes a string constant argument of <DragTune>. Stray commas are accepted;
     * anything else but ';' is an error.
     */
    FTPL processDragTune(long whatsOK) {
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

    /**
     * Captures the current scope frame as a constant, marked by ADDSCOPE, and runs it ahead of a
     * block's statements.
     */
    FTPL makeFrameTPL(long whatsOK) {
        return makeTPL(whatsOK,ADDSCOPE, constant(whatsOK,ADDSCOPE,scope.topOfStack()));  // constant of the scope
    }

    /**
     * Shared by pl, pe and el; the keyword token itself names the invocation. Commas between items
     * are optional.
     */
    FTPL processPL(long whatsOK) {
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

    /**
     * Bit 0x20 marks an Extended region, so nesting is rejected. The display space is restored in
     * finally, even when parsing fails.
     */
    FTPL processExtended(long whatsOK) {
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
    
    /**
     * Applies only when every statement in the block is tagged SyntaxIsLVal, which an empty block
     * satisfies vacuously. '=' after such a block is rejected. ".=" turns the block into an
     * assignment to <autoDialect> of its statements.
     */
    FTPL checkDialectAssign(long whatsOK,FTPL f) {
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
        // whatWasOK keeps the caller's bits. The bits cleared below do not reach nested
        // statements, but the first-position checks still read 0x10 from whatWasOK.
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
        peekAtMention();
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
        // Bit 0x400000 marks an open NEC2 block; ENDNEC is accepted only while it is set.
        if (atKeyword("NEC2")) {
            if (0 != (whatsOK & 0x400000L)) syntaxError("NESTED NEC2");
            return processNEC2(whatsOK | 0x400000L);
        }
        if (atKeyword("ENDNEC")) {
            if (0 == (whatsOK & 0x400000L)) syntaxError("Missing 'NEC2' drective");
            take();
            return null;
        }
        if (atKeyword("MATH")) {
            take();
            // Statements inside MATH are parsed with no flags and with option bit 1 set. The
            // options are restored on both normal exit and SyntaxError.
            long oldOptions = options;
            scope.pushScope();
            try {
                rslt = makeTPL(whatsOK,at()); // { ...
                options |= 1L;
                appendMethodStatements(rslt,0);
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
            // A block inside an expression gains bits 0x280. Inside a sweep (DOTS) expression,
            // nesting a block is rejected.
            if (entryInEXPR) {
                if (inDOTS(whatsOK)) {
                    syntaxError("Can't nested '{' in sweep expressions");
                }
                whatsOK |= 0x280L;
            }
            rslt = makeTPL(whatsOK,at()); // { ...
            scope.pushScope();
            // Bit 0x100000 lets ',' end statements inside the block, and bit 8 is dropped.
            appendMethodStatements(rslt,0x100000L | whatsOK & ~8L );
            FTPL asDialect = checkDialectAssign(whatsOK,rslt);
            if (asDialect != null) rslt = asDialect;
            // A frame is prepended only if the block declared something.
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
            // tkn is the same token as at(), so both its text and converted value become "Swr".
            at().s = "Swr";
            tkn.converted = "Swr";
        }
        // The expression sees every caller bit except 0x10, including those cleared from whatsOK.
        rslt = getRVal(whatWasOK & ~0x10L,"Expression");
        // Colon and vary operations need no ';', and a trailing ',' is optional.
        if (rslt.hasTag("<colonOperation>")) {
            takeIfOp(",");
            return rslt;
        }
        if (rslt.hasTag("<varyOperation>")) {
            takeIfOp(",");
            return rslt;
        }
        if (entryInEXPR) {
            if (atOp(";"))  take();
            else rslt = syntheticInvoke(whatsOK, "<exprSingleton>" , constant(whatsOK,null,inDOTS(whatsOK)),rslt);
            takeIfOp(",");
            return rslt;
        }
        if ((whatsOK & 0x100000L) != 0) {
            if (takeIfOp(",")) return rslt;
        }
        // A statement directly before '}' needs no ';'.
        if (atOp("}")) return rslt;
        if        (atEnd()) {
            syntaxError("Unexpected EOF");
        }
        // A null result, or one tagged NoSemicolon or IsCaseValue, needs no ';'.
        if (rslt==null || rslt.hasTag("NoSemicolon") || rslt.hasTag("IsCaseValue")) {
            return rslt;
        }
        mustOp(";");
        return rslt;
    }

    public int builtInSpace = 8;
}
