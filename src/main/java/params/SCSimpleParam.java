package params;

import jalnobex.ChartControl;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.ScreenImage;

import analyze.AnalyzeEnv;

import interfaces.Holder;
import interfaces.TagSupport;

import interp.AnArray;
import interp.BadAssign;
import interp.ClassStruct;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.InterpException;
import interp.SrcTag;
import interp.Syntax;
import interp.Token;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import lists.ComplexList;
import lists.RestartChangeListener;
import lists.SafeChangeListener;
import lists.WeakList;

import parameters.DisplaySpace;
import parameters.FormatDialog;
import parameters.LineEditable;
import parameters.ParamRange;
import parameters.SCParamCallBack;
import parameters.SmartTextField;
import parameters.SmithLabel;
import parameters.WeakActionListener;
import parameters.WeakFocusListener;

import storage.SetSrcTag;
import storage.Storage;

import universe.Universe;

import utilities.FocusForum;
import utilities.KeyEventHolder;
import utilities.MouseEventContainer;
import utilities.Resizable;
import utilities.S;
import utilities.WarningFrame;
import utilities.WeakKeyEventDispatcher;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;

/*
 *
 * This is a general numeric parameter class.
 *
 * The "asText" method is the "GET" method that returns the text for the parameter.  This text can either be
 * a parameter definition (text starting with "=") or a simple value (a numeric value).
 * When the "current" value is updated, the parameter definition is abandoned in favor of the new value.
 */
