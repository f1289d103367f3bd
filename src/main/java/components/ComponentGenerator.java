/*
 * Models the signal generator at the end of a Smith-chart circuit: it owns the operating-frequency
 * sweep parameter, the reference impedance Zo, and two helper expressions (drive and plot) that it
 * forwards feature, consistency, symbol-table, sweep-path and deletion calls to. During a solve,
 * propRight records the incoming VI, propLeft or propLeftInv then derive the generator's outgoing
 * VI from the drive expression, and scaleToGeneratorVoltage rescales the stored VIs to the driven
 * voltage. tracePath reads the recorded impedance to show gamma, SWR and runtime in the labels.
 * The scripting hooks build and initialise the drive class first and the plot class only after it.
 */
package components;

import Units.Ohms;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import analyze.Driver;

import interp.ClassStruct;
import interp.Compilable;
import interp.Dictionary;
import interp.Environment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.event.ChangeListener;

import parameters.SCParamCallBack;

import params.SCMultiParam;
import params.SCSimpleParam;
import params.SCSweepParam;

import misaNex.ABCD;
import misaNex.VI;

import utilities.MyExecuteLater;
import utilities.S;

public class ComponentGenerator extends ComponentBase implements Compilable
{
    public static Complex[] harmonicWeights = {Complex.ZERO, Complex.ONE};
    public SCMultiParam newFParam;
    public SCSimpleParam zParam;
    
    DriveExpression driveExpression;
    PlotExpression2 plotExpression;

    @Override
    public void setRotationGroup()
    {
        // not rotatable
    }

    @Override
    public void featuresChanged()
    {
        driveExpression.featuresChanged();
        plotExpression.featuresChanged();
        super.featuresChanged();
    }

    public SCMultiParam getMHzParam()
    {
        return newFParam;
    }
    
    public double getOperatingMHz()
    {
        // The default passed to asdouble also serves as a sentinel: when it comes back, a trace is
        // printed and the read repeated, but the sentinel is still what is returned.
        double rval = newFParam.asdouble(3.141592653589793);
        if (rval == 3.141592653589793)
        {
            S.p("now here");
            newFParam.asdouble(3.141592653589793);
        }
        return rval;
    }
    
    @Override
    public void makeConsistent()
    {
        if (driveExpression != null)
        {
            driveExpression.makeConsistent();
        }
    }
    
    public Ohms getOperatingZnaught()
    {
        return new Ohms(zParam.ascomplex(51.0));
    }
    
    public Complex getSWRandGammaReference()
    {
        // A zero "Zswr" parameter means unset, so the SWR and gamma reference falls back to the
        // operating Zo.
        Ohms val = new Ohms(getParamValue("Zswr", Complex.ZERO));
        if (val.isZero())
        {
            val = getOperatingZnaught();
        }
        return val;
    }
    
    public Complex getSmithCenterImpedance()
    {
        // Zero "Zcen" likewise falls back to Zo, so the chart is centred on Zo unless a centre is
        // given.
        Complex Zcen = getParamValue("Zcen", Complex.ZERO);
        if (Zcen.isZero())
        {
            Zcen = getOperatingZnaught();
        }
        return Zcen;
    }
    
    public void setOperatingMHz(double mHz)
    {
        newFParam.update(mHz, false);
    }
    
    public Complex doRight2Left(Complex c)
    {
        return c;
    }
    
    SCParamCallBack fUpdated = new SCParamCallBack()
    {
        @Override
        public Object cb(SCSimpleParam who)
        {
            return null;
        }
    };

