/*
 * Wraps one numeric field of an object as an interpreter Storage entry and converts between the
 * interpreter's Complex values and the field's Integer, Double or Complex type through reflection.
 * The field's current value decides the conversion in both directions.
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

/**only handles types Integer, Double, and Complex*/
class NumberStorage implements Storage{
	Object obj;
	Field f;

	public NumberStorage(Object o,Field f){
		obj = o;
		this.f = f;
	}

	@Override
	public String getKey() {
		return f.getName();
	}

	@Override
	public Object set(Environment e, Object v) {
		// Any input that is not a Complex is stored as NaN.
		Complex val = Complex.NaN;
		if(v instanceof Complex){
			val = (Complex)v;
		}
		try {
			// An int field takes the real part truncated toward zero, so 3.9 stores 3; a double
			// field takes the real part; a Complex field takes the value itself. A field that
			// holds null matches none of the cases and keeps its value.
			Object current = f.get(obj);
			if(current instanceof Integer) f.set(obj, (int)val.real());
			if(current instanceof Double) f.set(obj, val.real());
			if(current instanceof Complex) f.set(obj, val);
		} catch (IllegalArgumentException | IllegalAccessException e1) {
		}
		// Returns the argument as given, not the converted value.
		return v;
	}

	@Override
	public Object get(Environment e) {
		return n(e);
	}

	@Override
	public Complex n(Environment e) {
		try {
			Object value = f.get(obj);
			if(value instanceof Integer) return new Complex((int)value);
			if(value instanceof Double) return new Complex((double)value);
			if(value instanceof Complex) return new Complex((Complex)value);
		} catch (IllegalArgumentException | IllegalAccessException e1) {
			PreferencesMenu.printStackTrace(e1);
		}
		// Reached when the field cannot be read or its value is of none of the three types.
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
