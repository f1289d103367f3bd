/*
 * Represents a complex number as two doubles and provides arithmetic, transcendental functions,
 * comparison and ordering, formatting, and parsing from text. Arithmetic and function methods
 * build new instances instead of changing the receiver; only jamX, jamY and nosetImag write the
 * fields after construction. Division goes through safeDiv, which returns a large finite real
 * instead of dividing by zero, and tan, tanh, atanh, inverse and parallel rely on this.
 * valueOf(String) normalizes the text and scans it as up to two Part objects, then combines them
 * by addition or by rotation. It falls back to oldValueOf when the first Part consumes nothing.
 * main and check run the parser against expected values.
 */
package jalnobex;

import interp.ICode;
import interp.MyValueOf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.S;
import utilities.XYZ;

public class Complex implements Comparable<Complex> {

	/*---------------------------------------------------------------------------*/
	private double x; // real
	private double y; // imaginary
	
	/*---------------------------------------------------------------------------*/
	public void jamX(double v) {
		// Overwrites the real part in place without the -0.0 normalization the constructors apply;
		// constants such as ZERO are shared instances, so calling this on one changes it for every
		// user.
		x = v;
	}
	
	/*---------------------------------------------------------------------------*/
	public void jamY(double v) {
		y = v;
	}
	
	/*---------------------------------------------------------------------------*/
	public String units() {
		return "";
	}

	/*---------------------------------------------------------------------------*/
	static final boolean doTrap = false;
	
	/*---------------------------------------------------------------------------*/
	double trap(double u) {
		// Only reports NaN or infinite input on standard output; the value is returned unchanged.
		if (Double.isNaN(u)) System.out.println("NaN arg to complex");
		if (Double.isInfinite(u)) System.out.println("Infinity to complex");
		return u;
	}
	/*---------------------------------------------------------------------------*/
	// To create a new Complex
	public Complex(double u, double v) {
		// Adding +0.0 turns -0.0 into +0.0 under IEEE rules. == treats the two zeros as equal, but
		// Double.hashCode does not, so without this step equal values could hash differently.
		x = u + +0.0;
		y = v + +0.0;
	}
	
	/*---------------------------------------------------------------------------*/
	public Complex(double u) {
		x = u + +0.0;
		y = +0.0;
	}
	
	/*---------------------------------------------------------------------------*/
	// booleans are inherently real
	public Complex(boolean b) {
		// true becomes 1 and false becomes 0, which is how gt, ge, le and lt report their results
		// as numbers.
		x = b ? 1 : 0;
		y = +0.0;
	}
	
	/*---------------------------------------------------------------------------*/
	public static final Complex TINY = new Complex(1e-100, 0);
	public static final Complex HALF = new Complex(0.5, 0);
	public static final Complex FIVE = new Complex(5, 0);
	public static final Complex FOUR = new Complex(4, 0);
	public static final Complex THREE = new Complex(3, 0);
	public static final Complex TWO = new Complex(2, 0);
	public static final Complex ONE = new Complex(1, 0);
	public static final Complex JONE = new Complex(0, 1);
	public static final Complex MONE = new Complex(-1, 0);    // deprecate me
	public static final Complex MINUSONE = new Complex(-1, 0);
	public static final Complex ZERO = new Complex(0, 0);
	public static final Complex INFINITE = new Complex(
			Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);    // deprecate me
	public static final Complex TEN = new Complex(10., 0);
	public static final Complex TWENTY = new Complex(20., 0);
	public static final Complex FIFTY = new Complex(50., 0);
	public static final Complex ROOTHALF = new Complex(Math.sqrt(2) / 2,
			Math.sqrt(2) / 2);
	public static final Complex J40 = new Complex(0, 40);
	public static final Complex HUGE = new Complex(1e50, 0);  
	public static final Complex MIN_VALUE = new Complex(Double.MIN_VALUE, Double.MIN_VALUE);
	public static final Complex MAX_VALUE = new Complex(Double.MAX_VALUE, Double.MAX_VALUE);
	
	/*---------------------------------------------------------------------------*/
	public static final Complex J = new Complex(0, 1);
	public static final Complex MINUSJ = new Complex(0, -1);
	
	/*---------------------------------------------------------------------------*/
	public static final Complex ROOT2 = new Complex(2L).sqrt();
	public static final Complex PI = new Complex(Math.PI);
	public static final Complex NaN = new Complex(Double.NaN, Double.NaN);
	
	/*---------------------------------------------------------------------------*/
	public Complex NaN() {
		return new Complex(Double.NaN, Double.NaN);
	}
	
	/*---------------------------------------------------------------------------*/
	// USE ONLY IN TRANSMISSIONLINE ALGORITHM! Here is used to
	// force and imageinary value w/ 0 real part, but have it propagate
	// thru some calculation (product w/ Infinite real part).
	// Other than that, do not use!
	/*---------------------------------------------------------------------------*/
	public void nosetImag(double v) {
		y = v;
	}
	
	/*---------------------------------------------------------------------------*/
	public double real() {
		return x;
	}
	
	/*---------------------------------------------------------------------------*/
	public double imag() {
		return y;
	}
	
	/*---------------------------------------------------------------------------*/
	public double magnitude() {
		// Values on an axis skip the squaring, so (1e200, 0) gives 1e200 exactly instead of
		// overflowing inside x*x.
		if (x == 0)
			return Math.abs(y);
		else if (y==0)
			return Math.abs(x);
		else
			return Math.sqrt(x * x + y * y);
	}

