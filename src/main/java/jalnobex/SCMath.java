package jalnobex;

import components.ComponentBase;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;

import misaNex.VI;
import misaNex.VIArray;

import utilities.S;

/**
 * SCMath is an all static class of math routines including SWR, reflection coefficient<->impedance conversions,
 * double<->engineering string (12K, 3.3p, etc), network impedance transforms and matching, usability checks for
 * doubles and complex numbers, and assorted comparison and rounding helpers.
 *
 */
@SuppressWarnings("unused")
public class SCMath
{
	static double omegaMHz = 6.283185307179586E06;
	static Complex ONE = new Complex(1.0, 0.0);
	public static final Complex FIFTY = new Complex(50.0, 0.0);

	public static Complex series(Complex a, Complex b)
	{
		return a.plus(b);
	}

	public static Complex parallel(Complex a, Complex b)
	{
		Complex rval;
		Complex temp = a.times(b);
		Complex temp2 = a.plus(b);
		rval = temp.safeDiv(temp2);
		rval = zeroize(rval);
		return rval;
	}

	static final double VERYSMALL = 1e-20;

	// currently returns the value unchanged
	public static Complex zeroize(Complex val)
	{
		return val;
	}

	public static Complex inSeries(Complex a, Complex b)
	{
		Complex rval;
		rval = new Complex(a.real() + b.real(), a.imag() + b.imag());
		rval = zeroize(rval);
		return rval;
	}
	static double PETA = 1.0E15;
	// give it a complex load and a target R, and it will give you the two shunt values
	// that match it to R, two solutions because of the quadratic equation
	public static double[] shuntToGetToR(Complex from, double R)
	{
		double r = from.real();
		double x = from.imag();
		Complex y = from.inverse();
		// When the load conductance is already within 0.1% of 1/R only the susceptance needs
		// cancelling, so both solutions are the same single shunt reactance -(r^2+x^2)/x.
		if (Math.abs(y.real() - 1 / R) < 1/ R / 1000)
		{
			double tmp = (-r *r - x *x)/ x;
			if (Math.abs(x) < 1.0E-50)
			{
				tmp = PETA;
			}
			if (Math.abs(tmp) > PETA)
			{
				tmp = PETA;
			}
			return new double[]
					   { tmp, tmp };
		}
		// A load conductance above 1/R cannot be brought down to R by a shunt reactance alone, so
		// the "no element" value PETA is returned for both.
		if (y.real() > 1 / R)
		{
			return new double[]
					   { PETA, PETA };
		}
		if (R == r)
		{ // straight shot
			return new double[]
					   { PETA, PETA };
		}
		// subtractive cancellation and such
		double inside = r * r * r * R - r * r * R * R + r * R * x * x;
		double root = Math.sqrt(Math.abs(inside));
		double v1 = (R * x - root) / (r - R);
		double v2 = (R * x + root) / (r - R);
		// Values near zero are snapped to exactly 0 and huge ones clamped to PETA so callers can
		// treat PETA as an open shunt.
		if (Math.abs(v1) < 1.0E-9)
		{
			v1 = 0;
		}
		if (Math.abs(v2) < 1.0E-9)
		{
			v2 = 0;
		}
		if (Math.abs(v1) > PETA)
		{
			v1 = PETA;
		}
		if (Math.abs(v2) > PETA)
		{
			v2 = PETA;
		}
		return new double[]
				   { v1, v2 };
	}

	public static double[] seriesToGetToR(Complex from, double r)
	{
		double a = from.real();
		double b = from.imag();
		// A series reactance can only move along constant resistance, so a match needs a>r from
		// the shunt side equivalent; inside = a(r-a), and a negative radicand means no real
		// solution, reported as {0, 0}.
		double inside = -a * a + a * r;
		// Within 0.1% of the target resistance the answer is just cancelling the reactance, -b,
		// for both solutions.
		if (Math.abs(a - r) < r / 1000)
		{
			return new double[]
					   { -b, -b };
		}
		if (inside < 0)
		{
			return new double[]
					   { 0, 0 };
		}
		double tmp = Math.sqrt(Math.abs(inside));
		double c1 = -b + tmp;
		double c2 = -b - tmp;
		if (Math.abs(c1) < 1.0E-9)
		{
			c1 = 0;
		}
		if (Math.abs(c2) < 1.0E-9)
		{
			c2 = 0;
		}
		return new double[]
				   { c1, c2 };
	}

	public static void main(String... args)
	{
		double[] tmp61 = SCMath.seriesToGetToR(new Complex(40, -70), .02);
		System.out.println("40-70j->.02 takes:" + Arrays.toString(tmp61));
		double[] tmp6 = SCMath.shuntToGetToR(new Complex(10, 30), 50);
		System.out.println("10+30j->50 takes:" + Arrays.toString(tmp6));
	}

	/**
	 * compute the power given a voltage and impedance
	 * 
	 * @param vC
	 *            - 1 is 0dBm, 0.316 is -13dBm, 0.0224 is -33dBm etc
	 * @param z
	 *            - 50+0j are good
	 * @return - the power, |v|^2 times the real part of 1/z
	 */
	public static double power(Complex vC, Complex z)
	{
		if (vC == null)
		{
			System.out.println("Null vC");
		}
		double v = vC.magnitude();
		// safeDiv is used so a zero load impedance does not throw; the power is |v|^2 times the
		// real part of 1/z.
		double g = new Complex(1, 0).safeDiv(z).real();
		double p = v * v * g;
		return p;
	}

