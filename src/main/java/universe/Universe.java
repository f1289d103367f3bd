package universe;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.ScreenImage;

import analyze.AnalyzeEnv;
import analyze.Driver;

import components.ComponentBase;

import interfaces.Holder;

import interp.BuiltIns;
import interp.ClassStruct;
import interp.CodeGenerator1;
import interp.Compilable;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.InterpException;
import interp.SrcTag;
import interp.Syntax;
import interp.Token;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import lists.ParamList;
import lists.WeakList;

import parameters.ButtonWorker;
import parameters.DisplaySpace;
import parameters.SCParamCallBack;

import params.Extended;
import params.PList;
import params.ParamType;
import params.SCButtonParam;
import params.SCComputedSweepParam;
import params.SCFileNameParam;
import params.SCFileSweepParam;
import params.SCMultiParam;
import params.SCParam;
import params.SCParamList;
import params.SCProgParam;
import params.SCSelectParam;
import params.SCSimpleParam;
import params.SCStringParam;
import params.SCTextParam;

import evsaZa.LowPass;

import spreadSheet.SpreadSheetDialog;

import storage.Memory;
import storage.Storage;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.WarningFrame;

/**
 * Implements a simulation universe. This takes care of running the build-compile-run of
 * schematic-based simulation.
 * Besides calling this directly, it can be called from the Driver. 
 */
public abstract class Universe extends Thread {
	
	/** Holds the value returned by func() once the thread has run. */
	public Object result;
	
	static ConcurrentLinkedQueue<Universe> universes = new ConcurrentLinkedQueue<Universe>();
	
	Complex MHz = new Complex(10L);
    Complex Zo = Complex.FIFTY;

	static ArrayList<String> missingRunnables = new ArrayList<String>();
	

    static S myS = new S();
        
    static Log L = new Log();

    /** lowPassQueueTimer is restarted every time a lowPass event comes in to be built.
     * After it times out, it calls queueBuild, which hands the deferred build
     * to the Driver.
     */
    static LowPass lowPassQueueTimer =
        new LowPass(100,(e-> queueBuild("lowPass")));
    
    static Boolean queued = false;
    
    static Driver.RunStub deferredBuild = new Driver.RunStub() {

		@Override
		public void runStub() {
			// Deferred builds always run the init step as well.
			buildWholeMaybeInit("defered",true);
		}
    	
    };
    
    /** 
     * This is set true while a retry build is being run, in order to prevent multiple retry builds.
     */
    static boolean retryingBuild = false;
    
    /** The most recent built ClassStruct. */
    static ClassStruct lastRoot = null;
    
    /**
     * Registers this universe while func() runs, so it can be aborted.
     */
    @Override
    public void run() {
    	// Registering before func() runs lets abortAllUniverses find and interrupt this thread
    	// while it works; it is removed again once func() has finished, whether or not it returned.
    	universes.add(this);
    	try {
    		result = func();
    	} finally {
    		universes.remove(this);
    	}
    }
    
    /**
     * The work done by this universe.
     * @return the result to store in result
     */
    public abstract Object func();
    
    /**
     * Restarts the low pass timer so the build is queued once the requests stop coming in.
     * @param who who called this
     */
    public static void lowPassBuild(String who){
    	Log.p(1,"low pass Build",who);
    	// Each request restarts the timer, so a burst of requests leads to a single queueBuild
    	// once they stop coming in.
    	lowPassQueueTimer.restart();
    }
    
    /**
     * Post a new up-date build request to the build system.
     * @param who - who wanted the update
     */
    public static void queueBuild(String who){
    	Log.p(1,"queue Build",who);
    	// Any running work is aborted before the deferred build is handed to the Driver.
    	Driver.abortAndExecute(deferredBuild);
    }
    
