/*
 * Computes L-network element values that carry one complex impedance to another at a given
 * frequency in MHz, in a lowpass form (shunt capacitor, series inductor) and a highpass form
 * (series capacitor, shunt inductor), with loss factors Qc and Qh. The public lowpass and highpass
 * methods replace a zero Q with a large finite one. Each then tries one root of a closed-form
 * quadratic in the from-to direction. If that yields element values that are not both
 * non-negative, it tries the other root with from and to swapped and negates the values. Each
 * solver derives an intermediate impedance and two reactances, and AutoResults turns the
 * reactances into farads and henries.
 */
package jalnobex;

import utilities.S;

// This class calculates lowpass and highpass L-network matches between two impedances.
// A Q of 0 means lossless. The closed-form expressions turn into NaN when an
// "infinite" Q multiplies 0, so a huge finite Q is used instead.
// All arithmetic is done in doubles through the small helpers below.
public class AutoTunes {
    public static String Undefined = "undefined";
    public static String LowpassDown = "lowpassDown";
    public static String LowpassUp = "lowPassUp";
    public static String HighpassUp = "highpassUp";
    public static String HighpassDown = "highpassDown";

	/**
	 * Handles only exponents 0 to 3; any other exponent prints a message and returns 0. Every call
	 * in this class passes 2.0.
	 */
	static double power(double a ,double b) {
		if (b == 0.0) return 1.0;
		if (b == 1.0) return a;
		if (b == 2.0) return a*a;
		if (b == 3.0) return a*a*a;
		System.out.println("Autotune bad assumption b != 2  b is:"+b);
		return 0;
	}
	/**
	 * Product of all arguments; with no arguments it returns 1. Unlike plus, the result is not
	 * passed through rAn.
	 */
	static double times(double... x) {
		double rval = 1;
		for (double d : x) rval *= d;
		return rval;
	}
	static double rAn(double d) {// hook for rounding results; currently returns the value unchanged
		return d;
	}
	/**
	 * Sum of all arguments, 0.0 when empty, passed through rAn.
	 */
	static double plus(double... x) {
		double rval = 0.0;
		for (double d : x) rval += d;
		return rAn(rval);
	}
	static double sqrt(double d) {
		return rAn(Math.sqrt(d));
	}
	static double negate(double d) {
		return rAn(-d);
	}
	static S myS = new S();
	/**
	 * Substituted for a Q of 0. With Q = 1e6 a loss term such as d*Q/(1+Q*Q) is about d*1e-6, so
	 * the result stays within about a millionth of the lossless value while every product stays
	 * finite.
	 */
	final static double infiniteQ = 1e6;
	/**
	 * A zero argument only prints a message; the division still runs and gives an IEEE infinity,
	 * which usually ends up as NaN or infinite element values further on.
	 */
	static double inverse(double a) {
		if (a == 0.0) S.p("division by 0");
		return rAn(1/a);
	}

