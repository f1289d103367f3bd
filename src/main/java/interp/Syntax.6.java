package interp;

import jalnobex.Complex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import nec2.Task;

public class Syntax {
	
	public static final Token GETINCLASS = new Token(Token.Type.OPR,"<GetInClass>");
	Scope scope;
	int tknPtr=0;
	
	BuiltIns builtIns = BuiltIns.getBuiltIns();
	Task necTask = null;
	
	Wire P2node1 = null;
	Wire P2node2 = null;
    
    FTPL fetchedLength;
    FTPL fetchedUnitsConstant;
    FTPL fetchedTypeConstant;

	
	public int builtInSpace=8;
	FTPL autoInvokeIfOnly(long whatsOK, FTPL idnt) {
		// With an explicit argument list the caller handles the call itself; only a bare name is
		// auto-invoked.
		if (atOp(chooseOpen())) return null;
		// -1 asks whether the built-in can be called with no written arguments. If it cannot, the
		// BuiltIn tag is dropped so the name is treated as an ordinary identifier.
		BuiltIns.BuiltInInstruction bi = builtIns.argCountOK(builtInSpace,idnt.src,-1);
		if (bi==null) {
			idnt.removeTag("BuiltIn");
			return null;
		}
		idnt.addTagWithValue("BuiltIn",bi);
		FTPL invk = makeTPL(whatsOK,new Token(idnt.src,Token.Type.OPR,"()"));
		appendArgs(invk,idnt);
		invk.addTag("SyntaxNotAnLVal");
		if ("Vary".equals(idnt.src.s)) {
			// The extra Vary argument is appended after the callee, so it is not part of any
			// argument-count check.
			appendArgs(invk,constant(whatsOK,null,inDOTS(whatsOK)));
			invk.addTag("<varyOperation>");
		}
		return invk;
	}
	
	FTPL autoInvoke(long whatsOK, FTPL idnt) {
		BuiltIns.BuiltInInstruction bi = builtIns.argCountOK(builtInSpace,idnt.src,-1);
		if (bi==null) syntaxError(idnt.src,"Missing arguments");
		idnt.addTagWithValue("BuiltIn",bi);
		FTPL invk = makeTPL(whatsOK,new Token(idnt.src,Token.Type.OPR,"()"));
		appendArgs(invk,idnt);
		return invk;
	}