    /**
     * Ask if the build was correct or not.
     * If it was OK, do nothing.
     * Otherwise, if we are already retrying, then do nothing,
     * else attempt to build the whole thing again with an init.
     */
    public static void retryBuildIfNecessary() {
    	// If it worked last time, don't do anything.
    	if (Universe.lastBuildOK) return;
    	// if some retry is going on, don't do anything.
    	if (retryingBuild) return;
    	// try to build the whole thing again. Set flag so we can't get reentered.
    	try {
 			// The finally block clears the flag even if the rebuild throws, so a failed retry does
 			// not block later retries.
 			retryingBuild = true;
 			buildWholeMaybeInit("retry build",true);
 		} finally {
 			retryingBuild = false;
 		}
    }
    /**
     * Get the last built root environment.
     * @return the last built root, or null
     */
    public static Dictionary getRoot() {
    	return lastRoot;
    }
    public static Environment buildWholeMaybeInit(String who,boolean runInit) {

		// These resets run before the schematic checks below, so deferred instructions, button
		// side-effects and built-in state are cleared even when the method returns null without
		// building.
		ICode.deferred.clear();   // re-initialize list of instructions
		ButtonWorker.stopAll();    // remove any side-effects
		BuiltIns.reset();
		
		// This is weird because it can run before there is a schematic.
		if(GBL.theCircuitMenu==null) return null;
		
		ArrayList<ComponentBase> order = GBL.theCircuitMenu.getComputeOrder();
		
		// for some reason, there is no schematic yet.
		if(order==null) return null;
		try {
			return buildWhole(order,runInit);
		} catch (Exception e){
			PreferencesMenu.printStackTrace(e,"When building whole");
			return null;
		}
	

 	}
    
	/** 
	 * This checks the build/compile history in order to tell if execution 
	 * can proceed or not.
	 * @return a boolean indicating whether execution can proceed
	 */
	public static boolean canRun() {
		// Execution may proceed only when the syntax, instruction and built-in error counters are
		// all zero.
		if(Syntax.errorSomewhere==0 && ICode.errorSomewhere==0 
			 && BuiltIns.errorSomewhere==0) return true;
		return false;
	}
	
	/**
	 * Interface to call when walking the circuit tree.
	 */
	public interface WithEnvironment {
		public ClassStruct f(Environment env, Compilable cb);
	}
	
	/**
	 * Walk all the compilables (the components and the compilables in their parameters).
	 * If func returns null, the build failed for that part,
	 * and the overall result is false.
	 * @param root - The root to walk.
	 * @param func - the function to walk with
	 * @return a boolean indicating success
	 */
	public static boolean walkCompilables(ClassStruct root,WithEnvironment func) {
		boolean allOK = true;
		for(Storage comp: root){
			Object val = comp.get(null);
			if(!(val instanceof ClassStruct)) continue;
			ClassStruct cls = (ClassStruct) comp.get(null);
			ComponentBase cb = cls.componentBase;
			// first build the compilable stuff, then the parameters
			// the idea is that error messages naturally come out in the order things are in the schematic.
			
			boolean partBad = false;  // this is set true if there is a problem part
			         				  // we want to catch as many as we can in each iteration but don't want to 
				                      // repeat the error messages, so the parts that do have errors
				                      // in them are not walked, at this stage.
			if(cb instanceof Compilable) {
				Environment env = new Environment(cls);
				// build the compilable part.
				ClassStruct part = func.f(env, (Compilable)cb);
				// if it built wrong, invalidate all.
				if(part==null) {
					allOK = false;
					// partBad skips this part's parameter walk, so its errors are not reported a
					// second time in the same pass.
					partBad = true;
				} else
					// if it built right, set the part to the right part.
					comp.jam((ClassStruct)env.stack);
			}
			if(!partBad){
			// walk the param list and see what it holds
				boolean cbOK = walkParamList(cb.getParamList(),func,cls);
				if(!cbOK) 
					Log.p(2,"paramList walk failed");
				allOK &= cbOK;
			}
		}
		return allOK;
	}
	/**
	 * Walk a param list and build whatever compilables are in it.
	 * @param paramList the parameters to walk
	 * @param func the function to walk with
	 * @param cls the class the parameters belong to
	 * @return a boolean indicating success
	 */
	static boolean walkParamList(ParamList paramList, WithEnvironment func,ClassStruct cls) {
		boolean allOK = true;
		for(SCSimpleParam param:paramList){
			if(param.definedParam instanceof Compilable) {
				Environment inPart = new Environment(cls); 
				ClassStruct paramClass = 
						func.f(inPart, (Compilable)param.definedParam);
				if(paramClass==null) 
					allOK = false;
			}
			
			if(param.sweepParam instanceof Compilable) {
				Environment inPart = new Environment(cls); 
				ClassStruct paramClass = 
						func.f(inPart, (Compilable)param.sweepParam);
				if(paramClass==null) 
					allOK = false;
			} 
			// Computed sweeps hold their own parameter list, which is walked with the same func
			// and the same owning class.
			if(param.sweepParam instanceof SCComputedSweepParam) {
				ParamList tmp = 
						((SCComputedSweepParam)param.sweepParam).getParams();
				allOK &= walkParamList(tmp,func,cls);
			}
		}
		return allOK;
	}
	
	
	/** Errors produced during a build are registered in this list,
	 * so that they can all be cleared at once by newClearErrors.
	 */
	public static WeakList<ClearError> errorsToClear = 
			new WeakList<ClearError>();
	
