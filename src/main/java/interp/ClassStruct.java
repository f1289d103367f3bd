package interp;

import jalnobex.Complex;

import components.ComponentBase;

import java.util.ArrayList;

import obveDex.Netlist2;

import nec2.Task;

import storage.Memory;
import storage.Storage;
import storage.StorageIndirect;
import storage.StorageOptionalArg;
import storage.StorageVarArgs;

import misaNex.ABCD;

import utilities.S;

/**
 * Class based on interp's Extensible Dictionary. Members are Storage
 * objects.
 */
public class ClassStruct extends Dictionary{
	ClassStruct thisClassStruct = this;
	ClassStruct superClass = null;
	public Token dclTok;
	public static final int FRESH = 0;
	public static final int HASSYMBOLS = 1;
	public static final int GENERATEDONE = 2; // code gotten, executed
	public static final int INITIALIZED = 4; // initials initialized
	public int state = FRESH;
	public Object presentValue;
	
	public boolean  usedGenerator;

	Dictionary constructors = new Dictionary();
	
	public int numArgs = 0;
	ClassStruct builtFromPrototype = this;
	
	public FTPL  stampTPLs;
	public SetGet stampCode;
	
	// FinalTPLs is the final compiled code TPL, to be code generated
	//
	public FTPL  finalTPLs;
	public SetGet    finalCode; // POINTER TO FINAL CODE FOR COMPONENTS STAMP
	
	// InitialTPLs is the initial compiled code TPL, to be code generated
	//
	public FTPL  initialTPLs;
	SetGet initialCode = null;

	// Dictionary of prototype parameters.
	//
	public Dictionary declaredParameters = new Dictionary();
	
	Dictionary methods = new Dictionary();
	
	static class ImpliedMethod {
		Token tok;
		int numArgs;
		public ImpliedMethod(Token t, int n) {
			tok = t;
			numArgs = n;
		}
	}
	
	ArrayList<ImpliedMethod> impliedMethods = new ArrayList<ImpliedMethod>();
	
	// Implementation members can be looked up, but they don't
	// 	show up as members of this class.
	//
	Dictionary  hiddenMembers = new Dictionary();

	public ComponentBase componentBase = null;
	
	public ClassStruct(){
		dclTok = null;
		down = null;
	}
	
	public ClassStruct(Token n, ClassStruct within){
		dclTok = n;
		down = within;
	}
	
	public String toString(){
		Storage st = methods.get("toString");
		if(st!=null){
			Method mthd = (Method) st;
			// A user-defined toString method overrides the default dump and is called with no
			// arguments.
			Object rval = mthd.invoke(null, new Environment(), new SetGet[1]);
			return "" + rval;
		}
		String rval = "";
		if(dclTok!=null){
			rval = dclTok.s;
		}
		if(constructors!=null && constructors.size()>0){
			rval += "\n   constructors:";
			for(Storage scn : constructors){
				rval += " "+scn.getSrcTag().get().s;
			}
		}
		if(methods!=null && methods.size()>0){
			rval += "\n   methods:";
			for(Storage scn : methods){
				rval += " "+scn.getSrcTag().get().s;
			}
		}
		rval += namesAndValues("\n   members:", this);
		rval = "{" + rval + "\n   }\n";
		return rval;
	}
	
	
	String namesAndValues(String tag, Dictionary d) {
		String rval = "";
		if(d==null) return rval;
		for(Storage scn : d){
			String key = scn.getKey();
			// Keys starting with "__" are omitted entirely; those with a single "_" show only
			// their name, not their value.
			if(key.startsWith("__")) continue; // hide stuff
			if(key.startsWith("_")){
				rval += tag+"<"+scn.getKey()+">";
			} else {
				Environment tmpE = new Environment(this);
				String tmp = ICode.stringify(tmpE, scn);
				rval += tag+" "+scn.getKey()+":"+tmp;
			}
			// After the first entry the tag becomes a comma, so only the first entry carries the
			// heading.
			tag = ",";
		}
		return rval;
	}

