/*
 * Implements a two-port block whose behaviour is a netlist program edited in an SCRuseParam. Each
 * edit calls changed(), which discards the compiled structs when the source changes and always
 * queues a rebuild. Once buildSymbolTable and initializeClass have run, generateABCD asks the
 * compiled instance for the ABCD matrix and retries a failed initialization. propRight and
 * scaleToGeneratorVoltage feed port voltages into the instance, swapped when the block is
 * reversed, and evalWithScaledVoltages runs its final statements.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import interp.ClassStruct;
import interp.Compilable;
import interp.Environment;
import interp.ICode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import lists.ParamList;

import params.SCRuseParam;
import params.SCTextParam;

import misaNex.ABCD;
import misaNex.VI;

import universe.Universe;

import utilities.S;
import utilities.StringUtils;

//block defined by an editable netlist program
public class ComponentRuse extends ComponentBase implements Compilable {
	
	/**
	 * Editor parameter that holds the netlist source and builds its symbol table.
	 */
	SCRuseParam eParam;

	SCTextParam shapeParam;

	/**
	 * symbolsStruct comes from the editor's build and runnableStruct from initializing it.
	 */
	public ClassStruct runnableStruct = null;
	public ClassStruct symbolsStruct = null;
    
    //no rotation group
    @Override
	public void setRotationGroup() {
    }
    
	boolean flipped = false;

	@Override
	public Boolean setFlipped(Boolean b) {  //repaints the schematic when the flip state changes
		if (b != null) {
			// XOR is true only when the state actually changes, so a repeat value skips the
			// repaint. A null argument changes nothing and just returns the current state.
			boolean doRepaint = b ^ flipped;
			flipped = b;
			if (doRepaint)
				eParam.repaintSchematic();
		}
		return flipped;
	}
	
	@Override
	public void setSweeperLabel(String name) {
		// Keeps the editor's title in step with the component label.
		eParam.setTitle(name);
		super.setSweeperLabel(name);
	}
	
	@Override
	public ParamList getDragTuneParameters() { return compiledDragTuneParameters; }
	
    public Complex doRight2Left (Complex x){ return x; }

	/**
	 * Starting program: two ports and a 0-valued R0 between w1 and w2.
	 */
	String netlistDefault = 
	"//name\n"+
	"P1 w1 gnd;\n"+
	"P2 w2 gnd;\n"+
	"R0 0 w1 w2;\n";
	
	public ComponentRuse(SmithComponent sc){
		super(sc);
		long whatsOK = 262144L;
		
		eParam = new SCRuseParam(whatsOK, theParamList, netlistDefault, "equ");
		eParam.init(GBL.theFrame, this, e->changed(e));
		theParamList.addParam(eParam);
	}

	void changed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Only a source change discards the compiled structs. Every action still queues a rebuild
		// and a chart update.
		if (cmd.equals("sourceChanged")) {
			symbolsStruct = null;
			runnableStruct = null;
			}
		Universe.queueBuild(getSweeperLabel() + " Ruse Prog:" + e.getActionCommand());
		GBL.updateChart("Component P:" + getSweeperLabel());
	}

	static S myS = new S();

	@Override
	public void whenDeleted() {
		eParam.dispose();
	}
	
	int counter = 0;
	
	ABCD lastABCD = new ABCD();

	@Override
	public void generateABCD () {
		// Counts calls to generateABCD.
		counter++;
		abcd = new ABCD();  //default until the class is initialized
		// Retries initialization with the environment saved when it last threw. If it throws
		// again, the exception propagates from here.
		if (environmentWhenInitFailed != null) initializeClass(environmentWhenInitFailed);  //retry a failed initialization
		if (runnableStruct != null && viInFromLeft != null) {
			abcd = runnableStruct.generateABCD();
			// Adjusts the compiled matrix for negation or reversal and keeps a copy in lastABCD.
			abcd = processNegateReverse(abcd);
			lastABCD = abcd;
		}
	}
	
	//swap the port voltages when the block is reversed
	void applyV(Complex v0, Complex v2) {
		if (isReversed()) {
			runnableStruct.applyV(v2, v0);
		} else {
			runnableStruct.applyV(v0, v2);
		}
	}

	@Override
	public VI propRight (VI in) {
        viInFromLeft = in;
        
        generateABCD();
        
        viOutToRight = abcd.apply(viInFromLeft);
        if (viOutToRight.v.magnitude() < 1e9 && runnableStruct != null) {  //filter out infinites
        	applyV(viInFromLeft.v, viOutToRight.v); //pass in/out voltages to the initialized class instance
        }
        
        return viOutToRight;
	}
	
	@Override
	public Complex scaleToGeneratorVoltage (Complex scale) {
        super.scaleToGeneratorVoltage(scale);
        
        if (runnableStruct != null)
        	applyV(this.viInFromLeftScaled.v, this.viOutToRightScaled.v);
        return scale;
	}
	
	@Override
	public void componentSpecificTrace() {
		Complex zOnLeft = viInFromLeft.getZ();
		Complex zOnRight = viOutToRight.getZ();
		
		SCMath.traceLine(
				itemPathTaken[itemPathIndex],
				zOnLeft,
				zOnRight);		
	}	
	
	void executeFinals() {
		if (runnableStruct != null) {
			runnableStruct.executeFinals();
		}
	}
	
	//runs the instance's final statements
	@Override
	public void evalWithScaledVoltages() {
		executeFinals();
	}

	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		runnableStruct = null;
		return symbolsStruct = eParam.buildSymbolTable(e);
	}
	
	//set when initialization failed, so it can be retried
	Environment environmentWhenInitFailed = null;
	@Override
	public ClassStruct initializeClass(Environment e) {
		runnableStruct = null;
		// On an exception the environment is saved for the retry in generateABCD, and the
		// exception is rethrown so the caller still sees the failure.
		environmentWhenInitFailed = null;
		try {
			if (symbolsStruct != null)
				runnableStruct = symbolsStruct.initialize();
			eParam.clearErrors();  //gets rid of old stuff leftover in the editor
		} catch (Exception ex) {
			environmentWhenInitFailed = e;
			PreferencesMenu.printStackTrace(ex, "Failure during init of RUSE block");
			throw ex;
		}
		return runnableStruct;
	}
	

	@Override
	public String viReport() {
		return viWorker(guessElementFromVI());
	}
	
	@Override
	public ArrayList<Complex> getXMatchFrequencies() {
		// Reads the complex array named $EvalFrequencies from the compiled instance.
		return ICode.findArrayOfComplex(runnableStruct, "$EvalFrequencies");
	}
	
	@Override
	public String getCharacteristics() {
		// Returns the first parameter's characterizer, converted to a safe file name.
		return StringUtils.makeSafeFileName(getParamList().get(0).getCharacterizer());
	}

	public boolean usingNEC() {
		return eParam.usingNEC();
	}
}