	/*---------------------------------------------------------------------------*/
	// returns -PI to +PI
	public double radians() {
		return Math.atan2(y, x);
	}

	/*---------------------------------------------------------------------------*/
	// returns -180 to +180
	public double degrees() {
		// Converts the atan2 result in (-PI, PI] to degrees; for example (1,1) gives PI/4, which
		// becomes 45.
		double tmp = radians() * 360. / Math.PI / 2.;
		return tmp;
	}

	/*---------------------------------------------------------------------------*/
	public Complex rotateRadians(double radians) {
		// Multiplies by cos + j sin of the angle; for example (1,0) rotated by PI/2 gives about
		// (0,1).
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		double newx = (x * cos - y * sin);
		double newy = (y * cos + x * sin);
		return new Complex(newx,newy);
	}
	
	/*---------------------------------------------------------------------------*/
	public Complex asinh() { // sinh, cosh, tanh are defined below
		// Computes log(z + sqrt(z*z + 1)); for example z = 0 gives log(1) = 0.
		Complex part = times(this).plus(1).sqrt();
		Complex rslt = plus(part).log();
		return rslt;
	}

	/*---------------------------------------------------------------------------*/
	public Complex acosh() {
		// Computes log(z + sqrt(z*z - 1)); for example z = 1 gives log(1) = 0.
		Complex part = times(this).minus(ONE).sqrt();
		Complex rslt = plus(part).log();
		return rslt;
	}

	/*---------------------------------------------------------------------------*/
	public Complex atanh() {
		// Computes 0.5*log((1+z)/(1-z)). At z = 1 the divisor is zero, so safeDiv returns 1e99 and
		// the result is about 0.5*227.96 = 113.98 instead of infinity.
		Complex sum = ONE.plus(this);
		Complex diff = ONE.minus(this);
		Complex rslt = sum.safeDiv(diff).log().times(0.5);
		return rslt;
	}

	/*---------------------------------------------------------------------------*/
	public Complex conj() {
		return new Complex(x, -y);
	}

	/*---------------------------------------------------------------------------*/
	public Complex plus(Complex... args) {
		// Sums all arguments onto this value in one pass; with no arguments it returns a copy.
		double r = x;
		double i = y;
		for (Complex arg : args) {
			r += arg.real();
			i += arg.imag();
		}
		return new Complex(r, i);
	}

	/*---------------------------------------------------------------------------*/
	public Complex plus(double a) {
		return new Complex(x + a, y);
	}

	/*---------------------------------------------------------------------------*/
	public Complex minus(Complex... args) {
		double r = x;
		double i = y;
		for (Complex arg : args) {
			r -= arg.real();
			i -= arg.imag();
		}
		return new Complex(r, i);
	}
	
	/*---------------------------------------------------------------------------*/
	public Complex minus(double arg) {
		return new Complex(x - arg, y);
	}

	/*---------------------------------------------------------------------------*/
	public Complex times(Complex... args) {
		// Multiplies left to right, keeping the running product in r and i. Each step applies
		// (a+jb)(c+jd) = (ac-bd) + j(ad+bc).
		double r = x;
		double i = y;
		for (Complex arg : args) {
			if (arg == null) {
				ICode.error(null, "null arg");
			}
			double nR = (r * arg.real() - i * arg.imag());
			double nI = (r * arg.imag() + i * arg.real());
			r = nR;
			i = nI;
		}
		return new Complex(r, i);
	}
	
	/*---------------------------------------------------------------------------*/
	public Complex times(double d) {
		return new Complex(real() * d, imag()*d);
	}

	/*---------------------------------------------------------------------------*/
	public Complex safeDiv(Complex w) {
		// Divides by multiplying by the conjugate of w over |w|^2. For example (1+j)/(1-j): den =
		// 2, real = (1-1)/2 = 0, imag = (1+1)/2 = 1, giving j.
		double den = (w.real() * w.real() + w.imag() * w.imag()); 
		// squared magnitude of the divisor
		if (den == 0.) {
			// A zero divisor gives a signed 1e99 on the real axis, chosen only from the sign of
			// this real part; the imaginary part is dropped and a zero real part gives +1e99.
			if (x < 0)
				return new Complex(-1e99, 0);
			else
				return new Complex(1e99, 0);
		} else {
			return new Complex(
					((x * w.real() + y * w.imag()) / den),
					((y * w.real() - x * w.imag()) / den));
		}
	}

	/*---------------------------------------------------------------------------*/
	public Complex safeDiv(double div) {
		// Uses the same zero-divisor rule as safeDiv(Complex): it returns -1e99 when the real part
		// is negative and 1e99 otherwise.
		if (div == 0.) {
			if (x < 0)
				return new Complex(-1e99, 0);
			else
				return new Complex(1e99, 0);
		} else {
			return new Complex(x / div, y / div);
		}
	}

	/*---------------------------------------------------------------------------*/
	public Complex exp() {
		// Computes e^x(cos y + j sin y); for example (0, PI) gives about (-1, 0).
		Complex rval=  new Complex(Math.exp(x) * Math.cos(y), Math.exp(x)
				* Math.sin(y));
		return rval;
	}

	/*---------------------------------------------------------------------------*/
	public Complex ejx() {
		// Builds exp(y)(cos x + j sin x), taking the angle from the real part and the scale from
		// the imaginary part, the reverse of exp().
		return new Complex(Math.exp(y) * Math.cos(x), Math.exp(y)
				* Math.sin(x));
	}

