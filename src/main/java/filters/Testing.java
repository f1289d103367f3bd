/*
 * Places n filter poles at angles (2k-1)π/(2n) and expands their product through repeated
 * continued-fraction division, printing each step. chebyshev and butterworth return the pole
 * arrays, multiplyPoles multiplies them into one polynomial, and test divides that product plus
 * and minus s raised to its order. test and test1 both return false at once unless doTest is true.
 */
package filters;

import jalnobex.Complex;

public class Testing {
	double Pi = Math.PI;
	double e(double foo){return Math.exp(foo);}
	double ln(double foo){return Math.log(foo);}
	double sin(double foo){return Math.sin(foo);}
	double cos(double foo){return Math.cos(foo);}

	/**
	 * Runs test on a fresh instance while the class loads; doTest starts false there, so this is
	 * false and nothing prints.
	 */
	static boolean testResults = new Testing().test();
	boolean doTest = false;
	public boolean test1(){
		if(!doTest)return false;
		int n = 2;
		double A = 0.5;final double K = A/8.68589;

		final double B = (0.5/n)*
			 ln((e(K)+1)/(e(K)-1));
		double sinhB = Math.sinh(B);
		System.out.println("sinhB:"+Math.sinh(B)+" coshB:"+Math.cosh(B));
		double [] a = new double[n+1];
		double [] b = new double[n+1];
		double [] c = new double[n+1];
		double [] g = new double[n+1];
		Complex[] poles = new Complex[n];

		for(int k=1; k<=n; k++){
			double theta = ((2.0*k)-1)/(2*n)*Pi;
			a[k] = sin(theta);
			b[k] = sinhB*sinhB+Math.sin(k*Pi/n)*sin(k*Pi/n);
			c[k] = Math.sin(k*Pi/n);
			// g follows a recurrence on the previous term: for n=2, g[1]=2·sin(π/4)/sinhB ≈
			// 1.414/sinhB, then g[2]=4·a[1]·a[2]/(b[1]·g[1]).
			if(k==1) g[k] = 2*a[1]/sinhB;
			else g[k] = 4*a[k-1]*a[k]/(b[k-1]*g[k-1]);
			System.out.println
				("\nk:"+k +
				"  a[k]:"+a[k]+
				" b[k]:"+b[k] +
				" g[k]"+ g[k] +
				" sin(k*Pi/n):"+ sin(k*Pi/n) +
				" cos(x):"+ cos((2*k-1)*Pi/(2*n))
				);
			/*
			 * pole
			 */
			double sigma = Math.sinh(B)*sin(theta);
			double omega = Math.cosh(B)*cos(theta);
			poles[k-1] = new Complex(sigma,omega);
			if(Math.abs(omega)<0.00001) omega = 0;
			System.out.println("sigma:"+sigma+" omega:"+omega);
	
			System.out.println("a^2+b^2:"+(sigma*sigma+omega*omega));
		}
		return true;
	}
	Complex[] chebyshev(double N, int n){
		final double K = N/8.68589;
		final double B = (0.5/n)*
			(ln((e(K)+1)/(e(K)-1)));
		Complex[] poles = new Complex[n];
		for(int k=1; k<=n; k++){
			// For n=2 the angles are π/4 and 3π/4, whose cosines are ±0.707, giving a conjugate
			// pair with the same real part -sinh(B)·0.707.
			double theta = ((2.0*k)-1)/(2*n)*Pi;
			double sigma = -Math.sinh(B)*sin(theta);
			double omega = Math.cosh(B)*cos(theta);
			// For odd n the middle angle is π/2, where cos returns about 6e-17 rather than 0; this
			// puts that pole exactly on the real axis.
			if(Math.abs(omega)<0.00001) omega = 0;
			poles[k-1] = new Complex(sigma,omega);
			System.out.println("pole:"+poles[k-1]);
		}
		return poles;
	}
	Complex[] butterworth(int n){
		Complex[] poles = new Complex[n];
		for(double k=1; k<=n; k++){
			double theta = ((2*k)-1.0)/2.0/n*Math.PI;
			double alpha = Math.sin(theta);
			double beta = Math.cos(theta);
			if(Math.abs(beta)<0.000000001) beta = 0;
			poles[(int)k-1] = new Complex(alpha,beta);
		}
		return poles;
	}
	public boolean test(){
		if(!doTest)return false;
		Complex[] poles = chebyshev(0.5,2);
		Polynomial function = multiplyPoles(poles);
		int order = function.orderOf();
		Polynomial dividend = function.plus(Polynomial.sToTheN(order));
		Polynomial divisor = function.minus(Polynomial.sToTheN(order));
		Polynomial coefficients = new Polynomial(0);
		while(true){
			dividend.dump("dividend now");
			divisor.dump("divisor now");
			Polynomial part = dividend.continuedFraction(divisor);
			part.dump("part");
			Polynomial remainder = part.getRemainder();
			remainder.dump("remainder");
			// Shifts the pair as in Euclid's algorithm: the old divisor is divided next by the
			// remainder, until the dividend is a constant.
			dividend = divisor;
			divisor = remainder;
			coefficients = coefficients.timesS()
				.plus(part.get(1));
			coefficients.dump("coefficients");
			dividend.dump("new dividend");
			if(dividend.orderOf()==0) break;
		}
		coefficients.dump("coefficients");
		/*
		 * When the low order term is zero,
		 * that means that the next term is
		 * of the form sp+x2. Multiply all
		 * the higher order coefficients
		 * by s (=x), add the next one and away we go
		 */
		return true;
	}

	Polynomial multiplyPoles(Complex[] poles){
		// Starts from the constant polynomial 1 and multiplies in one two-coefficient factor per
		// pole, so an empty array yields 1.
		Polynomial function = new Polynomial
			(new Complex[]{Complex.ONE});
		for(int p=0;p<poles.length; p++){
			Polynomial sPlusP = new Polynomial
				(new Complex[]{poles[p],Complex.ONE});
			function = 
				function.times(sPlusP);
		}
		return function;
	}
}