public abstract class SCSimpleParam extends Resizable implements ActionListener, WeakMouseEventHandler, WeakActionListener, FocusListener, LineEditable,
                                                                 Holder, Storage, SetSrcTag {

  public SCSweepParam     sweepParam     = null;
  public SCDefinedParam   definedParam   = null;
  
  
  static int ident=0;
  /**
   * Numbered in creation order; appears in trace output.
   */
  public int myIdent = ++ident;
  public enum ChartUpdateMode {
	NORMAL,
	LAZY,
	NONE ;
   };
  ChartUpdateMode          chartUpdateMode       = ChartUpdateMode.LAZY ;
  
  public Boolean     updatedateMode          = true ;
  
  Holder holder = null;   
  @Override
public void setHolder(Holder h) { holder = h ; }
  @Override
public Holder getHolder( ) { return holder ; }

  public static SCSimpleParam focused = null;
  public RestartChangeListener.Observers observers = new RestartChangeListener.Observers();
  public DisplaySpace displaySpace =  Syntax.defaultDisplaySpace;

  public int     formatNumChars = 0;
  
  public boolean overlayIsBADString = false;

  public static final int NOSTANDARD = 0;  //Define all the standard types here
  public static final int STANDARDCAPACITOR = 1;
  public static final int STANDARDINDUCTOR = 2;
  public static final int STANDARDRESISTOR = 3;
  private int tuneType;  //Use the above constants when altering this field
  private boolean isOptional = false;
  
  public boolean noPrevent = false;

  public FormatDialog formatDialog = null;
  public boolean noFormatSupport = false;
  
  
  public SmartTextField field;
  private SmithLabel  fLabel;       // what the parameter does
    
  ActionListener formatActionListener = new ActionListener() {
	  
  @Override
  public void actionPerformed(ActionEvent e) {
		  String cmd = e.getActionCommand();
		  
		  // The "deleted" command drops the dialog only after confirmation; any other command
		  // copies the digit count and reformats.
		  if (cmd.equalsIgnoreCase("deleted")) { 
			  boolean doIt = GBL.confirmDialog("Delete Param Properties?");
			  if (doIt) { formatDialog = null; reformat(); }
		  }
		  else {			  
			  formatNumChars   = formatDialog.getNumChars();
			  
			  reformat();
		  }
	  } };

	  KeyEventDispatcher keyEventDispatcher; 
	  
  
	  /**
	   * The saving name is also recorded once among the legacy names.
	   */
	  public void setNameForSaving (String s) {
		nameForSaving = s ;
		if ( ! legacyNames.contains(s) ) { legacyNames.add(s) ; }
	  }
	  
  ArrayList<SCParamCallBack> actions;      // callbacks when enter hit
  ArrayList<String>          legacyNames   = new ArrayList<String>() ;
  ArrayList<String>          alsoKnownAs   = new ArrayList<String>() ;  //aliases (synonyms and so forth) that scripts may use
  String                     nameForSaving = null; 
  public String              theRestoreValue = null; //This field is used by get/setRestoreValue
    
  String               imageString      = null;
  String               editableText     = null;     //"raw text", as entered in the box.
  
  
  Complex           numericValue      = null;     //either after parameter definition or because numeric value entered, a numeric value
  private double            ratio;                // width taken by field, rest by fLabel 
  public boolean            labelIsVisible = true;
  private Color             oldBackground = Color.gray;   // to remember the non-pinky background
  int                       justification = 2;
                                                  
  public static final MyPink       myPink        = new MyPink();
  
  static final S myS = new S();
  
  public static boolean doPrintFlag = false;
  
  ChangeEvent lostFocusChange = new ChangeEvent("lostFocus");
  
  public boolean justReport = false;
  
  boolean isDerived = false;
  
  public ChangeListener watchAllChanges = new ChangeListener( ) { @Override
public void stateChanged(ChangeEvent c) { } } ;
  ArrayList<SafeChangeListener> changeListeners = new ArrayList<SafeChangeListener>();
  
  WeakList<SafeChangeListener> definitionListeners = new WeakList<SafeChangeListener>() ;
  
  AtomicBoolean tellingChangeListeners = new AtomicBoolean(false) ;

  ChangeEvent changeEventThis = new ChangeEvent(this);
    
  static int dog=0;
  
  SmartTextField.Formatter formatter = new SmartTextField.Formatter() { @Override
public String format(Object o) { 
	  if(o instanceof Complex) {
		  Complex c = (Complex)o;
		  return c.toString( getNumChars(), true , true , inPolarMode()  ) ; 
		   }
	  return "" + o;
	  }
	 };
	  

public abstract ParamType getParamType();
	  
	 

  @Override
  public boolean setTune     (String p) {return false;}
  @Override
  public abstract boolean doTune (int clicks, double clickScale, double controlScale);
   
  
  public boolean linearTuneMode() {
    if (formatDialog == null)                                             return false;
    if (FormatDialog.TuneMode.LINEAR == formatDialog.getIncMode())        return true;
    else                                                             return false;
  }
  
  public boolean discreteTuneMode() {
    if (formatDialog == null)                                             return false;
    if (FormatDialog.TuneMode.DISCRETE == formatDialog.getIncMode())      return true;
    else                                                             return false;
  }
  
  
  Complex getIncrementValue() {
    // Without a dialog, the increment is 1.
    if (formatDialog == null)               return Complex.ONE;
    
    return formatDialog.getIncrement();
  }
  
  /**
   * Round the values to 3 digits after the decimal.  This means that less precise
   * inputs will not round to something close to their own value if they are on
   * the boundary between choices.
   * @param d
   * @return
   */
  double roundedDiscreteChoice(double d) { 
    // Rounds to three decimals so that float noise compares equal to a choice. For example,
    // 0.29999996 scales to 299.99996, rounds to 300 and returns 0.3.
    double tmp = d * 1000;      // move three digits to right of decimal point
    tmp = Math.round(tmp);          // now it will not be ".99999" or ".999996", etc.
    return tmp / 1000;          // and back again
    
  }

  /**
   * Steps a magnitude one place along the dialog's discrete choice list, carrying across decades.
   * Each list entry is divided by 10 so that the choices fall in the same band as the normalized
   * fraction below. With entries 1, 2, 5 (choices 0.1, 0.2, 0.5), stepping 30 by +1 gives 50 and
   * by -1 gives 20. Requires formatDialog to be set.
   */
  public double discreteUpdateWorker(double val, double num) {
    if (num == 0)                               return val;         //"no go" instruction
    
    // Whatever the click count, one call moves at most one choice.
    if (num >  1)                               num = 1;        //bound change in choices
    if (num < -1)                               num = -1;        //bound change in choices
    
    ComplexList opts = formatDialog.getDiscreteValueArray();
    double choices[] = new double[opts.size()];
    
    for (int i=0; i<choices.length; i++) {
      choices[i] = roundedDiscreteChoice(opts.get(i).real() / 10); 
    }
    
    // The step works on the magnitude, and num takes the sign of the value. This keeps the
    // direction of the value itself: for -30 a positive num shrinks the magnitude, so the value
    // rises.
    double sign = Math.signum(val);
    num = num * sign;
    val = Math.abs(val);
    if (val == 0)                              return 0;
    // Together with the ">= 1" step below, this leaves value = fraction * 10^exp with fraction in
    // [0.1, 1). For example, 30 gives 0.3 with exp 2, and 0.03 gives 0.3 with exp -1, since the
    // cast truncates toward zero.
    double exp = (int)(Math.log(val) / Math.log(10));
    double decade = Math.exp(exp * Math.log(10));
    
    
    
    double fraction = val / decade;
    fraction = roundedDiscreteChoice(fraction);
    // A fraction that rounds to exactly 1 (for example 9.9996) also folds into the next decade.
    if (fraction >= 1) { fraction = fraction / 10; exp += 1; }
    
    fraction = roundedDiscreteChoice(fraction);
    
    int sel;
    for (sel=0; sel<choices.length; sel++) {
      if (choices[sel] >= fraction) break;
    }
    // A fraction above the largest choice takes the smallest choice of the next decade.
    if (sel == choices.length) { sel = 0; exp += 1; }   //we didn't find a match to the top, so wrap to bottom
    
    // When the value sits between choices, snapping to the upper choice already counts as the
    // upward step, so num drops to 0. A downward step still moves one below the snapped choice.
    // With the choices above, 0.3 snaps to 0.5; +1 stays at 0.5 and -1 gives 0.2.
    if (choices[sel] != fraction)                    //if we did not match the last time
    {
      fraction = choices[sel];
      if (num > 0) num = num - 1;                //Go to last but one choice
      
    }
    sel = (int)(sel + num);
    // Stepping below the first choice borrows a decade. Stepping past the last choice adds one
    // through the truncating division, and the modulo folds sel back into range. Since num is at
    // most 1 either way, sel is never below -1 here. Example: 10 (0.1, exp 2) stepped by -1 gives
    // 0.5 with exp 1, which is 5.
    if (sel < 0)                     exp -= 1;
    exp += sel / choices.length;                    // note truncation
    sel = ( (sel + choices.length) % choices.length);
    fraction = choices[sel];
    
    double rval = sign * fraction * Math.exp(exp * Math.log(10));
    return rval;
  }
  
  /**
   * Zero has no decade, so the dialog supplies the first step. A purely imaginary value steps on
   * its imaginary part. Otherwise the real part steps and the imaginary part keeps its ratio to
   * it: 30+15j stepped up with choices 1, 2, 5 gives 50+25j.
   */
  Complex discreteUpdate(Complex from, double num) {

    if (from.isZero()) return formatDialog.nudgeFromZero((int)num);
    
    double real = from.real();
    double imag = from.imag();
    
    if (real == 0)   return new Complex(0, discreteUpdateWorker(imag,num));

    //otherwise use the real axis, which is the one that actual choices flow along
    
    double ratio = imag / real;
    double tmp = discreteUpdateWorker(real, num);
    
    return new Complex(tmp, tmp * ratio);
  }
  
 /**
  * Computes the tuned value for a number of clicks and returns from unchanged when there is no
  * format support. Discrete and geometric results are clamped into the dialog range at the end;
  * linear mode relies on advanceInRange and returns early.
  */
 public Complex tuneWorker(Complex from, int clicks, double clickScale, double controlScale) { 
  if (ensureFormatDialogIfSupported() == false)       return from;
  
  Complex to = Complex.ZERO;
  
  // In discrete mode only the sign of clickScale matters.
  if (discreteTuneMode())          { clicks = (int)(clicks * Math.signum(clickScale));
                                     to = discreteUpdate(from,clicks);
                                   }
  else {
    if (linearTuneMode())          { clickScale = Math.signum(clickScale);
                                     Complex inc = getIncrementValue().times(clicks * clickScale * controlScale);
                                     to = formatDialog.advanceInRange(from, inc);
                                     
                                     return to;
                                   }
 /*
  * This handles geometric tune mode
  *   The value is multiplied by a constant factor per click when it gets bigger.
  *   We correspondingly multiply by the inverse factor for negative values.
  *   
  * When the value is (essentially) zero, it is necessary to step up from scratch using a 
  *   specific increment.
  */
                                   
                                                                        //otherwise geometric
    double scale = 1.0 + clickScale * controlScale;                     //need to scale by geometric factors
    // The factor is scale raised to the click count. For example, clickScale 0.01, controlScale 1
    // and three clicks give 1.01^3, about 1.0303.
    double log = Math.log(scale);
    double factor = Math.exp(log * clicks);
    
    if (from.isZero())             { clicks = (int) (clicks * Math.signum(clickScale));
                                     to = formatDialog.nudgeFromZero(clicks);
                                   }
    else { 
      // For a negative real part, or a negative purely imaginary value, the factor is inverted so
      // that a positive click still raises the value. At factor 1.01, -10 becomes about -9.90.
      if (from.real() == 0 && from.imag() < 0 ) factor = 1 / factor;
      if (from.real() <  0)                     factor = 1 / factor;
      
                                       to = from.times(factor);  
    }
  }
  
  // Values this small snap to exactly zero, so the next click goes through nudgeFromZero instead
  // of multiplying a vanishing number.
  if (to.magnitude() < 1.0e-24)       to = Complex.ZERO;
  
  
  // The direction comes from the real part, falling back to the imaginary part. An unchanged value
  // counts as not going up.
  double dir = to.real() - from.real();        //this is the direction of motion.
  if (dir == 0)  dir = to.imag() - from.imag();
  
  Complex tmp = formatDialog.forceInRange(to,  dir > 0);  //at top of range if going up
  to = new Complex(tmp);
  
  return to;
 }
/* *****************************************************************************************
 * This defines the number of characters to show in this particular literal.
*/

 
 public int getNumChars()    {
  // Priority: the per-parameter digit count from the format dialog, then the preferences menu when
  // it exists, then 4.
  if ( 0 != formatNumChars )                                                return formatNumChars; //first priority

  if ( GBL.thePreferencesMenu != null )  return PreferencesMenu.getNumParamChars(); //second priority, it exists
  
  return 4;                                                             //punt -- need number here so we have one
}

 
 public void unPinkify() {
   field.setBackground(oldBackground);
 }
 
 /**
  * Order: watchAllChanges, then the callbacks in the order added, then a chart update according to
  * chartUpdateMode. NONE skips the chart.
  */
 public void executeCallBacks() {
	 watchAllChanges.stateChanged(new ChangeEvent("call back 1"));
   
   for (SCParamCallBack action : actions) {
     action.cb(this);
   }
	
	 
	 switch (chartUpdateMode) {
	   case NORMAL:
		   GBL.updateChart(() -> "SCSimpleParam " + getLabelText() + " update on callbacks" ); 
		   break;
	   case LAZY:
		   GBL.lazyUpdate(() -> "SCSimpleParam " + getLabelText() + " update on callbacks" ); 
		   break;
		default: break;
	 }
 }
  
	 
	 public void setChartUpdateMode( ChartUpdateMode mode ) {
	   chartUpdateMode = mode ;
	 }
	 
	 public abstract boolean willBeOK(String s);
			  
	 public abstract boolean execute(String s);
	  
	 public void onFocusGained(FocusEvent evnt) { //A general interface for parameters to do something when they gain focus
	  String str = evnt.toString();   // retrieves inforamtion about focus event
	  int check;
	  check = str.indexOf("TRAVERSAL");
	  check   = -1;
	  
	  if (check > 0) { ScreenImage.uncoupleEditLine(); }
	  else           { ScreenImage.coupleEditLine(this); }
	  
	  if (GBL.theStandards != null) GBL.theStandards.setVisible(tuneType != NOSTANDARD);
	  
	  selectField();
	  
	  Color t = field.getBackground();
	  // The pink background is recognized by its type, so pink is never saved as the colour
	  // unPinkify restores.
	  if (t instanceof MyPink == false) oldBackground = field.getBackground();
	  
	  
	 } //End onFocusGained( )
	  

  @Override
  public String toString() {
    return new StringBuilder("SCSimpleParam: ").append(fLabel.getValue()).append("=").append(field.getText()).toString();
  }  //End toString()
  
  
  /*
   * Add a call back for the Param.  A call back can only be added once
   * @param SCParamCallBack     This is the call back to add
   * @return void
   */
  public void addCB(SCParamCallBack a) {
    // Null and already-registered callbacks are ignored.
    if (a != null && actions.contains(a) == false)  actions.add(a);
  }
  
  
  @Override
  public void setForeground(Color c) {
    field.setForeground(c);
  }
  
  @Override
  public Color getForeground( ) {
    return field.getForeground();
  }
  @Override
  public void layOut ( ) {
    // The width is split by ratio. Justification 2 puts the field on the left, otherwise the
    // label. At width 200 and ratio 0.65 the field is 130 wide, and the label is 70 wide at x 130.
    int width  = getSize( ).width;
    int height = getSize( ).height ;
    
    field.setSize((int)(width * ratio), height);
    fLabel.setSize((int)(width * (1 - ratio)), height);
    fLabel.setLocation((int)(width * ratio), 0);
    fLabel.setVisible(labelIsVisible);  //Often when the label is used as the value, the label is invisible
    
    if (justification == 2) {
      field.setLocation(0, 0);
      fLabel.setLocation((int)(width * ratio), 0);
    }
    else {
      fLabel.setLocation(0,0);   // label is at base value
      field.setLocation((int)(width * (1 - ratio)), 0);
    }
  } //End layOut()
  
  
  public void setJustification(int just) {
    justification = just;
    
    if (just == 2) field.setJustification(4);
    else           field.setJustification(2);
    
    fLabel.setJustification(just); 
  } //End setJustification()
  
  
  String getPolarMode( ) {
	  if ( formatDialog != null )      return formatDialog.getPolarMode( );
	  return "system" ;
  }
  
  boolean inPolarMode( ) {
	String m = getPolarMode();
	// "system" defers to the preferences menu setting.
	if (m.equals("system")) m = PreferencesMenu.getPolarMode();
	
	return m.equals("polar") ;
  }
  

  /**
   * A generalized version of reformat that does a "needed" reformat after there is a change in the format dialog
   */
  public void reformat( ) {
	updateNumericImage();
  } //End reformat( ) 
  

    

  
  /** 
   * This should NO LONGER be used.
   * Instead use update -- as in  parama.update("string") or paramb.update(5.4323)
  */
 public void setText(String s) {
	 S.e("CALL TO SET TEXT OF SIMPLE PARAM:" + s);
  } //End setText()
 
	  
  
 /**
  * Construct a parameter labelled with the name carried by the source tag
  * @param stag - the source tag of this parameter
  */
    public SCSimpleParam(SrcTag stag) {
    this(null, "<value>", stag.get().gets(), null);
    srcTag = stag;
  } //End constructor SCSimpleParam(SrcTag stag)
  
  
  public SCSimpleParam(Holder h, String value, String lbl, SCParamCallBack cb) {
	super("SimpleParam." + lbl);
	
	srcTag = new SrcTag(new Token(lbl));
	
	
    holder =  h;
    
    actions   = new ArrayList<SCParamCallBack>();
    
    field = new SmartTextField(() -> pinkify() )
      { @Override
        public void setBackground(Color c) {
          super.setBackground(c);
          ScreenImage.setEditLineBackground(c);
        }
      };
    field.setFormatter(formatter);
    
    
    // setEditableText runs before fLabel is created, so anything it reaches must tolerate a null
    // label.
    setEditableText(value);
    
    
    new WeakFocusListener(field, this);
    setRatio(0.65);

    field.setLocation(0, 0);
    field.setHorizontalAlignment(4);
    
    field.setMargin(new Insets(0,0,0,0));
    field.setB(true);
    
    
    fLabel = new SmithLabel(lbl, 2);
    fLabel.setLocation((int)(getSize( ).width * (1 - ratio)), 0);

    add(field);
    add(fLabel);

    addCB(cb);
    
    field.addActionListener(this);    
    new WeakFocusListener(field, this);
    oldBackground = field.getBackground();

    InputVerifier verifier = new InputVerifier() {
    	@Override public boolean verify( JComponent arg0 ) {
    		return performVerify( arg0 );
    	} //End verify
    }; //End Anonymous InputVerifier
    
    field.setInputVerifier(verifier);
    

    field.setName(getLabelText());
    
    boolean supportsFormat;
    // getParamType is abstract and runs here inside the constructor, before subclass fields are
    // initialized, so implementations must not depend on their own instance fields.
    supportsFormat = getParamType() == ParamType.NUMERICPARAM || getParamType() == ParamType.NATIVENUMERIC; 
    
    
     // This field keeps the dispatcher referenced for as long as the parameter lives; only the
     // WeakKeyEventDispatcher wrapper is handed to the focus manager.
     keyEventDispatcher = new KeyEventDispatcher() { @Override
	 public boolean dispatchKeyEvent(KeyEvent e) {
  	  
  	  KeyEventHolder keh = new KeyEventHolder(e, e.getID());

  	  return interceptKeyEvent(keh);
     } };
     KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new WeakKeyEventDispatcher("SimpleParam:" + getPath() , keyEventDispatcher));

     // Only numeric parameter types get mouse handling, and with it wheel tuning and the
     // right-click format dialog.
     if (supportsFormat) new MouseEventContainer(field, this);
     tuneType = NOSTANDARD;    
  
  } //End main Constructor
  

  /**
   * The dispatcher sees every key event in the application, so it acts only while this field owns
   * focus and only on key presses. The up and down arrows tune by one click at scale 0.01 and
   * consume the event; every other key passes on. Needs GBL.thePreferencesMenu to be set.
   */
  boolean interceptKeyEvent(KeyEventHolder keh) {
  
  	  if (field.isFocusOwner() == false) {
	  return false;
  	  }
  	  
  	  if (keh.pressedP() == false) return false;
  	  
  	  double controlScale = GBL.thePreferencesMenu.
  			  getControlScale(keh.shiftP(), keh.ctrlP() || keh.metaP());  
  	  if (keh.isKeyCode(KeyEvent.VK_DOWN)) { doTune(-1, .01, controlScale); return true; }
  	  
      if (keh.isKeyCode(KeyEvent.VK_UP))   { doTune(1, .01, controlScale);  return true; }
      
  	  return false;
  }
   
  /**
   * Wheel events tune only while the field has focus. A third-button click opens the format dialog
   * at the click position, creating it on first use. With no format support, the event is reported
   * as handled.
   */
  @Override