	public static double powerInto(VI src, VI into)
	{
		Complex load = into.getZ();
		Complex Rthev = src.getZ();
		// The voltage reaching the load is the source voltage scaled by the divider
		// load/(load+source Z); power() then uses |V|^2 Re(1/Z).
		Complex Vthev = load.safeDiv(load.plus(Rthev)).times(src.v);
		double pwr = power(Vthev, load);
		return pwr;
	}

	/**
	 * return an impedance for a capacitor with a resistive part set by the "Q".
	 * 
	 * @param farads
	 *            - value of the cap
	 * @param megHz
	 *            - frequency at which Q was measured
	 * @param q
	 *            - the value of the Q at that frequency
	 * @return - the impedance at the operating frequency
	 */
	public static Complex capImpedance(Complex farads, double megHz, double q)
	{
		return capImpedance(farads, megHz, q, 0); // sign convention -1/jwV.
	}

	/**
	 * gets the R (series equivalent) portion and X portion of a real capacitor
	 * 
	 * @param farads
	 *            - value of the cap, even if you specify a positive value it will be a negative reactance
	 * @param megHz
	 *            - frequency at which Q was measured
	 * @param q
	 *            - the Q at megHz
	 * @param opMHz
	 *            - an operating frequency other than the global one (0 uses the global one)
	 * @return - the impedance at the operating frequency
	 */
	public static Complex capImpedance(Complex farads, double megHz, double q, double opMHz)
	{
		// Taking the conjugate flips the sign of an imaginary capacitance so the reactance built
		// from 1/(jwC) keeps the negative sign convention.
		farads = farads.conj();
		// Q of 0 means "not given" and is treated as a near lossless 1e6.
		if (q == 0)
		{
			q = 1E6;
		}
		double opOmega;
		if (opMHz == 0)
		{
			opOmega = GBL.getOpOmega();
		}
		else
		{
			opOmega = opMHz * 2e6 * Math.PI;
		}
		if (megHz == 0)
		{
			megHz = GBL.getOperatingMHz();
		}
		double refOmega = megHz * Math.PI * 2e6;
		Complex refRes = farads.times(refOmega).inverse().safeDiv(q); // R at refFreq
		Complex opRea = farads.times(opOmega).times(Complex.J).inverse(); // X at opFreq
		// The loss resistance is taken at the reference frequency and scaled by
		// sqrt(opOmega/refOmega); e.g. evaluating at 4x the measurement frequency doubles the
		// resistance.
		double factor = Math.sqrt(opOmega / refOmega);
		Complex imp = refRes.times(factor).plus(opRea);
		return imp;
	}

	/**
	 * given henries gets you Z at the operating frequency given the q at megHz
	 * 
	 * @param henries
	 *            - positive
	 * @param megHz
	 *            - the frequency that a measurement was taken at
	 * @param q
	 *            - the Q at megHz
	 * @return - an impedance at the operating frequency
	 */
	public static Complex indImpedance(Complex henries, double megHz, double q)
	{
		return SCMath.indImpedance(henries, megHz, q, 0);
	}
	
	public static double scaleQ(double q, double freq)
	{
		if (q == 0)
		{
			q = 1E6;
		}
		double atMHz = GBL.getOperatingMHz();
		if (freq == 0)
			freq = atMHz;
		// Q is scaled by sqrt of the frequency ratio; a Q of 100 given at 4 times the operating
		// frequency becomes 50.
		double factor = Math.sqrt(atMHz / freq);
		return q*factor;
	}

	public static Complex indImpedance(Complex henries, double megHz, double q, double opMHz)
	{ // positive sign convention Q
		if (q == 0)
		{
			q = 1E6;
		}
		// Inductances under 1e-15 H are floored and given Q 1e6 so the reactance never collapses
		// to exactly zero.
		if (henries.magnitude() < 1E-15)
		{
			henries = new Complex(1.0E-15);
			q = 1.0E6;
		}
		if (megHz == 0)
		{
			megHz = GBL.getOperatingMHz();
		}
		double opOmega;
		if (opMHz == 0)
		{
			opOmega = GBL.getOpOmega();
		}
		else
		{
			opOmega = opMHz * 2e6 * Math.PI;
		}
		double refOmega = megHz * Math.PI * 2e6;
		// Despite the name, this reactive term uses the operating omega, while the resistive term
		// below uses the reference omega and is then scaled.
		Complex refRea = henries.times(opOmega);
		Complex refRes = henries.times(refOmega).safeDiv(q);
		double factor = Math.sqrt(opOmega / refOmega);
		return refRes.times(factor).plus(refRea.times(Complex.J));
	}

	/**
	 * older inductor model
	 * 
	 * @param henries
	 *            - value of the inductor
	 * @param megHz
	 *            - the frequency (in MHz) the Q was measured at
	 * @param q
	 *            - the Q at megHz
	 * @return the Z which will have that Q
	 */
	public static Complex oldIndImpedance(Complex henries, double megHz, double q)
	{ // positive sign convention Q
		if (q == 0)
		{
			q = 1E6;
		}
		if (henries.magnitude() < 1E-15)
		{
			henries = new Complex(1.0E-15);
			q = 1.0E6;
		}
		Complex imp = henries.times(GBL.getOpOmega());
		double reactance = imp.real();
		double resistance = imp.imag();
		if (megHz == 0)
		{
			megHz = GBL.getOperatingMHz();
		}
		// so at refFreq resistance is right and at 1MHz resistance is wrong
		resistance = resistance + (reactance / q);
		// we want the q to scale as sqrt freq so divide real part by sqrt(f)
		double factor = Math.sqrt(GBL.getOperatingMHz() / megHz);
		resistance = resistance / factor;
		Complex rval = new Complex(resistance, reactance);
		return rval;
	}

