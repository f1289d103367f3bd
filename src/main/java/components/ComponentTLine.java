/*
 * Models a transmission-line element whose electrical angle, physical length, length units, model
 * name, velocity factor, impedance and loss parameters are kept in step by change callbacks. The
 * text of mParam sets the model flags in makeConsistent: "simplified", "k0k1k2" and any other name
 * go through the Compute object, while "twinlead", "ccsCoax" and "bimetal" build a CCSEnvironment
 * in updateBimetal and solve it with CCSUtils. updateAngle and updateLength derive angle and
 * length from each other using the velocity factor and the @MHz frequency. generateABCD and
 * propRight turn the solved line into an ABCD matrix applied to incoming voltage and current, and
 * the trace method samples the impedance along the line. derivedMembers exposes length, units,
 * loss and solver internals as dictionary entries.
 */
package components;

import elvatro.Compute;
import elvatro.Database;
import elvatro.PeakV;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import analyze.AnalyzeEnv;

import ccs.CCSEnvironment;
import ccs.CCSUtils;
import ccs.Results;

import interp.Dictionary;
import interp.Environment;
import interp.ICode;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.event.ChangeListener;

import lists.SafeChangeListener;

import parameters.SCParamCallBack;

import params.SCParam;
import params.SCSimpleParam;
import params.SCTextParam;

import storage.Storage;

import misaNex.ABCD;
import misaNex.VI;

import universe.Universe;

import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

public class ComponentTLine extends ComponentBase{
	SCParam angleParam;
	SCTextParam angleNameParam;
	SCTextParam unitsParam;
	SCParam atMHzParam;
	SCSimpleParam lengthParam;
	SCTextParam mParam;
	SCParam vfParam;
	SCParam zParam;
	SCParam lossParam;

	SCSimpleParam newLossFreqParam;
	
	SCParam k0Param;
	SCParam k1Param;
	SCParam k2Param;
	   
	SCParam twinSpacing;
	SCParam dieEPS;
	SCParam dieKParam;
	SCParam cntrRelMU;
	SCParam cntrRelRes;
	SCParam condDiaIn;
	SCParam shldDiaIn;
	SCParam newShldOpkf;
	SCParam cladPrcnt;  	
	SCParam ccsPcnt;
	SCParam numSlices;    
	SCParam effZ;
	SCParam effVF;
	SCParam in_clad;
	SCParam secsParam;
	/**
	 * Toggled by rightClickActionListener and saved in XML; makeConsistent uses it to show or hide
	 * the effVF, effZ and nsecs report values.
	 */
	boolean showExpandedReport = false;
	@Override public void setRotationGroup() {
		// Five types share this rotation group: open and shorted stubs in series and shunt, plus
		// the plain series line.
		setRotationGroup(SmithComponent.SERIES_TLINE_OPEN, SmithComponent.SHUNT_TLINE_OPEN, SmithComponent.SERIES_TLINE_SHORTED, SmithComponent.SHUNT_TLINE_SHORTED, SmithComponent.SERIES_TLINE);
	}
	/**
	 * These flags are set only in makeConsistent, from the text of mParam; isGenericCCS covers
	 * twinlead, ccsCoax and bimetal, and isFromDB is true when the text matches none of the five
	 * fixed names.
	 */
	boolean isSimple = false;
	boolean isK0K1K2 = false; 
	boolean isBimetal = false;
	boolean isTwinlead = false;
	boolean isCCSCoax = false;
	boolean isGenericCCS = false;
	boolean isFromDB = false;
	/**
	 * compute holds Zo, gamma and VF for the non-CCS models, and ccsEnv/ccsResults hold them for
	 * the CCS models; updateBimetal replaces ccsEnv and computeTLineCharacteristics replaces
	 * ccsResults.
	 */
	Compute compute = new Compute();
	CCSEnvironment ccsEnv = new CCSEnvironment(1, false, false);
	Results ccsResults = new Results(ccsEnv, 1.);
	public Complex soFar;
	
