/*
 * Holds one complex number as two mutable doubles and implements the ME arithmetic on it. The make
 * factories build new values. The *Eq methods change this object in place, while add, sub, times
 * and div return new objects and leave both operands alone. Every ME argument is cast to MEnorm,
 * so passing another ME type throws ClassCastException.
 */
package linearAlgebra;

import jalnobex.Complex;

import utilities.S;

public class MEnorm implements ME {
	public static final S myS = new S();
	double r,i;
	public MEnorm() {
		r=i=0.;
	}
	@Override
	public ME make(Complex c) {
		return new MEnorm(c);
	}
	@Override
	public ME make(ME me) {
		final MEnorm a = (MEnorm) me;
		return new MEnorm(a.r,a.i);
	}
	private MEnorm(Complex c) {
		r=c.real();
		i=c.imag();
	}
	private MEnorm(double x, double y) {
		r=x;
		i=y;
	}
	private MEnorm(MEnorm ri) {
		r=ri.r;
		i=ri.i;
	}
	public String toString() {
		return new Complex(r,i).toString();
	}
	public ME inverse() {
		// Multiplies the conjugate by 1/(r²+i²). For example, 3+4i gives bottom 25 and the result
		// 0.12-0.16i. A zero value gives 0/0, so both parts become NaN.
		final double bottom = r*r+i*i;
		return new MEnorm(r/bottom,-i/bottom);
	}
	
	public void timesEq(ME me) {
		final MEnorm a = (MEnorm) me;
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
	
	public void minusEq(ME me) {
		final MEnorm a = (MEnorm) me;
		r-=a.r;
		i-=a.i;
	}
	@Override
	public void plusEq(ME me) {
		final MEnorm a = (MEnorm) me;
		r+=a.r;
		i+=a.i;
	}
	public Complex asComplex() {
		return new Complex(r,i);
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
	public boolean isZero() {
		if (r==0. && i==0.)
			return true;
		return false;
	}
	public double magSqrd() {
		return r*r+i*i;
	}
	@Override
	public ME add(ME me) {
		final MEnorm a = (MEnorm) me;
		return new MEnorm(r+a.r, i+a.i);
	}
	@Override
	public ME sub(ME me) {
		final MEnorm a = (MEnorm) me;
		return new MEnorm(r-a.r, i-a.i);
	}
	@Override
	public ME times(ME me) {
		final MEnorm a = (MEnorm) me;
		// Works on a copy so that this object stays unchanged. The order of the factors does not
		// matter, because complex multiplication commutes.
		final ME tmp = new MEnorm(a);
		tmp.timesEq(this);
		return tmp;
	}
	@Override
	public ME div(ME me) {
		final MEnorm a = (MEnorm) me;
		// Computes this/me as (1/me)*this. For example, 2 divided by 1+i gives 0.5-0.5i times 2,
		// which is 1-i.
		final ME tmp = a.inverse();
		tmp.timesEq(this);
		return tmp;
	}
}
