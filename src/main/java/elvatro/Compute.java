/*
 * Models a transmission line from loss coefficients. computeInternals turns frequency, nominal
 * impedance, velocity factor and k0/k1/k2 into per-foot R, L, G and C, then into the series
 * impedance RjwL, the shunt admittance GjwC, the characteristic impedance Zo and the propagation
 * constant gamma. The simple entry points derive k1 from a single loss figure and feed
 * computeInternals. computeMaximumV then reads Zo, gamma and the length to walk from a driven
 * point to the voltage peak. Results live in fields, and Zo and gamma stay NaN until a compute
 * call runs.
 */
package elvatro;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import interp.Dictionary;
import interp.Environment;

import storage.Storage;

import misaNex.ABCD;
import misaNex.VI;

import utilities.S;

public class Compute { // computes transmission-line values from ladder-line loss equations.
	public static final double Rcu = 1.72e-8; // ohms * meter.
	public static final double MUo = 1.25663706e-06; // Wb / (A * meter)
	public static final double metersPerFoot = 0.3048;
	/**
	 * Decibels per neper, about 8.686; dividing a dB figure by it gives nepers.
	 */
	public static final double NEPER = 20.0 / LN(10.0);
	public static final double SL = 983.5710564304462; // speed of light in feet/microsecond
	/**
	 * SL scaled from per-microsecond to per-second; the per-foot L and C below use it.
	 */
	public static final double SLfps = 9.835710564304461E08; // speed of light in feet/second
	public static final double TWOPI = (double)2*Math.PI;

	double MHz;
	double Rdc, Rhf, Lhf, Ghf, Chf, omega;

	Complex Zinternal;
	public Complex RjwL = Complex.NaN, GjwC = Complex.NaN, Zo = Complex.NaN, gamma = Complex.NaN;
	double VFeff;

	double k0Was = Double.NaN, k1Was = Double.NaN, k2Was = Double.NaN, nomVFWas = Double.NaN, nomZoWas = Double.NaN;
	double physicalLengthInFeet = 1e-06; // this needs to be non-zero.
	
	public double getPhysicalLengthInFeet() { return physicalLengthInFeet; }
	public void setPhysicalLengthInFeet(double len) { physicalLengthInFeet = len; }

	static double LN(double arg) { return java.lang.Math.log(arg); }
	double SQRT(double arg) { return java.lang.Math.sqrt(arg); }
	
	Complex COMPLEX(double r, double i, String ltr) { return new Complex(r,i); } // ltr (the imaginary-unit suffix) is ignored.

	Complex IMSUM(Complex a, Complex b) { return a.plus(b); }
	/**
	 * Computes a to the power b as exp(b·log a); a zero base with a non-zero power returns 0
	 * directly instead of going through the logarithm.
	 */
	Complex IMPOWER(Complex a, double b) {
		if (a.isZero() && b != 0.0) return new Complex(0.0,0.0); // as per Excel.
		return a.log().times(new Complex(b,0.0)).exp(); }
	Complex IMSQRT(Complex a) { return a.sqrt(); }
	Complex IMDIV(Complex a, Complex b) { return a.safeDiv(b); }
	Complex IMPRODUCT(Complex a, Complex b) { return a.times(b); }
	
	public void computeInternals(double Freq_MHz, double NomZo, double NomVF, double K0_, double K1_, double K2_) {
		k0Was = K0_; k1Was = K1_; k2Was = K2_;
		MHz = Freq_MHz;
		nomVFWas = NomVF; nomZoWas = NomZo;		
		// The k values are dB per 100 length units: /100 gives dB per unit and /NEPER gives
		// nepers. Since loss alpha = R/(2·Zo), R = 2·alpha·Zo. Rhf grows with the square root of
		// frequency and Ghf grows linearly with it.
		Rdc = 2.0*(K0_/100.0/NEPER) * NomZo; // this will be ohms per unit length,
		Rhf = 2.0*(K1_/100.0/NEPER * SQRT(Freq_MHz)) * NomZo; // this will be ohms per unit length,
		// L = Zo/v and C = 1/(Zo·v), with v = SLfps·NomVF in feet per second, so both are per foot
		// and sqrt(L/C) = NomZo.
		Lhf = NomZo / ( SLfps * NomVF );
		Ghf = 2.0*(K2_/100.0/NEPER * (Freq_MHz)) / NomZo;
		Chf = 1.0 / ( NomZo * SLfps * NomVF );
		omega = TWOPI*Freq_MHz*1e6;

		// Internal impedance sqrt(Rdc² + (Rhf + jRhf)²) combines the DC resistance with a
		// skin-effect term of equal resistance and reactance.
		Zinternal = IMSQRT(IMSUM(IMPOWER(COMPLEX(Rdc,0.0,"j"),2),IMPOWER(COMPLEX(Rhf,Rhf,"j"),2))); // e.g. =IMSQRT(IMSUM(IMPOWER(G12,2),IMPOWER(G13,2)))
		RjwL = IMSUM(Zinternal,COMPLEX(0,omega * Lhf,"j")); // =IMSUM(Iint,COMPLEX(0,$H$12*$H$3,"j"))
		GjwC = COMPLEX(Ghf,omega * Chf,"j"); // =COMPLEX(H15,$H$12*H4,"j")
		Zo = IMSQRT(IMDIV(RjwL,GjwC)); // =IMSQRT(IMDIV(RjwL,GjwC))
		gamma = IMSQRT(IMPRODUCT(RjwL,GjwC)); // =IMSQRT(IMPRODUCT(RjwL,GjwC))
		// Velocity factor from the phase constant: for a lossless line, gamma.imag() =
		// omega·sqrt(L·C) = omega/(SLfps·NomVF), so VFeff equals NomVF.
		VFeff = omega / ( SLfps * gamma.imag());
		}