	/**
	 * Interface to represent the error node to clear.
	 */
	public interface ClearError {
		void f();
	}
	
	/**
	 * Add an error node to the list of errors to clear.
	 * @param f the error node
	 */
	public static void addErrorToClear(ClearError f) {
		errorsToClear.add(f);
	}
	/**
	 * Remove the data structures representing all the error information.
	 */
	public static void newClearErrors() {
		// Every registered error clears itself, then the list is emptied and the chart is redrawn.
		for(ClearError scn: errorsToClear) {
			scn.f();
		}
		errorsToClear.clear();
		GBL.updateChart("clear errors");
	}
	/**
	* This records if the last build was OK or not. 
	*/
	public static boolean lastBuildOK = false;
	
	/**
	 * Build the root symbol for the current circuit.
	 * @param items the components of the circuit
	 * @return the root holding one element per component
	 */
	static ClassStruct buildRoot(ArrayList<ComponentBase> items) {
		ClassStruct root = new ClassStruct(new Token("root"),null);
		// The items are copied so the spreadsheet entry can be added without changing the caller's
		// compute order.
		ArrayList<ComponentBase> withSS = new ArrayList<>(items);
		// The spreadsheet component goes in at index 0, so it is always the first element of the
		// root.
		withSS.add(0,SpreadSheetDialog.getCB());
		// The renvaVex dialog's script is built with the circuit once the dialog exists.
		if(renvaVex.RenvaVexDialog.getComponentBase()!=null) withSS.add(renvaVex.RenvaVexDialog.getComponentBase());
		for(ComponentBase cb: withSS) {
			Token nameTok = new Token(cb.getSweeperLabel());
			ClassStruct element = new ClassStruct(nameTok,root);
			appendNativeParameters(element,cb);
			cb.derivedMembers(element);
			cb.addMethods(element);
			element.componentBase = cb;
			// Drag-tune parameters from the previous compile are cleared, because this build
			// compiles them again.
			cb.compiledDragTuneParameters.clear();
			// add it so that others can see it and possibly use it
			root.add(new Memory(nameTok,element,true));
		}
		return root;
	}
	/**
	 * This builds the currently loaded schematic.
	 *  
	 *  
	 * @param items an array of items to build
	 * @param runInit a boolean indicating whether to run as well as just build.
	 * @return an environment containing all lower level environments.
	 */
	public static Environment buildWhole(ArrayList<ComponentBase> items,
										boolean runInit) {
		boolean allOK = true;
		// Cleared first so every early return, including the one while loading, leaves the build
		// marked as not OK.
		lastBuildOK = false;
		Syntax.clearObservers();
		if(AnalyzeEnv.getLoading()) return null;
		
		// lastRoot stays null until the symbol walk finishes, so getRoot never hands out a
		// half-built root.
		lastRoot = null;

		GBL.clearTotalErrors();
		Extended.clear();
		ClassStruct root = buildRoot(items);
		

		
		

		
		allOK =  
		    walkCompilables(root,(e,c)-> { 
		    	Log.p(10,"building symbols for ",c);
		    	ClassStruct built = c.buildSymbolTable(e);
		    	if(built==null)
		    		Log.p(1,"error in class building",c);
		    	if(built != null) {
		    		// Code is generated only for classes whose build left them in state 1.
		    		if(built.state==1) {
			    		CodeGenerator1 cg = new CodeGenerator1();
			    		cg.generate(built);
		    		}
		    		// no longer need to point back at original 
		    		for(Storage st: built)
				    	if(st instanceof SCSimpleParam)
				    		((SCSimpleParam)st).setDefinedAs(null);
		    		}
		    	return built;});
		lastRoot  = root;
		
		
		// now that we have dictionaries for the nubs,
		// we have to decide what they are meant to be.
		for(Storage comp: root){
			Object val = comp.get(null);
			if(!(val instanceof ClassStruct)) continue;
			ClassStruct cls = (ClassStruct) comp.get(null);
			rebuildDisplay(cls);
		}
		boolean initOK = false;
		// Initialization runs only when every part built its symbols and the caller asked for
		// init. When runInit is false, initOK stays false, so lastBuildOK ends up false even for a
		// clean build.
		if(allOK&&runInit)
			initOK =  
				walkCompilables(root,(e,c)-> 
					{ try {
						Log.p(10,"initializing:",c);
						ClassStruct rslt = c.initializeClass(e);
						// all the related parameters need 
		 				// the environment stashed away
					  if(rslt.componentBase!=null)
						  rslt.componentBase.environment = e;
		 			   return rslt;

				} catch(ICode.ThrowInstruction ex){
					// report at the source of the throw, or else add a warning
					Object loc = e.stack.get("LOC").get(null);
					String msg =  "uncaught throw (6)"+ex.type+" "+ex.value;
					boolean reported =  InterpException.report(ex.src,msg);
					msg = "Throw not caught by "+
					loc
					  + " type:"+ex.type + " value:"+ ex.value;
					
					// A warning window is added only when the throw could not be reported at its
					// own source.
					if(!reported) WarningFrame.addWarn("Uncaught throw (7)",msg);
					
 
		        

        
				} catch (Exception tol) {
			
					Log.p(1,"exception during build:",tol.getMessage());
		            PreferencesMenu.printStackTrace(tol,
		            		"Caught exception during build ",tol.getMessage());
		        }
			    
				// Reached only after a throw or exception, so the failing part returns null and
				// walkCompilables reports the whole init as failed.
				return null;
					
					});
		ScreenImage.layOut();
		// Both the symbol build and the init have to succeed. retryBuildIfNecessary reads this
		// flag to decide whether to rebuild.
		lastBuildOK = allOK && initOK;
		return new Environment(root);
		
	} // end buildWhole
	
