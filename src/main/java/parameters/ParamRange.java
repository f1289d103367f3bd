/*
 * Holds a numeric range (from, to) with a current value. The interpreter sees it both as a SetGet,
 * whose value reads and writes as the real part of a Complex, and as a Dictionary with from, to
 * and value entries. The constructors choose a default value when none is given or when the given
 * one lies outside the range: the geometric mean for same-sign bounds, the midpoint otherwise.
 * parseRangeString turns text made of signed numbers and {a,b} groups into sorted, merged ranges,
 * using parse for each item. The bounds may come in either order; min and max normalize them.
 */
package parameters;

import jalnobex.Complex;

import interp.BadAssign;
import interp.Dictionary;
import interp.Environment;
import interp.SetGet;
import interp.SrcTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.S;

public class ParamRange extends Dictionary implements SetGet, Comparable<ParamRange> {
	double from;
	double to;
	double value;
	public boolean alreadySet = false;
	
	
	/**
	 * Constructors: ParamRange()  ParamRange(f,t) ParamRange(f,val,t)
	 * Also toString
	 * Random returns random double from range, uniformly in relation to octaves
	 * forceInRange pulls val into range
	 * ParamRange has Dictionary entries for from,to and value
	 */
	public ParamRange(double f, double v, double t, boolean set) {
		from = f;
		to = t;
		alreadySet = set;
		value = v;
		add("from",e->new Complex(from),(e,val)->{from = ((Complex)val).real(); return new Complex(from);});
		add("to",e->new Complex(to),(e,val)->{ to = ((Complex)val).real(); return new Complex(to);});
		add("value",e->new Complex(value),(e,val)->{ value = ((Complex)val).real(); return new Complex(value);});
	}
	public ParamRange(double v) {
		// By default the range spans every finite double.
		this(-Double.MAX_VALUE,v,Double.MAX_VALUE);
	}
	public ParamRange(Complex c) {
		this(c.real());
	}
	public ParamRange() {
		this(0);
	}
	public ParamRange(double f, double t) {
		this(f,chooseDefaultRangeValue(f,t),t);
	}
	public ParamRange(double f, double v, double t) {
		// Example: (1, 50, 10) puts 50 outside 1..10, so the value becomes sqrt(1*10) ≈ 3.162.
		this(f, isInRangeWorker(f,v,t) ? v : chooseDefaultRangeValue(f,t),t,false);
	}
	public ParamRange(Complex f, Complex v, Complex t) {
		this(f.real(), v.real(), t.real());
	}
	
	public ParamRange(Complex f, Complex t) {
		// The default is halved here: for 2..8, sqrt(16) = 4 gives a value of 2.
		this(f.real(), chooseDefaultRangeValue(f.real(),t.real()) / 2.,t.real());
	}
	
	public ParamRange(ParamRange r,Complex v) {
		this(r.from, v.real(),r.to);
	}
	public double forceInRange(double v) {
		double tmp = Math.max(v, min());
		tmp = Math.min(tmp, max());
		return tmp;
	}
	public boolean logsOK() {
		// True only when both bounds are nonzero and share a sign; a zero bound gives signum 0.
		if (Math.signum(from)*Math.signum(to) == 1)
			return true;
		return false;
	}
	public double random() {
		if (logsOK()) {
			// Draws log-uniformly: for 1..100, each decade is equally likely. The result takes the
			// sign of to.
			double span = Math.log(Math.abs(to)) - Math.log(Math.abs(from));
			double along = span * Math.random();
			double rval = Math.exp(Math.log(Math.abs(from)) + along) * Math.signum(to);
			return rval;
		} else {
			// With mixed signs or a zero bound, the draw falls back to uniform.
			return (to - from) * Math.random() + from;
		}
	}
	
	public static boolean isInRangeWorker(double f, double v, double t) {
		boolean tooLow = v < Math.min(f,t);
		boolean tooHigh = v > Math.max(f,t);
		if (!tooLow && !tooHigh)
			return true;
		return false;
	}
	
	boolean includesZero() {
		if (Math.signum(from)*Math.signum(to)==1.)
			return true;
		return false;
	}
	static double chooseDefaultRangeValue(double f,double t) {
		// Example: (-4, -9) gives -sqrt(36) = -6; (-2, 6) gives the midpoint 2.
		if (Math.signum(f)*Math.signum(t)==1.)
			return Math.sqrt(Math.abs(f) * Math.abs(t)) * Math.signum(f);
		else
			return (f+t)/2.;
	}
	