	public void addConstructor(ClassStruct cls) {
		Constructor tmp = new Constructor(cls.dclTok);
		tmp.set(null, cls);
		constructors.add(tmp);
	}

	public void cloneConstructor(Storage c) {
		addConstructor((ClassStruct) c.get(null));
	}
	
	class Constructor extends Memory {
		
		public Constructor(Token n) {
			super(n, null);
		}

		public Constructor(Memory construct) {
			super(construct.getSrcTag().get(), construct.get(null));
		}
		
		/**
		 * Builds an instance from the prototype: methods, constructors and members are copied,
		 * then the values fill members positionally from index 0, and extras beyond the member
		 * count are reported as errors.
		 */
		public ClassStruct construct(ClassStruct superClass, Object[] values){
			ClassStruct prototype = (ClassStruct) get(null);
			ClassStruct rval = new ClassStruct(prototype.dclTok, thisClassStruct);
			rval.superClass = superClass;
			rval.builtFromPrototype = prototype;
			rval.initialCode = prototype.initialCode;
			rval.finalCode = prototype.finalCode;
			for(Storage method : prototype.methods){
				rval.cloneMethod(method);
			}
			for(Storage construct : prototype.constructors){
				rval.cloneConstructor(construct);
			}
			for(Storage lcl : prototype){
				rval.add(new Memory(lcl));
			}
			for(int i = 0; i<values.length; i++){
				if(i < rval.size()){
					rval.get(i).set(null, values[i]);
				} else {
					ICode.error(prototype.dclTok, "Too many initailizers");
				}
			}
			// The enclosing class becomes the lookup parent, so unresolved names and methods fall
			// back to the enclosing class.
			rval.down = thisClassStruct;
			Environment env = new Environment(rval);
			// Initial code takes precedence; final code runs only when no initial code exists,
			// matching initialize().
			if(rval.initialCode!=null){
				rval.initialCode.get(env);
			} else {
				if(rval.finalCode!=null){
					rval.finalCode.get(env);
				}
			}
			return rval;
		}
		
		public String toString() {
			return "Constructor for:"+ClassStruct.this.dclTok.s;
		}
	}

	public static boolean amStamping = false;
	/**
	 * amStamping is a static flag shared by all classes; the finally resets it even when the stamp
	 * code throws.
	 */
	void stamp(Environment env){
		try {
			if(stampCode!=null){
				amStamping = true;
				stampCode.get(env);
			}
		} finally {
			amStamping = false;
		}
	}
	
	
	/*
	 * If this is a component base prototype, stamp, then Finalize
	 */
	public ClassStruct initialize(){
		// Code is generated at most once; a class already at GENERATEDONE or INITIALIZED reuses
		// its existing code.
		if(!(state == GENERATEDONE ||
			 state == INITIALIZED)
		) {
			CodeGenerator1 generator = new CodeGenerator1();
			generator.generate(this);
		}

		Environment env = new Environment(this);
		if(initialCode!=null){
			initialCode.get(env);
		} else {
			// Without initial code, a stamping class runs the stamp before the final code so the
			// final code sees the stamped netlist.
			if(stampCode!=null){
				stamp(env);
				if(finalCode!=null){
					finalCode.get(env);
				}
			} else {
				if(finalCode!=null){
					finalCode.get(env);
				}
			}
		}
		state = INITIALIZED;
		return this;
	}

	Storage storageFactory = new Memory(null);
	public Method addMethod(Token nameTok){
		Method rval = new Method(nameTok);
		methods.add(rval);
		return rval;
	}
	
	public void cloneMethod(Storage m) {
		Method newM = addMethod(m.getSrcTag().get());
		Method from = (Method) m;
		newM.argsPrototype = from.argsPrototype;
		// not all methods hve compiled bodies
		newM.bodyTPL = null;
		newM.set(null, m.get(null));
		newM.inClass  = thisClassStruct;
	}

