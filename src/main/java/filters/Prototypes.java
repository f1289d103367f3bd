/*
 * Computes normalized prototype element values (Butterworth, Chebyshev or Bessel) into
 * coefficients[1..n], then scales them into component values in Cn for one ladder form, and walks
 * that ladder to get its impedance. Call a prototype method first, then a pass, notch or band
 * method, which also picks the two element functions, then simulate.
 */
package filters;

import jalnobex.Complex;
import jalnobex.SCMath;

import utilities.S;

public class Prototypes {
	public double[] coefficients;
	public double[] Cn;

	static S myS = new S();
	double pi = 3.14159265358979323846264338327950288419716939937510e0;

	/**
	 * Sets g_i = 2·sin((2i−1)π/2n); for n=2 both values are about 1.414. Index 0 is unused.
	 */
	public void ButterworthPrototype(int n) {
		coefficients = new double[n+1];
		for (int i=1;i<=n;i++) {
			coefficients[i] = 2*Math.sin((2*i-1) * pi/2.0/n);
		}				
	}

	double exp10(double a) {
		return Math.exp(Math.log(10.0)*a);
	}
	double sqrt(double a) {
		return Math.sqrt(a);
	}
	double sinh(double a) {
		return Math.sinh(a);
	}
	double sin(double a) {
		return Math.sin(a);
	}
	public double atanh(double x) {
		double tmp = (Math.log(1+x)-Math.log(1-x))/2;
		return tmp;
	}

	/**
	 * Sets alpha = 10^(Rdb/10)−1 and beta = sinh(atanh(1/√(1+alpha))/n). The first value is
	 * a1/beta, built from the Butterworth values a, and each later value is
	 * a_i·a_{i−1}/(g_{i−1}·(beta²+sin²((i−1)π/n))), so the values must be computed in order.
	 */
	public void ChebyshevPrototype(int n,double Rdb) {
		ButterworthPrototype(n);
		double [] a = coefficients;
		coefficients=new double[n+1];
		double alpha = exp10(Rdb/10.0)-1;
		double beta = sinh(atanh(1.0/sqrt(1+alpha)) /n);
		for (int i=1;i<=n;i++) 
			if (i==1) coefficients[i]=  a[1] /beta;
			else {
				double tmp = sin( (i-1) * pi /n);
				double den = coefficients[i-1]* (beta*beta + tmp*tmp);
				coefficients[i] = a[i]*a[i-1] /den;
			}
	}

	double [][] BesselCoefficients ={
			{2.00000},
			{0.57600,2.148},
			{0.3374,0.9705,2.2034},
			{0.2334,0.6725,1.0815,2.2404},
			{0.1743,0.5072,0.804,1.1110,2.2582},
			{0.1365,0.4002,0.6392,0.8538,1.1126,2.2645},
			{0.1106,0.3259,0.5249,0.7020,0.8690,1.1052,2.2659},
			{0.0919,0.2719,0.4409,0.5936,0.7303,0.8695,1.0956,2.2656},
			{0.0780,0.2313,0.3770,0.5108,0.6306,0.7407,0.8639,1.0863,2.2649},
			{0.0672,0.1998,0.3270,0.4454,0.5528,0.6493,0.7420,0.8561,1.0781,2.2641},
			};
	int CnIndex;
	/**
	 * Row n−1 of the table holds the n values for order n; any order outside 1 to 10 returns
	 * without touching coefficients.
	 */
	public void BesselPrototype(int n) {
		if (n<1) return;
		if (n>10) return;
		coefficients=new double[n+1];
		for (int i=0;i<n;i++) coefficients[i+1] = BesselCoefficients[n-1][i];
	}
	/**
	 * With cap set, low-pass gives g/z and high-pass gives z/g; with cap clear they give g·z and
	 * 1/(g·z). Each result is divided by wc and the flag flips for the next element. Example:
	 * Butterworth n=2, z=50, wc=2π·10^6, low-pass with cap set gives Cn[1] ≈ 4.5e-9 and Cn[2] ≈
	 * 1.125e-5.
	 */
	void pass(double wc, double z, boolean cap,boolean high) {
		Cn = new double[coefficients.length];
		for (int i=1;i<coefficients.length;i++) {
			Cn[i] = coefficients[i]; 
			if (cap) Cn[i]=high?1/Cn[i]*z:Cn[i]/z; 
			else Cn[i]=high?1/Cn[i]/z:Cn[i]*z; 
			Cn[i]/=wc;
			cap=!cap;
		}
	}	
	Func[] funcs = null;
	boolean CAP=true,IND=false,HIGH=true,LOW=false;
	public Prototypes() {
		super();
	}

	Complex C(double wc, double v) {
		return SCMath.capImpedance(new Complex(v),wc/Math.PI/2.0e6,0);
	}
	Complex L(double wc, double v) {
		return SCMath.indImpedance(new Complex(v),wc/Math.PI/2.0e6,0);
	}
	Complex ser(Complex a, Complex b) {
		return a.plus(b);
	}
	Complex par(Complex a, Complex b) {
		return SCMath.parallel(a, b);
	}

	interface Func {
		public Complex f(Complex I, double wc, double... v );
	}
	Func 
	seriesL = (I,wc,v) -> {return ser(I,L(wc,v[0]));},
	seriesC = (I,wc,v) -> {return ser(I,C(wc,v[0]));},
	shuntL = (I,wc,v) -> {return par(I,L(wc,v[0]));},
	shuntC = (I,wc,v) -> {return par(I,C(wc,v[0]));},
	seriesSeries = (I,wc,v) -> {return ser (I,ser(C(wc,v[0]),L(wc,v[1])));},
	seriesParallel = (I,wc,v) -> {return ser (I,par(C(wc,v[0]),L(wc,v[1])));},
	shuntSeries = (I,wc,v) -> {return par(I,ser(C(wc,v[0]),L(wc,v[1])));},
	shuntParallel = (I,wc,v) -> {return par(I,par(C(wc,v[0]),L(wc,v[1])));};

