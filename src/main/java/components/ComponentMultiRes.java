package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import java.awt.Dimension;

import params.SCParam;
import params.SCTextParam;

import misaNex.VI;

import utilities.S;

public class ComponentMultiRes extends ComponentBase {

	SCParam lParamA;
	SCParam cParamA;
	SCParam lParamB;
	SCParam cParamB;
	SCParam fParamO;	// Open/Like
	SCParam fParamS;	// Short/Unlike
	SCParam qParam;
	SCParam qParamF;
	
	SCTextParam trapKeepfParamS;
	SCTextParam trapKeepFreqO;

	static String ISLOCKED = "locked";
	static String ISUNLOCKED = "unLocked";

	boolean showLB = true;
	boolean hasNeverBeenSet = true;

	static final S myS = new S();

	@Override
	public void setRotationGroup() { setRotationGroup(SmithComponent.SHUNT_LCL,SmithComponent.SHUNT_LCC,SmithComponent.SERIES_LCL,SmithComponent.SERIES_LCC);};

	/**
	 * The selector holds ISLOCKED or ISUNLOCKED; any other text counts as unlocked.
	 */
	public boolean lockO() { return trapKeepFreqO.getFieldText().equals(ISLOCKED); }
	public boolean lockS() { return trapKeepfParamS.getFieldText().equals(ISLOCKED); }

	/**
	 * Returns 1/(omega^2 * one), the partner L or C that resonates with one at freq; with omega =
	 * 1e6 rad/s, one = 1e-6 H gives 1e-6 F.
	 */
	double otherOf(double freq,double one) {	// given one & one freq return the other.
		double omega = freq * Math.PI*2;			// Yes, it's also just one /C or L.
		double inverseOmegaSquared = 1/omega/omega;
		return inverseOmegaSquared/one;
	}

	@Override
	public void makeConsistent() {
		// Types 24 and 26 have an inductor as the B element, the others a capacitor
		boolean newShowLB = isType(SmithComponent.SERIES_LCL) || isType(SmithComponent.SHUNT_LCL);
		// hasNeverBeenSet forces the first call through, since showLB starts true and would
		// otherwise match a type-24/26 part and skip the visibility and frequency setup.
		if (hasNeverBeenSet || newShowLB != showLB) {
			hasNeverBeenSet = false;
			showLB = newShowLB;
			lParamB.setVisible(showLB);
			cParamB.setVisible(!showLB);
			theParamList.layOut();
			recalculateO();
			recalculateS();
		}
	}

	double Sqrt(double value) { return Math.sqrt(value); }

	double openFreq() { // Resonant frequency of the A tank alone
		double ca = cParamA.asdouble(0);
		double la = lParamA.asdouble(0);
		double w = 1/Sqrt(la*ca);
		double rval = w/Math.PI/2;
		return rval;
	}

	
	Complex root2(double value) {
		Complex x =new Complex(value);
		return x.sqrt();
	}
	
	/**
	 * Series resonance of B with the parallel A tank, where the total impedance is zero:
	 * (La+Lb)/(La*Lb*Ca) for an inductor B, 1/(La*(Ca+Cb)) for a capacitor B, as squared radian
	 * frequency.
	 */
	double shortFreq() {
		double ca = cParamA.asdouble(0);
		double cb = cParamB.asdouble(0);
		double la = lParamA.asdouble(0);
		double lb = lParamB.asdouble(0);
		double w;
		if (showLB) {
			// Square roots are taken as Complex so negative entries do not go through Math.sqrt,
			// which returns NaN for them.
			Complex den = root2(ca).times(root2(la)).times(root2(lb));
			Complex numerator = root2(la+lb);
			w = numerator.safeDiv(den).real(); 
			w = Math.abs(w);
		} else {
			w = 1/Sqrt(ca*la+cb*la);
		}
		double rval = w/Math.PI/2;
		return rval;
	}