	/**
	 * After build, the non-optional parameters are kept as they are,
	 * then the declared parameters are matched against the previous
	 * optional ones and the parameter history, so existing parameters are reused.
	 * Optional parameters that are no longer declared are retired to the history.
	 * THis should be called after the parameters are created
	 * and before anything initializes.
	 *   
	 */
		  
	public static void rebuildDisplay(ClassStruct cls) {
		ComponentBase cb = cls.componentBase;
		// The spreadsheet component, labelled "SS", keeps its parameter list as it is.
		if(cb.getSweeperLabel().equals("SS")) return;
		Log.p(2,"Rebuild Display for", cb.getSweeperLabel());
		SCParamList paramList = cb.getTheParamList();
		
		// the parameters declared by the build
		Dictionary declaredParameters = cls.declaredParameters;
		PList parameterHistory = cls.componentBase.parameterHistory;

		// this is the new list to display
		PList finalDisplay = new PList();
		// the remnants of the old list that may be reusable
		PList probation = new PList(); 
		
		// Phase1: rip the current param list back into two lists
		for(SCSimpleParam param:paramList.params)
			if(!param.getOptional())
				finalDisplay.add(param);
			else
				probation.add(param);
		
		// Phase2:
		// Walk the previously declared lists and match up the similar
		// declarations.
	
		for(Storage st:declaredParameters) {
			if(!(st instanceof SCSimpleParam)) {
				S.e("NOT A PARAMETER?");
				continue;
			}
			SCSimpleParam sp = (SCSimpleParam) st;
			// if this was some sort of unevaluated sweep formula, get rid of it.
			if(sp.hasTag("<ScopeInSweepExpression>")) {
				sp.sweepParam.whenDeleted();
				sp.sweepParam = null;
			}
			SCSimpleParam old = probation.findSimilar(sp);
			// it looks like what was there, but with a different parameter type
			// This means we need to punt it
			if(old!=null && old.getParamType()!=sp.getParamType()) {
				probation.remove(old);
				old = null;  
			}
			if(old==null)
				old = parameterHistory.findExact(sp);
			// if old is not null, reuse it in place of the new one.
			
			if(old!=null) {
				// The old parameter takes on the new declaration and the new object is deleted, so
				// the user's existing parameter object stays in place.
				probation.remove(old);
				old.stab(sp);
				sp.whenDeleted();
				sp = old;    // this is the trick to use the old parameter
			}
			
			cls.add(sp);
			finalDisplay.add(sp);
		}
		// Optional parameters that were not declared again move to the front of the history, and
		// retire is called after each one is added.
		for(SCSimpleParam param:probation) {
			parameterHistory.addUniqueToFront(param);
			parameterHistory.retire();
		}
		for(SCSimpleParam sp: finalDisplay)
			Log.p(10,sp);
		paramList.setNewParameterList(finalDisplay);
		// The declared parameters are cleared so the next build starts with an empty set.
		declaredParameters.clear();
	}