	/**
	 * return the voltage reflection coefficient for a particular combination of load and reference impedance (load with respect to ref)
	 * 
	 * @param Zl
	 *            - impedance
	 * @param Zo
	 *            - reference impedance (like 50)
	 * @return - the reflection coefficient
	 */
	public static Complex gamma(Complex Zl, Complex Zo)
	{
		// Loads beyond a million times or under a millionth of Zo are pinned to gamma +1 or -1,
		// keeping open and short circuits on the chart edge.
		if (Zl.magnitude() > Zo.magnitude() * 1e6)
		{
			return Complex.ONE;
		}
		else
		{
			if (Zl.magnitude() < Zo.magnitude() * 1e-6)
			{
				return Complex.MONE;
			}
			else
			{
				Complex numerator = Zl.minus(Zo);
				Complex denominator = Zl.plus(Zo);
				Complex rval = numerator.safeDiv(denominator);
				// A vanishing result is forced to exact zero so the SWR of a match computes as
				// exactly 1.
				if (rval.magnitude() < 1E-50)
				{
					rval = Complex.ZERO;
				}
				return rval;
			}
		}
	}

	/**
	 * given an impedance Z produce the SWR with respect to the global SWR reference impedance
	 * 
	 * @param z
	 *            - the impedance Z at the load
	 * @return - the swr as a dimensionless number (since 50/50 = 1.0, e.g.)
	 */
	public static Complex swr(Complex z)
	{
		return swr(z, GBL.getSWRandGammaReference());
	}

	/**
	 * swr finds the Gamma of this impedance and then gives the SWR
	 * 
	 * @param z
	 *            - the impedance
	 * @param Zo
	 *            - the reference impedance
	 * @return - the swr
	 */
	public static Complex swr(Complex z, Complex Zo)
	{
		Complex gamma = SCMath.gamma(z, Zo);
		return new Complex(SCMath.swrGivenGamma(gamma));
	}

	/**
	 * given a gamma figure out what the swr is
	 * 
	 * @param gamma
	 *            - the reflection coefficient
	 * @return - the swr
	 */
	public static double swrGivenGamma(Complex gamma)
	{
		double rval = 0;
		double rho = gamma.magnitude();
		// |gamma| = 1 divides by zero here and yields infinity, and |gamma| > 1 is folded back by
		// the abs.
		rval = (Math.abs(1 + rho) / Math.abs(1 - rho));
		return rval;
	}

	public static double returnLoss(Complex Zin, Complex Zref)
	{
		double rval = 0;
		Complex Isns = Zin.plus(Zref).inverse();
		Complex Vsns = Isns.times(Zin);
		// rev is half of (Vsns - Zref*Isns), the reflected wave of a unit source through Zref;
		// reflected power is compared to injected power to get the loss in dB.
		Complex rev = Vsns.minus(Zref.times(Isns)).safeDiv(Complex.TWO);
		double tmp = rev.safeDiv(Zref).magnitude();
		double Preflected = tmp * tmp * Zref.real();
		double Pinjected = Vsns.dot(Isns) + Preflected;
		// A perfect match makes Preflected zero, so the result is infinite.
		rval = 10 * log10(Pinjected / Preflected);
		return rval;
	}

	/**
	 * return a complex impedance given a gamma and an Zo
	 * 
	 * @param g
	 *            - a gamma
	 * @param Zo
	 *            - the reference impedance
	 * @return - a complex number
	 */
	public static Complex arcGamma(Complex g, Complex Zo)
	{
		Complex numerator = new Complex(1, 0).plus(g);
		Complex denominator = new Complex(1, 0).minus(g);
		Complex rval = numerator.safeDiv(denominator);
		rval = rval.times(Zo);
		return rval;
	}
	/**
	 * return the two parts of a complex number in engineering format
	 * 
	 * @param c
	 *            - the complex number
	 * @return - in engineering format: 1.2K-j12m where the 12m is the imaginary part
	 */
	public static String complexToEng(Complex c, int rDigits, int iDigits)
	{
		double r = c.real();
		double i = c.imag();
		String iSign = "+";
		if (i < 0)
		{
			iSign = "-";
			i = -i;
		}
		if (i == 0)
			return SCMath.doubleToEng(r, rDigits);
		return SCMath.doubleToEng(r, rDigits) + iSign + "j" + SCMath.doubleToEng(i, iDigits);
	}

	static String suffixes = "yzafpnumkKMGTP"; // y(octo),z(epto),a(tto),f(emto),p(ico),n(ano),u(micro),m(illi),k(ilo),K(ilo), etc
	/**
	 * Indexed by suffixes.indexOf(c) + 1, so entry 0 is the multiplier for no suffix and every
	 * later entry must stay aligned with the letter at the same position in suffixes; both 'k' and
	 * 'K' map to 1000.
	 */
	static double[] powers =
	{
		1, 1.0E-24, 1.0E-21, 1.0E-18, 1.0E-15, 1.0E-12, 1.0E-9, 1.0E-6, .001, 1000, 1000, 1.0E6, 1.0E9, 1.0E12, 1.0E15
	};