	public Object invokeIfExists(String name, Object ...args) {
		// look here, then in the enclosing classes, for the method
		Object rval = null;
		Storage st = methods.get(name);
		ArrayList<SetGet> fargs = 
				new ArrayList<SetGet>();
		// Slot 0 holds the method name, matching the layout invoke() expects where real arguments
		// start at index 1.
		fargs.add(new Memory("<methodName>", name));
		for(Object arg : args){
			fargs.add(new Memory("<farg>", arg));
		}
		SetGet [] setGets = fargs.toArray(new SetGet[1]);
		if(st!=null){
			Method mthd = (Method) st;
			rval = mthd.invoke(null, new Environment(), setGets);
		} else {
			// Not found here: the search continues in the enclosing class, returning null once the
			// chain ends.
			Object obj = down;
			if(obj instanceof ClassStruct){
				return ((ClassStruct)obj).invokeIfExists(name, args);
			}
		}
		return rval;
	}

	/**
	 *  InternalMethod allows us to build new methods that correspond to
	 *  internal code. They can be invoked like normal Java methods, and 
	 *  they can return anything.
	 */
	public interface InternalFunction {
		public Object eval(Environment env, SetGet [] args);
	}
	class InternalMethod extends Method {
		ClassStruct inClass;
		InternalFunction func;
		public InternalMethod(ClassStruct in, String name, InternalFunction f) {
			super(new Token(name));
			inClass = in;
			func = f;
		}
		/**
		 * -1 marks an internal method whose argument count is not checked here.
		 */
		public int numArgs() {return -1;}
		public Object invoke(ICode.MethodInvocation invk, Environment e, SetGet[] all) {
			return func.eval(e, all);
		}
	}
	
	public InternalMethod addInternalMethod(String name, InternalFunction f) {
		InternalMethod im = new InternalMethod(this, name, f);
		methods.add(im);
		return im;
	}
	
	class Method extends Memory {
		public Dictionary argsPrototype;
		public FTPL bodyTPL;
		public ClassStruct inClass;
		
		public Dictionary fast = null;
		Boolean canFast = false;
		
		public Method(Token s) {
			super(s, null);
			inClass = thisClassStruct;
		}
		
		public Method(Method m) {
			super(m.getSrcTag().get(), m.get(null));
			inClass = thisClassStruct;
		}

		/**
		 *  Is the number of args given OK for this method
		 */
		public Boolean argCountOK(int num){
			// Returns null rather than false when no prototype exists, so callers must handle a
			// null result before unboxing.
			if(argsPrototype==null) return null;
			// Varargs accepts any remaining count and optional slots consume one argument if any
			// remain; each other slot needs one argument. Example: (a, optional b) accepts 1 or 2 arguments.
			for(Storage st : argsPrototype) {
				if(st instanceof StorageVarArgs) return true;
				if(st instanceof StorageOptionalArg) {
					if(num > 0) num--;
					continue;
				}
				if(num == 0) return false;
				num--;
			}
			if(num==0) return true;
			return false;
		}

		public Object invoke(ICode.MethodInvocation invk, Environment e, SetGet [] all) {
			Dictionary values = null;
			// The fast path reuses one cached argument frame per method; taking it under the lock
			// and nulling it means a concurrent or recursive call finds null and clones the
			// prototype instead of sharing the frame.
			if(canFast) {
				synchronized(canFast) {
					values = fast;
					fast = null;
				}
				if(values==null) {
					values = argsPrototype.clone();
				}
				// all[0] carries the method name, so the actual argument count is all.length-1 and
				// must match the prototype exactly here, since the fast path never holds optional
				// or variable arguments.
				if((all.length-1) != values.size()) {
					InterpException.report(invk, "Wrong number of args... expected " +
							values.size());
					throw new InterpException(getSrcTag(), "Wrong number of args");
				}
				for(int i = 1; i<all.length; i++) {
					values.get(i-1).set(e, all[i].get(e));
				}
			} else {
				// the inline arguments cannot be recycled
				values = buildFrame(invk, e, all);
			}
			Environment newE = new Environment(inClass);
			newE.push(values);
			Object rval = null;
			Object val = get(null);
			if(val==null) {
				rval = "THIS METHOD HAS NOT YET BEEN COMPILED";
			} else {
				rval = ((SetGet)val).get(newE);
				if(rval instanceof ICode.ReturnClass){
					rval = ((ICode.ReturnClass)rval).returned;
				}
			}
			// The frame is parked for reuse only while canFast holds; a frame built with varargs
			// or by-reference slots is never cached.
			synchronized(canFast) {
				if(canFast) {
					fast = values;
				}
			}
			return rval;
		}

