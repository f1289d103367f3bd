/*
 * Models a two-port transformer by building a netlist string for the model picked in the "Mdl"
 * parameter (coupled, simplified, auto or ideal) and compiling it with the interpreter. Parameter
 * callbacks keep Hl, Hr and N tied by N = sqrt(Hl/Hr), and makeConsistent turns the model text
 * into four flags that choose which parameters are shown. Building runs buildSymbolTable
 * (chooseSource, then doSyntax) and then initializeClass. After that, generateABCD and propRight
 * take the ABCD matrix from the compiled instance and fall back to a default ABCD before it
 * exists. computeImps refreshes Limp, Rimp, Mimp and autoRatio, which are used for the display
 * option and for sOrS.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import interp.ClassStruct;
import interp.Compilable;
import interp.Crack;
import interp.Environment;
import interp.InputStream;
import interp.Syntax;
import interp.Token;

import lists.SafeChangeListener;

import parameters.SCParamCallBack;

import params.SCParam;
import params.SCSimpleParam;
import params.SCTextParam;

import misaNex.ABCD;
import misaNex.VI;

import universe.Universe;

import utilities.S;
import utilities.WarningFrame;

/**
 * Transformer described by a netlist that is compiled for the chosen model
 * (coupled, simplified, auto or ideal).
 */
public class ComponentNewTransformer extends ComponentBase implements Compilable {
	
    /**
     * Left winding inductance, registered under the name Hl that the netlist sources use. Its
     * siblings are registered as Hr, k, N, Cw and Mdl.
     */
    SCParam LlParam;
	SCParam LrParam;
    SCParam kParam;
    SCParam tParam;
    SCParam cParam;  //interwinding cap
    SCTextParam mParam;
    
    
    @Override
    public void rotateUsingModel() {
    	// Rotating this component does not move anything; it presses the model parameter's button
    	// instead.
    	mParam.doButtonAction();
    }
    
    @Override
    public void setRotationGroup() {
		if (isType(SmithComponent.TRANSFORMER2)) {
			setRotationGroup(SmithComponent.TRANSFORMER2);
		} else {
			setRotationGroup(SmithComponent.TRANSFORMER);
		}
    }

    /**
     * Real part of sqrt(Limp)/sqrt(Rimp), refreshed by computeImps and shown as the display option
     * in auto mode.
     */
    double autoRatio = 1.0;
	
	ComponentBase self = this; //for inner class access
	
	//ideal model, N is turns ratio, built from s-parameters
	String getIdealString() {
		// The S-parameters follow from N. For N=2: vi = 4/5*2 = 1.6, s22 = 0.6, s11 = -0.6, vo =
		// 1.6/4*2 = 0.8, so s21 = s12 ≈ 0.8, and 0.6² + 0.8² = 1.
		String rval = "P1 w1 gnd;P2 w2 gnd;dcl vi = N^2/(N^2+1)*2;dcl s22 = vi-1;dcl s11 = -s22;dcl vo = vi/(N^2)*N;vo = vo*.99999999;dcl s21 = vo;dcl s12 = vo;dcl sprms = {s11,s21,s12,s22};sprm1 w2 gnd w1 gnd sprms;";
		return rval;
	}
	
	//coupled model: two inductors with coupling k and interwinding capacitance
	String getNormalString() {
		// Hl and Hr are inductors from w1 and w2 to ground with the preference Q, Cw joins the two
		// ports, and K0 couples the inductors by k.
		String rval = "dcl Q = GetPreferences().Transformer_Inductor_Q;P1 w1 gnd;P2 w2 gnd;C0 Cw w1 w2;L1 (Hl Q) w1 gnd;L2 (Hr Q) w2 gnd;K0 L1 L2 k;";
		return rval;
	}