	/*---------------------------------------------------------------------------*/
	public Complex log() {  // ln
		if (isNaN())
			return NaN;
		else if (isZero())
			return new Complex(-1e200);
		else {
			double newMag = magnitude();
			Complex rval = new Complex(Math.log(newMag), radians());
			return rval;
		}
	}

	/*---------------------------------------------------------------------------*/
	public boolean isInfinite() {
		if (Double.isInfinite(x)) return true;
		if (Double.isInfinite(y)) return true;
		return false;
	}
	/*---------------------------------------------------------------------------*/
	public Complex sqrt() {
		// On the real axis the root is exact: a negative real such as -4 gives j2, and a positive
		// one gives its plain square root.
		if (y == 0.) {
			if (x < 0) {
				return new Complex(0, Math.sqrt(-x));
			} else {
				return new Complex(Math.sqrt(x));
			}
		}
		// Otherwise the root has the square root of the magnitude at half the angle. Because
		// radians() lies in (-PI, PI], this is the principal root; for example j gives (0.7071,
		// 0.7071).
		double r = Math.sqrt(magnitude());
		double theta = radians() / 2;
		Complex rval =  new Complex(r * Math.cos(theta), r * Math.sin(theta));
		return rval;
	}

	/*---------------------------------------------------------------------------*/
	private double cosh(double gammal) {
		return (Math.exp(gammal) + Math.exp(-gammal)) / 2.;
	}

	/*---------------------------------------------------------------------------*/
	private double sinh(double theta) {
		return (Math.exp(theta) - Math.exp(-theta)) / 2.;
	}

	/*---------------------------------------------------------------------------*/
	public Complex sin() {
		// Uses sin(x+jy) = sin x cosh y + j cos x sinh y, with the real helpers cosh and sinh
		// defined above.
		return new Complex(cosh(y) * Math.sin(x), sinh(y) * Math.cos(x));
	}

	/*---------------------------------------------------------------------------*/
	public Complex cos() {
		// Uses cos(x+jy) = cos x cosh y - j sin x sinh y.
		return new Complex(cosh(y) * Math.cos(x), -sinh(y) * Math.sin(x));
	}

	/*---------------------------------------------------------------------------*/
	public Complex sinh() {
		return new Complex(sinh(x) * Math.cos(y), cosh(x) * Math.sin(y));
	}

	/*---------------------------------------------------------------------------*/
	public Complex cosh() {
		return new Complex(cosh(x) * Math.cos(y), sinh(x) * Math.sin(y));
	}

	/*---------------------------------------------------------------------------*/
	public Complex tan() {
		// Divides through safeDiv, so where cos is exactly zero the result is a signed 1e99
		// instead of an infinity.
		return sin().safeDiv(cos());
	}

	/*---------------------------------------------------------------------------*/
	public Complex tanh() {
		return sinh().safeDiv(cosh());
	}

	/*---------------------------------------------------------------------------*/
	// De-meaning: rotate 180 degrees.
	/*---------------------------------------------------------------------------*/
	public Complex chs() {
		return new Complex(-x, -y);
	}

	/*---------------------------------------------------------------------------*/
	// for casting
	/*---------------------------------------------------------------------------*/
	public static Complex mustBe(Object val) {
		// Uses the shared NaN constant as the default when val is not a Complex.
		return mustBe(val,Complex.NaN);
	}
	
	/*---------------------------------------------------------------------------*/
	// for casting
	/*---------------------------------------------------------------------------*/
	public static Complex mustBe(Object val, Complex otherwise) {
		if (val instanceof Complex) return (Complex)val;
		else return otherwise;
	}

	/*---------------------------------------------------------------------------*/
	private String formatNumber(double d, int numChars, boolean truncate) {
		// Magnitudes below 1e-50 are printed as zero before SCMath.doubleToEng formats the number.
		if (Math.abs(d)<1e-50) d=0.0;    // avoid imaginary '0' infinitesimals
		return SCMath.doubleToEng(d, numChars, truncate);
	}

	/*---------------------------------------------------------------------------*/
	// for printing
	/*---------------------------------------------------------------------------*/
	@Override
	public String toString() {
		return toString(6);
	}

