/*
 * Models a two-element L-C matching section whose capacitor and inductor values are either typed
 * in or, in auto and matchDrive modes, solved by AutoTunes for each listed frequency. The mode,
 * pass and shunt text params feed makeConsistent, which sets the flags that every later
 * calculation branches on. On each propRight the component records the incoming VI, refreshes
 * cached tunings in rvals, applies the one nearest the operating frequency, rebuilds its ABCD
 * matrix and passes the result on. Scaled port VIs then feed the per-element voltages, currents
 * and script members.
 */
package components;

import jalnobex.AutoTunes;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import analyze.AnalyzeEnv;

import interp.Dictionary;

import java.util.ArrayList;

import lists.ParamList;

import parameters.SCParamCallBack;

import params.SCMultiParam;
import params.SCParam;
import params.SCSimpleParam;
import params.SCTextParam;

import storage.Memory;

import misaNex.ABCD;
import misaNex.VI;

import universe.Universe;

import utilities.S;

public class ComponentXMatch extends ComponentBase {
	public boolean runningAuto=false;
	public boolean matchingDrive=false;
	boolean runningHighpass=false;
	boolean shuntFirst=false;
	Complex wayPoint=Complex.FIFTY;
	SCTextParam autoManualParam;SCTextParam passParam;SCTextParam shuntParam;
	SCParam lParam;SCParam cParam;
	public SCMultiParam fMultiParam;
	SCParam rParam;SCParam xParam;
	SCSimpleParam qcParam; SCSimpleParam qlParam;
	/**
	 * Shows the current flags, then fires the mode button. makeConsistent must run before the pass
	 * check so runningAuto reflects the new mode; the pass button fires only in manual mode.
	 */
	public void rotateUsingModel() { 
		S.p("runningAuto:"+runningAuto); S.p("runningHighpass:"+runningHighpass); S.p("matchingDrive:",matchingDrive);
		autoManualParam.doButtonAction();
		makeConsistent();
		if(runningAuto==false)passParam.doButtonAction();
		makeConsistent();
	}
	public void setRotationGroup() { setRotationGroup(SmithComponent.XMATCH); }
	/**
	 * Capacitance and inductance changes need no extra work here; the callbacks return null.
	 */
	SCParamCallBack changedCapacitance =new SCParamCallBack() { public Object cb(SCSimpleParam who) { 
		return null;
		} };
	/**
	 * Rebuilding rvals drops every cached tuning, so each frequency is solved afresh on the next
	 * propagation.
	 */
	SCParamCallBack changedFrequency =new SCParamCallBack() { public Object cb(SCSimpleParam who) { 
			allocRvalArray();
            GBL.paintThis(GBL.theFrame);
			return null; } };
	SCParamCallBack changedInductance =new SCParamCallBack() { public Object cb(SCSimpleParam who) { return null; } };
	SCParamCallBack changedTarget =new SCParamCallBack() {
		public Object cb(SCSimpleParam p1) {
			GBL.paintThis(GBL.theFrame);
			return null;
		}
	};
	/**
	 * A mode, pass or shunt change recomputes the flags and, if the preference is set, queues a
	 * rebuild.
	 */
	SCParamCallBack modeChanged =new SCParamCallBack() {
		public Object cb(SCSimpleParam p1) {
			makeConsistent();
			if(PreferencesMenu.xmatchRecompile.has()) Universe.queueBuild("XMatch");
			return null;
		}
	};
	/**
	 * Derives every mode flag from the text params and hides or locks params to match. In auto
	 * modes L, C and shunt become derived reports, while R and X appear only in plain auto.
	 */
	public void makeConsistent() {
		runningAuto=!autoManualParam.getFieldText().equals("manual");
		matchingDrive=autoManualParam.getFieldText().equals("matchDrive");
		runningHighpass=passParam.getFieldText().equals("high");
		shuntFirst=shuntParam.getFieldText().equals("shunt");
		// The display option packs both flags into 0 to 3: series-first highpass gives 1+2=3,
		// shunt-first lowpass gives 0.
		int option=(shuntFirst? 0:1);
		option+=(runningHighpass? 2:0);
		getSmithComponent().setDisplayOption(option);
		cParam.setJustReport(runningAuto);cParam.setIsDerived(runningAuto);
		lParam.setJustReport(runningAuto);lParam.setIsDerived(runningAuto);
		fMultiParam.setVisible(runningAuto);
		shuntParam.setVisible(!runningAuto);shuntParam.setIsDerived(runningAuto);
		rParam.setVisible(runningAuto&&!matchingDrive);xParam.setVisible(runningAuto&&!matchingDrive);
		shuntParam.setJustReport(runningAuto);
		if(theParamList!=null) theParamList.layOut();
		GBL.paintThis(this);
	}
	public ComponentXMatch(SmithComponent sc) { super(sc);
		autoManualParam=theParamList.addTextParam("auto","mode",modeChanged,4);
		autoManualParam.addOption("auto","manual","matchDrive");
		passParam=theParamList.addTextParam("low","pass",modeChanged,4);
		passParam.addOption("low","high");
		shuntParam=theParamList.addTextParam("shunt","shunt",modeChanged,4);
		shuntParam.addOption("shunt","series");
		// Each start value gives a reactance equal to the real part of the operating impedance.
		// With 50 ohms and an omega of 2π·10e6, that is C≈318 pF and L≈796 nH.
		cParam=addComputedSweepParam(1/GBL.getOperatingZnaught().real()/GBL.getOpOmega(),"F",changedCapacitance);
		cParam.setTuneType(1);
		lParam=addComputedSweepParam(GBL.getOperatingZnaught().real()/GBL.getOpOmega(),"H",changedInductance);
		lParam.setTuneType(2);
		rParam=addComputedSweepParam(0,"R",changedTarget);rParam.setRange("0 {.005,50k}");
		xParam=addComputedSweepParam(0,"X",changedTarget);xParam.setRange("0 {-50k,50k}");
		xParam.setIncrementMode("linear",Complex.ONE);
		lParam.setTuneType(2);
		qcParam=addParam(GBL.thePreferencesMenu.getInitialCapacitorQ(),"Qc",null);
		qlParam=addParam(GBL.thePreferencesMenu.getInitialInductorQ(),"Ql",null);
		fMultiParam=addMultiSweepParam(""+GBL.getOperatingMHz(),"MHz",changedFrequency);
		autoDragTuneParameters.add(rParam);
		autoDragTuneParameters.add(xParam);
		lcDragTuneParameters.add(cParam);
		lcDragTuneParameters.add(lParam);
		// Must run after all params exist, because it dereferences each of them.
		makeConsistent();
		setSweeperLabel("LC1");
	}
	ParamList autoDragTuneParameters=new ParamList();
	ParamList lcDragTuneParameters=new ParamList();
	/**
	 * In auto modes dragging moves the R/X target, and otherwise it moves L and C directly.
	 */
	public ParamList getDragTuneParameters() { 
		if(runningAuto) return autoDragTuneParameters;
		return lcDragTuneParameters;
	}

