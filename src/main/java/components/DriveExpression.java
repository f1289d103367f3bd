/*
 * Keeps one component's drive expression as editable program text in an SCProgParam dialog,
 * compiles it through the Compilable pair buildSymbolTable then initializeClass, and evaluates the
 * result for a given load value. The Type chosen at construction sets the default text, the option
 * buttons offered, the parameter name and the whatsOK mask passed to the dialog. Pressing an
 * option button rewrites the text: processSelection either adds cloneLoad or calls
 * doSubstitutions, which uses matchup to split the text into before, args and after. The rewrite
 * then queues a rebuild, and setLoadAffectsDrive re-derives the host's display option by probing
 * the expression with test loads.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.ScreenImage;

import interp.BuiltIns;
import interp.ClassStruct;
import interp.Compilable;
import interp.Environment;

import java.awt.event.ActionEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import params.SCProgParam;

import universe.Universe;

import utilities.MyExecuteLater;
import utilities.S;

public class DriveExpression implements Compilable{
	enum Type {
		forG,
		originalISO,
		newISO
	}
	Type type = Type.originalISO;
	SCProgParam eParam;
	ClassStruct runnableDrive;
    ComponentBase hostCB;
    String dialogTitle = "<uninitialized voltage dialog>";
    int counter = 0;
    /**
     * Field initializers such as the option arrays run before this body, so addExpression can use
     * them; whatsOK must be set before addExpression because it is passed to the SCProgParam
     * there.
     */
    public DriveExpression(ComponentBase acb, Type sel) {
    	this.type = sel;
    	hostCB = acb;
    	if(this.type == Type.forG) {
    		whatsOK = 4096L;
    	}else if(this.type == Type.originalISO) {
    		whatsOK = 24576L;
    	}else {
    		whatsOK = 8192L;
    	}
    	addExpression();
    }
    public void setDialogTitle(String name) {
    	// The title gets ".V" appended; if the dialog does not exist yet, only the field is
    	// stored.
    	dialogTitle = name + ".V";
    	if(eParam != null) {
    		eParam.setTitle(dialogTitle);
    	}
    }
    public void whenDeleted() {
    	if(eParam != null) eParam.whenDeleted();
    	eParam = null;
    }

    
    // refresh state that depends on the expression
    public void makeConsistent() {
    	this.setLoadAffectsDrive();
    }
    // option lists offered for each drive type
    String vOptions[] = {"useZo", "xMtch", "Thev", "outputZ", "fixedV", "forXfer", "absV"};
    String newOptions[] = {"useZo", "xMtch", "forXfer", "cloneGen"};
    String zOptions[] = {"useZo", "xMtch", "Thev", "outputZ", "fixedV", "forXfer", "absV", "clone\nGen", "clone\nLoad"};
    static S myS = new S();
    int NONE = 0;
    int IMPEDANCE = NONE + 1;
    int VOLTAGE = IMPEDANCE + 1;
    int WATTAGE = VOLTAGE + 1;
    String args[] = {"", "z", "", ""};
    String before=null;
    String after=null;
    
    /**
     * Returns NaN until initializeClass has produced a runnable class. It also overwrites the
     * shared ComponentGenerator.harmonicWeights before every run, so any later generator
     * evaluation sees these weights.
     */
    Complex evalWithI(Complex eye) {
    	if(runnableDrive == null)return Complex.NaN;
		ComponentGenerator.harmonicWeights = new Complex[] {Complex.ZERO, Complex.ONE};
		Complex rval = BuiltIns.executeFinalsWithZinSet(runnableDrive,eye);
		return rval;
    }
    boolean sideStep=false;
    //should be called whenever an expression is updated.
    //classifies the drive from its response to a few test loads
    public void setLoadAffectsDrive() {
    	// A "?" label or a set sideStep flag skips classification and leaves the display option
    	// unchanged.
    	String label = hostCB.getSweeperLabel();
    	if(label.equals("?"))return;
    	if(sideStep)return;
    	Complex z4 = Complex.ZERO, z5 = Complex.ZERO, zPlus = new Complex(50,10), zMinus = new Complex(50,-10);
    	// The drive is probed at loads 4, 5, 50+10i and 50-10i. A null result at any probe ends
    	// the method without repainting.
    	Object obj = evalWithI(Complex.FOUR);
    	
    	if(obj instanceof Complex) {
    		z4 = (Complex)obj;
    	}else {
    		return;
    	}
    	double currentInto4 = z4.safeDiv(Complex.FOUR).magnitude();
    	obj = evalWithI(Complex.FIVE);
    	if(obj instanceof Complex) {
    		z5 = (Complex)obj;
    	}else {
    		return;
    	}
    	double currentInto5 = z5.safeDiv(Complex.FIVE).magnitude();
    	// A current source gives the same |V/Z| at both real loads. For example, an expression
    	// returning 2*Z gives 8/4 = 2 and 10/5 = 2.
    	boolean currentSource = Complex.essentiallyEquals(currentInto4, currentInto5);
    	obj = evalWithI(zPlus);
    	if(obj instanceof Complex) {
    		zPlus = (Complex)obj;
    	}else return;
    	
    	obj = evalWithI(zMinus);
    	if(obj instanceof Complex) {
    		zMinus = (Complex)obj;
    	}else return;
    	Complex pa = z4.times(z4).safeDiv(Complex.FOUR);
    	Complex pb = z5.times(z5).safeDiv(Complex.FIVE);
    	// A voltage source returns the same value at both loads. For example, a constant 2 fails
    	// the current test (0.5 vs 0.4) and passes this one, which leads to option 1.
    	boolean voltageSource = z4.essentiallyEquals(z5);
    	// The response at 50+10i is compared with the conjugate of the response at 50-10i.
    	boolean purelyReal = (zPlus.essentiallyEquals(zMinus.conj()));
    	// V²/Z is compared at the two real loads.
    	boolean xmatch = pa.essentiallyEquals(pb);
    	
    	// The checks run in priority order, so an expression that passes several tests takes the
    	// first one: current source 4, voltage 1, xmatch 2, real 0, otherwise 3.
    	int option;
    	if(currentSource) {
    		option = 4;
    	}else if(voltageSource) {
    		option = 1;
    	}else if(xmatch) {
    		option = 2;
    	}else if(purelyReal) {
    		option = 0;
    	}else {
    		option = 3;
    	}
    	if(hostCB.getDisplayOption() != option) {
    		hostCB.setDisplayOption(option);
    		GBL.paintThis(hostCB);
    	}
		GBL.paintThis(hostCB);
		// Only forG drives refresh the circuit menu's isolate-drive state.
		if(type == Type.forG)GBL.theCircuitMenu.updateIsolateDrives();
    }
    void updateExpressionString(String to) {
    	// Requires eParam to exist. The new text is stored first so that makeConsistent probes the
    	// updated expression.
    	eParam.setFieldText(to);
		GBL.updateChart("drive expression");
		this.makeConsistent();
		ScreenImage.layOut();
    }
    String outputZregexp="outputZ\\([\\s\\S]\\)";
    /**
     * Chosen by the constructor per Type and passed to SCProgParam.
     */
    long whatsOK = 0;
    public Complex computeVdrive(Complex eye) {
    	// If the expression yields null, the drive falls back to ONE. An unbuilt expression yields
    	// NaN, which is passed through.
    	Object val = evalWithI(eye);
    	if(val instanceof Complex) {
    		eye = (Complex)val;
    	}else eye = Complex.ONE;
    	return eye;
    }
    void action(ActionEvent e) {
    	String cmd = e.getActionCommand();
    	// Button labels may carry a "clone\n" line break, so the command is matched in both forms
    	// and passed on without the break.
    	for(String s : zOptions) {
    		if(cmd.equals(s) || cmd.equals(s.replace("clone\n", "clone"))) {
    			this.processSelection(eParam.getFieldText(),cmd.replace("clone\n", "clone"));
    		}
    	}
    	// Whatever the command, the compiled drive is discarded and a rebuild is queued, so
    	// evaluations return NaN until the rebuild initializes it again.
    	runnableDrive = null;
    	Universe.queueBuild("DriveExpression");
    	this.makeConsistent();
		GBL.updateChart("Component:" + hostCB.getSweeperLabel());
		
    }
    public void featuresChanged() {}
    public void addExpression() {
    	String Vstr;
    	String[] options;
    	String name = "V_";
		// newISO starts with the text "cloneGen" and is named "drive"; the other two types take
		// their default text from preferences and are saved under the name "V".
		switch(type) {
		case forG:
			Vstr = GBL.thePreferencesMenu.getDefaultV();
			options = vOptions;
			break;
			
		case originalISO:
			Vstr = GBL.thePreferencesMenu.getDefaultIsolateV();
			options = zOptions;
			break;

		case newISO:
			Vstr = "cloneGen";
			options = newOptions;
			name = "drive";
			break;

		default:
			options = new String[0];
			Vstr = "";
			break;
			
		}
		
    	eParam = new SCProgParam(whatsOK,hostCB.theParamList, new String[] {}, Vstr, name, options);
    	if(type == Type.forG)eParam.setNameForSaving("V");
    	if(type == Type.originalISO)eParam.setNameForSaving("V");

    	// Button presses from the dialog are routed to action.
    	eParam.init(GBL.theFrame,hostCB, e->action(e));
   		hostCB.theParamList.addParam(eParam);
    }

	/**
	 * For any command except cloneLoad, a current selection in the field is simply replaced by the
	 * command text and nothing else changes.
	 */
	void processSelection(String gottenText,String cmd) {
		String rval = gottenText;
		boolean containsCloneLoad = gottenText.indexOf("cloneLoad") >= 0;
		boolean containsCommentedCloneLoad = gottenText.indexOf("//cloneLoad") >= 0;
		boolean addCloneLoad = "cloneLoad".equals(cmd);
		
		String prefix = "";
		if(!addCloneLoad && eParam.hasSelection()) {
			eParam.replaceSelection(cmd);
			return;
		}
		// For cloneLoad, one trailing newline and then one trailing semicolon are removed before
		// ";\ncloneLoad;" is appended. For example, "useZo(1);\n" becomes "useZo(1);\ncloneLoad;"
		// and empty text becomes "cloneLoad;". If cloneLoad is already present, only commented-out
		// occurrences are re-enabled; otherwise the text just keeps the trimmed form.
		if(addCloneLoad) {
			String t = rval;
			if(t.length() == 0) {
				rval = "";
			}else	{
				prefix = ";\n";
				if(t.substring(t.length()-1).equals("\n")) {
					t = t.substring(0,t.length()-1);
				}
				if(t.endsWith(";")) {
					t = t.substring(0,t.length()-1);
				}
				rval = t;
			}
			if(!containsCloneLoad) {
				 rval += prefix + "cloneLoad;"; 
			}else if(containsCommentedCloneLoad){
				rval = rval.replaceAll("//cloneLoad", "cloneLoad");
			}
		}else {
			rval = doSubstitutions(rval,cmd);
		}
		rval = rval.replace(";;", ";"); //clean up doubled semicolons
		updateExpressionString(rval);
	}
    // match up regular expressions against 'in' and extract substrings
    // based on match (or not) return 'true' and arg array in args[]
    boolean matchup(String in, String what, int first, int second, int third) {
    	boolean rval = false;
    	// The leading group is greedy, so the last occurrence of the name is the one split out.
    	// Forms are tried from three arguments down to a bare name, and the first form that
    	// matches wins.
    	Pattern with3 = Pattern.compile("([\\s\\S]*)" + what + "\\(([\\s\\S]*),([\\s\\S]*),([\\s\\S]*)\\)([\\s\\S]*)");
    	Pattern with2 = Pattern.compile("([\\s\\S]*)" + what + "\\(([\\s\\S]*),([\\s\\S]*)\\)([\\s\\S]*)");
    	Pattern with1 = Pattern.compile("([\\s\\S]*)" + what + "\\(([\\s\\S]*)\\)([\\s\\S]*)");
    	Pattern with0 = Pattern.compile("([\\s\\S]*)" + what  + "([\\s\\S]*)");
    	Matcher mtch = with3.matcher(in);
		// The args slots are not cleared, so slots not written by this match keep values from
		// earlier calls; the impedance slot starts as "z".
		before="";after="";
    	if(mtch.matches()){
    		before = mtch.group(1); 
    		// Slot indices come from the GenType table. A NONE slot is index 0, which acts as a
    		// scratch cell that doSubstitutions never reads.
    		args[first] = mtch.group(2); 
    		args[second] = mtch.group(3); args[third] = mtch.group(4);
    		after = mtch.group(5);
    		rval = true;
    	}else {
    		mtch = with2.matcher(in);
    		if(mtch.matches()) {
        		before = mtch.group(1); 
        		args[first] = mtch.group(2);  
        		args[second] = mtch.group(3);
        		after = mtch.group(4);
        		rval = true;
        	}else {
        		mtch = with1.matcher(in);
        		if(mtch.matches()) {
            		before = mtch.group(1);
            		args[first] = mtch.group(2);
            		after = mtch.group(3);
            		rval = true;
            	}else {
            		mtch = with0.matcher(in);
            		if(mtch.matches()) {
                		before = mtch.group(1);
                		after = mtch.group(2);
                		rval = true;
                	}
            	}
        	}
    	}
    	return rval;
    }
    /*
     * based on the drive type selected we perform substitutions on the method names.
     * Only the first generator type whose name matches the expression is rewritten,
     * so an expression with several generator calls may not change the way you expect.
     */
    class GenType{
    	String base; int arg0, arg1, arg2;
		public GenType(String s, int a0, int a1, int a2) {
			base = s; arg0 = a0; arg1 = a1; arg2 = a2;
		}
    	
    }
    /**
     * Maps each generator name to the args slots of its up to three arguments. Table order decides
     * which name is tried first against the text.
     */
    GenType genTypes[] = new GenType[] {
    		new GenType("useZo", WATTAGE, NONE, NONE),
    		new GenType("xMtch", WATTAGE, NONE, NONE),
    		new GenType("outputZ", IMPEDANCE, WATTAGE, NONE),
    		new GenType("Thev", IMPEDANCE, VOLTAGE, WATTAGE),
    		new GenType("fixedV", WATTAGE, NONE, NONE),
    		new GenType("forXfer", NONE, NONE, NONE),
    		new GenType("absV", VOLTAGE, NONE, NONE),
    		new GenType("cloneGen", NONE, NONE, NONE)
    };
    String doSubstitutions(String was, String newGen) {
    	// An outputZ command that carries arguments is reduced to the bare name, so it matches the
    	// table entry.
    	if(newGen.startsWith("outputZ")) newGen = "outputZ";
    	for(GenType old : genTypes) {
    		boolean matched=false;
    		matched = matchup(was,old.base, old.arg0, old.arg1, old.arg2);
			if(matched) {
				GenType gt=null;
				// The last table entry whose name equals newGen supplies the target's argument
				// slots.
				for(GenType scn : genTypes)	if(scn.base.equals(newGen)) gt = scn;
				String invk = gt.base;
				String a0="", a1="", a2="";
				if(gt.arg0 != NONE)a0 = args[gt.arg0];
				if(gt.arg1 != NONE)a1 = args[gt.arg1];
				if(gt.arg2 != NONE)a2 = args[gt.arg2];
				// Arguments are written only while the first one is non-empty; for Thev(z,v,w)
				// changed to useZo this keeps only w, giving useZo(w). An empty second slot before a
				// third is written as null, so useZo(w) changed to Thev gives Thev(z,null,w).
				if(a0.length() != 0) {
					invk += "(" + a0;
					if(a1.length() != 0) {
						invk += "," + a1;
					} else if(a2.length() != 0) {
						invk += ",null";
					}
					if(a2.length() != 0) {
						invk += "," + a2;
					}
					invk += ")";
				}
				String rval= before + invk + after;
				return rval;
			}
		}
		// If no generator name matches, the new call is appended after a semicolon. For example,
		// "x" becomes "x;absV" and empty text becomes "absV".
		return was + (was.length() != 0? ";": "") + newGen; // no match found, just append new invk
    }
	public Complex executeClone(Complex eye) {
		return evalWithI(eye);
	}
	public String getText() {
		return eParam.getFieldText();
	}
	public void rename() {
		eParam.setTitle(hostCB.getSweeperLabel());
	}
    //association with parameter dialog
	public void setText(String to) {
		// The text update is deferred through MyExecuteLater instead of running on the caller's
		// thread immediately.
		MyExecuteLater.later("DriveExpression_setText",()->updateExpressionString(to));
	}
	ClassStruct driveSymbols = null;
	@Override
	public ClassStruct buildSymbolTable(Environment e) {
		// Clears the runnable so the old compiled class is not used while the new symbols are
		// pending.
		runnableDrive = null;
		driveSymbols = eParam.buildSymbolTable(e);
		return driveSymbols;
	}
	@Override
	public ClassStruct initializeClass(Environment e) {
		// If the symbol table was not built first, runnableDrive stays null and evaluation returns
		// NaN.
		if(driveSymbols != null) runnableDrive = driveSymbols.initialize();
		return runnableDrive;
	}
	public ClassStruct getRunnable() {
		return runnableDrive;
	}
	public void setVisible(boolean vis) {
		eParam.setVisible(vis);
	}
}