    public ComponentGenerator()
    {
        super(new SmithComponent(SmithComponent.GENERATOR));
        // Frequency defaults to "10" MHz; the listener is attached right away so every change
        // reaches the transmission lines.
        newFParam = addMultiSweepParam("10", "MHz", fUpdated);
        newFParam.setWatchAllChanges(fParamListener);
        zParam = addComputedSweepParam(50.0, "Zo", null);
        driveExpression = new DriveExpression(this, DriveExpression.Type.forG);
        plotExpression = new PlotExpression2(this);
        plotExpression.setPlottingAllowed(true);
        setRemovable(false);
        setSweeperLabel("G");
        findButton("showInSWR").setXFlag(false);
        findButton("showInSmith").setXFlag(false);
        
        pwrButton.setVisible(false);
        viButton.setVisible(false);

        // The sweep is configured active with a 1 to 30 range, then activate() clears the active
        // flag and marks it listed, so the range is preset but not swept at start.
        newFParam.sweepParam.setActiveFlag(true);
        newFParam.sweepParam.setFrom(1.0);
        newFParam.sweepParam.setTo(30.0);
        activate();
        
        // Titles are set later because they read the sweeper label and the expressions built
        // above; deferral lets construction finish first.
        MyExecuteLater.later("ComponentGenerator_initialize", () ->
        {
            setDialogTitles();
        });
    }

    public Complex[] getFrequencyArray()
    {
        return newFParam.getComplexArray();
    }

    public void activate()
    {
        // Leaves the frequency sweep listed but not active.
        newFParam.sweepParam.setActiveFlag(false);
        newFParam.sweepParam.setListed(true);
    }

    public void tuneMHz(double mHz)
    {
        newFParam.setTune((new Complex(mHz)).fullPrecisionString());
    }

    public SCSweepParam getFrequencySweepParam()
    {
        return newFParam.sweepParam;
    }

    @Override
    public void generateABCD()
    {
        // Uses the global operating Zo, not this instance's zParam, as the shunt element.
        abcd = new ABCD().shunt(GBL.getOperatingZnaught());
    }

    @Override
    public void tracePath()
    {
        // Resets this item's path before adding one point: unit voltage with current 1/Z, i.e. the
        // admittance of the load impedance seen looking left.
        itemPathTaken[itemPathIndex].clear();
        // viInFromLeft is set by propRight, so this must run after a propagation pass.
        Complex zLookingLeft = viInFromLeft.getZ();
        itemPathTaken[itemPathIndex].add(new VI(Complex.ONE, zLookingLeft.inverse()));
        Complex gamma = SCMath.gamma(zLookingLeft, getSmithCenterImpedance());
        gamma = SCMath.gamma(zLookingLeft, getSWRandGammaReference());
        String gammaString = " = " + SCMath.complexToMagAngle(gamma);
        // Below 1e-6 magnitude the angle is meaningless, so only "~= 0" is shown.
        if (gamma.magnitude() < 1.0e-6)
        {
            gammaString = " ~= 0";
        }
        gammaString = "\u0393" + gammaString;
        jxLabel.setValue(gammaString);
        // SWR uses the same reference as the gamma label, so the two readouts agree.
        double swr = SCMath.swrGivenGamma(SCMath.gamma(zLookingLeft, getSWRandGammaReference()));
        rLabel.setValue("SWR = " + SCMath.doubleToEng(swr));
        // Runtime is measured from Driver.startTime in whole milliseconds, shown in seconds: 2500
        // ms reads as 2.5.
        long now = System.currentTimeMillis();
        long elapsed = now - Driver.startTime;
        double seconds = elapsed / 1000d;
        auxLabel3.setValue("runtime:" + SCMath.doubleToEng(seconds));
        auxLabel3.setVisible(true);

    }

    @Override
    public VI propRight(VI in)
    {
        // Both the outgoing and incoming VI are set to copies of the input, which is what later
        // steps read as the load looking left.
        viOutToRight = new VI(in);
        viInFromLeft = new VI(in);
        return new VI(Double.NEGATIVE_INFINITY, 0.0);
    }

