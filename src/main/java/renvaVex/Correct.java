/*
 * Applies open-short-load-thru error correction to measured readings, using the CalArray values at
 * the measured frequency. correct solves a 3x3 linear system from the known standard reflections
 * (each moved through a 50 ohm delay line) and their readings to find directivity e00, source
 * match e11 and reflection tracking, then corrects S11. When both is true it also derives load
 * match and transmission tracking from the thru readings and corrects all four S-parameters from
 * the forward and reverse measurements. Intermediate error terms from the last call remain in
 * fields.
 */
package renvaVex;

import jalnobex.Complex;
import jalnobex.SCMath;

import linearAlgebra.ComplexMatrices;

import misaNex.ABCD;
import misaNex.SPRM;

import utilities.S;

public class Correct {
	CalArray calArray;
	public Correct(CalArray ca) {
		calArray = ca;
	}
	
	Complex GPo,GPs,GPl;
	Complex e00,e11,e10e01,De,Cthru,Crefl,Ciso;
	Complex Gt = Complex.ZERO;
	Complex e10e32,e22, newe22;
	Complex s11 = Complex.ZERO;
	Complex s21 = Complex.ZERO;
	Complex newe10e32;
	static S myS = new S();
	public SPRM correct(boolean both
			                     ,Measurement measured
			                     ,Measurement reversed) {
		SPRM rval = new SPRM(Complex.ZERO
				        ,Complex.ONE
				        ,Complex.ONE
				        ,Complex.ZERO);
		FOSLT foslt = calArray.getFOSLT(measured.freq);
		GPo = foslt.open;
		GPs = foslt.shrt;
		GPl = foslt.load11;
		double freq = measured.freq;
		Complex loadZ = calArray.loadZ;
		// loadFF is read as femtofarads in parallel with loadZ: at 1 GHz, 100 fF gives
		// 2*pi*1e9*1e-13 = 6.283e-4 and a reactance of about -1592 ohms.
		if(!calArray.loadFF.isZero()) {
			double oneOverCS
			= freq*Math.PI*2*calArray.loadFF.real()*1e-15;
			loadZ = SCMath.parallel(loadZ,new Complex(0,-1.0/oneOverCS));
		}
		// The open is modelled as Complex.HUGE impedance, the short as zero and the load as loadZ.
		// Each is moved through its offset line and then converted to a reflection against 50
		// ohms.
		Complex Go = SCMath.gamma(offset(freq,calArray.openOffset,Complex.HUGE)
				              ,Complex.FIFTY);
		Complex Gs = SCMath.gamma(offset(freq,calArray.shortOffset,Complex.ZERO)
	              ,Complex.FIFTY);
		Complex Gl = SCMath.gamma(offset(freq,calArray.loadOffset,loadZ)
	              ,Complex.FIFTY);
		//Have GPS,GPl,GPo
		Complex [][] matrix =
				{{Complex.ONE, Gs, Gs.times(GPs)}
				,{Complex.ONE, Go, Go.times(GPo)},
				{Complex.ONE, Gl, Gl.times(GPl)}
				};
		// Each row encodes Gm = e00 + Ga*De + Ga*Gm*e11 for actual Ga and measured Gm, so the
		// solution vector holds e00, De and e11 in that order.
		Complex [][] inverted = ComplexMatrices.invert(matrix);
		Complex [][] vector = {{GPs},{GPo},{GPl}};
		Complex [][] sendErrors = ComplexMatrices.multiply(inverted,vector);
		e00 = sendErrors[0][0];
		e11 = sendErrors[2][0];
		De = sendErrors[1][0];
		// De equals e10e01 - e00*e11, so the tracking term is recovered by adding e00*e11 back.
		e10e01 = De.plus(e00.times(e11));
		Complex Mg = measured.gamma;
		s11 = correctS11(Mg,e00,e11,e10e01);
		rval.s11 = s11;
		rval.s21 = Complex.ZERO;
		rval.s12 = Complex.ZERO;
		rval.s22 = Complex.ZERO;
		if(!both) return rval;
		Complex one = Complex.ONE;
		// Isolation is taken from the transmission reading recorded with the load connected.
		Complex e30 = foslt.load21;
		// The thru is modelled as a reflectionless delay, so s11t and s22t are zero and Ds reduces
		// to -s21t*s12t.
		SPRM st = thruSParams(freq,calArray.thruOffset);
		Complex s11t = st.s11;
		Complex s21t = st.s21;
		Complex s12t = st.s12;
		Complex s22t = st.s22;
		Complex Ds = 
				s11t.times(s22t)
				.minus(
				s21t.times(s12t));
		Complex s11m = foslt.thru11;
		// Solves load match from the thru's measured reflection given its known S-parameters. The
		// local shadows the field and is copied into it on the next line.
		Complex newe22 = 
				e10e01.times(s11t)
				.minus(
				(s11m.minus(e00))
				.times((one.minus(e11.times(s11t))))
				)
				.safeDiv(
				    (s11m.minus(e00))
				        .times(
				            e11
				            .times(Ds)
				            .minus(s11t)
				            )
				    .plus(
				        e10e01
				        .times(Ds)));
		e22 = newe22;
		// Transmission tracking: isolation is removed from the thru transmission reading, the
		// result is scaled by the match denominator and divided by the known thru transmission.
		newe10e32 = foslt.thru21
				.minus(e30)
				.times(
				    (one
				     .minus(e11.times(s11t))
				     .minus(e22.times(s22t))
				     .plus(e11.times(e22,Ds))
				     )
				)
				.safeDiv(s21t);
		e10e32 = newe10e32;
		Complex [][] M = {
				{measured.gamma,reversed.thru}
				,{measured.thru,reversed.gamma}
		};
		// The reverse error terms reuse the forward ones with the ports swapped, so both
		// directions are assumed to have matching errors.
		Complex ep03 = e30,ep33 = e00,ep22 = e11,ep11 = e22;
		Complex ep32ep23 = e10e01, ep23ep01 = e10e32;
		// A, B, E and F are the four readings with leakage removed and divided by their tracking
		// terms; D is the shared denominator of the four corrected parameters.
		Complex A = M[0][0].minus(e00).safeDiv(e10e01);
		Complex B = M[1][0].minus(e30).safeDiv(e10e32);
		Complex E = M[1][1].minus(ep33).safeDiv(ep32ep23);
		Complex F = M[0][1].minus(ep03).safeDiv(ep23ep01);
		Complex D = (((A.times(e11).plus(1.0))
				.times(E.times(ep22).plus(1.0))
				).minus(e22.times(B,F,ep11)));
		Complex S11 = (A.times(E.times(ep22).plus(1.0)))
				.minus(e22.times(B,F))
				.safeDiv(D);
		Complex S21 = B.times((E.times(ep22.minus(e22))).plus(1.0))
				.safeDiv(D);
				
		Complex S12 = 
				F.times(A.times(e11.minus(ep11)).plus(1.0))
				.safeDiv(D);
		Complex S22 = 
				E.times(
						A.times(e11).plus(1.0))
						.minus(ep11.times(B,F))
				.safeDiv(D);
		rval.s11 = S11;
		rval.s21 = S21;
		rval.s12 = S12;
		rval.s22 = S22;
		return rval;
	}
	/**
	 * ps is a delay in picoseconds: 100 ps at 1 GHz gives 0.1 cycle, 0.628 rad and a transmission
	 * of cos - j sin of that angle.
	 */
	static SPRM thruSParams(double freq, Complex ps) {
		double seconds = ps.real()/1e12;
		double cycles = freq*seconds;
		double radians = cycles*Math.PI*2.0;
		Complex rot = new Complex(Math.cos(radians),-Math.sin(radians));
		SPRM sprms = new SPRM(Complex.ZERO
				            ,rot
				            ,rot 
				            ,Complex.ZERO);
		return sprms;
	}
	/**
	 * Electrical length in cycles is freq * delay(ps) * 1e-12; with propagation constant j*2*pi
	 * per cycle, Zin is passed through a 50 ohm line of that length.
	 */
	static Complex offset(double freq,Complex off,Complex Zin) {
		double cycles = freq*off.real()*1e-12;
		Complex gamma = new Complex(0,2*Math.PI);
		Complex rval = SCMath.tLineImpedanceXform(Complex.FIFTY,gamma,cycles,Zin);
		return rval;
	}
	/**
	 * Prints the matrix through the S helpers as $n={{a,b},{c,d}}; with full precision.
	 */
	void fpo(String n, ABCD a) {
		S.dangle("$"+n+"={");
		S.p("{",a.a.fullPrecisionString()+", "+a.b.fullPrecisionString()+"},");
		S.dangle("\t{",a.c.fullPrecisionString()+", "+a.d.fullPrecisionString()+"}");
		S.p("};");
	}
	void fpo(String n, SPRM s) {
		S.dangle("$"+n+"={");
		S.p("\t{",s.s11.fullPrecisionString()+", "+s.s12.fullPrecisionString()+"},");
		S.dangle("\t{",s.s21.fullPrecisionString()+", "+s.s22.fullPrecisionString()+"}");
		S.p("};");
	}
	/**
	 * Inverts the one-port model: Ga = (Gm - e00) / (e10e01 + e11*(Gm - e00)). With e00 = 0, e11 =
	 * 0 and e10e01 = 1, Ga equals Gm.
	 */
	Complex correctS11(Complex Mg, Complex e00, Complex e11, Complex e10e01) { 
		Complex top = Mg.minus(e00);
		Complex bot = e10e01.plus(e11.times(Mg.minus(e00)));
		Complex gma = top.safeDiv(bot);
		return gma;
	}
	public static void main(String [] args) {
		Complex f = offset(1e6,new Complex(1.2376238e-07),new Complex(25));
		S.p("f",f);
	}
}