	public ComponentMultiRes(SmithComponent sc) {
		super(sc);
		Dimension grid = theParamList.getPrimaryImage().layoutGrid;
		grid.height = 10;
		theParamList.setGrid(grid);

		// Both reactances equal Z0 at the operating frequency, so the A tank starts resonant
		// there; Z0 = 50 and omega = 6.283e7 give about 318 pF and 0.796 uH.
		double initialC = 1.0/GBL.getOperatingZnaught().real()/GBL.getOpOmega();
		double initialH = GBL.getOperatingZnaught().real()/GBL.getOpOmega();

		cParamA = addComputedSweepParam(initialC,"Fa",(e)->dispatch(Changed.CA));
		lParamA = addComputedSweepParam(initialH,"Ha",(e)->dispatch(Changed.LA));
		fParamO = addParam(Complex.ZERO,"oMHz",(e)->dispatch(Changed.O));
		trapKeepFreqO = theParamList.addTextParam(ISLOCKED, "opnFreq", (e)->null, 4);	// The null is vacuous
		trapKeepFreqO.addOption(ISLOCKED, ISUNLOCKED);

		cParamB = addComputedSweepParam(initialC,"Fb",(e)->dispatch(Changed.CB));
		lParamB = addComputedSweepParam(initialH,"Hb",(e)->dispatch(Changed.LB));
		fParamS = addParam(Complex.ZERO,"sMHz",(e)->dispatch(Changed.S));
		trapKeepfParamS = theParamList.addTextParam(ISLOCKED, "shrtFreq", (e)->null, 4);
		trapKeepfParamS.addOption(ISLOCKED, ISUNLOCKED);

		qParam = addParam(GBL.thePreferencesMenu.getInitialInductorQ(),"Q",null);
		qParamF = addParam(Complex.ZERO,"@MHz",null);
		// Runs only after every parameter exists, because it touches the B elements and fills both
		// frequency fields, which start at zero.
		makeConsistent();	// Hides the unused B element
		setSweeperLabel("LC1");
		addNotifications();
	}

	void addNotifications() {
		cParamA.setExecuteOnSet(()->dispatch(Changed.CA));
		lParamA.setExecuteOnSet(()->dispatch(Changed.LA));
		fParamO.setExecuteOnSet(()->dispatch(Changed.O));

		cParamB.setExecuteOnSet(()->dispatch(Changed.CB));
		lParamB.setExecuteOnSet(()->dispatch(Changed.LB));
		fParamS.setExecuteOnSet(()->dispatch(Changed.S));
	}

	void recalculateO() {
		double ca = cParamA.asdouble(0);
		double la = lParamA.asdouble(0);
		// O is in rad/s and the field shows MHz; 1 nF with 1 uH gives 3.162e7 rad/s, about 5.033
		// MHz.
		double O = 1/Sqrt(ca*la);
		fParamO.update(O/Math.PI/2e6,false);
	}

	void recalculateS() {
		double ca = cParamA.asdouble(0);
		double la = lParamA.asdouble(0);
		double lb = lParamB.asdouble(0);
		double cb = cParamB.asdouble(0);
		double S;
		if (showLB) {
			// Same expression as shortFreq but with Math.sqrt, so negative element values give NaN
			// here.
			S = Sqrt(la+lb)/Sqrt(ca)/Sqrt(la)/Sqrt(lb);
		}  else {
			S = 1/Sqrt(ca*la + cb*la);
		}
		fParamS.update(S/Math.PI/2e6,false);
	}

	
	enum Changed { CA, LA, CB,LB,O, S};
	
	/** lockedS
	 *  When the short freq is locked to resonance (but open isn't), changes are signaled
	 *  and then handled and propagated to affected elements.
	 *  LC1 and LC1C2 have slightly different relationships between Ca Ha Cb Hb S and O freqs.
	 *  @param changed an enum of type Changed
	 *  @return null.
	 */
	Object lockedS(Changed changed) {
		double ca = cParamA.asdouble(0);
		double la = lParamA.asdouble(0);
		double cb = cParamB.asdouble(0);
		double lb = lParamB.asdouble(0);
		double O = fParamO.asdouble(0) * Math.PI*2*1e6;
		double S = fParamS.asdouble(0) * Math.PI*2*1e6;
		double Owas = Sqrt(1/ca/la);
		// Scaling Ca and La by one factor keeps La/Ca, and so the tank's sqrt(L/C), unchanged.
		double ratioO = Owas/O;	// Ca and La times this put the A tank at O

		if (showLB) {
			switch (changed) {
			case CA:
			case LA:
				// Solves the series-resonance rule for Lb; La = 1 uH, Ca = 1 nF and S twice O give
				// Ca*La*S*S = 4 and Lb = 0.333 uH. S equal to O divides by zero, and S below O
				// gives a negative Lb.
				lb = la/(-1+ca*la*S*S);
				lParamB.update(lb, false);
				break;
			case LB:
				ca = -(1/(lb*(O*O-S*S)));
				la = (-lb*O*O+lb*S*S)/(O*O);
				cParamA.update(ca,false);
				lParamA.update(la,false);
				break;
			case O:
				ca = ca*ratioO;		// ratioO is Owas/Onew
				la = la*ratioO;		// so multiply values by it
				lParamA.update(la,false);
				cParamA.update(ca,false);
				lb = la/(-1+ca*la*S*S);
				lParamB.update(lb, false);
				break;
			case S:		// same as LA CA.  
				lb = la/(-1+ca*la*S*S);
				lParamB.update(lb, false);
				break;
			}
		} else {
			switch (changed) {
			case CA:
			case LA:
			case S:
				// Solves 1/(La*(Ca+Cb)) = S*S for Cb; with S half of O, Ca*La*S*S = 0.25 and 1 uH,
				// 1 nF give Cb = 3 nF. S above O gives a negative Cb.
				cb = (1-ca*la*S*S)/(la*S*S);
				cParamB.update(cb, false);
				break;
			case CB:
				ca = -(cb*S*S/(-O*O+S*S));
				la = (O*O-S*S)/(cb*O*O*S*S);
				cParamA.update(ca,false);
				lParamA.update(la,false);
				break;
			case O:
				ca = ca*ratioO;		// ratioO is Owas/Onew
				la = la*ratioO;		// so multiply values by it
				lParamA.update(la,false);
				cParamA.update(ca,false);
				cb = (1-ca*la*S*S)/(la*S*S);
				cParamB.update(cb, false);
				break;
			}
		}
		recalculateO();
		recalculateS();
		return null;
	}
	
