/*
 * Holds a mutable complex number with a public real part and a package-visible imaginary part. It
 * supports in-place arithmetic (timesEq, minusEq, plusEq and addTo) and exact zero tests.
 */
package linearAlgebra;

import jalnobex.Complex;

public class RI {
	public double r;
	double i;
	public RI(Complex c) {
		r=c.real();
		i=c.imag();
	}
	public RI(double x, double y) {
		r=x;
		i=y;
	}
	public RI() {
		r=0.;
		i=0.;
	}
	public RI(RI ri) {
		r=ri.r;
		i=ri.i;
	}
	public RI(double x) {
		r=x;
		i=0.;
	}
	public double real() {
		return r;
	}
	public double imag() {
		return i;
	}
	public String toString() {
		return new Complex(r,i).toString();
	}
	public RI inverse() {
		// Returns the conjugate over r²+i². A zero value gives NaN parts.
		final double bottom = r*r+i*i;
		return new RI(r/bottom,-i/bottom);
	}
	
	public void timesEq(RI a) {
		// Both parts are computed before either is stored, because the imaginary part still needs
		// the old r.
		final double tmpr = r*a.r - i*a.i;
		final double tmpi = r*a.i + i*a.r;
		r=tmpr;
		i=tmpi;
	}	
	
	public void plusEq(Complex c) {
		r+=c.real();
		i+=c.imag();
	}
	
	public void set(Complex c) {
		r = c.real();
		i = c.imag();
	}
	public void set(double a, double b) {
		r = a;
		i = b;
	}
	public void zeroOut() {
		r=0.;
		i=0.;
	}
	public void minusEq(RI ri) {
		r-=ri.r;
		i-=ri.i;
	}
	/**
	 * Returns true when either part differs from c by exact == comparison.
	 */
	boolean diff(Complex c) {
		if (c.real()==r && c.imag()==i)
			return false;
		return true;
	}
	boolean notZero() {
		if (r==0. && i==0.)
			return false;
		return true;
	}
	boolean isZero() {
		if (r==0. && i==0.)
			return true;
		return false;
	}
	double magSqrd() {
		return r*r+i*i;
	}
	public Complex asComplex() {
		return new Complex(r,i);
	}
	public void addTo(Complex c) {
		r += c.real();
		i += c.imag();
	}
}