	/**
	 * Lowpass puts the capacitor in shunt and the inductor in series; highpass swaps them. The
	 * shunt element is cascaded first when shuntFirst is set.
	 */
	public void generateABCD() {
		Complex capImp=SCMath.capImpedance(new Complex(cParam.asdouble(0)),0,qcParam.asdouble(0));
		Complex indImp=SCMath.indImpedance(new Complex(lParam.asdouble(0)),0,qlParam.asdouble(0));
		if(runningHighpass) {
			ABCD cap=new ABCD().series(capImp);
			ABCD ind=new ABCD().shunt(indImp);
			if(shuntFirst) abcd=ind.cascade(cap);else abcd=cap.cascade(ind);
		} else {
			ABCD cap=new ABCD().shunt(capImp);
			ABCD ind=new ABCD().series(indImp);
			if(shuntFirst) abcd=cap.cascade(ind);else abcd=ind.cascade(cap);
		}
	}
	/**
	 * Traces the path from the left impedance through the midpoint after the first element to the
	 * right impedance. A shunt first element combines in parallel, and a series one adds its
	 * impedance. It relies on the VIs stored by propRight.
	 */
	public void componentSpecificTrace() {
		Complex zOnLeft=viInFromLeft.getZ();
		Complex zOnRight=viOutToRight.getZ();
		if(runningHighpass) {
			if(shuntFirst) {
				Complex tmp=SCMath.indImpedance(new Complex((lParam.asdouble(0))),0,qlParam.asdouble(0));
				Complex middle= SCMath.parallel(zOnLeft,tmp);
				SCMath.traceParallel(itemPathTaken[itemPathIndex],zOnLeft,middle,this);
				SCMath.traceSeries(itemPathTaken[itemPathIndex],middle,zOnRight,this);
			} else {
				Complex tmp=SCMath.capImpedance(new Complex((cParam.asdouble(0))),0,qcParam.asdouble(0));
				Complex middle= zOnLeft.plus(tmp);
				SCMath.traceSeries(itemPathTaken[itemPathIndex],zOnLeft,middle,this);
				SCMath.traceParallel(itemPathTaken[itemPathIndex],middle,zOnRight,this);
			}
		} else {
			if(shuntFirst) {
				Complex tmp=SCMath.capImpedance(new Complex((cParam.asdouble(0))),0,qcParam.asdouble(0));
				Complex middle= SCMath.parallel(zOnLeft,tmp);
				SCMath.traceParallel(itemPathTaken[itemPathIndex],zOnLeft,middle,this);
				SCMath.traceSeries(itemPathTaken[itemPathIndex],middle,zOnRight,this);
			} else {
				Complex tmp=SCMath.indImpedance(new Complex((lParam.asdouble(0))),0,qlParam.asdouble(0));
				Complex middle= zOnLeft.plus(tmp);
				SCMath.traceSeries(itemPathTaken[itemPathIndex],zOnLeft,middle,this);
				SCMath.traceParallel(itemPathTaken[itemPathIndex],middle,zOnRight,this);
			}
		}
	}
	public void setC(double val,double q) { cParam.update(val,false); qcParam.update(q,false); }
	public void setL(double val,double q) { lParam.update(val,false); qlParam.update(q,false); }
	/**
	 * The field is set directly as well, so it holds before makeConsistent rereads the param.
	 */
	public void setShunt(boolean shunt) {
		String val=(shunt?"shunt":"series");
		shuntFirst=shunt;
		shuntParam.update(val,false); 
	}
	int count=0;
	AutoTunes.AutoResults[]rvals=new AutoTunes.AutoResults[0];
	/**
	 * Each entry starts with NaN from/to impedances and zero Qs, so its first check finds no
	 * reusable match and has to solve.
	 */
	void allocRvalArray() {
		Complex[]freqs=fMultiParam.getComplexArray();
		rvals=new AutoTunes.AutoResults[freqs.length];
		for(int i=0;i<freqs.length;i++) rvals[i]=(new AutoTunes()).new AutoResults(freqs[i].real(),
				Complex.NaN,Complex.NaN,0,0);
	}
	/**
	 * Walks rvals from last to first. An entry with frequency 0 follows the operating frequency,
	 * and any other entry is solved only when it equals the operating frequency.
	 */
	void checkForTuning() {		 
		if(rvals.length==0) allocRvalArray();
		if(runningAuto==false) return;
		for(int i=rvals.length-1;i>=0;i--) {
			double tuneFreq=rvals[i].frequency;
			boolean always=(tuneFreq==0) ;;
			if(always) tuneFreq=GBL.getOperatingMHz();
			boolean isTuneFreq=GBL.getOperatingMHz()==tuneFreq;
			if(isTuneFreq) {
				AutoTunes.AutoResults rval=rvals[i];
				Complex from=viInFromLeft.getZ();
				Complex to=rParam.ascomplex(0).plus(xParam.ascomplex(0).times(Complex.J));
				// In matchDrive the target is the conjugate of the scaled impedance seen from the
				// right. A zero R+jX target falls back to the operating impedance.
				if(matchingDrive) { Complex tmp=viInFromRightScaled.getZ();to=new Complex(tmp.real(),-tmp.imag());}
				else if(to.isZero()) to=GBL.getOperatingZnaught();
				// The cached result is reused only when from, to, pass type and both Qs are
				// unchanged; entries that follow the operating frequency are always re-solved.
				boolean redundant= !always&&rval.from.equals(from)
						&&rval.to.equals(to) &&runningHighpass!=rval.lowpass
						&&rval.Qc==qcParam.asdouble(0)&&rval.Qh==qlParam.asdouble(0);
				if(!redundant) {
				if(runningHighpass) rval=AutoTunes.highpass(tuneFreq,from,to,qcParam.asdouble(0),qlParam.asdouble(0));
				else rval=AutoTunes.lowpass(tuneFreq,from,to,qcParam.asdouble(0),qlParam.asdouble(0));
				} 
				// Restoring 0 keeps this entry following the operating frequency instead of
				// pinning it to the frequency just solved.
				if(always) rval.frequency=0;
				applyRval(rval);
				rvals[i]=rval;
				if(!AnalyzeEnv.getSweeping())makeConsistent();
				GBL.paintThis(GBL.theCircuitMenu);
			}
		}
	}
	/**
	 * Lowpass results supply shunt C and series L, and highpass results supply series C and shunt
	 * L.
	 */
	void applyRval(AutoTunes.AutoResults rval) {
		if(rval.lowpass) {
			setC(rval.shuntC,rval.Qc);
			setL(rval.seriesL,rval.Qh);
		} else {
			setC(rval.seriesC,rval.Qc);
			setL(rval.shuntL,rval.Qh);
		}
		setShunt(rval.shuntFirst);
		wayPoint=rval.wayPoint;
	}
	/**
	 * Picks the entry whose frequency is nearest the operating one by ratio. At 10 MHz, entries at
	 * 7 and 14 give 1.43 and 1.4, so 14 wins. A zero-frequency entry stops the search, leaving the
	 * tuning checkForTuning already applied. It depends on checkForTuning having allocated rvals
	 * first.
	 */
	void chooseTuning() {
		if(runningAuto==false) return;
		double freq=GBL.getOperatingMHz();
		AutoTunes.AutoResults rslt=rvals[0];
		double ratioSoFar=Double.MAX_VALUE;
		for(int i=0;i<rvals.length;i++) {
			if(rvals[i].frequency==0) return;
			double ratio=rvals[i].frequency/freq;
			if(ratio<1) ratio=1/ratio;
			if(ratio<ratioSoFar) { rslt=rvals[i];ratioSoFar=ratio;}
		}
		applyRval(rslt);
	}
	/**
	 * The order matters: tuning must set L, C and shunt before generateABCD reads them.
	 */
	public VI propRight(VI in) {
		viInFromLeft=in;
		checkForTuning();
		chooseTuning();
		generateABCD();
		viOutToRight=abcd.apply(viInFromLeft);
		return viOutToRight;
	}