	/** lockedO
	 *  When the open freq is locked to resonance (but short freqs isn't), changes are signaled
	 *  and then handled and propagated to affected elements.
	 *  @param changed an enum of type Changed
	 *  @return null.
	 * 
	 *  Given a locked O, when a value other than S is changed, the new target
	 *  O generates the new A component values.
	 *  When S is changed, the new target S generates the 
	 *  new B component value
	 */
	Object lockedO(Changed changed) {
		double ca = cParamA.asdouble(0);
		double la = lParamA.asdouble(0);
		double O = fParamO.asdouble(0) * Math.PI*2*1e6;
		double S = fParamS.asdouble(0) * Math.PI*2*1e6;
		double Owas = Sqrt(1/ca/la);
		double ratioO = Owas/O;	// Ca and La times this put the A tank at O

		switch (changed) {
		case CA:	// lParamA is unknown, unless A and B are both changed together
			// Keeps La*Ca*O*O = 1 so the locked open frequency stays put.
			la  /*lParamA*/ = 1/(ca*O*O);
			lParamA.update(la,false);
			break;
		case LA:	// cParamA is unknown, unless A and B are both changed together
			ca  /*cParamA*/ = 1/(la*O*O);
			cParamA.update(ca,false);
			break;
		case O:		// both lParamA and cParamA get modified.
			ca = ca*ratioO;		// ratioO is Owas/Onew
			cParamA.update(ca,false);
			la = la*ratioO;		// so multiply values by it
			lParamA.update(la,false);
			break;
		case S:
			if (showLB) {
				double lb= la/(-1+ca*la*S*S);
				lParamB.update(lb, false);
			} else {
				double cb= (1-ca*la*S*S)/(la*S*S);
				cParamB.update(cb, false);
			}
			break;
		}
		recalculateO();
		recalculateS();
		return null;
	}
	
	Object dispatch(Changed changed){
		// Both-locked must be tested first, since each single-lock test would also accept it.
		if (lockS() && lockO()) return bothLocked(changed);
		if (lockS()) return lockedS(changed);
		if (lockO()) return lockedO(changed);
		
		// Neither frequency is locked.
		double ca = cParamA.asdouble(0);
		double la = lParamA.asdouble(0);
		double cb = cParamB.asdouble(0);
		double lb = lParamB.asdouble(0);
		double O = fParamO.asdouble(0) * Math.PI*2*1e6;
		double S = fParamS.asdouble(0) * Math.PI*2*1e6;
		double Owas = Sqrt(1/ca/la);
		double ratioO = Owas/O;	// Ca and La times this put the A tank at O

		// With nothing locked, changing an element only rewrites the frequency fields below; only
		// O or S edits move element values.
		if (changed == Changed.O) {
			ca = ca*ratioO;
			cParamA.update(ca,false);
			la = la*ratioO;
			lParamA.update(la,false);
		} else 	if (changed == Changed.S) {
			if (showLB) {
				lb = la/(-1+ca*la*S*S);
				lParamB.update(lb, false);
			} else {
				cb = (1-ca*la*S*S)/(la*S*S);
				cParamB.update(cb, false);
			}
		}

		recalculateO();
		recalculateS();
		return null;
	}



