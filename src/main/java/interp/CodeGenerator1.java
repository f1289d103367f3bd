/*
 * Translates parsed template trees (FTPL) into executable SetGet nodes created through an ICode
 * factory. The recursive generate(FTPL) checks a node's operator, identifier, constant or keyword
 * kind and hands it to a per-construct method. That method first generates the node's children,
 * then wraps them in an ICode inner-class node. generate(ClassStruct) applies this to a class's
 * initial, final and stamp trees, to each method body and, recursively, to each constructor's
 * class, then moves the class from state 1 to 2.
 */
package interp;

import jalnobex.Complex;

import storage.Storage;

import utilities.S;

/**
 * Build the Interpretable Code (ICode) from the parsed TPLs.
 *
 */
public class CodeGenerator1 {
	/**
	 * Per-generator factory: every node is built as an inner-class instance bound to this ICode
	 * through codeFactory.new.
	 */
	ICode codeFactory;
	static BuiltIns builtIns;
	public CodeGenerator1() {
		codeFactory=new ICode();
	}
	static {
		// Filled once when the class loads and shared by every generator instance.
		builtIns=BuiltIns.getBuiltIns();
	}
	
	/**
	 * Reports through InterpException.error and yields null only if that call returns normally.
	 */
	SetGet error(FTPL tpl,String msg) {
		InterpException.error(tpl,msg);
		return null;
	}
	SetGet identifier(FTPL tpl) {
		// The node keeps only the identifier's source token; no lookup happens here.
		SetGet rslt=codeFactory.new NewDirect(tpl.src);
		return rslt;
	}
	/**
	 * Child 0 is the callee and children 1..n are arguments, so a call tree with three children
	 * yields two argument nodes; arguments are generated before the BuiltIn tag is checked.
	 */
	SetGet generateBuiltInInvocation(FTPL tpl) {
		SetGet[] args=new SetGet[tpl.args.size()-1];
		for (int i=0;i<args.length;i++)
			args[i]=generate(tpl.get(i+1));
		// The callee's "BuiltIn" tag holds the instruction; a null tag is reported as a wrong
		// argument count.
		Object bi=tpl.get(0).getTagValue("BuiltIn");
		if (bi==null)
			throw new InterpException(tpl,"wrong number of args");
		return codeFactory.new BuiltInInvocation(tpl.src,
				(BuiltIns.BuiltInInstruction)bi,args); 
	}
	/**
	 * Child 0 supplies the constructed type's token and is not generated; every later child
	 * becomes a constructor argument.
	 */
	SetGet construct(FTPL tpl) {
		SetGet[] args=new SetGet[tpl.args.size()-1];
		for (int i=0;i<args.length;i++)
			args[i]=generate(tpl.get(i+1));
		return codeFactory.new ConstructInvocation(
				tpl.get(0).src,args);
	}
	/**
	 * Slot 0 of args holds a MethodSelector and slots 1..n the arguments, so f(x) gives [selector,
	 * x].
	 */
	SetGet generateMethodInvocation(FTPL tpl) {
		SetGet[] args=new SetGet[tpl.args.size()];
		Token tag;
		// For a.f(x) the callee is a "." node whose child 0 is the name f and child 1 the receiver
		// a, which is generated; a bare name gets a selector with no receiver.
		if (tpl.get(0).src.s.equals(".")) {
			tag=tpl.get(0).get(0).src;
			args[0]=codeFactory.new MethodSelector(
						tag,
						generate(tpl.get(0).get(1)));
		} else {
			tag=tpl.get(0).src;
			args[0]=codeFactory.new MethodSelector(tag);
		}
		for (int i=1;i<args.length;i++)
			args[i]=generate(tpl.get(i));
		return codeFactory.new MethodInvocation(tpl.src,tag,args);
	}
	