    public static VI computeVIOutToLeftForReverse(DriveExpression driveExpression, Complex load)
    {
        VI rval;
        Complex Zrx = GBL.theGenerator.getParamValue("Zrx", Complex.ZERO);
        if (!Zrx.equals(Complex.ZERO))
        {
            Complex computedV = Complex.ONE;
            rval = new VI(computedV, computedV.safeDiv(Zrx));
        }
        else
        {
            // Voltage delivered into the actual load, and from it the load current.
            Complex computedV = driveExpression.computeVdrive(load);
            Complex currentIntoLoad = computedV.safeDiv(load);        
            // Probing the drive with 1e20 ohms approximates an open circuit, so the result serves
            // as the Thevenin voltage.
            Complex Vthev = driveExpression.computeVdrive(new Complex(1E20));
            Complex R = new Complex(1.0e-20, 0);
            // Probing with 1e-20 ohms approximates a short; dividing by that resistance yields
            // short-circuit current.
            Complex tmp = driveExpression.computeVdrive(R);
            Complex current = tmp.safeDiv(R);
            // Zthev = Voc / Isc; for instance an open-circuit 10 V and a short current of 0.2 A
            // give 50 ohms.
            Complex Zthev = Vthev.safeDiv(current);
            // A real Thevenin voltage above 100000 is treated as having no usable source
            // impedance, and the conjugate of the load is used in its place.
            if (Vthev.real() > 100000)
            {
                Zthev = load.conj();
            }

            if (computedV.isZero())
            {
                // generators are assumed to only act as loads when
                // they are driving nothing.
                rval = new VI(Complex.ZERO, current);
            }
            else if (Complex.essentiallyEquals(current.magnitude(), currentIntoLoad.magnitude()))
            {
                // Equal current magnitudes into a short and into the load mean the drive behaves
                // as a current source, so V is inflated by 1e8 to stand for the voltage that would
                // force that current.
                rval = new VI(currentIntoLoad.times(1.0e8), currentIntoLoad); // approach  E/Rload max current - a current source...
            }
            else
            {
                // Ordinary case: the driven voltage with current through the derived Thevenin
                // impedance.
                rval = new VI(computedV, computedV.safeDiv(Zthev));
            }
        }
        return rval;
    }
    static S myS = new S();

    @Override
    public VI propLeft(VI in)
    {
        // Nothing lies to the right of the generator, so its input from the right is fixed at an
        // infinite voltage with zero current.
        viInFromRight = new VI(Double.POSITIVE_INFINITY, 0.0);

        // The load seen looking left comes from the VI recorded by propRight, so propRight must
        // have run first.
        VI tmp = computeVIOutToLeftForReverse(driveExpression, viInFromLeft.getZ());
        viOutToLeft = tmp;
        return viOutToLeft;
    }

    @Override
    public VI propLeftInv(VI in)
    {
        // The incoming VI is kept only for later reads; the result depends solely on the drive and
        // Zgen.
        invInput = in;
        VI tmp = computeVIOutToLeftForInverse(driveExpression);
        return tmp;
    }

    static public Complex getZgen()
    {
        // A zero "Zgen" parameter on the global generator means unset, so the global operating Zo
        // is used instead.
        Complex Zo = GBL.getOperatingZnaught();
        Complex imp = (GBL.theGenerator.getParamValue("Zgen", Complex.ZERO));
        if (imp.isZero())
        {
            imp = Zo;
        }
        return imp;
    }

    public static VI computeVIOutToLeftForInverse(DriveExpression driveExpression)
    {
        Complex load = getZgen();
        // For the inverse direction the load is the generator impedance itself; the current is
        // V/Zgen.
        Complex computedV = driveExpression.computeVdrive(load);
        VI rval = new VI(computedV, computedV.safeDiv(load));
        return rval;
    }

    @Override
    public Complex scaleToGeneratorVoltage(Complex unused)
    {
        // Scale = driven voltage into the recorded load divided by the unscaled output voltage;
        // drive 10 V over an unscaled 2 V gives 5.
        Complex fromLeft = viInFromLeft.getZ();
        Complex scale = driveExpression.computeVdrive(fromLeft);
        scale = scale.safeDiv(viOutToRight.v);
        
        viOutToRightScaled = viOutToRight.times(scale);
        // All scaled fields refer to one scaled VI object, not separate copies.
        viInFromLeftScaled = viOutToRightScaled;
        elementVI = viOutToRightScaled;
        elementvi = elementVI;
        return scale;
    }

    public Complex scaleToLoadVoltage(Complex scale, Complex invScale)
    {
        viInFromRightScaled = viOutToLeft.times(scale);
        return scale;
    }

    @Override
    public void evalWithScaledVoltages()
    {
        // The returned voltage is discarded; the call is made only for its effect on the drive
        // expression.
        driveExpression.computeVdrive(viInFromLeft.getZ());
    }

    public void evalWaveDirectives()
    {
        plotExpression.evalWaveDirectives();
    }

