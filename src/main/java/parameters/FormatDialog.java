package parameters;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import interfaces.Holder;

import interp.BadValue;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;

import lists.ComplexList;

import params.SCMultiParam;
import params.SCParam;
import params.SCParamList;
import params.SCSimpleParam;
import params.SCSmallTextParam;
import params.SCTextParam;

import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XY;

@SuppressWarnings("serial")
public class FormatDialog extends JDialog implements Holder {
	
	/** This mutual exclusion of the top level dialogs is really a variation of the ubiquitous progress bar
	 * problem. For that version, the user can be told to wait. For this
	 * version, buttons must also be re-activated,
	 */
	void doMutex(boolean take) {
		// Only one format dialog is active at a time: any other running dialog is finished first,
		// whether this one is taking or releasing.
		if (runningDialog != this && runningDialog != null) {
			runningDialog.performDoneAction();
		}
		if (take) {
			runningDialog = this;
		} else {
			runningDialog = null;
		}
		if (take) {
			toFront();
		}
	}
	
	SCParamList paramList;
	
	SCTextParam widthParam,modeParam,dspParam;
	SCParam incParam;
	SCMultiParam discreteParam;
	public enum TuneMode {LINEAR, GEOMETRIC, DISCRETE};
	
/** Shared size of the format dialogs; set from the font size or the last resize. */	
	public static Dimension dimensions = null;
	
	SmithButton doneButton = new SmithButton("done");

	XY location;
	JPanel panel;
	ArrayList<SmithButton> userDefinedButtons = new ArrayList<SmithButton>();
	ArrayList<SCSimpleParam> userDefinedParams = new  ArrayList<SCSimpleParam>();
	public static FormatDialog runningDialog = null;
	
	public void myLayout() {
		Dimension area = panel.getSize();
		// Base 8 rows. Each user param takes two rows, a blank and itself. The buttons take a
		// blank row plus their own row. With two user params the grid is 12 rows and done lands on
		// row 10 of 12.
		Dimension grid = new Dimension(4,8); // (width,height), count hard code refinements below
		if (userDefinedParams.size() != 0) {
			grid.height += 2*userDefinedParams.size();
		}
		if (userDefinedButtons.size() > 0) {
			grid.height += 2;
		}
		paramList.getPrimaryImage().setSize(area);
		paramList.getPrimaryImage().setLocation(0,0);
		int line = 0;
		Fitters.placeAtInGrid(widthParam,0d,line++,grid,area, grid.width,1);
		Fitters.placeAtInGrid(dspParam,0d,line++,grid,area, grid.width,1);
		Fitters.placeAtInGrid(modeParam,0d,line++,grid,area, grid.width,1);
		// The increment and discrete values share a row, because updateVisibles shows at most one
		// of them.
		Fitters.placeAtInGrid(incParam,0d,line,grid,area, grid.width,1);
		Fitters.placeAtInGrid(discreteParam,0d,line++,grid,area,grid.width,1);
		Fitters.placeAtInGrid(rangeString,0d,line++,grid,area,grid.width,1);
		for (int i=0; i < userDefinedParams.size(); i++) {
			line++;
			Fitters.placeAtInGrid(userDefinedParams.get(i),0d,line++,grid,area,grid.width,1);
		}
		if (userDefinedButtons.size() > 0) {
			line ++;
			for (int i=0; i < userDefinedButtons.size(); i++) {
				Fitters.placeAtInGrid(userDefinedButtons.get(i),i,line,grid,area,1,1);
			}
			line++;
		}
		line++;
		Fitters.placeAtInGrid(doneButton,grid.width-1,line,grid,area,1,1);
		GBL.paintThis(this);
	};
	
	boolean wrapup() {
		if (discreteParam.isVisible()) discreteParam.doAction(true);
		rangeString.doAction(true);
		return true;
	}
	
	WeakActionListener doneActionListener = (t,arg0) -> {
		// Geometric needs no increment. Otherwise whichever of the increment or the discrete
		// values is visible must parse.
		boolean incOK = 
				FormatDialog.TuneMode.GEOMETRIC == getIncMode() ||
						incParam.isVisible() && incParam.doAction(true) ||
						discreteParam.isVisible() && discreteParam.doAction(true);
		WarningFrame.addWarn("Increment Param " , !incOK, " has bad value");
		// On a bad value the dialog stays up and done is not performed.
		if (!incOK) {
			setVisible(true);// don't accept changes, by not hiding.
			toFront();
			return;
		}
		performDoneAction();
	};
	