	//simplified model, Hl follows from the turns ratio
	//N=sqrt(Hl/Hr) => Hl = Hr*N^2
	String getSimpleString() {
		// Hl is recomputed inside the netlist, so the Hl parameter is ignored. For example, Hr=1n
		// and N=3 give Hl=9n. k is used only for TRANSFORMER2; otherwise the coupling is fixed at
		// 1.
		String rval = "dcl Q = GetPreferences().Transformer_Inductor_Q;P1 w1 gnd;P2 w2 gnd;C0 Cw w1 w2;Hl = Hr*N^2;L1 (Hl Q) w1 gnd;L2 (Hr Q) w2 gnd;" +
				(isType(SmithComponent.TRANSFORMER2)? "K0 L1 L2 k;" : "K0 L1 L2 1;");
		return rval;
	}

	//auto transformer, switched or resistor model depending on preferences
	String getAutoString() {
		if (PreferencesMenu.useSwitchedAutoTransformer.has())
			return switchedGetAutoString();
		else 
			return resistorGetAutoString();
	}
	
	//switched auto transformer. Upr and Lwr are read-only results
	String switchedGetAutoString() {
		// The larger winding Lb is split into a tapped pair Lu over Ll, with Lu being the smaller
		// root. With k=1, Lu = (√Lb − √Ll)²; for Lb=4 and Ll=1 that gives Lu=1, and the coupled
		// total 1+1+2·√1 = 4 equals Lb. Lwr and Upr receive the sign of Hl, effUpr keeps Ltop at
		// least 1p, and down (Hl > Hr) sets switches SW1 and SW2, which place w1 and w2 across the
		// top and mid nodes.
		String rval = "P1 w1 gnd;P2 w2 gnd;" +
				"dcl Q = GetPreferences().Transformer_Inductor_Q;" +
				"SetReadOnly(Upr,1); " +  
				"SetReadOnly(Lwr,1);" +
				"C0 Cw w1 w2;" +
				"dcl down = (Hl > Hr);" +
				"dcl sign = Hl < 0 ? -1 : 1;" +
				"dcl left = Abs(Hl);" +
				"dcl right = Abs(Hr);" +
				"dcl Lb = Max(left,right);" +
				"dcl Ll = Min(left, right);" +
				"dcl radical = 2*k*Sqrt(Lb*Ll - Ll*Ll + k*k*Ll*Ll);" +
				"dcl Lu1 = Lb - Ll + 2*k*k*Ll - radical;" +
				"dcl Lu2 = Lb - Ll + 2*k*k*Ll + radical;" +
				"dcl Lu = Min(Lu1, Lu2);" +
				"Lwr := Ll*sign;" +
				"Upr := Lu*sign;" +
				"dcl effUpr = Max(Lu,1p)*sign;" + //keep the upper inductor from reaching zero
				"Ltop (effUpr Q) top mid;" +
				"Lbot (Lwr Q) mid gnd;" +
				"SW1 down w1 mid top;" +
				"SW2 down w2 top mid;" +
				"K1 Ltop Lbot k;" //coupling k in the inner loop
				;
		return rval;
	}
	
	//auto transformer using resistors to route the windings
	String resistorGetAutoString() {
		// Uses the same Lu/Ll split as the switched form, but routes the windings through
		// resistors of 1u or 1/1u. When Hl > Hr, R1 and R4 are small and R2 and R3 are large, so
		// w1 connects to top and w2 to mid. Otherwise the connections swap.
		String rval = "P1 w1 gnd;P2 w2 gnd;" +
				"dcl Q = GetPreferences().Transformer_Inductor_Q;" +
				"SetReadOnly(Upr,1); " +
				"SetReadOnly(Lwr,1);" +
				"C0 Cw w1 w2;" +
				"dcl Rup = (Hl > Hr) ? 1u : 1/1u;" +
				"dcl sign = Hl < 0 ? -1 : 1;" +
				"dcl left = Abs(Hl);" +
				"dcl right = Abs(Hr);" +
				"dcl Lb = Max(left,right);" +
				"dcl Ll = Min(left, right);" +
				"K0 L1 L2 k;" +
				"dcl radical = 2*k*Sqrt(Lb*Ll - Ll*Ll + k*k*Ll*Ll);" +
				"dcl Lu1 = Lb - Ll + 2*k*k*Ll - radical;" +
				"dcl Lu2 = Lb - Ll + 2*k*k*Ll + radical;" +
				"dcl Lu = Min(Lu1, Lu2);" +
				"Lwr := Ll*sign;" +
				"Upr := Lu*sign;" +
				"R1 Rup top w1;" +
				"R2 1/Rup top w2;" +
				"R3 1/Rup mid w1;" +
				"R4 Rup mid w2;" +
				"L2 (Upr Q) top mid;" +
				"L1 (Lwr Q) mid gnd;"
				;
		return rval;
	}