	/**
	 * Fetch a parameter of the correct type (e.g. button vs. normal)
	 * @param params the parameters to search
	 * @param name the key to look for
	 * @param pt the parameter type to look for
	 */
	static SCSimpleParam findParameterOfType(ArrayList<SCSimpleParam> params, 
							 String name, ParamType pt) {
		for(SCSimpleParam p: params)
			if(p.getKey().equals(name) 
					&& getParamType(p)== pt)
				return p;
		return null;
	}
	
    static SCSimpleParam findParam(ComponentBase cb, String n){
    	SCParamList paramList = cb.getTheParamList();
    	SCSimpleParam param =  paramList.findParamByName(n);
    	return param;
    }
    static SCSimpleParam findInComponent(ClassStruct cls, 
    							    Token nTok, ParamType pt) {
    	return findInList(cls.componentBase.parameterHistory, nTok, pt);
	    }
    static SCSimpleParam findInList(ArrayList<SCSimpleParam> in,
			Token nTok, ParamType pt) {
    	for(int i=0;i<in.size();i++){
    		if(getParamType(in.get(i)) != pt) continue;
    		if(!in.get(i).getKey().equals(nTok.gets())) continue;
    		return in.get(i);
    	}
    	return null;
	}
	static SCSimpleParam findInHistory(ClassStruct cls, 
					String name, ParamType paramType) {
		ComponentBase cb = cls.componentBase;
		if(cb==null) return null;
		return findParameterOfType(cb.parameterHistory, name, paramType);
	}
	

	/**
	 * Create the entire new parameter.
	 * @param cls - The parent CLASS
	 * @param nameToken - the token node that has the name
	 * @param p - what kind of parameter to build
	 * @param displaySpace - what dialog to put the thing in.
	 * @return the parameter node
	 */
	public static SCSimpleParam createParam(ClassStruct cls,
					    	Token nameToken, ParamType p, 
					    	DisplaySpace displaySpace) {
		SCSimpleParam param = null;
		String name = nameToken.gets();
		// holder is never assigned, so button and string parameters are always created with a null
		// holder.
		Holder holder = null;
		// Every branch except default creates a parameter. An unrecognized type is logged and
		// returns null, so callers must check for null.
		switch (p){
			case NUMERICPARAM:
				param = new SCParam(new SrcTag(nameToken));
				break;
			case FILEPARAM:
				param = new SCTextParam(new SrcTag(nameToken),p);
				break;
			case BUTTON:
				param = new SCButtonParam(holder,name,name);
				break;
			case FILENAME:
				param = new SCFileNameParam(new SrcTag(nameToken));
				break;
			case STRING:
				param = new SCStringParam(holder,"",name);    
				break;
			case SELECTION:
				param = new SCSelectParam(new SrcTag(nameToken));
				break;
			case MULTIVALUED:
				param = new SCMultiParam(new SrcTag(nameToken));
				break;
			default:
				S.e("HELP unrecognized paramType",p);
				return null;
		}
		// Parameters created here are always optional, which means rebuildDisplay can later match
		// them against probation and the history.
		param.setOptional(true);
		param.setSrcTag(new SrcTag(nameToken));
		param.displaySpace = displaySpace;
		return param;
	}
	/** 
	 * Look at the parameter, and decide if it does not seem to hold anything real.
	 * This really needs to get moved to the parameter object.
	 * @param param - the parameter to inspect
	 * @return true if the param is 
	 *   an SCParam, or 
	 *   a file text parameter whose text is "<none>".
	 */
	static boolean parameterIsEmpty(SCSimpleParam param) {
		if(param instanceof SCParam) return true;
		if(param instanceof SCTextParam){
			SCTextParam p = (SCTextParam)param;
			if(p.getSubType()== 1)
				return p.asText().equals("<none>");
				
		}
		return false;
	}


	/**
	 * Adds the non-optional parameters of cb's parameter list
	 * to the cls element.
	 * @param cls the element to add to
	 * @param cb the component holding the parameters
	 */
	static void appendNativeParameters(ClassStruct cls, 
					   ComponentBase cb) {
		ParamList pl = cb.getParamList();
		for(SCSimpleParam p: pl)
			if(!p.getOptional())
				cls.add(p);
	}
	/** check if this is a file parameter.
	 * 
	 * @param param the param in question
	 * @return true if it is a file
	 */
	static boolean isFileParam(SCSimpleParam param) {
		if(param==null) return false;
		if(!(param instanceof SCTextParam)) return false;
		int subType = ((SCTextParam)param).getSubType();
		if(subType==1) return true;
		return false;		
	}
	/**
	 * Check if this is a button parameter.
	 * @param param the param in question
	 * @return true if this is a button parameter
	 */
	static boolean isButtonParam(SCSimpleParam param) {
		if(param==null) return false;
		return param instanceof SCButtonParam;
	}
	