	public void performDoneAction() {
		wrapup();
		setVisible(false);
		GBL.paintThis(this);
		notifyActionListeners(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"closed"));
	}
	
	SCParamCallBack notifyAction = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam param) {
			notifyActionListeners(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"update"));
			return null;
		}
	};
	
	void updateVisibles() {
		boolean seeInc = FormatDialog.TuneMode.LINEAR == getIncMode();
		incParam.setVisible(seeInc);  // changes visibility in parameter image I hope.
		boolean seeDiscrete = FormatDialog.TuneMode.DISCRETE == getIncMode();
		discreteParam.setVisible(seeDiscrete);
	}
	
	public SCParamCallBack modeAction = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam param) {
			notifyActionListeners(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"modeChange"));
			updateVisibles();
			return null;
		}
	};
	
	Object rangeChange() {
		ArrayList<ParamRange> r = ParamRange.parseRangeString(rangeString.asText());
		// An unparsable range string keeps the previous ranges.
		if (r != null) {
			ranges = r;
		}
		myLayout();
		return null;
	}
	
	ArrayList<ParamRange> ranges = new ArrayList<ParamRange>();
	
	SCSmallTextParam rangeString;
	SCSmallTextParam makeRangeParam() {
		rangeString = new SCSmallTextParam(paramList, "", "range", (e) -> rangeChange()) {
			@Override
			public boolean willBeOK(String s) {
				ArrayList<ParamRange> ranges = ParamRange.parseRangeString(s);
				if (ranges != null) {
					return true;
				} else {
					return false;
				}
			}
			@Override 
			public boolean execute(String s) {
				if (!willBeOK(s)) return false;
				// Ranges are stored before update so listeners see the new list.
				FormatDialog.this.ranges = ParamRange.parseRangeString(s);
				update(s,true);
				return true;
			}
		};
		return rangeString;
	}

	
	public FormatDialog(Holder h, Window relative, String name) {
		super(relative,name);
		paramList = new SCParamList(this);
		holder = h;
		setTitle(name);
		// Closing does nothing by default, so the close box goes through the same validation as
		// the done button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		panel = new JPanel();
		panel.setLayout(null);
		panel.add(doneButton);
		doneButton.addActionListener(doneActionListener);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {}
			@Override
			public void componentResized(ComponentEvent e) {
				// The size is stored in the shared static, so every format dialog reopens at the
				// last resized size.
				FormatDialog.dimensions = getSize();
				myLayout();
			}
			@Override
			public void componentShown(ComponentEvent e) {
				myLayout();
			}
		});
		addWindowListener(new WindowListener() {
			@Override
			public void windowActivated(WindowEvent e) {
				doMutex(true);
			}
			@Override
			public void windowClosed(WindowEvent e) {
				doneActionListener.weakActionPerformed(null, new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"closed"));
				doMutex(false);
			}
			@Override
			public void windowClosing(WindowEvent e) {
				doneActionListener.weakActionPerformed(null, new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"closing"));
				doMutex(false);
			}
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			@Override
			public void windowIconified(WindowEvent e) {
			}
			@Override
			public void windowOpened(WindowEvent e) {
				doMutex(true);				
			}
		});
		add(panel);
		setDimensions();
		setSize(dimensions);
		panel.setSize(getSize());
		rangeString = makeRangeParam();
		paramList.addParam(rangeString);
		widthParam = paramList.addTextParam("system", "numDigits", notifyAction, 4);
		widthParam.addOption("system","3","4","5","6","7","8");
		modeParam = paramList.addTextParam("geometric","incrementMode", modeAction, 4);
		modeParam.addOption("geometric","linear","discrete");
		incParam = paramList.addParam(1., "increment", notifyAction);
		discreteParam = new SCMultiParam(paramList, "1 1.4 2 3 5 7","values",notifyAction) {
			@Override public Object get(Environment e) {
				return FormatDialog.this.discreteParam.getValueArray();
			}
		};
		paramList.addParam(discreteParam);
		dspParam = paramList.addTextParam("system", "displayFormat", notifyAction, 4);
		dspParam.addOption("system","rect", "polar");
		updateVisibles();
		widthParam.setRatio(.5);
		dspParam.setRatio(.5);
		modeParam.setRatio(.5);
		incParam.setRatio(.5);
		discreteParam.setRatio(.5);
		paramList.getPrimaryImage().setMaintainLayout(false);
		panel.add(paramList.getPrimaryImage());
		// Marks only the parameters present now; ones added later by addUserDefinedParam are left
		// unmarked.
		for (SCSimpleParam sp: paramList.params) {
			sp.noFormatSupport = true;
		}
		myLayout();
	}

	public void addUserDefinedParam(SCSimpleParam sp) {
		userDefinedParams.add(sp);
		sp.setRatio(.5);
		paramList.addParam(sp);
		myLayout();
	}
	
	WeakActionListener setVisibleAction = (t,arg0) -> {
		setVisible(false);
	};
	
	
	public void addUserDefinedButtons(WeakActionListener al, String ...names) {
		for (String n: names) {
			SmithButton sb = new SmithButton(n);
			if (al != null) {
				sb.addActionListener(al);
			}
			// Every user button also hides the dialog, after al if al is given.
			sb.addActionListener(setVisibleAction);
			panel.add(sb);
			userDefinedButtons.add(sb);
		}
		myLayout();
	}
	
	public boolean isInRange(Complex c) {
		return isInRange(c.real());
	}

	public boolean isInRange(double d) {
		// Null or empty ranges accept everything. Endpoints may be given in either order and are
		// inclusive.
		if (ranges == null) return true;
		if (ranges.size()==0) return true; // take default as all inclusive range
		ParamRange isIn=null;
		for (ParamRange r: ranges) {
			if (!(d > Math.max(r.from,r.to) || d < Math.min(r.from, r.to))) {
				isIn = r;
			}
		}
		if (isIn != null) return true;
		return false;
	}
	
	/** default dimensions are specified as font size dependent
	 * 
	 */
	void setDimensions() {
		if (dimensions != null) return;
		int size = PreferencesMenu.getDialogFontSize();
		// Square, scaled from 16 points: a font size of 20 gives 375x375. Computed once and then
		// shared.
		dimensions = new Dimension(300*size/16,300*size/16);
	}
	
