/*
 * Holds two-port scattering parameters with a reference impedance for each port and converts them
 * into admittance, impedance, ABCD and transfer forms. Every conversion reads the four s-terms and
 * Zo1/Zo2 directly, except abcd(), which first exchanges the ports with swap() and then runs
 * abcdWorker() on the copy. toT() pairs with T.toSPRM() so networks can be cascaded in transfer
 * form. getTransformer builds parameters from four impedances through their reciprocals, and
 * apply() maps a load impedance through the network to the impedance seen at port 1. The
 * constructors and asArray use the order s11, s21, s12, s22, while the list forms are row-major
 * matrices.
 */
package misaNex;

import jalnobex.Complex;
import jalnobex.SCMath;

import interp.Dictionary;

import java.util.ArrayList;

import lists.ComplexList;
import lists.ComplexListList;

import storage.Storage;

import utilities.S;

/**
 * scattering parameters with reference impedances Zo1 and Zo2
 *
 */
public class SPRM {
	 public Complex s11;
	 public Complex s12;
	 public Complex s21;
	 public Complex s22;
	 public Complex Zo1;
	 public Complex Zo2;
	 
	 /**
	  * Raw array handed to the constructor that takes an array and two impedances; otherwise null
	  * until getCanonicalParams() fills it.
	  */
	 public Complex[] allParams = null;
	 /**
	  * Defaults describe a matched through connection: no reflection, unit transmission both ways,
	  * Complex.FIFTY references.
	  */
	 public SPRM() {
		 s11 = s22 = Complex.ZERO;
		 s12 = s21 = Complex.ONE;
		 Zo1 = Zo2 = Complex.FIFTY;
	 }
	 
	 /**
	  * Builds a new object over the same Complex values; allParams and the dictionary field are
	  * not carried over.
	  */
	 public SPRM copy() {
		 SPRM res = new SPRM(s11, s21, s12, s22, Zo1, Zo2);
		 return res;
	 }
	 
	 /**
	  * Array order is s11, s21, s12, s22, and one impedance serves both ports; extra entries are
	  * ignored.
	  */
	 public SPRM (Complex[] p, Complex z) {
		 s11 = p[0]; s21 = p[1]; s12 = p[2]; s22 = p[3];
		 Zo1 = Zo2 = z;
	}
	 
	 public SPRM (Complex ss11, Complex ss21, Complex ss12, Complex ss22, Complex impedance) {
		 s11 = ss11; s21 = ss21; s12 = ss12; s22 = ss22;
		 Zo1 = Zo2 = impedance;
	 }
	 
	 public Complex[] asArray() {
		 Complex[] rval = {s11, s21, s12, s22, Zo1, Zo2};
		 return rval;
	 }
	 
 	/**
 	 * The array is kept as allParams as given; with four or more entries all four terms are read,
 	 * with fewer only s11 is set and the others stay null, and an empty array throws on params[0].
 	 */
 	public SPRM(Complex[] params, Complex r01, Complex r02) {
 		allParams = params;
		 if (params.length >= 4) {
			 s11 = params[0];
			 s21 = params[1];
			 s12 = params[2];
			 s22 = params[3];
		 }
		 s11 = params[0];
		 Zo1 = r01; Zo2 = r02; 
	 }
	 
	public SPRM(Complex ssss11, Complex ssss21, Complex ssss12, Complex ssss22, Complex r01, Complex r02) {
		 s11 = ssss11; s21 = ssss21; s12 = ssss12; s22 = ssss22;
		 Zo1 = r01; Zo2 = r02; 
	 }
	 
	 /**
	  * Builds and caches the four terms in s11, s21, s12, s22 order on first call; once cached,
	  * later field changes are not reflected, and an array from the constructor is returned
	  * whatever its length.
	  */
	 public Complex[] getCanonicalParams() {
		 if (allParams == null) {
			 allParams = new Complex[] {s11, s21, s12, s22};
		 }
		 return allParams;
	 }
	 
