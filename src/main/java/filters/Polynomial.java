/*
 * Models a polynomial in s with complex coefficients stored lowest power first, so index i holds
 * the coefficient of s^i. Arithmetic returns new polynomials, rounds parts below 1e-12 to zero and
 * trims zero leading terms. continuedFraction performs one step of long division and keeps the
 * remainder on the returned quotient, where getRemainder reads it.
 */
package filters;

import jalnobex.Complex;

public class Polynomial {
	private Complex[] hiddenValue;
	public static final Polynomial S = new Polynomial(new Complex[]{Complex.ZERO,Complex.ONE});
	private Polynomial remainder;


	public Polynomial() {
		hiddenValue=new Complex[0];
	}
	public Polynomial(int length) {
		hiddenValue=new Complex[length];
		for (int i=0;i<length;i++) hiddenValue[i]= Complex.ZERO;
	}
	public Polynomial(Complex... comps) {
		hiddenValue=new Complex[comps.length];
		copy(comps);
	}
	/**
	 * Builds s^n; for n=2 the stored coefficients are 0, 0, 1.
	 */
	public static Polynomial sToTheN(int n) {
		Polynomial rval = new Polynomial(n+1);
		rval.set(n, Complex.ONE);
		return rval;
					
	}
	public Polynomial(double ... rs) {
		hiddenValue=new Complex[rs.length];
		for (int i=0;i<rs.length;i++) 
			hiddenValue[i]=new Complex(rs[i]);
	}

	void copy(Complex [] args) {
		for (int i=0;i<args.length;i++) hiddenValue[i]=args[i];
	}
	public int length() {
		return hiddenValue.length;
	}
	
	public void dump(String title) {
		System.out.println(title+":"+toString());
	}

	/**
	 * Lengths of 0 and 1 both give order 0.
	 */
	public int orderOf() {
		return Math.max(0,hiddenValue.length-1);
	}

	public void set(int i,Complex val) {
		hiddenValue[i]=val;
	}
	public Complex get(int i) {
		return hiddenValue[i];
	}


	private void zero() {
		for (int i=0;i<hiddenValue.length;i++)
			hiddenValue[i]= Complex.ZERO;
	}

	/**
	 * Prints the highest power first, so stored coefficients 3, 0, 1 (meaning 3 + s^2) print in
	 * the order 1, 0, 3.
	 */
	@Override
	public String toString() {
		if (length()==0) return "{}";
		String rval="";

		for (int i=hiddenValue.length-1;i>=0;i--)
			rval += ","+hiddenValue[i];
		return "{"+rval.substring(1)+"}";
	}
	private void round() {
		for (int i=0;i<hiddenValue.length;i++) {
			double x = hiddenValue[i].real();
			double y = hiddenValue[i].imag();
			if (Math.abs(x)<1.e-12) x=0;
			if (Math.abs(y)<1.e-12) y=0;
			hiddenValue[i]= new Complex(x,y);
		}		
	}
	/**
	 * Rounds first, then drops the zero coefficients above the highest non-zero one; an all-zero
	 * polynomial ends up with length 0.
	 */
	private void prune() {
		int newLength=0;
		round();
		for (int i=0;i<hiddenValue.length;i++) {
			if (!hiddenValue[i].equals(Complex.ZERO))
				newLength = i+1;
		}
		if (newLength==hiddenValue.length) return;
		Complex[] newValue = new Complex[newLength];
		for (int i=0;i<newLength;i++)
			newValue[i] = hiddenValue[i];
		hiddenValue = newValue;
	}
	public Polynomial plus(Polynomial p) {
		Polynomial rval = new Polynomial(Math.max(length(), p.length()));
		for (int i=0;i<rval.length();i++) {
			if (i>=length()) {
				rval.set(i,p.get(i));
			}
			else if (i>=p.length()) rval.set(i, get(i));
			else rval.set(i, get(i).plus(p.get(i)));
		}
		rval.prune();
		return rval;
	}
	public Polynomial plus(Complex val) {
		// The result has length at least 1, so a constant can be added to an empty polynomial.
		Polynomial rval = new Polynomial(Math.max(1,length()));
		for (int i=0;i<length();i++) rval.set(i, get(i));
		rval.set(0, rval.get(0).plus(val));
		rval.prune();
		return rval;
	}
	public Polynomial minus(Polynomial p) {
		Polynomial rval = new Polynomial(Math.max(length(), p.length()));
		for (int i=0;i<rval.length();i++) {
			if (i>=length()) {
				rval.set(i,p.get(i).negate());
			}
			else if (i>=p.length()) rval.set(i, get(i));
			else rval.set(i, get(i).minus(p.get(i)));
		}
		rval.prune();
		return rval;
	}
	public Polynomial timesS() {
		return times(Polynomial.S);
	}
	public Polynomial times(Complex scl) {
		Polynomial rval = new Polynomial(length());
		for (int i=0;i<length();i++)
			rval.set(i,get(i).times(scl));
		rval.prune();
		return rval;
	}
	/**
	 * Prunes the receiver in place first. Factors of lengths p and q give a product of length
	 * p+q-1.
	 */
	public Polynomial times(Polynomial by) {
		prune();
		Polynomial rval = new Polynomial(length()+by.length()-1);
		rval.zero();
		for (int a=0;a<length();a++) 
			for (int b=0;b<by.length();b++) {
				Complex tmp = get(a).times(by.get(b));
				rval.set(a+b, rval.get(a+b).plus(tmp));		
			}
				rval.prune();
		return rval;
	}
	/**
	 * If the divisor has the higher order, the quotient is 0 and the remainder is this. Otherwise
	 * the quotient is c·s^k, where k is the gap in order and c is the ratio of the leading
	 * coefficients, and the remainder is this minus divisor times quotient. Example: s^2+3s
	 * divided by 2s+1 shifts the divisor to 2s^2+s, so c=0.5, the quotient is 0.5s and the
	 * remainder is 2.5s.
	 */
	public Polynomial continuedFraction(Polynomial divisor) {
		if (divisor.orderOf()>orderOf()) {
			Polynomial zero = new Polynomial(new Complex[] {Complex.ZERO});
			zero.remainder = this;
			return zero;
		}
		Polynomial rval = new Polynomial(new Complex[] {Complex.ONE});
		while (divisor.orderOf()<orderOf()) {
			rval=rval.times(S);
			divisor=divisor.times(S);
		}
		int top = orderOf();
		Complex scale = get(top).safeDiv(divisor.get(top));
		rval=rval.times(scale);
		
		divisor=divisor.times(scale);
		rval.remainder=minus(divisor);
		rval.remainder.round();
		rval.prune();
		return rval;
	}
	
	/**
	 * Null unless this polynomial was returned by continuedFraction.
	 */
	public Polynomial getRemainder() {
		return remainder;
	}

}