	/**
	 * Set by makeConsistent from the model text. If the text matches none of the names, all four
	 * are false and chooseSource falls through to the coupled netlist.
	 */
	boolean asCoupled=false, auto=false, simplified=false, ideal=false;
	
    class LlAction implements SCParamCallBack {
        public Object cb(SCSimpleParam who) {
        	// Recomputes N from the new Hl. For example, Hl=4n and Hr=1n give N=2. If Hr is 0, N
        	// becomes Infinity, or NaN when both are 0.
        	tParam.update(Math.sqrt(LlParam.asdouble(0.0)/LrParam.asdouble(0.0)), false);
            makeConsistent();
            return null;
        }  
    }
    class LrAction implements SCParamCallBack {
        public Object cb(SCSimpleParam who) {
        	//depending on the model, set the turns ratio or Hl
        	if (asCoupled || auto)
        		tParam.update(Math.sqrt(LlParam.asdouble(0.0)/LrParam.asdouble(0.0)), false);
        	else
        		LlParam.update(LrParam.asdouble(0.0)*tParam.asdouble(0.0)*tParam.asdouble(0.0), false);
            makeConsistent();
            return null;
        }  
    }
    
    /**
     * Auto mode shows autoRatio, replacing 0 with 1e-6 so the option stays nonzero, and ideal mode
     * shows π. Other models keep the 0 that makeConsistent sets first.
     */
    void updateDisplayOption() {
    	computeImps();
 		if (auto) {
 			if (autoRatio==0)  //for ratio = 0
 				setDisplayOption(1e-6);
 			else
 				setDisplayOption(autoRatio);
 		}
 		else if (ideal)
 			setDisplayOption(Math.PI);
    }
    
    @Override
    public void makeConsistent() {
        // Matches the model text case-insensitively, so at most one flag is true.
        asCoupled = mParam.getFieldText().equalsIgnoreCase("coupled");
        simplified = mParam.getFieldText().equalsIgnoreCase("simplified");
        auto = mParam.getFieldText().equalsIgnoreCase("auto");
        ideal = mParam.getFieldText().equalsIgnoreCase("ideal");
        
    	computeImps();
 		setDisplayOption(0);
        updateDisplayOption();
 	    
        LrParam.setVisible(true);
        mParam.setVisible(true);
        // TRANSFORMER2 shows k in every model except ideal. The other type shows k only for
        // coupled and auto, where computeImps actually uses it.
        if (isType(SmithComponent.TRANSFORMER2))
        	kParam.setVisible(!ideal);
        else
        	kParam.setVisible(asCoupled | auto);
        
        // Hl can be edited only where it is independent. N is hidden in coupled and auto because
        // LlAction and LrAction derive it there.
        LlParam.setVisible(asCoupled | auto);
        LrParam.setVisible(!ideal);
        cParam.setVisible(!ideal);
        tParam.setVisible(!asCoupled && !auto);
        
 		// The null check covers calls made before the parameter list exists.
 		if (theParamList != null)
 			theParamList.layOut();
    }
    
    class AsCoupledAction implements SCParamCallBack {
        /**
         * The netlist source depends on the model, so changing the model queues a rebuild and a
         * chart update.
         */
        public Object cb(SCSimpleParam who) {
            makeConsistent();
            Universe.queueBuild("Transformer.coupleAction");
            GBL.updateChart("ComponentNewTransformer coupledAction");
            return null;
        }
    }
    