	/**
	 * zo is refreshed by computeTLineCharacteristics from getZeff and then passed to
	 * getTLineImpedance by generateABCD and the trace.
	 */
	Complex zo;
	Complex zl;

	
	class UpdateLength implements SCParamCallBack{
		@Override public Object cb(SCSimpleParam who) {
			updateLength(who);
			return null;
		}
	}
	/**
	 * Maps a parameter's complex value to the real value that ensureProcInRange should hold, for
	 * example the real part or its absolute value.
	 */
	interface DofD { double dOfc(Complex zin);}
	class AdjustKZoVF implements SCParamCallBack{
		@Override public Object cb(SCSimpleParam who) {
			return null;
		}
	}
	/**
	 * Besides returning feet, each call also stores the length in compute, so callers that read
	 * the length keep compute's physical length current.
	 */
	public double getPhysicalLength(){
		double tmp = lengthParam.asdouble(0.);
		tmp = PreferencesMenu.convertLength(tmp,usingUnits(), "feet");
		compute.setPhysicalLengthInFeet(tmp);
		return  tmp;
	}
	
	
	public double getDisplayedLossPerFoot() {
		double tmp = lossParam.asdouble(0.);
		// Passes the stored loss through convertLength from feet to the units in use; makeSimple
		// receives this value as the displayed loss.
		tmp = PreferencesMenu.convertLength(tmp,"feet", usingUnits()); // displayed using prefs 
		return tmp;
	}
	public double lossPerPhysicalFoot() {
		// loss is ie db/100ft physical
		double lossFreq = newLossFreqParam.asdouble(0.);
		// An @frq of zero means the loss was given at the operating frequency, so the square-root
		// scaling below becomes 1.
		if (lossFreq == 0) {lossFreq = GBL.getOperatingMHz();}
		double tmp = lossParam.asdouble(0.);
		double  f = GBL.getOperatingMHz() ;
		tmp *= Math.sqrt(f/lossFreq);
		tmp = PreferencesMenu.convertLength(tmp,"feet", usingUnits()); // to units in use.
		tmp *= vfParam.asdouble(0.);
		return tmp/100.; // loss in dB/physical foot. Does not change based on display
	}
	/**
	 * CCS models rebuild the environment, solve it at the operating omega, and copy VF, Zo and
	 * clad thickness into the report values before returning. Other models run either makeSimple
	 * or computeInternals, then update the same report values. The effVF null check matters
	 * because modelChange can run from the constructor before the report values exist.
	 */
	public void computeTLineCharacteristics() {
		zo = getZeff();
		if(this.isGenericCCS) {
			updateBimetal();   // set to local value
			ccsResults = CCSUtils.ccsSolve(ccsEnv, GBL.getOpOmega());
			if(effVF == null) return;
			effVF.update(new Complex(ccsResults.getVF()) , false);
			effZ.update(ccsResults.getZo(), false);
			in_clad.update(ccsEnv.getCladThickness(), false);
			double ft = getPhysicalLength();
			// Physical feet are divided by this constant and by the effective VF; the result is
			// multiplied by 1e9 and written to nsecs.
			double ns = ft/9.835710564304461e8 / effVF.asdouble(1.);
			secsParam.update(ns*1e9,false);
			return;
		}
		
		if(isSimple){
			// Phase constant per unit length is the operating angular frequency divided by
			// GBL.ceFPS.
			double betaRadiansPerUnit = GBL.getOpOmega()/GBL.ceFPS;
			compute.makeSimple(GBL.getOperatingMHz(), zo, lossPerPhysicalFoot(), getDisplayedLossPerFoot(), newLossFreqParam.asdouble(0.), betaRadiansPerUnit, vfParam.asdouble(0));
		} else {
			double MHz = GBL.getOperatingMHz();
			// Only a database entry has lowerMHz; while the operating frequency stays below it,
			// the warning is raised again on every computation.
			if(tLineEntry != null && tLineEntry.lowerMHz > MHz)  {
				WarningFrame.addWarn("Transmission Line Frequency Range:" + getSweeperLabel(), false, "");
				WarningFrame.addWarn("Transmission Line Frequency Range:" + getSweeperLabel(), true, 
						MHz + " MHz"  +
				"\n     is below XX2BBB recommended limit of  "+ tLineEntry.lowerMHz +
				"\n     See http://tl-data.example/TL-Loss/ for more info." +
				"\n     (You can clear this error by closing the window BUT..." +
				"\n      It will persist as long as the check fails.)" +
				"\n      You might try a different characterization if available." +
				"\n      (check the database)."
				);
			}
			// Only the real part of the effective Zo reaches computeInternals, together with the
			// nominal VF and the three k coefficients.
			compute.computeInternals(MHz, getZeff().real(), vfParam.asdouble(0.), k0Param.asdouble(0.), k1Param.asdouble(0.), k2Param.asdouble(0.));
		
		} 
		if(effVF != null) {
			effVF.update(new Complex(compute.getVF()) , false);
			effZ.update(  compute.getZo(), false);			
			double ft = getPhysicalLength();
			double ns = ft/9.835710564304461e8 / effVF.asdouble(1.);
			secsParam.update(ns*1e9,false);
		}
	}

	static S myS = new S();
	
	/**
	 * For CCS models the zo argument is ignored: the environment is solved again on every call and
	 * its own Zo and gamma are used. For the k-coefficient models compute is rebuilt from the
	 * parameters, while the simple branch does pass zo into makeSimple. Because the trace calls
	 * this once per segment, the solver runs that many times.
	 */
	public Complex getTLineImpedance(Complex zo, double lengthInFeet, Complex zl) {
		if(isGenericCCS) {
			Results results = CCSUtils.ccsSolve(ccsEnv, GBL.getOpOmega());
			Complex answer = SCMath.tLineImpedanceXform(results.getZo(),  results.getGamma(), lengthInFeet, zl);
			return answer;
		}
		if(isSimple){
			double betaRadiansPerUnit = GBL.getOpOmega()/GBL.ceFPS;
			compute.makeSimple(GBL.getOperatingMHz(), zo, lossPerPhysicalFoot(), getDisplayedLossPerFoot(), newLossFreqParam.asdouble(0.), betaRadiansPerUnit, vfParam.asdouble(0)); 
		} else {
			compute.computeInternals(GBL.getOperatingMHz(), getZeff().real(), vfParam.asdouble(0.), k0Param.asdouble(0.), k1Param.asdouble(0.), k2Param.asdouble(0.));
		}
		Complex rval = SCMath.tLineImpedanceXform(compute.getZo(), compute.getGamma(), lengthInFeet, zl);
		return rval;
	}

	/**
	 * Database entry for the current model text; it is null whenever Database.find has no match.
	 */
	elvatro.Entry tLineEntry = null;
	
	/**
	 * Runs when the model text changes. It copies the entry's k0, k1, k2, nominal VF and nominal
	 * Zo into the parameters without firing their callbacks, then stops if a file is still
	 * loading. Otherwise makeConsistent must run before computeTLineCharacteristics, because the
	 * flags it sets decide which solver is used; the length is then derived again from the angle
	 * and a rebuild is queued.
	 */
	SCParamCallBack modelChange = new SCParamCallBack() {
		@Override public Object    cb (SCSimpleParam param) {
			tLineEntry = Database.find(mParam.getFieldText());
			if(tLineEntry != null) {
			k0Param.update(tLineEntry.k0, false);
			k1Param.update(tLineEntry.k1, false);
			k2Param.update(tLineEntry.k2, false);
			vfParam.update(tLineEntry.nomVF, false);
			zParam.update(tLineEntry.nomZo,  false);
			}
			if(AnalyzeEnv.getLoading()) return null;
			String tmp = PreferencesMenu.getDefaultDegRadWave();
			// If the system angle-unit preference has changed, the label is switched and the angle
			// is recomputed in the new unit from the current length.
			if(!tmp.equals(angleParam.getLabelText())) {
				angleParam.setLabelText(tmp);
				updateAngle(null);//reset to new units.
			}
			makeConsistent();
			computeTLineCharacteristics();
			updateLength(param);
			Universe.queueBuild("TLine.modelChange");
			GBL.updateChart("ComponentTLine");
			return null;
		}
	};
	
	SCTextParam.GetOptionsRoutine myGetOptions = new SCTextParam.GetOptionsRoutine(){
		@Override public Object[] get() {
			Object[] options = Database.getDatabaseOptions();
			return options;
		}
	};
	/**
	 * The condition is passed as the flag to addWarn on every call, so the same warning key
	 * follows the current imaginary part of Zo.
	 */
	Object checkLossAndZo(){
		boolean warn = zParam.ascomplex(0.).imag() != 0.;
			WarningFrame.addWarn("Transmission line" + getSweeperLabel(), warn, "\n    Can't have imaginary part");
		return null;
	}
	public Object updateUnitsParam(){
		makeConsistent();
		return null;
	}

	
	public String getLengthUnits(){
		String t = unitsParam.asText();
		// "system" resolves to the preferred length units, so callers always receive a concrete
		// unit name.
		if(t.equals("system")) t = PreferencesMenu.getPreferredLengthUnits();
		return t;
	}

