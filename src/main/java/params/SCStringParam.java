/*
 * Holds a named text value as a parameter that the interpreter can read and assign and that the
 * edit field can change. A value typed in the field reaches the parameter through doAction, and
 * one assigned from script reaches it through set, and both go through update and then inform.
 * getSaveText writes the name and the escaped value inside a StringHeader block. fromXMLLike reads
 * that block back into an existing parameter, and create reads it into a new one.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.ScreenImage;

import interfaces.Holder;

import interp.BadAssign;
import interp.Environment;
import interp.ICode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import utilities.S;
import utilities.XMLLike;

public class SCStringParam extends SCSimpleParam {

	@Override public ParamType getParamType() { return ParamType.STRING; }
	
	public interface GetOptionsFunction {
	    public ArrayList<Object> get(SCSimpleParam param);
	}
	
	/**
	 * Gives an empty option list until setGetOptionsFunction replaces it.
	 */
	GetOptionsFunction getOptionsFunction = (SCSimpleParam e) -> {return new ArrayList<Object>();};
	
	public void setGetOptionsFunction(GetOptionsFunction f) {
		getOptionsFunction = f;
	}
	
	public SCStringParam(Holder h, String value, String name) {
		super(h, value,name,null);
		// The value is pushed through update once more so that a Complex or String is stored the
		// same way as later changes.
		update(value,false);
	}
	
	/**
	 * Only Complex and String values are forwarded to the parent, and any other type is ignored.
	 * Both are stored with the false flag.
	 */
	public void update(Object what) {
		if(doPrintFlag) { printChanges("String",workingValue(),what); }
		if(what instanceof Complex) {
			super.update((Complex) what, false);
		}
		else if(what instanceof String) {
			super.update((String) what, false);
		}
	}
	static S myS = new S();
	
	static final String STRINGHEADER = "StringHeader";

	@Override
	public String getSaveText() {
		String rval = "";
		// always rewrite above line, NEVER use parents save text
		
		rval += XMLLike.encapsulate("name", getLabelText());
		Object v = asText();
		// A Complex is written at full precision so that a numeric value survives a save and
		// restore with no rounding.
		if(v instanceof Complex) { v = ((Complex) v).fullPrecisionString(); } // doubles are stored as Complex objects
		rval += XMLLike.encapsEscaped("value", v.toString());
		
		return XMLLike.encapsulate(STRINGHEADER, rval);
	}
	
	@Override
	public void restoreText(String text) {
		XMLLike squidly = new XMLLike(text);
		fromXMLLike(squidly);		
	}
	
	public boolean fromXMLLike(XMLLike xmlLike) {
		
		// Null input counts as handled. A false result means only that the StringHeader tag was
		// not found.
		if(xmlLike == null) { return true; }
		
		if(xmlLike.takeTagIf(STRINGHEADER)) {
			while(xmlLike.continueUntilEnd(STRINGHEADER)){
				if(xmlLike.takeEntityIf("name")){ continue; }
				else if(xmlLike.takeEntityIf("value") ){
					String val = xmlLike.getEscapedTextString();
					// Restoring sets the text (and the field) without callbacks; the name entry is
					// skipped, so the label is left as it is.
					setEditableText(val);
					continue;
				}
				else {
					xmlLike.discardEntity();
					continue;
				}
			}
			return true;
		}
		
		return false;
	}

	
	@Override public void whenDeleted() {  }
	
	@Override
	public String getCharacterizer() {
        String str = field.getText();
        return str; 
	}


	@Override public boolean willBeOK(String s) { return true; }
	
	
	/**
	 * The field text is taken as the new value, and the edit line is uncoupled only when asked.
	 * Focus goes back to the window when one exists. Listeners are informed and the chart redrawn
	 * after every call.
	 */
	@Override
	public boolean doAction(boolean uncouple) {
		unPinkify();
		update(field.getText());
		if(uncouple) {
			ScreenImage.uncoupleEditLine();
			if(GBL.theWindow != null) {
				GBL.theWindow.requestFocusInWindow();
			}
		}

		inform();
		GBL.updateChart("StringParam");
		return true;
	}



	@Override
	public boolean execute(String s) {
		S.e("HOW HERE?");
		
		return true;
	}

	
	
	ActionListener actionListener = (ActionEvent e)  -> {};
	
	public void setActionListener(ActionListener al) { actionListener = al; }
	
	
	

	@Override
	public boolean doTune(int clicks, double clickScale, double controlScale) {
		return false; // not for textfields
	}

	Object workingValue() {
		// Text made only of whitespace counts as empty, so "   " comes back as "" to callers of
		// get.
		if(asText().matches("\\s*")) { // empty string, blank in text fields
			return "";
		}
		return asText(); 
	}

	
	@Override
	public Object set(Environment e, Object v) {
		// Only a String can be assigned, and any other value raises BadAssign before anything
		// changes.
		if(!(v instanceof String)) {
			throw new BadAssign("String param exptected string",v);
		}
		update(v);
		inform();
		return v;
	}

	@Override
	public Object get(Environment e) {
		return workingValue();
	}

	@Override
	public Complex n(Environment e) {
		Object v = workingValue();
		if(v instanceof Complex) {
			return (Complex) v;
		}
	    // doThrow ends the call, so the return below exists only to satisfy the compiler.
	    ICode.doThrow(getSrcTag(),"String","Needed numeric value but got"+v); 
	    return Complex.NaN; // NEVER Reached
	}

	
	@Override
	public void stab(SCSimpleParam newOnes) {
		super.stab(newOnes);
	}
	
	
	
	
	
	public static SCSimpleParam create(SCParamList h,XMLLike xmlLike) {
		
		if(xmlLike == null) { return null; }
		
		SCSimpleParam rval = null;
		String name = null;
		String value = null;
		// The header is taken if present. The loop then reads entries until the header's end, with
		// the name read as plain text and the value unescaped.
		xmlLike.takeTagIf(STRINGHEADER);
		while(xmlLike.continueUntilEnd(STRINGHEADER)) {
			if(xmlLike.takeEntityIf("name")) { name = xmlLike.getTextString();  continue;}
			else if(xmlLike.takeEntityIf("value") ) { 
				value = xmlLike.getEscapedTextString();
				continue;
			}
			else {
				xmlLike.discardEntity();
				continue;
			}
		}
		// No parameter is built unless both entries were seen, so a block with no name gives null.
		if(name != null && value != null) {
			rval = new SCStringParam(h, value, name);
		}

		return rval;
	}
}
