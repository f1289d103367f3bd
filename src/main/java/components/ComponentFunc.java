/*
 * Implements a block whose behaviour comes from a user program held in an SCProgParam, as either
 * an F block or a daemon (D block). buildSymbolTable compiles the source and clears the runnable
 * form. initializeClass then produces runnableStruct, and a source change drops both. An F block
 * is characterised by running its program with short, open and 50 Ω loads and solving those
 * responses into S-parameters, then an ABCD matrix. A D block always uses an identity matrix and
 * exposes only a fixed subset of members.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import analyze.AnalyzeEnv;

import interp.BuiltIns;
import interp.ClassStruct;
import interp.Compilable;
import interp.Dictionary;
import interp.Environment;
import interp.EvalPhase;
import interp.ICode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import linearAlgebra.ComplexMatrices;
import linearAlgebra.MatricesException;

import lists.ParamList;

import params.SCProgParam;

import misaNex.ABCD;
import misaNex.SPRM;
import misaNex.VI;

import universe.Universe;

import utilities.S;
import utilities.StringUtils;
import utilities.WarningFrame;

public class ComponentFunc extends ComponentBase implements Compilable {
	@Override
	public void setRotationGroup() {}
	SCProgParam eParam ;
	ClassStruct runnableStruct ; 
	ClassStruct symbolsStruct ; 
	@Override
	public void makeConsistent() {
		// Only daemons track the display option: 1 when a prefix daemon, else 0. A repaint happens
		// only on a change.
		if (!isDaemon()) return ; 
		double newOption = amPrefixDaemon() ? 1 : 0 ;
		if (newOption == getDisplayOption()) return ; // nothing to do.
		setDisplayOption(newOption) ; //  update this now.
		GBL.paintThis(this) ;
	}

	@Override
	public void setSweeperLabel(String name) {
		eParam.setTitle(name) ;
		super.setSweeperLabel(name);
	}
	@Override
	public ParamList getDragTuneParameters() {
		return compiledDragTuneParameters ;
	}
	public Complex doRight2Left(Complex c) {
		return c ;
	}
	String fBlockDefault = 
"""
//name
Zin
""" ;

	String dBlockDefault = 
"""
//name
""" ;

	public ComponentFunc(SmithComponent sc) {
		super(sc) ;
		String src = isDaemon() ? dBlockDefault : fBlockDefault ;
		long whatsOK = isDaemon() ? 131072L : 65536L ;
		eParam = new SCProgParam(
				whatsOK,
				theParamList,
				new String[0],
				src,
                "equ",
                new String[0]
				) ;
		eParam.init(GBL.theFrame, this, e -> changed(e)) ;
		theParamList.addParam(eParam) ;
		if (isDaemon()) {
			setSweeperLabel("D1") ;
			theParamList.setGrid(new Dimension(1,PreferencesMenu.getNumElementParams()+4)) ;
		} else {
			setSweeperLabel("F1") ;			
		}
	}
	void changed(ActionEvent e) {
		String cmd = e.getActionCommand() ;
		// Dropping both structures makes evalWithI and computeABCD fall back to pass-through until
		// the next build. Every action, including a source change, queues a rebuild and a chart
		// update.
		if (cmd.equals("sourceChanged")) {
			// This would make all of the structures untrusted.
			runnableStruct = null ;
			symbolsStruct = null ;
		}
		Universe.queueBuild(getSweeperLabel() + " Program:" + e.getActionCommand()) ;
		GBL.updateChart("Component F:" + getSweeperLabel()) ;
	}
	// Runs the program with Zin set to I.
	Complex evalWithI(Complex I) {
		// With no runnable program the impedance passes through unchanged.
		if (runnableStruct == null) return I ; // A short cut and a guard..
		Complex rval = BuiltIns.executeFinalsWithZinSet(runnableStruct,I) ;
		return rval ;
	}
	Complex gma(Complex v) {
		// Reflection coefficient of v relative to 50 Ω.
		return SCMath.gamma(v,Complex.FIFTY) ;
	}
	Complex zLoad = new Complex(50.0,-40.0) ;
	public ABCD computeABCD() {
		ABCD abcd = new ABCD() ;
		// An uncompiled program yields an identity matrix without normalisation or negate/reverse
		// processing.
		if (runnableStruct == null) return new ABCD() ; // The code has not yet been compiled properly.
		if (!isDaemon()) {
			EvalPhase oldEvalPhase = AnalyzeEnv.getEvalPhase() ;
			try {
				// 1e10 Ω stands in for an open. The three responses are the measured reflections
				// for the short, open and load standards.
				Complex zShorted = evalWithI(Complex.ZERO) ;
				Complex zOpen = evalWithI(new Complex(1e10,0.0)) ;
				Complex zOf50 = evalWithI(Complex.FIFTY) ;

				boolean bad  = zShorted.isNaN() || zOpen.isNaN() || zOf50.isNaN() ;
				WarningFrame.addWarn("Fblock delivers bad impedance:" + getSweeperLabel(),
						bad,
						"F(0):" + zShorted + " f(1T):" + zOpen +  " f(50):" + zOf50) ;
				SPRM sp ; 
				// When short and open map to the same impedance, the output ignores the load. The
				// block is then modelled as a reflection s11 with near-zero transmission of 1e-15,
				// rather than solving a singular system.
				if (zShorted.essentiallyEquals(zOpen)) {
					Complex s11 = gma(zShorted) ;
					Complex thru = new Complex(1e-15) ;
					sp = new SPRM(s11,thru,thru,s11, Complex.FIFTY) ;
				} else {
					sp = SOL2SPRM(Complex.MONE,Complex.ONE,Complex.ZERO,gma(zShorted),gma(zOpen),gma(zOf50)) ;
				}

				// If the matrix solve fails, abcd stays the identity created above, and the
				// finally block still restores the eval phase.
				abcd = sp.abcd().newReverse() ;
			} catch (MatricesException me) {
				PreferencesMenu.printStackTrace(me) ;
			} finally {
				AnalyzeEnv.setEvalPhase(oldEvalPhase) ;
			}
		}
		abcd = abcd.normalize() ;
		abcd = processNegateReverse(abcd) ;
		return abcd ;
	}

	static S myS = new S() ;

	@Override
	public void whenDeleted() {
		eParam.dispose();
	}

	@Override
	public void generateABCD() {
		// Retries an initialisation that failed earlier, using its saved environment. Because
		// initializeClass rethrows, a repeated failure propagates out of here.
		if (environmentWhenInitFailed != null) initializeClass(environmentWhenInitFailed) ;
		// a D-block is a world unto itself. It contains no S11 or S21 or such,
		// so it gets an identity here.
		if (isDaemon()) abcd = new ABCD() ;
		else abcd = computeABCD() ;

	}
	@Override
	public VI propRight(VI in) {
		viInFromLeft = in ;
		generateABCD() ;
		// The program is run with the incoming impedance for its side effects; the returned value
		// is discarded.
		evalWithI(viInFromLeft.getZ()) ;
		viOutToRight = abcd.apply(viInFromLeft) ;
		return viOutToRight ;
	}
	@Override
	public Complex scaleToGeneratorVoltage(Complex scale) {
		super.scaleToGeneratorVoltage(scale) ;
		evalWithI(viInFromLeft.getZ()) ;
		return scale ;
	}
	public Complex scaleToLoadVoltage(Complex scale,Complex invScale) {
		viInFromRightScaled = viInFromRight.times(scale) ;
		viOutToLeftScaled = viOutToLeft.times(scale) ;
		// Hands the scaled left and right voltages to the program before rerunning it.
		if ((runnableStruct != null) ) {
			runnableStruct.applyV(viOutToLeftScaled.v,viInFromRightScaled.v) ;
		} 
		evalWithI(viInFromLeft.getZ()) ;
		return scale ;
	}
	@Override
	public void componentSpecificTrace() {
		Complex zOnLeft = viInFromLeft.getZ() ;
		Complex zOnRight = viOutToRight.getZ() ;
		SCMath.traceLine(itemPathTaken[itemPathIndex], zOnLeft, zOnRight) ;
	}

	@Override
	public void evalWithScaledVoltages() {
		if ((runnableStruct != null)) runnableStruct.executeFinals() ; 
	}
	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		// Clears the runnable form so that a stale program cannot run between compiling and
		// initialising.
		runnableStruct = null ;
		symbolsStruct = eParam.buildSymbolTable(e) ;
		return symbolsStruct ; 
	}
	Environment environmentWhenInitFailed = null ;
	@Override
	public ClassStruct initializeClass(Environment e) {
		runnableStruct = null ;
		environmentWhenInitFailed = null ;
		try {
			if (symbolsStruct != null) runnableStruct = symbolsStruct.initialize() ;
			eParam.clearErrors();
		} catch (Exception ex) {
			// The environment is remembered so that generateABCD can retry initialisation later.
			environmentWhenInitFailed = e ;
			PreferencesMenu.printStackTrace(ex, "Failure during init of D or F block") ;
			throw ex ;
		}
		return runnableStruct ; 
	}


	/**
	 * Names that a D block keeps from the inherited derived members; all others are dropped.
	 */
	String[] keepMembers = {
			"LOC",
			"I", "V","P","Z",
			"revI","revV","revP","revZ",
			"invI","invV","invP","invZ",
			"Zin","VIData",
			"_isNarrow", "_loadStatus",
			"ssceName", "_amPrefixDaemon", "_maximizeParamArea",
			"color"
	} ;

	@Override
	public void derivedMembers(Dictionary members) {
		// For a D block only the keepMembers above are kept.
		if (isDaemon()) {
			// The full inherited member set goes into a scratch dictionary, and only the listed
			// names are copied across.
			Dictionary base = new Dictionary()  ;
			super.derivedMembers(base); 
			members.add(base,keepMembers) ;
			return ; 
		}
		super.derivedMembers(members);
	}

	@Override
	public String getCharacteristics() {
		return StringUtils.makeSafeFileName(this.getParamList().get(0).getCharacterizer()) ;
	}
	@Override
	public String viReport() {
		return this.viWorker(guessElementFromVI()) ;
	}
	@Override
	public ArrayList<Complex> getXMatchFrequencies() {
		return ICode.findArrayOfComplex(runnableStruct, "$EvalFrequencies") ;
	}

	public void setSource(String src) { eParam.setSource(src) ;}
	/**
	 * Solves the one-port three-term error model from three standards with reflections Gs, Go, Gl
	 * and measurements Ms, Mo, Ml. Each row states M = e00 + G·De + G·M·e11, where De = e00·e11 −
	 * e10e01. The transmission terms are taken as equal square roots of e10e01, and a singular
	 * system raises MatricesException.
	 */
	public static SPRM SOL2SPRM(Complex Gs,Complex Go,Complex Gl, Complex Ms,Complex Mo, Complex Ml) throws MatricesException {
		Complex [][] matrix = new Complex[][] {
			{Complex.ONE, Gs,Gs.times(Ms)},
			{Complex.ONE, Go,Go.times(Mo)},
			{Complex.ONE, Gl,Gl.times(Ml)}} ;
		Complex [][] inverted = ComplexMatrices.invert(matrix) ;
		Complex [][] vector = new Complex[][] {{Ms},{Mo},{Ml}}  ;
		Complex [][] sendErrors = ComplexMatrices.multiply(inverted, vector) ;
		Complex e00 = sendErrors[0][0] ;
		Complex e11 = sendErrors[2][0] ;
		Complex De = sendErrors[1][0] ;
		// Recovers e10e01 = De + e00·e11 from the solved unknowns.
		Complex e10e01 = De.plus(e00.times(e11)) ;
		Complex epp = e10e01.sqrt() ;
		SPRM rval = new SPRM(e00,epp,epp,e11,Complex.FIFTY,Complex.FIFTY) ;
		return rval ;
	}
}
