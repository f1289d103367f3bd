/*
 * Holds a component's plot program in an SCProgParam dialog that highlights plot keywords. The
 * program is compiled through buildSymbolTable then initializeClass and run by evalForPlot for a
 * given input value. Each run is bracketed by the static evalForPlot flag and preceded by a start
 * notice to EvbeBexEnv. Sweep paths are managed globally through EvbeBexEnv, and getFolds extracts
 * numeric ranges from a $folds array in the compiled class.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.ScreenImage;

import interp.AnArray;
import interp.BuiltIns;
import interp.ClassStruct;
import interp.Compilable;
import interp.Environment;
import interp.ICode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import params.SCProgParam;

import evbeBex.EvbeBexEnv;
import evbeBex.EvbeBexItem;

import storage.Storage;

import universe.Universe;

import utilities.MyExecuteLater;
import utilities.S;

public class PlotExpression2 implements Compilable {
	SCProgParam eParam;
	ClassStruct runnablePlot=null;
	ClassStruct plotSymbols = null;
    ComponentBase hostCB;
    String dialogTitle = "G.Plt";
    void action(ActionEvent e) {
    	Universe.queueBuild("PlotExpression:" +  e.getActionCommand());
		GBL.updateChart("PlotCode:" + hostCB.getSweeperLabel());
    }
    public void addExpression() {
    	long whatsOK = 1024L;
		// The keywords field is declared further down but is initialized before the constructor
		// body runs, so it is already set here.
		eParam = new SCProgParam(whatsOK,hostCB.theParamList, keywords, "//Plots", "Plt", new String[]{});
		eParam.init(GBL.theFrame,hostCB, e->action(e));
   		hostCB.theParamList.addParam(eParam);
    }
    public PlotExpression2(ComponentBase acb) {
    	hostCB = acb;
		addExpression();
    }
    static S myS = new S();
    public void featuresChanged() {}
    public void evalWaveDirectives() {
    }
    // true while the plot expressions are being executed
    public static boolean evalForPlot = false;
    public void evalForPlot(Complex eye) { 
    	if(runnablePlot == null)return;
    	// EvbeBexEnv is told that evaluation is starting before the plot code runs.
    	EvbeBexEnv.startingPlotExpressionEvaluation();
    	try {
    		evalForPlot = true;
    		BuiltIns.executeFinalsWithZinSet(runnablePlot,eye);
    	}finally {
    		// The flag is lowered in finally, so an exception in the plot code cannot leave it
    		// set.
    		evalForPlot = false;
    	}
    }
    public void addToSweepPaths() {
    	EvbeBexEnv.addToSweepPaths();
    }
    public void clearSweepPaths() {
    	// Clears the sweep paths of every EvbeBexItem known to EvbeBexEnv, not just items from
    	// this component.
    	for(EvbeBexItem pli : EvbeBexEnv.getEvbeBexItems())
    		pli.clearSweepPaths();
    }
    static public String plotTitleName = "Plot Expressions";
    public void setDialogTitle(String name) {
    	dialogTitle = name + ".Plt";
    	eParam.setTitle(dialogTitle);
    }
	public void whenDeleted() {
	}
	public String getText() {
		return eParam.getFieldText();
	}
	public void rename() {
		eParam.setTitle(hostCB.getSweeperLabel());
	}

	void updateExpressionString(String to) {
		eParam.setFieldText(to);
    	GBL.updateChart("plot expression");
		ScreenImage.layOut();
	}
	/**
	 * The text update is deferred through MyExecuteLater, so the field changes after this call
	 * returns.
	 */
	public void setText(String to) {
		MyExecuteLater.later("PlotExpression_setText",
				()->updateExpressionString(to));
	}
	String[] keywords = new String[] {
			"legend",
			"write",
			"wave",
			"totalPower",
			"rms",
			"plot",
			"peak",
	};
	public void setPlottingAllowed(boolean allowed) {
	}
	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		// Clears the runnable so evalForPlot does nothing until initializeClass succeeds.
		runnablePlot = null;
		plotSymbols = eParam.buildSymbolTable(e);
		return plotSymbols;
	}
	@Override
	public ClassStruct initializeClass(Environment e) {
		if(plotSymbols != null) runnablePlot = plotSymbols.initialize();
		return runnablePlot;
	}
	/**
	 * Returns an empty array when the plot is unbuilt or has no $folds. Otherwise each top entry's
	 * first element must be a two-element range, and only its real parts are kept: {{{0,3}}} gives
	 * [[0,3]].
	 */
	public double[][] getFolds(){
		ArrayList<double[]> rval = new ArrayList<>();
		String msg = "$folds in plot isn't of the form {({start, end} ...},{{start,end} ...}}";
		Storage folds = null;
		if(runnablePlot == null)return new double[0][0];
		folds = runnablePlot.findStorageInClass("$folds");
		if(folds!=null) {
			Object val = folds.get(null);
			if(!(val instanceof AnArray)) {
				ICode.error(null, msg);
			}
			AnArray top = (AnArray)val;
			for(Storage st : top) {
				Object el = st.get(null);
				if(!(el instanceof AnArray))ICode.error(null, msg);
				AnArray entry=(AnArray)el;
				if(entry.size() < 1) ICode.error(null, msg);
				Object r=entry.get(0).get(null);
				if(!(r instanceof AnArray)) ICode.error(null, msg + ":" + r);
				AnArray range = (AnArray)r;
				if(range.size() < 2) ICode.error(null, msg + ":" + range);
				Object f = range.get(0).get(null);
				Object t = range.get(1).get(null);
				if(!(f instanceof Complex)) ICode.error(null, msg);
				if(!(t instanceof Complex)) ICode.error(null, msg);
				double from = ((Complex)f).real();
				double to = ((Complex)t).real();
				rval.add(new double[]{from,to});
			}
		}
		double[][] actual = rval.toArray(new double[0][2]);
		return actual;
	}
}