	public Object updateAngleParamName(){
		String tmp = angleNameParam.asText();
		if(tmp.equals("system")) tmp = PreferencesMenu.getDefaultDegRadWave();
		angleParam.setLabelText(tmp);
		updateAngle(null);
		return null;
		
	}

	/**
	 * An angle change derives a new length; a frequency or length change derives a new angle. This
	 * is how each one follows the other.
	 */
	SafeChangeListener updateLengthListener = new SafeChangeListener((e)-> updateLength(null));
	SafeChangeListener updateAngleListener = new SafeChangeListener((e)-> updateAngle(null));
	ChangeListener fChangeListener = (e)->{ updateAngle(null);};
	/**
	 * Order matters here: the angle and length exist first, then the model and line parameters,
	 * then the default model is applied, and only after that are the CCS geometry parameters and
	 * report values created.
	 */
	public ComponentTLine(SmithComponent sc) { // constructor
		super( sc);
		double angle = 45.;
		// live parameters
		angleParam = addParam(angle, "~deg", null);
		angleParam.addAKA(degWaveRadian);
		angleParam.addChangeListener(updateLengthListener);
			
		atMHzParam = addParam(GBL.getOperatingMHz(), "@MHz", null);
		atMHzParam.addChangeListener(updateAngleListener);
		
		// The starting length is 45/360, one-eighth, of ceFPS divided by the frequency in Hz, with
		// no velocity factor; updateLength below derives it again using VF.
		double length = GBL.ceFPS/GBL.getOperatingMHz()/1e6/360.*angle;
		lengthParam = addComputedSweepParam(length, "ft", null);	
		lengthParam.addAKA("ft","mtrs", "in", "cm", "mm");		
		lengthParam.addChangeListener(updateAngleListener);
			
		angleNameParam = new SCTextParam(this, "system", "degWaveRadSecs", (e)->updateAngleParamName(), 4);
		angleNameParam.addOption(degWaveRadian);
		angleNameParam.addOption("system");
		
		unitsParam = new SCTextParam(this, "system", "lengthUnits", (e)->{updateUnitsParam(); return null;}, 4);
		unitsParam.addOption("ft", "mtrs", "in", "cm", "mm");
		unitsParam.addOption("system");
		
		
		// On set, a string is replaced by the name of the best-matching database entry, so a
		// partial model name resolves; strings with no match are kept as given.
		mParam = new SCTextParam(theParamList, "simplified", "Mdl", modelChange, 5){
			@Override public Object set(Environment e, Object v) { 
				if(v instanceof String) {
					elvatro.Entry entry = Database.findBestMatch((String) v);
					if(entry != null) {
						v = entry.name;
					}
				}
				return  super.set(e,v); 
			}
		};
		mParam.field.doTrimToParened = true;
		mParam.setGetOptionsRoutine(myGetOptions);
		mParam.setMenuTitle("Data and Equations with Permission from Alex Rivera (XX1AAA) and Sam Porter (XX2BBB)");
		theParamList.addParam(mParam);
	
		vfParam = addParam( GBL.thePreferencesMenu.getInitialTLineVF(), "VFnom", null);
		vfParam.addLegacyName("vf");
			vfParam.addChangeListener(updateLengthListener);
			vfParam.addCB(new AdjustKZoVF());
		
		// A zero preferred Zo falls back to the real part of the operating reference impedance.
		double imp =  GBL.thePreferencesMenu.getInitialTLineZo().real();
		if(imp == 0) imp = GBL.getOperatingZnaught().real();
		zParam = addComputedSweepParam(imp, "Zo", (e)->{updateGraphic(); return checkLossAndZo();});
			zParam.addCB(new AdjustKZoVF());
		double lossPer = GBL.thePreferencesMenu.getInitialLossPerFoot();
		lossParam = addParam(lossPer,  "/100f", (e)->checkLossAndZo());
		lossParam.addAKA("/100f", "/100i", "/100m", "/100c"); 
			
		Complex dflt  = new Complex(GBL.thePreferencesMenu.initialTLineLossFreq.getVal());
		newLossFreqParam = addParam( dflt, "@frq", null);
		
		k0Param = addParam(0., "k0", new AdjustKZoVF()); // not simple
		k1Param = addParam(0., "k1", new AdjustKZoVF());
		k2Param = addParam(0., "k2", new AdjustKZoVF());
			
		// Length is derived from the 45-degree angle using VF, then the angle is derived back from
		// that length.
		updateLength(null);
		updateAngle(null);
		addDragTuneParameter(lengthParam);
		theParamList.setGrid( new Dimension(1,9));
		String defaultTlineType = GBL.thePreferencesMenu.getDefaultTLineType();
		// This path can run modelChange before shldDiaIn and effVF exist; updateBimetal then
		// returns early, and computeTLineCharacteristics stops before writing the report values.
		if(!"simplified".equals(defaultTlineType)) {
			mParam.setFieldText(defaultTlineType);
			modelChange.cb(mParam);
		}
		// add bimetal params 
		numSlices = 	addParam(50., "numSlcs", (e)->updateBimetal());
		cntrRelRes = 	addParam(8.563, "relR", (e)->updateBimetal());
		cntrRelMU = 	addParam(100., "relMU", (e)->updateBimetal());
		cladPrcnt= 	addParam(100., "cladPrcnt", (e)->updateBimetal());
		ccsPcnt = 	addParam(21., "ccsPcnt", (e)->updateBimetal());
		condDiaIn = addParam(.05556, "in_cond", (e)->updateBimetal());
		dieEPS = 	addParam(1.511, "dieEPS", (e)->updateBimetal());
		dieKParam = addParam(0.002, "dieK", (e)->updateBimetal()); // fd characterization
		shldDiaIn = addParam(.155, "in_shld", (e)->updateBimetal());
		twinSpacing = addParam(.75, "in_spacing", (e)->updateBimetal());
		newShldOpkf = addParam(3.3, "shldOpkf", (e)->updateBimetal());
		// These report-only values are filled by computeTLineCharacteristics and shown through
		// makeConsistent and featuresChanged.
		effVF = theParamList.addGhost( "effVF");
		effZ = theParamList.addGhost( "effZ");
		in_clad = theParamList.addGhost("in_clad");
		secsParam = theParamList.addGhost("nsecs");
		makeConsistent();
		setSweeperLabel("T1");
		angleParam.addUserDefinedParam(angleNameParam); // param that this depends on
		lengthParam.addUserDefinedParam(unitsParam);
		featuresChanged();
	}
	 
