/*
 * Implements a capacitor element that can be series or shunt. Its capacitance, Q and evaluation
 * frequency are held in parameters. Each propagation rebuilds the ABCD matrix from the capacitor
 * impedance, so the current parameter values apply, and then carries the incoming voltage/current
 * through it.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import lists.ParamList;

import params.SCParam;

import misaNex.VI;

import utilities.S;

public class ComponentCap extends ComponentBase {
	@Override
	public void setRotationGroup() { setRotationGroup(SmithComponent.SHUNT_CAP, SmithComponent.SERIES_CAP) ;}
	/**
	 * The default gives a reactance equal to Z0 at the operating frequency, for example
	 * 1/(2π·1e8·50) ≈ 31.8 pF.
	 */
	SCParam capParam = addComputedSweepParam(1.0/GBL.getOpOmega()/GBL.getOperatingZnaught().real(), "F", null);
	SCParam qParam ;
	SCParam fParam ;
	
	public Complex doRight2Left(Complex c) {
		return c ;
	}
	public ComponentCap(SmithComponent sc) {
		super(sc) ;
		capParam.addLegacyName("Fd") ;
		capParam.setTuneType(1) ;
		qParam = addParam(GBL.thePreferencesMenu.initialCapacitorQ.getVal(), "Q", null) ;
		fParam = addParam(Complex.ZERO, "@MHz", null) ;
		addDragTuneParameter(capParam) ;
		setSweeperLabel("C1") ;
	}
	static final S myS = new S() ;
	@Override
	public void generateABCD() {

		Complex imp = SCMath.capImpedance(capParam.ascomplex(Complex.ZERO), fParam.asdouble(0.0), qParam.asdouble(0.0)) ;
		abcd = sOrS(imp) ;
	}

	@Override
	public VI propRight(VI in) {
		viInFromLeft = in ;
		// The matrix is regenerated before use so that edits to C, Q or frequency take effect on
		// this pass.
		generateABCD() ;
		viOutToRight = abcd.apply(viInFromLeft)  ;
		return viOutToRight ;
	}
	@Override
	public ParamList getDragTuneParameters() {
		return super.getDragTuneParameters();
	}
	@Override
	public String viReport() {
		return this.viWorker(knownShunt()) ;
	}
}