	/**
	 * pass leaves Cn the same length as coefficients, one value per element, while the notch and
	 * band methods double it to hold a pair per element; the length decides which walk runs.
	 */
	public Complex simulate(double wc, Complex I) {
		if (Cn.length==coefficients.length) {
			return simulateLadder1(I,wc,funcs);
		} else return simulateLadder2(I,wc,funcs);
	}
	boolean dbg=false;
	
	// walks the ladder from the last element back, alternating between the two element kinds
	Complex simulateLadder1(Complex I, double wc, Func ... funcs) {
		if (dbg) S.p("f:"+wc/Math.PI/2.0e6+" I:"+I);
		// Runs i from Cn.length−1 down to 1. Odd i uses funcs[0] and even i uses funcs[1], so
		// element 1 at the input always uses funcs[0]; for n=3 the order is funcs[0], funcs[1],
		// funcs[0].
		for (int i=Cn.length;i-->1;) {
			double c = Cn[i];
			Complex tmp = funcs[(i&0x1)^0x1].f(I, wc, c);
			I = tmp;
			if (dbg) S.p("\tI:"+I);
		}
		if (dbg) S.p("\t:"+I.real()+","+I.imag());
		return I;
	}
	Complex simulateLadder2(Complex I, double wc, Func ... funcs) {
		// Runs i from n down to 1 and reads the pair Cn[2i], Cn[2i+1], using the same parity rule
		// to pick the function.
		for (int i=Cn.length/2;i-->1;) {
			double F = Cn[i*2+0];
			double H = Cn[i*2+1];
			Complex tmp = funcs[(i&0x1)^0x1].f(I, wc, F, H);
			I = tmp;
		}
		return I;
	}

	
	public void indInputLowPass(double wc, double z) {
		this.funcs = new Func[] {seriesL,shuntC};
		pass(wc,z,false,LOW);
	}
	public void capInputHighPass(double wc, double z) {
		this.funcs = new Func[] {seriesC,shuntL};
		pass(wc,z,false,HIGH);
	}

	public void capInputLowPass(double wc, double z) {
		this.funcs = new Func[] {shuntC,seriesL};
		pass(wc,z,true,LOW);
	}
	public void indInputHighPass(double wc, double z) {
		this.funcs = new Func[] { shuntL,seriesC};
		pass(wc,z,true,HIGH);
	}

	/**
	 * Q here is wc/bw. The two values in each pair multiply to 1/wc², so every branch resonates at
	 * wc.
	 */
	public void notchShunt(double wc, double bw, double z) {
		this.funcs = new Func[] { shuntSeries, seriesParallel};
		double Q = bw/wc;
		Q = 1/Q;
		boolean shunt=true;
		Cn = new double[coefficients.length*2];
		for (int i=1;i<coefficients.length;i++) {
			double co = coefficients[i];
			if (shunt) {
				Cn[i*2 +0] = co/Q/z/wc;
				Cn[i*2 +1] = 1/co*Q*z/wc;
			} else {
				Cn[i*2 +0] = 1/co*Q/z/wc;
				Cn[i*2 +1] = co/Q*z/wc;
			}
			shunt = !shunt;
		}
	}	
	
	public void notchSeries(double wc, double bw, double z) {
		this.funcs = new Func[] { seriesParallel,shuntSeries};
		Cn = new double[coefficients.length*2];
		boolean shunt=false;
		double Q = bw/wc;
		Q = 1/Q;
		for (int i=1;i<coefficients.length;i++) {
			double co = coefficients[i];
			if (shunt) {
				Cn[i*2 +0] = co/Q/z/wc;
				Cn[i*2 +1] = 1/co*Q*z/wc;
			} else {
				Cn[i*2 +0] = 1/co*Q/z/wc;
				Cn[i*2 +1] = co/Q*z/wc;
			}
			shunt = !shunt;
		}
	}	
	public void bandShunt(double wc, double bw, double z) {
		boolean shunt=true;
		this.funcs = new Func[] { shuntParallel,seriesSeries};
		double Q = bw/wc;
		Cn = new double[coefficients.length*2];
		for (int i=1;i<coefficients.length;i++) {
			double co = coefficients[i];
			if (shunt) {
				Cn[i*2 +0] = co/Q/z/wc;
				Cn[i*2 +1] = 1/co*Q*z/wc;
			} else {
				Cn[i*2 +0] = 1/co*Q/z/wc;
				Cn[i*2 +1] = co/Q*z/wc;
			}
			shunt = !shunt;
		}
	}
	/**
	 * Shunt pairs use g·Q/(z·wc) and z/(g·Q·wc), and series pairs use 1/(g·Q·z·wc) and g·Q·z/wc;
	 * each pair again multiplies to 1/wc².
	 */
	public void bandSeries(double wc, double bw, double z) {
		boolean shunt=false;
		this.funcs = new Func[] { seriesSeries, shuntParallel};
		double Q = bw/wc;
		Q = 1/Q;
		Cn = new double[coefficients.length*2];
		for (int i=1;i<coefficients.length;i++) {
			double co = coefficients[i];
			if (shunt) {
				Cn[i*2 +0] = co*Q/z/wc;
				Cn[i*2 +1] = 1/co/Q*z/wc;
			} else {
				Cn[i*2 +0] = 1/co/Q/z/wc;
				Cn[i*2 +1] = co*Q*z/wc;
			}
			shunt = !shunt;
		}
	}
	
	

}