	/**
	 * enforce a complex with zero imaginary part and a value within range
	 * @param p -  SCParm the parmeter to enforce
	 * @param proc DofD used to link in the proc name
	 * @param low minimum inclusive
	 * @param high maximum inclusive
	 * @return the enforced value
	 */
	double ensureProcInRange(SCParam p, DofD proc, double low, double high) {
		// A null parameter yields NaN. Example with numSlcs: a value of 3000+0i maps to 3000,
		// fails the 2..2667 range and is written back as 2667; 1.5 becomes 2. With the abs
		// mapping, -20 is first written back as 20, so one call can update the parameter twice.
		if(p == null) return Double.NaN;
		Complex c = p.ascomplex(Complex.ONE);
		double val = proc.dOfc(c);
		if(val != c.real() || c.imag() != 0.)
			p.update(new Complex(val), true);
		if((val < low) ||(high < val) ) {
			val = Math.max(val, low);
			val = Math.min(val, high);
			p.update(new Complex(val), true);
		}
		return val;
	}
	/**
	 * Ensure that a complex does not have imaginary part and is 0. or positive else zero
	 * @param p   the SCParam to check
	 * @return the real value
	 */
	double ensurePositiveReal(SCParam p) {
		// A null parameter yields 0. Example: -3+2i is written back as 0 and 2+1i as 2; a
		// non-negative real value is returned without any update.
		if(p == null) return 0.;
		Complex c = p.ascomplex(1.);
		double rval = c.real();
		if((rval < 0.) ||  (c.imag() != 0.)) {
			rval = Math.max(0., rval);
			p.update(new Complex(rval), false);
		}
		return rval;
	}
	
	
	public Object updateBimetal() {
		// While a file is loading, the environment is dropped and a later call is scheduled; the
		// method still continues below in this same call.
		if(AnalyzeEnv.getLoading()) {
			ccsEnv = null;
			utilities.MyExecuteLater.later("ComponentTLine_updateBimetal", ()->updateBimetal()); // send a message to self
		}
		
		// shldDiaIn is null until the constructor creates the geometry parameters, so earlier
		// calls do nothing.
		if(shldDiaIn == null) return null;
		double slices = ensureProcInRange(numSlices, (c)->c.real(), 2, 2667);
		double p;
		// Bimetal uses cladPrcnt limited to 0..100; twinlead and ccsCoax use ccsPcnt limited to
		// 0.1..100, both taken as absolute values.
		if(!isTwinlead && !isCCSCoax) p= ensureProcInRange(cladPrcnt, (c)->Math.abs(c.real()), 0., 100.);
		else    p = ensureProcInRange(ccsPcnt, (c)->Math.abs(c.real()), .1, 100.);
		double dieRelEPS = ensurePositiveReal(dieEPS);
		double dieK;
		// Twinlead and ccsCoax take their dielectric loss from k2, while bimetal uses dieK.
		if(!isTwinlead && !isCCSCoax)  dieK = ensurePositiveReal(dieKParam); 
		else dieK = ensurePositiveReal(k2Param); 
		double relMU = ensurePositiveReal(cntrRelMU);
		double cntrRelResVal = ensurePositiveReal(cntrRelRes);
		double conductorDiaIn = ensurePositiveReal(condDiaIn);
		double shieldDiaIn = ensurePositiveReal(shldDiaIn);
		double shieldOhmsPerkf = ensurePositiveReal(newShldOpkf);
		
		WarningFrame.addWarn("Transmission line" + getSweeperLabel() + " can't have", conductorDiaIn >= shieldDiaIn, "\n    conductor diameter greater than shield");
		// For these two models ccsPcnt is a conduction fraction that is turned into a radius
		// fraction tmp. Setting p to (1-tmp)*100 makes the barrier diameter below equal to
		// conductorDiaIn*tmp. Example: tmp 0.8 gives p 20 and a barrier of 0.8 times the conductor
		// diameter. For bimetal, cladPrcnt 100 gives a barrier diameter of 0.
		if(isTwinlead || isCCSCoax) {
			double tmp = CCSUtils.fractionConductionToFractionRadius(p/100., cntrRelResVal);
			if(tmp > 1) {
				WarningFrame.addWarn("In transmission line:" + getSweeperLabel(),  
						"\n    desired ccsPcnt is too high given relRes" +
						"\n    Please correct one or other can clear this error." +
						"\n     by closing this error frame." +
						"\n    " + tmp+" " + cntrRelResVal);
			}
			p = (1.-tmp)*100.;
		}
		
		double barrierDiaIn = conductorDiaIn * (1.-p/100.);
		// rematch parameters
		if(isCCSCoax || isTwinlead) dieRelEPS = epsFromVFnom( vfParam.asdouble(1.));
		// Twinlead has no shield; its spacing goes into the shield-radius slot and the shield
		// resistance is zero.
		if(isTwinlead) {
			shieldOhmsPerkf = 0.;
			shieldDiaIn = twinSpacing.asdouble(1.);// set as incoming.
		}
		// Inch diameters become radii in feet by dividing by 12 and then by 2; for example, 0.155
		// in becomes about 0.006458 ft. The slice count is truncated to an int.
		ccsEnv = CCSUtils.createCCSEnvironment(getSweeperLabel(),
				CCSUtils.Units.feet,
				!isTwinlead,
				isTwinlead || isCCSCoax,
				(int)slices,   /* numSlices */
				relMU,
				cntrRelResVal, /* relativeResistivity  of conductor */
				barrierDiaIn/12./2.,   /* barrier radius in feet */
				conductorDiaIn/12./2.,  /* conductor radius in feet */
				dieRelEPS,                    /* relative epsilon of dielectric */
				dieK,                    /* FD dielectric loss in FD case */
				shieldDiaIn/12./2.,    /* shield radius in feet */
				shieldOhmsPerkf /* shield Ohms/Kfoot at 1 megahertz */
				);
		// The velocity factor may have changed, so the displayed angle is derived again from the
		// length.
		updateAngle(null); // cause angle param to update
		return null;
	}
	