	 public String toString () {
		 String rval = "SPRM:" + s11 + " " + s21 + " " + s12 + " " + s22 + " Zrefs{" + Zo1 + "," + Zo2 + "}";
		 return rval;
	 }
	 
	 /**
	  * Inputs are replaced by their reciprocals through getG, so a zero impedance becomes a large
	  * finite value; Zz becomes the reference impedance at both ports of the result.
	  */
	 public static SPRM getTransformer(Complex Za, Complex Zb, Complex Zc, Complex Zd, Complex Zz) {
		    Complex a = getG(Za);
		    Complex b = getG(Zb);
	 	    Complex c = getG(Zc);
		    Complex d = getG(Zd);
		    Complex z = getG(Zz);
		    // x is 2z(c(d+z) + (a+b)(c+d+z)); divided by the denominator and reduced by one it
		    // gives s11.
		    Complex x = times(new Complex(2L), z, 
		    					plus(times(c, plus(d, z)),
		    							times(a, plus(c, d, z)),
					    				times(b, plus(c, d, z))));
		    
		    	   /*     two z*(( b + c)*d + a*(c + d)) 
		    	    * ------------------------------------------------
		    	    *  z*(2*d + z)*c + b*(z*(2*d + z) + c*(d + z)) +
		    	    *  a*(z*(2*c + 2*d + z) + b*(c + d + z))
		    	    */ 
		    Complex w = times(new Complex(2L),
		    					plus (times(plus(b, c), d),
		    							times(a, plus(c, d))),
		    					z);
		    // The denominator is unchanged when a and c are exchanged (both expansions give the
		    // same twelve terms), which is why the reverse direction below reuses it.
		    Complex denominator = plus (times(c, z, plus(times(new Complex(2L), d), z)),
		    				times(b, plus(times(c, plus(d, z)), times(z, plus(times(new Complex(2L), d), z)))), 
		    				times(a, plus(times(b, plus(c, d, z)), 
		    								times(z, plus(times(new Complex(2L), c), times(new Complex(2L), d), z)))));
		    
		    w = w.safeDiv(denominator);
		    x = x.safeDiv(denominator);
		    Complex s11 = x.minus(new Complex[]{Complex.ONE});
		    Complex s21 = w;
		    
		    // exchange a and c to get the reverse direction
		    Complex tmp = a; a = c; c = tmp;
		    // With a and c exchanged, x now yields s22 over the same denominator.
		    x = times(new Complex(2L), z, 
					plus(times(c, plus(d, z)),
							times(a, plus(c, d, z)),
		    				times(b, plus(c, d, z))));
		    // w = 2z(bd + cd + ac + ad) is symmetric in a and c, so this w matches the forward one
		    // up to rounding and s12 equals s21.
		    w = times(new Complex(2L), plus (times(plus(b, c), d),
								times(a, plus(c, d))),
								z);
		    w = w.safeDiv(denominator);
		    x = x.safeDiv(denominator);
		  
		    Complex s22 = x.minus(new Complex[]{Complex.ONE});
		    Complex s12 = w;
		    return new SPRM(s11, s21, s12, s22, Zz);
	}

	 /**
	  * Clamps the magnitude of z into [1e-50, 1e50] before inverse(), and maps zero straight to
	  * 1e50.
	  */
	 private static Complex getG(Complex z) {
		 double mag = z.magnitude();
		 Complex foo;
		 if (z.isZero()) {
			 foo = new Complex(1e50, 0);
			 return foo;
		 }
		 if (mag > 1e50) {
			 z = z.times(new Complex(1e50 / mag, 0));
		 }
		 // Both checks use the original magnitude, so at most one rescaling applies; a magnitude
		 // of 1e-60 is multiplied by 1e10 to reach exactly 1e-50, and 1e60 by 1e-10 to reach 1e50.
		 if (mag < 1e-50) {
			 z = z.times(new Complex(1e-50 / mag, 0));
		 }
		 foo = z.inverse();
		 return foo;
	}

	/**
	 * Folds the arguments into a product seeded with one; plus below does the same for sums seeded
	 * with zero.
	 */
	private static Complex times(Complex ...vals) {
		 Complex rval = new Complex(1, 0);
		 return rval.times(vals);
	 }
	 
