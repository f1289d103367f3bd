/*
 * Wraps an Environment whose dictionary stack, linked through down with the top in env.stack,
 * holds nested scopes and class structures. Callers push and pop through it, declare storages,
 * parameters, methods and constructors in the top or nearest enclosing class, and look names up,
 * and each found storage records the token as a reference. Calls seen before their method is
 * declared are kept as implied methods with an argument count; verifyImplied checks them and
 * popClass hands unresolved ones to the enclosing class.
 */
package interp;

import java.util.ArrayList;

import parameters.DisplaySpace;

import params.ParamType;

import storage.IntMemory;
import storage.Memory;
import storage.Storage;
import storage.StorageIndirect;
import storage.StorageOptionalArg;
import storage.StorageVarArgs;

import universe.Universe;

import utilities.S;

public class Scope {
	public static final String PATHPREFIX = "<ScopePathPrefix>";
	public static final String INSWEEPEXPR = "<ScopeInSweepExpression>";

	Environment env;
	
	public Scope(Environment e) {
		env = e;
	}
	
	public boolean amAtClassLevel() {
		return env.atClassLevel();
	}
		
	final static S myS = new S();
	
	public boolean pushClass(Token nameTok) {
		return env.pushClass(nameTok); 
	}
	
	public Dictionary pushScope() {
		return env.push();
	}
	
	public Dictionary popScope() {
		return env.pop();
	}
		
	/**
	 * Checks implied methods first, then walks down to the class named by nameTok, logging each
	 * other class passed; the stack is cut to below it, dropping anything above, and its remaining
	 * implied methods join the new enclosing class.
	 */
	public ClassStruct popClass(Token nameTok) {
		Dictionary scn = env.stack;
		
		verifyImplied();
		
		while (scn!=null) {
			if (scn instanceof ClassStruct) {
				ClassStruct cls = (ClassStruct)scn;
				
				if (cls.dclTok.s.equals(nameTok.s)) {
					ArrayList<ClassStruct.ImpliedMethod> unresolved = cls.impliedMethods;
					
					env.stack = cls.down;
					ClassStruct outer = getInClass();
					outer.impliedMethods.addAll(unresolved);
					return cls;
				} else {
					S.e("POP CLASS DIDN'T MATCH TOKEN NAME",nameTok);
				}
			}
			scn = scn.down;
		}
		S.e("pop of nameTok:"+nameTok+" didn't match stack");
		return null;
	}
	
	public boolean constructorExists(Token nameTok) {
		// Requires the top of the stack to be a class; unlike methodExists it does not check.
		ClassStruct cls = (ClassStruct)env.stack;
		if(null!=cls.constructors.get(nameTok.s)) {
			return true;
		}
		return false;
	}
	
	public boolean methodExists(Token nameTok) {
		if (!(env.stack instanceof ClassStruct)) {
			return false;
		}
		ClassStruct cls = (ClassStruct)env.stack;
		if(null!=cls.methods.get(nameTok.s)) {
			return true;
		}
		return false;
	}
	
	public ClassStruct topAsClass() {
		if (!(env.stack instanceof ClassStruct)) {
			S.e("TOP WASN'T CLASS");
		}
		return (ClassStruct)env.stack;
	}
	
	/**
	 * Returns null when the name is already in this dictionary, without looking at outer ones. "&"
	 * gives indirect storage, ":" an optional argument, "[]" varargs, "dcl" Memory, anything else
	 * IntMemory; ":" and "[]" pass true whatever readOnly is.
	 */
	private Storage addToDictionary(Dictionary d,Token tok,String type,boolean readOnly) {
		if (d.get(tok.s)!=null) {
			return null;
		} else {
			Storage rslt;
			if (type.equals("&")) {
				rslt = new StorageIndirect(tok,null,new boolean[] {readOnly});
			} else if (type.equals(":")) {
				rslt = new StorageOptionalArg(tok,null,true);
			} else if (type.equals("[]")) {
				rslt = new StorageVarArgs(tok,null,true);
			} else if (type.equals("dcl")) {
				rslt = new Memory(tok,null,(readOnly));
			} else {
				rslt = new IntMemory(tok,null,readOnly);
			}
			d.add(rslt);
			return rslt;
		}
	}
	