	/**
	 * This extracts the type of parameter FROM a parameter.
	 * @param st - the storage location to inspect.
	 * @return the type of the parameter.
	 */
	public static ParamType getParamType(Storage st) {
		S.p("GET PARAM TYPE?????");
		if(st== null) return null;
		if(st instanceof SCSimpleParam){
			return ((SCSimpleParam)st).getParamType();
		}
		S.e("unknown param type:"+st.toString());
		return ParamType.UNKNOWN;
	}
	
	/**
	 * check if this is a list parameter.
	 * @param param the param in question
	 * @return true if it is a list parameter
	 */
	static boolean isListParam(SCSimpleParam param) {
		if(param==null) return false;
		if(!(param instanceof SCTextParam)) return false;
		int subType = ((SCTextParam)param).getSubType();
		if(subType==4) return true;
		return false;	
	}
	/**
	 * check if this is a menu parameter.
	 * @param param the param in question
	 * @return true if this is a menu parameter
	 */
	static boolean isMenuParam(SCSimpleParam param) {
		if(param==null) return false;
		if(!(param instanceof SCTextParam)) return false;
		int subType = ((SCTextParam)param).getSubType();
		if(subType==5) return true;
		return false;	
	}

	public static Dictionary appendParameterDictionary(ClassStruct d, 
							 SCParamList paramList) {
		for(SCSimpleParam param:paramList.params) {
			String label = param.getLabelText();
			// Only labels that start with a letter, underscore or $ are added to the dictionary.
			// Other labels are logged and skipped.
			if(!label.matches("[a-zA-Z_$].*")) {
				S.e("optionals filtered out:",label);
				continue;
			}
			else
				d.add(param);
		}
		return d;
	}

	static void dumpParams(String label, ArrayList<SCSimpleParam> params) {
		S.p("label:"+label);
		for(SCSimpleParam param:params) 
			S.p("param name:"+param.getLabelText());
	}
	
	/**
	 * Try to stop execution of all universes. 
	 * If all stop quickly, all is well and return.
	 * If they don't stop after about 1 second, throw an exception.
	 */
	public static void abortAllUniverses() {
		for(Universe u: universes) {
			u.interrupt();
		}
		// 100 polls of 10 ms each gives roughly one second for every interrupted universe to
		// unregister itself from run().
		int count = 100;
		// spin, wait for universes to clear out
		// or else whine about it.
		while(!universes.isEmpty()){
			if(--count==0) break;
			MyExecuteLater.safeSleep(10);
			
		}
		// count reaches 0 only when the loop gave up with universes still registered, so a
		// universe that is still listed is named in the exception.
		if(count == 0)
			throw new InterpException(null,"Universe refuses to stop:"+universes.element());
	}
	/**
	 * Sometimes we need to start with no dialogs.
	 */
	public static void clearDialogFrames() {
		if(GBL.theCircuitMenu==null) return;
		for(ComponentBase cb: GBL.theCircuitMenu.getComputeOrder())
			for(SCSimpleParam param: cb.getParamList())
				if(param instanceof SCProgParam) 
					((SCProgParam)param).clearDialogFrames();
		
	}

	static int countwalks = 0;

	/** The callback to process these actions in the numeric case.
	 *  No action taken. 
	 */
	public static SCParamCallBack numericAction = (e) -> {return null;};
	/**
	 * The callback to process these actions in the file action case.
	 * If any extra stuff is necessary,
	 * it is in the following parameter and applied with the same call.
	 */
	public static SCParamCallBack fileAction = new SCParamCallBack() {
		/**
		 * Defer to file action inside the sweep parameter.
		 */
		@Override
		public Object cb(SCSimpleParam param) {
			SCFileSweepParam fsp = (SCFileSweepParam) param.sweepParam;
			// A parameter with no sweep has no file action, so nothing is done and errors are not
			// cleared.
			if(fsp==null) return null;
			fsp.fileAction.cb(param);
			// Errors are cleared after the file action runs.
			newClearErrors();
			return null;
		} };
		
}
