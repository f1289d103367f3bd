/*
 * A straight wire between two points with a radius at each end, exposed to the interpreter as a
 * dictionary of named fields. Its geometry lives in one Segment, and the diameter field reads and
 * writes through getDiameters and setDiameters. Wires compare by endpoints, end radii and segment
 * count, and WireList orders lists of them through Utils.compareArrayLists. Each instance takes a
 * numeric tag from a static counter, which serves as its name until a user name or referrer key is
 * set.
 */
package nec2;

import jalnobex.Complex;

import interp.AnArray;
import interp.BadAssign;
import interp.BadValue;
import interp.Dictionary;
import interp.ICode;
import interp.NeedsReferrer;
import interp.SrcTag;

import java.util.ArrayList;

import lists.ComplexList;

import storage.Memory;
import storage.Storage;

import utilities.S;
import utilities.XYZ;

public class Wire  extends Dictionary implements Comparable<Wire>, NeedsReferrer {
	/**
	 * Each list takes an id from a static counter; ordering is by size first, then wire by wire.
	 */
	public static class WireList extends ArrayList<Wire> implements Comparable<WireList> {
		static int unique = 0;
		int id = ++unique;
		public WireList(){super();}
		public WireList(WireList wl) {super(wl);}
		public void clear(){
			super.clear();
		}
		@Override
		public int compareTo(WireList o) {
			if ( o == null ) {
				throw new NullPointerException();
			}
			return Utils.compareArrayLists(this,o);
		}
		/**
		 * Wraps each wire in a Memory cell keyed "e" so the list can be handed to the interpreter
		 * as an array.
		 */
		public AnArray asAnArray()  {
			AnArray rval = new AnArray();
			for ( Wire wire : this ) {
				rval.add(new Storage[]{ new Memory("e", wire )});
			}
			return rval;
		}

		/**
		 * Returns the first member equal by compareTo, meaning same geometry, radii and segment
		 * count, which need not be the same object; null if none.
		 */
		public Wire findEquivalent(Wire w) {
			for ( Wire scn : this)
				if ( scn.equals(w) )
					return scn;
			return null;
		}
	}
	public SrcTag tag = null;
	public Segment ftr = null;
	/**
	 * Part of equality and hashing, and the divisor in getSegLength; starts at 0.
	 */
	int numSegments = 0;
	Wire partOf = null;
	boolean isDeckWire;
    static int nextWireTag = 1;
    /**
     * Pre-increment of a counter starting at 1, so the first wire created gets tag 2.
     */
    int wireTag = ++nextWireTag;
    ComplexList currents = new ComplexList();
	String uName = null;
	boolean useSAE = false;
	/**
	 * Falls back to the tag as text and caches it, so once this has run, setReferrer no longer
	 * changes the name.
	 */
	String getUserName() {
		if ( uName == null )
			uName = new StringBuilder().append(wireTag).toString();
		return uName;
	}
	public void setUserName(String s) {
		uName = s;
	}
	ArrayList<Double> drivenPoints = new ArrayList<Double>();

	public Wire(SrcTag tag, ComplexList f, ComplexList t, double radii[]) throws NECException, BadValue {
		this(tag,new XYZ(f),new XYZ(t),radii);
	}
	public Wire (SrcTag tag, XYZ f, XYZ t)  {
		this(tag, f, t, null);
	}
	public Wire (SrcTag tag, double sx, double sy, double sz, double ex, double ey, double ez, double radius) {
		this(tag,new XYZ(sx,sy,sz),new XYZ(ex,ey,ez),new double[]{radius,radius});
	}