	/**
	 * CCS models use the solved VF; a report-only VF parameter uses compute's VF; otherwise the
	 * parameter is read. A zero result falls back to 0.678.
	 */
	double getVF() {
		double vf =0;
		if(this.isGenericCCS) {
			vf = ccsResults.getVF();
		}else if(vfParam.getJustReport()) {   vf = compute.getVF();
		} else {
			vf = vfParam.asdouble(.678);
		}
		if(vf == 0) vf = .678;
		return vf;
	}
	/**
	 * Skipped while loading. Degrees = feet / VF / ceFPS * Hz * 360, so a length of one quarter of
	 * VF*ceFPS/Hz gives 90. The value is then shown in the label's unit: radians, waves, or
	 * seconds as deg/360/Hz.
	 */
	public void updateAngle(SCSimpleParam who){
		if(AnalyzeEnv.getLoading()) return;
		double tmp = lengthParam.asdouble(0.);
		tmp = PreferencesMenu.convertLength(tmp, usingUnits(), "feet");
		double vf = getVF();
		double deg = tmp/vf/GBL.ceFPS * getCPS() *360.;
		double newVal = deg;
		if(angleParam.getLabelText().equals("~rads")) newVal = Math.PI * deg/180.;
		if(angleParam.getLabelText().equals("~waves")) newVal = deg/360.;
		if(angleParam.getLabelText().equals("~secs")) newVal = deg/360./getCPS();
		angleParam.update(newVal, false);
	}
	

	double getCPS() {
		double rval=   atMHzParam.asdouble(0.);
		if(rval == 0) rval = GBL.theGenerator.getOperatingMHz();
		rval *= 1e6;
		return rval;
	}

	int count = 0;
	/**
	 * This is the inverse of updateAngle. The angle is turned into degrees from its label unit,
	 * then length in feet = deg/360 / Hz * ceFPS * VF; for example, 90 degrees is a quarter of
	 * VF*ceFPS/Hz. The length is converted to display units, and updateAngle then derives the
	 * angle back from it.
	 */
	public void updateLength(SCSimpleParam who){
		double vf = getVF();
		if(Double.isNaN(vf)) return;
		double val = angleParam.asdouble(0.);
		double deg = val;
		if(angleParam.getLabelText().equals("~rads")) deg = val/Math.PI*180.;
		if(angleParam.getLabelText().equals("~waves")) deg = 360*val;
		if(angleParam.getLabelText().equals("~secs"))  deg = val * getCPS() * 360.;
		
		// wavelengths times wavelength in feet, scaled by the velocity factor
		double tmp = deg/360. / getCPS() * GBL.ceFPS *vf;
		tmp = PreferencesMenu.convertLength(tmp,"feet", usingUnits());
		lengthParam.update(tmp, false);
		updateAngle(who);
	}
	/**
	 * The length parameter's label is the unit currently in use; makeConsistent changes it to
	 * match the chosen units.
	 */
	public String usingUnits(){
		String tmp = lengthParam.getLabelText();
		return tmp;
	}
	
	
	/**
	 * Each list gives the parameter labels and their order for one model; makeConsistent passes
	 * the matching list to ensureOrder.
	 */
	static String[] k0k1k2Params = {
		"~deg", "@MHz", "mtrs", "Mdl", "VFnom", "Zo", "k0", "k1", "k2", "?effVF", "?effZ"
	};
	static String[] simpleParams = {
		"~deg", "@MHz", "mtrs", "Mdl", "VFnom", "Zo", "/100f", "@frq", "?effVF", "?effZ"
	};
	static String[] twinleadParams = {
		"~deg", "@MHz", "mtrs", "Mdl", 
		"numSlcs", "relR", "relMU",  "ccsPcnt", "in_cond", "VFnom", "k2", // k2 is on dieLossRatio
		"in_spacing","?effVF", "?effZ", "?in_clad"};
	static String[] ccsCoaxParams = {
		"~deg", "@MHz", "mtrs", "Mdl", 
		"numSlcs", "relR", "relMU",  "ccsPcnt", "in_cond", "VFnom", "k2", // k2 is on dieLossRatio
		"in_shld",    "shldOpkf", "?effVF", "?effZ", "?in_clad"};
	
	static String[] bimetalParams = {
		"~deg", "@MHz", "mtrs", "Mdl", 
		"numSlcs", "relR", "relMU",  "cladPrcnt", "in_cond", "dieEPS", "dieK",
		"in_shld",    "shldOpkf", "?effVF", "?effZ", "?in_clad"};
	static String[] fromDBParams = {
		"~deg", "@MHz", "mtrs", "Mdl", "?VFnom", "?Zo",
		"?k0", "?k1", "?k2", "?effVF", "?effZ",
		};
	static final String HIDECOMMAND = "hide Expanded Report";
	static final String SHOWCOMMAND = "show Expanded Report";

	
	/**
	 * Option 1 is chosen for "twinlead", or for a plain series line with Zo of at least 100 whose
	 * model text has no "RG"; the justCoaxGraphic preference forces option 0. A repaint happens
	 * only when the option changes.
	 */
	void updateGraphic() {
		int newOption = 0;
		if(PreferencesMenu.justCoaxGraphic.has())  newOption = 0;
		else if (isType(SmithComponent.SERIES_TLINE) && zParam.asdouble(50.) >= 100. && mParam.asText().indexOf("RG") <0) newOption = 1;
		else if(mParam.getFieldText().equals("twinlead")) newOption = 1;
		if(newOption != getDisplayOption()) {
			setDisplayOption(newOption);
			GBL.paintThis(this);
		}
	}

