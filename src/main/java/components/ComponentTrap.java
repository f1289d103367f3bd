/*
 * Models an inductor-capacitor trap whose two parts are combined in series or parallel and placed
 * in series or shunt, per the four rotation types. Editing C, L or the resonant frequency runs a
 * listener that keeps the others consistent. With the frequency locked, the partner part is
 * re-solved to hold the resonance. Changing frequency rescales both parts. generateABCD builds the
 * combined impedance with Q losses, and the derived members report each part's current, voltage,
 * impedance and Q from the last propagated voltages and currents.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import interp.Dictionary;

import lists.SafeChangeListener;

import parameters.SCParamCallBack;

import params.SCParam;
import params.SCSimpleParam;
import params.SCTextParam;

import storage.Memory;
import storage.Storage;

import misaNex.VI;

import utilities.S;

public class ComponentTrap extends ComponentBase {
    // An inductor and a capacitor, combined in series or in parallel depending on the type.
    // The two parts are reported independently.
    SCParam lParam;
    SCParam cParam;
    SCParam qFreqParam;
    SCParam resFreqParam;
    SCParam qcParam;
    SCParam qParam;
    /**
     * Holds "locked" or "unlocked"; its callback does nothing, so the state is only read through
     * trapKeepFreqP.
     */
    SCTextParam trapKeepFreq;
    static String ISLOCKED="locked";
    static String ISUNLOCKED="unlocked";

    public void setRotationGroup() {
	setRotationGroup(SmithComponent.SHUNT_SERIES_TRAP,SmithComponent.SHUNT_PARALLEL_TRAP,SmithComponent.SERIES_SERIES_TRAP,SmithComponent.SERIES_PARALLEL_TRAP);
    }
    public boolean trapKeepFreqP() { return trapKeepFreq.getFieldText().equals(ISLOCKED); }

    void qChanged() {
    }
    void qcChanged() {
    }

    /**
     * When locked, solves L = 1/(ω²C) for the effective C, e.g. 1 MHz and 1 nF with unit factors
     * give about 25.3 µH.
     */
    Object changedCapacitance()  
    {
	if (trapKeepFreqP()) {
	    double c=cParam.asdouble(0.0);
	    c*=Cfctr();
	    double omega= resFreqParam.asdouble(0.0)*1e6*2*Math.PI;
	    double Lres=1/omega/omega/c;

	    // Dividing by the loss factor turns the effective inductance back into the nominal value
	    // the field shows.
	    double lFinal=Lres/Lfctr();
	    lParam.jam(lFinal);
	}
	recomputeFreq(); 
	return null; 
    }
    /**
     * Scaling L and C by the same ratio r scales the resonance by 1/r, e.g. moving from 2 MHz to 1
     * MHz gives r=2, doubling both parts.
     */
    Object changedFrequency() {
	double c=cParam.asdouble(0.0);
	double l=lParam.asdouble(0.0);

	double oldOmega=1/Math.sqrt(l*c);

	double omega= resFreqParam.asdouble(0.0)*1e6*2*Math.PI;

	double ratio=oldOmega/omega;

	l*=ratio;
	c*=ratio;
	lParam.jam(l);
	cParam.jam(c);
        return null;
    }
    double Lfctr() { return fctr(qParam.asdouble(0)); }
    /**
     * The capacitor factor is inverted so low Q raises effective inductance and lowers effective
     * capacitance.
     */
    double Cfctr() { return 1/fctr(qcParam.asdouble(0)); }
    /**
     * With the low-Q preference on, Q is first scaled to the operating frequency and 1+1/Q² is
     * returned, e.g. Q=10 gives 1.01; otherwise the factor is 1.
     */
    double fctr(double q) {
	q=SCMath.scaleQ(q, qFreqParam.asdouble(0.0));
        if (PreferencesMenu.betterTrapWithLowQ.has())
            return 1+1/q/q;
        else
            return 1;
    }
    /**
     * Resonance in MHz from the effective parts: f = 1/(2π√(LC))/1e6.
     */
    public Object recomputeFreq() {
	double l= lParam.asdouble(0.0);
	l*=  Lfctr();
	
	double c=cParam.asdouble(0.0);
	c*= Cfctr();
	double omega=1/Math.sqrt(c*l);
	double f= omega/2/Math.PI/1e6;
	resFreqParam.jam(f);
	return null;

    }
    Object changedInductance() {
	if (trapKeepFreqP()) {
	    double l=lParam.asdouble(0.0);
	    l*=Lfctr();
	    double omega= resFreqParam.asdouble(0.0)*1e6*2*Math.PI;
	    double Cres=1/omega/omega/l;

	    double cFinal=Cres/Cfctr();
	    cParam.jam(cFinal);
	}
         recomputeFreq();
        return null;
    }
    SafeChangeListener changedCapacitanceListener = new SafeChangeListener(e->changedCapacitance());
    SafeChangeListener changedInductanceListener = new SafeChangeListener(e->changedInductance());
    SafeChangeListener changedFrequencyListener = new SafeChangeListener(e->changedFrequency());

    public ComponentTrap(SmithComponent sc) { 
	super(sc);

	// Default C = 1/(Z0·ω) and L = Z0/ω give ω²LC = 1, so the trap starts resonant at the
	// operating frequency with each reactance equal to Z0 in magnitude.
	cParam= addComputedSweepParam(1/GBL.getOperatingZnaught().real()/GBL.getOpOmega(),"F",e->changedCapacitance());
	cParam.addChangeListener(changedCapacitanceListener);
	cParam.setExecuteOnSet(()->changedCapacitance());
	cParam.addLegacyName("Fd");
	cParam.setTuneType(1);
	lParam= addComputedSweepParam(GBL.getOperatingZnaught().real()/GBL.getOpOmega(),"H",x->changedInductance());
	lParam.addChangeListener(changedInductanceListener);
	lParam.setExecuteOnSet(()->changedInductance());
	lParam.addLegacyName("Hn");
	lParam.setTuneType(2);
	resFreqParam= addParam(GBL.getOperatingMHz(),"MHz",e->changedFrequency());
	resFreqParam.setExecuteOnSet(()->changedFrequency());
	// A Qc change alters the capacitor factor, so it reruns changedInductance, which re-solves C
	// when locked.
	qcParam= addParam(GBL.thePreferencesMenu.getInitialCapacitorQ(),"Qc",e->changedInductance());
	qcParam.setExecuteOnSet(()->changedInductance());
	// An Ql change alters the inductor factor, so it reruns changedCapacitance, which re-solves L
	// when locked.
	qParam= addParam(GBL.thePreferencesMenu.getInitialInductorQ(),"Ql",e->changedCapacitance());
	qParam.setExecuteOnSet(()->changedCapacitance());
	qFreqParam= addParam(Complex.ZERO,"@MHz",null);
	trapKeepFreq=theParamList.addTextParam(ISLOCKED,"freq", new SCParamCallBack() {
		public Object cb(SCSimpleParam param)   { return null; };
	    },4);
	trapKeepFreq.addOption(ISLOCKED,ISUNLOCKED);
	addDragTuneParameter(cParam);
	setSweeperLabel("LC1");
	

    }
    static final S myS= new S();
    /**
     * Both part impedances include their Q losses at the Q frequency.
     */
    public void generateABCD()  {
	Complex capImp=SCMath.capImpedance(cParam.ascomplex(0), qFreqParam.asdouble(0), qcParam.asdouble(0));
	Complex indImp= SCMath.indImpedance(lParam.ascomplex(0),qFreqParam.asdouble(0),qParam.asdouble(0));
	Complex imp;
	// types 13 and 14 combine the parts in series, the others in parallel
	if (getType() == SmithComponent.SHUNT_SERIES_TRAP || getType() == SmithComponent.SERIES_SERIES_TRAP)
	    imp = SCMath.inSeries(capImp,indImp);
	else
	    imp = SCMath.parallel(capImp,indImp);
	abcd = sOrS ( imp );
    }
    public VI propRight(VI in)  {
	viInFromLeft=in;
	generateABCD();
	viOutToRight= abcd.apply(viInFromLeft);
	return viOutToRight;

    }
	
    public String viReport() {
	return viWorker(knownShunt());
    }
    public void  derivedMembers(Dictionary d) {
	super.derivedMembers(d);
	Dictionary capDict=new Dictionary();
	Dictionary indDict=new Dictionary();
	d.add(new Memory("C",capDict));
	d.add(new Memory("L",indDict));
	capDict.add(Storage.makeDerived(null,"i", e->capi()), 
		    Storage.makeDerived(null,"v",e->capv()),
		    Storage.makeDerived(null,"z",e->capz()),
		    Storage.makeDerived(null,"Q",e->capq()),
		    Storage.makeDerived(null,"atFreq",e->capAt()));
	indDict.add(Storage.makeDerived(null, "i",e->indi()), 
		    Storage.makeDerived(null,"v",e->indv()),
		    Storage.makeDerived(null,"z",e->indz()),
		    Storage.makeDerived(null,"Q",e->indq()),
		    Storage.makeDerived(null,"atFreq",e->indAt()));
    }

    Complex indi,indv,capi,capv;
    /**
     * Splits the last propagated, scaled voltages and currents between the parts according to
     * topology, so results are only meaningful after propRight has run.
     */
    void computeiv() {
	switch (this.getType()) {
	// Series element, parallel parts: both share the voltage drop between the ports and the
	// currents follow from each impedance.
	case SmithComponent.SERIES_PARALLEL_TRAP:
	    capv=indv=viOutToRightScaled.v.minus(viInFromLeftScaled.v);
	    capi=capv.safeDiv(capz());
	    indi=indv.safeDiv(indz());
	    break;
	// Series element, series parts: the same line current passes through both.
	case SmithComponent.SERIES_SERIES_TRAP:
	    capi=indi=viOutToRightScaled.i;
	    capv=capi.times(capz());
	    indv=indi.times(indz());
	    break;
	// Shunt element, series parts: the current diverted to the shunt is the change in line current
	// across it.
	case SmithComponent.SHUNT_SERIES_TRAP:
	    capi=indi=viOutToRightScaled.i.minus(viInFromLeftScaled.i);
	    capv=capi.times(capz());
	    indv=indi.times(indz());
	    break;
	// Shunt element, parallel parts: both sit across the output voltage.
	case SmithComponent.SHUNT_PARALLEL_TRAP:
	    capv=indv=viOutToRightScaled.v;
	    capi=capv.safeDiv(capz());
	    indi=indv.safeDiv(indz());
	    break;
	}
    }

    /**
     * Each accessor recomputes the split so it reflects the latest propagation.
     */
    Complex indi() { computeiv(); return indi;}
    Complex indv() { computeiv(); return indv; }
    Complex indval() {  return lParam.ascomplex(Complex.NaN);}
    Complex indz() {
	return SCMath.indImpedance(lParam.ascomplex(0), qFreqParam.asdouble(0),qParam.asdouble(0));
    }
    Complex indq() {return qParam.ascomplex(Complex.ZERO); }
    Complex indAt() { return qFreqParam.ascomplex(Complex.ZERO);}
    Complex capi() { computeiv(); return capi; }
    Complex capv() { computeiv(); return capv; }
    Complex capz() {
	return SCMath.capImpedance(cParam.ascomplex(0.0), qFreqParam.asdouble(0.0), qcParam.asdouble(0.0));
    }
    Complex capq() { return qcParam.ascomplex(Complex.ZERO);}
    Complex capAt() { return qFreqParam.ascomplex(Complex.ZERO);}
}
