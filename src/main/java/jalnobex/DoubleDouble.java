package jalnobex;

/**
 * A real held as the unevaluated sum hi + lo of two doubles, |lo| at most half an ulp of hi:
 * about 106 bits of mantissa, twice a double's. add, sub, mul, div and neg return new values;
 * set, addSelf and subSelf change this one.
 * A result that overflows, or a division by zero, comes back as the plain double result.
 */
public class DoubleDouble {
	/**
	 * Holds the value rounded to double precision; lo holds the exact remainder. The one-argument
	 * constructor leaves lo at 0.
	 */
	double hi;
	double lo;

	public DoubleDouble() {
	}

	public DoubleDouble(double d) {
		hi = d;
	}

	DoubleDouble(double hi, double lo) {
		this.hi = hi;
		this.lo = lo;
	}

	public void set(DoubleDouble d) {
		hi = d.hi;
		lo = d.lo;
	}

	public void set(double d) {
		hi = d;
		lo = 0;
	}

	public double asdouble() {
		return hi + lo;
	}

	public boolean isZero() {
		return hi == 0 && lo == 0;
	}

	public DoubleDouble neg() {
		return new DoubleDouble(-hi, -lo);
	}

	public DoubleDouble add(DoubleDouble d) {
		double s = hi + d.hi;
		// An infinite or NaN sum would make the error terms NaN, so the plain sum is returned
		// instead.
		if (!Double.isFinite(s))
			return new DoubleDouble(s);
		double e = twoSumError(hi, d.hi, s);
		double t = lo + d.lo;
		double f = twoSumError(lo, d.lo, t);
		e += t;
		DoubleDouble r = quickTwoSum(s, e);
		// Renormalizes a second time so the low sum's error f is folded in while keeping |lo|
		// within half an ulp of hi.
		return quickTwoSum(r.hi, r.lo + f);
	}

	public DoubleDouble sub(DoubleDouble d) {
		return add(d.neg());
	}

	public DoubleDouble mul(DoubleDouble d) {
		double p = hi * d.hi;
		if (!Double.isFinite(p))
			return new DoubleDouble(p);
		// The fused multiply-add yields the exact rounding error of hi * d.hi.
		double e = Math.fma(hi, d.hi, -p);
		// lo * d.lo is dropped because it lies below the precision of the result.
		e += hi * d.lo + lo * d.hi;
		return quickTwoSum(p, e);
	}

	/**
	 * Long division: three quotient digits, each from the remainder left by the ones before.
	 */
	public DoubleDouble div(DoubleDouble d) {
		double q1 = hi / d.hi;
		// A zero or non-finite divisor makes q1 infinite or NaN, which is returned as is.
		if (!Double.isFinite(q1) || d.hi == 0)
			return new DoubleDouble(q1);
		DoubleDouble r = sub(d.times(q1));
		double q2 = r.hi / d.hi;
		r = r.sub(d.times(q2));
		double q3 = r.hi / d.hi;
		// Each later digit is far smaller than the one before, which meets quickTwoSum's |a| >=
		// |b| requirement.
		DoubleDouble q = quickTwoSum(q1, q2);
		return q.add(new DoubleDouble(q3));
	}

	public void addSelf(DoubleDouble d) {
		set(add(d));
	}

	public void subSelf(DoubleDouble d) {
		set(sub(d));
	}

	// this times a double, exactly rounded to double-double
	DoubleDouble times(double b) {
		double p = hi * b;
		double e = Math.fma(hi, b, -p);
		e += lo * b;
		return quickTwoSum(p, e);
	}

	// the rounding error of s = a + b, exactly (Knuth's two-sum)
	static double twoSumError(double a, double b, double s) {
		double bb = s - a;
		return (a - (s - bb)) + (b - bb);
	}

	// a + b as hi and lo, given |a| >= |b|
	static DoubleDouble quickTwoSum(double a, double b) {
		double s = a + b;
		// If |a| < |b|, the low part is not the exact error.
		return new DoubleDouble(s, b - (s - a));
	}
}
