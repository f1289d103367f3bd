/*
 * Maps an object's declared fields to and from the interpreter. getDictionary wraps each String,
 * number or boolean field in a Storage that reads and writes the live object. toXMLLike and
 * fromXMLLike write and read the fields as escaped elements inside the tag named by the object's
 * _xmlTag_ field, and that field is itself never stored or restored. main round-trips a sample Dog
 * through both XML methods and prints the resulting dictionary.
 */
package Reflection;

import jalnobex.Complex;

import interp.Dictionary;

import java.lang.reflect.Field;

import utilities.S;
import utilities.XMLLike;

public class Reflections {
	
	public static Field[] getFields(Object obj){
		// Only fields declared by the object's own class are returned, not inherited ones.
		Field[] fields = obj.getClass().getDeclaredFields();
		return fields;
	}
	
	/**
	 * Passing null to get reads a static field.
	 */
	Object safeReturn(Field f){
		try {
			return f.get(null);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
		
	
	/**
	 * Note: Dictionary is filled with wrapper reflectors (Storage class)
	 * which have references to the instance passed. Any changes to 
	 * contents of the Dictionary will be changed in the reference instance. 
	 * @param obj object to be dictionarized
	 * @return dictionary of containing fields of object (referenced!)
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Dictionary getDictionary(Object obj) throws IllegalArgumentException, IllegalAccessException{
		Dictionary rval = new Dictionary();
		Field[] fields = getFields(obj);
		for(Field f : fields){
			// Makes non-public fields readable and writable, here and later in the Storage
			// wrappers, which hold these same Field objects.
			f.setAccessible(true);
			String n = f.getName();
			if(! "_xmlTag_".equals(n)){
				// The current value picks the wrapper, so a null field or a field of any other
				// type is left out of the dictionary.
				Object v = f.get(obj);
				if(v instanceof String) rval.add(new StringStorage(obj,f));
				if(v instanceof Integer) rval.add(new NumberStorage(obj,f));
				if(v instanceof Double) rval.add(new NumberStorage(obj,f));
				if(v instanceof Complex) rval.add(new NumberStorage(obj,f));
				if(v instanceof Boolean) rval.add(new BooleanStorage(obj,f));
			}
		}
		return rval;
	}

	public static String toXMLLike (Object obj) throws IllegalArgumentException, IllegalAccessException{
		String rval = "";
		Field[] fields = getFields(obj);
		String encaps = null;
		for(int ptr=0;ptr<fields.length;ptr++){
			Field field = fields[ptr];
			// The tag comes from _xmlTag_ wherever it sits among the fields. Every other field is
			// written in its string form, and a null field is written as the text null.
			if(field.getName().equals("_xmlTag_")) encaps = (String) field.get(obj);
			else{
				String n = field.getName();
				Object v = field.get(obj);
				String s = "" + v;
				rval += XMLLike.encapsEscaped(n, s);
			}
		}
		return XMLLike.encapsulate(encaps, rval);
	}

	/**
	 * Sample for main: _xmlTag_ names the wrapping tag, and the String, double, Complex and int
	 * fields cover each supported type except boolean.
	 */
	static class Dog {
		String _xmlTag_ = "_default_";
		String aString = "s";
		double aDouble = 3.14;
		Complex aComplex = new Complex(7, 13);
		int a, b, c, d;

		public Dog(int aa, int bb, int cc, int dd) {
			a = aa;
			b = bb;
			c = cc;
			d = dd;
		}
	}

	public static boolean fromXMLLike(XMLLike xmlLike, Object obj) throws IllegalArgumentException, IllegalAccessException {
		Field[] fields = getFields(obj);
		String tag = "";
		// An object without _xmlTag_ gets an error message and then uses the empty string as its
		// tag name.
		for(Field f : fields) {
			String n = f.getName();
			if(n.equals("_xmlTag_")) {
				tag = (String)f.get(obj);
				break;
			}
		}
		if(tag.equals("")) S.e("MISSING _xmlTag_");
		// Returns false if the next tag is not this object's tag.
		if (!xmlLike.takeTagIf(tag)) return false;
		String n = "";
		while (xmlLike.continueUntilEnd(tag)) {
			// Each entity name is matched against the field names; a name that matches no field
			// sets nothing.
			n = xmlLike.peekName();
			xmlLike.takeEntityIf(n);
			int ptr = 0;
			for (ptr = 0; ptr < fields.length; ptr++) {
				if (fields[ptr].getName().equals(n)) {
					// The existing value's type decides how the entity text is parsed, so a null
					// field falls through to the error message and stays null.
					Object f = fields[ptr].get(obj);
					if(! fields[ptr].getName().equals("_xmlTag_")) {
						// set the appropriate value
						if (f instanceof Integer) fields[ptr].set(obj, xmlLike.getInteger());
						else if (f instanceof Double) fields[ptr].set(obj, xmlLike.getDouble());
						else if (f instanceof Complex) fields[ptr].set(obj, xmlLike.getComplex());
						else if (f instanceof String) fields[ptr].set(obj, xmlLike.getEscapedTextString());
						else if (f instanceof Boolean) fields[ptr].set(obj, xmlLike.getBoolean());
						else S.e("Bad field f", f, fields[ptr].getType());
					}
				}
			}
		}
		return true;
	}



	static S myS = new S();
	static Dog dog = new Dog(1, 2, 3, 4);

	/**main is a test*/
	public static void main(String... args) {
		try {
			String a = toXMLLike(dog);
			Dog nDog = new Dog(0, 0, 0, 0);
			XMLLike xmlLike = new XMLLike(a);
			// Reads dog's values into nDog, replacing its zero ints with 1 to 4.
			boolean b = fromXMLLike(xmlLike, nDog);
			S.p("b", b);
			Dictionary d = getDictionary(nDog);
			S.p("d", d);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

}
