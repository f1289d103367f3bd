/*
 * Exposes one boolean field of a given object as an interpreter Storage entry keyed by the field
 * name, and reads and writes that field on the live object through reflection.
 */
package Reflection;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import interfaces.TagSupport;

import interp.Environment;
import interp.SrcTag;
import interp.Token;

import java.lang.reflect.Field;
import java.util.ArrayList;

import storage.Storage;

public class BooleanStorage implements Storage {
	Object obj;
	Field f;
	
	public BooleanStorage(Object o,Field f){
		obj = o;
		this.f = f;
	}

	@Override
	public String getKey() {
		return f.getName();
	}

	@Override
	public Object set(Environment e, Object v) {
		// Any value counts as true except null, the string "no" and a value equal to Complex.ZERO,
		// so 2 or "yes" both store true.
		boolean val = true;
		if( "no".equals(v)) val = false;
		if(v==null) val = false;
		if(Complex.ZERO.equals(v)) val = false;
		try {
			f.set(obj, val);
		} catch (IllegalArgumentException | IllegalAccessException e1) {
			PreferencesMenu.printStackTrace(e1);
		}
		// Returns the coerced flag as a Complex, not the input value.
		return new Complex(val);
	}

	@Override
	public Object get(Environment e) {
		return n(e);
	}

	@Override
	public Complex n(Environment e) {
		try {
			return new Complex((boolean)f.get(obj));
		} catch (IllegalArgumentException | IllegalAccessException e1) {
			PreferencesMenu.printStackTrace(e1);
			// A failed read reports zero, which is the false reading.
			return Complex.ZERO;
		}
	}

	@Override
	public boolean getReadOnly() {
		return false;
	}

	@Override
	public SrcTag getSrcTag() {
		return null;
	}

	@Override
	public TagSupport.TagData getTagData() {
		return null;
	}

	@Override
	public void addReference(Token t) {	
	}

	@Override
	public ArrayList<Token> getReferences() {
		return null;
	}
}
