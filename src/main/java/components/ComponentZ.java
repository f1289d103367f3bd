/*
 * Models one impedance element whose complex value comes either from its r and x sweep parameters
 * or from file impedance data at the operating frequency. How it behaves depends on the element
 * type. Series and shunt types become an ABCD matrix built by sOrS. Isolate and load types set
 * their own voltage and current, and the isolate type uses a DriveExpression. propRight runs
 * generateABCD, which reads getValue, and it stores viInFromLeft; propLeft stores viInFromRight,
 * and the later scaling and reverse-propagation methods read these stored values, so the
 * propagation calls must come first.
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

import java.awt.Color;

import lists.ParamList;
import lists.SafeChangeListener;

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

/** An impedance element whose value is given by r and x parameters or read from a file. */
public class ComponentZ extends ComponentBase implements Compilable,Isolator {
    /**
     * Assigned in the constructor from the file parameter's sweep param. getValue, whenDeleted,
     * makeConsistent and getDragTuneParameters use it without a null check.
     */
    SCFileSweepParam fileSweeper;

    SCParam rParam;
    SCParam xParam;
    SCTextParam fParam;

    /**
     * Are we currently using the file?
     *
     * @return whether we are currently using the file
     */
    public boolean amUsingFile() {
        // The null test lets this return false before the constructor has assigned fileSweeper.
        if ((fileSweeper != null) && (fileSweeper.amUsing())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setRotationGroup() {
        // A load element belongs to no rotation group; every other type rotates between shunt and
        // series impedance.
        if (isType(SmithComponent.LOAD)) setRotationGroup(null);
        else setRotationGroup(SmithComponent.SHUNT_Z,SmithComponent.SERIES_Z);
    }

    @Override
    public void setSweeperLabel(String s) {
        super.setSweeperLabel(s);

        // The drive expression is renamed first so that setDialogTitle passes on the new label.
        if (driveExpression != null) driveExpression.rename();
        setDialogTitle();
    }

    /** Drive expression; only created for type 20 elements */
    DriveExpression driveExpression = null;

    /**
     * Determines the complex valued impedance. If the file is in use, the impedance is looked up
     * in the file data at the operating frequency. The rParam and xParam are then also updated to be
     * consistent with what we're using here.
     *
     * @return the impedance for the element
     */
    public Complex getValue() {
        Complex rval;
        if (fileSweeper.amUsing()) {
            double f = GBL.getOperatingMHz();
            if (Double.isNaN(f)) GBL.getOperatingMHz();
            // Looks up the file data at the operating frequency; the ExtrapWarn mode governs
            // frequencies outside the file's data.
            rval = fileSweeper.impedancesData.findImpedance(f, Impedances.Mode.ExtrapWarn)
                    .getZ();

            // Outside a sweep, the parameters are written and the display option is refreshed.
            // During a sweep only the parameter values are written, so no display work is done for
            // each point.
            if (!AnalyzeEnv.getSweeping()) {
                rParam.update(rval.real(), false);
                xParam.update(rval.imag(), false);
                updateDisplayOption();
            }
            rParam.update(rval.real(), false);
            xParam.update(rval.imag(), false);
        } else {
            // Without a file the value is r + j·x, and NaN stands in for a parameter that cannot
            // be read; for example r=50 and x=-25 give 50-25j.
            rval = rParam.ascomplex(Complex.NaN);
            rval = rval.plus(xParam.ascomplex(Complex.NaN).times(Complex.J));
        }
        @SuppressWarnings("unused") double mag = rval.magnitude();
        return rval;
    }

    @Override
    public void whenDeleted() {
        if (driveExpression != null) driveExpression.whenDeleted();
        fileSweeper.whenDeleted();
    }


    /**
     * The file state seen by the previous makeConsistent, so a switch into or out of file mode is
     * acted on only once.
     */
    boolean oldUsingFile = false;

    /**
     * Saves the r and x values when switching to the file and restores them when switching back,
     * then lays out the parameters again.
     */
    @Override
    public void makeConsistent() {
        boolean usingFile = fileSweeper.amUsing();
        // On entering file mode the current r and x text is saved, so it can be restored later
        // while getValue overwrites both parameters with file values.
        if (usingFile && !oldUsingFile) { //switch to using file
            rParam.setRestoreValue(rParam.asText());
            xParam.setRestoreValue(xParam.asText());
            if (fParam.sweepParam != null)fParam.sweepParam.setListed(true);
        }

        theParamList.layOut();

        // On leaving file mode, r and x are restored only if an r restore value was saved. The
        // restore values are then cleared so a later switch cannot reuse stale text.
        if (!usingFile && oldUsingFile) {
            String tmp = rParam.getRestoreValue();
            if (tmp != null) {
                rParam.update(tmp, false);
                rParam.setRestoreValue(null);
                tmp = xParam.getRestoreValue();
                xParam.setRestoreValue(null);
                xParam.update(tmp, false);
            }
            if (fParam.sweepParam != null)fParam.sweepParam.setListed(false);
        }
        oldUsingFile = usingFile;
        if (driveExpression != null) driveExpression.makeConsistent();
        fileSweeper.colorButtons();
        updateDisplayOption();
    }

    /** Type seen by the last updateDisplayOption call */
    int oldType = -1;

    /**
     * Updates display options based on the current element type and impedance value.
     */
    void updateDisplayOption() {
        int newType = getType();
        // A parameter that cannot be read counts as 0 here, unlike getValue, which uses NaN.
        Complex imp = rParam.ascomplex(0.0).plus(Complex.JONE.times(xParam.ascomplex(0.0)));
        // Series and shunt types show option 1 when the reactance is exactly zero and option 0
        // otherwise; for example 50+0j gives 1 and 50+5j gives 0. Other types keep their option.
        if (newType == SmithComponent.SERIES_Z) setDisplayOption(imp.imag() == 0.0 ? 1 : 0);
        if (newType == SmithComponent.SHUNT_Z) setDisplayOption(imp.imag() == 0.0 ? 1 : 0);

        // The deferred repaint happens only when the type has changed since the last call.
        if (oldType != getType()) {
            oldType = getType();
            MyExecuteLater.later("ComponentZ_updateDisplayOption", () -> GBL.paintThis(this));
        }
    }

    @Override
    public void featuresChanged() {
        // The drive expression and rotation group are updated before the base class handles the
        // change, and makeConsistent runs last on the updated state.
        if (driveExpression != null) driveExpression.featuresChanged();
        setRotationGroup();
        super.featuresChanged();
        makeConsistent();
    }

    class UpdateR implements SCParamCallBack {
        @Override
        public Object cb(SCSimpleParam param) {
            return null;
        }
    }
    @SuppressWarnings("unused")
    class UpdateX implements SCParamCallBack {
        @Override
        public Object cb(SCSimpleParam param) {
            makeConsistent();
            return null;
        }
    }
    /**
     * Reads fileSweeper only when called, so it works even though fileSweeper is assigned later in
     * the constructor than this field is initialized.
     */
    SCParamCallBack fileAction = new SCParamCallBack() {
        @Override
        public Object cb(SCSimpleParam param) {
            fileSweeper.fileAction.cb(param);
            return null;
        }
    };

    /**
     * One listener is shared by r and x, so editing either one refreshes the display option.
     */
    SafeChangeListener updateDisplayOptionListener = new SafeChangeListener(e -> updateDisplayOption());

    /**
     * Creates a new {@code ComponentZ} based on the provided {@code sc}.
     */
    public ComponentZ(SmithComponent sc) {
        super(sc);

        setRemovable(getSmithComponent().getType() != SmithComponent.LOAD);

        // r and x start at the real and imaginary parts of the operating reference impedance.
        rParam = addComputedSweepParam(GBL.getOperatingZnaught().real(), "ohms", null);
        xParam = addComputedSweepParam(GBL.getOperatingZnaught().imag(), "johms", null);
        xParam.setRange("{-10k,10k}");
        xParam.setIncrementMode("linear", Complex.ONE);
        rParam.setTuneType(3);
        fParam = addFileSweepParam("<none>", "file", fileAction);
        fileSweeper = (SCFileSweepParam) fParam.sweepParam;
        // The file parameter also answers to the name "load".
        fParam.addLegacyName("load");

        rParam.addChangeListener(updateDisplayOptionListener);
        xParam.addChangeListener(updateDisplayOptionListener);
        // Only the isolate type gets a drive expression, and its dialog title is set later through
        // MyExecuteLater.
        if (getType() == SmithComponent.ISOLATE_Z) {
            driveExpression = new DriveExpression(this, DriveExpression.Type.originalISO);
            MyExecuteLater.later("ComponentZ_initialize", () -> setDialogTitle());
        }

        // A load cannot be removed and has black tagging, and the two named buttons have their X
        // flag cleared.
        if (isType(SmithComponent.LOAD)) {
            setRemovable(false);
            setSweeperLabel("L");
            setTagColor(Color.BLACK);
            findButton("showInPGain").setXFlag(false);
            findButton("showInSmith").setXFlag(false);
        }

        // Runs once all parameters exist, setting oldUsingFile, the button colors and the display
        // option for the initial state.
        makeConsistent();
        addDragTuneParameter(rParam);
        addDragTuneParameter(xParam);
        if (getSmithComponent().getType() == SmithComponent.ISOLATE_Z) fileSweeper.setListed(true);
        // The final label depends on the type; for a load it is the same "L" set above.
        switch(getType()) {
            case SmithComponent.ISOLATE_Z:setSweeperLabel("LG1");break;
            case SmithComponent.LOAD:setSweeperLabel("L");break;
            default: setSweeperLabel("R1");break;
        }
    }

    @Override
    public ParamList getDragTuneParameters() {
        // While file data supplies the value there is nothing to drag-tune. Isolate and load types
        // prefer the compiled list when it is non-empty and otherwise fall back to the base list.
        if(fileSweeper.amUsing())return emptyDragTuneParameters;
        if (isType(SmithComponent.ISOLATE_Z)) {
            ParamList rval = compiledDragTuneParameters;
            if (rval.size() != 0) return rval;
        } else if (isType(SmithComponent.LOAD)) {
            ParamList rval = compiledDragTuneParameters;
            if (rval.size() != 0) return rval;
        }
        return super.getDragTuneParameters();
    }


    /**
     * Generates the ABCD matrix for this element.
     */
    @Override
    public void generateABCD() {
        Complex imp = getValue();
        switch (getSmithComponent().getType()) {
            case SmithComponent.SERIES_Z:
            case SmithComponent.SHUNT_Z:
                // Series and shunt types take their matrix straight from sOrS.
                abcd = sOrS(imp);
                break;

            case SmithComponent.ISOLATE_Z:
                sOrS(imp);
                @SuppressWarnings("unused")
                Complex vDrive = driveExpression.computeVdrive(Complex.ZERO);
                // The isolate type's matrix is a shunt of Complex.TINY followed by the series
                // impedance.
                abcd = new ABCD().shunt(Complex.TINY);
                abcd = abcd.series(imp);
                break;
            case SmithComponent.LOAD:
                @SuppressWarnings("unused")
                ABCD iDrive = sOrS(imp);
                // A load's matrix is a single series element of the current value.
                abcd = new ABCD().series(getValue());
                break;
            default:
                break;

        }
    }

    @Override
    public void componentSpecificTrace() {
        Complex zOnRight = viOutToRight.getZ();
        if (isType(SmithComponent.LOAD)) {
            // The path entry has unit voltage and a current of 1/Z, where Z is taken from the VI
            // leaving to the right.
            itemPathTaken[itemPathIndex].add(new VI(Complex.ONE, zOnRight.inverse()));
        } else if (getSmithComponent().getType() == SmithComponent.ISOLATE_Z) {
            // The isolate type clears the path before adding its entry, so the entry is the only
            // one in the path.
            itemPathTaken[itemPathIndex].clear();
            itemPathTaken[itemPathIndex].add(new VI(Complex.ONE, zOnRight.inverse()));
        } else super.componentSpecificTrace();
    }

    @Override
    public VI propRight(VI in) {
        viInFromLeft = in;

        // Rebuilds abcd from the current value before the default branch applies it.
        generateABCD();
        switch (getType()) {
            case SmithComponent.ISOLATE_Z:
            case SmithComponent.LOAD:
                viInFromLeft = in;
                Complex imp = getValue();
                // A real part below 1e-200 in size is replaced by 1e-200, so 0+10j becomes
                // 1e-200+10j.
                if (Math.abs(imp.real()) < 1e-200) imp = new Complex(1e-200,imp.imag());//avoid divide by 0
                viOutToRight = new VI(Complex.ONE, imp.inverse());
                // The voltage is the square root of the resistance. For a real 50 Ω this gives
                // V≈7.07 and I=V/Z≈0.141, which is 1 W.
                Complex tmp = new Complex(imp.real()).sqrt();
                Complex volts=new Complex(tmp);

                viOutToRight = new VI(volts, volts.safeDiv(imp));
                // A load presents its output voltage on the left with zero current.
                if (isType(SmithComponent.LOAD)) viInFromLeft = new VI(viOutToRight.v, Complex.ZERO);
                return viOutToRight;
            default:
                viOutToRight = abcd.apply(viInFromLeft);
                return viOutToRight;
        }
    }

    @Override
    public VI propLeft(VI in) {
        switch(getType()) {
            case SmithComponent.ISOLATE_Z:
                viInFromRight = in;
                // The isolate type computes its left output from the drive expression and the
                // impedance seen on the left side, stored by propRight.
                VI tmp = ComponentGenerator.computeVIOutToLeftForReverse(driveExpression, viInFromLeft.getZ());
                viOutToLeft = tmp;
                return tmp;
            case SmithComponent.LOAD:
                viInFromRight = in;
                // A load passes the incoming VI through unchanged.
                viOutToLeft = viInFromRight;
                return viOutToLeft;
        }
        return super.propLeft(in);
    }

    @Override
    public VI propLeftInv(VI in) {
        // As in propLeft, the isolate output comes from the drive expression, a load passes its
        // input through, and other types defer to the base class.
        invInput = in;
        switch(getType()) {
        case SmithComponent.ISOLATE_Z:
                VI tmp=ComponentGenerator.computeVIOutToLeftForInverse(driveExpression);
                invOutput = tmp;
                return invOutput;
        case SmithComponent.LOAD:
                invOutput = in;
                return invOutput;
        }
        return super.propLeftInv(in);
    }

    /**
     * Computes the factor by which the voltage of {@code vi} must be scaled to match the drive voltage.
     *
     * @param vi the complex valued voltage and current at the element
     * @return the complex scale factor
     */
    public Complex scaleToDrive(VI vi) {
        Complex Zo = GBL.getOperatingZnaught();
        Complex Zl = vi.getZ();
        // The target voltage is a 2 V source behind Zo feeding Zl; with Zo=Zl=50 this gives Vo=1.
        Complex Vo = Complex.TWO.times(Zl).safeDiv(Zo.plus(Zl));
        Complex Za = getValue();

        // In SWR mode the target is the voltage across Zl when a source of 2·sqrt(Re Za) drives it
        // through Za. With Za=Zl=50 the source is 14.14 V and tmpV is 7.07 V, giving 1 W into 50
        // Ω.
        double v1watt = Math.sqrt(Za.real()) * 2; //V into matched in order to get 1 W in Za.
        Complex tmpV = Zl.safeDiv(Za.plus(Zl)).times(v1watt);
        if (GBL.theSquareChart.swrMode()) Vo = tmpV;
        Complex s = Vo.safeDiv(vi.v);
        return s;
    }

    @Override
    public Complex scaleToGeneratorVoltage(Complex scale) {
        if (!isType(SmithComponent.ISOLATE_Z)) return super.scaleToGeneratorVoltage(scale);
        // The right side is scaled by the incoming factor, and then the factor is replaced by the
        // drive voltage divided by the left voltage from propRight.
        viOutToRightScaled = viOutToRight.times(scale);
        elementVI = viOutToRightScaled;
        elementvi = viOutToRightScaled;

        scale = driveExpression.computeVdrive(viInFromLeft.getZ());
        scale = scale.safeDiv(viInFromLeft.v);

        viInFromLeftScaled = viInFromLeft.times(scale);
        return scale;
    }

    Complex scaleForLoadDrive(VI in) {
        Complex Vin = in.v;
        Complex Zin = in.getZ();
        Complex Zthev = GBL.getOperatingZnaught();
        Complex vDrive;
        // The drive voltage is chosen by a preference: the voltage for 1 W into Zin, a source
        // using the conjugate of this element's value, or by default a 2 V source behind the
        // operating reference impedance, as in scaleToDrive.
        if (PreferencesMenu.oneWattIntoLdotRevZ.has()) {
            vDrive = BuiltIns.vToGetPowerInto(Complex.ONE, Zin);
        } else if (PreferencesMenu.oneWattIntoLdotZStar.has()) {
            vDrive = BuiltIns.useZoWorker(getValue().conj(), Zin);
        } else {
            vDrive = Complex.TWO.times(Zin).safeDiv(Zthev.plus(Zin));
        }

        Complex s = vDrive.safeDiv(Vin);
        return s;
    }

    @Override
    public Complex scaleToLoadVoltage(Complex s) {
        if (isType(SmithComponent.LOAD)) {
            // A load's left output is scaled to zero, and only its right input uses the load-drive
            // factor.
            s = scaleForLoadDrive(viInFromRight);
            viOutToLeftScaled = VI.ZERO;
            viInFromRightScaled = viInFromRight.times(s);
            return s;
        } else if (getType() == SmithComponent.ISOLATE_Z) {
            // The left output is scaled by the incoming factor before s is replaced by the
            // load-drive factor.
            viOutToLeftScaled = viOutToLeft.times(s);
            s = scaleForLoadDrive(viInFromRight);
            viInFromRightScaled = viInFromRight.times(s);
            return s;
        } else {
            return super.scaleToLoadVoltage(s);
        }
    }

    @Override
    public void evalWithScaledVoltages() {
        // Re-evaluates the drive voltage from the left-side impedance once the voltages are
        // scaled.
        if (driveExpression != null) driveExpression.computeVdrive(viInFromLeft.getZ());
    }


    void setDialogTitle() {
        String name = getSweeperLabel();
        if (driveExpression != null) driveExpression.setDialogTitle(name);
    }

    public DriveExpression getDriveExpression() {
        return driveExpression;
    }

    static S myS = new S();

    @Override
    public void derivedMembers(Dictionary members) {
        Dictionary dflt = new Dictionary();
        // The base members go into a fresh dictionary first, so they can be edited before being
        // added to members.
        super.derivedMembers(dflt);
        if (isType(SmithComponent.ISOLATE_Z) || isType(SmithComponent.LOAD)) {
            // For isolate and load types, "p" is replaced by a copy of "P" under the name "p"; the
            // cast requires "P" to be stored as Memory.
            dflt.remove("p");
            Storage P = dflt.get("P");

            Memory p = Memory.clone((Memory) P);
            p.jamHashKey("p");
            dflt.add(p);
        }
        if (isType(SmithComponent.LOAD)) {
            // A load also drops its "Zin" member.
            dflt.remove("Zin");
        }
        members.add(dflt);
    }

    @Override
    public ClassStruct buildSymbolTable(Environment e) {
        // Only an isolate element with a drive expression delegates its symbol table; any other
        // element returns the environment's current class.
        if ((driveExpression != null) && isType(SmithComponent.ISOLATE_Z)) {
            return driveExpression.buildSymbolTable(e);
        } else {
            return e.getInClass();
        }
    }

    @Override
    public ClassStruct initializeClass(Environment e) {
        if ((driveExpression != null) && isType(SmithComponent.ISOLATE_Z)) {
            return driveExpression.initializeClass(e);
        } else {
            return e.getInClass();
        }
    }

    @Override
    public String viReport() {
        return viWorker(knownShunt());
    }

    @Override
    public boolean cloning(Complex v) {
        // Cloning applies only when no file is selected; otherwise r and x are left unchanged and
        // false is returned. For example, v=25+10j sets r=25 and x=10.
        if (!"<none>".equals(fParam.asText())) return false;
        rParam.update(v.real(), false);
        xParam.update(v.imag(), false);
        return true;
    }
}