	void appendArgumentValues(long whatsOK, FTPL invk) {
		Token open = take();
		Object bi = invk.args.get(0).getTagValue("BuiltIn");
		ArrayList<String> keywords = new ArrayList<String>();
		if (bi!=null) keywords = ((BuiltIns.BuiltInInstruction)bi).keywords;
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
			if (!atOp(chooseClose(open))) mustOp(",");
		}
		mustOp(chooseClose(open));
	}
	
	
	void magicTInvocation(long whatsOK, FTPL invk) {
		// "T" function is a transmission-line
		mustOp("(");
		appendArgs(invk,getRVal(whatsOK, "Terminating Impedance"));
		fetchLengthAndUnits(whatsOK);
		appendArgs(invk,fetchedLength,fetchedUnitsConstant,fetchedTypeConstant);
		appendCharacteristics(whatsOK,invk, ")");
		mustOp(")");
	}
	
	FTPL functionInvocation(long whatsOK, FTPL soFar) {
		FTPL invk = null;
		invk = makeTPL(whatsOK,new Token(soFar.src,Token.Type.OPR,"()"));
		appendArgs(invk, soFar);
		if (soFar.src.s.equals("T")) {
			magicTInvocation(whatsOK, invk);
		} else {
			appendArgumentValues(whatsOK, invk);
		}
		// The built-in argument count is checked before Vary appends its extra argument, so that
		// argument is never counted.
		if (soFar.hasTag("BuiltIn")) fastFailBuiltIn(invk);
		// args[0] is the callee, so arguments start at index 1.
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
	
	void fastFailBuiltIn(FTPL invk) {
		int argCount = invk.args.size()-1;
		Object answer = builtIns.argCountOK(builtInSpace, invk.get(0).src, argCount);
		if (answer==null) {
			syntaxError(invk.get(0).src,"invalid number of args");
		}
		invk.get(0).addTagWithValue("BuiltIn", answer);
	}

	
	int augmentNum=0;
	
	public static final String NEC2WIREPREFIX = "$GW_";
	public static final String NEC2SOURCEPREFIX = "$EX_";
	
	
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
			// The counter gives every overlay its own constructor name, e.g. <augmentation1>,
			// <augmentation2>.
			Token augNameToken = new Token(at(),Token.Type.OPR,"<augmentation"+(++augmentNum)+">");
			FTPL augNameTPL = noDeclareIdent(augNameToken);
			createConstructor(0,augNameToken);
			appendArgs(newOpForAug,augNameTPL,makeTPL(whatsOK,GETINCLASS));
			FTPL overlay = makeTPL(whatsOK,new Token(at(),Token.Type.OPR,"<overlayOp>"));
			// The overlay pairs the anonymous augmentation object with the base object just built.
			appendArgs(overlay,newOpForAug,rslt);
			return overlay;
		}
		return rslt;
	}
	
	void mustEOL(Token start) {
		skipNECWhite();
		if (!takeIfOp("<eol>")) syntaxError(start,"expected end of line");
	}
	
	double mustInteger(Token ifEOL, String msg) {
		skipNECWhite();
		if (atOp("<eol>")) syntaxError(ifEOL, "needed "+msg);
		double tmp = mustNumber(ifEOL,msg);
		// Rejects non-whole values, so 3.5 is an error while 3.0 passes. The token is still not
		// consumed.
		if (tmp!=(int)tmp) {
			syntaxError("must be integer "+msg);
		}
		return tmp;
	}
	
	/**
	 * Returns the current token's value without consuming it; the caller must take() afterwards.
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
	
	FTPL makeWireTarget(long whatsOK, Token mdl, double wt) {
		// For example, wire tag 3 becomes the identifier $GW_3.
		Token tok = new Token(mdl,Token.Type.IDNT,NEC2WIREPREFIX+(int)wt);
		return makeTPL(whatsOK, tok);
	}
	
	FTPL makeSourceTarget(long whatsOK, Token mdl, double sn) {
		Token tok = new Token(mdl,Token.Type.IDNT,NEC2SOURCEPREFIX+(int)sn);
		return makeTPL(whatsOK, tok);
	}

	
	
	class ConstantFTPL extends FTPL {
		double val;
		public ConstantFTPL(Token mdl,double v) {
			// The value is kept both as a Complex in the token and as a plain double.
			super(new Token(mdl,Token.Type.KEYWORD, "<constant>",new Complex(v)));
			val=v;
			addTag("IsAConstant");
		}
	}
	
	FTPL necField(Token ifNone,String what) {
		takeIfOp(",");
		skipNECWhite();
		Token tag = at();
		if (atOp("<eol>")) syntaxError(ifNone, "expected "+what);
		int startPtr=tknPtr;
		// A leading minus is read here. It is folded into a literal number, or rewound so getRVal
		// sees it for identifiers and parenthesised expressions.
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
	
	
	FTPL makeList(Token tag, FTPL... args) {
		FTPL lst = makeTPL(0,new Token(tag,Token.Type.OPR,"arrayImmediate"));
		appendArgs(lst, args);
		return lst;	
	}
	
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
		// Segment numbers run from 1 to the wire's segment count inclusive.
		if (segNum<1 || segCnt<segNum) syntaxError("Bad segment number");
		take();
		// The pair is packed as real = wire tag, imag = segment number.
		return new Complex(wTag,segNum);
	}
	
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
			tag=t;
		}
	}
	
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
		
		public static SavedGW findSavedGW(Double tag) {
			for (SavedGW scn: savedGWs) {
				if (scn.tag.equals(tag)) return scn;
			}
			return null;
		}
	}
	
	
	static LinkedList<SavedGW> savedGWs;

	void skipNECWhite() {
		while (takeIfOp("<necWhite>"));
	}
	
	FTPL processNEC2(long whatsOK) {
		Token nec2tag = take();
		// savedGWs is static, so each deck starts a fresh list and findSavedGW only sees the
		// current deck's wires.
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
			if (atIdent("GS")) {
				if (task.NECDeckXYZScale!=null) {
					syntaxError("only one GS card per circuit element");
				}
				Token tag = take();
				mustConstant(tag,0);
				mustConstant(tag,0);
				Double XYZScale = mustNumber(tag,"Expected scale");
				if (XYZScale!=null) take();
				// If the radius scale is omitted, it is the same as the coordinate scale.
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
				FTPL tpl = makeTPL(whatsOK,new Token(tag,Token.Type.KEYWORD,"NECWire"));
				double wireTag = mustInteger(tag,"tag number");
				if (wireTag<1) syntaxError("wire tag must be >= 1");
				// Wire tags must be unique. tag2segcount is also what later EX and NT cards are
				// checked against.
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
				
				// The NEC radius field is doubled into the diameter the wire call takes.
				FTPL diameter = applyOpr(radiusTok, "*", radius, constant(0,radiusTok,2));
				appendArgs(tpl,constant(0,tag,necTask),xyz1,xyz2,diameter,IsDeckWire);
				
				// Save the operation
				FTPL target = makeWireTarget(whatsOK, tag, wireTag);
				FTPL asgn = syntheticAsgn(whatsOK, target, tpl);
				savedGWs.add(new SavedGW(wireTag,segCount,asgn));
				mustEOL(tag);
				continue;
			}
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
				// Vimag defaults to 0 when the card ends after Vreal.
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
			
			// Any other card is skipped up to the end of its line.
			while (!atEnd() && !atOp("<eol>")) {take();}
		}
		
		if (endToken==null) {
			syntaxError("expected 'ENDNEC'");
		}

		emitGWs(rval,savedGWs);
		
		emitSources(rval,tag2segcount,savedGWs,exes);
		
		rval.addTag("DidAStamp");
		return rval;
	}
	
	
	void emitGWs(FTPL rval, LinkedList<SavedGW> savedGWs) {
		for (SavedGW gw: savedGWs) {
			// Wires named as the first wire of an NT card are never emitted; their segments are
			// redirected to the mapped wire instead.
			if (gw.phantom) continue;
			appendArgs(rval,gw.asgn);
		}
	}
	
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
	
	
	int EXnum=1;
	void emitSources(FTPL rval, HashMap<Double, Double> tag2segcount, LinkedList<SavedGW> savedGWs, LinkedList<EX> exes) {
		EX first=null;
		for (EX ex: exes) {
			// EXnum is a field and is never reset, so source names like $EX_1 stay unique across
			// several decks parsed by this Syntax.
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
				// The first source is never a current source, since first is still null when it is
				// reached.
				ex.isCurrentSource=(first!=null);
			}
			ex.driveFactor=syntheticInvoke(0,"Complex",ex.real,ex.imag);
			
			Double segCnt = tag2segcount.get(ex.wAndS.real());
			if (segCnt<ex.wAndS.imag()) syntaxError(ex.tag,"BAD SEGMENT ON WIRE :"+ex.wAndS.real());
			// Drive point is the centre of the segment as a fraction of the wire: segment 3 of 10
			// gives (3-0.5)/10 = 0.25, passed on below as 25.0.
			double fraction = (ex.wAndS.imag()-0.5)/segCnt;
			FTPL drivenWire = makeWireTarget(0,at(),ex.wAndS.real());
			FTPL target = makeSourceTarget(0,ex.tag,ex.num);
			ex.common = makeWire(ex.tag,NEC2SOURCEPREFIX+ex.num+"_cmn");
			// The first source starts the current chain. Each later one is linked to it through
			// emitControlledSource, and after the loop P2node1 is tied to whatever chain the first
			// source ends with.
			if (first==null) {
				ex.lastCurrentChain=ex.common;
				first = ex;
			} else {
				emitControlledSource(rval, first, ex);
			}
			FTPL drive=makePorts(ex.tag,ex.common,P2node2);
			FTPL tpl = makeTPL(0,new Token(ex.tag,Token.Type.KEYWORD,"NECSource"));
			appendArgs(tpl,constant(0,ex.tag,necTask),
					drive, 
					drivenWire, 
					constant(0,ex.tag,fraction*100.0),
					constant(0,ex.tag,++necPortNum));
			
			FTPL asgn = syntheticAsgn(0, target, tpl);
			appendArgs(rval,asgn);	
		}
		if (first!=null) {
			FTPL tie = tie(first.tag,P2node1,first.lastCurrentChain);
			appendArgs(rval,tie);
		}
			
	}
	
	FTPL makePorts(Token tag, Token a, Token b) {
		FTPL nets = makeTPL(0,new Token(tag,Token.Type.OPR,"arrayImmediate"));
		// Create the basic wires
		Wire wire1 = makeWire(tag, a.gets());
		Wire wire2 = makeWire(tag, b.gets());
		// Both endpoints are registered before the port is added to the task.
		ensureWire(wire1);
		ensureWire(wire2);
		appendArgs(nets,constant(0,tag,a.gets()),constant(0,tag,b.gets()));
		Task task=necFactory(tag);
		task.addPorts(wire1, wire2);
		return nets;
		
	}
	
	/** Called if non-deck wire fcn encountered */
	FTPL processNECWire(long whatsOK) {
		Token tag = take();
		necFactory(tag);
		FTPL rslt = makeTPL(whatsOK,tag);
		mustOp("(");
		FTPL xyz1 = getRVal(0,"first wire endpoint");
		xyz1 = syntheticInvoke(whatsOK,"NECPoint",xyz1);
		mustOp(",");
		FTPL xyz2 = getRVal(0,"second wire endpoint");
		xyz2 = syntheticInvoke(whatsOK,"NECPoint",xyz2);
		// Without a radius argument, the wire gets a constant with a null value.
		FTPL radius = constant(whatsOK,tag,null);
		if (takeIfOp(",")) radius = getRVal(whatsOK, "wire radius");
		mustOp(")");
		appendArgs(rslt,constant(0,tag,necTask),xyz1,xyz2,radius,IsNECWire);
		rslt.addTag("DidAStamp");
		return rslt;
	}
	
	/**
	 * The trailing flag tells the wire call whether it came from a deck GW card (1) or from a
	 * direct call (0).
	 */
	FTPL IsNECWire=constant(0,null,0);
	FTPL IsDeckWire = constant(0,null,1);
	
	int necPortNum=0;

	
}
