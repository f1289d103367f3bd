/*
 * Keeps a stack of Dictionary scopes, linked from top to bottom through their down fields, and
 * resolves names against it. push and pop add and remove plain scopes, and pushClass stacks a
 * ClassStruct only on an empty stack or on another class. Lookups walk down from the top: plain
 * scopes are searched until the first class, and after that only class members and declared
 * parameters are searched.
 */
package interp;

import jalnobex.Complex;

import storage.Storage;

import utilities.S;

public class Environment {
/**
 * Starts empty, so something must be pushed before findStorageInTOS, findStorageInRoot or
 * findToLeft, which read the stack without a null check.
 */
public Environment() {
	stack = null;
}
public Environment(ClassStruct tos) {
	if (tos != null) stack = tos;
}
/**
 * Shares the other environment's current chain, so both see the same scopes, but a later push or
 * pop on one moves only that one's top.
 */
public Environment(Environment e) {
	stack = e.stack;
}
public Dictionary stack = null;
public synchronized Dictionary push(Dictionary locals) {
	Dictionary rval = new Dictionary(locals);
	rval.down = stack;
	stack = rval;
	return stack;
}
public synchronized Dictionary push() {
	Dictionary rval = new Dictionary();
	rval.down = stack;
	stack = rval;
	return stack;
}
/**
 * Needs a non-empty stack; clearing down cuts the popped scope loose from the rest of the chain.
 */
public synchronized Dictionary pop() {
	Dictionary rval = stack;
	stack = stack.down;
	rval.down = null;
	return rval;
}
/**
 * Returns the bottom-most scope cast to ClassStruct, or null when the stack is empty.
 */
public synchronized ClassStruct root() {
	Dictionary d = stack;
	while (d != null && d.down != null) d = d.down;
	return (ClassStruct) d;
}
public synchronized ClassStruct getInClass() {
	Dictionary d = stack;
	while (d != null) {
		if (d instanceof ClassStruct) return (ClassStruct) d;
		d = d.down;
	}
	return null;
}
public Storage findStorageInTOS(String key) {
	return stack.get(key);
}
/**
 * Unlike findStorageFor, this checks every scope with its plain get and does not change rules when
 * it meets a class.
 */
public Dictionary findDictionaryContaining (String key) {
	Dictionary d = stack;
	while (d != null) {
		if (d.get(key) != null) return d;
		d = d.down;
	}
	return null;
}
public Storage findStorageWithPath (String key) {
	// dovalues refer to names that are dotted paths thru dictionaries
	// this takes an ident that is a dotted name and returns the (possibly null) storage
	// for it.
	// so for an ident a.b.c.final, it returns the storage for variable
	// "final" given that a.b.c references a dictionary.
	//
	String[] parts = key.split("\\.");
	if (parts.length == 0) return null;
	Storage rval = findStorageFor(parts[0]);
	if (rval == null) return null;
	// For "a.b", a is found by the normal scope walk, its value must be a Dictionary, and b is
	// then looked up only in that dictionary; any missing step or non-dictionary value gives null.
	for (int i = 1; i < parts.length; i++) {
		Object val = rval.get(null);
		if (!(val instanceof Dictionary)) return null;
		rval = ((Dictionary) val).get(parts[i]);
		if (rval == null) return null;
	}
	return rval;
}
public Storage findStorageInRoot(String key) {
	ClassStruct tmp = root();
	return tmp.get(key);
}
public Storage findStorageFor(String key) {
	return findStorageFor(stack, key);
}
public Object findValueFor(String key,Object dflt) {
	Storage st = findStorageFor(stack, key);
	if (st == null) return dflt;
	return st.get(null);
}
public Complex findValueFor(String key,Complex dflt) {
	Storage st = findStorageFor(stack, key);
	if (st == null) return dflt;
	Object v = st.get(null);
	if (v instanceof Complex) return (Complex) v;
	return dflt;
}
public String findValueFor(String key,String s) {
	Storage st = findStorageFor(stack, key);
	if (st == null) return s;
	Object v = st.get(null);
	if (v instanceof String) return (String) v;
	return s;
}
/**
 * Only a Complex value counts, and its real part is returned, so a stored 3+4i yields 3.0.
 */
public double findValueFor(String key,double dflt) {
	Storage st = findStorageFor(stack, key);
	if (st == null) return dflt;
	Object v = st.get(null);
	if (v instanceof Complex) return ((Complex)v).real();
	return dflt;
}
public static Storage findStorageFor(Dictionary in, String key) {
	Dictionary d = in;
	boolean sawClass = false;
	// Once a class has been passed, plain scopes further down are not searched but only reported
	// as errors; inside a class, findStorageInClass is tried before declaredParameters.
	while (d != null) {
		if (d instanceof ClassStruct) {
			sawClass = true;
			Storage st = ((ClassStruct) d).findStorageInClass(key);
			if (st != null) return st;
			st = ((ClassStruct) d).declaredParameters.get(key);
			if (st != null) return st;
		} else {
			if (sawClass) {
				S.e("HELP... saw locals after seeing class!");
			} else {
				Storage st = d.get(key);
				if (st != null) return st;
			}
		}
		d = d.down;
	}
	return null;
}
static S myS = new S();
String dOut(String prefix,Dictionary d) {
	String rval = "";
	if (d == null) return rval;
	for (Storage st : d) {
		rval += prefix + " " + st.getKey();
		prefix = "";
	}
	return rval;
}
public boolean pushClass(String name) {
	 return pushClass(new Token(name));
}
public boolean pushClass(Token nameTok) {
	// A class may only sit on an empty stack or on another class; the current top is passed to the
	// new ClassStruct as its second argument.
	if (stack != null && (!(stack instanceof ClassStruct))) {
		S.e("TRIED TO PUSH CLASS ON TOP OF NON_CLASS THING");
		return false;
	}
	ClassStruct cls = new ClassStruct(nameTok, (ClassStruct) stack);
	stack = cls;
	return true;
}
@Override
public  String toString() {
	String rval = "";
	rval += "Environment:";
	Dictionary d = stack;
	while (d != null) {
		if (d instanceof ClassStruct) {
			ClassStruct cls = (ClassStruct) d;
			String cStr = "";
			cStr += dOut("\n         Members:", cls);
			if (!cStr.isEmpty()) rval += "\n     class " + cls.dclTok.gets() + ":" + cStr;
		} else {
			rval += dOut("\n    scope:", d);
		}
		rval += "\n";
		d = d.down;
	}
	return rval;
}
public boolean atClassLevel() {
	return stack instanceof ClassStruct;
}
public Dictionary topOfStack() {
	return stack;
}
/**
 * Scans the bottom scope in iteration order and returns the value of the entry before key of; with
 * x=1, y=2, z=3, "z" gives 2, "x" gives null and an absent key gives 3.
 */
public Object findToLeft(String of) {
	Dictionary d = stack;
	while (d.down != null) d = d.down;
	Object previous = null;
	for (Storage st : d) {
		if (st.getKey().equals(of)) return previous;
		previous = st.get(null);
	}
	return previous;
}
public void dumpStack() {
	S.p("STACK DUMP:");
	Dictionary d = stack;
	int level = 0;
	while (d != null) {
		S.dangle("level:",level++);
		for (Storage st : d) {
			S.dangle(st.getKey());
		}
		S.p();
		d = d.down;
	}
}
}
