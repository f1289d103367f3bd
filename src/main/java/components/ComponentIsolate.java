/*
 * Presents a complex impedance whose value comes from one of four sources, chosen by subType:
 * editable R and X parameters, an impedance file read at the operating frequency, or an evaluated
 * load expression, with ORIGINAL combining the file with the R/X fallback. advanceRotation steps
 * subType through setSubType, which also picks the active drive expression and shows or hides the
 * matching parameters. In propagation, propRight turns the impedance into a VI, and propLeft and
 * propLeftInv hand the active drive expression to ComponentGenerator. propLeft relies on
 * viInFromLeft, which propRight sets, so propRight must run first. buildSymbolTable and
 * initializeClass compile the active drive expression, and in EXPR mode also the load expression.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.Impedances;
import jalnobex.PreferencesMenu;

import interp.BuiltIns;
import interp.ClassStruct;
import interp.Compilable;
import interp.Dictionary;
import interp.Environment;

import lists.ParamList;

import parameters.SCParamCallBack;

import params.SCFileSweepParam;
import params.SCParam;
import params.SCSimpleParam;
import params.SCTextParam;

import storage.Memory;
import storage.Storage;

import misaNex.ABCD;
import misaNex.VI;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.XMLLike;

public class ComponentIsolate extends ComponentBase implements Compilable, Isolator {
	@Override public void setRotationGroup() { setRotationGroup(SmithComponent.ISOLATE_Zalt); }
	/**
	 * Selects the value source; advanceRotation cycles it ORIGINAL, RandX, FILE, EXPR and back to
	 * ORIGINAL, and it is the only state saved by itemSpecificToXML.
	 */
	int subType = 0;
		static final int ORIGINAL = 0;
		static final int RandX = 1;
		static final int FILE = 2;
		static final int EXPR = 3;
	SCParam rParam;		// Used for RX and dragtuning
	SCParam xParam;
	SCFileSweepParam fileSweeper;
	SCTextParam fParam;		// Used for File
	@Override public void advanceRotation() {
		// From EXPR (3), adding one gives 4, which setSubType wraps to ORIGINAL.
		setSubType(subType+1); }
	/**
	 * Needs every parameter and expression built, so the constructor calls it last; only values
	 * above EXPR wrap to ORIGINAL.
	 */
	void setSubType(int type) {
		subType = type;
		if (subType > EXPR) subType = ORIGINAL;
		if (subType == 0) activeDriveExpression = oldDriveExpression;
		else activeDriveExpression = newDriveExpression;
		newDriveExpression.setVisible(subType != ORIGINAL);
		oldDriveExpression.setVisible(subType == ORIGINAL);
		// In ORIGINAL with a file loaded, getValue copies the file impedance into R and X, so they
		// are hidden and read-only rather than left editable.
		boolean showOhms = subType == RandX || (subType==ORIGINAL && !fileActive());
		rParam.setVisible(showOhms);
		xParam.setVisible(showOhms);
		rParam.setReadOnly(!showOhms);
		xParam.setReadOnly(!showOhms);
		// ORIGINAL keeps the file picker visible even when R and X are in use, so a file can be
		// chosen from that mode.
		boolean showFile = subType == FILE || subType == ORIGINAL;	// Old style show file always
		fParam.setVisible(showFile);
		loadExpression.setVisible(subType == EXPR);
		if (theParamList != null) theParamList.layOut();	// probably can earily out ...
		GBL.updateChart("newISOLATE");
	}
	DriveExpression oldDriveExpression = null;
	DriveExpression newDriveExpression = null;
	DriveExpression activeDriveExpression = null;
	LoadExpression loadExpression = null;
	@Override public String itemSpecificToXML() {
		String rval = "";
		rval += XMLLike.encapsulate("subType",subType);
		return rval; }
	@Override public boolean itemSpecificFromXMLLike(XMLLike xmlLike) {
		// Restores through setSubType rather than assigning the field, so visibility and the
		// active drive expression follow the loaded value.
		if (xmlLike.takeEntityIf("subType")) {
			setSubType(xmlLike.getInteger());
			return true; }
		return false; }

	@Override public void setSweeperLabel(String name) {
		super.setSweeperLabel(name);
		if (oldDriveExpression != null) oldDriveExpression.rename();
		if (newDriveExpression != null) newDriveExpression.rename();
		if (loadExpression != null) loadExpression.rename();
		setDialogTitle();
	}
	boolean fileActive() {
		if (subType == EXPR) return false;
		if (subType == RandX) return false;
		if (fParam == null) return false;
		return !"<none>".equals(fParam.asText());
	}
	/**
	 * ORIGINAL reads the file at the operating MHz and mirrors it into R and X, or else forms R +
	 * jX; FILE gives NaN with no file; EXPR evaluates the load expression.
	 */
	public Complex getValue() {
		Complex rval = Complex.NaN;
		switch (subType) {
		case ComponentIsolate.ORIGINAL:
			if (fileActive()) {
				double f = GBL.getOperatingMHz();
				rval = fileSweeper.impedancesData.findImpedance(f,Impedances.Mode.ExtrapWarn).getZ();
				rParam.update(rval.real(),false);		// Should really have an update?
				xParam.update(rval.imag(),false);
			} else {
				Complex r = rParam.ascomplex(Complex.NaN);
				Complex x = xParam.ascomplex(Complex.NaN);
				x = x.times(Complex.J);
				rval = r.plus(x); }
			break;
		case ComponentIsolate.RandX: {
			Complex r = rParam.ascomplex(Complex.NaN);
			Complex x = xParam.ascomplex(Complex.NaN);
			x = x.times(Complex.J);
			rval = r.plus(x); } break;
		case ComponentIsolate.FILE:
			if (fileActive()) {
				double f = GBL.getOperatingMHz();
				rval = fileSweeper.impedancesData.findImpedance(f,Impedances.Mode.ExtrapWarn).getZ();
			} else {
				rval = Complex.NaN; }
			break;
		case ComponentIsolate.EXPR:
			rval = loadExpression.evalForLoad();
			break;
		default:;
		}
		// Replaces a zero-size impedance so later inverses and divisions stay finite, e.g. R=0,
		// X=0 returns 1e-100 + j0 and writes 1e-100 into R.
		if (rval.magnitude() <= 1.0e-100) {
			rval = new Complex(1.0e-100,rval.imag()); rParam.update(1.0e-100,false); }
		return rval; }
	@Override public void whenDeleted() {
		if (oldDriveExpression != null) oldDriveExpression.whenDeleted();
		if (newDriveExpression != null) newDriveExpression.whenDeleted();
		if (loadExpression != null) loadExpression.whenDeleted();
	}

	boolean oldUsingFile = false;
	@Override public void makeConsistent() {
		theParamList.layOut();
	}
	@Override public void featuresChanged() {}

	/**
	 * Lets the file sweeper handle the choice first, then reapplies the current subType so R/X
	 * visibility in ORIGINAL reflects whether a file is now loaded.
	 */
	SCParamCallBack fileAction = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam param) {
			fileSweeper.fileAction.cb(param);
			setSubType(subType);
			return null;
		} };

	public ComponentIsolate(SmithComponent sc) {
		super(sc);
		newDriveExpression = new DriveExpression(this, DriveExpression.Type.newISO);
		// R and X start at the real and imaginary parts of the operating reference impedance.
		rParam = addComputedSweepParam(GBL.getOperatingZnaught().real(),"ohms",null);
		xParam = addComputedSweepParam(GBL.getOperatingZnaught().imag(),"johms",null);
		xParam.setRange("{-10k,10k}");
		xParam.setIncrementMode("linear",Complex.ONE);
		rParam.setTuneType(3); /* Drag tune this one */
		oldDriveExpression = new DriveExpression(this, DriveExpression.Type.originalISO);
		activeDriveExpression = oldDriveExpression;
		loadExpression = new LoadExpression(this);
		fParam = addFileSweepParam("<none>","file",fileAction);
		fileSweeper = (SCFileSweepParam) fParam.sweepParam ;
		MyExecuteLater.later("ComponentZ_initialize",()->setDialogTitle()); // needs to be done on a user thread
		makeConsistent();
		setSweeperLabel("ISO1");
		setSubType(ComponentIsolate.ORIGINAL);
	}
	@Override
	public ParamList getDragTuneParameters() {
		ParamList rval = new ParamList();
		if (subType == RandX) {
			rval.add(rParam);
			rval.add(xParam); }
		return rval; }
	@Override
	public void generateABCD() {
		// Evaluates the active drive expression at zero impedance, then builds the ABCD as a tiny
		// shunt followed by the impedance in series.
		Complex imp = getValue();
		activeDriveExpression.computeVdrive(Complex.ZERO);
		abcd = new ABCD().shunt(Complex.TINY);
		abcd = abcd.series(imp); }
	@Override
	public void componentSpecificTrace() {
		Complex zOnRight = viOutToRight.getZ();
		itemPathTaken[itemPathIndex].clear();
		itemPathTaken[itemPathIndex].add(new VI(Complex.ONE,zOnRight.inverse()));
	}
	@Override
	public VI propRight(VI in) {
		// The output replaces the provisional unit-voltage VI. V = sqrt(Re Z) and I = V/Z, so Z =
		// 50 gives V ≈ 7.07 and I ≈ 0.141, i.e. 1 W.
		viInFromLeft = in;
		this.generateABCD();
		viInFromLeft = in;
		Complex imp = getValue();
		// Lifts a zero real part to 1e-200 so the square root and inverse below stay defined for a
		// lossless impedance.
		if (Math.abs(imp.real()) < 1.0e-200) imp = new Complex(1.0e-200,imp.imag());	// I know, brutal fix ZERO by making it TINY
		viOutToRight = new VI(Complex.ONE,imp.inverse());
		Complex tmp = new Complex(imp.real()).sqrt();		// If lossless tmp.v like 1 V load into
		Complex volts = new Complex(tmp);					// 1/2I if Ro=Zo
		viOutToRight = new VI(volts,volts.safeDiv(imp));
		// Zo is remembered in viInFromLeft
		return viOutToRight; }
	@Override
	public VI propLeft(VI in) {
		// Uses the impedance stored in viInFromLeft by propRight, so it is only meaningful after a
		// right pass.
		viInFromRight = in;
		VI tmp = ComponentGenerator.computeVIOutToLeftForReverse(activeDriveExpression,viInFromLeft.getZ());
		viOutToLeft = tmp;
		return tmp; }
	@Override
	public VI propLeftInv(VI in) {
		invInput = in;
		VI tmp = ComponentGenerator.computeVIOutToLeftForInverse(activeDriveExpression);
		invOutput = tmp;
		return invOutput; }
	/**
	 * Normally Vo = 2Zl/(Zo+Zl), e.g. 1 when Zl = Zo. In SWR mode the impedance itself acts as the
	 * source: Za = Zl = 50 gives 2·7.07·0.5 ≈ 7.07 V. The result is that voltage over vi.v.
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
		// Scales the right output by the incoming factor, then returns a fresh factor: drive
		// voltage over the voltage arriving from the left.
		viOutToRightScaled = viOutToRight.times(scale);
		elementVI = viOutToRightScaled;
		elementvi = viOutToRightScaled;
		scale = activeDriveExpression.computeVdrive(viInFromLeft.getZ());
		scale = scale.safeDiv(viInFromLeft.v);
		viInFromLeftScaled = viInFromLeft.times(scale);
		return scale; }
	/**
	 * The preferences choose the target load voltage: one of two one-watt rules, or by default
	 * 2Zin/(Zo+Zin), which is 1 when Zin equals Zo.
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
		// The left output takes the incoming factor, while the right input and the return value
		// use the load-drive factor.
		viOutToLeftScaled = viOutToLeft.times(s);
		s = scaleForLoadDrive(viInFromRight);
		viInFromRightScaled = viInFromRight.times(s);
		return s; }
	@Override
	public void evalWithScaledVoltages() {
		if (activeDriveExpression != null) activeDriveExpression.computeVdrive(viInFromLeft.getZ()); }
	/**
	 * Each expression is checked for null before its dialog title is set.
	 */
	void setDialogTitle() {
		String name = getSweeperLabel();
		if (newDriveExpression != null) newDriveExpression.setDialogTitle(name);
		if (oldDriveExpression != null) oldDriveExpression.setDialogTitle(name);
		if (loadExpression != null) loadExpression.setDialogTitle(name);
	}
	public DriveExpression getDriveExpression() { return activeDriveExpression; }
	static S myS = new S();
	@Override
	public void derivedMembers(Dictionary members) {
		Dictionary dflt = new Dictionary();
		super.derivedMembers(dflt);		// stuff from SSS
		dflt.remove("p");	// Redo these users direct object one added for SSS using Component
		Storage P = dflt.get("P");
		Memory p = Memory.clone((Memory)P);		//! Risky since I don't know that I had an old one
		p.jamHashKey("p");
		dflt.add(p);
		members.add(dflt);
	}
	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		if (this.activeDriveExpression == null) return e.getInClass();
		ClassStruct drive = activeDriveExpression.buildSymbolTable(e);
		if (subType != EXPR) return drive;
		ClassStruct load = null;
		if (drive != null) {
			Environment env = new Environment(drive);
			env.pushClass("Z");;
			load = loadExpression.buildSymbolTable(env); }
		if (drive != null && load != null) return drive;
		return null;
	}

	@Override
	public ClassStruct initializeClass(Environment e) {
		if (this.activeDriveExpression == null) return e.getInClass();
		ClassStruct drive = activeDriveExpression.initializeClass(e);
		if (subType != EXPR) return drive;
		ClassStruct load = null;
		if (drive != null)
			load = loadExpression.initializeClass(null);
		if (load != null && drive != null) return drive;
		return null;
	}
	@Override
	public String viReport() {
		return viWorker(knownShunt());
	}
	@Override
	public boolean cloning(Complex v) {
		// move Clones items to be those of original
		// ad instead update load 
		if (fileActive()) return false;
		rParam.update(v.real(),false);
		xParam.update(v.imag(),false);
		return true;	// have have other changes for derivative class
	}
}