	public Complex getZo() { return Zo; }
	public Complex getGamma() { return gamma; }
	public double getVF() { return VFeff; }
	/**
	 * Sets Zo to the given complex impedance and derives gamma from R and G, which are solved from
	 * Zo² and the nominal L and C at angular frequency w. The local Lhf and Chf shadow the fields,
	 * so the R, L, G and C fields and RjwL/GjwC keep their earlier values.
	 */
	void makeFromComplexZ(Complex zo, double NomVF, double w) {
		double NomZo = zo.real();
		nomVFWas = NomVF; nomZoWas = NomZo;
		double Lhf = NomZo / ( SLfps * NomVF );
		double Chf = 1.0 / ( NomZo * SLfps * NomVF );
		Complex jwL = new Complex(0.0,w*Lhf); // Z = R + jwL, Y = G + jwC
		Complex jwC = new Complex(0.0,w*Chf);
		Complex Zr = new Complex(zo.times(zo).real());
		Complex Zi = new Complex(0.0,zo.times(zo).imag());
		Complex R = (jwL.minus(jwC.times(Zr))).safeDiv(Zi).times(Zr).plus(jwC.times(Zi));
		Complex G = (R.minus(jwC.times(Zi))).safeDiv(Zr);
		Zo = zo;
		gamma = (R.plus(jwL).times(G.plus(jwC))).sqrt();
		}
	
	/**
	 * All loss is treated as skin effect with K1 = loss/sqrt(lossFreq). For example, 1 dB per 100
	 * ft at 4 MHz gives K1 = 0.5, so at 16 MHz Rhf corresponds to 0.5·4 = 2 dB per 100 ft. A
	 * lossFreq of 0 means the global operating frequency.
	 */
	public void newMakeSimple(double Freq_MHz, Complex Zo, double lossSpecFor100Feet,  double lossFreq, double velocityFactor) {
		MHz = Freq_MHz;
		if (lossFreq == 0.0) 
			lossFreq = GBL.getOperatingMHz();
		double K1 = lossSpecFor100Feet / Math.sqrt(lossFreq);
		double K0 = 0.0;
		double K2 = 0.0;
		computeInternals( Freq_MHz, Zo.real(), velocityFactor, K0, K1, K2);
		}

	public void makeSimple(double Freq_MHz, Complex zo, double lossDBPerUnit, double lossSpecForFeet, double lossFreq, double betaRadiansPerUnit, double velocityFactor) {
		MHz = Freq_MHz;
		newMakeSimple( Freq_MHz, zo, lossSpecForFeet, lossFreq, velocityFactor);
		}