	/**
	 * Varargs helper: returns the array Java builds from the arguments.
	 */
	SetGet[] asArray(SetGet... args) {
		return args;
	}
	SetGet memberSelector(FTPL tpl) {
		// Child 1 is the object expression and child 0 the member name, which stays a token.
		SetGet[] in=asArray(generate(tpl.get(1)));
		Token nameTok=tpl.get(0).src;
		ICode.MemberSelector rslt=codeFactory.new MemberSelector(nameTok,in);
		// Copies the "." token's expressionSource onto the tag that the new selector exposes.
		rslt.getSrcTag().get().expressionSource=
				tpl.src.expressionSource;
		return rslt;
	}
	SetGet operator(FTPL tpl) {
		SetGet rval=null;
		String op=tpl.src.s;
		// A call goes to the built-in path only when its callee carries a "BuiltIn" tag; otherwise
		// it is treated as a method call.
		if (tpl.isOp("()")) {
			if (tpl.get(0).hasTag("BuiltIn")) {
				rval=generateBuiltInInvocation(tpl);
			} else {
				rval=generateMethodInvocation(tpl);
			}
			return rval;
		} else if (".".equals(op)) { 
			rval=memberSelector(tpl);
		}
		else if ("new".equals(op)) {
			rval=construct(tpl);
		} 
		else {
			// Any other operator generates each child as an operand, for example two for a+b, and
			// codeFor picks the node from the operator token.
			SetGet[] args=new SetGet[tpl.args.size()];
			for (int i=0;i<args.length;i++) {
				SetGet tmp=generate(tpl.get(i));
				args[i]=tmp;
			}
			rval=codeFactory.codeFor(tpl.src,args);
			return rval;
		} 
		return rval;	
	}
	SetGet generateArrayMemberSelect(FTPL tpl) {
		// Children are reversed relative to the node's arguments: child 1 is the array expression
		// and child 0 the index.
		SetGet in=generate(tpl.get(1));
		SetGet index=generate(tpl.get(0));
		return codeFactory.new ArrayMemberSelect(tpl.src,index,in);
	}
	SetGet[] generateCompoundCode(FTPL tpl) {
		// Generates each child as a statement in order; a node with no children yields an empty
		// array.
		SetGet[] statements=new SetGet[tpl.args.size()];
		for (int i=0;i<statements.length;i++) {
			statements[i]=generate(tpl.get(i));
		}
		return statements;
	}
	SetGet compoundStatement(FTPL tpl) {
		SetGet[] statements=generateCompoundCode(tpl);
		// The statements are wrapped by the static ICode.executeCompound rather than through the
		// factory instance.
		return ICode.executeCompound(statements);
	}
	SetGet arrayImmediate(FTPL tpl) {
		SetGet[] initCode=new SetGet[tpl.args.size()];
		for (int i=0;i<initCode.length;i++) {
			initCode[i]=generate(tpl.get(i));
		}
		return codeFactory.new ExecuteInitArray(tpl.src,initCode);
	}
	SetGet structureImmediate(FTPL tpl) {
		// Each child is a key/value pair; keys[i] and initCode[i] are parallel, and the key is
		// kept as a raw token.
		SetGet[] initCode=new SetGet[tpl.args.size()];
		Token[] keys=new Token[tpl.args.size()];
		for (int i=0;i<initCode.length;i++) {
			FTPL keyValuePair=tpl.get(i);
			initCode[i]=generate(keyValuePair.get(1));
			keys[i]=keyValuePair.get(0).src;
		}
		return codeFactory.new ExecuteInitDictionary(tpl.src,keys,initCode);
	}
	SetGet generateFor(FTPL tpl) {
		// The five children are fixed in position: frame, init, compare, update, body.
		SetGet frame=generate(tpl.get(0));
		SetGet init=generate(tpl.get(1));
		SetGet compare=generate(tpl.get(2));
		SetGet update=generate(tpl.get(3));
		SetGet statement=generate(tpl.get(4));
		return codeFactory.new ExecuteFor(tpl.src,
				frame,init,compare,update,statement);
	}
	SetGet generatePoint(FTPL tpl) {
		SetGet canvas=generate(tpl.get(0));
		SetGet val=generate(tpl.get(1));
		// Children 2 and 3 are brace lists flattened into arrays instead of single compound nodes.
		SetGet[] saves=generateCompoundCode(tpl.args.get(2));
		SetGet[] statements=generateCompoundCode(tpl.args.get(3));
		return codeFactory.new ExecutePoint(tpl.src,
				canvas,val,saves,statements);
	}
	SetGet generateCircuitWith(FTPL tpl) {
		SetGet[] saves=generateCompoundCode(tpl.args.get(0));
		SetGet[] statements=generateCompoundCode(tpl.args.get(1));
		return codeFactory.new ExecuteInCircuitWith(tpl.src,saves,statements);
	}
	SetGet generateNelderMead(FTPL tpl) {
		SetGet frame=generate(tpl.args.get(0));
		// Same layout as DifferentialEvolution: frame, options list, saves list, body statement.
		SetGet[] options=generateCompoundCode(tpl.args.get(1));
		SetGet[] saves=generateCompoundCode(tpl.args.get(2));
		SetGet statement=generate(tpl.args.get(3));
		return codeFactory.new ExecuteNelderMead(tpl.src,
				frame,options,saves,statement);
	}
	SetGet generateOnChange(FTPL tpl) {
		SetGet stmt=generate(tpl.args.get(0));
		// Child 0 is the watched statement; the remaining children become args, shifted down by
		// one.
		SetGet[] args=new SetGet[tpl.args.size()-1];
		for (int ptr=1;ptr<tpl.args.size();ptr++) 
			args[ptr-1]=generate(tpl.args.get(ptr));
		return codeFactory.new ExecuteOnChange(tpl.src,stmt,args);
	}
	SetGet generateDifferentialEvolution(FTPL tpl) {
		SetGet frame=generate(tpl.args.get(0));
		SetGet[] options=generateCompoundCode(tpl.args.get(1));
		SetGet[] saves=generateCompoundCode(tpl.args.get(2));
		SetGet statement=generate(tpl.args.get(3));
		return codeFactory.new ExecuteDifferentialEvolution(tpl.src,
				frame,options,saves,statement);
	}	
	SetGet generateTryCatch(FTPL tpl) {
		SetGet[] saves=generateCompoundCode(tpl.args.get(0));
		SetGet statement=generate(tpl.get(1));
		SetGet finalStatement = null;
		// Children are: saves list, body, then groups of four (type, frame, identifier, handler),
		// then an optional finally. Size 6 gives one catch and no finally; size 7 gives one catch
		// plus finally at child 6.
		int numCatch = (tpl.args.size() - 2)/4;
		SetGet[][] catchers = new SetGet[numCatch][4];
		int i = 2;
		// The loop stops before the last child so that a trailing finally is not read as a group
		// start; (i-1)/4 maps i=2 to slot 0 and i=6 to slot 1.
		for(; i<tpl.args.size() - 1; i+=4){
			SetGet type = generate(tpl.get(i));
			SetGet frame = generate(tpl.get(i+1));
			SetGet ident = generate(tpl.get(i+2));
			SetGet catcher = generate(tpl.get(i+3));
			catchers[(i-1)/4] = new SetGet[] {type,frame,ident,catcher};
		}
		if(i < tpl.args.size()){
			finalStatement = generate(tpl.args.get(i));
		}
		return codeFactory.new ExecuteTryCatch(tpl.src,
				saves,statement,catchers,finalStatement);
	}
	SetGet generateCase(FTPL tpl) {
		SetGet val=generate(tpl.get(0));
		// Only the case value is generated; the switch generator places the case marker in the
		// same flat array as the statements.
		return codeFactory.new CaseStatement(val);
	}
	SetGet generateForEach(FTPL tpl) {
		SetGet frame=generate(tpl.get(0));
		// Children 1 and 2 are lists, so each element is generated separately.
		SetGet[] scn=generateAll(tpl.get(1));
		SetGet[] lst=generateAll(tpl.get(2));
		SetGet statement=generate(tpl.get(3));
		return codeFactory.new ExecuteForEach(tpl.src,frame,scn,lst,statement);
	}
	SetGet generateAt(FTPL tpl) { 
		SetGet first=generate(tpl.get(0));
		SetGet second=generate(tpl.get(1));
		SetGet statement=generate(tpl.get(2));
		return codeFactory.new ExecuteAt(tpl.src,first,second,statement);
	}
	SetGet generateOnce(FTPL tpl) { 
		SetGet statement=generate(tpl.get(0));
		return codeFactory.new ExecuteOnce(tpl.src,statement);
	}
	SetGet generateSwitch(FTPL tpl) { 
		// Each child, including case and default markers, becomes one element, keeping source
		// order.
		SetGet[] setGets=new SetGet[tpl.args.size()];
		for (int i=0;i<tpl.args.size();i++) {
			setGets[i]=generate(tpl.get(i));
		}
		return codeFactory.new ExecuteSwitch(tpl.src,setGets);
	}
	SetGet generateIf(FTPL tpl) {
		SetGet compare=generate(tpl.get(0));
		SetGet onTrue=generate(tpl.get(1));
		SetGet onFalse=null; 
		// A null child 2 means there is no else branch, and onFalse stays null.
		if (tpl.get(2)!=null)
			onFalse=generate(tpl.get(2));
		return codeFactory.new ExecuteIf(tpl.src,compare,onTrue,onFalse);
	}
	SetGet generateReturn(FTPL tpl) {
		SetGet tmp=null;
		// A bare return passes a null value node.
		if (tpl.get(0)!=null)
			tmp=generate(tpl.get(0));
		tmp=codeFactory.new ReturnClass(tpl,tmp);
		return tmp;
	}
	SetGet generateBreak(FTPL tpl) {
		SetGet tmp=null;
		if (tpl.get(0)!=null)
			tmp=generate(tpl.get(0));
		tmp=codeFactory.new BreakClass(tpl);
		return tmp;
	}
	SetGet generateContinue(FTPL tpl) {
		SetGet tmp=null;
		if (tpl.get(0)!=null)
			tmp=generate(tpl.get(0));
		tmp=codeFactory.new ContinueClass(tpl);
		return tmp;
	}
	SetGet generateThrow(FTPL tpl) {
		SetGet type=null;
		SetGet val=null;
		// Type and value are each optional; an absent child leaves its node null.
		if (tpl.get(0)!=null)
			type=generate(tpl.get(0));
		if (tpl.get(1)!=null)
			val=generate(tpl.get(1));
		SetGet rslt=codeFactory.new ThrowClass(tpl,type,val);
		return rslt;
	}
	SetGet generateInitArrayDimensions(FTPL tpl) {
		// Builds one node per dimension expression, in order.
		SetGet[] dims=new SetGet[tpl.args.size()];
		for (int i=0;i<dims.length;i++)
			dims[i]=generate(tpl.get(i));
		return codeFactory.generateInitArrayDimensions(tpl.src,dims);
	}
	/**
	 * Generates each direct argument of the node in order; an empty node gives an empty array.
	 */
	SetGet[] generateAll(FTPL tpl) {
		SetGet[] rval=new SetGet[tpl.args.size()];
		for (int i=0;i<tpl.args.size();i++)
			rval[i]=generate(tpl.args.get(i));
		return rval;
	}
    SetGet generate(FTPL tpl) {
		// The specific operators arrayImmediate, structureImmediate, "{", "[]" and "[" are tested
		// before the general isOp() branch, so they reach their own generators instead of
		// operator().
		if (tpl.isOp("arrayImmediate"))
			return arrayImmediate(tpl);
		else if (tpl.isOp("structureImmediate"))
			return structureImmediate(tpl);
		else if (tpl.isOp("{")) 
			return compoundStatement(tpl);
		else if (tpl.isOp("[]"))
			return generateInitArrayDimensions(tpl);
		else if (tpl.isOp("["))
			return generateArrayMemberSelect(tpl);
		else if (tpl.isOp()) 
			return operator(tpl);
		else if (tpl.isIdent())
			return identifier(tpl);
		else if (tpl.isConstant()) 
			return codeFactory.codeFor(tpl.src);
        else if (tpl.isKeyword("if"))
			return generateIf(tpl);
		else if (tpl.isKeyword("once"))
			return generateOnce(tpl);
		else if (tpl.isKeyword("for"))
			return generateFor(tpl);
		else if (tpl.isKeyword("try"))
			return generateTryCatch(tpl);
		else if(tpl.isKeyword("Point"))
			return generatePoint(tpl);
		else if(tpl.isKeyword("InCircuitWith"))
			return generateCircuitWith(tpl);
		else if(tpl.isKeyword("NelderMead"))
			return generateNelderMead(tpl);
		else if(tpl.isKeyword("DifferentialEvolution"))
			return generateDifferentialEvolution(tpl);
		else if (tpl.isKeyword("forEach"))
			return generateForEach(tpl);	
		else if (tpl.isKeyword("at"))
			return generateAt(tpl);	
		else if (tpl.isKeyword("case"))
			return generateCase(tpl);	
		else if (tpl.isKeyword("default"))
			return codeFactory.new DefaultStatement();	
		else if (tpl.isKeyword("break"))
			return generateBreak(tpl);
		else if (tpl.isKeyword("continue"))
			return generateContinue(tpl);		
		else if (tpl.isKeyword("return"))
			return generateReturn(tpl);
		else if (tpl.isKeyword("switch"))
			return generateSwitch(tpl);			
		else if (tpl.isKeyword("throw"))
			return generateThrow(tpl);							
        else if (tpl.isKeyword("NECWire"))
			return generateNECWire(tpl);
        else if (tpl.isKeyword("NECSource"))
			return generateNECSource(tpl);
        else if (tpl.isKeyword("OnChange"))
			return generateOnChange(tpl);
        else if (tpl.isKeyword("<constant>")) {
        	// The constant's value was converted in advance on its token; Complex and Double
        	// become numeric constants, and any other value becomes a non-numeric constant.
        	if (tpl.src.converted instanceof Complex) 
        		return codeFactory.new ConstantNumber(tpl.src,tpl.src.converted);
        	else if (tpl.src.converted instanceof Double) 
        		return codeFactory.new ConstantNumber(tpl.src,tpl.src.converted);
        	else
        		return codeFactory.new ConstantNoNumber(tpl.src,tpl.src.converted);
        }
		// Any node kind not matched above is logged and then aborts generation with a
		// RuntimeException.
		S.e("UNRECOGNIZED TPL",tpl);
		throw(new RuntimeException("UNRECOGNIZED TPL TO GENERATE:"+tpl));
	}
    
