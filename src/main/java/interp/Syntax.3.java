package interp;

import java.util.ArrayList;

import parameters.DisplaySpace;

import params.ParamType;
import params.SCButtonParam;
import params.SCFileNameParam;
import params.SCMultiParam;
import params.SCSelectParam;
import params.SCStringParam;

import evbeBex.EvbeBexEnv;
import storage.Storage;
import storage.StorageOptionalArg;

import utilities.S;

public class Syntax {
	Scope scope;

	/**
	 * Index of the current token. Lookahead code saves and restores it.
	 */
	int tknPtr = 0;

	DisplaySpace displaySpace = defaultDisplaySpace;

	/**
	 * This is static, so once any parse sees a multi-valued parameter it stays true.
	 */
	public static boolean observedMultiValued = false;

	long options = 0;

	Level assignLevel = previousLevel;


	/**
	 * Parses the name of an evaluation phase and returns it as a constant.
	 * 
	 * @param whatsOK
	 * @return
	 */
	FTPL getPhase(long whatsOK) {
		if(!atIdent())
			syntaxError("Expected one of:"+BuiltIns.isAnEvalPhase(null));
		// With a name this yields an EvalPhase only for a valid phase. The null call supplies the
		// choices shown in the message.
		Object phz = BuiltIns.isAnEvalPhase(at().s);
		if(!(phz instanceof EvalPhase)) syntaxError("Expected one of:"+BuiltIns.isAnEvalPhase(null));;
		take();
		FTPL phase = constant(whatsOK, null, phz);
		return phase;
	}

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
				// With no second phase the evaluation phase is appended again, so the node always
				// has three args: evaluation phase, assignment phase, body.
				appendArgs(rslt, beginEval);
			}
			mustOp(")");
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
			// This bit is set for every label and statement inside the braces, but not for the
			// index expression parsed above.
			whatsOK |= 0x100L;

			if (atKeyword("case")) {
				count += 1;
				FTPL caseTPL = makeTPL(whatsOK, take());
				FTPL value;
				Token vTok = at();
				if (peekIsIdentColon()) {
					value = constant(whatsOK, vTok, vTok.gets());
				} else {
					value = getRVal(whatsOK, "selection value");
					// The expression parser marks a value followed by ':' with the tag
					// "IsCaseValue". The real value is its first arg.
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
				// A statement that comes back as a case value, such as "3:", becomes a case label
				// here.
				if (s.hasTag("IsCaseValue")) {
					FTPL caseTPL = makeTPL(whatsOK, new Token(
							Token.Type.KEYWORD, "case"));
					appendArgs(caseTPL, s.args.get(0));
					appendArgs(rslt, caseTPL);
					count++;
				} else if (count >= 0) {
					// Body statements go into the switch node flat, between the case and default
					// nodes, in source order.
					appendArgs(rslt, s);
				} else
					syntaxError("needed 'case' or 'default'");
			}
		}
		if (count == 0)
			syntaxError(switchTok, "Need at least one option");
		mustOp("}");
		return rslt;
	}

	FTPL processIf(long whatsOK) {
		FTPL rslt;
		rslt = makeTPL(whatsOK, take());
		mustOp("(");
		Token condTkn = at();
		FTPL bool = getRVal(whatsOK, "Conditional Expression");
		if(bool.hasTag("assignment"))
			syntaxError(condTkn, "Assignments in conditional no longer supported");
		mustOp(")");
		FTPL trueStatement = methodStatement(whatsOK);
		// Args are the condition, the true branch and an optional else branch. An else binds to
		// the innermost if, because the nested statement checks for it first.
		appendArgs(rslt, bool, trueStatement);
		if (atKeyword("else")) {
			take();
			appendArgs(rslt, methodStatement(whatsOK));
		}
		return rslt;
	}
	
	/**
	 * One-token lookahead. It restores tknPtr, so nothing is consumed.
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
		rslt = makeTPL(whatsOK, take());
		FTPL statement = methodStatement(whatsOK);
		appendArgs(rslt, statement);
		return rslt;
	}

	void mustOp(String op) {
		// End of input gets its own message, not "Expected ...".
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
		// Bit 2 marks contexts where 'continue' is allowed.
		if (0 == (whatsOK & 2L)) {
			syntaxError("Unexpected 'continue'");
		}
		FTPL rslt = makeTPL(whatsOK, take());
		mustOp(";");
		return rslt;
	}

	FTPL processBreak(long whatsOK) {
		// Only bit 0x40 allows 'break'. A switch sets it for its case bodies.
		if (0 == (whatsOK & 0x40L))
			syntaxError("Unexpected 'break'");
		FTPL rslt = makeTPL(whatsOK, take());
		mustOp(";");
		return rslt;
	}

	int getFormalArgs(long whatsOK, boolean buttonArg) {
		int numArgs = 0;
		if (!atOp("("))
			syntaxError("Expected '('");
		take();

		// For a button, the first pass runs even when the next token is ')'. This lets "()" still
		// produce one argument.
		while (!atEnd() && (!atOp(")")|| buttonArg)) {
			FTPL val=null;
			String type = takeIfOp("&") ? "&" : "dcl";
			  
			Token iTok = null;
			if(atIdent()) iTok = take();
			else if (buttonArg) {
				// This synthesized argument is not taken from the input. It gives a button method
				// exactly one argument when none is written.
				iTok = new Token(at(), Token.Type.IDNT, "$ButtonModifiers");
				
			} else syntaxError("expected identifier 1");
				
			
			buttonArg = false;
			if(atOp("[")) {
				mustOp("["); mustOp("]");
				type = "[]";
				// A "[]" argument must be the last one.
				if(!atOp(")")) syntaxError(at(), "Expected ')' after []");
			} else if(takeIfOp(":")) {
				// The default value is parsed with no context bits, whatever the enclosing
				// context.
				val = getRVal(0L, "default Value for "+iTok.gets());
				type = ":";
			}
			

			Storage st = scope.addToTOS(iTok, type, false);
			if(st == null) syntaxError(at(), "Duplicate arg name");
			// Optional arguments keep their default expression and are not counted in numArgs.
			if(st instanceof StorageOptionalArg) {
				((StorageOptionalArg)st).ftpl = val;
			} else numArgs++;
			// A trailing comma before ')' is rejected.
			if (takeIfOp(",") && atOp(")"))
				syntaxError("Comma implied more arguments coming");
		}
		mustOp(")");
		return numArgs;
	}

	long notOK(long whatsOK, long... exclude) {
		long result = whatsOK;
		for (long not : exclude) {
			// Clears each excluded bit, e.g. notOK(0x46, 0x40) gives 0x06.
			result = result & ~ not;
		}

		return result;
	}

	/**
	 * True only for an identifier immediately followed by ';'. Nothing is consumed.
	 */
	boolean atIsolatedIdent() {
		if (!atIdent())
			return false;
		int start = tknPtr;
		take();
		boolean rval = atOp(";");
		tknPtr = start;
		return rval;
	}

	boolean isInvocation(FTPL tpl) {
		if (tpl.src != null && tpl.src.isType(Token.Type.OPR) && tpl.src.s.equals("()"))
			return true;
		return false;
	}

	FTPL processArrayDeclaration(long whatsOK, FTPL ident) {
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

		// Either every dimension has a size or none does. For example, a[3][] is rejected.
		if (dimensions.size() != 0 && dimensions.size() != count) {
			syntaxError("Sorry, dimensions must be sized");
		}
		
		if(atOp("=")) {
			// Initial data is allowed only with unsized dimensions.
			if(dimensions.size() != 0) syntaxError("can't have sized dimensions AND initail data");
			FTPL asgn = makeTPL(whatsOK, take());
			FTPL tmp = collectionImmediate(whatsOK);
			appendArgs(asgn, ident, tmp);
			return asgn;
		}

		if (dimensions.size() != 0) {
			return syntheticAsgn(whatsOK, ident, arrayInitCode(whatsOK, peek, dimensions));
		} else {
			// An unsized array with no initial data is assigned a null constant.
			return assignTo(whatsOK, ident, null);
		}
	}

	FTPL processFunctionDeclaration(long whatsOK, Token identToken, Boolean buttonArg) {
		if (scope.methodExists(identToken))
			syntaxError(identToken, "Method already exists");
		ClassStruct.Method method = scope.addMethod(identToken);
		if(method == null) syntaxError(identToken, "Can't declare method here or method already exists");
		scope.pushScope();
		Token args = at();
		int numArgs = getFormalArgs(whatsOK, buttonArg);
		if(buttonArg && numArgs != 1) syntaxError(args, "Expected 0 or 1 arguments");
		
		// This is replaced once the body is parsed, by whatever popScope returns.
		method.argsPrototype = scope.getTOS();
		if (!atOp("{"))
			syntaxError("Expected '{' to start function body");
		// The body is parsed with only bit 4 set. Bits from the caller are dropped, and nested
		// function declarations are refused.
		FTPL rslt = methodStatement(4L); 
		
		method.bodyTPL = rslt;
		method.argsPrototype = scope.popScope();
		// A declaration yields no runtime code, only a placeholder constant 0.
		return constant(whatsOK, new Token("<methodDeclaration>"), 0);
	}
	
	Token createHiddenFunction(String prefix, Token identToken, FTPL body) {
		// The hidden name is prefix plus name, e.g. "_iso_" + "color" gives "_iso_color".
		identToken = new Token(identToken, prefix+identToken.gets()) ;
		if (scope.methodExists(identToken))
			syntaxError(identToken, "Method already exists");
		ClassStruct.Method method = scope.addMethod(identToken);
		if(method == null) syntaxError(identToken, "Can't declare method here or method already exists");
		// An empty scope is pushed and popped, so the hidden method takes no arguments.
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
		FTPL rslt = makeTPL(whatsOK, take());
		String type = "";
		FTPL element = null;

		while (!atEnd() && !atOp("}")) {
			// A comma with no element before it adds a null element, so {1,,2} has three elements.
			// A single trailing comma adds nothing.
			if (takeIfOp(",")) {
				if (type.equals("structure"))
					syntaxError("expected identifier 3");
				element = constant(whatsOK, null, null);
				appendArgs(rslt, element);
				continue;
			}
			if(atIdent()) {
				int elementTokenPointer = tknPtr;
				Token elementToken = take();  
				if(atOp(":")) {
					element = noDeclareIdent(elementToken);
					if(type.equals("array")) syntaxError("Can't mix tags and no tags in collection immediate");
					type = "structure";
					FTPL asgn = makeTPL(whatsOK, take());
					element = appendArgs(asgn, element, getArithmetic(whatsOK));
					element.addTag("assignment");
					takeIfOp(",");
				} else { // array immediate
					if(type.equals("structure")) syntaxError("Missing ':'");
					// Rewinds to the identifier so it is parsed again as the start of an
					// arithmetic expression.
					tknPtr = elementTokenPointer;
					type = "array";
					element = getArithmetic(whatsOK);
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
		if(type.equals("array")) {
			newsrc =new Token(rslt.src, Token.Type.OPR, "arrayImmediate");
		} else newsrc = new Token(rslt.src, Token.Type.OPR, "structureImmediate");
		rslt.src = newsrc;
		return rslt;
	}

	FTPL syntheticAsgn(long whatsOK, FTPL rslt, FTPL val) {
		FTPL asgn = makeTPL(whatsOK, new Token(Token.Type.OPR, "="));
		FTPL tmp = appendArgs(asgn, rslt, val);
		return tmp;
	}
	
	FTPL syntheticAsgnFinal(long whatsOK, FTPL rslt, FTPL val) {
		FTPL asgn = makeTPL(whatsOK, new Token(Token.Type.OPR, "=Final"));
		FTPL tmp = appendArgs(asgn, rslt, val);
		return tmp;
	}

	FTPL arrayInitCode(long whatsOK, Token peek, ArrayList<FTPL> dimensions) {
		peek = new Token(peek, "[]");
		FTPL asgn = makeTPL(whatsOK, peek);
		for(FTPL dim:dimensions) {
			appendArgs(asgn, dim);
		}
			return asgn;
	}

	FTPL assignTo(long whatsOK, FTPL rslt, Object initialValue) {
		FTPL val = makeTPL(whatsOK, new Token(Token.Type.KEYWORD, "<constant>", initialValue));
		return syntheticAsgn(whatsOK, rslt, val);
	}

	FTPL declareArray(long whatsOK, Token identToken) {
		FTPL ident = makeTPL(whatsOK, identToken);

		// For x[2][3] = v this builds BuildArray(v, 2, 3). Without '=' the first argument is a
		// null constant.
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
		// Returns null without consuming anything when no '{' follows. The caller then parses an
		// expression instead.
		if(!takeIfOp("{")) return null;
		ArrayList<String> options = new ArrayList<String>();
		boolean sawNumber = false;
		boolean sawIdent = false;
		while(!atEnd() && !atOp("}")) {
			if(atIdent()) sawIdent = true;
			else if(atNumber()) sawNumber = true;
			else syntaxError("Expected identifier or number");
			options.add(at().gets());
			// Options must be all identifiers or all numbers. Commas between them are optional.
			if(sawNumber && sawIdent) syntaxError("choices must be all numeric or all idents");
			take();
			takeIfOp(",");
		}
		mustOp("}");
		return constant(whatsOK, null, options);
	}

	FTPL processSelect(long whatsOK) {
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
		// The options expression becomes the body of a hidden "_iso_" method for this parameter.
		createHiddenFunction("_iso_", identToken, optionsTPL);
		if(!atOp(";")) {
			processFunctionDeclaration(whatsOK, identToken, false);
		} else mustOp(";");
		
		((SCSelectParam)st).setClass(scope.getInClass(), new SrcTag(identToken));
		
		
		// Each select parameter is initialized through a synthetic <initSelectParam>(name) call.
		FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<initSelectParam>"));
		appendArgs(invk, noDeclareIdent(identToken));
		return invk;
		
	}
	
	FTPL processString(long whatsOK) {
		take();
		FTPL rslt = constant(whatsOK, null, null);
		if (!atIdent())
			syntaxError("Expected identifier");
		Token identToken = take();
		ensureNoBuiltIns(identToken);
		Storage st = scope.addToParams(identToken, ParamType.STRING, displaySpace);
		if(st == null) syntaxError(identToken, "Parameter already declared");
		((SCStringParam)st).setClass(scope.getInClass(), new SrcTag(identToken));
		
		// After the name comes either ';', or an initializer, or a function declaration followed
		// by an optional initializer.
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
		
		// Without an initializer the result is a null constant.
		return rslt;
	}
	
	
	FTPL processMultiValued(long whatsOK) {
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
		if (BuiltIns.isBuiltIn(tok)) {
			syntaxError(tok, "is a built in variable");
		}
	}

	FTPL processFileName(long whatsOK) {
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

			if (atOp("(")) { // looks like a function
				if (sawNonFunction) {
					syntaxError(identToken,
							"Can't mix function and non-funciton declarations");
				}
				if (0 != (whatsOK & 4L)) {
					syntaxError("Can't define function in function");
				}
				// A function declaration must come first and stand alone in its declaration
				// statement.
				if (rslt.args.size() != 0) {
					syntaxError("Function declarations must be separate");
				}
				// Bit 8 marks places where function declarations are allowed.
				if (0 == (whatsOK & 8L)) {
					syntaxError("Can't have function declaration here");
				}

				return processFunctionDeclaration(whatsOK, identToken, false);
			} else {
				sawNonFunction = true;
				if (atOp("[")) {
					declareIdent(identToken, type, true, false);
					part = declareArray(whatsOK, identToken);
				} else if (atOp("=")) {
					declareIdent(identToken, type, true, false);
					// Rewinds to the identifier so the assignment level parses "name = value" as
					// an ordinary assignment after the name is declared.
					tknPtr = oldTknPtr;
					part = assignLevel.parser.parse(assignLevel, whatsOK);
				} else {
					declareIdent(identToken, type, true, false);
				}
			}
			if (part != null)
				appendArgs(rslt, part);
			if(!atOp(";")) mustOp(","); 
			} while (!atEnd() && (!atOp(";")));
		mustOp(";");
		if (rslt.args.size() == 0) {
			// A declaration list with no initializers produces a placeholder constant 0 instead of
			// an empty block.
			rslt = constant(whatsOK, new Token(rslt.src), 0);
		}
		return rslt;
	}

	EvbeBexEnv.PlotCmd getPlotCmd() {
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
		if (atIdent("lines", "dots", "grid"))
			return take();
		else
			return new Token(at(), Token.Type.KEYWORD, "lines");
	}

	public void showAt(String msg) {
		S.p(msg, "" + at());
	}

	public FTPL checkLegendOrWriteCommand(long whatsOK) {
		boolean isWrite = false;
		EvbeBexEnv.PlotCmd cmd;
		if(atAppKeyword("write")) cmd = EvbeBexEnv.PlotCmd.WRITE;
		else if (atAppKeyword("legend")) cmd = EvbeBexEnv.PlotCmd.LEGEND;
		else return null;
		isWrite = (cmd ==EvbeBexEnv.PlotCmd.WRITE); 
		Token cmdToken = take();
		FTPL invk = syntheticInvoke(whatsOK, new Token(Token.Type.IDNT, "<WriteDataOrLegend>"));
		appendArgs(invk, constant(whatsOK, cmdToken, cmd));
		
		if(atString()) {
			appendArgs(invk, makeTPL(whatsOK, take()));
		} else appendArgs(invk, getRVal(whatsOK, "get format"));
		
		takeIfOp(",");
		
		// At least one value must follow the format.
		if(atEnd() || atOp(";")) syntaxError("Expected more");
		
		while(!atEnd() && !atOp(";")) {
			
			Token startTok = at();
			FTPL val = getRVal(whatsOK, "value to write");
			String expr= val.src.expressionSource;
			appendArgs(invk, val);
			// For write, each value is followed by a constant holding its source text.
			if(isWrite) appendArgs(invk, constant(whatsOK, startTok, expr));
			takeIfOp(",");
			
		}
		
		mustOp(";");
		return invk;
	}

}