	@Override
	public void generateABCD() {
		Complex capAImp = SCMath.capImpedance(new Complex(cParamA.asdouble(0)),0,0);
		Complex indAImp = SCMath.indImpedance(new Complex(lParamA.asdouble(0)),qParamF.asdouble(0),qParam.asdouble(0));
		Complex capBImp = SCMath.capImpedance(new Complex(cParamB.asdouble(0)),0,0);
		Complex indBImp = SCMath.indImpedance(new Complex(lParamB.asdouble(0)),qParamF.asdouble(0),qParam.asdouble(0));
		Complex impA = SCMath.parallel(capAImp,indAImp);
		Complex impB;
		// Must use the same type test as makeConsistent so the visible B element is the one
		// simulated.
		if (isType(SmithComponent.SERIES_LCL)|| isType(SmithComponent.SHUNT_LCL)) {
			impB = indBImp;
		} else
			impB = capBImp;		// Other types have a capacitor as B
		Complex imp = impB.plus(impA);	// B in series with the parallel A tank
		abcd = sOrS(imp);
	}

	@Override
	public VI propRight(VI in) {
		viInFromLeft = in;

		// Rebuilt on every pass because element values and Q may have changed since the last one.
		generateABCD();
		viOutToRight = abcd.apply(viInFromLeft);

		return viOutToRight;
	}

	@Override
	public String viReport() { return viWorker(knownShunt()); }

	/**bothlocked
	 *  When a value other than S is changed, 
	 *  the new target O generates the new A component values.
	 *  When one of the A components is changed, 
	 *  the new target S generates the new B component value
	 */
	Object bothLocked(Changed changed) {
		double ca = cParamA.asdouble(0);
		double la = lParamA.asdouble(0);
		double lb = lParamB.asdouble(0);
		double cb = cParamB.asdouble(0);
		double O = fParamO.asdouble(0) * Math.PI*2*1e6;
		double S = fParamS.asdouble(0) * Math.PI*2*1e6;
		double Owas = Sqrt(1/ca/la);
		double ratioO = Owas/O;	// Ca and La times this put the A tank at O

		// Both frequency fields are held as entered here; unlike the other handlers this one does
		// not recompute them.
		if (showLB) {
			switch (changed) {
			// Falls through so CA's formulas set La and Lb from the rescaled Ca.
			case O:		// both lParamA and cParamA get modified.
				ca = ca*ratioO;		// ratioO is Owas/Onew
				cParamA.update(ca,false);
				// fall through and fix up L's
			case CA:	// lParamA is unknown, unless A and B are both changed together
				la  /*lParamA*/ = 1/(ca*O*O);
				// From La*Ca*O*O = 1 and the series rule; 1/(Ca*(S*S-O*O)), positive only when S
				// exceeds O.
				lb /*lParamB*/ = -1/(ca*(O*O-S*S));
				lParamA.update(la, false);
				lParamB.update(lb, false);
				break;
			case LA:	// cParamA is unknown, unless A and B are both changed together
				ca  /*cParamA*/ = 1/(la*O*O);
				lb /*lParamB*/ = -la*O*O/(O*O-S*S);
				cParamA.update(ca, false);
				lParamB.update(lb, false);
				break;
			case LB:
				ca = -(1/(lb*(O*O-S*S)));
				la = (-lb*O*O+lb*S*S)/(O*O);
				cParamA.update(ca,false);
				lParamA.update(la,false);
				break;
			case S:		// same as LA CA.  
				lb /*lParamB*/ = la/(-1+ca*la*S*S);
				lParamB.update(lb, false);
				break;
			}
		} else {
			switch (changed) {
			// CA and O share the fixup after the switch; every other case returns before it.
			case CA:	// fixed up at bottom
				break;
			case LA:	// cParamA is unknown, unless A and B are both changed together
				ca = 1/(la*O*O);
				cb = -((-O*O+S*S)/(la*O*O*S*S));
				cParamA.update(ca,false);
				cParamB.update(cb,false);
				return null;
			case CB:
				ca = -(cb*S*S/(-O*O+S*S));
				la = (O*O-S*S)/(cb*O*O*S*S);
				cParamA.update(ca, false);
				lParamA.update(la, false);
				return null;
			case O:		// both lParamA and cParamA get modified.
				ca = ca*ratioO;		// ratioO is Owas/Onew
				cParamA.update(ca,false);
				break;	// fall to fixup at bottom
			case S:
				cb = (1-ca*la*S*S)/(la*S*S);
				cParamB.update(cb, false);
				return null;
			default:
				System.out.println(""+changed);
				return null;
			}
			// Below for CA or O changed.
			la = 1/(ca*O*O);
			// Equals Ca*(O*O-S*S)/(S*S), positive only when S is below O.
			cb = -ca*(-O*O+S*S)/(S*S);		
			lParamA.update(la, false);
			cParamB.update(cb, false);
		}
		return null;
	}

}
