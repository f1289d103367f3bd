/*
 * Helpers for the NEC2 code: optionally saving the last generated deck, ordering two lists element
 * by element, turning horizontal and vertical field components into gain in dBi, and wrapping an
 * angle parameter into a symmetric range.
 */
package nec2;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import java.util.ArrayList;

import params.SCParam;

import utilities.FileUtilities;
import utilities.S;
import utilities.SimNECLocale;

public class Utils {
	
	/**
	 * Does nothing unless the save-source preference is set; sweep decks and field decks go to
	 * separate files, so each kind overwrites only its own last copy.
	 */
	public static void footprint(boolean forASweepPoint, String src) {
		if ( ! PreferencesMenu.nec2SaveSourceFiles.has() )
			return;
		String footprint;
		if ( forASweepPoint )
			footprint = SimNECLocale.getLocalePathTo("lastSweepNEC2.nec");
		else
			footprint = SimNECLocale.getLocalePathTo("lastFieldNEC2.nec");
		FileUtilities.writeEntireFile(footprint, src, "EN\n");
	}

	/**
	 * Shorter list orders first whatever its contents; lists of equal size fall back to the first
	 * unequal element's compareTo, so [1,5] against [1,7] is negative.
	 */
	final static <K extends Comparable<K>> int compareArrayLists (ArrayList<K> a, ArrayList<K> b) {
		if ( a == null )
			throw new NullPointerException();
		if ( b == null )
			throw new NullPointerException();;
		Integer sza = a.size();
		Integer szb = b.size();
		if ( sza.intValue() != szb.intValue() )
			return sza.compareTo(szb);
		for ( int i = 0; i < sza; i++ ) {
			int tmp = a.get(i).compareTo(b.get(i));
			if ( tmp != 0 )
				return tmp;
		}
		return 0;
	}
	/**
	 * 10/ln 10 ≈ 4.343, so lnTodB times ln(x) equals 10·log10(x).
	 */
	static public final double lnTodB = 10./Math.log(10.);
	S myS = new S();

	/**
	 * Returns {vertical, horizontal, total} in dBi: each |E|² over 376.73 gives power per
	 * steradian, and dividing by the isotropic 1/(4π) normalises it; power below 1e-30 gives -999
	 * instead of the log of zero.
	 */
	static public double[] dBi (Complex Eh, Complex Ev) {
		double [] rval = new double [3];
		double wpsm = 1/(4*Math.PI); /* isotropic radiator, per steradian */
		double Th = ( Eh.real()*Eh.real() + Eh.imag()*Eh.imag() )/376.73 / wpsm;
		double Tv = ( Ev.real()*Ev.real() + Ev.imag()*Ev.imag() )/376.73 / wpsm;
		rval[0] = Tv < 1e-30 ? -999 : lnTodB * Math.log(Tv);
		rval[1] = Th < 1e-30 ? -999 : lnTodB * Math.log(Th);
		rval[2] = (Tv+Th) < 1e-30 ? -999 : lnTodB * Math.log(Th+Tv);
		return rval;
	}
	/**
	 * Wraps into (-limit, limit]: with limit 180, 370 gives 10, 200 gives -180+20 = -160, and -180
	 * gives 180; adding 2*limit first makes negative remainders positive, and the parameter is
	 * rewritten only when the value changed.
	 */
	public static double normalizeAngle(SCParam param, int limit) {
		double val = param.asdouble(0.0);
		double a = val % (2 * limit) + 2*limit;
		a = a % (2*limit);
		if ( a > limit)
			a = -limit + (a - limit);
		if ( a != val)
			param.jam(a);
		return a;
	}

}