	/**
	 * "mm" is checked first because it also begins with 'm'; other names map by their first
	 * letter, and anything not listed becomes "ft".
	 */
	public String getLengthUnitsAbbreviation(){
		String units = getLengthUnits();
		if(units.equals("mm")) return units;
		switch (units.charAt(0)){
		case 'i': return "in";
		case 'm': return "mtrs";
		case 'c': return "cm";
		}
		return "ft";
	}
	/**
	 * Refreshes the model flags, parameter order, report visibility and layout. The unit
	 * conversion below runs only when the label differs from the chosen unit.
	 */
	@Override public void makeConsistent() {
		updateGraphic();
		isK0K1K2 = "k0k1k2".equals(mParam.getFieldText());
		if(isK0K1K2) theParamList.ensureOrder(k0k1k2Params);
		isSimple = "simplified".equals(mParam.getFieldText());
		if(isSimple) theParamList.ensureOrder(simpleParams);
		isTwinlead = "twinlead".equals(mParam.getFieldText());
		if(isTwinlead) theParamList.ensureOrder(twinleadParams);
		isCCSCoax = "ccsCoax".equals(mParam.getFieldText());
		if (isCCSCoax) theParamList.ensureOrder(ccsCoaxParams);
		isBimetal = "bimetal".equals(mParam.getFieldText());
		if(isBimetal) theParamList.ensureOrder(bimetalParams);
		isGenericCCS = isTwinlead || isCCSCoax || isBimetal;
		isFromDB = !isK0K1K2 && !isSimple && !isTwinlead && !isCCSCoax && !isBimetal;
		if(isFromDB)  theParamList.ensureOrder(fromDBParams);

		
		if(effVF != null) {effVF.setVisible(showExpandedReport); effZ.setVisible(showExpandedReport);secsParam.setVisible(showExpandedReport);
			in_clad.setVisible(isGenericCCS && showExpandedReport);}
		theParamList.layOut();	
		
		String shouldUnits = getLengthUnits();
		String using = usingUnits();
		String should = getLengthUnitsAbbreviation();
		// Length units are compared by abbreviation; without a change the params are not
		// converted again.
		if(using.equals(should)) return;
		// For example, "mtrs" gives the loss label "/100m".
		String newLossLabel = "/100" + should.substring(0,1);
		lossParam.setLabelText(newLossLabel);
		// usingUnits still returns the old label until setLabelText below runs, so every
		// conversion here goes from the old unit to the new one. Loss is converted in the opposite
		// direction because it is a per-length value.
		double tmp = PreferencesMenu.convertLength(lengthParam.asdouble(0.), usingUnits(), shouldUnits);
		lengthParam.update(tmp, false);
		// convert loss to new
		double tmpd =lossParam.asdouble(0.);
		tmp = PreferencesMenu.convertLength(tmpd, shouldUnits, usingUnits());
		lossParam.update(tmp, false);

		tmp = PreferencesMenu.convertLength(lengthParam.sweepParam.getFrom(), usingUnits(), shouldUnits);			
		lengthParam.sweepParam.setFrom(tmp);
		
		tmp = PreferencesMenu.convertLength(lengthParam.sweepParam.getTo(), usingUnits(), shouldUnits);			
		lengthParam.setLabelText(getLengthUnitsAbbreviation());
		lengthParam.sweepParam.setTo(tmp);
		// The CCS environment and the angle are rebuilt after the length has been rescaled.
		updateBimetal();
		updateAngle(null);
		GBL.paintThis(this);
	}

	
	/**
	 * A zero Zo parameter means the operating reference impedance is used; otherwise a new Complex
	 * is returned.
	 */
	Complex getZeff(){
		Complex imp = zParam.ascomplex(0.);
		if(imp.isZero()) return GBL.getOperatingZnaught();
		return new Complex(imp);
	}

	/**
	 * Open stubs use a HUGE load and shorted stubs a TINY load, and their input impedance goes to
	 * sOrS. The plain line has its length capped at 1e5 feet after a warning, and its ABCD is
	 * built from the solver's Zo and gamma.
	 */
	@Override public void generateABCD() {
		double len = getPhysicalLength() ;
		computeTLineCharacteristics();
		switch(getSmithComponent().getType()){
		case SmithComponent.SERIES_TLINE_OPEN:
		case SmithComponent.SHUNT_TLINE_OPEN:
			Complex imp = getTLineImpedance(zo, len, Complex.HUGE);
			abcd = sOrS(imp);
			break;
		case SmithComponent.SERIES_TLINE_SHORTED:
		case SmithComponent.SHUNT_TLINE_SHORTED:
			imp = getTLineImpedance(zo, len, Complex.TINY);
			abcd = sOrS(imp);
			break;
		default:
			WarningFrame.addWarn("TLine " + getSweeperLabel(), len > 1e5, "Line too long!");
			if(len > 1e5) len = 1e5;
			abcd = isGenericCCS? new ABCD().getABCDforTline(ccsResults.getZo(), ccsResults.getGamma(), len) 
					: new ABCD().getABCDforTline(compute.getZo(), compute.getGamma(), len);
		}
	}

	/**
	 * CCS models rebuild their environment before every propagation; the input is stored because
	 * the trace reads it later.
	 */
	@Override public VI propRight(VI in){
		checkLossAndZo();
		if(this.isGenericCCS) updateBimetal();
		viInFromLeft = in;
		generateABCD();
		viOutToRight = abcd.apply(viInFromLeft);
		return viOutToRight;
	}

  /* -----------------------------------------------
   * componentSpecificTrace
   */  
  @Override
  public void componentSpecificTrace(){
          newComponentSpecificTrace();
  }
  
  
  /**
   * Samples the impedance at numSegs+1 lengths. numSegs = length/quarter-wave*100 + 1, clamped to
   * 100..10000; for example, a half-wave line gives 201. A negative length flips the sign of the
   * quarter wave so the ratio stays positive. Series-open and shunt-shorted stubs start their
   * sweep at a quarter wave instead of zero.
   */
  public void newComponentSpecificTrace(){
  Complex previous = null;
  itemPathTaken[itemPathIndex].clear();
  Complex zOnLeft = viInFromLeft.getZ();
  double quarterWaveLength = GBL.ceFPS / GBL.getOperatingMHz() /4e6;
  if (getPhysicalLength() <0) quarterWaveLength = - quarterWaveLength;
  quarterWaveLength *= vfParam.asdouble(0.);
  double numSegs =  getPhysicalLength()/quarterWaveLength *100.+ 1.;
  numSegs = Math.min(10000, Math.max(100, numSegs));
  double startLength = 0.;
  switch(getSmithComponent().getType()) {
  case SmithComponent.SERIES_TLINE_OPEN: case SmithComponent.SHUNT_TLINE_SHORTED:
  	startLength = quarterWaveLength;
  	break;
  default:
  	break;
  }
  
  Complex nextZ;
  previous = zOnLeft;
  double length;
  
   // The first point is the impedance arriving from the left, before any length is added.
   itemPathTaken[itemPathIndex].add(VI.impToVI(previous)); // z as close as possible. abcd adds phase, too
  for(double seg=0.; seg <= numSegs; seg++){ 
    nextZ  = Complex.NaN;
    length = startLength + (getPhysicalLength() - startLength) * seg / numSegs; 
    Complex imp;
    switch(getSmithComponent().getType()) {
    case SmithComponent.SERIES_TLINE_OPEN:
    	imp =getTLineImpedance(zo, length, Complex.HUGE);
    	nextZ = SCMath.inSeries(zOnLeft,imp); 
    	break;
    case SmithComponent.SERIES_TLINE_SHORTED:
    	imp =getTLineImpedance(zo, length, Complex.TINY);
    	nextZ = SCMath.inSeries(zOnLeft,imp); 
    	break;
    case SmithComponent.SHUNT_TLINE_OPEN:
    	imp =getTLineImpedance(zo, length, Complex.HUGE);
    	nextZ = SCMath.parallel(zOnLeft,imp);
    	break;
    case SmithComponent.SHUNT_TLINE_SHORTED:
    	imp =getTLineImpedance(zo, length, Complex.TINY);
    	nextZ = SCMath.parallel(zOnLeft,imp); 
    	break;
    default:
  		// The plain line transforms the left impedance through a line of the current length.
  		nextZ =getTLineImpedance(zo, length, zOnLeft);
  	}
    
    itemPathTaken[itemPathIndex].add(VI.impToVI(nextZ)); // z as close as possible. abcd adds phase, too
  }
  }