    //turns ratio changed: derive Hl from Hr
    class TurnsAction implements SCParamCallBack {
        public Object cb(SCSimpleParam who) {
        	// For example, Hr=5n and N=2 give Hl=20n. This callback does not call makeConsistent.
        	LlParam.update(LrParam.asdouble(0.0)*tParam.asdouble(0.0)*tParam.asdouble(0.0), false);
            return null;
        }
    }

    class KAction implements SCParamCallBack {
        public Object cb(SCSimpleParam who) {
            makeConsistent();
            return null;
        }
    }
	
    
    /**
     * Re-runs updateDisplayOption whenever Hl or Hr changes. It is attached to both parameters in
     * the constructor.
     */
    SafeChangeListener updateDisplayOptionListener = 
		new SafeChangeListener(e -> updateDisplayOption());

    /**
     * Inductive impedances of Hl and Hr from SCMath.indImpedance. Mimp is sqrt(Limp)·sqrt(Rimp)·k.
     */
    Complex Limp;
    Complex Rimp;
    Complex Mimp;
    
    
	public ComponentNewTransformer (SmithComponent sc) {
		super(sc);
		
		//default inductances give a reactance of 10*Z0 at the operating frequency, ratio 1:1
		double indL = 10.0*GBL.getOperatingZnaught().real()/GBL.getOpOmega();
		double indR = 10.0*GBL.getOperatingZnaught().real()/GBL.getOpOmega();

		// Both defaults are equal, so the starting ratio is 1.
		double ratio = Math.sqrt((indL)/(indR));

        //button for choosing the model
        mParam = theParamList.addTextParam("coupled", "Mdl", new AsCoupledAction(), 4); //in 4 characters
        mParam.addOption("coupled");
        mParam.addOption("simplified");
        mParam.addOption("auto");
        mParam.addOption("ideal");

		// Hr is drag-tunable, and its changes feed updateDisplayOption through the listener.
		LrParam = addComputedSweepParam(indR, "Hr", new LrAction());
		LrParam.addChangeListener(updateDisplayOptionListener);
		LrParam.setTuneType(2);

		tParam = addParam(ratio, "N", new TurnsAction());

        LlParam = addComputedSweepParam(indL, "Hl", new LlAction());
        LlParam.addChangeListener(updateDisplayOptionListener);

		// k defaults to 1 and Cw to 0. Cw is also accepted under the name C.
		kParam = addComputedSweepParam(Complex.ONE, "k", new KAction());

		cParam = addComputedSweepParam(Complex.ZERO, "Cw", null);
		cParam.addLegacyName("C");
		
		// Runs only after every parameter has been created, because it reads all of them.
		makeConsistent();
        
		//drag tuning adjusts Hr
		addDragTuneParameter(LrParam);
		setSweeperLabel("?");
	}
	

	public void computeImps() {
		double kValue = kParam.asdouble(0.0);
		// Outside the coupled and auto models k is treated as 1, matching the netlists, which
		// ignore or fix k.
		if (!asCoupled && !auto)
			kValue = 1;
		
		Limp = new Complex(LlParam.asdouble(0.0));
        Limp = SCMath.indImpedance(Limp, 0, 0);
        Rimp = new Complex(LrParam.asdouble(0.0));
        Rimp = SCMath.indImpedance(Rimp, 0, 0);
        autoRatio = Limp.sqrt().safeDiv(Rimp.sqrt()).real();
        
        Mimp = Limp.sqrt().times(Rimp.sqrt()).times(kValue);
	}
	
	
	double zero = 0;
	
	/**
	 * symbolsClass comes from doSyntax and runnableClass from initializing it. Both are null until
	 * a build succeeds.
	 */
	ClassStruct symbolsClass;
	ClassStruct runnableClass;
	
