/*
 * Keeps a component's load expression in an SCProgParam dialog, compiles it through
 * buildSymbolTable then initializeClass, and evaluates it with no input current to obtain the
 * load's impedance. Any dialog action queues a rebuild and refreshes the chart. getFolds also
 * reads a $folds array from the compiled class and turns it into numeric ranges.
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

import storage.Storage;

import universe.Universe;

import utilities.MyExecuteLater;
import utilities.S;

public class LoadExpression implements Compilable {
	SCProgParam eParam;
	ClassStruct runnableLoad=null;
	ClassStruct loadSymbols = null;
    ComponentBase hostCB;
    String dialogTitle = "G.Plt";
    void action(ActionEvent e) {
    	Universe.queueBuild("LoadExpression");
		GBL.updateChart("LoadCode:" + hostCB.getSweeperLabel());
    }
    String[] keywords = new String[] {};
    public void addExpression() {
    	long whatsOK=0L;
		eParam = new SCProgParam(whatsOK,hostCB.theParamList, keywords, "L.Z", "ld", new String[]{});
		eParam.init(GBL.theFrame,hostCB, e->action(e));
   		hostCB.theParamList.addParam(eParam);
    }
    public LoadExpression(ComponentBase acb) {
    	hostCB = acb;
		addExpression();
    }
    static S myS = new S();
	public void featuresChanged() {}
    public Complex evalForLoad() { 
    	if(runnableLoad == null)return Complex.NaN;
    	// The load is run with NaN as the input value. A non-Complex result yields NaN.
    	Object rslt = BuiltIns.executeFinalsWithZinSet(runnableLoad,Complex.NaN);
    	Complex rval = Complex.NaN;
    	if(rslt instanceof Complex) {
    		rval = (Complex)rslt;
    		// A result that is essentially zero is replaced with Complex.TINY, so the load is
    		// never exactly zero.
    		if(rval.essentiallyEquals(Complex.ZERO))rval = Complex.TINY;
    	}
    	return rval;
    }
    static public String LoadTitleName = "Load";
    public void setDialogTitle(String name) {
    	dialogTitle = name + ".Z";
    	eParam.setTitle(dialogTitle);
    }
	public void whenDeleted() {
		eParam.whenDeleted();
	}
	public String getText() {
		return eParam.getFieldText();
	}
	public void rename() {
		eParam.setTitle(hostCB.getSweeperLabel());
	}

	void updateExpressionString(String to) {
		eParam.setFieldText(to);
    	GBL.updateChart("Load expression");
		ScreenImage.layOut();
	}
	/**
	 * Deferred through MyExecuteLater; the dialog text changes later, not during this call.
	 */
	public void setText(String to) {
		MyExecuteLater.later("LoadExpression_setText",
				()->updateExpressionString(to));
	}

	public void setLoadtingAllowed(boolean allowed) {
	}
	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		// Clears the runnable so the old compiled class is not used while the new symbols are
		// pending.
		runnableLoad = null;
		loadSymbols = eParam.buildSymbolTable(e);
		return loadSymbols;
	}
	@Override
	public ClassStruct initializeClass(Environment e) {
		if(loadSymbols != null) runnableLoad = loadSymbols.initialize();
		return runnableLoad;
	}

	/**
	 * Returns an empty array when the load is unbuilt or has no $folds. Otherwise each top entry's
	 * first element must be a two-element range, and only its real parts are kept:
	 * {{{1,2}},{{5,8}}} gives [[1,2],[5,8]].
	 */
	public double[][] getFolds(){
		ArrayList<double[]> rval = new ArrayList<>();
		String msg = "$folds in Load isn't of the form {({start, end} ...},{{start,end} ...}}";
		Storage folds = null;
		if(runnableLoad == null)return new double[0][0];
		folds = runnableLoad.findStorageInClass("$folds");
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
	public void setVisible(boolean vis) {
		eParam.setVisible(vis);
	}
}