		Dictionary buildFrame(ICode.MethodInvocation invk, Environment e, SetGet [] all) {
			if(!argCountOK(all.length -1)) {
				InterpException.report(invk, "Wrong number of args... expected " +
						argsPrototype.size());
				throw new InterpException(getSrcTag(), "Wrong number of args");
			}
			boolean cantFast = false;
			Dictionary values  = new Dictionary();
			AnArray varArgs = null;
			int i = 1;
			for(Storage arg : argsPrototype){
				if(arg instanceof StorageOptionalArg) cantFast = true;
				if(arg instanceof StorageVarArgs) {
					cantFast = true;
					varArgs = new AnArray();
					Storage varArgsStorage = new Memory(arg.getSrcTag().get(), varArgs);
					values.add(varArgsStorage);
					while(i<all.length){
						Object val = all[i++].get(e);
						Storage value = new Memory(arg.getSrcTag().get(), val);
						varArgs.add(value);
					}
				}
				// Stops at the first slot with no actual argument, so trailing optional parameters
				// get no storage in the frame.
				if(i >= all.length) break;
				boolean byReference = arg instanceof StorageIndirect;
				if(byReference){
					// A by-reference parameter needs an address-of actual argument.
					//
					cantFast = true;
					SetGet target = all[i++];
					// A by-reference parameter binds to the address of the caller's storage, so
					// writes through it update the caller's variable.
					if(target instanceof ICode.AddrOf){
						Storage ptr = (Storage)((ICode.AddrOf)target).addrOf(e, false);

						StorageIndirect ind = 
								new StorageIndirect(
										arg.getSrcTag().get(), 
										ptr);
						values.add(ind);
					} else {
						InterpException.error(
								getSrcTag(), 
								"Illegal value for call by reference");
					}
				} else {
					Object val = all[i++].get(e);
					Storage value = 
							new Memory(arg.getSrcTag().get(), val);
					values.add(value);
				}
			}
			// Set after the first call that builds a frame, so later calls take the fast path only
			// if this signature had no varargs, optional or by-reference parameter.
			canFast = !cantFast;
			return values;
		}
		public int numArgs() {
			if(argsPrototype==null) return 0;
			return argsPrototype.size();
		}
		public String toString(){
			return "Method:"+getSrcTag().get().s;
		}
	}

	public void requireMethod(Token nameTok, int num) {
		impliedMethods.add(new ImpliedMethod(nameTok, num));
	}
	
	public Method findMethod(Token nameTok) {
		// Walks outward through enclosing classes; the nearest definition wins.
		for(ClassStruct cls = this; cls != null; cls = (ClassStruct) cls.down){
			Storage m = cls.methods.get(nameTok.s);
			if(m!=null) return (Method) m;
		}
		return null;
	}

	public Constructor findConstructor(Token nameTok) {
		for(ClassStruct cls = this; cls != null; cls = (ClassStruct) cls.down){
			Storage m = cls.constructors.get(nameTok.s);
			if(m!=null) return (Constructor) m;
		}
		return null;
	}
	
	
	/**
	 * Find saught in this or its parents
	 */
	public Storage findStorageInHierarchy(String key) {
		for(Dictionary d = this;d!=null; d = d.down){
			Storage st = d.get(key);
			if(st!=null) return st;
		}
		return null;
	}
	
	/**
	 * Seek key in the given dictionaries, in order.
	 */
	public Storage seekStorage(String key, Dictionary ...in){
		for(Dictionary d : in){
			if(d!=null){
				Storage st = d.get(key);
				if(st!=null) return st;
			}
		}
		return null;
	}
	
