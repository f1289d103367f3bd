/*
 * Turns a parameter into a clickable button. A press first uncouples the edit line, then runs
 * weakActionPerformed. That method sends a dictionary of shift, control, alt and meta flags to
 * inform, and it tracks in a static flag whether a button action is in progress. Values are held
 * as text or Complex and shown on the button. getSaveText writes a ButtonHeader record, and
 * fromXMLLike or create read one back.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.ScreenImage;

import interfaces.Holder;

import interp.Dictionary;
import interp.Environment;
import interp.ICode;

import java.awt.Color;
import java.awt.event.ActionEvent;

import parameters.SmithButton;
import parameters.WeakActionListener;

import utilities.FocusForum;
import utilities.S;
import utilities.XMLLike;

@SuppressWarnings("serial")
public class SCButtonParam extends SCSimpleParam {
	public SmithButton field = null;

	public ParamType	getParamType()		{ return ParamType.BUTTON;		}
	/**
	 * Registered before this object, so its listener is added first.
	 */
	WeakActionListener uncoupleAction = (t,e)->ScreenImage.uncoupleEditLine();
	public SCButtonParam(Holder h, String value, String name){
		super(h,value,name,null);
		field = new SmithButton(name);
		// The button is added in place of the inherited field, and layOut later gives it that
		// field's location and size.
		super.removeField();//the button takes the place of the inherited field
		add(field);
		field.addActionListener(uncoupleAction);
		field.addActionListener(this);
	}
	public void doButtonAction(){
		field.doAction();
	}
	public void setFieldBackground(Color c){
		super.setFieldBackground(c);
		field.setFillColor(c);
	}
	public Color getFieldBackground(){
		return field.getBackground();
	}
	public void update(Complex c, boolean exec) {
		super.update(c,exec);
		// Once the superclass update is done, asText() is pushed onto the button so the label
		// matches the stored value.
		field.setValue(asText());
	}
	public void update(String txt, boolean exec) { 
		if(doPrintFlag)
			printChanges("String",getEditableText(),txt);
		field.setValue(txt);
		super.update(txt,exec);
	}
	
	static S myS = new S();

	public void layOut() {
		// The ratio is set before super.layOut so the field geometry copied below reflects it.
		setRatio(0.99);
		super.layOut();
		field.setLocation(super.getFieldLocation());
		field.setSize(super.getFieldSize());
		field.setRepeat(false);
	}
	public static final Color runningColor = new Color(171,224,137,255);
	public static boolean executing = false;
	public static final  String  BUTTONHEADER = "ButtonHeader" ;
	public void	weakActionPerformed(Object source, ActionEvent e) {
		// Saving and restoring the flag in finally means a nested press leaves executing true for
		// the outer action, and an exception inside inform still resets it.
		boolean entryExecuting = executing;// true if this isn't the first
		// When FocusForum.okToRun() is false, the press does nothing, and the chart is not updated
		// either.
		if(!FocusForum.okToRun()){
			return;
		}
		try{
			executing = true;
			inform(e);
		}finally{
			executing = entryExecuting;
		}
		GBL.updateChart("ButtonParam");
	}
	void setValue(Object v){//external to internal object
		// A string that Complex.valueOf parses is stored as a number; any other string is stored
		// as text.
		if(v instanceof String){
			String s = (String)v;
			Complex c = Complex.valueOf(s);
			if(c!=null)
				update(c,false);
			else
				update(s,false);
		}else if(v instanceof Complex)
			update((Complex)v,false);			//this guy will push a new value to the button
		else
			ICode.doThrow(srcTag, "BadAssign",v.toString());
	}
	/**
	 * Returns the button text as a Complex when it parses, and otherwise as the raw string.
	 */
	Object getWorkingValue(){
		String s = field.getWorkingValue();
		Complex v = Complex.valueOf(s);
		if(v!=null)
			return v;
		return s;
	}

	public String getSaveText(){
		String rval = "";
		rval += XMLLike.encapsulate("name", getLabelText());
		Object v = getWorkingValue();
		// Complex values are saved at full precision so they can be read back with no rounding.
		if(v instanceof Complex)
			v = ((Complex)v).fullPrecisionString();
		rval += XMLLike.encapsulate("value",v.toString());
		rval = XMLLike.encapsulate(SCButtonParam.BUTTONHEADER,rval);
		return rval;
		
	}
	public void whenDeleted(){
	}
	public String getCharacterizer() {
		String str = field.getDisplayValue();
		return str;
	}

	public boolean willBeOK(String s) {
		return true;
	}

	public boolean execute(String s) {
		return false;
	}
	/**
	 * A null input counts as success. Only the value entry is applied; if it is missing, the
	 * button keeps its current value.
	 */
	public boolean fromXMLLike(XMLLike xmlLike) {//true on success
		if(xmlLike == null)
			return true;
		String val = null;
		if(xmlLike.takeTagIf(BUTTONHEADER)){
			while(xmlLike.continueUntilEnd(BUTTONHEADER)){
				if(xmlLike.takeEntityIf("name")){
					//the name is consumed but not used
				}
				if(xmlLike.takeEntityIf("value"))
					val = xmlLike.getEscapedTextString();
				else
					xmlLike.discardEntity();
			}
			if(val!=null)
				update(val,false);

		}else
			return false;
		return true; 		
	}
	public boolean doTune(int clicks, double clickScale, double controlScale) { return false; }//not tuneable yet

	public static Dictionary makeModifiers(int em) {
		// The bits tested, 64, 128, 512 and 256, are the InputEvent SHIFT, CTRL, ALT and META down
		// masks. Each flag becomes a Complex built from a boolean.
		Dictionary d = Dictionary.createDictionary("shift", new Complex((em&64)!=0),
												"control", new Complex((em&128)!=0),
												"alt", new Complex((em&512)!=0),
												"meta", new Complex((em&256)!=0));
		return d;
	}
	Boolean running = false;
	void inform(ActionEvent e){
		int em = e.getModifiers();
		Object modifiers = makeModifiers(em);
		inform(modifiers);
	}
@Override
	public void stab(SCSimpleParam newOnes) {
		super.stab(newOnes);
	}
	/**
	 * Assigning a value also fires the button. The synthetic event has modifiers 0, so all four
	 * flags are false.
	 */
	public Object set(Environment e, Object v){
		setValue(v);
		inform(new ActionEvent(this,0,"setFromAnvil"));
		return v;
	}
	static public SCSimpleParam create(SCParamList h,XMLLike xmlLike) {
		if(xmlLike == null)
			return null;
		SCSimpleParam rval = null;
		String name = null;
		String value = null;
		// The header is optional here, so the loop reads name and value entries either way.
		xmlLike.takeTagIf(BUTTONHEADER);
		while(xmlLike.continueUntilEnd(BUTTONHEADER)){
			if(xmlLike.takeEntityIf("name"))
				name = xmlLike.getTextString();
			else if(xmlLike.takeEntityIf("value"))
				value = xmlLike.getEscapedTextString();
			else
				xmlLike.discardEntity();
		}
		if(value==null){
			// For example, a record with name "Run" and no value makes a button whose value is
			// "Run".
			value = name;//a button without a value shows its name
		}
		rval = new SCButtonParam(h,value,name);
		return rval; 		
	}
}