public boolean mouseEventHandler(MouseEventContainer meh) {
	  
	if (field.isFocusable() == false)       return false;
    
	if (field.isFocusOwner()) {    
      processMouseWheel(meh);
    }
    
    if (meh.btn3P()) {
      if (noFormatSupport) return true;
      
      if (formatDialog == null) createFormatDialog();
      
      formatDialog.setLocation(meh.getLocationInThis(null));      
      formatDialog.popup(getPath());
    }
    
    return false;
  } //End MouseEventHandler
  
  
  /**
   * Perform verification
   * @param arg0 The component to verify.  If null, just indicate the success of the verification.
   * @return If arg0 is null, true if the data would validate and false otherwise.
   */
  public boolean performVerify(JComponent arg0) {
    // With a null component, only the check is made and the pink is cleared. With a component,
    // accepted text is also applied through doAction(false), which keeps the edit line coupled. A
    // failed verification is reported to the warning frame.
    boolean rval = willBeOK(field.getText());
    
				if (rval) {
					if (arg0 == null) unPinkify();
					else              rval = doAction(false);
				}
				if (rval == false) { willBeOK(field.getText()); } //to allow breakpoint here
				WarningFrame.addWarn("parameter named:" + getLabelText(), rval == false, "Failed verification with value:" + field.getText());
				return rval;
  } //end performVerify( )
  
	  
	  
  /**
   * Given the things in here, guess what the increment is
   * @return
   */
	  private double chooseIncrement() {
		  // Picks about one percent of the value, rounded to one significant digit. For example,
		  // 345 gives mantissa 3.45 with exponent 2, rounds to 300, and yields increment 3. Values
		  // that are not numeric, or are zero, get 1.
		  Double tmp = asDouble();
		  if (tmp == null) return 1.0;      //no choice
    
		  double val = Math.abs(tmp); 
    
		  if (new Complex(val).essentiallyEquals(Complex.ZERO)) return 1; 
    
		  double logVal = Math.log10(val);
		  double exp = Math.round(logVal);
		  double mantissa = Math.exp((logVal - exp) * Math.log(10));
		  
		  // Rounding the logarithm can leave the mantissa below 1 (for 345, log 2.54 rounds to 3,
		  // giving mantissa 0.345). This loop brings it back into [1, 10).
		  while (mantissa < 1) { mantissa = mantissa * 10; exp = exp - 1; }
		  double rounded = Math.round(mantissa);
		  double about = rounded * Math.exp(exp * Math.log(10));
    
		  about = about / 100;
    
		  return about;
	  } //End chooseIncrement()
  
  private void createFormatDialog(){
    formatDialog = new FormatDialog (this, GBL.theFrame, "format");
    
    formatDialog.setIncrement(chooseIncrement());
    formatDialog.addActionListener(formatActionListener);
  } //End createFormatDialog( )
  
  void updateWarningFrame(boolean rval) {
    if (PreferencesMenu.verifyFailures.has() && rval == false) {
      WarningFrame.addWarn("Parameter named " + fLabel.getValue(), rval == false, "Failed verification");
    }  
  } //End updateWarningFrame( )
  
  /** 
   * Tunes the parameter with the mouse wheel.
   * If the shift key is down, the rate should be small.
   * If the ctrl key is down, the rate should be small.
   * The variations allow for the user to selet the rate of variation of parameters
   * such as the frequency, just using the mouse wheel (without the necessity of the data entry
   * dialog. 
   * @param meh
   */
  @Override