	public boolean isInRange(double v) {
		return isInRangeWorker(from,v,to);
	}
	@Override
	public String toString() {
		String rval = "";
		rval += from+":"+to;
		return rval;
	}
	public double min() {
		return Math.min(from,to);
	}
	public double max() {
		return Math.max(from,to);
	}
	public double length() {
		return max()-min();
	}
	@Override
	public SrcTag getSrcTag() {
		return null;
	}
	@Override
	public Object set(Environment e, Object v) {
		// Only value changes, and it is not checked against from and to.
		if (this.getReadOnly())
			throw new BadAssign(getSrcTag(), "Writing to read only value");
		if (!(v instanceof Complex))
			throw new BadAssign(getSrcTag(), "Illegal value:"+v);
		value = ((Complex)v).real();
		return v;
	}
	@Override
	public Object get(Environment e) {
		return new Complex(value);
	}
	@Override
	public Complex n(Environment e) {
		return new Complex(value);
	}
	boolean readOnly = false;
	@Override
	public boolean getReadOnly() {
		return readOnly;
	}
	/**
	 * One number gives the zero-width range a..a, and two give a range; more than two, or a number
	 * that doesn't parse, returns null. "+-" and "-+" add both the range and its negation, "-"
	 * adds only the negation, and any other sign string keeps the range as is.
	 */
	static ArrayList<ParamRange> parse(String signs, String s) {
		s = s.trim();
		// Splitting on single spaces depends on parseRangeString having collapsed whitespace
		// already.
		String pair[] = s.split("\\s");
		if (pair.length == 0) return null;
		if (pair.length > 2) return null;
		Complex a = null;
		Complex b = null;
		if (pair.length > 0) {
			a = Complex.valueOf(pair[0]);
			b = a;
		}
		if (pair.length > 1) {
			b = Complex.valueOf(pair[1]);
		}
		if (a == null) return null;
		if (b == null) return null;
			
		ParamRange r = new ParamRange(a.real(),b.real());
		// The bounds are ordered so that the negation (-to, -from) is ordered too: {2,1} becomes
		// 1:2, and its negation -2:-1.
		r = new ParamRange(Math.min(r.from, r.to),Math.max(r.from, r.to));
		ArrayList<ParamRange> rval = new ArrayList<>();
		if ("+-".equals(signs)) {
			rval.add(r);
			rval.add(new ParamRange(-r.to,-r.from));
		} else if ("-+".equals(signs)) {
			rval.add(r );
			rval.add(new ParamRange(-r.to,-r.from));
		} else if ("-".equals(signs))
			rval.add(new ParamRange(-r.to,-r.from));
		else
			// '+'
			rval.add(r);
		return rval;
	}
	/**
	 * Group 1 is the sign prefix, group 2 the contents of the braces and group 3 the rest, which
	 * is parsed next.
	 */
	static Pattern curlys = Pattern.compile("([\\+\\-]*)\\s*\\{([^\\}]+)\\}(.*)");
	
	/**
	 * Matches a sign prefix followed by one token that starts with a digit or a dot.
	 */
	static Pattern number = Pattern.compile("([\\+\\-]*)\\s*([\\.\\d][^\\s]*)(.*)");
	static Pattern patterns[] = {curlys, number};
	static ArrayList<ParamRange> parseRangeString(String s) {
		s = s.trim();
		// Commas become spaces, so "{1,2}" reaches parse as "1 2".
		s = s.replaceAll(",", " ");
		s = s.replaceAll("\\s+", " ");
		Matcher m;
		ArrayList<ParamRange> rval = new ArrayList<>();
		while (!"".equals(s)) {
			s = s.trim();
			m = null;
			for (Pattern p : patterns) {
				m = p.matcher(s);
				if (m.lookingAt())
					break;
			}
			// If neither pattern matches, m holds the last tried matcher and the whole string is
			// rejected with null.
			if (!m.lookingAt()) return null;
			ArrayList<ParamRange> r =  parse(m.group(1),m.group(2));
			if (r == null) return null;
			rval.addAll(r);
			s = m.group(3);
		}
		if (rval.size() != 0)
			Collections.sort(rval);
		ArrayList<ParamRange> merged = new ArrayList<>();
		while (!rval.isEmpty()) {
			ParamRange r = rval.get(0);
			if (rval.size() > 1)
				if (rval.get(1).from <= r.to) {
					r.to = Math.max(r.to,rval.get(1).to);
					rval.remove(1);
					continue;
				}
			merged.add(r);
			rval.remove(0);
		}
		return merged;
	}
	public static void main(String...args) {
		// Prints the merged ranges for a sample mixing a bare number with -, +- and + groups.
		ArrayList<ParamRange> r = parseRangeString("0n,-{1,2},+-{4,5},+{6,7}");
		for (ParamRange scn: r) {
			S.p("scn:",scn);
		}
	}
	@Override
	public int compareTo(ParamRange o) {
		// Ranges are ordered by from alone; null sorts before every range.
		if (o == null) return 1;
		return Double.compare(from, o.from);
	}
	public double middle() {
		return (to + from) / 2.;
	}
}