	 private static Complex plus(Complex...vals) {
		 Complex rval = new Complex(0,0);
		 return rval.plus(vals);
	 }
	 
	 private static Complex neg(Complex v) {
		 return v.negate();
	 }

	/*
	 * admittance parameters from the scattering parameters and the reference impedances;
	 * values near a singular denominator are retried with slightly scaled parameters
	 */
	public Y y() {
		// den1·den2 − s12·s21·Zo1·Zo2 is the common determinant; its inverse scales all four
		// admittances.
		Complex den1 = Zo1.conj().plus(s11.times(Zo1));
		Complex den2 = Zo2.conj().plus(s22.times(Zo2));
		Complex den3 = s12.times(s21, Zo1, Zo2);
		Complex den = den1.times(den2).minus(den3);
		den = den.inverse();
		double mag = den.magnitude();
		// A magnitude above 1e9 marks a near-singular determinant; every s-term is shrunk by
		// 0.999999 and the conversion reruns, repeating while the threshold is exceeded, with the
		// references unchanged.
		if (mag > 1e9) {
			double scl = 0.999999;
			SPRM scaled = new SPRM(s11.times(scl), s21.times(scl), s12.times(scl), s22.times(scl), Zo1, Zo2);
			return scaled.y();
		}
		// Only the real parts of the references enter the off-diagonal terms, as sqrt(R1·R2); 50
		// and 50 give 50.
		double rootZ01Z02 = Math.sqrt(Zo1.real() * Zo2.real());
		// y11 uses port 2's reference in both the bracket and the s12·s21 term, and y22 mirrors it
		// with port 1's.
		Complex y11 = Complex.ONE.minus(s11)
		.times(Zo2.conj().plus(s22.times(Zo2)))
		.plus(s12.times(s21, Zo2));
		Complex y21 = Complex.TWO.negate().times(s21).times(rootZ01Z02);
		Complex y12 = Complex.TWO.negate().times(s12).times(rootZ01Z02);
		Complex y22 = Complex.ONE.minus(s22)
		.times(Zo1.conj().plus(s11.times(Zo1)))
		.plus(s21.times(s12, Zo1));
		Y yParams = new Y(y11.times(den), y21.times(den), y12.times(den), y22.times(den));
		return yParams;
	}
	
	
	/**
	 * impedance parameters, scaled by Zo1
	 */
	public Z z() {
		// det = (1 − s11)(1 − s22) − s12·s21; every term is scaled by Zo1/det, so Zo2 plays no
		// part.
		Complex det1 = Complex.ONE.minus(s11);
		Complex det2 = Complex.ONE.minus(s22);
		Complex det3 = s12.times(s21);
		Complex det = det1.times(det2).minus(det3);
		Complex foo = Zo1.safeDiv(det);
		// For s11 = s22 = 0 and s12 = s21 = 0.5: det = 0.75, z11 = z22 = 1.25 and z12 = z21 = 1
		// times Zo1/0.75, about 83.3 and 66.7 ohms when Zo1 is 50.
		Complex z11 = Complex.ONE.plus(s11)
		.times(Complex.ONE.minus(s22))
		.plus(s12.times(s21));
		Complex z12 = Complex.TWO.times(s12);
		Complex z21 = Complex.TWO.times(s21);
		Complex z22 = Complex.ONE.minus(s11)
		.times(Complex.ONE.plus(s22))
		.plus(s12.times(s21));
		Z z = new Z(z11.times(foo), z21.times(foo), z12.times(foo), z22.times(foo));
		return z;
	}

	/**
	 * Exchanges the two ports, references included; applying it twice restores the original terms.
	 */
	public SPRM swap() {
		SPRM rval = new SPRM(s22, s12, s21, s11, Zo2, Zo1);
		return rval;
	}
	/**
	 * abcdWorker runs on the swapped copy, so its formulas see s22 as s11 and Zo2 as Zo1.
	 */
	public ABCD abcd() {
		SPRM swapped = swap();
		ABCD rval = swapped.abcdWorker();
		return rval;
	}

