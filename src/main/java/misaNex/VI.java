/*
 * Pairs a voltage and a current, attaches optional tags plus parameter and report values captured
 * from static fields at construction, and derives sums, differences, scaling, impedance and power
 * from the pair. makeZ and impToVI build pairs whose voltage-to-current ratio is a chosen
 * impedance.
 */
package misaNex;

import Units.Amps;
import Units.Ohms;
import Units.Volts;

import jalnobex.Complex;
import jalnobex.SCMath;

import java.util.ArrayList;

import parameters.ParamValuePair;

import utilities.S;

public class VI {
	public Volts v;
	public Amps i;	

	public VI () {
		v = new Volts(0.0); i = new Amps(0.0);
	}
	
	/**
	 * Each tagging constructor copies the static arrays below into these instance fields, so
	 * callers set the statics before building a VI to have them recorded.
	 */
	public ParamValuePair[] stampedParamValuePairs = null;
	public static ParamValuePair[] paramValuePairsToStamp = null;
	
	public Object[] reportValues = null;
	public static Object[] valuesAtCreation = null;
	
	private ArrayList<Object> tags = null;
	
	/**
	 * A list is flattened one level into the tags and other non-null objects are appended; tags is
	 * created on the first addition, so an empty list leaves it null.
	 */
	public void tag(Object f) {
		if (f == null) return;
		if (f instanceof ArrayList) {
			for (Object g:  (ArrayList)f) {
				if (tags == null) {
					tags = new ArrayList<Object>();
				}
				tags.add(g);
			}
			return;
		}
		if (f != null) {
			if (tags == null) {
				tags = new ArrayList<Object>();
			}
			tags.add(f);
		}
	}
	void tag(Object[] t) {
		for (Object f: t) {
			tag(f);
		}
		stampedParamValuePairs = paramValuePairsToStamp;
		reportValues = valuesAtCreation;
	}
	
	public  VI(Complex volts, Complex i, Object... tag) {
		this.v = new Volts(volts);
		this.i = new Amps(i);
		tag(tag);

	}
	
	public  VI(double v, double i, Object... tag) {
		this.v = new Volts(v); this.i = new Amps(i);
		tag(tag);
		
	}
	
	/**
	 * Shares vi's Volts and Amps objects; vi's tags are not carried over.
	 */
	public VI(VI vi, Object...t) {
		v = vi.v; i = vi.i;
		tag(t);
	}
	
	public  String toString() {
		String rval = "v:" + v + " i:" + this.i;
		if (tags != null) {
			rval += " tags:";
			for (Object a: tags) {
				rval += " " + a;
			}
		}
		if (stampedParamValuePairs != null) {
			rval += " stamps:";
			for (ParamValuePair pvp: stampedParamValuePairs) {
				rval += " " + pvp;
			}
		}
		if (reportValues != null) {
			rval += " reportValues:";
			for (Object o: reportValues) {
				rval += " " + o;
			}
		}
		return rval;
	}
	
	boolean equals(VI vi) {
		if (vi.v.essentiallyEquals(v) && vi.i.essentiallyEquals(i)) return true;
		return false;
	}
	
	public Ohms getZ() {
		return v.safeDiv(i);
	}

	public VI times(Complex scale) {
		return new VI (v.times(scale), i.times(scale));
	}
	
	 public double watts() {
		 return SCMath.power(v, getZ());
	 }
	 
	 public static final VI ZERO = new VI(Complex.ZERO, Complex.ZERO);
	 public static final VI NaN = new VI(Complex.NaN, Complex.NaN);
	 
	/**
	 * Unit voltage with current 1/r, so getZ returns r; r = 50 gives i = 0.02.
	 */
	public static VI makeZ(Complex r) {
		VI rval = new VI(Complex.ONE, r.inverse());
		return rval;
	}

	class EmptyTags extends ArrayList<Object> {
		public boolean add (Object o) {throw new RuntimeException("Attempt to add to empty VI tags");}
		public void add (int i, Object o) {throw new RuntimeException("Attempt to add to empty VI tags");}
	}
	
	/**
	 * Without tags, returns a fresh list whose add methods throw.
	 */
	public ArrayList<Object> getTags() {
		return tags == null ? new EmptyTags() : tags;
	}

	public VI plus(VI arg) {
		return new VI(v.plus(arg.v), i.plus(arg.i));
	}

	/**
	 * True when a stamped pair has a non-null vOfPOf() of type other than −1.
	 */
	public boolean hasDot () {
		if (stampedParamValuePairs == null) return false;
		for (ParamValuePair pvp: stampedParamValuePairs) {
			if (pvp.vOfPOf() != null && pvp.vOfPOf().getType() != -1) return true;
		}
		return false;
	}
	public final static S myS = new S();

	/**
	 * Prints the difference through S.p whenever either component is nonzero.
	 */
	public VI minus(VI a) {
		VI rval = new VI(v.minus(a.v) , i.minus(a.i));
		if (rval.v.isZero() && rval.i.isZero()) {
		} else {
			S.p( "diff:"  + rval);

		}
		return rval;
	}

	public void setTags(ArrayList<Object> arrayList) {
		this.tags = arrayList;
		return;
	}

	
	/**
	 * Voltage z over one amp, so getZ yields z.
	 */
	public static VI impToVI(Complex z) {
		return new VI(z, new Amps(1));
	}

	
}