  /**
   * Uses the same length sampling, but rounds numSegs up and has no minimum. Successive points are
   * joined with traceSeries or traceParallel, the first one drawn with traceLine from the left
   * impedance, and the plain line adds a VI whose second value is 1/imp.
   */
  public void oldComponentSpecificTrace(){
  Complex previous = null;
  itemPathTaken[itemPathIndex].clear();
  Complex zOnLeft = viInFromLeft.getZ();
  double quarterWaveLength = GBL.ceFPS / GBL.getOperatingMHz() /4e6;
  if (getPhysicalLength() <0) quarterWaveLength = - quarterWaveLength;
  quarterWaveLength *= vfParam.asdouble(0.);
  double numSegs =  getPhysicalLength()/quarterWaveLength *100.+ 1.;
  numSegs = (int)(numSegs + 1.);
  if(numSegs > 10000) numSegs = 10000;
  double startLength = 0.;
  switch(getSmithComponent().getType()) {
  case SmithComponent.SERIES_TLINE_OPEN: case SmithComponent.SHUNT_TLINE_SHORTED:
  	startLength = quarterWaveLength;
  	break;
  default:
  	break;
  }
  
  for(double seg=0.; seg <= numSegs; seg++){ 
    double length = (getPhysicalLength() - startLength) * seg / numSegs + startLength; 
    Complex imp;
    switch(getSmithComponent().getType()) {
    case SmithComponent.SERIES_TLINE_OPEN:
    	imp =getTLineImpedance(zo, length, Complex.HUGE);
    	imp = SCMath.inSeries(zOnLeft,imp); 
    	if(previous != null) SCMath.traceSeries(itemPathTaken[itemPathIndex], previous, imp, this);
    	else SCMath.traceLine(itemPathTaken[itemPathIndex], zOnLeft, imp);
    	break;
    case SmithComponent.SERIES_TLINE_SHORTED:
    	imp =getTLineImpedance(zo, length, Complex.TINY);
    	imp = SCMath.inSeries(zOnLeft,imp); 
    	if(previous != null) SCMath.traceSeries(itemPathTaken[itemPathIndex], previous, imp, this);
    	else SCMath.traceLine(itemPathTaken[itemPathIndex], zOnLeft, imp);
    	break;
    case SmithComponent.SHUNT_TLINE_OPEN:
    	imp =getTLineImpedance(zo, length, Complex.HUGE);
    	imp = SCMath.parallel(zOnLeft,imp);
    	if(previous != null) SCMath.traceParallel(itemPathTaken[itemPathIndex], previous, imp, this);
    	else SCMath.traceLine(itemPathTaken[itemPathIndex], zOnLeft, imp);
    	break;
    case SmithComponent.SHUNT_TLINE_SHORTED:
    	imp =getTLineImpedance(zo, length, Complex.TINY);
    	imp = SCMath.parallel(zOnLeft,imp); 
    	if(previous != null) SCMath.traceParallel(itemPathTaken[itemPathIndex], previous, imp, this);
    	else SCMath.traceLine(itemPathTaken[itemPathIndex], zOnLeft, imp);
    	break;
    default:
  		imp =getTLineImpedance(zo, length, zOnLeft);
  		itemPathTaken[itemPathIndex].add(new VI(Complex.ONE, imp.inverse(), new Object[0]));
  		break;
  	}
    previous = imp;
  }
  }

  	/**
  	 * The report values are shown when the expanded report is on or the model is a CCS one.
  	 */
  	@Override public void featuresChanged() {
		effZ.setVisible(this.showExpandedReport || this.isGenericCCS);
		effVF.setVisible(this.showExpandedReport || this.isGenericCCS);
		in_clad.setVisible(this.showExpandedReport  || this.isGenericCCS);
		theParamList.layOut();
	}
	public Complex getZo(){
		 if (this.isGenericCCS) return ccsResults.getZo();
		if(compute==null) return GBL.getOperatingZnaught();
	    return compute.getZo();
	}

	
	/**
	 * CCS models compute peak voltage from the environment and the length in metres; other models
	 * use compute.
	 */
	Dictionary makePeakVDictionary(){
		 if (this.isGenericCCS) {
			 // getPhysicalLength returns feet; multiplying by 0.3048 gives metres.
			 double mtrs = getPhysicalLength()*0.3048;
			 return PeakV.computePeakV("Tline", ccsEnv, mtrs , elementvi);
		 }
		return PeakV.computePeakV("Tline", compute, elementvi);
	}
	
