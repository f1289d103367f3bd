/*
 * Exposes one String field of an object as an interpreter Storage entry keyed by the field name,
 * and reads and writes the live object through reflection.
 */
package Reflection;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import interfaces.TagSupport;

import interp.BadAssign;
import interp.Environment;
import interp.SrcTag;
import interp.Token;

import java.lang.reflect.Field;
import java.util.ArrayList;

import storage.Storage;

class StringStorage implements Storage{
	Object obj;
	Field f;

	public StringStorage(Object o,Field f){
		obj = o;
		this.f = f;
	}

	public String getKey() {
		return f.getName();
	}

	public Object set(Environment e,Object v) {
		// A value that is not a String is ignored and the field keeps its old text, but the value
		// is still returned.
		if(v instanceof String){
			try {
				f.set(obj, (String)v);
			} catch (IllegalArgumentException | IllegalAccessException e1) {
				// A reflection failure reaches the interpreter as a BadAssign that names the
				// field.
				throw new BadAssign("bad value for "+getKey()+":", v);
			}
		}
		return v;
	}

	@Override
	public Object get(Environment e) {
		try {
			return f.get(obj);
		} catch (IllegalArgumentException | IllegalAccessException e1) {
			PreferencesMenu.printStackTrace(e1);
			return null;
		}
	}

	@Override
	public Complex n(Environment e) {
		// Text has no numeric reading, so this always gives NaN.
		return Complex.NaN;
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