public void processMouseWheel(MouseEventContainer meh) {

    double clickScale = GBL.thePreferencesMenu.getWheelScale(0);
    boolean ctrl = meh.ctrlP() | meh.metaP();
    boolean shft = meh.shiftP();
    
    double controlScale = GBL.thePreferencesMenu.getControlScale(shft, ctrl);
    
    if (meh.wheelAmount( ) != 0) doTune(meh.wheelAmount( ), clickScale, controlScale);
  }

  /**
   * Ensure that the color is "pink".
   */
  public void pinkify() {
    // The field turns pink only while it has focus or is shown in the edit line, so changes made
    // elsewhere do not mark it as edited.
    if (field.isFocusOwner() || ScreenImage.amBeingEdited(this)) {
      field.setBackground(myPink);
    }
  } //End pinkify()
  
  
  /**
   * Perform an action on the request coming from the GUI <b>enter</b> target.
   * @param uncouple When true, the "edit line" is uncoupled and focus returns to the main window.
   * @return True if successful, false on failure;
   */
  public boolean doAction(boolean uncouple) {
	  String text = field.getText();
	
	// Text starting with "=" is a definition. It is stored as text, the cached number is dropped,
	// focus leaves the field, and asComplex forces the first evaluation before the chart redraws.
	// This path always returns true; errors appear on evaluation.
	if (isDef(text) ) {  
		//create a new parameter definition in text
      
		setEditableText(text);
		unPinkify();
		numericValue = null;
		ScreenImage.uncoupleEditLine();
		FocusForum.removeFocus();
		asComplex();
		GBL.updateChart("equationAssign");
      
		return true;
	}

	// Otherwise the subclass interprets the text, and the overlay is cleared whatever the outcome.
	boolean rval = execute(text);  //give the specific class first crack
	field.setOverlay(null);
	if (rval)  {  //completed successfully
		unPinkify();    //so change back to the normal color
    
		if (uncouple) {
			ScreenImage.uncoupleEditLine(); //Do not couple the line to the currently active parameter
			if (GBL.theWindow != null) GBL.theWindow.requestFocusInWindow();
		}

	}
	return rval;
	
} //End doAction( )
  
  /**
   * Catches simple parameter action perormed.
   * ALTERNATIVELY DEFINES THE PARAM TO THE TEXT STRING
   * @param e
   */
  