/** My S formatting tool, used directly via import of utilities.S.. */
	static final S myS = new S();

	@Override
	public void setVisible(boolean visible) {
		setDimensions();
		// The size is re-applied even when the visibility is unchanged. The early return skips
		// re-layout in that case.
		if (!dimensions.equals(getSize())) {
			setSize(dimensions);
		}
		if (isVisible() == visible) return;
		super.setVisible(visible);
		if (visible) {
			myLayout();
		}
	}

	ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();
	
	public void addActionListener(ActionListener al) {
		actionListeners.add(al);
	}
	
	
	void notifyActionListeners(ActionEvent e) {
		for (ActionListener al: actionListeners) {
			al.actionPerformed(e);
		}
	}
	
	public String getPolarMode() {
		return dspParam.getFieldText();
	}
	public TuneMode getIncMode() {
		String tmp = modeParam.getFieldText();
		if (tmp.equals("discrete")) return TuneMode.DISCRETE;
		if (tmp.equals("linear")) return TuneMode.LINEAR;
		return TuneMode.GEOMETRIC;
	}
	public Complex getIncrement() {
		Complex rval = incParam.asComplex();
		WarningFrame.addWarn("Unreasonable Tuning increment", rval==null, incParam.asText());
		if (rval != null) return rval;
		else return Complex.ZERO;
	}
	public int getNumChars() {
		if (widthParam.getFieldText().equalsIgnoreCase("system")) {
			return 0;
		}
		// A setting of 5 gives 6. Non-numeric text other than system throws NumberFormatException.
		Integer val = Integer.valueOf(widthParam.getFieldText());
		return val+1;
	}
	
	boolean essentiallyDefault() {
		if (!"geometric".equals(getIncrementMode())) return false;
		if (ranges == null) { /* do nothing*/ }
		else if (ranges.size() !=0) return false;
		if (!"system".equals(widthParam.getFieldText())) return false;
		if (!"system".equals(dspParam.getFieldText())) return false;
		if (!"".equals(rangeString.asText())) return false;
		return true;	
	}
	
	public String toXMLLike(String encapseWith) {
		// Default settings produce an empty string, so nothing is saved for them.
		if (essentiallyDefault()) return "";
		String rval = paramList.toString();
		return XMLLike.encapsulate(encapseWith,rval);
	}
	
	public boolean fromXMLLike(XMLLike xmlLike, String endingWith) {
		boolean rval = paramList.fromXMLLike(xmlLike, endingWith);
		return rval;
	}
	
	public void setIncrement(double chosenIncrement) {
		incParam.update(chosenIncrement, false);
	}
	
	public void setMode(String m) {
		modeParam.setFieldText(m);
		updateVisibles();
	}
	
	public void setDspFormat(String m) {
		dspParam.setFieldText(m);
	}
	
	Holder holder = null;
	public Holder getHolder() {
		return holder;
	}
	public void setHolder(Holder h) {
		holder = h;
	}

	/**
	 * Gets the number of characters maximum in a tune element text field,
	 *  which can change the tune element panel size as well. 
	 *  syntax of returned value:
	 *     has to be a string for "system" or a complex number., which should be interpreted to hold integer the number.
	 *     
	 * @return a string constant or a Complex valued number.
	 */
	public Object getNumCharString() {
		String v = widthParam.getFieldText();
		if (v.equals("system")) return "system";
		return Complex.valueOf(v);
	}
	/**
	 * Sets  the maximum characters
	 * @param v will be a string for system, or a number (typically integer valued)
	 * @return v for chaining
	 */
	public Object setNumCharString(Environment e, Object v) {
		String was = widthParam.getFieldText();
		if (v instanceof Complex) {
			// Complex values are truncated, so 5.7 becomes "5". Anything that is neither Complex
			// nor String becomes "system". No done action runs when the value is unchanged.
			v = ""+(int)((Complex)v).real();
		}
		if (!(v instanceof String)) {
			v = "system";
		}
		if (was.equals(v)) return v;
		widthParam.setFieldText((String) v);
		performDoneAction();
		return v;
	}

	/**
	 * @return a string representing the mode, "geometric" or "linear"
	 */
	public Object getIncrementMode() {
		return modeParam.getFieldText();
	}
	public Object setIncrementMode(Environment e, Object v) {
		if (v instanceof String) {
			// Only linear and geometric are accepted here. The done action runs even for rejected
			// or non-string values.
			if ("linear".equals(v) || "geometric".equals(v)) {
				modeParam.setFieldText((String) v);
				updateVisibles();
			} else {
				ICode.error(null, "Attempt to set parameter increment mode to:"+v);
			}
		}
		performDoneAction();
		return v;
	}

	public Object setIncrement(Environment e, Object v) {
		if (v instanceof Complex) {
			incParam.update((Complex) v,false);
		}
		performDoneAction();
		return v;
	}

	public ComplexList getDiscreteValueArray() {
		try {
			return new ComplexList(discreteParam.getValueArray());
		} catch (BadValue e) {
			PreferencesMenu.printStackTrace(e);
		}
		// Null means the discrete values did not parse.
		return null;
	}
	