	@Override
	public void generateABCD () {
		abcd = new ABCD();  //default until the class is initialized
		
		// propRight stores viInFromLeft before calling this, so the compiled ABCD is used only
		// once a signal has arrived.
		if (runnableClass != null && viInFromLeft != null) {
			abcd = runnableClass.generateABCD();
		}
	}

	
	@Override
	public Complex scaleToGeneratorVoltage (Complex scale) {
        super.scaleToGeneratorVoltage(scale);
        
        // Passes the scaled port voltages into the compiled instance.
        if (runnableClass != null)
        	runnableClass.applyV(this.viInFromLeftScaled.v, this.viOutToRightScaled.v);
        return scale;
	}

	
	@Override
	public VI propRight (VI in) {
        // Must be set before generateABCD, which checks it.
        viInFromLeft = in;
        
        generateABCD();
        
        viOutToRight = abcd.apply(viInFromLeft);

        return viOutToRight;
	}
	
	@Override
	public void componentSpecificTrace() {
		Complex zOnLeft = viInFromLeft.getZ();
		Complex zOnRight = viOutToRight.getZ();
		
		// Traces the chart path between the left and right impedances as a parallel element.
		SCMath.traceParallel(
				itemPathTaken[itemPathIndex], 
				zOnLeft, 
				zOnRight,
				this);		
	}	
	
	//picks the netlist for the selected model
	public String chooseSource() {
		String rval = null;
		
		// Refreshes Limp and Rimp so that sOrS receives current values. sOrS gets Limp in auto
		// mode and Rimp otherwise.
		computeImps();
		
		if (auto) {
			rval = getAutoString();
			sOrS(Limp);
		}
		else if (simplified) {
			rval = getSimpleString();
			sOrS(Rimp);
		} else if (ideal) {
			rval = getIdealString();
			sOrS(Rimp);
		} else {  //coupled aka normal
			rval = getNormalString();
			sOrS(Rimp);
		}
		
		// The product is −1 only when exactly one of Hl and Hr is negative. For Hl=-2 and Hr=3 it
		// is −1·1, which raises the warning and substitutes a netlist with a 0-valued R0 between
		// the ports. A zero value gives a product of 0 and no warning.
		boolean error = Math.signum(LlParam.asdouble(0.0))*Math.signum(LrParam.asdouble(0.0)) == -1;
		WarningFrame.addWarn("Transformer "+getSweeperLabel(), error, "signs of Ll and Lr should agree");
		
		//placeholder model used when the signs disagree
		if (error)
			rval = "P1 w1 gnd;\nP2 w2 gnd;\nR0 0 w1 w2;\n";
		
		return rval;
	}
	
	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		// Clears both structs so that a failed doSyntax, which returns null, leaves no stale
		// compiled class behind.
		runnableClass = null;
		symbolsClass = null;
		symbolsClass = doSyntax(e);
		return symbolsClass;
	}
	
	@Override
	public ClassStruct initializeClass(Environment e) {
		runnableClass = null;
		// Depends on buildSymbolTable having run first; otherwise runnableClass stays null.
		if (symbolsClass != null)
			runnableClass = symbolsClass.initialize();
		
		return runnableClass;
	}
	
	void finished(Object val) {
	}
	
	static final S myS = new S();
	String[] keywords = {};
	
	public ClassStruct doSyntax(Environment e) {
		final String source = chooseSource();
		final Syntax syntax = new Syntax(e);
		final String name = getName();
		// Compiles the chosen source under the component's name, with no extra keywords. Tokenizer
		// errors are routed to error().
		Object rslt = syntax.buildSymbolTable(
				32768L, 
				e, keywords, name, 
				new InputStream (
						source, 
						(t,m)->error(t,m)
						));
		// A Crack result means the compile failed: its errors are reported and no symbol table is
		// returned. Any other non-ClassStruct result also yields null.
		if (rslt instanceof Crack) {
			((Crack)rslt).reportErrors();
			return null;
		} else if (rslt instanceof ClassStruct) {
			return (ClassStruct)rslt;
		}
		return null;
	}
	
	void error(Token t, String m) {
		// Adds a warning labelled with the component's sweeper label, giving the token and
		// message.
		WarningFrame.addWarn("Error in Transformer "+getSweeperLabel(),
				""+t+":"+m);		
	}

	@Override
	public String viReport() {
		return viWorker(true);
	}
	

}
