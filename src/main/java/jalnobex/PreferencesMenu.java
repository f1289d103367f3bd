/*
 * Builds and runs the single preferences panel, which shows the program-wide settings as editable
 * parameters inside a satellite dialog and answers static getter calls from the rest of the
 * program. The constructor creates every parameter in one SCParamList, and the order of creation
 * sets both the on-screen order and the order of names in the interpreter dictionary. Numeric
 * settings are wrapped in DoubleParam so scripts can read and write them as Complex values. The
 * boolean Feature switches are kept in a sorted static dictionary that is filled when the class
 * loads. State is saved and restored as XML-like text, and a periodic task writes the file back
 * whenever the serialized text changes.
 */
package jalnobex;

import elvatro.Database;

import components.ComponentBase;
import components.ComponentTLine;

import fonts.FontChangeListener;
import fonts.FontUtils;
import fonts.MyFonts;

import interfaces.Holder;

import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.Token;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.UIManager;

import lists.SafeChangeListener;

import myFileChooser.MyFileChooser;

import nec2.Execute;
import nec2.NEC2PortalDialog;

import parameters.Fitters;
import parameters.FormatDialog;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.WeakActionListener;

import params.SCMultiParam;
import params.SCParam;
import params.SCParamList;
import params.SCSimpleParam;
import params.SCTextParam;

import storage.Memory;
import storage.Storage;
import storage.StorageIndirect;

import universe.Universe;

import utilities.BigSelection;
import utilities.ComponentUtilities;
import utilities.FileUtilities;
import utilities.KeyEventHolder;
import utilities.MyExecuteLater;
import utilities.Resizable;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.SimNECLocale;
import utilities.Strokes;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XY;

/**
 *          ====================   PreferencesMenu  ====================
 * 
 *          Contains non-circuit-related preferences
 * 
 *                       call static gettors such as "getPreferredLengthUnits()"
 *                              for your favorite preference
 */

public class PreferencesMenu extends Resizable implements Holder, FontChangeListener {
	/**
	 * Bridges one numeric preference to the interpreter. It is a Memory cell whose value always
	 * comes from the on-screen parameter, so script reads and edits in the panel see the same
	 * number. The name has its whitespace removed and "/" replaced by "by", so "Max/Min value
	 * ratio" becomes "MaxbyMinvalueratio". The constructor registers the wrapper in doubleParams
	 * and adds the parameter to params_2. For that reason params_2 must already exist before any
	 * DoubleParam is created.
	 */
	public class DoubleParam extends Memory {
		SCParam pHandle; 

		public DoubleParam(Double value, String name) {
			super(name.replaceAll("\\s+","").replaceAll("/", "by"), new Complex(value.doubleValue()));
			doubleParams.add(this);
			// Every edit in the panel redraws the chart and lays the screen out again, because
			// many of these numbers affect drawing.
			pHandle=params_2.addParam(value.doubleValue(), name, new SCParamCallBack() {
				@Override public Object cb(SCSimpleParam c) {
					GBL.updateChart("thePreferences");
					ScreenImage.layOut();
					return null;					
				}
			});
		}

		/**
		 * Rebuilds the value from the live parameter on each call, so no copy is cached that could
		 * drift out of step.
		 */
		@Override
		public Complex n(Environment e_) {
			return new Complex(getVal());
		}

		@Override
		public Complex get(Environment e_) {
			return n(null);
		}

		/**
		 * Accepts only a real Complex that passes verify. A non-Complex value, a nonzero imaginary
		 * part or a failed verify each raise an interpreter error that names the preference's
		 * label.
		 */
		@Override
		public Object set(Environment e_, Object v) {
			if (!(v instanceof Complex))
				ICode.error(null
						,"Attempt to set preference "+pHandle.getLabelText()+" to "+v);
			Complex val = (Complex) v;
			if (val.imag()!=0)
				ICode.error(null
						,"Attempt to set preference "+pHandle.getLabelText()+" to "+v);
			if (!verify((val.real())))
				ICode.error(null
						,"Attempt to set preference "+pHandle.getLabelText()+" to "+v);			
			setVal(val.real());
			return val;				
		}

		/**
		 * Hook for subclasses. The base accepts every value, and the NormalSweepSize instance
		 * overrides it to reject values that are not below the extended sweep size.
		 */
		public boolean verify(double d) {
			return true;
		}
		
		/**
		 * Passes NaN as the fallback to asdouble, so callers that cast the result to int get 0 for
		 * that case under Java's cast rules.
		 */
		public double getVal() {
			return pHandle.asdouble(Double.NaN);
		}
		public void setVal(double d) {
			// The false flag is handed to the parameter's update along with the new number.
			pHandle.update(d, false);
		}

		public void setVisible(boolean simple) {
			pHandle.setVisible(simple);
		}
	}
	Holder holder = null;
	@Override
	public Holder getHolder() {
		return holder;
	}

	@Override
	public void setHolder(Holder h) {
		holder = h;
	}
	/**
	 * Shared by the static load and save code. It stays null until create runs, so popUp must not
	 * be called before create.
	 */
	static SatelliteDialog dialog=null;

	@Override
	public void paintResizable(Graphics g_) {		
	}