	/*---------------------------------------------------------------------------*/
	// for printing
	// flags are optional args
	// flags[0] "truncate"
	// flags[1] "drop parens"
	// flags[2] "print x:y as r<angle
	/*---------------------------------------------------------------------------*/
	public String toString(int numChars, boolean ... flags) {
		if (Double.isNaN(x) && Double.isNaN(y))
			return "NaN";
		// A non-positive numChars means the width comes from PreferencesMenu.getNumParamChars().
		if (numChars <= 0) numChars = PreferencesMenu.getNumParamChars();
			// positive reals may print as a wire gauge
			if (y == 0 && x > 0) {
				// A positive pure real that the helper maps to a non-null gauge string is returned
				// as-is, before any flags are read; otherwise formatting continues below.
				String s = MyValueOf.gaugeFromDiameterInInches(x);
				if (s instanceof String) {
					return s;
				}
		}
		// Missing flags default to false, so toString(6) prints rectangular form with parentheses
		// and without truncation.
		boolean truncate      = flags.length > 0 ? flags[0] : false;
		boolean dropParens    = flags.length > 1 ? flags[1] : false;
		boolean angle         = flags.length > 2 ? flags[2] : false;
		
		String all;
		
		// ignore too-small values
		double xVal = x;
		double yVal = y;
		
		if (Math.abs(yVal)<1e-50) yVal=0.0;
		if (Math.abs(xVal)<1e-50) xVal=0.0;		
		
		// An all-zero value prints as a bare "0" without parentheses, and a pure real below also
		// returns without parentheses whatever the flags say.
		if (xVal==0 && yVal==0) return "0";

		// in interest of speed - we special-case purely-real values
		all = "";
		if (yVal == 0) {
			all = formatNumber(xVal, numChars, truncate);
			return all;
		} else if (angle == false && xVal == 0) {
			// A pure imaginary prints as "j" or "-j" followed by the magnitude, which is omitted
			// for unit magnitude; for example (0,-2) gives "(-j" plus the formatted 2 plus ")".
			all = (yVal < 0 ? "-" : "") + "j";
			if (Math.abs(y) != 1)
				all += formatNumber(Math.abs(yVal), numChars, truncate);
		} else if (angle) { // angle print - magnitude/_degrees
			// Polar form prints the magnitude, then "/_", then the angle in degrees from
			// degrees(), which is the same syntax the parser reads back as a rotation.
			all = formatNumber(magnitude(), numChars, truncate)
					+ "/_" +
					formatNumber(degrees(), numChars, truncate);
		} else {
			all = formatNumber(xVal, numChars, truncate)
					+ (yVal < 0 ? "-" : "+") + "j";
			if (Math.abs(yVal) != 1)
				all += formatNumber(Math.abs(yVal), numChars, truncate);
		}
		if (dropParens) {
			return all;
		} else {
			return "(" + all + ")";
		}
	}

	/*---------------------------------------------------------------------------*/
	// works with NaN or null
	// requires equality - not epsilon similarity
	/*---------------------------------------------------------------------------*/
	public boolean equals(Complex v) {
		// Two values with any NaN part are equal to each other, even if their other parts differ;
		// otherwise both parts must match exactly.
		if (v == null) return false;
		else if (v.isNaN() && isNaN())
			return true; // NaN==NaN - per above description    				
		else if (v.real() == x && v.imag() == y)
			return true;
		else
			return false;
	}
	
	/*---------------------------------------------------------------------------*/
	// works with NaN or null
	// requires equality - not epsilon similarity
	/*---------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object what) {
		if (what instanceof String) {
			// A string is parsed first. Text that fails to parse gives null, and equals(Complex)
			// returns false for null.
			return equals(Complex.valueOf((String) what));

		} else if (what instanceof Complex) {
			return equals((Complex) what);
		
		} else if (what instanceof Double) {
			// A boxed Double, Integer or Float matches only when the imaginary part is exactly
			// zero and the real part is numerically equal.
			if (y == 0. && x == ((Double) what).doubleValue())
				return true;
			return false;

		} else if (what instanceof Integer) {
			if (y == 0. && x == ((Integer) what).intValue())
				return true;
			return false;

		} else if (what instanceof Float) {
			if (y == 0. && x == ((Float) what).floatValue())
				return true;
			return false;

		} else {
			return false;
		}
	}

	/*---------------------------------------------------------------------------*/
	// Requires exact equality!
	/*---------------------------------------------------------------------------*/
	public boolean isZero() {
		if (x == 0 && y == 0)
			return true;
		else
			return false;
	}

	/*---------------------------------------------------------------------------*/
	public boolean notZero() {
		return !isZero();
	}

	/*---------------------------------------------------------------------------*/
	public Complex inverse() {
		// A nonzero real takes a direct reciprocal; zero goes through safeDiv and becomes +1e99,
		// since the dividend's real part is 1.
		if (y == 0 && x != 0)
			return new Complex(1. / x);
		else
			return new Complex(1., 0.).safeDiv(this);
	}

	/*---------------------------------------------------------------------------*/
	public Complex negate() {
		return new Complex(-x, -y);
	}

	/*---------------------------------------------------------------------------*/
	// requires 1e-12 similar, which will fail against exact values
	/*---------------------------------------------------------------------------*/
	public static boolean essentiallyEquals(double a, double b) {
		return essentiallyEquals(a, b, 1e-12);
	}
	
	/*---------------------------------------------------------------------------*/
	public static boolean essentiallyEquals(double a, double b, double epsilon) {
		double diff = Math.abs(a - b);

		// The a == b test catches equal infinities, whose difference is NaN. Both branches below
		// then compare the absolute difference with epsilon; for example 1.0 and 1.0+1e-13 pass
		// the default 1e-12.
		if (a == b) {
			return true;
		} else if (a == 0 || b == 0 || diff < Double.MIN_NORMAL) {
			// relative error is not meaningful her. use absoult error
			return diff < epsilon;
		} else {
			return (diff < epsilon);
		}
	}

	/*---------------------------------------------------------------------------*/
	public boolean essentiallyEqualsZero() {
		// The test uses an absolute tolerance: the magnitude must be below 1e-6.
		return magnitude() < 1e-6;
	}
	
	/*---------------------------------------------------------------------------*/
	public boolean essentiallyEquals(Complex a, double epsilon) {
		// Scales epsilon by the larger magnitude, making the test relative. For example 1000 and
		// 1000.0001 with epsilon 1e-6 give a tolerance of 1e-3, and the difference of 1e-4 passes.
		double mag = Math.max(a.magnitude(), this.magnitude());
		epsilon = epsilon * mag;
		if (Complex.essentiallyEquals(a.real(), this.real(), epsilon) == false) return false;
		if (Complex.essentiallyEquals(a.imag(), this.imag(), epsilon) == false) return false;
		return true;
	}
	