	/**
	 * Find key in this class's members or its hidden members
	 */
	public Storage findStorageInClass(String key) {
		return seekStorage(key, this, hiddenMembers);
	}
	
	/* -----------------------------------------------------------------
	 * ABC methods
	 * ----------------------------------------------------------------- 
*/
	/**
	 * Generate the symbolic ABCD parameters for this device.
	 */
	public ABCD generateABCD(){
		// Returns an empty ABCD when there is no netlist or no stamp code, instead of failing.
		Storage tmp = get(Syntax.NETLISTNAME);
		if(tmp==null) return new ABCD();
		if(stampCode==null) return new ABCD();
		Environment env = new Environment(this);
		stamp(env);
		Netlist2 netlist = (Netlist2) tmp.get(null);
		return netlist.getABCD();
	}
	/* -----------------------------------------------------------------
	 * Source and complextor methods
	 * ----------------------------------------------------------------- 
*/
	/**
	 * Apply voltages to the netlist and NecBlock
	 */
	public void applyV(final Complex v, final Complex v2){
		Storage st = get(Syntax.NETLISTNAME);
		if(st!=null){
			Object val = st.get(null);
			if(val instanceof Netlist2){
				((Netlist2)val).applyV(v,v2);
			} else {
				S.p("Value isn't netlist:"+val);
			}
			st = get(Syntax.NECBLOCK);
			if(st!=null){
				val = st.get(null);
				if(val instanceof Task){
					Task task = (Task) val;
					// Voltages are applied to the NEC task only when every link in the parameter
					// chain has the expected type; any mismatch silently skips it.
					Object obj = get(Syntax.NECBLOCKYPARAMS);
					if(obj instanceof Storage){
						obj = ((Storage)obj).get(null);
						if(obj instanceof Dictionary){
							obj = ((Dictionary)obj).get("voltages");
							if(obj instanceof Storage){
								obj = ((Storage)obj).get(null);
								if(obj instanceof AnArray){
									task.applyV(this, (AnArray)obj);
								}
							}
						}
					}
				}
			}
		} else {
			S.p("NO NETLIST");
		}
	}

	
	/**
	 * Execute the final code and report its result.
	 */
	public Object executeFinals(){
		// Running finals before initialization is reported but not prevented.
		if(state!=INITIALIZED){
			S.e("finalizing un INITIALIZED class:"+this);
		}
		Environment env = new Environment(this);
		Object rval = null;
		try {
			if(finalCode!=null){
				rval = finalCode.get(env);
			}
			reportFinal.report(rval);
		} catch (ICode.ThrowInstruction ex) {
			ICode.processThrowInstruction(ex);
		}
		return rval;
	}

	public interface ReportFinal {
		public void report(Object value);
	}
	
	/**
	 * Set jam into d under name.
	 */
	public boolean jamOrCreate(Dictionary d, String name, Object val, boolean alloc){
		Storage st = d.get(name);
		if(st==null){
			// With alloc false a missing name is left absent and false is returned.
			if(!alloc) return false;
			d.add(new Memory(new Token(name), val));
		} else {
			st.jam(val);
		}
		return true;
	}
	
	/**
	 * Set jam into d under name.
	 */
	public void jam(String name, Object val){
		// Update the hidden vars if one exists there
		if(!jamOrCreate(hiddenMembers, name, val, false)){
			jamOrCreate(this, name, val, true);
		}
	}
	

	public ReportFinal reportFinal = new ReportFinal(){
		@Override
		public void report(Object value) {
			;
		}
	};
	
	/**
	 * Add the hidden implementations to the class. The class will return
	 * these when looked up, but won't show them on a dump.
	 */
	public void addHidden(Dictionary d) {
		for(Storage st : d){
			addHidden(st);
		}
	}
	
	public void addHidden(Storage st) {
		hiddenMembers.add(st);
	}	
	
	/**
	 * Get the method names of this class
	 */
	public ArrayList<String> getMethodNames() {
		ArrayList<String> methodNames = new ArrayList<String>();
		for(Storage method : methods){
			methodNames.add(method.getKey());
		}
		return methodNames;
	}

	
}