@Override
public void weakActionPerformed(Object t, ActionEvent e) {
	doAction(true);
} //End weakActionPerformed( )
  
  @Override
public void actionPerformed(ActionEvent e) { 
    doAction(true);
  } //End actionPerformed( )

  

  @Override
public boolean isFocusOwner() {
    return field.isFocusOwner();
  } //End isFocusOwner( )
  

  
  /** 
   * Gets the focus to the editable line
   * For some reason, just telling the text field to request focus does not work.
   * So right after you grab focus, you have to "select it" as well
   */
  public void getFocus() {
    FocusForum.grabFocus("SCSimpleParam:" + fLabel.getValue(), field);
    selectField();
  } //End getFocus( )
  
  @Override
public void focusGained(FocusEvent e) {
    // Holds the parameter whose field has focus; focusLost clears it.
    focused = this;
    field.setFocused(true);
    onFocusGained(e);
  } //End focusGained( )
  
  public String getPath() {
    String path = buildHoldingPath( ) + getLabelText();
    return path;
  }
   
  /**
   * A single class to print changes on demand
   * @param kind
   * @param o
   * @param n
   */
  public void printChanges(String kind, Object o, Object n) {
    // Unchanged values are never printed, and output appears only for traced paths.
    if (doPrintFlag == false) return;
    
    String path = getPath();
    
    if (o != null && o.equals(n) == true) return;
    if (o instanceof Complex && n instanceof Complex && ((Complex)o).equals((Complex)n))  return;
    if (o instanceof String && n instanceof String && ((String)o).equals( (String) n))    return;
    
    String text;
    if (n instanceof Complex) {
      Complex c = (Complex) n;
      text = c.fullPrecisionString();
    }
    else text = "" + n;
    
    if (GBL.thePreferencesMenu != null && GBL.thePreferencesMenu.beingTraced(path)) {
      S.p("TRACED: SCSimpleParam[" + myIdent + "]:" + kind + " " + path + ":" + text);
    }
    
  }
  void lostFocus() {
    watchAllChanges.stateChanged(lostFocusChange);
  }
  @Override
public void   focusLost (FocusEvent arg0) { field.setFocused(false); lostFocus() ; focused = null; }
  
  @Override
  public void setFocusable(boolean b) { field.setFocusable(b); }
  
  /**
   * Ratio 0 leaves the field no width, so it is made unfocusable.
   */
  public void     setRatio      (double r) { field.setFocusable(r != 0); ratio = r; }
  public double   getRatio      ( )        { return ratio; }
/**
 * Null-safe because getPath can be reached from the constructor before fLabel exists.
 */
public String getLabelText ( ) {
  return (fLabel == null ? "null" : fLabel.getValue());
}
 
public void   setLabelText (String lbl) { fLabel.setValue(lbl); }
public SmithLabel    getLabel     ( )        { return fLabel; }
public void   selectField  ( )          { field.selectAll();       }



//Format Dialog things

/**
 * This function adds a participant in a user defined parameter pick list.
 * @param p
 */
public void addUserDefinedParam(SCSimpleParam p) {
  if (formatDialog == null) createFormatDialog();
  formatDialog.addUserDefinedParam(p);
}

/**
 * Creates the dialog on first use. Returns false only when format support is off.
 */
boolean ensureFormatDialogIfSupported() {
  if (noFormatSupport)         return false;
  
  if (formatDialog == null) createFormatDialog();
  
  return true;
}


/**
 * Add a button to the pop up dialog allowing new local choice.
 * @param al
 * @param names
 */
public void addUserDefinedButtonsToFormat(WeakActionListener al, String ... names) {
  if (ensureFormatDialogIfSupported())
  formatDialog.addUserDefinedButtons(al, names);
}

public Point     getFieldLocation  ( ) {
  return field.getLocation();
  
}
public Dimension getFieldSize      ( ) {
  return field.getSize();
}

public void      removeField       ( ) {
  remove(field);
}


@Override
public void setTuneType (int t)   { //define the class of the associated thing for built-in use the standard type constants
  tuneType = t; 
  }


@Override
public int getTuneType () { return tuneType;  }

public void addLegacyName(String n) {
  legacyNames.add(n);
}

public void setLabelColor(Color clr) {
  fLabel.setColor(clr);
}

  

public void addAKA(String ... args) { //Add Also Known As  This allows for alaises, often not visible on the GUI but used in scripts
  for (String arg : args) alsoKnownAs.add(arg);
  
  }

public void setSweep(SCSweepParam sweep) {
  sweepParam = sweep;
}

public void setJustReport(boolean just) {
  if (just == justReport)     return;
  
  justReport = just; 
  
  field.setJustReport(just);
}

public boolean getJustReport() {
  return justReport;
}

public boolean getIsDerived() {
  return isDerived;
}

public void setIsDerived(boolean val) {
  isDerived = val;
}



/**
 * Parameters that might need to be restored (for example, after an element is dragged in the schematic),
 * need ot register with thsi business the old "number".  If you change parameters that should not be "replaced",
 * such as when you mouse hover over them and things to ths, then you must call this function with a null string
 * @param s
 */