/** Very efficiently creates a dictionary with all of the configuration parameters in it.
 * 
 */
	public Dictionary getDictionary() {
		Dictionary d = new Dictionary();
		for (SCSimpleParam p: paramList.params) {
			d.add(p);
		}
		return d;
	}

	public void setIncrementMode(String mode, Complex val) {
		if (mode.equalsIgnoreCase("linear")) {
			// Linear also sets the increment and shows its field.
			modeParam.update(mode, true);  // update notifies by image only.
			incParam.update(val,true);
			updateVisibles();
		} else {
			modeParam.update(mode, false); // notify full
		}
		myLayout();
	}

	public String getRangeString() {
		return rangeString.asText();
	}

	public ParamRange maxRange() {
		// With no ranges the result is inverted, from MAX_VALUE to -MAX_VALUE.
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		for (ParamRange r: ranges) {
			max = Math.max(max,Math.max(r.from, r.to));
			min = Math.min(min,Math.min(r.from, r.to));
		}
		return new ParamRange(min,max);
	}
	
	/*getters and setters for endpoints use ranges  */
	public boolean crossesZeroP() {
		ParamRange pr = maxRange();
		// Any endpoint at zero, or endpoints of opposite sign, counts as crossing. [-1,2] and
		// [0,5] give true, [1,5] gives false.
		if (1.0 != Math.signum(pr.from)*Math.signum(pr.to)) {
			return true;
		}
		return false;
	}
	
	public ParamRange getRange() {
		return maxRange();
	}
	
	public void setRange(String s) {
		rangeString.update(s,true);  /* single notification */
	}

	/**
	 * Snaps a value to a range endpoint it essentially equals, taking the first match in list
	 * order.
	 */
	public Double reallyClose(double d) {
		for (ParamRange r: ranges) {
			if (Complex.essentiallyEquals(d, r.from)) {
				return r.from;
			}
			if (Complex.essentiallyEquals(d, r.to)) {
				return r.to;
			}
		}
		return null;
	}
	
	/**
	 * think of this as a "nudge" function for the entire range list.
	 * 
	 * @param from 
	 * @param inc the increment could be parallel or could be a diagonal.
	 * @return a point nearby, as close as feasible.
	 */
	public Complex advanceInRange(Complex from, Complex inc) {
		Complex to = from.plus(inc);
		if (inc.real() == 0) {
			return new Complex(to.real(), forceInRange(to.imag(),inc.imag()>0));
		} else if (inc.imag() == 0) {
			return new Complex(forceInRange(to.real(),inc.real()>0),to.imag());
		} {
			double real = forceInRange(to.real(),inc.real()>0);
			if (real == to.real()) return to;
			// at least in principle, we have to iterate to get this right,
			// but in practice, when an increment is parallel to the real axis, we step
			// no more than one "unit" at a time I think. The worst case would be
			// when we change units.
			double fraction = (real - from.real())/inc.real();
			fraction = Math.abs(fraction);
			to = from.plus(inc.times(fraction));			
		}
		return to;
	}

	private Complex previous = null;

	/** In this context, every point used to reference a trace in the
	 * right click pop-up menu is co-located with a point on one of the ranges.
	 * @param c a point to cast to a nearby point
	 * @param up is the delta parallel to +real axis, if null choose closest in range.
	 * @return
	 */
	public Complex forceInRange(Complex c, Boolean up) {
		/* for the use context, limit and not wrap around */
		if (!c.isZero()) {
			previous = c;
		}
		if (c.imag() == 0) {
			return new Complex(forceInRange(c.real(),up));
		}
		if (c.real() == 0) {
			return new Complex(0,forceInRange(c.imag(),up));
		}
		double ratio = c.imag()/c.real();
	
		double real = forceInRange(c.real(),up);
		Complex rval;
		if (c.real() == real) {
			rval = c;
		} else {
			rval = new Complex(real,real*ratio);
		}
		return rval;
	}

	/**
	 * Assumes ranges are sorted ascending and each has from <= to. Empty ranges return d through
	 * isInRange before any index is read. A value in a gap picks the first range whose end is not
	 * below it, so i >= 1. A null up picks the nearer edge, with ties going to the upper range's
	 * start. Otherwise up picks the next start and down picks the previous end.
	 */
	private double forceInRange(double d,Boolean up) {
		Double tmp = reallyClose(d);
		if (tmp != null) {
			return tmp;
		}
		if (isInRange(d)) return d;
		if (d>ranges.get(ranges.size()-1).to) return ranges.get(ranges.size()-1).to;
		if (d<ranges.get(0).from) return ranges.get(0).from;
		int i = 0;
		while (d>ranges.get(i).to) i++;
		if (up == null) {
			double upward = Math.abs(ranges.get(i).from - d);
			double downward = Math.abs(ranges.get(i-1).to - d);
			if (upward > downward) {
				return ranges.get(i-1).to;
			}
			return ranges.get(i).from;
		}
		if (up) {
			return ranges.get(i).from;
		}
		return ranges.get(i-1).to;
	}

	public void popup(String path) {
		setTitle("format for "+path);
		setVisible(true);
		toFront();
	}

	/** In the right click menu, there are selections which start with nudge,
	 * these get all action done here, dependent on the latest valid point that the user has 
	 * selected within a range, e.g. center of a marker.
	 * @param clicks count of times to rotate selection. clockwise positive
	 * @return the nudged selection including phase.
	 */
	public Complex nudgeFromZero(int clicks) {
		double nudged = nudgeWorker(clicks);
		if (previous == null) {
			return new Complex(nudged);
		}
		if (Complex.essentiallyEquals(previous.real(),0.)) {
			return new Complex(0,nudged);
		}
		double ratio = previous.imag()/previous.real();
		Complex rval = new Complex(nudged,nudged*ratio);
		if (Complex.essentiallyEquals(rval.imag(),0)) {
			rval = new Complex(rval.real(),0);
		}
		return rval;
	}
	
	/**
	 * Only the sign of clicks matters, and zero counts as down. It looks for a range that is
	 * exactly the point 0 and steps to the adjacent range's nearer end. It returns 0 at either end
	 * of the list or when there is no such range.
	 */
	public double nudgeWorker(int clicks) {
		if (ranges.isEmpty()) return 0;
		boolean up = clicks > 0;
		for (int i=0; i<ranges.size(); i++) {
			// just using linear assumptions - no jumps on whole plane
			// rotary switch model.
			ParamRange r;
			r = ranges.get(i);
			if (r.from == 0 && r.to == 0) {
				if (up) {
					if (i==ranges.size()-1) return 0;
					return ranges.get(i+1).from;
				}
				if (i==0) return 0;
				return ranges.get(i-1).to;
			}
		}
		return 0;
	}
}