    public SetGet generateNECWire(FTPL tpl) {
    	// ptr advances by one per read, taking the five children in a fixed order.
    	int ptr=0;
    	SetGet necTask=generate(tpl.args.get(ptr++));
      SetGet xyz1=generate(tpl.args.get(ptr++));
      SetGet xyz2=generate(tpl.args.get(ptr++));
      SetGet radius=generate(tpl.args.get(ptr++));
      SetGet wireType=generate(tpl.args.get(ptr++));
      return codeFactory.new NECWire(tpl.src,necTask,xyz1,xyz2,radius,wireType);
    }
    public SetGet generateNECSource(FTPL tpl) {
    	int ptr=0;
    	// Same fixed five-child order: task, port, wire, location, port number.
    	SetGet necTask=generate(tpl.args.get(ptr++));
      SetGet port=generate(tpl.args.get(ptr++));
      SetGet wire=generate(tpl.args.get(ptr++));
      SetGet loc=generate(tpl.args.get(ptr++));
      SetGet portNumber=generate(tpl.args.get(ptr++));
      return codeFactory.new NECSource(tpl.src,necTask,port,wire,loc,portNumber);
    }
    static S myS=new S();
	// class state 1: symbols built ("hassymbols"); 2: code generated
	public void generate(ClassStruct cls) {
		// A wrong state is only reported; generation still continues.
		if (cls.state!=1) {
			S.e("CodeGenerate1: class is not in 'hassymbols' state:",
					cls.state, cls);
		}
		if (cls.initialTPLs!=null) 
			cls.initialCode=generate(cls.initialTPLs);
		if (cls.finalTPLs!=null)
			cls.finalCode=generate(cls.finalTPLs);
		if (cls.stampTPLs!=null)
			cls.stampCode=generate(cls.stampTPLs);
		for (Storage method:cls.methods) {
			SetGet code=generate(((ClassStruct.Method)method).bodyTPL);
			// The generated body is stored into the method slot with a null owner argument.
			method.set(null,code);
		}
		for (Storage scn:cls.constructors) {
			ClassStruct.Constructor cons=(ClassStruct.Constructor)scn;
        	// Each constructor slot holds its own ClassStruct; forcing state 1 lets the recursive
        	// call pass the state check.
        	ClassStruct c=(ClassStruct)cons.get(null);
        	c.state=1;
			generate(c);
		}
		// Set only after all parts and constructor classes have been generated.
		cls.state=2;
	}
}
