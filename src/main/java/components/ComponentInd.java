/*
 * Models an inductor that can be placed in series or shunt: its impedance is built from
 * inductance, Q and an optional "@MHz" frequency, turned into an ABCD matrix, and applied to the
 * incoming VI.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import params.SCParam;

import misaNex.VI;

import utilities.S;

public class ComponentInd extends ComponentBase
{
    SCParam hParam;
    SCParam qParam;
    SCParam fParam;

    @Override
    public void setRotationGroup()
    {
        setRotationGroup(SmithComponent.SHUNT_IND, SmithComponent.SERIES_IND);
    }
    
    public Complex doRight2Left(Complex c)
    {
        return c;
    }
    
    public ComponentInd(SmithComponent sc)
    {
        super(sc);
        // Default inductance is Zo/omega, so its reactance equals the real part of Zo at the
        // operating frequency; 50 ohms gives reactance 50.
        hParam = addComputedSweepParam(GBL.getOperatingZnaught().real()/GBL.getOpOmega(), "H", null);
        hParam.addLegacyName("Hn");
        hParam.setTuneType(2);
        qParam = addParam(GBL.thePreferencesMenu.initialInductorQ.getVal(), "Q", null);
        fParam = addParam(Complex.ZERO, "@MHz", null);
        
        addDragTuneParameter(hParam);
        setSweeperLabel("L1");
    }
    
    final static S myS = new S();

    @Override
    public void generateABCD()
    {
        // A zero "@MHz" or Q is passed to indImpedance as given.
        Complex imp = SCMath.indImpedance(hParam.ascomplex(0.0), fParam.asdouble(0.0), qParam.asdouble(0.0));
        abcd = sOrS(imp);
    }

    @Override
    public VI propRight(VI in)
    {
        viInFromLeft = in;
        // The matrix is rebuilt on each pass so changed parameters take effect before it is
        // applied.
        generateABCD();
        viOutToRight = abcd.apply(viInFromLeft);
        return viOutToRight;
    }
    
    @Override
    public String viReport()
    {
        return viWorker(knownShunt());
    }

}