	/**
	 * Adds lengthInFeet (read and write, converted to and from display units), units, and a
	 * read-only len at the front. Simple models get by100 and atfrq inserted after k2, then peakV
	 * and the solver internals are added. Hidden parameters are removed last.
	 */
	@Override public void derivedMembers (Dictionary d ) {
		super.derivedMembers(d);
		d.add(0,Storage.makeDerived(null,"lengthInFeet", 
				(e) -> { double tmp = lengthParam.asdouble(0.);
						 tmp = PreferencesMenu.convertLength(tmp, usingUnits(), "feet");
						return new Complex(tmp);
				} , 
				(e,v)->{
					if(!(v instanceof Complex) 
						|| ((Complex) v).imag() !=0. ) 
							ICode.error(null, "Attempt to set lengthInFeet " +getSweeperLabel() +" to" + v);
					double tmp = ((Complex) v).real();
					tmp = PreferencesMenu.convertLength(tmp, "feet", usingUnits());
					lengthParam.update(tmp,false);
					makeConsistent();
					return (Complex) v;
      }));
		// next expose units
		d.add(0,Storage.makeDerived(null,"units", 
				(e) -> getLengthUnits()
				, (e,v)->{
					// Setting the same unit text again returns without any conversion.
					if(unitsParam.asText().equals(v))return v;  // no change 
					if(!unitsParam.optionOK(v)) ICode.error(null, "bad value for units for " + getSweeperLabel());
					unitsParam.update((String) v, false);
					updateUnitsParam();
					return v;
      }));

		d.add(0,Storage.makeDerived(null,"len",  (e) -> lengthParam.asComplex()
      ));
		
		
		// If k2 is not found, indexOf gives -1, index becomes 0, and the loss entries go in at
		// position 1.
		Storage k2 = d.get("k2");
		int index = d.indexOf(k2);
		if(index<0) index = 0;
		if(isSimple) { // push loss into position in dictionary
			// Both entries are inserted at index+1, so by100, added second, ends up ahead of
			// atfrq.
			d.add(index+1,Storage.makeDerived(null,"atfrq",  (e) -> 
				newLossFreqParam.ascomplex(Complex.NaN)
					, (e,v)->{
						if(!(v instanceof Complex) 
							|| ((Complex) v).imag() !=0. ) 
								ICode.error(null, "Attempt to set freq loss of " +getSweeperLabel() +" to" + v);
						newLossFreqParam.update((Complex) v,false);
						return (Complex) v;
	        }));
			d.add(index+1,Storage.makeDerived(null,"by100", (e) -> lossParam.ascomplex(Complex.NaN)
					, (e,v)->{
						if(!(v instanceof Complex) 
							|| ((Complex) v).imag() !=0. ) 
								ICode.error(null, "Attempt to set loss param o " +getSweeperLabel() +" to" + v);
						lossParam.update((Complex) v, false);
						return (Complex) v;
	        }));			
		}
		d.add(Storage.makeDerived(null,"peakV",(e) -> makePeakVDictionary()));
		if (this.isGenericCCS) {
			d.add(Storage.makeDerived(null,"ccsInternals", (e) -> ccsResults));
			d.add(Storage.makeDerived(null,"ccsEnvironment", (e) -> ccsEnv));
		} else {			
		if(compute!= null){
			d.add(Storage.makeDerived(null,"ac6laInternals", (e) -> compute.getInternals(isSimple)));
		}
		}
		// Hidden entries are collected first and removed afterwards, so the dictionary is not
		// changed during its own iteration.
		java.util.ArrayList<Storage> toRemove = new java.util.ArrayList<Storage>();
		for(Storage st : d){
			if(st instanceof SCParam && !((SCParam) st).isVisible() ) {
				String n = st.getKey();
				// effZ and effVF are kept even when hidden
				if(n.equals("effZ") || n.equals("effVF")) continue;
				toRemove.add(st);
			}
		}
		for(Storage st: toRemove) d.remove(st);
	}

	@Override public String viReport() {
		if (!knownSeries() && !knownShunt())
			return viFormat("V,I", elementVI.v, elementVI.i);
		return 	viWorker(knownShunt());
	}
 
	
	public static double epsFromVFnom(double VFnom){
		// Example: VF 0.66 gives 1/0.66 = 1.515, squared about 2.296.
		double tmp = 1./VFnom; return tmp*tmp;
	}
	public static double vfNomFromEPS(double relEPS){
		// A non-positive epsilon is replaced by 1e12, giving a VF of 1e-6.
		if(relEPS <= 0.) relEPS = 1.e12;
		return 1./Math.sqrt(relEPS);
	}

	/**
	 * These labels serve both as the angle parameter's alternate names and as the angle-unit
	 * options.
	 */
	public static final String[] degWaveRadian = {"~deg", "~rads", "~waves", "~secs"};
@Override public ArrayList<String> getRightClickOptions() {
	// The menu offers only the opposite of the current state; the strings match SHOWCOMMAND and
	// HIDECOMMAND.
	ArrayList<String> rval = new ArrayList<String>();
	if(this.showExpandedReport) {
		rval.add("hide Expanded Report");
	}else {
		rval.add("show Expanded Report");
	}
		return rval;
}

/**
 * showExpandedReport is written only when true; units are saved after "system" has been resolved,
 * so the concrete unit is stored.
 */
@Override public String itemSpecificToXML() {
	String rval = "";
	if(showExpandedReport) rval += XMLLike.encapsulate("showExpandedReport", true);
	rval += XMLLike.encapsulate("angleParamName", angleNameParam.asText());
	rval += XMLLike.encapsulate("lengthUnits", getLengthUnits());
	return rval;
}
/**
 * Each call consumes at most one entity; false tells the caller the entity was not handled here. A
 * unit or angle-name change derives the length again.
 */
@Override public boolean itemSpecificFromXMLLike(XMLLike xmlLike) {
	if(xmlLike.takeEntityIf("showExpandedReport")) {
		showExpandedReport = true;	
	} else
	if(xmlLike.takeEntityIf("lengthUnits")) {
		String s=xmlLike.getTextString();
		unitsParam.update(s, false);
		updateLength(null);	
	} else
	if(xmlLike.takeEntityIf("angleParamName")) {
		String s=xmlLike.getTextString();
		angleNameParam.update( s, false);
		updateLength(null);	
	} else {
		return false;
	}
	return true;
	

}
/**
 * Only the two report commands change the flag; any command re-runs makeConsistent and repaints.
 */
ActionListener rightClickActionListener =  (e)->{
	String cmd = e.getActionCommand();
	if (cmd.equals(ComponentTLine.SHOWCOMMAND)) showExpandedReport =  true;
	if (cmd.equals(ComponentTLine.HIDECOMMAND)) showExpandedReport =false;
	this.makeConsistent();
	GBL.paintThis(this);
};
	@Override public ActionListener getRightClickActionListener() {
		return this.rightClickActionListener ;
	}
}