	@Override
	public void setVisible(boolean yes) {
		super.setVisible(yes);
	}
	/**
	 * Builds the dialog at 1000 by 500, puts the singleton panel in it and lays it out. When the
	 * window is closed, focus moves to the done button, the same as beDone does.
	 */
	public void create() {
		dialog=new SatelliteDialog(GBL.theFrame,"Preferences");
		dialog.setSize(1000,500);
		dialog.add(PreferencesMenu.self);		
		PreferencesMenu.self.setVisible(true);
		PreferencesMenu.self.layOut();
		dialog.addWindowListener(
				new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent we) {
						doneButton.grabFocus();
					}
				});
	}
	/**
	 * Shows the dialog aligned to its parent, then lays out and repaints, because the dialog's
	 * size may have changed while it was hidden.
	 */
	public void popUp() {
		dialog.popUpAndAlign();
		layOut();
		GBL.paintThis(this);
	}
	public static boolean preferencesAreInitialized = false;
	/**      SINGLETON */
	public static PreferencesMenu self;
	SmithButton doneButton = new SmithButton("done"); 
	SmithButton switchesButton = new SmithButton("internal\nswitches");
	/**
	 * Remembered file names. They are written by toXMLLike and read back by fromXMLLike, so they
	 * last from one session to the next.
	 */
	static String lastImpedanceFile="<none>";
	static String lastS1PFile="touchstone";
	static String lastS2PFile="touchstone";
	static String lastTraceFile="lastTraceFile";
	static String lastImageFile=System.getProperty("user.home")+System.getProperty("file.separator")+"image1";
	public static String leftArrow="\u2190";
	public static String upArrow="\u2191";
	public static String rightArrow="\u2192";
	public static String downArrow="\u2193";
	public static String leftArrowToBar="\u21E4";
	public static String rightArrowToBar="\u21E5";
	public static String leftRightArrow="\u2194";
	public static String upDownArrow="\u2195";
	/**
	 * These are the staleDataMode choices. The predicates below compare against these exact
	 * strings, so renaming one here would silently change behaviour.
	 */
	String [] staleDataOptions = {"sampling","ignore","warn","warn unexpected","automatic"};
	/**
	 * A countdown that mutes stale-data reporting. While it is positive, ignore reports true and
	 * every warn or automatic predicate reports false.
	 */
	static int staleDataQuiet=0;
	/**
	 * Each call counts down by one and returns while the count is still positive. When it reaches
	 * zero or below, "sampling" mode sets it to 23 again. Traced from 0: the first call gives -1
	 * and resets to 23, the next 22 calls return early, and the 23rd reaches 0 and resets again.
	 * In other modes the count just goes negative, which still means not muted.
	 */
	public static void startStaleDataMode() {
		staleDataQuiet--;
		if (staleDataQuiet>0)
			return;
		if ("sampling".equals(staleDataParam.asText()))
			staleDataQuiet = 23;
	}
	/**
	 * Clears the countdown so the stored mode takes effect at once.
	 */
	public static void endStaleDataMode() {
		staleDataQuiet = 0;
	}
	public static boolean staleDataIgnoreP() {
		if (staleDataQuiet>0)
			return true;
		return "ignore".equals(staleDataParam.asText());
	}
	/**
	 * Warning applies in both "sampling" and "warn" modes, but only while the countdown is not
	 * active.
	 */
	public static boolean staleDataWarnP() {
		if (staleDataQuiet>0)
			return false;
		if ("sampling".equals(staleDataParam.asText())
				|| "warn".equals(staleDataParam.asText()))
			return true;
		return false;
	}
	public static boolean staleDataWarnUnexpectedP() {
		if (staleDataQuiet>0)
			return false;
		return "warn unexpected".equals(staleDataParam.asText());
	}
	public static boolean staleDataAutomaticP() {
		if (staleDataQuiet>0)
			return false;
		return "automatic".equals(staleDataParam.asText());
	}
	/**
	 * Reads a two-value multi-parameter as an XY. A non-multi parameter prints a message and gives
	 * the fallback (200, 100). A wrong value count records a warning through WarningFrame and also
	 * gives the fallback.
	 */
	static XY getXYFromMulti(SCSimpleParam param) {
		if (!(param instanceof SCMultiParam)) {
			System.out.println("param not multiParam:"+param);
			return new XY(200,100);
		} 
		SCMultiParam p = (SCMultiParam) param;
		Complex [] vals=p.getComplexArray();
		WarningFrame.addWarn("ERROR:"+param.getLabelText()+" multiParam",
				vals.length!=2,"needed 2 values");
		if (vals.length==2)
			return new XY(vals[0].real(),vals[1].real());
		return new XY(200,100);
	}
	static XY getPinnedScreenSize() {
		return getXYFromMulti(pinnedScreenSize);
	}
	static XY getPinnedScreenLocation() {
		return getXYFromMulti(pinnedScreenLocation);
	}
	/**
	 * Every DoubleParam adds itself here. makeDictionary uses this list to swap each raw parameter
	 * for its numeric wrapper.
	 */
	Dictionary doubleParams = new Dictionary(); 

	public static SCTextParam units;
	public SCTextParam fontChoice;
	public DoubleParam nominalTabs;
	public static SCTextParam staleDataParam;
	public SCTextParam interpolationMode;
	public static SCTextParam pinSizeLocation;
	public static SCTextParam xlateNAndRuseParamMode;
	public SCMultiParam wheelGainsParam;
	public static SCTextParam imageFormat;
	public SCTextParam backgroundColor;
	public SCTextParam touchstoneFormat; 
	public DoubleParam touchstoneReference;
	public SCTextParam normalizedChart; 
	public static SCTextParam powerUnit;
	public SCTextParam fadedZChars;
	public SCTextParam fadedYChars;
	public SCTextParam fadedZLines;
	public SCTextParam fadedYLines;
	public SCTextParam fadedCLines;
	public DoubleParam newExtendedSweepSize; 
	public DoubleParam newNormalSweepSize;
	public static DoubleParam maxMinValueParam;
	public DoubleParam initialCapacitorQ;
	public DoubleParam initialInductorQ; 
	public static DoubleParam pulldownInRUSE; 
	public static DoubleParam transformerInductorQ;
	public SCTextParam tLineModelParam;
	public SCTextParam tLineDatabaseParam;
	private DoubleParam initialTLineZo;
	public static DoubleParam universeLogLevel;
	public DoubleParam newInitialTLineVF; 
	public DoubleParam initialTLineLoss; 
	public DoubleParam initialTLineLossFreq;
	public DoubleParam dragTuneParam; 
	public DoubleParam dialogLinesOnScreen; 
	public static SCMultiParam pinnedScreenSize;
	public static SCMultiParam pinnedScreenLocation; 
	public DoubleParam chartMinimumScale; 
	public DoubleParam markerSizeFactor;
	public DoubleParam circleSizeFactor;
	public SCTextParam enableCapture;  
	public SCTextParam numParamDigits;  
	public static SCTextParam displayPolarMode;
	public static SCTextParam defaultDegRadWave;
	public SCMultiParam arrowModifierParam;
	public SCTextParam windowManagement;
	public SCTextParam featuresParam;
	public SCTextParam traceParam; 
	public SCTextParam defaultIsolateVParam;
	public SCTextParam defaultVParam;
	public DoubleParam strokeWidthMultiplier;
	public DoubleParam wheelLowPassFilter;
	public static DoubleParam mouseClickTimer;
	public static DoubleParam mouseReach;
	/**
	 * Falls back to 100 before the preferences exist. The same pattern gives 10 in getMouseReach,
	 * so callers that run early still get a number.
	 */
	public static int getMouseClickTimer() {
		if (mouseClickTimer!=null) 
			return (int) mouseClickTimer.getVal();
		return 100;
	}
	public static int getMouseReach() {
		if (mouseReach != null)
			return (int) mouseReach.getVal();
		return 10;
	}
	Graphics2D g2=null;
	/**
	 * Static so that the static getters and fromXMLLike can reach the list. It is replaced each
	 * time a PreferencesMenu is constructed.
	 */
	static SCParamList params_2;  
	public static final double metersPerFoot=0.3048;
	static final double feetPerMeter=3.280839895013123;  
	public SCSimpleParam seekFocus() {
		return params_2.seekFocus();
	}
	@Override
	public void setSize(int x, int y) {
		super.setSize(x, y);
	}
	@Override
	public void setSize(Dimension d) {
		setSize(d.width, d.height);
	}
	// places p at slot i (column-major); multi-value params also claim the next column
	int placeAtIth(JComponent p, Dimension grid, Dimension area, int i, boolean[] used) {
		int x=i/grid.height*3;
		int y=i%grid.height;
		int width=1;
		int height=1;
		if (p instanceof SCMultiParam && ((SCMultiParam) p).getValueArray().size()>2) {
			width++;
			used[i+grid.height]=true;
		}
		if (!(p instanceof SmithButton))
			width*=3;
		else
			height=2;
		Fitters.placeAtInGrid(p, x, y, grid, area, width, height);
		GBL.paintThis(p);
		return height;
	}
	@Override
	public void layOut() {
		// The used array has room for (12+1)*(20+1) slots, which is enough for the extra slot a
		// wide parameter claims in the last column.
		Dimension grid = new Dimension(12,20);
		boolean[] used = new boolean[(grid.width+1)*(grid.height+1)];
		Dimension area = getSize();
		params_2.getPrimaryImage().setSize(area);
		int i=0;
		// Each parameter is placed, but only visible ones move the slot index on. A hidden one
		// shares its slot with the next parameter, which is why makeConsistent lays out again
		// after changing visibility.
		for (SCSimpleParam p: params_2.params) {
			while (used[i])
				i++;
			int taken = placeAtIth(p, grid, area, i, used);
			if (p.isVisible())
				i+=taken;
		}
		i+=placeAtIth(switchesButton, grid, area, i, used);
		// The done button is pinned to the last column, bottom two rows, whatever the parameter
		// count.
		Fitters.placeAtInGrid(doneButton, grid.width-1, grid.height-2, grid, area, 1., 2);
		GBL.paintThis(this);
	}
	public double toDouble(SCSimpleParam param) {
		Double d = param.asdouble(Double.NaN);
		return d;
	}
	/**
	 * Moves focus out of any parameter field before hiding, then lays the main screen out so it
	 * picks up changed settings.
	 */
	public void beDone() {
		doneButton.grabFocus();
		dialog.setVisible(false);
		ScreenImage.layOut();
	}
	public static String powerUnits() {
		String unit=powerUnit.getFieldText();
		return unit;
	}
	/**
	 * Turns the power unit into a scale factor. A one-letter unit such as "W" gives 1. For "mW"
	 * the text "1m" goes to Complex.valueOf, and a null result falls back to 1.
	 */
	public static double powerBase() {
		String unit=powerUnit.getFieldText();
		if (unit.length()==1)
			return 1.;
		// the first letter is an SI prefix such as 'm' or 'k'
		Complex c = Complex.valueOf("1"+unit.substring(0,1));
		if (c==null)
			return 1.;
		return c.real();
	}
	/**
	 * The value is cast to int before it is compared with 1e7. A huge value saturates to
	 * Integer.MAX_VALUE and is then cut to 10,000,000, and a negative value becomes 0.
	 */
	public static int getExtendedSweepSize() {
		int rval = (int) self.newExtendedSweepSize.getVal();
		if (rval>1e7)
			rval=10000000;
		if (rval<0)
			rval=0;
		return rval;
	}
	/**
	 * Also capped at the extended size, so with the defaults 10000 and 100000 the result is 10000.
	 * If the extended size were 5000, the result would be 5000.
	 */
	public static int getNormalSweepSize() {
		int rval = (int) self.newNormalSweepSize.getVal();
		if (rval>1e7)
			rval=10000000;
		if (rval<0)
			rval=0;
		rval=Math.min(rval, getExtendedSweepSize());
		return rval;
	}
	/**
	 * Rescales the stored line loss to the new unit. The loss is per 100 units, so it converts
	 * from the new unit to the old one. For example, 0.5 per 100 ft with the new unit "mtrs"
	 * becomes convertLength(0.5, "mtrs", "ft") = 0.5*3.2808, about 1.64 per 100 m. The units text
	 * equals at most one option, so at most one branch runs. previousUnits must be updated after
	 * the conversions.
	 */
	public void unitsChanged() {
		if (GBL.theCircuitMenu!=null)
			GBL.theCircuitMenu.makeAllConsistent();
		double tmp=initialTLineLoss.getVal();
		if (usingMtrs())
			initialTLineLoss.setVal(convertLength(tmp, "mtrs", previousUnits));
		if (usingInches())
			initialTLineLoss.setVal(convertLength(tmp, "in", previousUnits));
		if (usingCM())
			initialTLineLoss.setVal(convertLength(tmp, "cm", previousUnits));
		if (usingMM())
			initialTLineLoss.setVal(convertLength(tmp, "mm", previousUnits));
		if (usingFeet())
			initialTLineLoss.setVal(convertLength(tmp, "ft", previousUnits));
		previousUnits=units.getFieldText();
		// The rebuild and chart update are skipped while the circuit menu does not exist yet, for
		// example during construction.
		if (GBL.theCircuitMenu!=null) {
			Universe.queueBuild("MainMenu.unitsChanged");
			GBL.updateChart("Preferences unitChanged");
		}
	}
	public static String getPreferredLengthUnits() {
		if (units!=null)
			return units.getFieldText();
		return "ft";
	}
	/**
	 * Picks white or the 0xf0 light grey. The frame and window colours are set later through
	 * MyExecuteLater rather than inside this callback.
	 */
	public void backgroundChanged() {
		boolean backgroundWhite = backgroundColor.getFieldText().equals("white");
		if (backgroundWhite)
			theResizableBackgroundColor=Color.white;
		else
			theResizableBackgroundColor=new Color(0xf0,0xf0,0xf0);
		MyExecuteLater.later("PreferencesMenu_backgroundChanged", () -> {
			GBL.theFrame.setBackground(theResizableBackgroundColor);
			if (GBL.theWindow!=null) {
				GBL.theWindow.setBackground(theResizableBackgroundColor);
				GBL.paintThis(GBL.theFrame);
			}
		});
	}
	public Object repaintFrame() {
		GBL.paintThis(GBL.theFrame);
		return null;
	}
	public boolean usingMtrs() {
		return units.getFieldText().equals("mtrs");
	}
	public boolean usingInches() {
		return units.getFieldText().equals("in");
	}
	public boolean usingFeet() {
		return units.getFieldText().equals("ft");
	}
	public boolean usingCM() {
		return units.getFieldText().equals("cm");
	}
	public boolean usingMM() {
		return units.getFieldText().equals("mm");
	}
	public boolean autoReload() {
		return autoReload.has();
	}
	/**
	 * The prompt shown by xlateNAndRuse. Its option lines describe the entries of
	 * xlateModeOptions.
	 */
	String xlateOptionMessage = "    This circuit appears to use a depricated parameter naming convention.\nSimNEC can try to translate this circuit but may end up performing only\na partial translation.  Hand editing may still be required.\n   For details, see the SimNEC Manual  'Adding Parameters and Assigning values'. \n\n    rest of session:  just translate every circuit I load 'til I quit SS.\n    just this time:   translate during this circuit load, then ask again.\n    not this load:    don't translate this time but ask next circuit load\n    not this session: don't translate this time and don't ask again.\n\n   How would you like to proceed?";
	/**
	 * MODE_UNASKED is not one of the selectable options. It only marks that the user must be asked
	 * at the next load.
	 */
	static String MODE_UNASKED="unasked";
	static String MODE_ALL_CIRCUITS="rest of session";
	static String MODE_THIS_CIRCUIT="just this load";
	static String MODE_NOT_THIS_CIRCUIT="not this load";
	static String MODE_NEVER="not this session";
	String [] xlateModeOptions = {MODE_THIS_CIRCUIT, MODE_ALL_CIRCUITS, MODE_NOT_THIS_CIRCUIT, MODE_NEVER};
	Boolean asking=false;
	private final Object askingLock = new Object();
	public static final String LOAD_USE_BELOW="useBelow";
	public static final String LOAD_MAINTAIN="maintain";
	public static final String LOAD_USE_INCOMING="useIncoming";
	/**
	 * One caller at a time may ask. Others wait on askingLock, checking again every 100 ms and
	 * ignoring interrupts, until asking is false. If the mode is unasked, the choice dialog
	 * repeats until a real option is picked, and that answer is stored in the parameter. The
	 * result is true for "just this load" and "rest of session", and false for the two "not"
	 * modes.
	 */
	public boolean xlateNAndRuse() {
		synchronized (askingLock) {
			while (asking) {
				try {
					askingLock.wait(100);
				} catch (InterruptedException e) {
				}
			}
			asking=true;
		}
		String mode = xlateNAndRuseParamMode.getFieldText();
		if (mode.equals(MODE_UNASKED)) {
			int answer;
			do {
				answer = FileUtilities.makeChoice(-1, "Please Choose", xlateOptionMessage, xlateModeOptions);
			} while (answer<0);
			mode=xlateModeOptions[answer];
			xlateNAndRuseParamMode.forceFieldText(mode);
		}
		boolean rval=false;
		if (mode.equals(MODE_THIS_CIRCUIT))
			rval=true;
		if (mode.equals(MODE_ALL_CIRCUITS))
			rval=true;
		synchronized (askingLock) {
			asking=false;
		}
		return rval;
	}
	/**
	 * Called as each circuit is read. It clears feature overlays and re-arms the translation
	 * question, except when the user chose "never" or "rest of session" for the whole session.
	 */
	public void readingNewCircuit() {
		resetSwitches();
		String mode = xlateNAndRuseParamMode.getFieldText();
		if (mode.equals(MODE_NEVER))
			return;
		if (mode.equals(MODE_ALL_CIRCUITS))
			return;
		xlateNAndRuseParamMode.forceFieldText(MODE_UNASKED);
	}
	public boolean getPinnedSizeLocation() {
		String tmp = pinSizeLocation.getFieldText();
		return tmp.equals(LOAD_USE_BELOW);
	}
	/**
	 * Returns true while restoring. "useBelow" always gives false. With a file name argument,
	 * every other mode gives true. Otherwise only "useIncoming" gives true.
	 */
	public boolean getUseIncomingSizeLocation() {
		if (SimNEC.restoring)
			return true;
		String mode = pinSizeLocation.getFieldText();
		if (mode.equals(LOAD_USE_BELOW))
			return false;
		if (SimNEC.argFileName!=null)
			return !mode.equals(LOAD_USE_BELOW);
		return mode.equals(LOAD_USE_INCOMING);
	}
	/**
	 * Both interpolation tests return false until the singleton exists, so drawing code may call
	 * them early.
	 */
	public static boolean interpolatePolar() {
		if (self==null)
			return false;
		return self.interpolationMode.getFieldText().equals("polar");
	}
	public static boolean interpolateCircular() {
		if (self==null)
			return false;
		return self.interpolationMode.getFieldText().equals("circular");
	}
	public boolean showDate() {
		return showDates.has();
	}
	public boolean showAngle() {
		return spAngle.has();
	}
	public boolean getIncrementImageNames() {
		return autoIncrementImageNames.has();
	}
	public static String getImageFormat() {
		return imageFormat.getFieldText();
	}
	public String [] lengthUnitOptions = {"ft","mtrs","in","cm","mm"};
	private String previousUnits="ft";
	/**
	 * Changing the line model changes which of the line fields apply, so visibility and layout are
	 * recomputed.
	 */
	SCParamCallBack tLineModelChange = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam c) {
			makeConsistent();
			return null;
		}
	};
	/**
	 * These are indexes into wheelGainsParam, in the order of its label "p S h v R".
	 * WHEELGAINFORRUSE+1 is therefore the required count of five.
	 */
	public static final int WHEELGAINFORPARAMS=0;
	public static final int WHEELGAINFORSMITH=1;
	public static final int WHEELGAINFORHORIZONTAL=2;
	public static final int WHEELGAINFORVERTICAL=3;
	public static final int WHEELGAINFORRUSE=4;
	/**
	 * Reads both pinned values only so that a wrong count triggers getXYFromMulti's warning. The
	 * XY results are not used.
	 */
	Object updatePinned() {
		getXYFromMulti(pinnedScreenSize);
		getXYFromMulti(pinnedScreenLocation);
		return null;
	}
	static Object wheelGainChanged(SCSimpleParam c, int num) {
		SCMultiParam param = (SCMultiParam) c;
		Complex [] ary = param.getComplexArray();
		if (ary.length!=num)
			WarningFrame.addWarn("WheelGains", "field must have "+num+" values");
		return null;
	}
	/**
	 * Gives at least 1 and ignores the sign, with truncation: 0 gives 1 and -3.7 gives 3.
	 */
	public static int getWheelLowPassFilter() {
		return (int) Math.max(1., Math.abs(self.wheelLowPassFilter.getVal()));
	}
	/**
	 * An index past the end of the gains list falls back to 0.01 instead of failing.
	 */
	public double getWheelScale(int i) {
		Complex [] ary = wheelGainsParam.getComplexArray();
		double rval=.01;
		if (i<ary.length)
			rval=ary[i].real();
		return rval;
	}
	/**
	 * "simplified" shows loss, loss frequency, VF and Zo. "k0k1k2" shows only VF and Zo. Any other
	 * model, such as a database entry that supplies its own values, hides all four.
	 */
	public void makeConsistent() {
		boolean simple = tLineModelParam.getFieldText().equalsIgnoreCase("simplified");
		boolean k0k1k2 = tLineModelParam.getFieldText().equalsIgnoreCase("k0k1k2");
		initialTLineLossFreq.setVisible(simple);
		initialTLineLoss.setVisible(simple);
		newInitialTLineVF.setVisible(simple || k0k1k2);
		initialTLineZo.setVisible(simple || k0k1k2);
		layOut();
	}
	/**
	 * Supplies the line-model menu from the database, with "bimetal" removed from the list.
	 */
	SCTextParam.GetOptionsRoutine myGetOptions = new SCTextParam.GetOptionsRoutine() {
		@Override
		public Object[] get() {
			String [] rval = Database.getDatabaseOptions();
			ArrayList<String> rval1 = new ArrayList<String>(Arrays.asList(rval));
			rval1.remove("bimetal");
			return rval1.toArray(new String[0]);
		}
	};
	/**
	 * Hands the chosen database text to Database.augment each time the tLineDB parameter changes.
	 */
	SCParamCallBack tLineDBChange = param -> {
		Database.augment(param.asText());
		return null;
	};
	public SafeChangeListener dialogFontSizeChangeListener = new SafeChangeListener(e -> dialogFontSizeChange());
	public SafeChangeListener strokeWidthMultiplierChangeListener = new SafeChangeListener(e -> strokeWidthMultiplierChange());
	/**
	 * The order matters here. params_2 must exist before any DoubleParam, and self must be set
	 * before code that reads it. Parameters appear on screen and in the dictionary in the order
	 * they are created. The closing calls apply the loaded defaults, build the dictionary, install
	 * the global key dispatcher and register for font changes.
	 */
	public PreferencesMenu(final String name) {
		super(name);
		setName("PreferencesMenu");
		params_2= new SCParamList(this);  
		self=this;
		setDrawBoundingBox(true);
		setFillBoundingBox(true);
		units=params_2.addTextParam("ft", "units", new SCParamCallBack() {
				@Override
				public Object  cb(SCSimpleParam c) {
					unitsChanged();
					return null;
				}	
			},4);
		units.addOption(lengthUnitOptions);
		newNormalSweepSize = new DoubleParam(10000., "NormalSweepSize") {
			@Override
			public boolean verify(double d) {
					// Only values strictly below the extended size are accepted, so setting this
					// equal to the extended size is refused.
					if (d<getExtendedSweepSize())
						return true;
					return false;
				}		};
		newExtendedSweepSize = new DoubleParam (100000., "ExtendedSweepSize") {
				@Override
				public boolean getReadOnly() {
					return true;
				}		};
		staleDataParam = params_2.addTextParam("sampling", "staleDataMode",null,4);
		staleDataParam.addOption(staleDataOptions);
		maxMinValueParam=new DoubleParam(1.2, "Max/Min value ratio");
		initialCapacitorQ=new DoubleParam(2000., "Initial Capacitor Q");
		initialInductorQ=new DoubleParam(200., "Initial Inductor Q");
		transformerInductorQ=new DoubleParam(1.e6, "Transformer Inductor Q"); 
		pulldownInRUSE = new DoubleParam(1.e9, "RUSE Pulldown R");
		tLineModelParam=params_2.addTextParam("simplified", "defaultTLineModel",tLineModelChange,5);
		tLineModelParam.field.doTrimToParened=true;
		tLineModelParam.setGetOptionsRoutine(myGetOptions);
		tLineModelParam.setMenuTitle("Data and Equations with Permission from Alex Sample (N0CALL)");
		initialTLineLossFreq=new DoubleParam(10., "Initial TLine Loss Freq");
		initialTLineLoss=new DoubleParam(.5, "Initial TLine Loss/100 Units");
		newInitialTLineVF=new DoubleParam(0.66668, "Initial VF");
		// A value of 0 is a sentinel that getInitialTLineZo replaces with the operating impedance.
		initialTLineZo=new DoubleParam(0., "Initial Zo");
		// initial TLine Zo default of 0. means use generator impedance
		tLineDatabaseParam = params_2.addTextParam("<none>","tLineDB",tLineDBChange,7);
		dragTuneParam=new DoubleParam(2., "drag Tune Depth");
		touchstoneFormat = params_2.addTextParam("S","Touchstone Format",null,4);
		touchstoneFormat.addOption("S","Y","Z");
		touchstoneReference=new DoubleParam(0., "Touchstone Reference Impedance");
					/** generator impedance used if zero */
		backgroundColor=params_2.addTextParam("grey","background",
				new SCParamCallBack(){
					@Override
					public Object cb(SCSimpleParam c) {
						backgroundChanged();
						return null;
					}	
				},4);
		backgroundColor.addOption("grey");
		backgroundColor.addOption("white");
		interpolationMode =params_2.
				addTextParam("polar", "interpolationMode", null, 4);
		interpolationMode.addOption("linear","polar");
		imageFormat =params_2.addTextParam("pdf", "savedImageFormat",  null, 4);
		imageFormat.addOption("png");
		imageFormat.addOption("pdf");
		pinSizeLocation=params_2.addTextParam("maintain","pinSizeAndLocation", null,4);
		pinSizeLocation.addOption ("useBelow","maintain","useIncoming");
		// Multi-parameters are built on the list and then added by hand with addParam, unlike
		// addTextParam, which does both.
		pinnedScreenSize=new SCMultiParam(params_2, "1280 720", "pinnedSize",
				c -> updatePinned());
		pinnedScreenLocation=new SCMultiParam(params_2, "80 40", "pinnedLocation"
				,c -> updatePinned());
		params_2.addParam(pinnedScreenSize);
		params_2.addParam(pinnedScreenLocation);
		xlateNAndRuseParamMode=params_2.addTextParam(MODE_UNASKED,  "xlateNAndRuseParams",null,4);
		xlateNAndRuseParamMode.addOption(xlateModeOptions);
		normalizedChart=params_2.addTextParam("Zo","ChartScale", 
				c -> repaintFrame(),4);
		normalizedChart.addOption("unit");
		normalizedChart.addOption("Zo");
		powerUnit=params_2.addTextParam("W","powerUnit", c -> {
						if (GBL.theSquareChart!=null)
							GBL.theSquareChart.powerUnitsChanged();
						return repaintFrame();				
				},4);
		powerUnit.addOption("W","uW","mW","kW");
		fadedZChars=params_2.addTextParam("50", "ZLegendBrightness", 
				c -> repaintFrame(),4);
		fadedZChars.addOption("0","20","50","100","150","200","250");
		fadedZLines=params_2.addTextParam("50", "ZLineBrightness", 
				c -> repaintFrame(),4);
		fadedZLines.addOption("0","20","50","100","150","200","250");
		fadedYChars=params_2.addTextParam("50", "YLegendBrightness", 
				c -> repaintFrame(),4);
		fadedYChars.addOption("0","20","50","100","150","200","255");
		fadedYLines=params_2.addTextParam("50", "YLineBrightness", 
				c -> repaintFrame(),4);
		fadedYLines.addOption("0","20","50","100","150","200","255");	
		fadedCLines=params_2.addTextParam("255", "ComponentLineBrightness", 
				c -> repaintFrame(),4);
		fadedCLines.addOption("0","20","50","100","150","200","255");	
		numParamDigits=params_2.addTextParam("4", "numParamDigits", 
				c -> numParamDigitsChanged(),4);
		numParamDigits.addOption("3","4","5","6","7","8","9");
		displayPolarMode=params_2.addTextParam("rect", "displayMode", 
				c -> numParamDigitsChanged(),4);
		displayPolarMode.addOption("rect","polar");
		// Changing this renames the angle parameter on every transmission line in the circuit.
		defaultDegRadWave=params_2.addTextParam("~deg", "default TLine deg/rad/wave/secs", 
				updateDefaultDegWaveRad,4);
		defaultDegRadWave.addOption(ComponentTLine.degWaveRadian);				
		// Five gains in WHEELGAIN index order. The callback warns if an edit leaves a different
		// count.
		wheelGainsParam=new SCMultiParam(params_2, ".01 -.01 -.01 -.01 -.01", "wheelGain p S h v R"
				,c -> wheelGainChanged(c, WHEELGAINFORRUSE+1));
		params_2.addParam(wheelGainsParam);
		// Arrow-key scales for none, shift, control and shift+control, which getControlScale reads
		// by position.
		arrowModifierParam=new SCMultiParam(params_2, "1 .1 .01 .001", "none s c s&c"
				,c -> wheelGainChanged(c, 4));
		params_2.addParam(arrowModifierParam);
		wheelLowPassFilter = new DoubleParam( 1., "wheelLowPassFilter");
		mouseClickTimer = new DoubleParam(100., "mouseClickTimer");
		mouseReach = new DoubleParam(10., "mouseSnapDistance");
		theResizableBackgroundColor=new Color(0xf0,0xf0,0xf0);
		chartMinimumScale = new DoubleParam(.9, "chartMinimumScale");
		markerSizeFactor = new DoubleParam(1., "markerSizeFactor");
		circleSizeFactor = new DoubleParam(1., "circleSizeFactor");
		windowManagement = params_2.addTextParam("partial","windowReveal", null,4);
		windowManagement.addOption("partial", "all", "none");
		fontChoice=params_2.addTextParam("Dialog", "fontChoice", 
				c -> fontChange(),4);
		fontChoice.addOption(fontChoices());
		dialogLinesOnScreen =  new DoubleParam (0., "dialogLinesOnScreen");
		dialogLinesOnScreen.pHandle.addChangeListener(dialogFontSizeChangeListener);
		strokeWidthMultiplier =  new DoubleParam (0., "lineWidthMultiplier");
		strokeWidthMultiplier.pHandle.addChangeListener(strokeWidthMultiplierChangeListener);
		universeLogLevel =  new DoubleParam (0., "UniverseLogLevel");
		nominalTabs=new DoubleParam(4.,"nominalTabs");
		units.addOption(lengthUnitOptions);
		defaultIsolateVParam = params_2.addTextParam(defaultIsolateVEquation, "isolateV",null,0);
		defaultVParam = params_2.addTextParam("useZo", "defaultV",null,0);
		featuresParam = params_2.addTextParam("", "featuresKeys",featuresCallBack,0);
		traceParam = params_2.addTextParam("", "traceParams",traceCallBack,0);
		add(doneButton);
		doneButton.addActionListener(doneActionListener);
		add(switchesButton);
		switchesButton.addActionListener(switchesActionListener);
		add(params_2.getPrimaryImage());
		params_2.getPrimaryImage().setMaintainLayout(false);
		params_2.getPrimaryImage().setLocation(0, 0);
		// Every field gets the same label-to-value ratio, including parameters that are not
		// visible.
		for (SCSimpleParam p: params_2.params)
			p.setRatio(0.3333);
		strokeWidthMultiplierChange();
		dialogFontSizeChange();
		makeConsistent();
		makeDictionary();
		addKeyListener();
		FontUtils.addFontChangeListener(this, null);
		String osName = System.getProperty("os.name");
		// On Mac the wheel filter is raised to ten through set, which runs the same checks as a
		// script assignment.
		if (osName.startsWith("Mac"))
			wheelLowPassFilter.set(null, Complex.TEN);
	}
	/**
	 * Collapses pairs of newlines, then strips one leading and one trailing newline. Matches do
	 * not overlap, so "\n\na\n\n\nb\n" becomes "\na\n\nb\n" and then "a\n\nb". A run of three
	 * newlines still leaves two.
	 */
	String compressNewLines(String val) {
		val = val.replaceAll("\n\n", "\n");
		val = val.replaceAll("^\n", "");
		val = val.replaceAll("\n$", "");
		return val;
	}
	/**
	 * The circuit may not exist yet while preferences load, so the null check guards the loop over
	 * components.
	 */
	SCParamCallBack updateDefaultDegWaveRad = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam c) {
			if (GBL.theCircuitMenu!=null) {
				for (ComponentBase cb: GBL.theCircuitMenu.getDisplayOrder()) {
					if (cb instanceof ComponentTLine) {
						((ComponentTLine) cb).updateAngleParamName();
					}
				}
			}
			return null;
		}
	};
	public static String getDefaultDegRadWave () {
		if (defaultDegRadWave != null) {
			return defaultDegRadWave.getFieldText();
		}
		return "~deg";
	}
	/**
	 * Runs after the features text or any switch changes. It applies font and locale settings
	 * first, then tells both menus and redraws.
	 */
	SCParamCallBack featuresCallBack = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam c) {
			processFontOptions();
			if (GBL.theCircuitMenu != null)
				GBL.theCircuitMenu.featuresChanged();
			if (GBL.theMainMenu!= null)
				GBL.theMainMenu.featuresChanged();
			GBL.updateChart("feature Change");
			GBL.paintThis(GBL.theFrame);
			return null;
		}
	};
	/**
	 * Receives one item from the switch list, such as "+fastDirect_(Probably_OK) (factory on)". A
	 * leading "+" means on and "-" means off, and the factory suffix is removed before lookup. The
	 * diff is taken before base is overwritten, so changed fires only when the effective state
	 * really moves. A name that is not found is reported through S.e.
	 */
	BigSelection.Callback switched = new BigSelection.Callback(){
		@Override
		public void cb(String s) {
			boolean selected=false;
			selected = s.startsWith("+");
			if (selected || s.startsWith("-"))
				s=s.substring(1);
			String n = s.replaceAll(" \\(factory on\\)", "");
			n = n.replaceAll(" \\(factory off\\)", "");
			Storage st = features.get(n);
			if (st!=null) {
				Feature f = (Feature) st;
				boolean diff = f.has() ^ selected;
				f.base=selected;
				if (diff)
					f.changed();
				featuresCallBack.cb(null);
				return;
			}
			S.e("Couldn't find feature:","'"+n+"'");		
		}
	};
	/**
	 * Static and weak, so it reaches the panel through self instead of holding a reference to it.
	 */
	static WeakActionListener doneActionListener =
			new WeakActionListener() {
				@Override 
				public void weakActionPerformed (Object t_,ActionEvent e_) {	
					if (self!=null) {
						self.beDone();
					}
				}
			};
	/**
	 * Lists every feature with a "+" or "-" from its current state and a factory suffix. The
	 * switched callback undoes that same format.
	 */
	WeakActionListener switchesActionListener =
			new WeakActionListener() {
				@Override 
				public void weakActionPerformed (Object t_,ActionEvent e_) {	
					String[] options = new String [features.size()];
					for (int i=0;i<features.size(); i++) {
						Feature f= (Feature) features.get(i);
						String tmp = f.name;
						tmp =((f.has())? "+":"-")+tmp
								+((f.factory)? " (factory on)" : " (factory off)");
						options[i]=tmp;
					}
					new BigSelection("Internal Switches (BEWARE!!!)", dialog,options,"",switched,BigSelection.Style.BUTTONS);
				}
			};

	@Override
	public void fontChanged(Font f, Object arg) {
		FontUtils.refont(f, PreferencesMenu.params_2.getPrimaryImage());
	}
	/**
	 * A negative multiplier is set back to zero through set. The stroke widths and the layout are
	 * then refreshed.
	 */
	private void strokeWidthMultiplierChange() {
		double val = strokeWidthMultiplier.getVal();
		if (val<0.)
			strokeWidthMultiplier.set(null, Complex.ZERO);		
		Strokes.update(val);
		layOut();
	}
	/**
	 * Walks every component in the application and reformats each parameter field, so a new digit
	 * count or polar/rect mode shows everywhere.
	 */
	public static Object numParamDigitsChanged () {
		ComponentUtilities.allComponents(new ComponentUtilities.ComponentF() {
			@Override
			public void f(Component c) {
				if(c instanceof SCSimpleParam)
					((SCSimpleParam) c).reformat();
			}
		});
		return null;
	}
	public static Dictionary getDictionary() {
		return preferencesDictionary;
	}
	/**
	 * Names each parameter by its key, with whitespace changed to underscores. When a DoubleParam
	 * wraps the parameter, the wrapper is stored instead, so scripts read a Complex. A derived
	 * "Features" entry exposes the switch dictionary. The result is also kept in the static field
	 * that getDictionary returns.
	 */
	public Dictionary makeDictionary( ) {
		Dictionary d = new Dictionary();
		for (Storage st : params_2.params) {
			String nm = st.getKey();
			nm=nm.replaceAll("\\s+","_");
			for (Storage dp : doubleParams) if (((DoubleParam) dp).pHandle==st) st=dp;
			StorageIndirect el = new StorageIndirect(new Token(nm),st);
			d.add(el);
		}
		d.add(Storage.makeDerived(null, "Features",
				new Memory.DerivedFunction () {
					@Override
					public Object f(Environment e) {
						return features;
					}}));
		preferencesDictionary=d;
		return d;
	}
	public static Dictionary preferencesDictionary;
	String [] fontChoices() {
		String rval[] = {
				"Dialog", "DialogInput", "Monospaced","Serif","SansSerif",
		};
		return rval;
	}
	/**
	 * Sets the option-pane message and button fonts in UIManager. FormatDialog.dimensions is
	 * cleared, and the frame is invalidated so Swing sizes it again.
	 */
	public static void setUIFonts(Font f) {
		String targets[] = { "OptionPane.messageFont", "OptionPane.buttonFont"};
		for (String target: targets) {
			UIManager.put(target,f);
		}
		ScreenImage.layOut();
		FormatDialog.dimensions=null;
		if (GBL.theFrame!=null)
			GBL.theFrame.invalidate();
	}

	void dialogFontSizeChange() {
		FontUtils.notifyListeners(getDialogFont());
		setUIFonts(MyFonts.scale(getDialogFontSize()));
	}
	public static String getPolarMode() {
		return displayPolarMode.getFieldText();
	}
	/**
	 * Refonts the chooser field itself with the chosen family, then spreads the size change to the
	 * rest of the dialog.
	 */
	Object fontChange() {
		fontChoice.setFont(MyFonts.scale(getDialogFontSize(),fontChoice.getFieldText()));
		dialogFontSizeChange();
		return null;
	}
	
	Object necAction(SCSimpleParam c) {
		return null;
	}
	/**
	 * Picks the arrow-key step by modifier, using the defaults 1, .1, .01 and .001 for none,
	 * shift, control and both. Shift with control gives 0.001. A list without exactly four values
	 * gives 1 and a warning.
	 */
	public double getControlScale(boolean shift, boolean control) {
		Complex[] modifiers = arrowModifierParam.getComplexArray();
		boolean bad = modifiers.length!=4;
		WarningFrame.addWarn("preferences 's none c s&c':", bad,"need four values");
		if (bad) 
			return 1.;
		double scale=0.;
		if (!shift && !control)
			scale=modifiers[0].real(); 
		if (shift && !control)
			scale=modifiers[1].real(); 
		if (!shift && control)
			scale=modifiers[2].real(); 
		if (shift && control)
			scale=modifiers[3].real();
		return scale;
	}
	public String getActionButton() {			
		return "right";
	}
	public String getPanButton() {
		return "left";
	}
	public String getWindowManagement() {
		return windowManagement.getFieldText();
	}
	/**
	 * Returns the digit setting plus one, so the default "4" gives 5. Before the singleton exists
	 * it gives 4.
	 */
	public static int getNumParamChars() {
		if (self==null) return 4;
		int tmp=Integer.valueOf(PreferencesMenu.self.numParamDigits.getFieldText());
		++tmp;
		return tmp;
	}
	/**
	 * Any string concatenation or printing of this panel throws a RuntimeException instead of
	 * producing text.
	 */
	@Override
	public String toString() {
		throw new RuntimeException("Call to preferences String");
	}
	/**
	 * Creates the dialog first if needed, because its size and offset are saved. It writes the
	 * sections that fromXMLLike reads back. The splash is appended through its string form.
	 */
	public String toXMLLike() {
		if (dialog==null)
			create();
		Point lastRelativeLocation = dialog.getSatelliteOffset();
		String rval="";
		rval+=VersionControl.toXMLLike();
		rval+=NEC2PortalDialog.toXMLLike();
		rval+=XMLLike.encapsulate("width",dialog.getWidth());
		rval+=XMLLike.encapsulate("height",dialog.getHeight());
		rval+=XMLLike.encapsulate("relx", lastRelativeLocation.x);
		rval+=XMLLike.encapsulate("rely", lastRelativeLocation.y);
		rval+=XMLLike.encapsulate("lastLoadStoreName",XMLLike.escape(SimNEC.getLastLoadStoreName()));
		rval+=XMLLike.encapsulate("lastImageFile",XMLLike.escape(lastImageFile));
		rval+=XMLLike.encapsulate("lastImpedanceFile",XMLLike.escape(lastImpedanceFile));
		rval+=XMLLike.encapsulate("lastS1PFile",XMLLike.escape(lastS1PFile));
		rval+=XMLLike.encapsulate("lastS2PFile",XMLLike.escape(lastS2PFile));
		rval+=XMLLike.encapsulate("lastTraceFile",XMLLike.escape(lastTraceFile));
		rval+=XMLLike.encapsulate("runningMenuItem",MainMenu.getRunning());
		rval+=XMLLike.encapsulate("Switches",switchesToXMLLike());
		rval+=XMLLike.encapsulate("parameters",params_2.toString());
		rval+=ScreenImage.saveString(); 
		rval+=MyFileChooser.toXMLLike();
		rval+=WarningFrame.toXMLLike(); 
		rval+=GBL.theSplash;
		return XMLLike.encapsulate("PREFERENCES",rval);		
	}
	/**
	 * Saves only switches whose current state differs from the factory setting, and writes base as
	 * the value.
	 */
	String switchesToXMLLike() {
		String rval="";
		for (Storage st : features) {
			Feature f = (Feature) st;
			if (f.has() != f.factory) {
				String n = XMLLike.encapsulate("n",f.name);
				String v = XMLLike.encapsulate("v",f.base);
				rval+=XMLLike.encapsulate("switch",n+v);				
			}
		}
		return rval;
	}
	/**
	 * Reads one switch element. The name must come before the value, because the value step looks
	 * up whatever name was last read. An unknown name is skipped. Applying a value also clears any
	 * overlay.
	 */
	static void processSwitch(XMLLike xmlLike) {
		String n="",v="";
		while (xmlLike.continueUntilEnd("switch")) {
			if (xmlLike.takeEntityIf("n")) {
				n=xmlLike.getTextString();
			} else if (xmlLike.takeEntityIf("v")) {
				v=xmlLike.getTextString();
				Storage st = features.get(n);
				if (st !=null) {
					Feature f = (Feature) st;
					f.base= v.equals("true");
					f.overlay=null;
				}
			} else
				xmlLike.discardEntity();
		}

	}
	/**
	 * Removes the per-circuit overlay from every feature, so each one falls back to its base
	 * value.
	 */
	static void resetSwitches() {
		for (Storage st : features) {
			if (!(st instanceof Feature))
				continue;
			Feature f = (Feature) st;
			f.overlay=null;
		}
	}
	static void switchesFromXMLLike(XMLLike xmlLike) {
		while (xmlLike.continueUntilEnd("Switches")) {
			if (xmlLike.takeTagIf("switch")) {
				processSwitch(xmlLike);
			} else 
				xmlLike.discardEntity();
		}
		
	}
	public void ignorePreferences(XMLLike xmlLike) {
		while (xmlLike.continueUntilEnd("PREFERENCES")) {
			xmlLike.discardEntity();
		}
	}
	/**
	 * Creates the dialog if needed, then reads entries until the closing tag. When VersionControl
	 * consumes a version entity, abortP decides whether all later entries are discarded. Offset
	 * zero on both axes means keep the current offset, and the size is applied only when both
	 * dimensions are nonzero. Afterwards the translation question is re-armed, previousUnits is
	 * set to the loaded units so the next change converts from the right unit, and strokes and
	 * fonts are reapplied.
	 */
	public static void fromXMLLike(XMLLike xmlLike) {
		if (dialog==null)
			self.create();
		int relx=0,rely=0,w=0,h=0;
		boolean flushing=false;
		while (xmlLike.continueUntilEnd("PREFERENCES")) {
			String str=VersionControl.fromXMLLike(xmlLike);
			if (str != null) 
				flushing=VersionControl.abortP(str);
			else {
			if (flushing) {
				xmlLike.discardEntity();
				continue; 
			}
			if (xmlLike.takeTagIf("Switches")) 
				switchesFromXMLLike(xmlLike);
			else if (xmlLike.takeTagIf("parameters")) 
				params_2.fromXMLLike(xmlLike,"parameters");
			else if (xmlLike.takeEntityIf("WrittenBySimNECVersion")) {
			} else if (xmlLike.takeEntityIf("relx")) {
				relx = xmlLike.getInteger();
			} else if (xmlLike.takeEntityIf("rely")) {
				rely = xmlLike.getInteger();
			} else if (xmlLike.takeEntityIf("width")) {
				w = xmlLike.getInteger();
			} else if (xmlLike.takeEntityIf("height")) {
				h = xmlLike.getInteger();
			}else if (xmlLike.takeEntityIf("lastLoadStoreName")) {
				SimNEC.newSetLastOpenName(xmlLike.getEscapedTextString());
			}else if (xmlLike.takeEntityIf("lastImpedanceFile")) {
				lastImpedanceFile=xmlLike.getEscapedTextString();
			}else if (xmlLike.takeEntityIf("lastS1PFile")) {
				lastS1PFile=xmlLike.getEscapedTextString();
			}else if (xmlLike.takeEntityIf("lastS2PFile")) {
				lastS2PFile=xmlLike.getEscapedTextString();
			}else if (xmlLike.takeTagIf("WARNINGFRAME")) {
				WarningFrame.fromXMLLike(xmlLike);
			}else if (xmlLike.takeTagIf("FILECHOOSER")) {
				MyFileChooser.fromXMLLike(xmlLike);
			}else if (xmlLike.takeTagIf("SCREENSIZE")) {
				ScreenImage.fromXML(xmlLike);
			}else if (xmlLike.takeTagIf("SPLASH")) {
				GBL.theSplash.fromXMLLike(xmlLike);
			}else if (xmlLike.takeEntityIf("lastImageFile")) {
				lastImageFile=xmlLike.getEscapedTextString();
			} else if (xmlLike.takeEntityIf("runningMenuItem")) {
				MainMenu.setRunning(xmlLike.getTextString());				
			}else if (xmlLike.takeTagIf("NEC2Portal")) {
				NEC2PortalDialog.fromXMLLike(xmlLike);
			} else 
				xmlLike.discardEntity();
			}
		}
		if (relx!=0 || rely != 0)
			dialog.setSatelliteOffset(new Point(relx,rely));
		if (w!=0 && h != 0) 
			dialog.setSize(w, h);
		xlateNAndRuseParamMode.setFieldText(MODE_UNASKED);
		self.previousUnits=units.getFieldText();
		self.strokeWidthMultiplierChange();
		self.dialogFontSizeChange();
		GBL.theSplash.doSplash(false);
	}
	public void setLastS1PFileName(String name) {
		lastS1PFile = name;		
	}
	public String getLastS1PFileName() {
		return lastS1PFile;		
	}

	public void setLastS2PFileName(String name) {
		lastS2PFile = name;		
	}
	public String getLastS2PFileName() {
		return lastS2PFile;		
	}
	
	public String getLastTraceFileNam() {
		return lastTraceFile;
	}
	public void setLastTraceFile(String n) {
		lastTraceFile=n;
	}
	public void setLastImpedanceFileName(String name) {
		lastImpedanceFile = name;
	}
	public String getLastImpedanceFileName() {
		return lastImpedanceFile;
	}
	/**
	 * A ".png" or ".pdf" name, in any case, also switches the saved format to match. Other
	 * extensions leave the format unchanged.
	 */
	public void setLastImageFileName(String name) {
		String ext= FileStuff.getExtension(name);
		if ("png".equalsIgnoreCase(ext))
			imageFormat.update("png", false);
		if ("pdf".equalsIgnoreCase(ext))
			imageFormat.update("pdf", false);		
		lastImageFile = name;
	}
	public String getLastImageFileName() {
		return lastImageFile;
	}
	/**
	 * Font size is screen height divided by the lines-on-screen setting, using its absolute value.
	 * A zero setting uses 60. A 1080-pixel screen gives 1080/60 = 18, and a 600-pixel screen gives
	 * 10, which is raised to the minimum of 12. A setting below 30 is used for this call, so 20
	 * gives 54, while a later task changes the setting to 30.
	 */
	public static int getDialogFontSize() {
		int linesOnScreen=60;
		if (GBL.thePreferencesMenu!=null) {
			linesOnScreen=(int) Math.abs(GBL.thePreferencesMenu.dialogLinesOnScreen.getVal());
			if (linesOnScreen<=0) linesOnScreen=60;
			if (linesOnScreen<30) {
				MyExecuteLater.later("PreferencesMenu_getDialogFontSize", () -> GBL.thePreferencesMenu.dialogLinesOnScreen.setVal(30.));
			}
		}
		Dimension screenSize = 
				Toolkit.getDefaultToolkit().getScreenSize();
		int rval =Math.max(12,screenSize.height/linesOnScreen); 
		return rval;
	}	
	public int getDragTuneDepth() {
		return (int) Math.abs(dragTuneParam.getVal());
	}
	public static double getMaxMinValueRatio() {
		if (maxMinValueParam==null) return 1.2;
		return Math.abs(maxMinValueParam.getVal());
	}
	public boolean snapTuneP() {
		return true;
	}
	/**
	 * "mm" is checked first; otherwise chosen by first letter only, so any other unit starting
	 * with 'm' maps to "mtrs". An unexpected letter warns and gives "ft".
	 */
	public String getPreferredLengthUnitsAbbreviation() {
		char f = units.getFieldText().charAt(0);
		if (usingMM())
			return "mm";
		if (f=='i')
			return "in";
		if (f=='m')
			return "mtrs";
		if (f=='c')
			return "cm";
		if (f!='f')
			WarningFrame.addWarn("Preferences bad length Abbreviation "+f," defaulting to ft");
		return "ft";
	}
	/**
	 * Converts through feet. Units are chosen by first letter, except "mm", which is tested by
	 * full name. One inch goes to 1/12 ft, then times 0.3048*100 gives 2.54 cm. An empty unit
	 * returns the length unchanged. An unknown letter warns and is treated as feet.
	 */
	public static double convertLength(double length, String from, String to) {
		char toChar;
		char fromChar;
		if (from.length()==0) return length;
		if (to.length()==0) return length;
		fromChar = from.charAt(0);
		toChar = to.charAt(0);
		if (from.equals("mm")) {
			length *=feetPerMeter/1000.;
		}else if (fromChar == 'i')
			length /=12;
		else if (fromChar == 'c')
			length *=feetPerMeter/100.;
		else if (fromChar == 'm')
			length *=feetPerMeter;
		else if (fromChar != 'f') {
			WarningFrame.addWarn("preferences Illegal Conversion "+from+" to "+to);
		}
		if (to.equals("mm")) {
			length =length*metersPerFoot*1000.;
		}else if (toChar == 'i')
			length *=12.;
		else if (toChar == 'c')
			length =length*metersPerFoot*100.;
		else if (toChar == 'm')
			length *=metersPerFoot;
		else if (toChar != 'f') {
			WarningFrame.addWarn("Preferences: Illegal Conversion of "+from+" to "+to);
		}
		return length;
	}
	/**
	 * Rescales the loss, which is stored per 100 of the chosen unit, to loss per 100 feet. For
	 * example, 1.64 per 100 m divided by 3.2808 gives 0.5. Centimetres multiply by 100/3.2808,
	 * which is 30.48, inches by 12 and millimetres by 304.8.
	 */
	public double getInitialLossPerFoot() {
		double tmp =initialTLineLoss.getVal();
		if (usingMtrs())
			tmp /= feetPerMeter;
		if (usingCM()) {
			tmp*=100.; 
			tmp/=feetPerMeter; 
		}
		if (usingInches())
			tmp *= 12;
		if (usingMM())
			tmp *= 1000./feetPerMeter;
		return tmp;
	}
	public String getTouchstoneFormat() {
		return touchstoneFormat.getFieldText();
	}
	/**
	 * A reference of zero means use the real part of the generator's operating impedance.
	 */
	public double getTouchstoneReference() {
		double rval = touchstoneReference.getVal();
		if (rval==0.)
			rval= GBL.theGenerator.getOperatingZnaught().real();
		return rval;		
	}
	public static Color getBackgroundColor() {
		return theResizableBackgroundColor;
	}
	public void setBackgroundColor(Color color) {
		if (color.equals(Color.white))
			backgroundColor.setFieldText("white");
		else 
			backgroundColor.setFieldText("grey");
		backgroundChanged();		
	}
	/**
	 * Values outside 0.1 to 1.0 raise a warning that shows the value used in their place. The
	 * returned number is also made positive.
	 */
	public double getChartMinimumScale() {
		double val=chartMinimumScale.getVal();
		double newVal=val;
		boolean oor = !SCMath.aIsBetweenBandC(val,.1,1.0);
		newVal=SCMath.forceAbetweenBandC(val, .1, 1.0);
		WarningFrame.addWarn("Unreasonable value for Preferences/chartMinimumScale",oor, val+"\n\t using "+newVal);
		return Math.abs(newVal);
	}
	public static double getMarkerSizeFactor() {
		return Math.abs(PreferencesMenu.self.markerSizeFactor.getVal());
	}
	public static double getShapeSizeFactor() {
		return Math.abs(PreferencesMenu.self.circleSizeFactor.getVal());
	}	
	public boolean normalizedChart() {
		return normalizedChart.getFieldText().equals("unit");
	}
	/**
	 * In "unit" mode the label is the plain value. Otherwise it is scaled by the impedance at the
	 * chart centre.
	 */
	public Complex scaleChartLabel(double val) {
		if (normalizedChart())
			return new Complex(val);
		Complex Zcenter = GBL.getSmithCenterImpedance();
		return Zcenter.times(val);	
	}
	/**
	 * The brightness fields hold numeric text, which is parsed and truncated to an int. Text that
	 * is not a number makes Double.valueOf throw.
	 */
	public int getZCharBrightness() {
		String val=fadedZChars.getFieldText();				
		double d= Double.valueOf(val);
		return (int) d;
	}
	public int getZLineBrightness() {
		String val=fadedZLines.getFieldText();				
		double d= Double.valueOf(val);
		return (int) d;
	}
	public int getYCharBrightness() {
		String val=fadedYChars.getFieldText();				
		double d= Double.valueOf(val);
		return (int) d;
	}
	public int getYLineBrightness() {
		String val=fadedYLines.getFieldText();				
		double d= Double.valueOf(val);
		return (int) d;
	}
	public int getCLineBrightness() {
		String val=fadedCLines.getFieldText();				
		double d= Double.valueOf(val);
		return (int) d;
	}
	String defaultIsolateVEquation="cloneGen;\ncloneLoad";
	public String getDefaultIsolateV() {
		String val=defaultIsolateVParam.getFieldText();
		return val;
	}
	public String getDefaultV() {
		String val=defaultVParam.getFieldText();
		return val;
	}
	/**
	 * Declared before the static Feature fields below. Java runs static initializers in textual
	 * order, so the dictionary exists when they call addFeature.
	 */
	static Dictionary features = new Dictionary();
	public static Feature addFeature(String name) {
		return addFeature(name,false);
	}
	/**
	 * Spaces become underscores in the key. Adding an existing name resets its factory value, base
	 * and overlay instead of making a duplicate. A new feature is inserted before the first key
	 * that compares greater when case is ignored, so the list stays sorted. Adding "b" to ["A",
	 * "C"] puts it at index 1.
	 */
	public static Feature addFeature(String name, boolean fact) {
		name=name.replaceAll(" ", "_");
		Storage exists=features.get(name);
		if (exists!=null) {
			Feature f = (Feature) exists;
			f.factory=fact;
			f.base=fact;
			f.overlay=null;
			return f;
		}
		Feature rval = new Feature(name,fact);
		for(int i=0;i<features.size();i++) {
			int cmp=String.CASE_INSENSITIVE_ORDER.
								compare(rval.getKey(), features.get(i).getKey());
			if (cmp<0) { // if rval.getKey() < features.get(i).getKey()
				features.add(i, rval);
				return rval;
			}
		}
		features.add(rval);
		return rval;
	}
	public static boolean getFastDirect() {
		if (fastDirect!=null && fastDirect.has())
			return true;
		return false;
	}
	public static Feature betterTrapWithLowQ = addFeature("LC Trap deal with low Q",true);
	public static Feature enableFieldAccessTimeouts = 
			addFeature("NEC2 Enable Field Access Timeouts",true);
	public static Feature alwaysComputeField = addFeature("NEC2 Always Compute Field",false); 
	public static Feature fastDirect = addFeature("fastDirect (Probably OK)",true);
	public static Feature assignSweptParameterWarnings 
				= addFeature("enable eror on assignment to swept parameter",true);
	public static Feature dragTuneWarnings
				= addFeature("enable error on assignment to dragtune parameter",true);
	public static Feature nec2PrintLines = addFeature("NEC2 Print Response Lines",false);  
	public static Feature nec2SaveSourceFiles = addFeature("NEC2 save source files",true);
	public static Feature nec2UseDaemon = addFeature("NEC2 use daemon",true);
	public static Feature nec2Log = addFeature("NEC2 log",false);
	public static Feature useY21Method = addFeature("Use Y21 Method for serial equivalence",false);
	/**
	 * These defaults depend on ifMe, so they are on only where the marker file exists.
	 */
	public static Feature printStackTrace = addFeature("Debug Print Stacktrace",ifMe());
	public static Feature warnMNAPrecision
				=addFeature("Warn when MNA Precision is lost",false);
	public static Feature catchNullStampValue 
				=addFeature("Catch 'null' values handed to RUSE or N block",true);
	public static Feature useSwitchedAutoTransformer = addFeature("Use Switches in Autotransformer");
	public static Feature useFileForClipboardImage = addFeature("Use File for Clipboard Image",ifMe()); 
	public static Feature xmatchRecompile = addFeature("LC Network recompile",false);
	public static Feature dragTuneNelderMead 
			= addFeature("Use Nelder Mead in Drag Tune",true);
	public static Feature overrideMouseModifiers
            = addFeature("Mouse Override Modifiers",true); 
	public static Feature retardDragInitiation
			= addFeature("FileChooser Retard Drag Initiation",true);
	public static Feature enableLogging 
			= addFeature("Log Things to File",true); 
	public static Feature autoReload
			= addFeature("auto reload impedance files",false);
	public static Feature showDates
			= addFeature("show dates on images",false);
	public static Feature dialogAutoIndent
			= addFeature("dialog auto indent",ifMe());
	public static Feature dialogMatchParens
			= addFeature("dialog match parens",ifMe());
	public static Feature autoIncrementImageNames
			= addFeature("auto increment image names",true);
	public static Feature showSWRLines
			= addFeature("show SWR Lines on Square Chart",true);
	public static Feature suppressRepaint =
							addFeature("Suppress Repaint",false);
	public static Feature newPathEnds 
						= addFeature("New Path Ends",true);
	public static Feature dontTrimFileChooserPath = addFeature("Dont Trim File Chooser Path");
	public static Feature watchUpdatePaths = addFeature("Watch Evaluation Phases");
	public static Feature noSquareChartClip = addFeature("Don't Clip Square Chart");
	public static Feature debugKeystrokes = addFeature("Debug Keystrokes");
	public static Feature MNAbefore = addFeature("Dump MNA Matrix before Set Ground");
	public static Feature MNAready = addFeature("Dump MNA Ready to Solve");
	public static Feature MNAsolved = addFeature("Dump MNA Solved");
	public static Feature matrixDebug = addFeature("Verbose Matrix Debug");
	public static Feature MNAafterApply = addFeature("Dump MNA After Apply");
	public static Feature justCoaxGraphic = addFeature("Show All TLines As Coax");
	public static Feature zeroPhase = addFeature("Force G.V Phase to Zero");
	public static Feature warnOutOfRange = addFeature("Warn Out Of Range",true);
	public static Feature normalControlA =
			addFeature("Normal Control A Function",true);
	public static Feature lazyInCircuitWithEvaluation = addFeature("InCircuitWith Lazy Eval");
	public static Feature fixedSliceWidth =addFeature("CCS Fixed Slice Width");
	public static Feature planerizeAtEnd = addFeature("CCS Planerize At End");
	public static Feature debugArrayCache = addFeature("CCS Debug Array Cache");
	public static Feature legacy$VarAllocation = addFeature("Legacy $var Allocation");
	public static Feature oneWattIntoLdotZStar = addFeature("Use 'useZo' mode in reverse analysis");
	public static Feature oneWattIntoLdotRevZ = addFeature("Use xMtch mode in reverse analysis");
	public static Feature sp = addFeature("Sprm Option: enable on Square Chart");
	public static Feature spAngle = addFeature("SPrm Option: Show Angle");
	public static Feature logKeyboardEvents=addFeature("Log Keyboard Events");
	public static Feature logFileChooser=addFeature("Log File Chooser Events");
	public static Feature logMouse=addFeature("Log Mouse Events");
	public static Feature logMouseMoves=addFeature("Log Mouse Moves");
	public static Feature logSchematic=addFeature("Log Schematic");
	public static Feature trySpawnWindows=addFeature("Try To Spawn In Windows");
	public static Feature debugRepaint=addFeature("Debug Repaint Subsystem");
	public static Feature noCloseOnSave=addFeature("No Close Dialogs On Save",true);
	public static Feature debugUpdate=addFeature("Debug Circuit Update Requests");
	public static Feature debugExecuteLater=addFeature("Debug Execute Later");
	public static Feature allowVSRCandCSRC=addFeature("include VSRC and CSRC in RUSE Workset");
	public static Feature dashedButton=addFeature("Use Dashed Buttons");
	public static Feature verifyFailures=addFeature("Verify Failures");
	public static Feature icon=addFeature("Simplified Smith Grid");
	public static Feature debugFocus=addFeature("Debug Focus Subsystem");
	public static Feature debugWarn=addFeature("Debug Warn Subsystem");
	public static Feature enableFileArchive=addFeature("enable File Archive",true);
			
	
	/**
	 * Searches the free-form features text by substring. A "-name" anywhere turns it off, and a
	 * plain occurrence turns it on. With text "foo -bar", "bar" gives false and "fo" gives true.
	 * Otherwise the optional default decides, or false if there is none.
	 */
	public boolean hasFeature(String string, boolean ... dflt) {
		String val=featuresParam.getFieldText();
		int
		x=val.indexOf("-"+string);
		if (x>=0) return false;
		x=val.indexOf(string);
		if (x>=0) return true;
		if (dflt.length>0 && dflt[0]) return true;
		return false;
	}
	static S myS=new S();
	ArrayList<Pattern> tracePatterns=new ArrayList<Pattern>();
	/**
	 * Turns each whitespace-separated glob into an anchored regex. Dots are escaped and "*"
	 * matches anything, so "net.*" becomes "^net\..*$". Print tracing is on whenever the text is
	 * not blank.
	 */
	SCParamCallBack traceCallBack = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam c) {
			String signals = traceParam.getFieldText();
			SCSimpleParam.doPrintFlag=!signals.matches("\\s*");
			String [] pieces = signals.split("\\s+");
			tracePatterns.clear();
			for (String piece:pieces) {
				if (piece.length()==0) continue;
				String expr=piece.replaceAll("\\.", "\\\\.");
				expr=expr.replaceAll("\\*", ".*");
				expr="^"+expr+"$";
				Pattern pattern=Pattern.compile(expr);
				tracePatterns.add(pattern);
				S.p("trace expression: '"+expr+"'");
			}
			return null;
	}};
	/**
	 * The greedy leading ".*" makes the match take the last FONT= or Locale= assignment in the
	 * text. The lazy group stops at the next quote.
	 */
	Pattern fontAssignPattern=Pattern.compile(".*FONT=\"(.+?)\".*");
	Pattern localeAssignPattern=Pattern.compile(".*Locale=\"(.+?)\".*");
	void processFontOptions() {
		String features = featuresParam.getFieldText();
		Matcher m = fontAssignPattern.matcher(features);
		if (m.lookingAt()) 
			MyFonts.scale(getDialogFontSize(),m.group(1));
		m = localeAssignPattern.matcher(features);
		if (m.lookingAt())
			SimNEC.setLocale(m.group(1));
	}
	/**
	 * True only when a file named "amMe" exists at the path SimNECLocale.inSimNECRoot gives for
	 * it.
	 */
	static boolean ifMe() {
		String meTag = SimNECLocale.inSimNECRoot("amMe");
		boolean rval = new File(meTag).exists();
		return rval;
	}
	public elvatro.Entry getTLineEntry() {
		elvatro.Entry tLineEntry=Database.find(tLineModelParam.getFieldText());
		return tLineEntry;
	}
	public Complex getInitialInductorQ() {
		return new Complex(initialInductorQ.getVal());
	}
	public static Complex getRUSEPulldownR() {
		return new Complex(pulldownInRUSE.getVal());
	}
	public static Complex getTransformerQ() {
		return new Complex(transformerInductorQ.getVal());
	}
	public Complex getInitialCapacitorQ() {
		return new Complex(initialCapacitorQ.getVal());
	}
	/**
	 * A database line entry supplies its own nominal Zo. Without one, the stored value is used,
	 * and zero falls back to the operating impedance.
	 */
	public Complex getInitialTLineZo() {
		elvatro.Entry entry = getTLineEntry();
		if (entry!=null)
			return new Complex(entry.nomZo);
		Complex val=new Complex(initialTLineZo.getVal(),0.);
		if (val.isZero()) {
			val=GBL.getOperatingZnaught();
		}
		return val;
	}
	public Complex getInitialTLineVF() {
		elvatro.Entry entry = getTLineEntry();
		if (entry!=null)
			return new Complex(entry.nomVF);
		return new Complex(newInitialTLineVF.getVal());
	}
	public String getDefaultTLineType () {
		return tLineModelParam.getFieldText();
	}
	static String preferencesAreFrom=null;
	static String backingValue ="";
	/**
	 * Returns false if the file is absent, unreadable or does not start with PREFERENCES. On
	 * success it loads the file, records its path and a snapshot of the serialized state, and
	 * registers backingStore to run periodically.
	 */
	static boolean initPreferences(String name) {
		File file = new File(name);
		if (file.exists()) {
			XMLLike xmlLike = FileStuff.readXMLFile(FileStuff.Errors.SILENT,name);
			if (xmlLike == null || !xmlLike.takeTagIf("PREFERENCES")) {
				return false;
			}
			PreferencesMenu.fromXMLLike(xmlLike);
			preferencesAreFrom=name;
			backingValue=self.toXMLLike();
			Periodic.add(c -> backingStore());
			return true;
		}
		return false;
	}
	/**
	 * The result is also stored in preferencesAreInitialized. Any failure, including a null file
	 * name, shows a dialog.
	 */
	public static boolean initPreferences() {
		boolean rval=false;
		final String name=SimNECLocale.getPreferencesFileName();
		if (name!=null)
			rval=preferencesAreInitialized=initPreferences(name);
		if (!rval)  {
			GBL.doDialog("unable to read:"+SimNECLocale.getPreferencesFileName()); 
		}
		return rval;
	}
	/**
	 * Suggests the file the preferences came from, or a default in the home directory. A result
	 * that is not a String ends the method quietly. A directory or an existing read-only file is
	 * refused with a dialog.
	 */
	public static void writePreferences() {
		String wereFrom = preferencesAreFrom;
		if (wereFrom==null) {
			wereFrom = FileStuff.userHome+FileStuff.fileSeparator+".SimNECPreferences.ssn";
		}
		final MyFileChooser.Title title = MyFileChooser.title("Where to Write Preferences");
		Object name=MyFileChooser.showSaveDialog(title, wereFrom, "*.ssn");
		if (!(name instanceof String))
			return;
		File file = new File((String) name);
		if (file.isDirectory() || (file.exists() && !file.canWrite())) {
			GBL.doDialog("ERROR: can't write to:"+name); 
			return;
		}
		final String state=self.toXMLLike();
		Controller.saveToFile((String)name,state,true); 
	}
	/**
	 * Writes only when the serialized state differs from the last snapshot, compared
	 * case-insensitively, and only when a source file is known. The snapshot is updated after each
	 * write.
	 */
	static void backingStore() {
		String now = self.toXMLLike();
		if (now.equalsIgnoreCase(backingValue)) return;
		if (preferencesAreFrom==null || preferencesAreFrom.equals(""))
			return;
		Controller.saveToFile(preferencesAreFrom,now,true);
		backingValue=now;
	}
	public boolean showSWRLinesOnSquare() {
		return showSWRLines.has();
	}
	public static final Pattern traceAll=Pattern.compile("\\.*"); 
	/**
	 * The patterns are anchored at both ends, so lookingAt works as a full-path match here.
	 */
	public boolean beingTraced(String path) {
		for (Pattern p:tracePatterns) {
			if (p.matcher(path).lookingAt())
				return true;
		}
		return false;
	}
	public static int getTabPitch() {
		if (GBL.thePreferencesMenu==null)
			return 4;
		return (int) GBL.thePreferencesMenu.nominalTabs.getVal();
	}
	/**
	 * Installs an application-wide dispatcher. Every key event in the program passes through
	 * interceptKeyEvent before normal delivery.
	 */
	void addKeyListener() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				return interceptKeyEvent(new KeyEventHolder(e, e.getID()));
			}
		});
	} 
	/**
	 * Acts only on key presses while one of this panel's fields owns focus. Up and down tune that
	 * field by one step, scaled by the modifier scale, and then save an undo point. Returning true
	 * consumes the key, and every other key passes through.
	 */
	public boolean interceptKeyEvent(KeyEventHolder keh) {
				if (!keh.pressedP()) return false;
				SCSimpleParam param = params_2.seekFocus();
				if (param==null) return false;
				if (!param.isFocusOwner()) {
					return false;
				}
				double controlScale = GBL.thePreferencesMenu.getControlScale(
						keh.shiftP(),keh.ctrlP()||keh.metaP());
				if (keh.isKeyCode(KeyEvent.VK_DOWN)){ 
					param.doTune(-1,0.01,controlScale);
					GBL.theUndo.save();
					return true;
				} else if (keh.isKeyCode(KeyEvent.VK_UP)) { 
					param.doTune(1,0.01,controlScale);
					GBL.theUndo.save();
					return true;					
				}
				return false;	
			}
	public static Font getDialogFont(double scl) {
		return MyFonts.scale((int)(getDialogFontSize()*scl));
	}
	public static Font getDialogFont() {
		Font font = MyFonts.scale(getDialogFontSize());
		return font;
	}
	public static int getDefaultElementNumParams() {
		return 9;
	}
	public static int getNumElementParams() {
		return 9;
	}
	static SCTextParam.BOfS necCommandVerifier = (String cmd)-> {return verifyNECCommand(cmd,false);};
	static boolean verifyNECCommand(String cmd, boolean silent) {
		if ("<none>".equals(cmd))
			return true;
		String reason=Execute.testCommand(cmd, silent);
		WarningFrame.addWarn("NEC Command"
				,!silent && reason!=null,reason+"");
		if (reason==null)
			return true;
		return false;
	}

	/**
	 * Prints the messages and the stack trace only while the "Debug Print Stacktrace" switch is
	 * on.
	 */
	public static void printStackTrace(Exception e, String ... msgs) {
		if (printStackTrace.has()) {
			for (String msg:msgs) {
				S.e(msg);
			}
			e.printStackTrace();
		}
	}
}
