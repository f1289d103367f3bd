/*
 * Holds two-port transfer parameters with one reference impedance, converts them back to
 * scattering parameters, inverts them and chains two networks by matrix product, with toSPRM()
 * undoing SPRM.toT().
 */
package misaNex;

import jalnobex.Complex;

import lists.ComplexList;
import lists.ComplexListList;

import utilities.S;

public class T {
	public Complex t11, t21, t12, t22;
	public Complex Zo = Complex.FIFTY;
	public T () {}
	/**
	 * Order is t11, t21, t12, t22, then an optional reference; fewer than four arguments throw,
	 * and without a fifth Zo stays Complex.FIFTY.
	 */
	public T (Complex ... args) {
		t11 = args[0];
		t21 = args[1];
		t12 = args[2];
		t22 = args[3];
		if (args.length > 4) Zo = args[4];
	}
	public T (Complex []args, Complex zo) {
		t11 = args[0];
		t21 = args[1];
		t12 = args[2];
		t22 = args[3];
		Zo = zo;
	}
	public String toString() {
		String rval = "T:" + t11 + " " + t21 + " " + t12 + " " + t22 + " " + Zo;
		return rval;
	}
	
	public SPRM toSPRM() {
		// Every term is divided by t22, mirroring SPRM.toT where t22 = 1/s21; s12 comes from the
		// determinant of T.
		Complex cmn = t22.inverse();
		Complex s11 = cmn.times(t12);
		Complex s12 = cmn.times(t11.times(t22).minus(t12.times(t21)));
		Complex s21 = cmn.times(Complex.ONE);
		Complex s22 = cmn.times(t21.negate());
		return new SPRM(s11, s21, s12, s22, Zo, Zo);
	}
	
	public T inverse() {
		Complex bot = (t11.times(t22).minus(t12.times(t21))).inverse();
		T rval = new T(
				t22.times(bot), t21.negate().times(bot), t12.negate().times(bot), t11.times(bot), Zo
		);
		return rval;
	}

	public Complex[] asArray() {
		return new Complex[]{t11, t21, t12, t22};
	}
	
	public ComplexListList asComplexListList() {
		ComplexList row1 = new ComplexList(new Complex[] {t11, t12});
		ComplexList row2 = new ComplexList(new Complex[] {t21, t22});
		ComplexListList rval = new ComplexListList(row1, row2);
		return rval;
	}
	
	/**
	 * Matrix product of this with a; the result takes the default reference rather than either
	 * input's.
	 */
	public T cascade(T a) {
		Complex n11 = t11.times(a.t11).plus(t12.times(a.t21));
		Complex n12 = t11.times(a.t12).plus(t12.times(a.t22));
		Complex n21 = t21.times(a.t11).plus(t22.times(a.t21));
		Complex n22 = t21.times(a.t12).plus(t22.times(a.t22));
		T rval = new T(n11, n21, n12, n22);
		return rval;
	}
		
	static S myS = new S();

	/**
	 * Prints a cascaded with its inverse, expected to be the identity, and a toT/toSPRM round trip
	 * of sample terms.
	 */
	public static void main (String [] args)
	{
		T a = new T(Complex.ONE, Complex.TWO, Complex.THREE, Complex.FOUR);
		S.p("a", a);
		T b = a.inverse();
		S.p("b", b);
		T p = a.cascade(b);
		S.p("p", p);
		SPRM s = new SPRM(Complex.FIVE, Complex.FOUR, Complex.THREE, Complex.TWO);
		T tmpT = s.toT();
		SPRM tmpS = tmpT.toSPRM();
		S.p("tmpS", tmpS);
	}
}