	/*---------------------------------------------------------------------------*/
	public boolean essentiallyEquals(Complex a) {
		// The tolerance is one part in 1e12 of the larger magnitude. When both values are zero it
		// is 0, and the exact a == b check still accepts them.
		double mag = Math.max(a.magnitude(), this.magnitude());
		if (Complex.essentiallyEquals(a.real(), this.real(), mag/1e12) == false) return false;
		if (Complex.essentiallyEquals(a.imag(), this.imag(), mag/1e12) == false) return false;
		return true;
	}
	
	/*---------------------------------------------------------------------------*/
	public boolean isNaN() {
		if (Double.isNaN(x) || Double.isNaN(y))
			return true;
		else
			return false;
	}

	/*---------------------------------------------------------------------------*/
	// for comparison, etc - it's possible to get a Danger!! by
	// dividing by a number very close to zero. We avoid that
	// issue by limiting the smallest number.
	/*---------------------------------------------------------------------------*/
	public Complex atLeast(double val) {
		// Zero becomes (val, 0), and any value smaller than val becomes |val| on the real axis,
		// losing its angle. For example (1e-20, 1e-20).atLeast(1e-12) gives (1e-12, 0).
		if (isZero())
			return new Complex(val, 0.);
		else if (magnitude() < val)
			return new Complex((val < 0) ? -val : val, 0);
		else
			return this;
	}

	/*---------------------------------------------------------------------------*/
	// orders by real part, then imaginary part; NaN sorts last
	/*---------------------------------------------------------------------------*/
	@Override
	public int compareTo(Complex arg) {
		// NaN == NaN is handled here first, so two NaNs compare as 0, consistent with equals.
		if (equals(arg)) {
			return 0; // match w/ eqauls()
		}

			else if (arg.real() < this.real())
				return 1;
			else if (arg.real() > this.real())
				return -1;
		 
			else if (arg.imag() < this.imag())
				return 1;
			else if (arg.imag() > this.imag())
				return -1;
		 
			else if ((arg.isNaN()==true))
				return -1;
			else if (this.isNaN()==true)
				return 1;
			else {
				S.e("Complex compare failed:" + arg + " and " + this);
				return 0;
		}

	}
	
	/*---------------------------------------------------------------------------*/
	public Complex gt(Complex b) {
		// Returns 1 or 0 as a Complex through the boolean constructor; the ordering is
		// compareTo's, real part first.
		return new Complex(compareTo(b) > 0);
	}

	/*---------------------------------------------------------------------------*/
	public Complex ge(Complex b) {
		return new Complex(compareTo(b) >= 0);
	}
	
	/*---------------------------------------------------------------------------*/
	public Complex le(Complex b) {
		return new Complex(compareTo(b) <= 0);
	}
	
	/*---------------------------------------------------------------------------*/
	public Complex lt(Complex b) {
		return new Complex(compareTo(b) < 0);
	}
	
	/*---------------------------------------------------------------------------*/
	public static boolean equals(Complex a[], Complex b[]) {
		if (a.length != b.length)
			return false;
		else
			for (int i = 0; i < a.length; i++) {
				// Compares parts with exact != element by element. Unlike equals(Complex), any NaN
				// part makes the arrays unequal here.
				if (a[i].real() != b[i].real())
					return false;
				if (a[i].imag() != b[i].imag())
					return false;
			}
		return true;
	}

	/*---------------------------------------------------------------------------*/
	public static Complex fromMagAndArg(double mag, double arg) {
		// Polar to rectangular with arg in radians; for example (2, PI/2) gives about (0, 2).
		return new Complex(mag * Math.cos(arg), mag * Math.sin(arg));
	}

	/*---------------------------------------------------------------------------*/
	// min or max use the ordering of compareTo()
	/*---------------------------------------------------------------------------*/
	Complex min(Complex b) {
		// On a tie, meaning compareTo returns 0, b is returned.
		if (compareTo(b)<0)
			return this;
		else 
			return b;
	}

	/*---------------------------------------------------------------------------*/
	Complex max(Complex b) {
		if (compareTo(b)>0)
			return this;
		else 
			return b;
	}

	/*---------------------------------------------------------------------------*/
	// dot product :
	// |a||b|cos<theta>
	/*---------------------------------------------------------------------------*/
	public double dot(Complex with) {
		// x1*x2 + y1*y2, treating both values as 2D vectors.
		return (this.real() * with.real() + this.imag() * with.imag())
				;
	}

	/*---------------------------------------------------------------------------*/
	// cross product  :  || |a||b|sin<theta>
	// ignoring z axis
	// a x b || = |a|*|b|*sin theta where theta is angle between them
	/*---------------------------------------------------------------------------*/
	public double cross(Complex with) {
		// With both z components zero, the cross product points along z, so its length is |x1*y2 -
		// y1*x2| and never negative.
		XYZ rval = new XYZ (x,y,0).cross(new XYZ(with.x, with.y, 0));
		return rval.length();
	}
	
	/*---------------------------------------------------------------------------*/
	// angle between the two, from the magnitude of the cross product
	/*---------------------------------------------------------------------------*/
	public double radians(Complex between) {
		double cross = cross(between);
		// The cross product's length is never negative; with the dot product the result lies in
		// 0 to pi, and either magnitude being zero gives 0.
		return Math.atan2(cross, dot(between));
	}
	
	/*---------------------------------------------------------------------------*/
	public long asLong() {
		// The cast truncates toward zero and ignores the imaginary part; 2.9 gives 2 and -2.9
		// gives -2.
		return (long) x;
	}
	