	/**
	 * Non-static inner class, so each static solver builds a throwaway AutoTunes just to create
	 * one.
	 */
	public class AutoResults {
		/**
		 * Intermediate impedance between the two elements, set by the four solvers; it stays null
		 * in a fallback result.
		 */
		public Complex wayPoint;
		public Complex from;
		public Complex to;
		public double frequency;
		public double Qc, Qh;
		/**
		 * Filled from the constructor's last two arguments; every caller here passes Qc then Qh,
		 * so Qshunt holds the capacitor Q even in highpass where the capacitor is in series.
		 */
		public double Qshunt, Qseries;
		// Values left in place when no match is computed
		public double shuntC = 0.0;
		public double seriesL = 0.0;
		/**
		 * A lowpass result keeps 1e10 here and in seriesC because setLowVals writes only shuntC
		 * and seriesL; a highpass result likewise keeps 0 in shuntC and seriesL.
		 */
		public double shuntL = 1e10;
		public double seriesC = 1e10;
		/**
		 * Only lowpass() and highpass() change these flags, and only on a successful branch; a
		 * fallback from highpass therefore still reads lowpass = true.
		 */
		public boolean lowpass = true;
		public boolean shuntFirst = true;
		public double cVal, hVal;
		public AutoResults(double freq, Complex f, Complex t, double qshunt, double qseries) {
			frequency = freq;
			from = f;
			to = t;
			Qshunt = qshunt;
			Qseries = qseries;
		}
		/**
		 * Converts reactances in ohms to parts using w = 2*pi*MHz*1e6. For example, MHz = 1 and c
		 * = h = 50 give w of about 6.283e6, shuntC = 1/(6.283e6*50), about 3.18e-9 F, and seriesL
		 * = 50/6.283e6, about 7.96e-6 H. A negative reactance gives a negative part value, which
		 * the callers test for.
		 */
		public void setLowVals(double MHz, double h,double c) {
			double w = MHz * Math.PI * 2 * 1e6;
			shuntC = 1/w/c;
			seriesL = h/w;
		}
		/**
		 * Same conversion with the roles swapped: c sets the series capacitor and h the shunt
		 * inductor. For example, h = 50 at 14 MHz gives shuntL = 50/8.796e7, about 5.68e-7 H.
		 */
		public void setHighVals(double MHz, double h,double c) {
			double w = MHz * Math.PI * 2 * 1e6;
			seriesC = 1/w/c;
			shuntL = h/w;
		}
		String d2e(double val) {
			return SCMath.doubleToEng(val);
		}
		/**
		 * Multi-line summary listing all four part slots, so whichever pair was not computed shows
		 * its default value.
		 */
		public String toString() {
			String rval = "AutoResults from:"+from+" to:"+to+" through:"+wayPoint;
			rval += "\n\t"+(lowpass?"lowpass ":"highpass ")+(shuntFirst?"shunt":"series");
			rval += "\n\t Qshunt:"+Qshunt +"   Qseries:"+Qseries;
			rval += "\n\t seriesL:"+d2e(seriesL)+" shuntC:"+d2e(shuntC);
			rval += "\n\t seriesC:"+d2e(seriesC)+" shuntL:"+d2e(shuntL);
			return rval;
		}
	}
	/**
	 * False for NaN and for either infinity, the two ways the closed-form expressions fail.
	 */
	boolean usable(double d) {
		if (Double.isNaN(d)) return false;
		if (Double.isInfinite(d)) return false;
		return true;
	}

    /**
     * A result is accepted only when both values share a usable sign. NaN fails every comparison,
     * so a negative discriminant or a zero denominator in either solver falls through to the
     * default result.
     */
    public static AutoResults highpass(double MHz, Complex from, Complex to, double Qc, double Qh) {
        if (Qc == 0.0) Qc = infiniteQ;
        if (Qh == 0.0) Qh = infiniteQ;
        // First attempt: the plus-sqrt root, from source to load, with shunt first.
        AutoResults rval = highPassT1(MHz, from, to, Qc, Qh);
        // A value of exactly 0 passes this test as well as the one on the other branch.
        if (rval.seriesC >= 0 && rval.shuntL >= 0) {
            //just return this up... it is set up already
			rval.lowpass = false;
			rval.shuntFirst = true;
        }
        else {
            // Second attempt: the minus-sqrt root with the impedances swapped. This models the
            // network from the other end, so the element order flips and a valid answer comes back
            // with both values non-positive.
            rval = highPassT2(MHz, to, from, Qc, Qh);
            if (rval.seriesC <= 0 && rval.shuntL <= 0) {
                rval.lowpass = false;
				rval.shuntFirst = false;
                //negate all of the values
                rval.seriesC = - rval.seriesC;
                rval.shuntL = - rval.shuntL;
            }
            else {
                //no usable solution: return the default results
				rval = new AutoTunes().new AutoResults(MHz, from, to, Qc, Qh);
            }
        }
        // The second attempt and the fallback were built with swapped or default endpoints, so the
        // caller's from and to are restored here.
        rval.from = from;
        rval.to = to;
		//report the caller's Q values, undoing the infinite-Q substitution
        if (Qc == infiniteQ) Qc = 0.0;
        if (Qh == infiniteQ) Qh = 0.0;
        // A caller who passed exactly 1e6 also reads back 0 here, and Qshunt/Qseries still hold
        // the substituted 1e6 from the constructor.
        rval.Qc = Qc;
        rval.Qh = Qh;
        return rval;
    }