	/**
	 * Built-in names are refused. Walking down from the top, each class without componentBase
	 * prefixes its name to path, so Outer holding Inner yields "Outer.Inner."; the first class
	 * with componentBase holds the parameter. Null comes back on a name already declared there, on
	 * an existing storage of another ParamType, or when no such class exists.
	 */
	public Storage addToParams(Token tok,ParamType paramType,DisplaySpace displaySpace) {
		Storage rval = null;
		String path = "";
		String key = tok.gets();
		
		if (BuiltIns.isBuiltIn(tok)) {
			return null;
		}
		
		for(Dictionary scn = env.stack;scn!=null;scn=scn.down) {
			if (scn instanceof ClassStruct) {
				ClassStruct cls = (ClassStruct)scn;
// This test is only testing for existance of a parent component
				if (null!=cls.componentBase) {
					// First, check if declared already in this bundle
					Storage st = cls.declaredParameters.get(key);

					if (null!=st) {
						// name collision. we already have another param with this key
						return null;
					} else {
						// if stored elsewhere in the class, reuse it when the types agree
						st = cls.findStorageInClass(key);
						if (null!=st) {
							if (paramType!=Universe.getParamType(st)) {
								return null;
							} else {
								st.addReference(tok);
								rval = st;
							}
						} else {
						// This storage isn't found in this ComponentClass, so we need to create it
							rval = Universe.createParam(cls,tok,paramType,displaySpace);
							cls.declaredParameters.add(rval);
						}
					}

					break;
				} else {
					path = cls.dclTok.gets()+"."+path;
				}
			}
		}
		if (rval != null && !"".equals(path)) {
			rval.addTag(PATHPREFIX,path);
		}
		return rval;
	}
	
	/**
	 * Adds to the nearest enclosing class with no duplicate check and returns the argument.
	 */
	public Storage addToClass(Storage st) {
		ClassStruct cls = env.getInClass();
		cls.add(st);
		return st;
	}

	public Storage addToClass(Token tok,String type,boolean ro) {
		ClassStruct cls = env.getInClass();
		return addToDictionary(cls,tok,type,ro);
	}

	/**
	 * Uses the top dictionary whatever its kind, unlike addToClass.
	 */
	public Storage addToTOS(Token tok,String type,boolean ro) {
		return addToDictionary(env.stack,tok,type,ro);
	}

	/**
	 * Null when the top is not a class or a constructor already matches newClass.dclTok.
	 */
	public ClassStruct addConstructor(ClassStruct newClass) {
		if (!(env.stack instanceof ClassStruct)) {
			return null;
		}
		ClassStruct cls = (ClassStruct)env.stack;
		if (null!=cls.findConstructor(newClass.dclTok)) {
			return null;
		} else {
			cls.addConstructor(newClass);
			return newClass;
		}	
	}
	
	/**
	 * A declared method decides by its argument count; otherwise an earlier implied use with
	 * another count fails, so foo(1,2) then foo(1) returns false; else the requirement is
	 * recorded.
	 */
	public boolean ensureMethodWithArgs(Token tok,int num) {
		ClassStruct.Method exists;
		ClassStruct cls = getInClass();
		
		if (null!=(exists=cls.findMethod(tok))) {
			return exists.argCountOK(num);
		}
		for(ClassStruct.ImpliedMethod method:cls.impliedMethods) {
			if (tok.gets().equals(method.tok.gets())) {
				if (method.numArgs!=num) {
					return false;
				}
			}
		}
		cls.requireMethod(tok,num);
		return true;
	}
	
	public ArrayList<ClassStruct.ImpliedMethod> verifyImplied() {
		ClassStruct cls = getInClass();
		// Iterating a copy lets satisfied entries leave the live list; a count mismatch appends an
		// entry with the declared method's token and count, which this pass does not revisit.
		for(ClassStruct.ImpliedMethod t:new ArrayList<ClassStruct.ImpliedMethod>(cls.impliedMethods)) {
			ClassStruct.Method m = cls.findMethod(t.tok);
			if (null!=m) {
				if (m.argCountOK(t.numArgs)) {
					cls.impliedMethods.remove(t);
				} else {
					cls.impliedMethods.add(new ClassStruct.ImpliedMethod(m.getSrcTag().get(),m.numArgs()));
				}
			}
		}
		return cls.impliedMethods;
	}
	
	public ClassStruct.Method addMethod(Token tok) {
		if (!(env.stack instanceof ClassStruct)) {
			return null;
		}
		ClassStruct cls = (ClassStruct)env.stack;
		if (null!=(cls.methods.get(tok.s))) {
			return null;
		} else {
			return cls.addMethod(tok);
		}
	}
	
	public Dictionary topOfStack() {
		return env.stack;
	}

	/**
	 * The token is added as a reference only when storage is found.
	 */
	public Storage findStorageFor(Token t) {
		Storage rval = env.findStorageFor(t.s);
		if (null!=rval) {
			rval.addReference(t);
		}
		return rval;
	}
	
	public Storage findStorageInTOS(Token t) {
		Storage rval = env.findStorageInTOS(t.s);
		if (null!=rval) {
			rval.addReference(t);
		}
		return rval;
	}
	
	@Override
	public String toString() {
		return env.toString();
	}
		
	/**
	 * Searches from the top down and returns null when no class encloses the current scope.
	 */
	public ClassStruct getInClass() {
		for(Dictionary scn = env.stack;scn!=null;scn=scn.down) {
			if (scn instanceof ClassStruct) {
				return (ClassStruct)scn;
			}
		}
		return null;
	}
	
	public ArrayList<String> getMethodNames() {
		if (env.stack instanceof ClassStruct) {
			ClassStruct cls = (ClassStruct)env.stack;
			return cls.getMethodNames();
		} else {
			return new ArrayList<String>();
		}
	}
	
	public Dictionary getTOS() {
		return env.stack;
	}
	
}