	/**
	 * The segment is built first because the length check and every dictionary getter read ftr. A
	 * length under 1e-6 is reported through ICode.error with both endpoints. The name, diameter,
	 * length and currents entries are computed on each read, while from and to hold lists built
	 * here.
	 */
	public Wire(SrcTag srcTag, XYZ f, XYZ t, double[] radii) {
		tag = srcTag;
		ftr = new Segment(f,t,radii);
		double len = ftr.length();
		if ( len < 1e-6 ) {
			String msg = new StringBuilder().append("wire ").append(tag).append(" too short:").append(String.format("%g",len)).append(" start:").append(f).append(" end:").append(t).toString();
			ICode.error(tag,msg);
		}
		add("name", (e)->getUserName());
		add("from",new ComplexList(ftr.from));
		add("to",new ComplexList(ftr.to));
		add("diameter", (e)->getDiameters(), (e,v)-> setDiameters(tag,v));
		add("length", (e)-> new Complex(ftr.length()));
		add("currents", (e)-> currents);
	}
	/**
	 * A single number is a diameter, halved into both end radii. A list of one or two values is
	 * stored directly as radii, not halved: 0.004 gives radii of 0.002, while [0.002, 0.003] sets
	 * from 0.002 and to 0.003. Zeros, other lengths and other types raise BadAssign.
	 */
	Object setDiameters(SrcTag tag, Object v) {
		if ( v instanceof Complex) {	// float value
			if ( ((Complex)v).isZero() )
				throw new BadAssign(tag,"diameter can't be 0 :" + v );
			double val = ((Complex)v).real();
			ftr.fromRadius = val/2;
			ftr.toRadius = val/2;
			return v;
		}
		if ( v instanceof AnArray ) {
			try {
				// An interpreter array is turned into a list so it falls into the list branch
				// below; a non-numeric element becomes a BadAssign.
				v = new ComplexList((AnArray)v);
			} catch (BadValue e) {
				throw new BadAssign(tag, "Needed a number but got:" + v);
			}
		}
		if ( v instanceof ComplexList ) {
			ComplexList lst = (ComplexList)v;
			double from,to;
			if ( lst.size()== 1 ) {
				from = lst.get(0).real();
				to = from;
			}else if (lst.size() == 2 ) {
				from = lst.get(0).real();
				to = lst.get(1).real();
			} else throw new BadAssign(tag,"one or two radii please:" + v );
			if ( from == 0 )
				throw new BadAssign(tag,"radius can't be 0 :" + from );
			if ( to == 0 )
				throw new BadAssign(tag,"radius can't be 0 :" + to);
			ftr.fromRadius = from;
			ftr.toRadius = to;
			return v;
		} else throw new BadAssign(tag, "Bad value for radius:" + v);
	}
	/**
	 * Doubles each end's radius; equal ends give one number, otherwise a two-element list.
	 */
	Object getDiameters() {
		double from = ftr.fRadius() *2;
		double to = ftr.tRadius() *2;
		if ( from == to)
			return new Complex(from);
		return new ComplexList(new double[] {from,to});
	}
	@Override
	public int hashCode() {
		int rval = ftr.from.hashCode();
		rval = 17 * rval + Double.hashCode(ftr.fRadius());
		rval = 17 * rval + Double.hashCode(ftr.tRadius());
		rval = 17 * rval + numSegments;
		return rval;
	}
	static S myS = new S();
	@Override
	public boolean equals (Object with) {
		if ( ! (with instanceof Wire) )
			return false;
		if ( compareTo((Wire)with) == 0 )
			return true;
		return false;
	}
	@Override
	public int compareTo(Wire other) {
		if ( other == null )
			throw new NullPointerException();
		int soFar = ftr.from.compareTo(other.ftr.from);
		if ( soFar == 0 )
			soFar = ftr.to.compareTo(other.ftr.to);
		if ( soFar == 0 )
			soFar = Double.compare(ftr.fRadius(),other.ftr.fRadius());
		if ( soFar == 0 )
			soFar = Double.compare(ftr.tRadius(),other.ftr.tRadius());
		if ( soFar == 0 )
			soFar = Integer.valueOf(numSegments).compareTo(other.numSegments);
		return soFar;
	}
	public void clear(){
		super.clear();
	}
	@Override
	public void setReferrer(Storage st) {
		if ( uName == null && st != null ) uName = st.getKey();
	}
	@Override
	public String toString (){
		String name = getUserName();
		try {
			if ( Integer.valueOf(name) != null) name = ""; // untagged wire
		} catch (Exception e) {
		}
		String rval = new StringBuilder().append("wire: ").append(name).
				append(" tag:").append(wireTag).append("  #segs:").append(numSegments).toString();
		if ( partOf != null && partOf != this)
			rval += (" partOf " + partOf.getUserName());
		rval += " " + ftr;
		rval += isDeckWire;
		return rval;
	}
	public double getSegLength() {
		// Wire length split evenly, e.g. 2.0 over 10 segments gives 0.2.
		return ftr.length()/numSegments;
	}

}
