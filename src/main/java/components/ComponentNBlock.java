/*
 * A two-port component whose ABCD matrix comes from a netlist program that the interpreter
 * compiles from eParam's source. Editing the source clears the compiled state and queues a
 * rebuild. The rebuild must call buildSymbolTable before initializeClass to produce
 * runnableStruct. propRight builds abcd, applies it to the incoming VI, then passes both end
 * voltages to the running program; after generator scaling the scaled voltages are passed again,
 * and evalWithScaledVoltages runs the program's finals.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import interp.ClassStruct;
import interp.Compilable;
import interp.Environment;
import interp.ICode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import lists.ParamList;

import params.SCProgParam;

import misaNex.ABCD;
import misaNex.VI;

import universe.Universe;

import utilities.S;
import utilities.StringUtils;

/**
 * ComponentNBlock is a two-port whose behaviour is defined by a netlist program held in an SCProgParam.
 */
public class ComponentNBlock extends ComponentBase implements Compilable {

	/**
	 * Holds the netlist source, starting from netlistDefault, and reports edits through changed.
	 */
	SCProgParam eParam;
	public ClassStruct runnableStruct = null;
	/**
	 * Set by buildSymbolTable and consumed by initializeClass to create runnableStruct; both stay
	 * null between a source edit and the next rebuild.
	 */
	ClassStruct symbolsStruct = null;

	@Override
	public void setRotationGroup() { setRotationGroup(SmithComponent.NETWORK); };

	boolean flipped = false;
	@Override
	public Boolean setFlipped(Boolean b) { 
		  // A null argument leaves the state unchanged, so the call then only reads it.
		  if (b!=null) flipped=b;
		  return flipped;  }
	
	@Override
	public		void setSweeperLabel(String name) { 
		eParam.setTitle(name); 
		super.setSweeperLabel(name);
	}

	
	/** see ComponentBase
	 * @return Parameters of unit*/
	@Override
	public ParamList getDragTuneParameters() { return compiledDragTuneParameters; }

	public Complex doRight2Left(Complex c) { return c; }

	public static String netlistDefault =
			  "//name\n"
			+ "P1 w1 gnd;\n"
			+ "P2 w2 gnd;\n"
			+ "R0 0 w1 w2;\n";

	public ComponentNBlock(SmithComponent sc) {
		super(sc);
		long whatsOK = 32768L;
		eParam = new SCProgParam(whatsOK,theParamList,new String[]{},netlistDefault,"equ",new String[]{});
		eParam.init(GBL.theFrame,this,(e)->changed(e));
		theParamList.addParam(eParam);
	}

	void changed(ActionEvent e) {	// Called back by the e param
		String cmd = e.getActionCommand();
		if (cmd.equals("sourceChanged")) {
			// Dropping both structs makes generateABCD use the default ABCD until the queued build
			// compiles the new source.
			runnableStruct = null;			
			symbolsStruct = null;
			Universe.queueBuild("NBlock.listener");
		}
		GBL.updateChart("Component P:"+getSweeperLabel());
	}

	void oldchanged(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("sourceChanged")) {
			runnableStruct = null;		// Nix compiled code.
		}
		GBL.updateChart("Component P:"+getSweeperLabel());
	}

	static S myS = new S();
	@Override
	public void whenDeleted() { 		
	}

	int counter =0;
	@Override
	public void generateABCD() {
		counter++;
		abcd = new ABCD();
		
		// The program's matrix is used only once compiled code exists and a VI has arrived from
		// the left; otherwise the default ABCD stands, and processNegateReverse is applied either
		// way.
		if (runnableStruct != null && viInFromLeft != null)
			this.abcd = runnableStruct.generateABCD();
		this.abcd = processNegateReverse(abcd);
	}

	/**
	 * Passes the voltages at the two ends to the running program, swapped when reversed.
	 *
	 * @param first  voltage on the left side
	 * @param second voltage on the right side
	 */
	void applyV(Complex first,Complex second) {		
		// When reversed, the program receives the right-hand voltage as its first port.
		if (isReversed())
			runnableStruct.applyV(second, first);		
		else
			runnableStruct.applyV(first, second);		
	}
	
	@Override
	public VI propRight(VI in) {
		viInFromLeft = in;
		generateABCD();
		viOutToRight = abcd.apply(viInFromLeft);

		// applyV dereferences runnableStruct, so it is skipped while no program is compiled.
		if (runnableStruct != null) {
			applyV(viInFromLeft.v,viOutToRight.v);
		}
		
		return viOutToRight;
	}



	@Override public Complex
	scaleToGeneratorVoltage(Complex scale) {
		super.scaleToGeneratorVoltage(scale);
		if (runnableStruct != null) 
			applyV(viInFromLeftScaled.v,viOutToRightScaled.v);		
		return scale;
	}

	/**
	 * Traces a line between the impedances seen on the left and right sides.
	 */
	@Override
	public void componentSpecificTrace() {
		Complex zOnLeft  = viInFromLeft .getZ();
		Complex zOnRight = viOutToRight.getZ();
		SCMath.traceLine(itemPathTaken[itemPathIndex], zOnLeft, zOnRight);
	}

	
	@Override
	public void evalWithScaledVoltages(){
		if (runnableStruct !=null) runnableStruct.executeFinals();
	}

	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		// Clearing it here keeps the old program from running until initializeClass builds a new
		// one.
		runnableStruct = null;
		symbolsStruct = eParam.buildSymbolTable(e);
		return symbolsStruct;
	}

	@Override
	public ClassStruct initializeClass(Environment e) {
		runnableStruct = null;
		// A failed or skipped symbol-table build leaves runnableStruct null.
		if (symbolsStruct!=null)
			runnableStruct = symbolsStruct.initialize();
		return runnableStruct;
	}

	@Override public String viReport() { return viWorker(guessElementFromVI()); }

	@Override
	public ArrayList<Complex> getXMatchFrequencies() {return ICode.findArrayOfComplex(runnableStruct,"$EvalFrequencies");}

	public void setSource(String src) {
		eParam.setSource(src);
	}

	@Override public String getCharacteristics() { 
		return StringUtils.makeSafeFileName(getParamList().get(0).getCharacterizer()); }

}