	public static String doubleToEng(double d)
	{
		return doubleToEngWorker(d, 0, true);
	}

	public static String doubleToEng(double d, int width, boolean pruneTrailing)
	{
		return doubleToEngWorker(d, width, pruneTrailing);
	}

	public static String doubleToEng(double d, int width)
	{
		return doubleToEngWorker(d, width, false);
	}

	public static String doubleToEngWorker(double d, int width, boolean pruneTrailing)
	{
		if (width == 0)
		{
			if (GBL.thePreferencesMenu != null)
			{
				width = PreferencesMenu.getNumParamChars();
			}
			else
			{
				width = 6;
			}
		}
		String units = "";
		String sign;
		if (d < 0)
		{
			sign = "-";
			d = -d;
		}
		else
		{
			sign = "";  // don't put out a plus
		}
		// Exponent form keeps at least three decimals even when the width is small, so it may be
		// wider than width.
		String eFormat = "%." + Math.max(3, width - 3) + "e";
		if (d >= 1e18)
		{
			return sign + String.format(eFormat, d);
		}
		else if (d >= 1e15)
		{
			d = d / 1e15;
			units = "P";
		}
		else if (d >= 1e12)
		{
			d = d / 1e12;
			units = "T";
		}
		else if (d >= 1e9)
		{
			d = d / 1e9;
			units = "G";
		}
		else if (d >= 1e6)
		{
			d = d / 1e6;
			units = "M";
		}
		else if (d >= 1e3)
		{
			d = d / 1e3;
			units = "K";
		}
		else if (d >= 1e-1)
		{
			d = d * 1;
			units = "";
		}
		else if (d >= 1e-3)
		{
			d = d * 1e3;
			units = "m";
		}
		else if (d >= 1e-6)
		{
			d = d * 1e6;
			units = "u";
		}
		else if (d >= 1e-9)
		{
			d = d * 1e9;
			units = "n";
		}
		else if (d >= 1e-12)
		{
			d = d * 1e12;
			units = "p";
		}
		else if (d >= 1e-15)
		{
			d = d * 1e15;
			units = "f";
		}
		else if (d >= 1e-18)
		{
			d = d * 1e18;
			units = "a";
		}
		else if (d >= 1e-21)
		{
			d = d * 1e21;
			units = "z";
		}
		else if (d >= 1e-24)
		{
			d = d * 1e24;
			units = "y";
		}
		else if (d != 0)
		{
			return sign + String.format(eFormat, d);
		}
		// so nothing here will be > 1000-- rounding might make it so
		if (Math.round(d) >= 1000)
		{
			d = d / 1000.0;
			// The next prefix is taken by position in suffixes, so the order of that string must
			// match the ascending magnitudes of the branches above.
			int ui = suffixes.indexOf(units);
			if (units.equals(""))
			{
				units = "K";
			}
			else
			{
				if (ui < suffixes.length() - 1)
				{
					units = suffixes.substring(ui + 1, ui + 2);
				}
				else
				{
					// The prefix string is exhausted at P, so the value is scaled back up by 1e18
					// and printed in exponent form; d here was already divided by 1000, which the
					// 1e18 factor restores.
					return sign + String.format(eFormat, d * 1e18);
				}
			}
		}
		// so now we have a useable prefix and now to fill out the mantissa
		int past = width - 1;
		if (d >= 1)
		{
			past = past - 1;
		}
		if (d >= 10)
		{
			past = past - 1;
		}
		if (d >= 100)
		{
			past = past - 1;
		}
		if (past <= 0)
		{
			past = 0;
		}
		String fmt = "%." + past + "f";
		String str = "";
		str = java.lang.String.format(fmt, d);
		// The separator comes from the default locale because String.format uses that locale too;
		// with a comma locale the pruning below must look for ',' not '.'.
		java.text.DecimalFormatSymbols smbls = new DecimalFormatSymbols();
		char sep = smbls.getDecimalSeparator();
		int sepAt = str.indexOf(sep);
		if ((pruneTrailing) && (sepAt >= 0)) // any point?
		{
			while (str.charAt(str.length() - 1) == '0')
			{
				str = str.substring(0, str.length() - 1);
			}
			if (str.charAt(str.length() - 1) == sep)
			{
				str = str.substring(0, str.length() - 1);
			}
			if (str.equals(""))
			{
				str = "0";
			}
		}
		String rval = sign + str + units;
		return rval;
	}

	/**
	 * convert 12K, or 4.7u or some such into a double
	 * 
	 * @param eng
	 *            - the engineering number string ("12K"), "" returns 0.0
	 * @return - a double number (0.0 if can't parse)
	 */
	public static double engToDouble(String eng)
	{
		Double rval = SCMath.unsafeEngToDouble(eng);
		if (rval == null)
			return 0;
		return rval;
	}