	/**
	 * Minus-sqrt root of the highpass equations. Its denominator 2*(1+Qc^2)*(b-a*Qh) is -2 times
	 * the first factor inside the 4*(...)*(...) term under the root, so t1 is the textbook
	 * quadratic root and b == a*Qh divides by zero. With a = from.real, b = from.imag, d = to.real
	 * and e = to.imag, it returns the intermediate point (t1, t2), series capacitor reactance c
	 * and shunt inductor reactance h. It differs from highPassT1 only in the sign in front of each
	 * sqrt.
	 */
	public static AutoResults highPassT2(double MHz, Complex from, Complex to, double Qc, double Qh) {
		double a = from.real();
		double b = from.imag();
		double d = to.real();
		double e = to.imag();
		// Real part of the intermediate point. A negative value under the sqrt gives NaN here, and
		// it then spreads to t2, c, h and both part values.
		double t1 = times(times(1.0, inverse(times(2.0, plus(1.0, power(Qc, 2.0)), plus(b, negate(times(a, Qh)))))),
				plus(times(negate(power(a, 2.0)), Qc), negate(times(power(b, 2.0), Qc)), times(2.0, b, e, Qc),
				times(2.0, b, d, power(Qc, 2.0)), negate(times(power(a, 2.0), Qh)), negate(times(power(b, 2.0), Qh)),
				negate(times(2.0, a, e, Qc, Qh)), negate(times(2.0, a, d, power(Qc, 2.0), Qh)),
				negate(sqrt(plus(power(plus(times(negate(power(a, 2.0)), Qc), negate(times(power(b, 2.0), Qc)),
				times(2.0, b, e, Qc), times(2.0, b, d, power(Qc, 2.0)), negate(times(power(a, 2.0), Qh)),
				negate(times(power(b, 2.0), Qh)), negate(times(2.0, a, e, Qc, Qh)),
				negate(times(2.0, a, d, power(Qc, 2.0), Qh))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(b, power(Qc, 2.0))), times(a, Qh), times(a, power(Qc, 2.0), Qh)),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				times(power(a, 2.0), d, Qc), times(power(b, 2.0), d, Qc), negate(times(2.0, b, d, e, Qc)),
				negate(times(b, power(d, 2.0), power(Qc, 2.0))), times(a, power(e, 2.0), Qh),
				times(2.0, a, d, e, Qc, Qh), times(a, power(d, 2.0), power(Qc, 2.0), Qh)))))))));
		// Imaginary part of the intermediate point, using the same discriminant scaled by Qc and
		// the same sign choice as t1.
		double t2 = times(negate(times(1.0,
				inverse(times(2.0, plus(1.0, power(Qc, 2.0)), plus(b, negate(times(a, Qh))))))),
				plus(times(negate(2.0), b, e), negate(times(2.0, b, d, Qc)),
				negate(times(power(a, 2.0), power(Qc, 2.0))), negate(times(power(b, 2.0), power(Qc, 2.0))),
				times(2.0, a, e, Qh), negate(times(power(a, 2.0), Qc, Qh)), negate(times(power(b, 2.0), Qc, Qh)),
				times(2.0, a, d, Qc, Qh),
				negate(times(Qc,
				sqrt(plus(power(plus(times(negate(power(a, 2.0)), Qc), negate(times(power(b, 2.0), Qc)),
				times(2.0, b, e, Qc), times(2.0, b, d, power(Qc, 2.0)), negate(times(power(a, 2.0), Qh)),
				negate(times(power(b, 2.0), Qh)), negate(times(2.0, a, e, Qc, Qh)),
				negate(times(2.0, a, d, power(Qc, 2.0), Qh))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(b, power(Qc, 2.0))), times(a, Qh), times(a, power(Qc, 2.0), Qh)),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				times(power(a, 2.0), d, Qc), times(power(b, 2.0), d, Qc), negate(times(2.0, b, d, e, Qc)),
				negate(times(b, power(d, 2.0), power(Qc, 2.0))), times(a, power(e, 2.0), Qh),
				times(2.0, a, d, e, Qc, Qh), times(a, power(d, 2.0), power(Qc, 2.0), Qh))))))))));
		// Series reactance from the gap between the intermediate point and the load. For Qc = 1e6
		// this is about t2 - e + 1e-6*(d - t1), essentially the imaginary-part difference.
		double c = plus(times(times(d, Qc), inverse(plus(1.0, power(Qc, 2.0)))),
				negate(times(times(e, power(Qc, 2.0)), inverse(plus(1.0, power(Qc, 2.0))))),
				negate(times(times(Qc, t1), inverse(plus(1.0, power(Qc, 2.0))))),
				times(times(power(Qc, 2.0), t2), inverse(plus(1.0, power(Qc, 2.0)))));

		// Shunt reactance. Every term shares the denominator (1+Qh^2)*((a-t1)^2+(b-t2)^2), so an
		// intermediate point equal to from divides by zero. For large Qh the Qh^2 terms dominate
		// and h tends to ((a^2+b^2)*t2 - b*(t1^2+t2^2)) / ((a-t1)^2+(b-t2)^2).
		double h = plus(times(times(power(a, 2.0), Qh, t1),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				times(times(power(b, 2.0), Qh, t1),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(a, Qh, power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(b, power(Qh, 2.0), power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				times(times(power(a, 2.0), power(Qh, 2.0), t2),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				times(times(power(b, 2.0), power(Qh, 2.0), t2),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(a, Qh, power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(b, power(Qh, 2.0), power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))));
        AutoResults rval;
		rval = new AutoTunes().new AutoResults(MHz, from, to, Qc, Qh);
		// The computed Q arguments, possibly the 1e6 substitute, are stored as Qshunt and Qseries.
		// The flags stay at their defaults for highpass() to set.
		rval.wayPoint = new Complex(t1, t2);
		rval.setHighVals(MHz, h, c);
		return rval;
	}
	/**
	 * Plus-sqrt counterpart of highPassT2, identical in every other term; highpass() calls it
	 * first with the caller's from and to.
	 */
	public static AutoResults highPassT1(double MHz, Complex from, Complex to, double Qc, double Qh) {
		double a = from.real();
		double b = from.imag();
		double d = to.real();
		double e = to.imag();
		// Same quadratic as in highPassT2 but adding the square root, which selects the other
		// intersection point.
		double t1 = times(times(1.0, inverse(times(2.0, plus(1.0, power(Qc, 2.0)), plus(b, negate(times(a, Qh)))))),
				plus(times(negate(power(a, 2.0)), Qc), negate(times(power(b, 2.0), Qc)), times(2.0, b, e, Qc),
				times(2.0, b, d, power(Qc, 2.0)), negate(times(power(a, 2.0), Qh)), negate(times(power(b, 2.0), Qh)),
				negate(times(2.0, a, e, Qc, Qh)), negate(times(2.0, a, d, power(Qc, 2.0), Qh)),
				sqrt(plus(power(plus(times(negate(power(a, 2.0)), Qc), negate(times(power(b, 2.0), Qc)),
				times(2.0, b, e, Qc), times(2.0, b, d, power(Qc, 2.0)), negate(times(power(a, 2.0), Qh)),
				negate(times(power(b, 2.0), Qh)), negate(times(2.0, a, e, Qc, Qh)),
				negate(times(2.0, a, d, power(Qc, 2.0), Qh))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(b, power(Qc, 2.0))), times(a, Qh), times(a, power(Qc, 2.0), Qh)),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				times(power(a, 2.0), d, Qc), times(power(b, 2.0), d, Qc), negate(times(2.0, b, d, e, Qc)),
				negate(times(b, power(d, 2.0), power(Qc, 2.0))), times(a, power(e, 2.0), Qh),
				times(2.0, a, d, e, Qc, Qh), times(a, power(d, 2.0), power(Qc, 2.0), Qh))))))));
		// Qc times the square root is added here rather than subtracted, matching the root chosen
		// for t1.
		double t2 = times(negate(times(1.0,
				inverse(times(2.0, plus(1.0, power(Qc, 2.0)), plus(b, negate(times(a, Qh))))))),
				plus(times(negate(2.0), b, e), negate(times(2.0, b, d, Qc)),
				negate(times(power(a, 2.0), power(Qc, 2.0))), negate(times(power(b, 2.0), power(Qc, 2.0))),
				times(2.0, a, e, Qh), negate(times(power(a, 2.0), Qc, Qh)), negate(times(power(b, 2.0), Qc, Qh)),
				times(2.0, a, d, Qc, Qh),
				times(Qc,
				sqrt(plus(power(plus(times(negate(power(a, 2.0)), Qc), negate(times(power(b, 2.0), Qc)),
				times(2.0, b, e, Qc), times(2.0, b, d, power(Qc, 2.0)), negate(times(power(a, 2.0), Qh)),
				negate(times(power(b, 2.0), Qh)), negate(times(2.0, a, e, Qc, Qh)),
				negate(times(2.0, a, d, power(Qc, 2.0), Qh))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(b, power(Qc, 2.0))), times(a, Qh), times(a, power(Qc, 2.0), Qh)),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				times(power(a, 2.0), d, Qc), times(power(b, 2.0), d, Qc), negate(times(2.0, b, d, e, Qc)),
				negate(times(b, power(d, 2.0), power(Qc, 2.0))), times(a, power(e, 2.0), Qh),
				times(2.0, a, d, e, Qc, Qh), times(a, power(d, 2.0), power(Qc, 2.0), Qh)))))))));
		// Same series-reactance expression as highPassT2, evaluated at this root's intermediate
		// point.
		double c = plus(times(times(d, Qc), inverse(plus(1.0, power(Qc, 2.0)))),
				negate(times(times(e, power(Qc, 2.0)), inverse(plus(1.0, power(Qc, 2.0))))),
				negate(times(times(Qc, t1), inverse(plus(1.0, power(Qc, 2.0))))),
				times(times(power(Qc, 2.0), t2), inverse(plus(1.0, power(Qc, 2.0)))));

		// Same shunt-reactance expression as highPassT2, with the same zero denominator when (t1,
		// t2) equals from.
		double h = plus(times(times(power(a, 2.0), Qh, t1),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				times(times(power(b, 2.0), Qh, t1),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(a, Qh, power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(b, power(Qh, 2.0), power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				times(times(power(a, 2.0), power(Qh, 2.0), t2),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				times(times(power(b, 2.0), power(Qh, 2.0), t2),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(a, Qh, power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(b, power(Qh, 2.0), power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qh, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))));
        AutoResults rval;
		rval = new AutoTunes().new AutoResults(MHz, from, to, Qc, Qh);
		rval.wayPoint = new Complex(t1, t2);
		rval.setHighVals(MHz, h, c);
		return rval;
	}

	/**
	 * Tries the minus-sqrt lowpass root first and the plus-sqrt root with swapped endpoints
	 * second, the reverse of the order used by highpass. The acceptance rules, NaN fall-through
	 * and Q restoration are the same.
	 */
	public static AutoResults lowpass(double MHz, Complex from, Complex to, double Qc, double Qh) {
        if (Qc == 0.0) Qc = infiniteQ;
        if (Qh == 0.0) Qh = infiniteQ;
        // The first attempt is reported as shunt first, with endpoints in the caller's order.
        AutoResults rval = lowPassT2(MHz, from, to, Qc, Qh);
        if (rval.seriesL >= 0 && rval.shuntC >= 0) {
			//just return this up... it is set up already
			rval.lowpass = true;
			rval.shuntFirst = true;
        }
        else {
            // Reversed direction: both values come back non-positive when this root is valid, and
            // they are negated below.
            rval = lowPassT1(MHz, to, from, Qc, Qh);
            if (rval.seriesL <= 0 && rval.shuntC <= 0) {
				rval.lowpass = true;
				rval.shuntFirst = false;//computed with from and to swapped
                //negate all of the values
                rval.seriesL = - rval.seriesL;
                rval.shuntC = - rval.shuntC;
            }
            else {
                //no usable solution: return the default results
                rval = new AutoTunes().new AutoResults(MHz, from, to, Qc, Qh);
            }
        }
        rval.from = from;
        rval.to = to;
		//report the caller's Q values, undoing the infinite-Q substitution
        if (Qc == infiniteQ) Qc = 0.0;
        if (Qh == infiniteQ) Qh = 0.0;
        // As in highpass, only Qc and Qh are restored to 0; the Qshunt and Qseries inside rval
        // keep the substituted value.
        rval.Qc = Qc;
        rval.Qh = Qh;
        return rval;
    }

	/**
	 * Minus-sqrt root of the lowpass equations, with a, b, d and e the real and imaginary parts of
	 * from and to. The shared denominator 2*(b+a*Qc)*(1+Qh^2) is again -2 times the first bracket
	 * under the root, so b == -a*Qc divides by zero. It returns the intermediate point, series
	 * inductor reactance h and shunt capacitor reactance c.
	 */
	public static AutoResults lowPassT2(double MHz, Complex from,  Complex to, double Qc, double Qh) {
		double a = from.real();
		double b = from.imag();
		double d = to.real();
		double e = to.imag();
		// Real part of the intermediate point; a negative value under the sqrt makes it NaN, and
		// that carries through to the part values.
		double t1 = times(plus(times(power(a, 2.0), Qc), times(power(b, 2.0), Qc), times(power(a, 2.0), Qh),
				times(power(b, 2.0), Qh), negate(times(2.0, b, e, Qh)), negate(times(2.0, a, e, Qc, Qh)),
				times(2.0, b, d, power(Qh, 2.0)), times(2.0, a, d, Qc, power(Qh, 2.0)),
				negate(sqrt(plus(power(plus(times(power(a, 2.0), Qc), times(power(b, 2.0), Qc),
				times(power(a, 2.0), Qh), times(power(b, 2.0), Qh), negate(times(2.0, b, e, Qh)),
				negate(times(2.0, a, e, Qc, Qh)), times(2.0, b, d, power(Qh, 2.0)),
				times(2.0, a, d, Qc, power(Qh, 2.0))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(a, Qc)), negate(times(b, power(Qh, 2.0))),
				negate(times(a, Qc, power(Qh, 2.0)))),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				negate(times(a, power(e, 2.0), Qc)), negate(times(power(a, 2.0), d, Qh)),
				negate(times(power(b, 2.0), d, Qh)), times(2.0, b, d, e, Qh), times(2.0, a, d, e, Qc, Qh),
				negate(times(b, power(d, 2.0), power(Qh, 2.0))), negate(times(a, power(d, 2.0), Qc, power(Qh, 2.0)))))))))),
				inverse(times(2.0, plus(b, times(a, Qc)), plus(1.0, power(Qh, 2.0)))));
		// Imaginary part, using the same discriminant scaled by Qh and the same minus sign as t1.
		double t2 = times(plus(times(2.0, b, e), times(2.0, a, e, Qc), negate(times(2.0, b, d, Qh)),
				times(power(a, 2.0), Qc, Qh), times(power(b, 2.0), Qc, Qh), negate(times(2.0, a, d, Qc, Qh)),
				times(power(a, 2.0), power(Qh, 2.0)), times(power(b, 2.0), power(Qh, 2.0)),
				negate(times(Qh,
				sqrt(plus(power(plus(times(power(a, 2.0), Qc), times(power(b, 2.0), Qc), times(power(a, 2.0), Qh),
				times(power(b, 2.0), Qh), negate(times(2.0, b, e, Qh)), negate(times(2.0, a, e, Qc, Qh)),
				times(2.0, b, d, power(Qh, 2.0)), times(2.0, a, d, Qc, power(Qh, 2.0))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(a, Qc)), negate(times(b, power(Qh, 2.0))),
				negate(times(a, Qc, power(Qh, 2.0)))),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				negate(times(a, power(e, 2.0), Qc)), negate(times(power(a, 2.0), d, Qh)),
				negate(times(power(b, 2.0), d, Qh)), times(2.0, b, d, e, Qh), times(2.0, a, d, e, Qc, Qh),
				negate(times(b, power(d, 2.0), power(Qh, 2.0))), negate(times(a, power(d, 2.0), Qc, power(Qh, 2.0))))))))))),
				inverse(times(2.0, plus(b, times(a, Qc)), plus(1.0, power(Qh, 2.0)))));
		// Series inductor reactance from the gap to the load. For Qh = 1e6 it is about e - t2 +
		// 1e-6*(d - t1), the imaginary-part difference, which is the reverse sign of the highpass
		// c.
		double h = plus(times(times(d, Qh), inverse(plus(1.0, power(Qh, 2.0)))),
				times(times(e, power(Qh, 2.0)), inverse(plus(1.0, power(Qh, 2.0)))),
				negate(times(times(Qh, t1), inverse(plus(1.0, power(Qh, 2.0))))),
				negate(times(times(power(Qh, 2.0), t2), inverse(plus(1.0, power(Qh, 2.0))))));

		// Shunt capacitor reactance over (1+Qc^2)*((a-t1)^2+(b-t2)^2). It divides by zero when the
		// intermediate point equals from, and for large Qc it tends to (b*(t1^2+t2^2) -
		// (a^2+b^2)*t2) / ((a-t1)^2+(b-t2)^2).
		double c = plus(times(times(power(a, 2.0), Qc, t1),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				times(times(power(b, 2.0), Qc, t1),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(a, Qc, power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				times(times(b, power(Qc, 2.0), power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(power(a, 2.0), power(Qc, 2.0), t2),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(power(b, 2.0), power(Qc, 2.0), t2),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(a, Qc, power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				times(times(b, power(Qc, 2.0), power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))));
        AutoResults rval;
		rval = new AutoTunes().new AutoResults(MHz, from, to, Qc, Qh);
		rval.wayPoint = new Complex(t1, t2);
		// Only shuntC and seriesL are written; shuntL and seriesC keep 1e10.
		rval.setLowVals(MHz, h, c);
		return rval;
	}
	/**
	 * Plus-sqrt counterpart of lowPassT2, identical except for the sign on each sqrt; lowpass()
	 * uses it only with from and to swapped.
	 */
	public static AutoResults lowPassT1(double MHz, Complex from, Complex to, double Qc, double Qh) {
		double a = from.real();
		double b = from.imag();
		double d = to.real();
		double e = to.imag();
		// Other root of the same quadratic: the square root is added where lowPassT2 subtracts it.
		double t1 = times(plus(times(power(a, 2.0), Qc), times(power(b, 2.0), Qc), times(power(a, 2.0), Qh),
				times(power(b, 2.0), Qh), negate(times(2.0, b, e, Qh)), negate(times(2.0, a, e, Qc, Qh)),
				times(2.0, b, d, power(Qh, 2.0)), times(2.0, a, d, Qc, power(Qh, 2.0)),
				sqrt(plus(power(plus(times(power(a, 2.0), Qc), times(power(b, 2.0), Qc), times(power(a, 2.0), Qh),
				times(power(b, 2.0), Qh), negate(times(2.0, b, e, Qh)), negate(times(2.0, a, e, Qc, Qh)),
				times(2.0, b, d, power(Qh, 2.0)), times(2.0, a, d, Qc, power(Qh, 2.0))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(a, Qc)), negate(times(b, power(Qh, 2.0))),
				negate(times(a, Qc, power(Qh, 2.0)))),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				negate(times(a, power(e, 2.0), Qc)), negate(times(power(a, 2.0), d, Qh)),
				negate(times(power(b, 2.0), d, Qh)), times(2.0, b, d, e, Qh), times(2.0, a, d, e, Qc, Qh),
				negate(times(b, power(d, 2.0), power(Qh, 2.0))), negate(times(a, power(d, 2.0), Qc, power(Qh, 2.0))))))))),
				inverse(times(2.0, plus(b, times(a, Qc)), plus(1.0, power(Qh, 2.0)))));
		// Qh times the square root is added, matching the sign chosen for t1.
		double t2 = times(plus(times(2.0, b, e), times(2.0, a, e, Qc), negate(times(2.0, b, d, Qh)),
				times(power(a, 2.0), Qc, Qh), times(power(b, 2.0), Qc, Qh), negate(times(2.0, a, d, Qc, Qh)),
				times(power(a, 2.0), power(Qh, 2.0)), times(power(b, 2.0), power(Qh, 2.0)),
				times(Qh,
				sqrt(plus(power(plus(times(power(a, 2.0), Qc), times(power(b, 2.0), Qc), times(power(a, 2.0), Qh),
				times(power(b, 2.0), Qh), negate(times(2.0, b, e, Qh)), negate(times(2.0, a, e, Qc, Qh)),
				times(2.0, b, d, power(Qh, 2.0)), times(2.0, a, d, Qc, power(Qh, 2.0))), 2.0),
				negate(times(4.0,
				plus(negate(b), negate(times(a, Qc)), negate(times(b, power(Qh, 2.0))),
				negate(times(a, Qc, power(Qh, 2.0)))),
				plus(times(power(a, 2.0), e), times(power(b, 2.0), e), negate(times(b, power(e, 2.0))),
				negate(times(a, power(e, 2.0), Qc)), negate(times(power(a, 2.0), d, Qh)),
				negate(times(power(b, 2.0), d, Qh)), times(2.0, b, d, e, Qh), times(2.0, a, d, e, Qc, Qh),
				negate(times(b, power(d, 2.0), power(Qh, 2.0))), negate(times(a, power(d, 2.0), Qc, power(Qh, 2.0)))))))))),
				inverse(times(2.0, plus(b, times(a, Qc)), plus(1.0, power(Qh, 2.0)))));
		// Same series-reactance expression as lowPassT2, evaluated at this root's intermediate
		// point.
		double h = plus(times(times(d, Qh), inverse(plus(1.0, power(Qh, 2.0)))),
				times(times(e, power(Qh, 2.0)), inverse(plus(1.0, power(Qh, 2.0)))),
				negate(times(times(Qh, t1), inverse(plus(1.0, power(Qh, 2.0))))),
				negate(times(times(power(Qh, 2.0), t2), inverse(plus(1.0, power(Qh, 2.0))))));
		// Same shunt-reactance expression as lowPassT2, with the same zero-denominator case when
		// (t1, t2) equals from.
		double c = plus(times(times(power(a, 2.0), Qc, t1),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				times(times(power(b, 2.0), Qc, t1),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(a, Qc, power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				times(times(b, power(Qc, 2.0), power(t1, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))),
				negate(times(times(power(a, 2.0), power(Qc, 2.0), t2),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(power(b, 2.0), power(Qc, 2.0), t2),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				negate(times(times(a, Qc, power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0)))))),
				times(times(b, power(Qc, 2.0), power(t2, 2.0)),
				inverse(times(plus(1.0, power(Qc, 2.0)),
				plus(power(plus(a, negate(t1)), 2.0), power(plus(b, negate(t2)), 2.0))))));
        AutoResults rval;
		rval = new AutoTunes().new AutoResults(MHz, from, to, Qc, Qh);
		rval.wayPoint = new Complex(t1, t2);
		// Signs are left as computed; lowpass() checks them and negates them for this
		// swapped-direction call.
		rval.setLowVals(MHz, h, c);
		return rval;
	}

}