public void setRestoreValue(String s) { 
  
  if ( theRestoreValue == null && s == null) return;
  
  theRestoreValue = s; 
  }


public String getRestoreValue()       {
  String rval = theRestoreValue;
  
  return rval;
  }

public boolean hasRestoreValue()      { 
  /**
   * There are cases where getRestoreValue returns a null.  There are also cases where this code
   * does not know to "restore to null".  So the code must explicitly check to see if the restore
   * value is valid BEFORE it tries to "doAction".  However, if it is a null value, there is no
   * effective way to know for sure of it has been set to valid null or it is invalid null 
   */
  
  if (theRestoreValue != null) return true;
  
  return false;             
  }

public void featuresChanged() {
  if (sweepParam != null) sweepParam.featuresChanged();
}

/**
 * This is the same as "watchAllChanges" except only one class can use this, none of these can 
 * be added or removed
 * @param who
 */
public void setWatchAllChanges(ChangeListener who) { watchAllChanges = who; }

/**
 * Removing first keeps one entry per listener and moves a re-added listener to the end of the
 * notification order.
 */
public void addChangeListener(SafeChangeListener cl) { changeListeners.remove(cl); /* get rid of dups */ changeListeners.add(cl); }
public void removeChangeListener(SafeChangeListener cl) { changeListeners.remove(cl); }

public void addDefinitionListener(SafeChangeListener scl) { definitionListeners.addUnique(scl); }

/**
 * Skipped while loading. Definition listeners are one-shot: each is removed before it is called
 * and must register again to hear of the next change. While notifying, updateWorker ignores
 * updates, so a listener cannot feed a value back. The prior flag is restored for nested calls.
 */
void tellChangeListeners() { //use a more rapid tracking of things when the update function is called
  
  if (AnalyzeEnv.getLoading())    return;
  
  RestartChangeListener.maybeStale(this);

  boolean already = tellingChangeListeners.getAndSet(true);
  
  try {
  
    ChangeEvent e = new ChangeEvent(this);
  
    // changeListeners is iterated directly, so a listener must not add or remove change listeners
    // from inside stateChanged.
    for (SafeChangeListener cl : changeListeners) { cl.stateChanged(e); }
    Iterator<SafeChangeListener> iterator = definitionListeners.iterator();
    SafeChangeListener scl;
    while (iterator.hasNext()) { scl = iterator.next(); iterator.remove(); scl.stateChanged(changeEventThis); }

  } finally  { tellingChangeListeners.set(already); } 
}



public void formatFromXMLLike(XMLLike xmlLike) {
  String escapeWith = xmlLike.takeTag();
	
  if (ensureFormatDialogIfSupported() ) formatDialog.fromXMLLike(xmlLike, escapeWith);
}




public void setOptional(boolean v) {
  isOptional = v;
}

  
public boolean getOptional( ){return isOptional;}

public void whenDeleted() {
  /**
   * Any callbacks associated with deletion need to be performed here.
   */
  
  if (formatDialog != null)     formatDialog.performDoneAction();
  
  
  if (sweepParam != null)       sweepParam.whenDeleted();
}


public String  getCharacterizer() { System.out.println("SCSimpleParam getCharactizer called"); return "Characterizer"; }

@Override
public JTextComponent getTextComponent() { return field; } 

@Override
public boolean toVerify(JComponent arg0) {  return performVerify( arg0 );  }

@Override
public void onActionPerformed(ActionEvent e) { actionPerformed(e); }

public Color getFieldBackground() {
return field.getBackground();  
}

public void setFieldBackground(Color c) {
  oldBackground = c;
	field.setBackground(c);
	}

public void restoreText(String str) {
  if (willBeOK(str)) {
    setEditableText(str);
	  Complex c = Complex.valueOf(str);
    numericValue = c;
    updateNumericImage();
   }
}

public String getSaveText() {
  return getEditableText();
}

boolean isDef(String s) {
  // Only a leading "=" marks a definition; null is not one.
  if (s != null && s.startsWith("=")) return true;
  
  return false;
}

void initDefinedParam() {
  if (isDef(editableText) == false) definedParam = null;
}

//This alters the state of things.  Call before "updating the editable text".
void setEditableText(String s) {
  
  printChanges("set editable text to ", null, s);
  
  // Decided before any state changes: a rebuild is queued when the new text is a definition or
  // when an old definition is being discarded.
  boolean build = (isDef(s) || definedParam != null);

  editableText = s; 
  field.jam(editableText);
  
  // The previous definition is abandoned before its reference is replaced.
  if (definedParam != null) definedParam.abandon();
  
  definedParam = null;
  
  if (isDef(editableText)) {
    field.setEditValue(editableText);
    // The definition is parsed without its leading "=". A cached number cannot coexist with it.
    definedParam = new SCDefinedParam(this, editableText.substring(1));
    numericValue = null;
  }
  
  if (build) Universe.queueBuild("SCDefined");
  
}

String getEditableText() {
  // After a numeric update the text is null, so the number is reported at full precision instead.
  if (editableText == null && numericValue != null) {
    return numericValue.fullPrecisionString();
  }
  
  return editableText;
}

  
public double   asdouble (double dflt) { return ascomplex(new Complex(dflt)).real(); }
public Double   asDouble () { Complex c = asComplex();  return c != null ? Double.valueOf(c.real()) : null; } 
public Complex  ascomplex(double d) { 
  Complex   c = asComplex();
  if (c != null)   return c;
  
  return new Complex(d);
}

public Complex ascomplex(Complex dflt) { 
  Complex   c = asComplex();
  
  if (c != null)   return c;
  
  return dflt;
}

public void     setDefinedAs(ICode.ExecuteDefine d) { } // define parameters not supported by SCSimpleParam




public void setDspFormat(String s)         { 
  if (ensureFormatDialogIfSupported()) formatDialog.setDspFormat(s); }


/**
 * With a definition, every call reevaluates it. A numeric result is cached and shown, and
 * listeners are told only when it differs from the cached value. Any other result is shown as an
 * overlay, strings as they are and others prefixed "BAD:", and null is returned.
 */
public Complex getNumericValue() {
  overlayIsBADString = false;
  
  if (definedParam != null)                         {  //It is either a text or a numeric value
    Object o = definedParam.valueOf();                                          //switch is a defined parameter
    
    if (o instanceof Complex) {
      
      Complex c = (Complex) o;

      
      boolean same = c.equals(numericValue);
      
      numericValue = c;
      updateNumericImage();
      
      
      if (same == false)       tellChangeListeners();
      
      return c;
    }
    else                                            {
	  
      overlayIsBADString = (o instanceof String);
	if (overlayIsBADString)    field.setOverlay((String) o);
	else                       field.setOverlay("BAD:" + o);
      
      return null;
    }
  }                           //defined parameter null case
  else if (numericValue != null)                    { field.setOverlay(null); return numericValue;  }    // fast exit
  else return null;                                                      // cannot "grab" the number
} //End getNumericValue