	/**
	 * A shunt-first element sees the input voltage and the current difference; a series-first
	 * element sees the voltage difference and the input current.
	 */
	void assignElementVIvi(boolean shunt) {
		if(shuntFirst) elementvi=new VI(viInFromLeftScaled.v,viOutToRightScaled.i.minus(viInFromLeftScaled.i));
		else elementvi=new VI(viOutToRightScaled.v.minus(viInFromLeftScaled.v),viInFromLeftScaled.i);
	}
	/**
	 * The scale is applied to both ports before the element VI is derived from them; the scale
	 * itself is returned unchanged.
	 */
	public Complex scaleToGeneratorVoltage(Complex scale) { 
		viInFromLeftScaled=viInFromLeft.times(scale);
		viOutToRightScaled=viOutToRight.times(scale);
		assignElementVIvi(shuntFirst);
		return scale;
	}

	public String viReport() {
		String prefix=(shuntFirst?PreferencesMenu.upDownArrow:PreferencesMenu.leftRightArrow); prefix+="v,i";
		return viWorker( shuntFirst,prefix);
	}
	/**
	 * Zero entries are skipped, and manual mode returns an empty list.
	 */
	public ArrayList<Complex> getXMatchFrequencies() { 
		ArrayList<Complex>rval=new ArrayList<Complex>();
		if(runningAuto) {
			for(Complex val:fMultiParam.getComplexArray()) {
				double tmp=val.real();
				if(tmp!=0) rval.add(new Complex(tmp));
			}
			return rval;
		} else return rval;
	}