	public static Double unsafeEngToDouble(String eng) // null if the mantissa can't be parsed
	{
		if ("".equals(eng))
		{
			return 0.0;
		}
		eng = eng.replaceAll(",", ".");
		String mantissa = eng;
		// Only the final character is checked as a prefix, so "4.7uF" fails to parse and yields
		// null; a comma is first turned into a point so "4,7k" reads as 4700.
		String units = eng.substring(eng.length() - 1);
		int index = SCMath.suffixes.indexOf(units);
		if (index >= 0)
		{
			mantissa = eng.substring(0, eng.length() - 1);
		}
		Double d;
		try
		{
			d = Double.parseDouble(mantissa);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// With no suffix index is -1, which selects powers[0]; the mantissa parse must run first
		// so that a bad string returns null before the multiply.
		d = d * SCMath.powers[index + 1]; // no suffix (index -1) maps to powers[0] == 1
		return d;
	}

	static final S myS = new S();

	/**
	 * transforms a load impedance through a length of transmission line
	 * 
	 * @param zo
	 *            - the characteristic impedance of the line
	 * @param gamma
	 *            - the propagation constant of the line
	 * @param lengthInUnits
	 *            - the length of the line
	 * @param zl
	 *            - the load impedance
	 * @return - the impedance seen at the input of the line
	 */
	public static Complex tLineImpedanceXform(Complex zo, Complex gamma, double lengthInUnits, Complex zl)
	{
		Complex gammal = gamma.times(new Complex(lengthInUnits, 0));
		Complex num1 = zl.times(gammal.cosh());
		Complex num2 = zo.times(gammal.sinh());
		Complex den1 = zl.times(gammal.sinh());
		Complex den2 = zo.times(gammal.cosh());
		Complex num = num1.plus(num2);
		Complex den = den1.plus(den2);
		Complex frac = num.safeDiv(den);
		Complex rval = zo.times(frac);
		return rval;
	}

	static double traceGranularity = .0005;
	static int traceMinDepth = 40;

	public static boolean bisectP(Complex a, Complex b)
	{
		Complex ref = GBL.getSmithCenterImpedance();
		Complex gA = gamma(a, ref);
		Complex gB = gamma(b, ref);
		// Points whose gamma exceeds 50 in magnitude are treated as off chart and never
		// subdivided.
		if (gA.magnitude() > 50)
			return false;
		if (gB.magnitude() > 50)
			return false;
		Complex diff = gA.minus(gB); // the difference between the two guys
		// This is the squared distance in gamma space, so 0.0005 means steps of about 0.022 on a
		// unit-radius chart.
		double d = diff.real() * diff.real() + diff.imag() * diff.imag();
		if (d > traceGranularity)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * trace series recurrent bisects between s and e until the points are close enough on the chart or depth runs out
	 * 
	 * @param depth
	 *            - remaining recursion depth
	 * @param pth
	 *            - the path the points are added to
	 * @param s
	 *            - start impedance
	 * @param e
	 *            - end impedance
	 */
	public static void traceSeriesRecurrent(int depth, VIArray pth, Complex s, Complex e)
	{
		// Points are appended in order: left half, midpoint, right half, so the path runs
		// monotonically from s to e; the caller adds s and e themselves.
		boolean bisect = SCMath.bisectP(s, e);
		if (depth > 0)
		{
			if (bisect)
			{
				Complex mid = s.plus(e).safeDiv(new Complex(2.0, 0.0));
				traceSeriesRecurrent(depth - 1, pth, s, mid);
				// The path stores admittance (inverse of the impedance) with unit voltage,
				// matching what traceSeries adds for the endpoints.
				pth.add(new VI(Complex.ONE, mid.inverse(), new Object[0]));
				traceSeriesRecurrent(depth - 1, pth, mid, e);
			}
		}
	}

	public static void traceSeries(VIArray pth, Complex s, Complex e, ComponentBase itm)
	{
		pth.add(new VI(Complex.ONE, s.inverse(), new Object[0]));
		traceSeriesRecurrent(traceMinDepth, pth, s, e);
		pth.add(new VI(Complex.ONE, e.inverse(), new Object[0]));
	}

	public static void traceParallelRecurrent(int depth, VIArray pth, Complex s, Complex e)
	{
		boolean bisect = SCMath.bisectP(s, e);		
		if (depth > 0)
		{
			if (bisect)
			{
				// midpoint taken in admittance
				Complex mid = s.inverse().plus(e.inverse()).safeDiv(new Complex(2.0, 0.0));
				mid=mid.inverse();
				traceParallelRecurrent(depth - 1, pth, s, mid);
				pth.add(new VI(Complex.ONE, mid.inverse(), new Object[0]));
				traceParallelRecurrent(depth - 1, pth, mid, e);
			}
		}
	}

	public static void traceParallel(VIArray pth, Complex s, Complex e, ComponentBase item)
	{
		pth.add(new VI(Complex.ONE, s.inverse(), new Object[0]));
		traceParallelRecurrent(traceMinDepth, pth, s, e);
		pth.add(new VI(Complex.ONE, e.inverse(), new Object[0]));
	}

	/**
	 * traceLine bisects between s and e in gamma space until the points are close enough on the chart or depth runs out
	 * 
	 * @param depth
	 *            - remaining recursion depth
	 * @param pth
	 *            - the path the points are added to
	 * @param s
	 *            - start impedance
	 * @param e
	 *            - end impedance
	 */
	private static void traceLineRecurrent(int depth, VIArray pth, Complex s, Complex e)
	{
		Complex ref = GBL.getSmithCenterImpedance();
		boolean bisect = SCMath.bisectP(s, e);
		if (bisect == false)
			return;
		if (depth > 0)
		{
			depth = depth - 1;
			Complex gA = gamma(s, ref);
			Complex gB = gamma(e, ref);
			// Here the midpoint is taken in gamma space and mapped back through arcGamma, so the
			// trace bisects evenly on the chart itself.
			Complex center = (gA.plus(gB)).safeDiv(Complex.TWO);
			center = arcGamma(center, ref);
			traceLineRecurrent(depth, pth, s, center);
			pth.add(new VI(Complex.ONE, center.inverse(), new Object[0]));
			traceLineRecurrent(depth, pth, center, e);
		}
	}

	public static void traceLine(VIArray pth, Complex s, Complex e)
	{
		pth.add(new VI(Complex.ONE, s.inverse(), new Object[0]));
		// Only s is added by this method; the end point e is not appended after the recursion.
		traceLineRecurrent(10, pth, s, e);
	}

	public static Complex VDivider(Complex vi, Complex part, Complex total)
	{
		Complex ratio = part.safeDiv(total);
		Complex rval = vi.times(ratio);
		return rval;
	}

	public static boolean nearlyLessThanOrEqual(double a, double b, double howClose)
	{
		if (a < b)
			return true;
		else
			return SCMath.nearlyEqual(a, b, howClose);
	}

	public static boolean nearlyGreaterThanOrEqual(double a, double b, double howClose)
	{
		if (a > b)
			return true;
		else
			return SCMath.nearlyEqual(a, b, howClose);
	}

	public static boolean nearlyEqual(double a, double b, double howClose)
	{
		// A zero on either side switches to an absolute tolerance, since the ratio test below
		// would divide by zero or always fail.
		if (a == 0)
		{
			if (Math.abs(b) < howClose)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		if (b == 0)
		{
			if (Math.abs(a) < howClose)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		// Otherwise the test is relative: 100 and 100.5 are equal at howClose 0.01 since
		// |1-100/100.5| is about 0.005.
		double ratio = Math.abs(a / b);
		double residual = Math.abs(1 - ratio);
		if (residual < howClose)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// given the reflection coefficient rho and reference z0, get the impedance
	public static Complex rhoToZ(Complex rho, Complex z0)
	{
		Complex num = z0.times(new Complex(1, 0).plus(rho));
		Complex den = new Complex(1, 0).minus(rho);
		Complex result = num.safeDiv(den);
		return result;
	}

	// the reflection coefficient of z with respect to a reference z0
	public static Complex zToRho(Complex z, Complex z0)
	{
		Complex num = z.minus(z0);
		Complex den = z.plus(z0);
		// A zero denominator (z = -z0) is replaced by a tiny real value, so the result becomes a
		// very large rho rather than a failure.
		if (den.isZero())
		{
			den = new Complex(1.0E-30, 0);
		}
		Complex rval = num.safeDiv(den);
		return rval;
	}

	/**
	 * capture the common term in the get tmatrix stuff
	 */
	private static Complex getTBoxCommon(Complex zOpen, Complex zShorted, Complex zLoaded, Complex zLoad)
	{
		Complex tmp = zOpen.times(zShorted);
		tmp = tmp.plus(zOpen.times(zLoaded));
		tmp = tmp.minus(zShorted.times(zLoaded));
		tmp = tmp.minus(zOpen.times(zOpen));
		Complex sum = zOpen.times(zShorted).plus(zOpen.times(zLoaded)).minus(zShorted.times(zLoaded)).minus(zOpen.times(zOpen));
		Complex numerator = sum.sqrt().times(zLoad.sqrt());
		Complex rval = numerator.safeDiv(zShorted.minus(zLoaded).sqrt());
		return rval;
	}

	private static Complex getTBoxA(Complex b, Complex c, Complex zShorted)
	{
		Complex num = c.times(zShorted.minus(b));
		Complex den = b.plus(c).minus(zShorted);
		// Same guard as zToRho, with an even smaller substitute denominator.
		if (den.isZero())
		{
			den = new Complex(1.0E-99, 0);
		}
		return num.safeDiv(den);
	}

	private static Complex getTBoxB(Complex zOpen, Complex zShorted, Complex zLoaded, Complex zLoad)
	{
		// Equal shorted and loaded readings would put zero under the square root in the
		// denominator of the common term, so the shorted value is pushed far away first.
		if (zShorted.essentiallyEquals(zLoaded))
		{
			zShorted = zShorted.plus(new Complex(1.0E10, 0));
		}
		Complex cmn = getTBoxCommon(zOpen, zShorted, zLoaded, zLoad);
		Complex b = zOpen.minus(cmn);
		return b;
	}

	static Complex negate(Complex a)
	{
		return a.negate();
	}

	static Complex plus(Complex a, Complex... args)
	{
		return a.plus(args);
	}

	static Complex times(Complex a, Complex... args)
	{
		return a.times(args);
	}

	static Complex toThe(Complex a, Complex b)
	{
		return a.log().times(b).exp();
	}

	public static double exp10(double a)
	{
		return Math.exp(Math.log(10) * a);
	}

	public static double log10(double a)
	{
		return Math.log10(a);
	}

	static Complex sqrt(Complex a)
	{
		return a.sqrt();
	}

	static Complex inverse(Complex a)
	{
		return a.inverse();
	}

	private static void computePiBox(Complex zO, Complex zS, Complex zL, Complex z)
	{
		// Each closed form below shares one square root under the radicand
		// z(zL-zO)(zO-zS)zS^2(zS-zL); the A0/B0/C0 set takes the other sign of that root, and both
		// sets are only printed, never returned.
		Complex A =
				times(times(z, plus(zL, negate(zO)), plus(times(zL, zO, zS), negate(times(zO, toThe(zS, new Complex(2L)))), sqrt(times(z, plus(zL,
						negate(zO)), plus(zO, negate(zS)), toThe(zS, new Complex(2L)), plus(negate(zL), zS))))), inverse(times(plus(zL, negate(zS)), plus(
						times(negate(z), plus(zL, negate(zO)), plus(zO, negate(zS))), times(toThe(zO, new Complex(2L)), plus(negate(zL), zS))))));
		Complex B =
				times(times(z, plus(negate(zL), zO), toThe(zS, new Complex(2L))),
						inverse(sqrt(times(z, plus(zL, negate(zO)), plus(zO, negate(zS)), toThe(zS, new Complex(2L)), plus(negate(zL), zS)))));
		Complex C =
				times(plus(times(z, plus(negate(zL), zO), zS), sqrt(times(z, plus(zL, negate(zO)), plus(zO, negate(zS)), toThe(zS, new Complex(2L)),
						plus(negate(zL), zS)))), inverse(plus(times(z, plus(negate(zL), zO)), times(plus(zL, negate(zS)), plus(negate(zO), zS)))));
		System.out.println("A: " + A + " B: " + B + " C: " + C);
		Complex A0 =
				times(times(z, plus(negate(zL), zO), plus(times(negate(zL), zO, zS), times(zO, toThe(zS, new Complex(2L))), sqrt(times(z, plus(zL,
						negate(zO)), plus(zO, negate(zS)), toThe(zS, new Complex(2L)), plus(negate(zL), zS))))), inverse(times(plus(zL, negate(zS)), plus(
						times(negate(z), plus(zL, negate(zO)), plus(zO, negate(zS))), times(toThe(zO, new Complex(2L)), plus(negate(zL), zS))))));
		Complex B0 =
				times(times(z, plus(zL, negate(zO)), toThe(zS, new Complex(2L))),
						inverse(sqrt(times(z, plus(zL, negate(zO)), plus(zL, negate(zS)), toThe(zS, new Complex(2L)), plus(negate(zO), zS)))));
		Complex C0 =
				times(plus(times(z, plus(negate(zL), zO), zS), negate(sqrt(times(z, plus(zL, negate(zO)), plus(zO, negate(zS)), toThe(zS,
						new Complex(2L)), plus(negate(zL), zS))))), inverse(plus(times(z, plus(negate(zL), zO)), times(plus(zL, negate(zS)), plus(
						negate(zO), zS)))));
		System.out.println("A0:" + A0 + " B0:" + B0 + " C0:" + C0);
	}

	private static Complex getTBoxC(Complex zOpen, Complex zShorted, Complex zLoaded, Complex zLoad)
	{
		if (zShorted.essentiallyEquals(zLoaded))
		{
			zShorted = zShorted.plus(new Complex(1.0E10, 0));
		}
		Complex cmn = getTBoxCommon(zOpen, zShorted, zLoaded, zLoad);
		Complex c = cmn;
		return c;
	}

	public static Complex[] computeTBoxABC(Complex zOpen, Complex zShorted, Complex zLoaded, Complex zLoad)
	{
		Complex zB = getTBoxB(zOpen, zShorted, zLoaded, zLoad);
		Complex zC = getTBoxC(zOpen, zShorted, zLoaded, zLoad);
		Complex zA = getTBoxA(zB, zC, zShorted);
		return new Complex[]
		{ zA, zB, zC };
	}

	public static double xToTheY(double x, double y)
	{
		return Math.exp(Math.log(x) * y);
	}

	public static String complexToMagAngle(Complex gamma)
	{
		double mag = gamma.magnitude();
		double phase = gamma.radians() * 360.0 / 2 / Math.PI; // radians to degrees
		String magStr = SCMath.doubleToEng(mag, 4);
		String angleStr = SCMath.doubleToEng(phase, 3);
		if (Math.abs(phase) < .1)
			angleStr = "\u22480";
		String rval = magStr + "\u2220" + angleStr;
		return rval;
	}

	public static boolean isUsable(double val)
	{
		if (Double.isNaN(val))
			return false;
		if (Double.isInfinite(val))
			return false;
		return true;
	}

	public static boolean isUsable(Complex gamma) 
	{
		if (gamma == null)
			return false;
		if (SCMath.isUsable(gamma.real()))
			if (SCMath.isUsable(gamma.imag()))
				return true;
		return false;
	}
	
	public static double forceAbetweenBandC(double a, double b, double c)
	{
		if (b > c)
		{
			double tmp = b;
			b = c;
			c = tmp;
		}
		a = Math.max(a, b);
		a = Math.min(a, c);
		return a;
	}

	public static boolean aIsBetweenBandC(double val, double b, double c)
	{
		if (b > c)
		{
			double tmp = b;
			b = c;
			c = tmp;
		}
		if ((b <= val) && (val <= c))
			return true;
		return false;
	}

	/**
	 * Only null ordering is decided here: null sorts before non-null, and two non-nulls return 0
	 * for the caller to compare further.
	 */
	public static int orderPointers(Object a, Object b)
	{
		if ((a == null) && (b == null))
		{
			return 0;
		}
		if ((a == null) && (b != null))
		{
			return -1;
		}
		if ((a != null) && (b == null))
		{
			return 1;
		}
		return 0;
	}

	public static int orderFloats(Float a, Float b)
	{
		int r = SCMath.orderPointers(a, b);
		if (r != 0)
		{
			return r;
		}
		if (a == null)
		{
			return 0;
		}
		if (a < b)
		{
			return -1;
		}
		if (a > b)
		{
			return 1;
		}
		return 0;
	}

	public static int order_floats(float a, float b)
	{
		if (a < b)
		{
			return -1;
		}
		if (a > b)
		{
			return 1;
		}
		return 0;
	}

	public static int order_ints(int a, int b)
	{
		if (a < b)
		{
			return -1;
		}
		if (a > b)
		{
			return 1;
		}
		return 0;
	}

	public static int orderIntegers(Integer a, Integer b)
	{
		int r = SCMath.orderPointers(a, b);
		if (r != 0)
		{
			return r;
		}
		if (a == null)
		{
			return 0;
		}
		if (a < b)
		{
			return -1;
		}
		if (a > b)
		{
			return 1;
		}
		return 0;
	}

	// how many digits are needed so that value and value +- inc display differently (at most 9)
	public static int numDigitsNeeded(double value, double inc)
	{
		int numDigits = 1;
		double below = value - inc;
		double above = value + inc;
		boolean more = false;
		// NaN never compares equal, which would loop to the limit, so a fixed 5 digits is returned
		// instead.
		if (Double.isNaN(below) || Double.isNaN(value) || Double.isNaN(above))
			return 5;
		do {
			numDigits = numDigits + 1;
			String b = SCMath.doubleToEng(below, numDigits, false);
			String v = SCMath.doubleToEng(value, numDigits, false);
			String a = SCMath.doubleToEng(above, numDigits, false);
			more = Complex.valueOf(b).equals(Complex.valueOf(v)) || Complex.valueOf(v).equals(Complex.valueOf(a));
		} while ((numDigits <= 8) && (more));
		return numDigits;
	}

	public static String pruneNumberTo(String dsp, int n)
	{
		if (dsp.length() > n)
		{
			// Overlong strings keep their left-hand end, so trailing digits are dropped rather
			// than leading ones.
			dsp = dsp.substring(0, n);
		}
		if (dsp.indexOf(".") >= 0)
		{
			while (('0' == dsp.charAt(dsp.length() - 1)))
			{
				dsp = SCMath.deleteLastChar(dsp);
			}
		}
		if ((dsp.length() > 0) && (".".equals(dsp.substring(dsp.length() - 1))))
		{
			dsp = SCMath.deleteLastChar(dsp);
		}
		if (dsp.length() == 0)
		{
			dsp = "0";
		}
		return dsp;
	}

	public static String deleteLastChar(String dsp)
	{
		if (dsp.length() > 0)
		{
			dsp = dsp.substring(0, dsp.length() - 1);
		}
		return dsp;
	}

	public static double roundToNearest(double d, double lsb)
	{
		double rounded = Math.round(d / lsb);
		double val = rounded * lsb;
		return val;
	}

	public static double indB(double pwr)
	{
		pwr = 10.0 * Math.log10(pwr);
		if (Double.isNaN(pwr))
		{
			pwr = -320;
		}
		if (Double.isInfinite(pwr))
		{
			pwr = -320;
		}
		if (pwr < -320)
		{
			pwr = -320;
		}
		return pwr;
	}

	public static double roundAway(double val)
	{
		// The cast truncates, so values beyond the int range make this fail to round away
		// correctly.
		int iVal = (int) val;
		if (iVal == val)
		{
			return val;
		}
		if (val > iVal)
		{
			return iVal + 1;
		}
		return iVal - 1;
	}

	public static double in2m(double inches)
	{
		return inches / 39.37;
	}

	public static double m2in(double mtrs)
	{
		return (mtrs * 39.37);
	}

	public static double m2f(double mtrs)
	{
		return (mtrs / 39.37) * 12;
	}

	public static Complex rotateByDegrees(Complex what, Complex degrees)
	{
		// Magnitudes below 1e-50 return exact zero rather than a rotated near-zero value.
		if ((what.magnitude() < 1.0e-50))
			return Complex.ZERO;
		double angle = degrees.real();
		// Whole degree angles on a multiple of 45 use exact constants, avoiding cos/sin rounding
		// such as cos(90 degrees) not being exactly 0; other whole angles fall through to the
		// general case.
		if (angle == (int) angle) // whole degrees: exact rotations for multiples of 45
		{
			angle = angle % 360.0;
			if (angle < 0)
			{
				angle = angle + 360.0;
			}
			switch ((int) angle)
			{
				case 0:
					return what;
				case 45:
					return what.times(Complex.ROOTHALF);
				case 90:
					return what.times(Complex.J);
				case 135:
					return what.times(Complex.ROOTHALF.negate().conj());
				case 180:
					return what.negate();
				case 225:
					return what.times(Complex.ROOTHALF.negate());
				case 270:
					return what.times(Complex.MINUSJ);
				case 315:
					return what.times(Complex.ROOTHALF.conj());
			}
		}
		double radians = 2 * Math.PI * angle / 360.0;
		double x = Math.cos(radians);
		double y = Math.sin(radians);
		Complex rval = what.times(new Complex(x, y));
		return rval;
	}
}