	/*---------------------------------------------------------------------------*/
	// deprecate me - does not round
	/*---------------------------------------------------------------------------*/
	public Complex (long v) {
		// Only the real part is set; y keeps Java's default of 0.0.
		x = v;
	}

	/*---------------------------------------------------------------------------*/	
	public Complex(Complex v) { // copy Constructor
		this.x = v.x;
		this.y = v.y;
	}
	
	/*---------------------------------------------------------------------------*/
	public String fullPrecisionString() {
		if (this.y==0) {
			// Whole real values print without a decimal, so 3.0 gives "3". A value outside int
			// range, such as 1e10, fails the cast comparison and prints through Double.toString.
			if (this.x==(int)this.x) return Integer.toString((int)x);
			return Double.toString(this.x);
		} else if (this.y > 0) {
			// Complex values print as "(x+jy)" or "(x-jy)", with the imaginary magnitude always in
			// Double.toString form.
			return "(" + Double.toString(this.x) 
			+ "+j" + Double.toString(this.y) + ")";
		} else {
			return "(" + Double.toString(this.x) 
					+ "-j" + Double.toString(-this.y) + ")";			
		}
	}
	/**************************************************************************************/
	public static final Pattern parensPattern = Pattern.compile("^\\s*\\((.+)\\)\\s*$");
	// "+j3" with the sign defaulted to +
	public static final Pattern imagPattern1 = Pattern.compile("\\s*([\\+-]?)\\s*j\\s*(.*)$");
	// formats like "0.345j"
	public static final Pattern imagPattern2 = Pattern.compile("\\s*([\\+-]?)\\s*(.*)j$");
	// "/_23.45" angle in degrees
	public static final Pattern imagPattern3 = Pattern.compile("\\s*(/_)\\s*(.*)$");
	// angle sign followed by degrees
	public static final Pattern imagPattern4 = Pattern.compile("\\s*(\u2220)\\s*(.*)$");
	// NaN and NaN+jNaN
	public static final Pattern nanPattern1 = Pattern.compile("^\\s*[+-]?j?NaN\\s*$");
	/**
	 * Both NaN patterns are tried by oldValueOf before any numeric parsing.
	 */
	public static final Pattern nanPattern2 = Pattern.compile("^\\s*[+-]?NaN\\s*[+-]\\s*j\\s*NaN\\s*$");
	/**************************************************************************************/
	public static Complex valueOf(Object o) {
		// A Complex is returned as the same instance, a String is parsed, and anything else,
		// including null, gives null.
		if (o instanceof Complex)
			return (Complex) o;
		else if (o instanceof String)
			return Complex.valueOf((String) o);
		else
			return null;
	}

	/**************************************************************************************/
	static class Part {
		/**
		 * Scans one signed term of the input starting at ptr, leaving ptr just past what it
		 * consumed so that a second Part can continue from there.
		 */
		String s;
		int ptr;
		/**
		 * Stays true until a number or a j has been consumed; valueOf uses it to decide whether
		 * the term exists.
		 */
		boolean nothing = true ;
		double sign = 1;
		boolean imaginary = false;
		/**
		 * Defaults to 1, so a bare "j" or "-j" means a unit imaginary.
		 */
		double value = 1;
		boolean error = false;
		/**
		 * Set when the second term starts with an angle marker; value then holds degrees instead
		 * of an addend.
		 */
		boolean rotation = false;
		
		/**************************************************************************************/
		public Complex toComplex() {
			if (imaginary)
				return new Complex(0, value*sign);
			else
				return new Complex(value*sign);
		}
		
		/**************************************************************************************/
		boolean atEnd() {
			if (ptr == s.length())
				return true;
			else
				return false;
		}
		
		/**************************************************************************************/
		boolean atWhite() {
			if (!atEnd() && Character.isWhitespace(s.charAt(ptr) ))
				return true;
			else
				return false;
		}
		
		/**************************************************************************************/
		void skipWhite() {
			while (atWhite())
				ptr++;
		}

