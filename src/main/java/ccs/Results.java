/*
 * Holds one frequency's per-unit-length line quantities (R+jωL, G+jωC) and terminal impedances,
 * and derives the propagation constant, characteristic impedance, velocity factor and effective L
 * and R from them. The constructor registers each result as a named derived entry of this
 * dictionary. Each entry is a lambda that reads the fields when it is looked up, so values set
 * after construction still show through. Most entries are scaled by the environment's lFactor,
 * which the getters also apply.
 */
package ccs;

import jalnobex.Complex;

import interp.AnArray;
import interp.Dictionary;

import storage.Storage;

public class Results extends Dictionary {
	private double omega = 1.0 ; // The frequency where the derived quantities are evaluated at. 
	private CCSEnvironment ccsEnv ; 

	Complex	RjwL		= Complex.ONE ;
	Complex	zAtTop		= Complex.ONE ;
	Complex	zInMiddle	= Complex.ONE ;
	Complex	GjwC		= Complex.ONE ;
	/**
	 * Only RjwL, GjwC and omega are checked; NaN in zAtTop or zInMiddle is not reported here.
	 */
	public boolean hasNaN() {
		if (Double.isNaN(RjwL.real()) ||
				Double.isNaN(RjwL.imag()) ||
				Double.isNaN(GjwC.real()) ||
				Double.isNaN(GjwC.imag()) ||
				Double.isNaN(omega) 
				) return true ;
		return false ; 
	}
	AnArray currentsArray 		= new AnArray() ;
	AnArray areasArray 			= new AnArray() ;
	AnArray densityArray 		= new AnArray() ;

	/**
	 * gamma = sqrt((R+jωL)(G+jωC)), using the lFactor-scaled getters, so gamma scales linearly
	 * with lFactor.
	 */
	public Complex getGamma() {
		Complex	tmp		  = getRjwL().times(getGjwC()) ;

		return tmp.sqrt() ;	
	}
	public Complex getZo() {
		// Uses the unscaled fields, since lFactor would cancel in the ratio anyway.
		return RjwL.safeDiv(GjwC).sqrt() ;
	}
	public Complex getRjwL() {
		return RjwL.times(ccsEnv.lFactor) ;
	}
	public Complex getGjwC() {
		return GjwC.times(ccsEnv.lFactor) ;
	}
	public double getVF() {

		// gamma already carries lFactor, and the multiply below cancels it. Example: ω = 2π·1e8
		// and gamma.imag() = 2.096 give 6.283e8/2.998e8/2.096 ≈ 1.0.
		Complex gamma = getGamma() ;

		double 	rval 	= omega ;
		rval /= 2.998e08 ; // free-space phase constant
		rval /= gamma.imag() ; // ratio of phase constants gives the velocity factor
		rval *= ccsEnv.lFactor ; 
		// A zero phase constant divides to infinity, and that case is reported as 1.0.
		if (Double.isInfinite(rval)) rval = 1.0 ;
		return rval ;
	}
	public double getEffLnH() {
		// Example: imag 62.83 Ω at ω = 2π·1e8 gives 1e-7 H, reported as 100.
		return zAtTop.imag()/omega/1e-9 ; // I want to see nH
	}
	public double getEffR() {
		return zAtTop.real() ;
	}
	public Results(CCSEnvironment env, double w) {
		omega 			= w ;
		ccsEnv			= env ;
		add(Storage.makeDerived(null, "gamma", 				e -> getGamma())) ;
		add(Storage.makeDerived(null, "effZo", 				e -> getZo())) ;
		add(Storage.makeDerived(null, "effVF", 				e -> new Complex(getVF())));
		add(Storage.makeDerived(null, "RjwL", 				e -> getRjwL())) ;
		add(Storage.makeDerived(null, "GjwC", 				e -> getGjwC())) ;
		add(Storage.makeDerived(null, "atMHz", 				e -> new Complex(omega/Math.PI/2.0/1e6))); 
		add(Storage.makeDerived(null, "zAtTop", 			e -> zAtTop.times(ccsEnv.lFactor))) ;
		add(Storage.makeDerived(null, "zInMiddle", 			e -> zInMiddle.times(ccsEnv.lFactor))) ;

		add(Storage.makeDerived(null, "currents",			e -> currentsArray)) ;
		add(Storage.makeDerived(null, "areas", 				e -> areasArray)) ;
		add(Storage.makeDerived(null, "densities", 			e -> densityArray)) ;
		// Divides by 1e9 to turn the nH figure back into henries before scaling.
		add(Storage.makeDerived(null, "effLnH", 			e -> new Complex(getEffLnH()/1e9).times(ccsEnv.lFactor))) ;
		add(Storage.makeDerived(null, "effR", 				e -> new Complex(getEffR()).times(ccsEnv.lFactor))) ;

		add(Storage.makeDerived(null, "omega", 				e -> new Complex(omega))) ;
		add(Storage.makeDerived(null, "modeler", 				e -> "defaultModeler")) ;
	}

	@Override
	public String toString() {
		String rval = "" ;
		rval += "omega:" + omega + " RpjwL:" + RjwL + " GpjwC:" + GjwC + " zAtTop:" + zAtTop + "\n" ;
		rval += "    effLnH:" + getEffLnH() + "\n" ;		
		for (int i = 0; i < currentsArray.size() ; i++) {
			Storage st = currentsArray.get(i) ;
			Object val = st.get(null) ; 
			rval += " " + val ;
		}
		return rval ;
	}
}