    public void evalForPlotData()
    {
        // Guards against plotting before a propagation pass has set viInFromLeft.
        if (plotExpression != null && viInFromLeft != null)
        {
            plotExpression.evalForPlot(viInFromLeft.getZ());
        }
    }

    @Override
    public void addToSweepPaths()
    {
        super.addToSweepPaths();
        plotExpression.addToSweepPaths();
    }

    @Override
    public void clearSweepPaths()
    {
        super.clearSweepPaths();
        plotExpression.clearSweepPaths();
    }

    @Override
    public void whenDeleted()
    {
        plotExpression.whenDeleted();
        driveExpression.whenDeleted();
    }

    void setDialogTitles()
    {
        String name = getSweeperLabel();
        if (driveExpression != null)
        {
            driveExpression.setDialogTitle(name);
        }
        if (plotExpression != null)
        {
            plotExpression.setDialogTitle(name);
        }
    }

    public DriveExpression getDriveExpression()
    {
        return driveExpression;
    }

    public Complex executeClone(Complex eye)
    {
        return driveExpression.executeClone(eye);
    }

    @Override
    public ClassStruct buildSymbolTable(Environment e)
    {
        // The plot class is built inside an environment rooted at the drive class with "Plt"
        // pushed; if the drive fails, the plot is not attempted and null is returned.
        ClassStruct drive = driveExpression.buildSymbolTable(e);
        ClassStruct plot = null;
        if (drive != null)
        {
            Environment env = new Environment(drive);
            env.pushClass("Plt");
            plot = plotExpression.buildSymbolTable(env);
        }
        // Only a success of both yields the drive class.
        return plot != null && drive != null ? drive : null;
    }

    public Object setAuxLabel(int n, String s)
    {
        // Slots 0 and 1 take the place of the SWR and gamma labels respectively by hiding them;
        // slots 2 and 3 show alongside; any other index returns null.
        if (n == 0)
        {
            auxLabel0.setValue(s);
            auxLabel0.setVisible(true);
            rLabel.setVisible(false);
        }
        else if (n == 1)
        {
            auxLabel1.setValue(s);
            auxLabel1.setVisible(true);
            jxLabel.setVisible(false);
        }
        else if (n == 2)
        {
            auxLabel2.setValue(s);
            auxLabel2.setVisible(true);
        }
        else if (n ==3 )
        {
            auxLabel3.setValue(s);
            auxLabel3.setVisible(true);         
        }
        else
        {
            return (null);
        }
        return s;
    }
    
    @Override
    public ClassStruct initializeClass(Environment e)
    {
        // Restores the default label layout that setAuxLabel may have changed before a script run.
        rLabel.setVisible(true);
        jxLabel.setVisible(true);
        auxLabel0.setVisible(false);
        auxLabel1.setVisible(false);
        auxLabel2.setVisible(false);
        auxLabel3.setVisible(false);

        ClassStruct drive = driveExpression.initializeClass(e);
        ClassStruct plot = null;
        if (drive != null)
        {
            plot = plotExpression.initializeClass(null);
        }
        return plot != null && drive != null ? drive : null;
    }

    @Override
    public String viReport()
    {
        return null;
    }

    String[] keepMembers =
    {
        "LOC", "Zin", "v", "V", "I", "P", "swr", "gamma", "color"
    };

    @Override
    public void derivedMembers(Dictionary members)
    {
        // Base members are gathered into a fresh dictionary, then added to members together with
        // keepMembers, the names this component exposes.
        Dictionary base = new Dictionary();
        super.derivedMembers(base);
        members.add(base, keepMembers);
    }

    public double[][] getFolds()
    {
        return plotExpression.getFolds();
    }
    
    static ArrayList <WeakReference <ChangeListener>> MHzListeners = new ArrayList<>();
    
    // this is triggered when a global frequency change occurs
    
    ChangeListener fParamListener = (e) ->
    {
        // Each transmission line in display order recomputes its electrical angle, since that
        // depends on the operating frequency.
        for (ComponentBase cb : GBL.theCircuitMenu.getDisplayOrder())
        {
            if (cb instanceof ComponentTLine)
            {
                ((ComponentTLine) cb).updateAngle(null);
            }            
        }
    };
}