		/**************************************************************************************/
		Double getSign() {
			// Only looks at the current character; callers advance ptr themselves once a sign is
			// found.
			Double sign = null;
			if (atEnd()) return null;
			if (s.charAt(ptr)=='-')
				sign = -1.;
			else if (s.charAt(ptr)=='+')
				sign = +1.;
			return sign;			
		}
		/**************************************************************************************/
		boolean tookJ() {
			if (atEnd()) return false;
			if (s.charAt(ptr)=='j')
				;
			else return false;
			// Consumes the j and any whitespace after it so the number, if any, starts at ptr.
			ptr++;
			skipWhite();
			return true;
		}
		/**************************************************************************************/
		public Part(String in, int p, boolean mustSign) {
			s = in;
			ptr = p;
			try {
			skipWhite();
			if (atEnd())
				return;
			
			// do legacy 1/_45 and j/_99 syntax.
			// ...only for part2
			
			if (mustSign && s.startsWith("\u2220", ptr)) {
				rotation = true;
				ptr++;
				skipWhite();
			} else
				if (mustSign && s.startsWith("/_", ptr)) {
				rotation = true;
				ptr+= 2;
				skipWhite();
			}
			
			Double tmp = getSign();
			if (tmp != null) {
				sign = tmp;
				ptr++;
				skipWhite();
			} else if (mustSign && !rotation){
				error = true;
				return;
			}

			if (tookJ()) {
				imaginary = true;
				nothing = false;
			} 

			if (atEnd())
				return;
			
			// A sign right after the j, as in "j+2.0", ends this term with value 1; the sign then
			// belongs to the next Part.
			if (this.getSign() != null)
				return;
			
			// we have something left and no sign, so we better have a number
			MyValueOf mvo = new MyValueOf(s,ptr);
			// If no number can be read, the term ends without consuming anything further, and ptr
			// stays where MyValueOf started.
			if (!mvo.tookSome)
				return; // the MyValueOf failed
				
				nothing = false;
				ptr = mvo.end;
				value = mvo.value;
			
			// A trailing j marks the number imaginary; for example "-2j" gives sign -1, value 2,
			// imaginary.
			if (this.tookJ()) {
				error = imaginary; // a j both before and after the number is an error
				this.imaginary = true;				
			}
			
			} catch (Exception e) {error=true;}
		
		}
		
	}
	/**************************************************************************************/
	public static Complex valueOf(String in) {
		// Null input gives null, and unparseable text also gives null instead of throwing.
		if (in == null) return null;
		Complex rval = null;
		{
			in = in.trim();
			// strip enclosing parens
			if (in.matches("^\\(.*\\)$"))
				in = in.substring(1, in.length()-1);
			
			{   // rewrite various separators to match the j-conventions of this method
				in = in.replace("i", "j");
				in = in.replaceAll(",", ".");
			}
			// After trimming and removing the outer parentheses, empty text is read as zero.
			if (in.equals("")) return ZERO;
			
			// The second Part starts where the first stopped. For "-2j+1", part1 reads -2
			// imaginary and stops at '+', then part2 reads +1 real, giving (1, -2).
			Part part1 = new Part(in,0,false);
			Part part2 = new Part(in,part1.ptr,true);
			
			// juse use the old methods for some "legacies" and special-cases
			if (part1.nothing) return oldValueOf(in); // getting conservative
										
			// Checked after the fallback, so an error in a part only counts when the first part
			// found something.
			if (part1.error || part2.error) return null;
			
			rval = part1.toComplex();
			
			if (part2.nothing == false){
				
				{
					// A rotation turns the first term by part2's signed degrees; for example
					// "2/_+45" rotates 2 by 45 degrees to about (1.414, 1.414). An imaginary angle
					// such as "1/_90j" is rejected.
					if (part2.rotation) {
						if (part2.imaginary==true)
							return null;
						// rotation is a non-coherent add.
						rval = SCMath.rotateByDegrees(rval, new Complex(part2.value*part2.sign));
					} else {
						// Two terms of the same kind, both real or both imaginary, are rejected,
						// so only real plus imaginary pairs are added.
						if (part1.imaginary == part2.imaginary)
							return null;
						// coherent adds (real)+j(imag)
						rval = rval.plus(part2.toComplex());
					}
				}
			}
			// Anything left unconsumed after the second term makes the whole text invalid.
			if (part2.ptr != in.length()) return null;
			return rval;
	}
	}
		/**************************************************************************************/
		// fallback parser for NaN, j, and angle forms
		/**************************************************************************************/
		public static Complex oldValueOf(String in) {
		// Handles the NaN spellings, a lone "j", a number followed by "j", "+j"/"-j" tails and
		// angle forms that the Part scan does not cover.
		String s = in;
		double imagSign = 1;
		double realPart = 0 ;
		int ptr = 0;
		
		// various NaN's regardless of context
		{
			if (nanPattern1.matcher(s).lookingAt())
				return NaN;
			if (nanPattern2.matcher(s).lookingAt())
				return NaN;
		}
			
		// some random specials.
		{
			if (s.equals("j")) 
				return J;
		}
		
		{
			// An optional leading real is read first. If it reaches the end of the text, the
			// result is that real alone.
			MyValueOf real = new MyValueOf(s,ptr);
			if (real.tookSome) {
				realPart = real.value;
				ptr = real.end;
				if (ptr >= s.length())
					return new Complex(realPart);						
			}
			s = s.substring(ptr);
			{
				// A number followed directly by j is read as a pure imaginary, with realPart as
				// its size.
				if (s.equals("j"))
					return new Complex(0,realPart); // degenerate phasor, j
			}
		}
			
			{
				// The patterns are tried in order: j before the number, j after it, then the two
				// angle markers; the first one whose start matches wins.
				Matcher matcher = imagPattern1.matcher(s);
				if (matcher.lookingAt() == false)  // ignore optional spaces
					matcher = imagPattern2.matcher(s);
				if (matcher.lookingAt() == false) 
					matcher = imagPattern3.matcher(s);
				if (matcher.lookingAt() == false) 
					matcher = imagPattern4.matcher(s);
						
				if (matcher.lookingAt()) {

					// For the angle patterns, group 1 holds the marker instead of a sign, so
					// imagSign keeps its default of 1.
					if ("+".equals(matcher.group(1)))
						imagSign = 1;
					if ("-".equals(matcher.group(1)))
						imagSign = -1;

					String g2 = matcher.group(2); // go past sign if any
					if (g2.length() == 0) { // is just j#
						// An empty tail, as in "3+j", means a unit imaginary, giving (3, 1).
						return new Complex(realPart, imagSign);  
					} else {
						MyValueOf imag = new MyValueOf(g2,0);
						// The tail must be read completely as a number, or the text is rejected.
						if (imag.end != g2.length()) return null;
							
							// With an angle marker, the leading real is rotated by the tail's
							// degrees instead of receiving an imaginary part.
							if ("\u2220".equals(matcher.group(1)))
								return SCMath.rotateByDegrees(new Complex(realPart), new Complex(imag.value));
							else if ("/_".equals(matcher.group(1)))
								return SCMath.rotateByDegrees(new Complex(realPart), new Complex(imag.value));
							else
								return new Complex(realPart, imag.value * imagSign);
					}
			 
				} else { 
					// When no pattern matches, only an empty remainder yields a result, the
					// leading real alone.
					if (s.equals(""))
						return new Complex(realPart); 
					} 
			}
		 
			return null;
	}