	/**
	 * Row-major [[s11, s12], [s21, s22]], unlike the s11, s21, s12, s22 order of asArray.
	 */
	public ComplexListList asComplexListList() {
		ComplexList row1 = new ComplexList(new Complex[] {s11, s12});
		ComplexList row2 = new ComplexList(new Complex[] {s21, s22});
		return new ComplexListList(row1, row2);
	}

	/**
	 * ABCD parameters using the reference impedances Zo1 and Zo2
	 */
	public ABCD abcdWorker() {
		Complex one = new Complex(1, 0);
		Complex Z1 = SCMath.arcGamma(s11, Complex.FIFTY);
		Complex Z2 = SCMath.arcGamma(s22, Complex.FIFTY);
		// the reference impedances replace the values computed above
		Z1 = Complex.FIFTY; Z2 = Complex.FIFTY;
		Z1 = Zo1; Z2 = Zo2;

		// All four terms share common = 1/(2·s21·sqrt(R1·R2)); for s11 = s22 = 0, s12 = s21 = 1
		// and both references 50, common = 0.01, A = 100·0.01 = 1, B = (2500 − 2500)·0.01 = 0, C =
		// 0 and D = 1.
		Complex root2 = new Complex(Math.sqrt(Z1.real() * Z2.real()), 0);
		Complex common = (new Complex(2,0)).times(s21).times(root2);
		common = common.inverse();
		// A and D come out dimensionless, B in ohms and C in siemens, since their numerators carry
		// one, two and zero impedance factors against the one in common.
		Complex A = plus(times(plus(Z1.conj(), s11.times(Z1)),	plus(one.minus(s22))), times(s12, s21, (Z1)));
		Complex B = plus(times(plus(Z1.conj(), s11.times(Z1)),	plus(Z2.conj(), s22.times(Z2))), neg(times(s12, s21, (Z1), (Z2))));
		Complex C = plus(times(one.minus(s11),
				(one.minus(s22))),
				neg(s12.times(s21))
				);
		Complex D = plus(times(one.minus(s11),plus(Z2.conj(), s22.times(Z2))), times(s12, s21, (Z2)));
		A = A.times(common); B = B.times(common); C = C.times(common); D = D.times(common);
		return new ABCD(A, B, C, D);
	}
	
	public void test() {
		SPRM t = getTransformer(new Complex(1e-5, 0), new Complex(1e8, 0)
				, new Complex(1e-5, 0), new Complex(1e-5,0), Complex.FIFTY);
	}
	
	public Complex[] asArrayOfComplex () {
		return new Complex[] {s11, s21, s12, s22};
	}
	
	public SPRM (Complex ss11, Complex ss21, Complex ss12, Complex ss22) {
		s11 = ss11; s21 = ss21; s12 = ss12; s22 = ss22;
		Zo1 = Zo2 = Complex.FIFTY;
	}
		
	
	/**
	 * Reads a row-major 2×2 list, matching asComplexListList, and sets both references to
	 * Complex.FIFTY.
	 */
	public SPRM(ArrayList<ArrayList<Complex>> ary) {
		s11 = ary.get(0).get(0);
		s12 = ary.get(0).get(1);
		s21 = ary.get(1).get(0);
		s22 = ary.get(1).get(1);
		Zo1 = Zo2 = Complex.FIFTY;
	}
	
	/**
	 * Every term is divided by s21, so t22 = 1/s21, and T.toSPRM inverts this mapping when s21 is
	 * nonzero; only Zo1 is kept as the T reference.
	 */
	public T toT() {
		Complex t11 = s21.inverse().times(s12.times(s21).minus(s11.times(s22)));
		Complex t12 = s21.inverse().times(s11);
		Complex t21 = s21.inverse().times(s22.negate());
		Complex t22 = s21.inverse().times(Complex.ONE);
		T rval = new T(t11, t21, t12, t22, Zo1);
		return rval;
	}
	
	static S myS = new S();
	