public Complex asComplex() { return asComplex(true); }
/**
 * A definition that gives no number yields NaN, not null. With must false, a missing number
 * returns null without parsing the text. Blank text counts as zero. Text that does not parse
 * leaves numericValue null, so the next call parses it again.
 */
public Complex asComplex(boolean must) {
  
  SCDefinedParam.evaluating(this);
    
    
  Complex c;
  
  
  c = getNumericValue();  //Intended to be the case where the value is current and the define parameter has the same value. 
  if (c != null) return c;
  
  if (definedParam != null)          return Complex.NaN;
  if (must == false)                 return null;
  
  if (numericValue == null)                         {  //try to make a numeric value from the Text Value
    String s = getEditableText();
    
    if (s.trim().equals(""))                          c = Complex.ZERO;
    else                                              c = Complex.valueOf(s);          
    
    if (c != null)        updateNumericImage();
    else   field.setOverlay("BAD2:NaN");
    
    
    numericValue = c;  //note that if c is null, it is still returned as the numeric value
    
    return c;
  }
  else                                             return numericValue;
} //End asComplex

void showCompileError(Token t, String msg) {
  S.e("Error!!!!!", msg);
  
  
}

/**
 * Return the numeric image string that is based on the parameter format dialog for the numeric value.
 * @param val
 * @return
 */
String numericImage(Complex val) {
  
	if (val == null)      return "null";
	return val.toString(getNumChars(), true, true, inPolarMode()) ;
} //End numericImage( ) 
 
/**
 * For a definition this is the evaluated value, not the "=..." text. getSaveText uses the editable
 * text, so definitions survive saving.
 */
public String asText() {
  
  if (definedParam != null) {
    Object o = definedParam.valueOf();                                          //switch is a defined parameter
    if (o == null)                                  return "null";
    
    return o.toString();

  }
  return  getEditableText();
} //End asText( )
  
 

  
/**
 * Unchanged text is ignored only when there is no definition, so resubmitting the same definition
 * rebuilds it. The cached number is cleared first so that the text becomes the source of the
 * value.
 */
public void update(String txt, boolean exec) {
  if (txt == null && asText()   == null)                 return;
  if (txt != null && txt.equals(asText()) && definedParam == null) return;
  
   printChanges("String", getEditableText(), txt);
	 
	  numericValue = null;
	  setEditableText(txt);
  
	  tellChangeListeners();
	  if (exec)  executeCallBacks();
	} //End update( ) - public String


public void update(double d, boolean exec) {
	  printChanges("double", numericValue, new Complex(d)); 
	  updateWorker(new Complex(d), exec);
} //End update( ) - public double

   

public void update(Complex c, boolean exec) {
	  printChanges("Complex", numericValue, c); 
	  updateWorker(c, exec);
} //End update( ) - public Complex

/**
 * Ignored while listeners are being notified. The value is forced into range before the equality
 * test, so a value that clamps to the current one does nothing. The text is dropped so that the
 * number becomes the source.
 */
void updateWorker(Complex c, boolean exec) {
	  
  if (tellingChangeListeners.get())     return; 
  
  synchronized (entered) {

    
   Complex tmp = forceInRange(c);
   printChanges("Forced In Range", tmp, c);//It might get forced in range
   
   c = tmp;
   
          if (c.equals(numericValue))  return;
          
	  setEditableText(null);
	  numericValue = c;
	  updateNumericImage();
	  
	  
   // On re-entry from a callback the new value is already stored, but listeners and callbacks do
   // not run again.
   if (entered) { S.e("Param re-ENTERED!!!", getPath()); return; }  //Cannot be entered twice!
   
   
	  
        tellChangeListeners();
        
        entered = true;
  }
  
  // Callbacks run outside the lock, and entered is cleared even if one throws.
  try {
    if (exec)   executeCallBacks();
  }
  finally  { entered = false; }
  
  
} //End updateWorker















public void hoverExit() {
  ScreenImage.setEquation("SimpleParam", "");
  
}


public Dictionary getSweepInfoOf() {
  /**
   * It is not very speedy to build these structs so I provide a full stop if there are none
   */
  
  
  if (sweepParam == null)     return null;
  
  return sweepParam.getSweepInfoOf();
  
}

public Object getFormatInfoOf() {
  // The first dictionary built is cached and returned from then on.
  if ( formatDictionary != null) return formatDictionary;
  
  if (noFormatSupport)        return null;
  
  if (ensureFormatDialogIfSupported()) { 
    Dictionary d = formatDialog.getDictionary(); 
    formatDictionary = d;
    return d;
  }
  return null;
}

Boolean entered = false;

Dictionary formatDictionary = null;

public Object doAssign(Object v) {
	  if (v instanceof Complex)          update( (Complex) v, true);
	  else ICode.error(null, "Attempt to assign " + getPath() + " to value " + v);
	  return v;
} //End doAssign( )

AnArray valueArray = new AnArray();
public AnArray getValueArray() {  //return a plain old AnArray
	  // The same array is cleared and refilled on each call, so a previously returned array
	  // changes too.
	  valueArray.clear();
	  
	  valueArray.add(new Storage[] {Storage.makeDerived(
	    e-> asComplex() ,
	    (e,v) -> doAssign(v))
	  });
	  
	  return valueArray;
	} //End getValueArray()


boolean activeSweep() {   //Only do this on a get or a set.
	  if (sweepParam != null && sweepParam.activeSweep() &&
	      PreferencesMenu.assignSweptParameterWarnings.has())               return true;
	  
	  return false;
} //End activeSweep()



boolean ro = false;
@Override
public String getKey()                             { return getLabelText(); }
public Object set(Environment e, Object v, boolean override) { return set(e,v); }

@Override
public Object     set(Environment e, Object v) {
  
  // Assigning to a parameter under an active sweep fails only when the swept-assign warning
  // preference is on.
  if (activeSweep()) throw new BadAssign(srcTag, BadAssign.Format.STRING, "Programmatic assign of variable being swept (1)");

  if      (v instanceof Complex)                 update((Complex) v, false);
  else if (v instanceof String)        {
    // A string is taken as a number when it parses, otherwise as text, which may be a definition.
    // exec is false, so no callbacks run.
    Complex c = Complex.valueOf((String) v);
    
    if (c != null)                               update(c, false);
    else                                         update((String) v, false);
    
  }

  else ICode.doThrow(this, "Parameter", "Illegal value for " + getKey() + " " + v);
  
  return v;
  }

@Override
public Object     get(Environment e) { 
	  Complex c = asComplex();
	  if (c != null)  return c;
	  else            return asText();
	} //End get( )




