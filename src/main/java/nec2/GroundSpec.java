/*
 * Describes the ground model for a simulation: its type (none for free space, Sommerfeld, perfect
 * or MININEC) and its conductivity and dielectric constant. The predicates tell the rest of the
 * program which ground types allow ground connections and elevation zero. getDictionary exposes
 * the values to scripts.
 */
package nec2;

import jalnobex.Complex;

import interp.Dictionary;

public class GroundSpec {
	
	public enum Type { NONE, SOMMERFELD, PERFECT, MININEC };
	
	Double mhos;
	Double dielectric;
	Type	type = Type.NONE;
	
	public String toString() {
		String 			rval = "";
		if( type == Type.NONE )
			rval += "freeSpace";
		else {
			rval += type;
			rval += " " + mhos;
			rval += " " + dielectric;
		}
		return rval;
	}
	
	/**
	 * Only MININEC and perfect ground accept a ground connection.
	 */
	public boolean connectionOK() {
		if( type == Type.MININEC || type == Type.PERFECT )
			return true;
		return false;
	}
	
	/**
	 * Only free space and perfect ground accept elevation zero.
	 */
	public boolean elevationZeroOK() {
		if( type == Type.NONE || type == Type.PERFECT )
			return true;
		return false;
	}
	
	Dictionary dict = null;
	/**
	 * Built once and cached: "type" is fixed at first build, while the lambdas read mhos and
	 * dielectric on each access, NaN when unset.
	 */
	public Dictionary getDictionary() {
		if( dict != null )
			return dict;
		dict = new Dictionary();
		dict.add("type", type.toString());
		dict.add("mhos", e -> { if( mhos != null ) return new Complex( mhos ); else return Complex.NaN; } );
		dict.add("dielectric", e -> { if( dielectric != null ) return new Complex( dielectric ); else return Complex.NaN; } );
		
		return dict;
	}
	
	public GroundSpec() {
		;
	}
	
	public boolean isPresent() {
		if( type == Type.NONE )
			return false;
		return true;
	}
	
	public boolean isSommerfeld() {
		if( type == Type.SOMMERFELD )
			return true;
		return false;
	}
	
	public boolean isMiniNEC() {
		if( type == Type.MININEC )
			return true;
		return false;
	}
	
	public boolean isPerfect() {
		if( type == Type.PERFECT )
			return true;
		return false;
	}
	
	public GroundSpec(double m, double d, Type t) {
		mhos = m;
		dielectric = d;
		type = t;
	}
	
	public GroundSpec( GroundSpec p ) {
		mhos = p.mhos;
		dielectric = p.dielectric;
		type = p.type;
	}

}