	// core tests for the parser
	/** ***************************************************************************/
	static S myS = new S();
	
	/** ***************************************************************************/
	public static void main(String[] args) {
		// Each check line pairs an expected value, or null for text that must be rejected, with
		// the text to parse.
		check(null, "j/_45j"); // j rotations are not allowed
		check(null, "j/_j45");
		check(null, "12 15");
		check(ROOTHALF.times(2.0),"2/_+45");
		check(ROOTHALF.times(2.0).conj(),"2/_-45");  // rotate clockise
		check(new Complex(0,1),"1/_-270");  // rotate clockise
		check(new Complex(-1.,0),"j/_90");
		check(new Complex(0,1),"1\u222090");
		check(new Complex(0,1),"1/_90");
		check(new Complex(-1,0),"1/_180");
		check(new Complex(1,0),"j/_270");
		check(new Complex(0,-1),"1/_270");
		check(null,"1/_90j");
		check(new Complex(0,23),"j 23");
		check(new Complex(2,35)," (  2 + j 35)");
		check(Complex.NaN,"NaN");
		check(null,"23 j");
		check(null,"23 43");
		check(null,"23j 43j");
		check(new Complex(1e6,-2e-6),"-2e-6j+1e6");
		check(new Complex(2.0,1.0),"(j+2.0)");
		check(new Complex(2.0,1.0),"j+2.0");
		check(new Complex(-2.0,1.0),"j-2.0");

		check(new Complex(-1.0,-2.0),"-2j-1");
		check(new Complex(1.0,-2.0),"-j2+1");
		check(new Complex(1.0,-2.0),"(-j2+1)");
		check(new Complex(1.0,  1.0),"j+1");
		check(new Complex(1.0,  2.0),"2j+1");
		check(new Complex(1.0,  2.0),"j2+1");
		check(new Complex(1.0, -2.0),"-2j+1");
		check(new Complex(-1.0,-2.0),"-j2-1");
		check(Complex.J,"j");
		check(Complex.J.negate(),"-j");
		check(new Complex(1,-2),"1-2j");
		check(Complex.TWO.negate(),"-2");
		check(Complex.ONE,"1");
		check(Complex.MONE,"-1");
		check(new Complex(1,-1),"1-j");
		check(new Complex(1,1),"1+j");
	
		// Walks every real and imaginary pair from -2 to 2 and parses three spellings of each. For
		// real 1 and imag -2 these are " 1.0 - j2.0", "-j2.0+1.0" and "-2.0j+1.0".
		for (double real = -2; real <= 2; real += 1.0) {			
			for (double imag = -2; imag <= 2; imag += 1.0) {
				 Complex value = new Complex(real,imag);
				
				 String s = " " + real;
				 // A zero real omits the real term, and the 0+j0 case, which leaves an empty
				 // string, is skipped.
				 if (real==0) s = "";
				 if (imag < 0) s += " - j" + -imag;
				 else if (imag > 0) s += "+ j" + imag;
				 if (s.length() == 0) continue;
				 
				 check(value, s);
												 
				 s = (imag < 0 ? "-" : "") + "j";
				 if (imag != 1) s += Math.abs(imag);
				 s += (real < 0 ? "-" : "+") ;
				 s += Math.abs(real);
				 check(value,s);
				 
				 s = (imag < 0 ? "-" : "");
				 if (imag != 1) s += Math.abs(imag);
				 s += "j";
				 s += (real < 0 ? "-" : "+") ;
				 s += Math.abs(real);
				 check(value,s);
			}
		}
		
		// fails is static and counts failures across all check calls in this run.
		if (fails != 0)
			S.e("fails:", fails);
		else
			S.p("no Fails");
	}

	/** ***************************************************************************/
	static boolean printOKs = true;
	static int fails = 0;
	/** ***************************************************************************/
	static void  check(Complex value, String s) {
 
		Complex rslt = Complex.valueOf(s);
		
		// Passes when both are null, meaning rejection was expected, or when equals matches
		// exactly, with NaN equal to NaN.
		if (value == rslt || (value != null && value.equals(rslt))) {
			if (printOKs)
				S.p("OK:" + s + "=" + value);
		} else {
			if (printOKs)
				S.e("FAILED:" + s + " != " + value);
			// The parse is repeated on failure only so it can be stepped through; the result is
			// not used.
			rslt = Complex.valueOf(s); // check again in the debugger
			fails++;
		}
	}
	
	/** ***************************************************************************/
	public Complex parallel (Complex z) {
		// Combines as product over sum, z1*z2/(z1+z2); for example 2 parallel 2 gives 4/4 = 1. A
		// zero sum gives safeDiv's signed 1e99.
		return this.times(z).safeDiv(this.plus(z));
	}
	
	/** ***************************************************************************/
	@Override
	public int hashCode() {
		// Combines the hashes of both parts. The -0.0 normalization in the double constructors
		// keeps values that == treats as equal from hashing differently.
		return  Double.valueOf(x).hashCode() * 23 +
				Double.valueOf(y).hashCode();
	}
}
