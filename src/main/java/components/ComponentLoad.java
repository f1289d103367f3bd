/*
 * Models the chain's load: an impedance taken from R and X, an impedance file, or a compiled "ld"
 * equation, chosen by rotationCount. makeConsistent keeps rotationCount in range and switches
 * which parameters are visible. A change to the equation source drops the compiled structs and
 * queues a rebuild; buildSymbolTable and then initializeClass recreate runnableStruct, which
 * getValue runs in EQU mode. propRight turns the impedance into a VI, while propLeft and
 * propLeftInv pass their input straight through. The most recently constructed instance is stored
 * statically for willWriteEQU.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.Impedances;
import jalnobex.PreferencesMenu;

import analyze.AnalyzeEnv;

import interp.BuiltIns;
import interp.ClassStruct;
import interp.Compilable;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.Token;

import java.awt.Color;
import java.awt.event.ActionEvent;

import lists.ParamList;

import parameters.SCParamCallBack;

import params.SCFileSweepParam;
import params.SCParam;
import params.SCProgParam;
import params.SCSimpleParam;
import params.SCTextParam;

import storage.Memory;
import storage.Storage;

import misaNex.ABCD;
import misaNex.VI;

import universe.Universe;

import utilities.S;

public class ComponentLoad extends ComponentBase implements Compilable, Isolator {
	SCFileSweepParam fileSweeper;
	SCProgParam eParam;
	ClassStruct runnableStruct;
	ClassStruct symbolsStruct;
	SCParam rParam;
	SCParam xParam;
	SCTextParam fParam;		// Used for File
	/**
	 * Set by the constructor, so willWriteEQU needs a load to have been built first.
	 */
	static ComponentLoad singleton;
	static ComponentLoad singleton() { return singleton; }
	public static boolean willWriteEQU() {
		// The equation is derived exactly when its trimmed text is the default "50", so only a
		// changed equation is reported as writable.
		boolean rval = !singleton().eParam.getIsDerived();
		return rval; }
	boolean usingEQU() {
		if (rotationCount==EQU) return true;
		return false; }
	public static final int ORIGINAL = 0;
	public static final int RX = 1;
	public static final int FILE = 2;
	public static final int EQU = 3;
	public boolean amUsingFile() {
		if (fileSweeper != null && fileSweeper.amUsing()) return true;
		return false; }
	@Override public void setRotationGroup() { setRotationGroup(SmithComponent.LOAD); }
	@Override
	public void setSweeperLabel(String name) {
		eParam.setTitle(name);
		super.setSweeperLabel(name);
	}
	/**
	 * ORIGINAL and RX accept c into R with X cleared; other rotations raise an error through
	 * ICode.error, and c is still returned.
	 */
	public Complex setValue(Complex c) {
		if (rotationCount == ORIGINAL || rotationCount == RX) {
			rParam.update(c, false);
			xParam.update(Complex.ZERO, false);
		} else {
			ICode.error(null, "Can't assign value to this rotation of Load");;
		}
		return c;
	}
	public Complex getValue() {
		double f = GBL.getOperatingMHz();
		Complex rval;
		if (Double.isNaN(f)) GBL.getOperatingMHz();
		switch (rotationCount) {
		case RX:
			Complex ohms = rParam.ascomplex(Complex.NaN);
			Complex johms = xParam.ascomplex(Complex.NaN);
			rval = ohms.plus(johms.times(Complex.J));
			break;
		case FILE:
			if (fileSweeper.amUsing()) {
				rval = fileSweeper.impedancesData.findImpedance(f,Impedances.Mode.ExtrapWarn).getZ();
			} else {
				rval = Complex.NaN; }
			break;
		case EQU:
			// Yields NaN until initializeClass has produced runnableStruct; a change to the
			// equation source resets it to null.
			if (runnableStruct == null) return Complex.NaN;
			rval = Complex.mustBe(runnableStruct.executeFinals());
			if (!(rval instanceof Complex)) return Complex.NaN;
			break;
		// ORIGINAL, like any unlisted rotation, prefers the file and copies its impedance into R
		// and X; otherwise it forms R + jX.
		default:
			// Chart might be slightly different from actual at flt frequ because file always uses full precision
			if (fileSweeper.amUsing()) {
				rval = fileSweeper.impedancesData.findImpedance(f,Impedances.Mode.ExtrapWarn).getZ();
				if (!AnalyzeEnv.getSweeping()) { rParam.update(rval.real(), false); xParam.update(rval.imag(), false); }
				rParam.update(rval.real(),false);		// Should really have an update?
				xParam.update(rval.imag(),false);
			} else {
				rval = rParam.ascomplex(Complex.NaN);
				rval = rval.plus(xParam.ascomplex(Complex.NaN).times(Complex.J));
			}
		}
		// A zero-size impedance becomes 1e-100 + j0, so later inverses and divisions stay finite.
		if (rval.magnitude() <= 1.0e-100) {
			rval = new Complex(1.0e-100,rval.imag()); }
		return rval; }
	@Override
	public void whenDeleted() {
		fileSweeper.whenDeleted();
	}
	/**
	 * Starts at -1 so the first makeConsistent always applies visibility.
	 */
	int wasRotation = -1;
	@Override
	public void makeConsistent() {
		setDerived();		// in case ld.equ switch to stop complaints
		// Out-of-range rotations fall back to ORIGINAL, e.g. 4 becomes 0. Repeat calls with an
		// unchanged rotation stop after this.
		if (rotationCount < 0) rotationCount = ORIGINAL;
		if (rotationCount > EQU) rotationCount = ORIGINAL;
		if (rotationCount == wasRotation) return;
		wasRotation = rotationCount;
		switch (rotationCount) {
		case ORIGINAL:
			rParam.setVisible(true);
			xParam.setVisible(true);
			fParam.setVisible(true);
			eParam.setVisible(false);
			break;
		case RX:
			rParam.setVisible(true);
			xParam.setVisible(true);
			fParam.setVisible(false);
			eParam.setVisible(false);
			break;
		case FILE:
			rParam.setVisible(false);
			xParam.setVisible(false);
			fParam.setVisible(true);
			eParam.setVisible(false);
			break;
		case EQU:
			rParam.setVisible(false);
			xParam.setVisible(false);
			fParam.setVisible(false);
			eParam.setVisible(true);
			break; }
		fileSweeper.colorButtons();
	}
	SCParamCallBack fileAction = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam param) {
			fileSweeper.fileAction.cb(param);
			return null;
		} };
	/**
	 * Marks the equation derived exactly when its trimmed text is the default "50"; null text is
	 * never derived.
	 */
	void setDerived() {
		String str = eParam.asText();
		if (str != null) str = str.trim();
		boolean defaultValue = "50".equals(str);
		eParam.setIsDerived(defaultValue); }
	/**
	 * Only "sourceChanged" discards the compiled structs and queues a rebuild; every event
	 * refreshes the chart.
	 */
	void changed(ActionEvent e) {
		setDerived();
		String cmd = e.getActionCommand();
		if (cmd.equals("sourceChanged")) {
			runnableStruct = null;
			symbolsStruct = null;
			Universe.queueBuild("LoadEqu.listener");
		} // Might split off that part not needed if not name change
		GBL.updateChart("Component L:"+getSweeperLabel());
	}
	/**
	 * eParam is created after the R, X and file parameters, and setSweeperLabel runs only after it
	 * because that method retitles eParam.
	 */
	public ComponentLoad() {
		super(new SmithComponent(SmithComponent.LOAD));
		singleton = this;
		rParam = addComputedSweepParam(GBL.getOperatingZnaught().real(),"ohms",null);
		xParam = addComputedSweepParam(GBL.getOperatingZnaught().imag(),"johms",null);
		xParam.setRange("{-10k,10k}");
		xParam.setIncrementMode("linear",Complex.ONE);
		rParam.setTuneType(3); /* Drag tune this one */
		fParam = addFileSweepParam("<none>","file",fileAction);
		fileSweeper = (SCFileSweepParam) fParam.sweepParam ;
		fParam.addLegacyName("load");	// need for reading {Lf_...}
		// The flag word passed to SCProgParam depends on whether the component is a daemon.
		long whatsOK = isDaemon()?131072L:65536L;	// Aint sharp yet, on read before call to setDaemon
		eParam = new SCProgParam(whatsOK,theParamList,
				new String[]{},
				"50",
				"ld",
				new String[]{});
		eParam.init(GBL.theFrame, this, e->changed(e));
		theParamList.addParam(eParam);
		// The LOAD type is made non-removable, labelled "L" and tagged black, and two display
		// buttons have their flag cleared.
		if (isType(SmithComponent.LOAD)) {
			setRemovable(false);
			setSweeperLabel("L");
			setTagColor(Color.BLACK);
			findButton("showInPGain").setXFlag(false);
			findButton("showInSmith").setXFlag(false);
			/* show Z stuff always */ }
		addDragTuneParameter(rParam,xParam);
		makeConsistent();
		setSweeperLabel("L");
	}
	@Override
	public ParamList getDragTuneParameters() {
		// Nothing is draggable while a file is in use, and EQU uses the compiled list; otherwise
		// it falls back to the R and X registered in the constructor.
		if (fileSweeper.amUsing()) return emptyDragTuneParameters;
		if (rotationCount == EQU) return compiledDragTuneParameters;
		return super.getDragTuneParameters(); }
	@Override
	public void generateABCD() {
		Complex imp = getValue();
		sOrS(imp);
		// The ABCD is the impedance placed in series.
		abcd = new ABCD().series(getValue()); }
	@Override
	public void componentSpecificTrace() {
		Complex zOnRight = viOutToRight.getZ();
		itemPathTaken[itemPathIndex].add(new VI(Complex.ONE,zOnRight.inverse()));
	}
	@Override
	public VI propRight(VI in) {
		// Uses the same 1 W VI as the isolator (Z = 50 gives V ≈ 7.07, I ≈ 0.141), then replaces
		// viInFromLeft with that voltage and zero current.
		viInFromLeft = in;
		this.generateABCD();
		viInFromLeft = in;
		Complex imp = getValue();
		if (Math.abs(imp.real()) < 1.0e-200) imp = new Complex(1.0e-200,imp.imag());	// I know, brutal fix ZERO by making it TINY
		viOutToRight = new VI(Complex.ONE,imp.inverse());
		Complex tmp = new Complex(imp.real()).sqrt();		// If lossless tmp.v like 1 V load into
		Complex volts = new Complex(tmp);					// 1/2I if Ro=Zo
		viOutToRight = new VI(volts,volts.safeDiv(imp));
		// Zo is remembered in viInFromLeft
		viInFromLeft = new VI(viOutToRight.v,Complex.ZERO);
		return viOutToRight; }
	@Override
	public VI propLeft(VI in) {
		// The load passes its input to the left unchanged, and propLeftInv does the same.
		viInFromRight = in;
		viOutToLeft = viInFromRight;
		return viOutToLeft; }
	@Override
	public VI propLeftInv(VI in) {
		invInput = in;
		invOutput = in;
		return invOutput; }
	/**
	 * Same rule as the isolator: 2Zl/(Zo+Zl), or in SWR mode a 2·sqrt(Re Za) source behind Za,
	 * divided by vi.v.
	 */
	public Complex scaleToDrive(VI vi) {
		Complex Zo = GBL.getOperatingZnaught();
		Complex Zl = vi.getZ();
		Complex Vo = Complex.TWO.times(Zl).safeDiv(Zo.plus(Zl));
		Complex Za = getValue();
		double v1watt = Math.sqrt(Za.real())*2.0;
		Complex tmpV = Zl.safeDiv(Za.plus(Zl)).times(v1watt);
		if (GBL.theSquareChart.swrMode()) Vo = tmpV;
		Complex s = Vo.safeDiv(vi.v); 
		return s; }
	@Override
	public Complex scaleToGeneratorVoltage(Complex scale) {
		return super.scaleToGeneratorVoltage(scale);
	}
	/**
	 * Uses the same three preference rules as the isolator; the default is 2Zin/(Zo+Zin).
	 */
	Complex scaleForLoadDrive(VI in) {
		Complex Vin = in.v;
		Complex Zin = in.getZ();		// I *think* doing this calc on the actual measued network is correct...
		Complex Zthev = GBL.getOperatingZnaught();
		Complex vDrive ;
		if (PreferencesMenu.oneWattIntoLdotRevZ.has()) 
			vDrive = BuiltIns.vToGetPowerInto(Complex.ONE,Zin);
		else if (PreferencesMenu.oneWattIntoLdotZStar.has()) {
			vDrive = BuiltIns.useZoWorker(getValue().conj(),Zin);
		}
		else
			vDrive = Complex.TWO.times(Zin).safeDiv(Zthev.plus(Zin));	// Should make this power into (Important if non 50
		// Vdrive is the voltage across the load
		// So > scale is desired load voltage / actual load voltage
		Complex s = vDrive.safeDiv(Vin);
		return s; }
	@Override
	public Complex scaleToLoadVoltage(Complex s) {
		// The incoming factor is ignored: the left output is zeroed, and the factor from
		// scaleForLoadDrive scales the right input and is returned.
		s = scaleForLoadDrive(viInFromRight);
		viOutToLeftScaled = VI.ZERO;
		viInFromRightScaled = viInFromRight.times(s);
		return s; }
	@Override
	public void evalWithScaledVoltages() {
	}
	static S myS = new S();
	@Override
	public void derivedMembers(Dictionary members) {
		// "Z" becomes a read/write member tied to getValue and setValue, with a non-Complex
		// assignment reported as an error. "p" is re-keyed from a copy of "P", and "Zin" is
		// dropped.
		Dictionary dflt = new Dictionary();
		super.derivedMembers(dflt);		// stuff from SSS
		dflt.remove("Z");	// Redo these users direct object one added for SSS using Component
		dflt.add("Z",e->{ return getValue(); },(e,v)->{ 
			if (!(v instanceof Complex)) ICode.error(null, "Bad value to assign to load" + v);
			setValue((Complex)v);
			return v; });
		dflt.remove("p");	// Redo these users direct object one added for SSS using Component
		Storage P = dflt.get("P");
		Memory p = Memory.clone((Memory)P);		//! Risky since I don't know that I had an old one
		p.jamHashKey("p");
		dflt.add(p);
		dflt.remove("Zin");	// Makes no sense, this is a load, prevents completion at  toplevel if undefined
		members.add(dflt);
	}
	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		// Both structs are cleared first, and the eParam symbol table is always built and
		// returned, even outside EQU.
		runnableStruct = null;
		symbolsStruct = null;
		if (!usingEQU()) {
			// Not the equation rotation: a plain named struct stands in for the runnable one
			runnableStruct = new ClassStruct(new Token(getSweeperLabel()+"_ld"),null);
		}
		symbolsStruct = eParam.buildSymbolTable(e);
		return symbolsStruct;
	}

	@Override
	public ClassStruct initializeClass(Environment e) {
		if (symbolsStruct != null)
			runnableStruct = symbolsStruct.initialize();
		return runnableStruct;
	}
	@Override
	public String viReport() {
		return viWorker(knownShunt());
	}
	@Override
	public boolean cloning(Complex v) {
		return false;
	}

} // end ComponentLoad.class