	/**
	 * The series element's voltage is the drop across the section. A shunt element's voltage is
	 * the input node's voltage if it comes first, otherwise the output node's.
	 */
	Complex getCapVoltage() { return runningHighpass?
			viOutToRightScaled.v.minus(viInFromLeftScaled.v):
				(shuntFirst?viInFromLeftScaled.v:viOutToRightScaled.v);}
	Complex getIndVoltage() { return !runningHighpass?
			viOutToRightScaled.v.minus(viInFromLeftScaled.v):
			(shuntFirst?viInFromLeftScaled.v:viOutToRightScaled.v);}
	/**
	 * A shunt element's current is the difference between port currents. A series element carries
	 * the output current if it comes second, the input current if it comes first.
	 */
	Complex getCapCurrent() { return !runningHighpass?
			viOutToRightScaled.i.minus(viInFromLeftScaled.i):
			(shuntFirst?viOutToRightScaled.i:viInFromLeftScaled.i);}
	Complex getIndCurrent() { return runningHighpass?
			viOutToRightScaled.i.minus(viInFromLeftScaled.i):
				(shuntFirst?viOutToRightScaled.i:viInFromLeftScaled.i);}
	public void derivedMembers(Dictionary members) {
		Dictionary dflt=new Dictionary();
		super.derivedMembers(dflt);
		// The section-wide v, i and z are dropped because the per-element values live under C and
		// L. The power p is the dot product of voltage and current.
		dflt.drop("v","i","z");
		// put these inside the memories
		Dictionary forC= new Dictionary();
		forC.add(construct("i",e->{return getCapCurrent(); }),construct("v",e->{return getCapVoltage(); }),
				construct("z",e->{return getCapVoltage().safeDiv(getCapCurrent()); }),
				construct("val",e->{return new Complex(cParam.asdouble(0)); }),
				construct("F",e->{return new Complex(cParam.asdouble(0)); }),
				construct("q",e->{return new Complex(qcParam.asdouble(0)); }),
				construct("p",e->{return new Complex(getCapVoltage().dot(getCapCurrent())); }));
		members.add(dflt);
		members.add(construct("highpass",e->{return new Complex(runningHighpass); }));
		members.add(construct("shuntFirst",e->{return new Complex(shuntFirst); }));
		members.add(new Memory("C",forC));
		Dictionary forL= new Dictionary();
		forL.add(construct("i",e->{return getIndCurrent(); }),construct("v",e->{return getIndVoltage(); }),
				construct("z",e->{return getIndVoltage().safeDiv(getIndCurrent()); }),
				construct("val",e->{return new Complex(lParam.asdouble(0)); }),
				construct("H",e->{return new Complex(lParam.asdouble(0)); }),
				construct("q",e->{return new Complex(qlParam.asdouble(0)); }),
				construct("p",e->{return new Complex(getIndVoltage().dot(getIndCurrent())); }));
		members.add(new Memory("L",forL));
	}
}