	/**
	 * Prints round trips through T, its inverse, ABCD and its inverse for a sample network.
	 */
	public static void oldmain (String args[]) {
		SPRM sp = new SPRM(new Complex(1.0/3), new Complex(2.0/3), new Complex(2.0/3), new Complex(1.0/3), Complex.FIFTY);
		S.p("sp:", sp);
		T tp = sp.toT();
		S.p("tp:", tp);	
		T ip = tp.inverse();
		S.p("ip:", ip);		
		SPRM inv = ip.toSPRM();
		S.p("inv:", inv);
		S.p("bk", tp.toSPRM());
		ABCD a = sp.abcd();
		S.p("a:", a);
		ABCD ia = a.inverse();
		S.p("ia:", ia);
		SPRM isp = ia.sprm(Complex.FIFTY, Complex.FIFTY);
		S.p("isp:", isp);
	}
	/**
	 * Accepts values within 0.01 of one in both parts, with the real bounds exclusive.
	 */
	boolean essentiallyONE (Complex v) {
		if (Math.abs(v.imag()) > 0.01) return false;
		double real = v.real();
		if (0.99 < real && real < 1.01) return true;
		return false;
	}
	/**
	 * A shunt element gives s21 = 1 + s11, e.g. s11 = −0.2 and s21 = 0.8, so the difference is
	 * one.
	 */
	public boolean maybeShunt() {
		Complex diff = s21.minus(s11);
		return essentiallyONE(diff);
	}
	/**
	 * A series element gives s11 + s21 = 1, e.g. s11 = 0.2 and s21 = 0.8.
	 */
	public boolean maybeSeries() {
		Complex sum = s11.plus(s21);
		return essentiallyONE(sum);
	}
	public Dictionary dict = null;
	/**
	 * Entries are lambdas over this object's fields, so they report the values current when
	 * evaluated; array yields the row-major matrix form.
	 */
	public Dictionary getDictionary() {
		if (dict != null) return dict;
		Dictionary dict = new Dictionary();
		dict.add(
				Storage.makeDerived(null, "s11", e -> s11), 
				Storage.makeDerived(null, "s21", e -> s21), 
				Storage.makeDerived(null, "s12", e -> s12), 

				Storage.makeDerived(null, "s22", e -> s22), 
				Storage.makeDerived(null, "Zo1", e -> Zo1), 
				Storage.makeDerived(null, "Zo2", e -> Zo2), 
				
				Storage.makeDerived(null, "array", e -> this.asComplexListList())
		);
		return dict;
	}
	public static Complex apply(SPRM sp, Complex a) {
		// Turns the load into a reflection coefficient against Zo1, passes it through s11 +
		// s12·s21·Γ/(1 − s22·Γ), and converts back with Zo1; with s11 = s22 = 0 and s12 = s21 = 1,
		// Gseen equals Γ.
		Complex Gdevice = SCMath.gamma(a, sp.Zo1);
		Complex Gseen = sp.s11.plus(sp.s12.times(sp.s21, Gdevice).safeDiv(Complex.ONE.minus(sp.s22.times(Gdevice))));
		return SCMath.arcGamma(Gseen, sp.Zo1);
	}
	
	public SPRM inverse() {
		// byNegDet is minus the reciprocal determinant, so the new terms form the 2×2 inverse of
		// [[s11, s12], [s21, s22]]; the result gets Complex.FIFTY references.
		Complex byNegDet = (s12.times(s21).minus(s11.times(s22))).inverse();
		SPRM rval = new SPRM(s22.negate().times(byNegDet), s21.times(byNegDet),
				s12.times(byNegDet), s11.negate().times(byNegDet));
		return rval;
	}
	
	public static void main (String [] args)
	{
		SPRM s = new SPRM(Complex.ONE, Complex.TWO, Complex.THREE, Complex.FOUR);
		S.p("s", s);
		ABCD a = s.abcd();
		S.p("a", a);
		SPRM r = a.sprm(Complex.FIFTY, Complex.FIFTY);
		S.p("r", r);
	}
}