	/**
	 * Finds the point of peak voltage magnitude going out from the driven point and returns V,
	 * feetFromDrive and atZ. It needs gamma and Zo from an earlier compute call.
	 */
	public static Dictionary computeMaximumV(Compute elvatro, VI viDrvn) {
		if (viDrvn == null) return null; // may happen when no Z is selected (before a sweep has been set).
		S.p("viDrvn:"+viDrvn+"elvatro:"+elvatro);
		Complex gamma = elvatro.getGamma();
		Complex Zo = elvatro.getZo();
		double length = elvatro.getPhysicalLengthInFeet();
		final double Pi = 3.14159265358979323846;
		final double twoPi = (double)2 * Pi;
		Complex Zsrc = viDrvn.getZ();
		// Angle of SCMath.gamma(Zsrc, Zo), wrapped into 0..2π.
		double srcRadians = (SCMath.gamma(Zsrc,Zo)).radians();
		if (srcRadians < 0) srcRadians += twoPi;
		// The angle advances by 2·beta per foot of line. The capped dstRadians stops the search
		// within one cycle; for example, src = π/2 on a long enough line gives distance =
		// (3π/2)/(2·beta).
		double spanRadians = 2 * (gamma.imag()) * (length);
		double dstRadians = srcRadians + spanRadians;
		if (dstRadians > twoPi) { 
			dstRadians = twoPi; // don't cycle over-voltage
			}
		double distance = (dstRadians - srcRadians) / (gamma.imag()) / 2;
		ABCD abcd = new ABCD().getABCDforTline(elvatro.getZo(),elvatro.getGamma(),-distance);
		VI rslt = abcd.apply(viDrvn);
		if (rslt.v.magnitude() < viDrvn.v.magnitude()) {
			rslt=viDrvn; // you're better off at the drive point.
			// note that there's no phase angle associated with this (yet).
			}
		Dictionary dict=Dictionary.createDictionary("V",new Complex(rslt.v.magnitude()),"feetFromDrive",new Complex(distance),"atZ",rslt.getZ()); // make a result dictionary that shows position and value...
		return dict;
		}
		
	static S myS = new S();
	@Override public String toString() {
		String rval = "";
		rval += "Rdc:"+Rdc;
		rval += " Rhf:"+Rhf;
		rval += " Lhf:"+Lhf;
		rval += " Ghf:"+Ghf;
		rval += " Chf:"+Chf;
		rval += "\n\tomega:"+omega;
		rval += " Zint:"+Zinternal;
		rval += "\n\tRjwL:"+RjwL;
		rval += " GjwC:"+GjwC;
		rval += " Zo:"+Zo;
		rval += " gamma:"+gamma;
		rval += " VFeff:"+VFeff;
		rval += " feet:"+physicalLengthInFeet;
		return rval;
		}
	
	/**
	 * The lambdas read the fields through this, so each one reports the field's value at the time
	 * it is invoked.
	 */
	public Dictionary getInternals(boolean isSimple) {
		Dictionary rval = new Dictionary();
		rval.add(Storage.makeDerived(null,"atMHz",  s->new Complex(MHz)));
		rval.add(Storage.makeDerived(null,"nomVF",  s->new Complex(nomVFWas)));
		rval.add(Storage.makeDerived(null,"nomZo",  s->new Complex(nomZoWas)));
		rval.add(Storage.makeDerived(null,"Rdc",  s->new Complex(Rdc)));
		rval.add(Storage.makeDerived(null,"Rhf",  s->new Complex(Rhf)));
		rval.add(Storage.makeDerived(null,"Lhf",  s->new Complex(Lhf)));
		rval.add(Storage.makeDerived(null,"Ghf",  s->new Complex(Ghf)));
		rval.add(Storage.makeDerived(null,"Chf",  s->new Complex(Chf)));
		rval.add(Storage.makeDerived(null,"omega",  s->new Complex(omega)));
		rval.add(Storage.makeDerived(null,"RjwL",  s->new Complex(RjwL)));
		rval.add(Storage.makeDerived(null,"GjwC",  s->new Complex(GjwC)));
		rval.add(Storage.makeDerived(null,"effZo",  s->new Complex(Zo)));
		rval.add(Storage.makeDerived(null,"gamma",  s->new Complex(gamma)));
		rval.add(Storage.makeDerived(null,"effVF",  s->new Complex(VFeff)));
		rval.add(Storage.makeDerived(null,"ft",  s->new Complex(physicalLengthInFeet)));
		rval.add(Storage.makeDerived(null,"modeler",  s->"elvatro"));
		rval.add(Storage.makeDerived(null,"k0",  s->new Complex(k0Was)));
		rval.add(Storage.makeDerived(null,"k1",  s->new Complex(k1Was)));
		rval.add(Storage.makeDerived(null,"k2",  s->new Complex(k2Was)));
		return rval;
		}

	/**
	 * Overload with a different argument order (frequency, velocity factor, Zo, loss, loss
	 * frequency); it uses only the real Zo and always reports true.
	 */
	public boolean computeInternals(double MHz, double vf, double Zo, double lossPer100ft, double lossFreq) {
		newMakeSimple( MHz, new Complex (Zo), lossPer100ft, lossFreq, vf);
		return true;
		}
	}