@Override
public Complex  n   (Environment e) {  
  Complex c = asComplex();
  
  if (c == null) ICode.doThrow(  // stand alone punt
		
			   this, "Parameter", "Expected numeric value but got:" + asText());
  return c;
}
@Override
public boolean getReadOnly()        { return ro;  }

@Override
public void    setReadOnly(boolean yes) {
  ro = yes;
}

SrcTag srcTag;

ClassStruct classStruct;
public void setClass(ClassStruct cls, SrcTag stag) { srcTag = stag; classStruct = cls; }

@Override
public SrcTag getSrcTag() { return srcTag; }
public void setSrcTag(SrcTag stag) { srcTag = stag; }


@Override
public void          setSrcTag(Token t) {               srcTag = new SrcTag(t);  }

TagSupport.TagData tagData = new TagSupport.TagData();
@Override
public TagSupport.TagData getTagData() { return tagData; }

ArrayList<Token> references = new ArrayList<Token>();
@Override
public void addReference(Token t) { references.add(t); }
@Override
public ArrayList<Token> getReferences() { return references; }


/**
 * Takes over the interpreter-side identity from newOnes. Afterwards, definedParam is kept only if
 * the text is still a definition.
 */
public void stab(SCSimpleParam newOnes) {
  
  
  try {
    srcTag        = newOnes.getSrcTag();
    tagData       = newOnes.getTagData();
    references    = newOnes.getReferences();
    classStruct   = newOnes.classStruct;
    displaySpace  = newOnes.displaySpace;
    
  }
  catch(Exception e) { PreferencesMenu.printStackTrace(e); }
  
  initDefinedParam();
}


public FormatDialog getFormatDialog() { return formatDialog; }

public void setFormatDialog(FormatDialog diag) { formatDialog = diag; }



AtomicBoolean running = new AtomicBoolean(false);   //allow nested. allow trap on final exit
public static AtomicInteger informActive = new AtomicInteger(0);
/**
 * Calls the script member named after srcTag, passing at most the first modifier. The running flag
 * makes nested calls return at once. informActive counts outermost calls in progress and is
 * decremented only by the call that set the flag. Script throws are reported, not propagated. Does
 * nothing without classStruct.
 */
void inform(Object ... modifiers) {
 if (classStruct == null) return;
  
  boolean wasRunning = running.getAndSet(true);  //Won't necessarily end nicely unless we trap all exits
  
  if (wasRunning) return;
  
  informActive.getAndAdd(1);
  
  String name = srcTag.get().gets();
  try {
    if (modifiers != null &&
        modifiers.length > 0)   classStruct.invokeIfExists(name, modifiers[0]); 
    else                        classStruct.invokeIfExists(name);
  }
  catch(interp.ICode.ThrowInstruction ex) { 
    String msg = "uncaught throw (4)" + ex.type + " " + ex.value;
    boolean reported = InterpException.report(ex.src, msg); //multiple display, but helps when already in
    if (reported == false) {
      msg = "Uncaught throw type:" + ex.type + " value:" + ex.value;
      WarningFrame.addWarn("Uncaught throw(5)", msg);
    }
  }
  catch(RuntimeException e) { PreferencesMenu.printStackTrace(e); }
  finally                   { if (wasRunning == false) { 
                                          running.set(false);
                                          informActive.getAndAdd(-1);
                                        }  }
}

public boolean dontSaveIf(SCSimpleParam p) { return false; }

public void updateNumericImage() {
  /**
   * Do not add any other "editing" information in here,
   * this is just intended as an image
  */
  
  if (definedParam == null) field.setEditValue(numericValue);
  else                      field.setOverlay(numericValue);
  
  
}

public void setValueAsLabel(boolean b) {
  fLabel.setJustification(b ?  2 : 4);
  fLabel.setB( ! b);
  
}

public void checkDragTuning(SrcTag tag, boolean override) {
  // Override skips the check. Otherwise a dragged parameter rejects programmatic assignment when
  // the drag-tune warning preference is on.
  if (override)     return;
  if (ChartControl.dragParams.contains(this) &&
      PreferencesMenu.dragTuneWarnings.has())
    throw new BadAssign(tag, BadAssign.Format.STRING, "Programmatic assign dragged param:" + getPath());
}



public void setIncrementMode(String mode, Complex val) {
  if (ensureFormatDialogIfSupported()) { formatDialog.setIncrementMode(mode, val); }
  }

public Complex forceInRange(Complex c) {
  // Without a dialog, no range applies.
  if (formatDialog == null)     return c;
  
  return formatDialog.forceInRange(c, null);
}

public boolean isInRange(double d) {
  if (formatDialog == null)    return true;
  
  return formatDialog.isInRange(d);
}

public boolean isInRange(Complex c) {
  if (formatDialog == null)    return true;
  
  return formatDialog.isInRange(c);
}

public String getRangeString() { return formatDialog.getRangeString(); }
public void   setRange(String s) { if (ensureFormatDialogIfSupported()) { formatDialog.setRange(s); }  }

public ParamRange getRange() {
  if (formatDialog != null)     return formatDialog.getRange();
  
  // Without a dialog, the range spans one ratio either side of the value, with 1 used when there
  // is no number. Ratio 10 and value 5 give 0.5, 5, 50.
  double ratio = PreferencesMenu.getMaxMinValueRatio();    //Some number bigger than 1!
  
  return new ParamRange((asdouble(1) / ratio), asdouble(1), asdouble(1) * ratio);
}

ParamRange dragTuneRange = new ParamRange(0,0);

public ParamRange getDragTuneRange() { return dragTuneRange; }

public void setDragTuneRange( ) {
  /**
   * Computes the drag tune range: the format dialog range if there is one with nonzero length,
   * otherwise a factor of 100 either side of the current value.
   */
  
  dragTuneRange = null;
  if (formatDialog != null)     dragTuneRange = formatDialog.getRange();
  if (dragTuneRange == null ||
      dragTuneRange.length() == 0) dragTuneRange = new ParamRange(asdouble(1) / 100.0, asdouble(1) * 100.0);
  
  // Rebuilt together with the current value, or zero when there is no number.
  dragTuneRange = new ParamRange(dragTuneRange, ascomplex(Complex.ZERO));
} //End setDragTune( )



/**
 * A class of its own so that the edit colour can be recognized with instanceof.
 */
static class MyPink extends Color { public MyPink() { super(255,179,179); } }

@Override
public Dimension getPreferredSize() {
  // Height is the font size plus 4, and width is ten "A" glyphs, so a 12-point font gives height
  // 16.
  Font f = getFont();
  FontMetrics metrics = getFontMetrics(f);
  
  int height = f.getSize() + 4;
  int width = metrics.stringWidth("A") * 10;
  
  return new Dimension(width, height);
}

} //End class SCSimpleParam
