package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.Periodic;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import analyze.AnalyzeEnv;

import interfaces.Holder;

import interp.AnArray;
import interp.BadAssign;
import interp.BadValue;
import interp.BuiltIns;
import interp.ClassStruct;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.Power;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JColorChooser;
import javax.swing.JComponent;

import lists.ComplexList;
import lists.ParamList;

import parameters.Fitters;
import parameters.ParamValuePair;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.WeakActionListener;

import params.PList;
import params.SCFileSweepParam;
import params.SCMultiParam;
import params.SCParam;
import params.SCParamList;
import params.SCSelectParam;
import params.SCSimpleParam;
import params.SCTextParam;
import params.SmithTextInBox;

import evbeBex.PenColor;
import evbeBex.EvbeBex;
import evbeBex.EvbeBexItem;

import storage.Memory;
import storage.Storage;

import misaNex.ABCD;
import misaNex.SPRM;
import misaNex.VI;
import misaNex.VIArray;

import universe.Universe;

import utilities.FocusForum;
import utilities.MouseEventContainer;
import utilities.MyDropTargetListener;
import utilities.S;
import utilities.StringUtils;
import utilities.WarningFrame;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;

/**
 * Base class for all circuit elements.
 */
public abstract
class ComponentBase
	extends JComponent
	implements SCParamCallBack, Holder
	{
	private SmithComponent	smithComponent;
	private SmithComponent	imageComponent;		// non-null if not equal to smithComponent.
	SCParamList				theParamList;
	public Environment environment;
	

	private boolean				removable;

	public   enum Creator {NONE, FROMMENU, FROMFILE, TOFILE, CLONE}

	private int					restoreIndex	= -1;
	private Color				tagColor		= Color.black;
	public  SCParamCallBack		defaultCallBack	= (p)->{return null;};
	Holder						holder = null;
	@Override
	public Holder getHolder() {
		return holder;
	}

	
	@Override
	public void setHolder(Holder h) {
		holder = h;
	}

	Color						alwaysColor		= null;					// if non-null, this is the *color* of
																		// the element
	File						file			= null;

	/**
	 * Trace flags are bits and may be combined, e.g. 3 means sweep and item-path tracing.
	 */
	public static int			NOTRACEn		= 0;

	public static int			TRACESWEEPn		= 1;
	public static int			TRACEITEMPATHn	= 2;
	public static int			TRACESPACERn	= 4;
	public static int			PLOTEVALn		= 8;

	public static boolean traceItemP(int trace) 
		{
		if((trace&TRACEITEMPATHn) != 0) return true;
		return false;
		}

	
	public static boolean traceSweepP(int trace) 
		{
		if((trace&TRACESWEEPn) != 0) return true;
		return false;
		}

	
	public static boolean traceSpaceP(int trace) 
		{
		if((trace&TRACESPACERn) != 0) return true;
		return false;
		}
	
	public static boolean plotEvalP(int trace) 
		{
		if((trace&PLOTEVALn) != 0) return true;
		return false;
		}
	
	int							newPowerFormat	= 0;					// bit 0 = delta power, bit 1 = dB
	int							voltageFormat	= 0;

	
	public void setPowerFormat(int i)		
		{
		// Power format is two bits, bit 0 for delta power and bit 1 for dB. Taking abs and then
		// mod 4 keeps it in 0..3, so stepping from 3 by +1 returns to 0.
		newPowerFormat = Math.abs(i)%4;	// return always in range
		}
	
	public int getPowerFormat()				
		{
		return newPowerFormat%4;		// be certain that returned value is in range in java
		}						

	SmithTextInBox				sweepLabel;
	public  SmithButton			narrowBtn;

	public SmithLabel			narrowLabel;
	public boolean				isNarrow		= false;
	public boolean				wasNarrow		= false;

	public boolean				maximizeParamArea = false;

	public PList				parameterHistory= new PList();		// histories of all the parameters as they
																// evolve

	/*
	 * Every ComponentBase object contains a 'buttonTree': a mapping from
	 * button name to SmithButton. It does not include any of the component's
	 * parameters.
	 */
	public  TreeMap<String, SmithButton>
								buttonTree		= new TreeMap<String, SmithButton>();

	WeakMouseEventHandler buttonMouseEventHandler;
	public static final String	SHOWINPGAINSTRING	= "showInPGain";

	/**
	 * @param sc
	 * 		The 'sc' is the icon, responsible both for drawing and interacting
	 * 		with the user to identify itself.  A duplicate of it is kept.
	 */
	public ComponentBase(SmithComponent sc)
		{
		setName("ComponentType:"+SmithComponent.typeNames[sc.getType()]);
		narrowBtn = new SmithButton(PreferencesMenu.leftArrowToBar);
		narrowBtn.addActionListener(narrowAction);
		narrowBtn.setF(false);
		narrowBtn.setB(false);
		narrowBtn.setJustification(0);
		add(narrowBtn);
		narrowLabel = new SmithLabel("", 0);
		add(narrowLabel);
		theParamList = new SCParamList(this);
		add(theParamList.getPrimaryImage());
		// Holds a duplicate, so changes to this element's icon do not reach the caller's sc.
		setSmithComponent(sc.duplicate());
		add(getSmithComponent());
		sweepLabel = new SmithTextInBox
			(this, "Element_Label", "?", 4);
		sweepLabel.setBackground(new Color(0, 0, 0, 1));
		sweepLabel.addActionListener(e->{
			Universe.queueBuild("ComputeBase.sweepLabel");
			GBL.updateChart("component sweepLabel");
			});
		sweepLabel.setBackground(PreferencesMenu.getBackgroundColor());
		sweepLabel.setMyVerifier(()->{
			boolean ok = GBL.theCircuitMenu.labelsOK();
			// A valid label is set again so the buttons, parameter list and narrow label follow
			// the edited text.
			if(ok) setSweeperLabel(getSweeperLabel());
			return ok;
			});

		setSize(sc.getSize());
		file = null;
		for (String s : buttonNames)
			addButton(s);
		rLabel = new SmithLabel("rValue", 4);
		jxLabel = new SmithLabel("jxValue", 4);
		auxLabel0 = new SmithLabel("", 4);
		auxLabel0.setVisible(false);
		auxLabel1 = new SmithLabel("", 4);
		auxLabel1.setVisible(false);
		auxLabel2 = new SmithLabel("", 4);
		auxLabel2.setVisible(false);
		auxLabel3 = new SmithLabel("", 4);
		auxLabel3.setVisible(false);
		pwrButton =  new SmithButton("pwr");
		pwrButton.setF(false);
		pwrButton.setJustification(4);
		pwrButton.setB(false);
		pwrButton.addActionListener(powerUnitsActionListener);
		viButton = new SmithButton("volt");
		viButton.setF(false);
		viButton.setJustification(4);
		viButton.setB(false);
		viButton.addActionListener(voltageFormatActionListener);
		// Daemons lay out only the parameter list, so the readouts are created but not added.
		if (!isDaemon())		// daemons show only their parameter list
			{
			add(rLabel);
			add(jxLabel);
			add(auxLabel0);
			add(auxLabel1);
			add(auxLabel2);
			add(auxLabel3);
			add(pwrButton);
			add(viButton);
			}
		setRemovable(true);
		getSmithComponent().setLocation(0, 0);
		setRestoreIndex(-1);
		addComponentListener(new ComponentAdapter()
			{
			@Override
			public void componentResized(ComponentEvent e)
				{
				doLayout();
				}
			});
		for (SmithButton sb : buttonTree.values())
			sb.setXFlag(true);
		// Only showInPath starts without its XFlag, so it is the only button toString writes for a
		// fresh element.
		findButton("showInPath").setXFlag(false);

		MyDropTargetListener mdtl = new MyDropTargetListener(getSmithComponent(), GBL.theCircuitMenu);
		mdtl.setMouseTracker((c)->{trackMouse(c);});
		
		setRotationGroup();											// set any 'rotGroup' here.
		setFocusable(true);		// get focus from click
		}
	/**
	 * Look up a name in this element's environment.
	 * @param s name of parameter or output value.
	 * @return the current value of s in this object's context, or null if there is no environment
	 */
	public Object  findValueFor(String s)
		{
		if(environment != null)
			return environment.findValueFor(s, (Object)null);
		return null;
		}
	void trackMouse(XY xy)
		{
		if (getParent() == GBL.theCircuitMenu)
		{
		xy = xy.plus(getLocationOnScreen());
		GBL.theCircuitMenu.setFloatingLocation(xy, isType(SmithComponent.FUNCTION));
		GBL.paintThis(GBL.theCircuitMenu);
		}

		}
	/**
	 * Tell Java that the preferred size of the item is its current size
	 * @return size of the item
	 */
	public Dimension getPreferredSize()
		{
		return getSize();
		}
	/**
	 * set whether the item can be removed from its containing CircuitMenu
	 * 
	 * @param b
	 *            true if item can be removed.
	 */
	public void setRemovable(boolean b)
		{
		removable = b;
		}
	/**
	 * @return true if item can be removed.
	 */
	public boolean getRemovable()
		{
		return isRemovable();
		}
	public boolean isInside(Point p)
		{
		if (getImageComponent() != null)
			return getImageComponent().isInside(p);
		return false;
		}

	/**
	 * Create a plot button with the given name, add it to the buttonTree and let a
	 * right-button press on it pick the element's color.
	 * @param name name of the button
	 */
	public void addButton(String name)
		{
		SmithButton btn = new SmithButton(name);
		btn.setHighlighted(false);
		btn.makePlotButton();
		buttonTree.put(name, btn);
		btn.addMouseEventListener((mec)->{
			checkMouseEvent(mec);
			return false;
			});
		}

	String[] buttonNames = new String[]
		{
		"showInSWR", "showInSmith", SHOWINPGAINSTRING, "S11", "S21", "S12"
		, "S22", "showInPath", "plotSquare", "plotSmith"
		};
	public ParamList compiledDragTuneParameters = new ParamList();
	public ParamList newDragTuneParameters = new ParamList();
	/**
	 * Add parameters to the default parameters to vary when drag tuning.
	 * @param sps parameters to add to the default parameter list
	 */
	public void addDragTuneParameter(SCSimpleParam... sps)
		{
		for(SCSimpleParam sp: sps)
			newDragTuneParameters.add(sp);
		// Recomputed on each addition so the never-tune list stays the complement of the tune
		// list.
		setNeverDragTuneParameters();
		}
	

	public ParamList emptyDragTuneParameters = new ParamList();
	public ParamList newNeverDragTuneParameters = new ParamList();
	public void setNeverDragTuneParameters()
		{
		// Rebuilt from scratch as every parameter present now that is not in
		// newDragTuneParameters. Parameters added afterwards are in neither list until this runs
		// again.
		newNeverDragTuneParameters = new ParamList();
		for(SCSimpleParam sp: getParamList())
			if(!newDragTuneParameters.contains(sp))
				newNeverDragTuneParameters.add(sp);
		}
	/**
	 * Any SCParam with a definedParam switches the result to the SCParams that are in neither the
	 * tune nor the never-tune list and have no definedParam. Otherwise the explicitly added tune
	 * list is returned.
	 */
	public ParamList getDragTuneParameters()
		{
		ParamList ifDefined = new ParamList();
		boolean hasDefined = false;
		for(SCSimpleParam sp : getParamList())
			if (sp instanceof SCParam)
				{
				if(newNeverDragTuneParameters.contains(sp)) continue;
				if(sp.definedParam != null)
					hasDefined = true;
				else
				if(newDragTuneParameters.contains(sp)) continue;
				else
					ifDefined.add(sp);
				}
		if(hasDefined) return ifDefined;
		return newDragTuneParameters;
		}

	
	public abstract String viReport();
	
	public static int			harmonicIndex	= 0;					// index into harmonicValues[]
	public VI[]			harmonicValues	= new VI[0];	// a VI representing spectral contents of the waveform
																// at one port
	public VI			elementVI		= VI.NaN;
	boolean						elementviIsUnreliable=false;
	public VI			elementvi		= VI.NaN;
	public VIArray[]				itemPathTaken	= new VIArray[]
		{
		new VIArray(new int[]
			{
			5000
			})
		};	// path taken by signal through 'snaked'
											// items
	public static int			itemPathIndex	= 0;					// index to the snaked
																// elements

	public VIArray				viOutToRightScaledSweep	= new VIArray(new int[]
															{
															5000
															});	// viOutToRightScaled at each sweep point
	public VIArray				viInFromRightScaledSweep= new VIArray(new int[]
															{
															5000
															}); // viInFromRightScaled at each sweep point
	public VIArray				powerLostSweep	= new VIArray(new int[]
													{
													5000
													}); // the power data at each sweep point
	
	VI					invInput=VI.NaN, invOutput=VI.NaN;
	
	public String viFormat(String prefix, Complex v, Complex i)
		{
		return prefix+"="+
				SCMath.doubleToEng(v.magnitude())+","+
				SCMath.doubleToEng(i.magnitude());
		}
	public String viWorker(Boolean shunt, String ... forcedPrefix)
		{
		String prefix="V,I";
		// A null shunt yields a fixed message instead of values.
		if(shunt == null) return "v,i not unique";
		else
		if(!shunt) prefix=PreferencesMenu.leftRightArrow+"v,I";
		else
		if(shunt)prefix=PreferencesMenu.upDownArrow+"V,i";
		// A forced prefix replaces the one chosen from shunt.
		if(forcedPrefix.length >0) prefix = forcedPrefix[0];
		return viFormat(prefix, elementvi.v, elementvi.i);
		}
	/* This stuff is used to lay out the parameter area */
	Dimension					parameterGrid	= new Dimension(1, 1);
	Rectangle					parameterArea	= new Rectangle(0, 0, 1, 1);
	public static double		resizeRatio		= 5;
	public void establishParameterGrid()
		{
		Dimension sz = getSize();
		// Four grid rows above the parameter list hold the R, X, power and voltage readouts (rows
		// 0-3). The parameter list fills the remaining rows from row 4.
		parameterGrid = new Dimension(1,
						 theParamList.getPrimaryImage().layoutGrid.height + 4);
		// When maximized, the parameter area begins just below the narrow button. Otherwise it is
		// the lower two thirds, e.g. height 150 gives y = 50 and height 100.
		if (maximizeParamArea)
			parameterArea = new Rectangle(2,
							narrowBtn.getHeight() + 2,
							sz.width - 4,
							sz.height- narrowBtn.getHeight()- 2);
		else
			parameterArea = new Rectangle(2,
							sz.height / 3,
							sz.width - 4,
							sz.height - sz.height / 3);
		}

	Point labelLocation()
		{
		int yloc = (int)(1.0);
		int xloc =
			(int)(getWidth() * 0.25);
		if(GBL.displayReversed) xloc=2;
		return new Point(xloc, yloc);
		}

	@Override
	public void paintComponent(Graphics g)
		{
		// Runs only when label visibility disagrees with the narrow state, then hides the label
		// exactly when narrow.
		if (isNarrow == sweepLabel.isVisible()){
				sweepLabel.setVisible(!isNarrow);
				
			}
		ensureNarrowAt();
		Point at = sweepLabel.getLocation();
		// Moved only when the location changed; justification follows the display direction.
		if (!at.equals(labelLocation()))
			{
			sweepLabel.setLocation(labelLocation());
			sweepLabel.setJustification
				(GBL.displayReversed?2
				:4);
			}
		super.paintComponent(g);
		}

	boolean setNarrow(boolean b)
		{
		isNarrow = b;
		narrowBtn.setValue
			(isNarrow ? PreferencesMenu.rightArrowToBar
			 : PreferencesMenu.leftArrowToBar);
		smithComponent.setNarrow(b);
		sweepLabel.setVisible(!isNarrow);
		narrowLabel.setVisible(isNarrow);
		if (GBL.theCircuitMenu != null) GBL.theCircuitMenu.resize();
		return isNarrow;
		}

	ActionListener	scriptAction	= (e)->{S.p("Script action");};
	WeakActionListener	narrowAction	= (t,e)->{setNarrow(!isNarrow);
														GBL.updateChart
														("narrowizeComponent");
														};

	void ensureNarrowAt()
		{
		// The narrow button sits 2 pixels from the right edge when the display is reversed and at
		// x = 1 otherwise, on the label's row.
		int at = GBL.displayReversed ? getWidth() -
			narrowBtn.getWidth() - 2 : 1;
		if (narrowBtn.getX() != at)
			narrowBtn.setLocation(at, sweepLabel.getY());
		}

	@Override
	public void doLayout()
		{
		Point loc = labelLocation();
		// Label width is three quarters of the width less 2, so starting at x = 0.25·W it ends 2
		// pixels short of the right edge. For example, W = 100 gives x = 25 and width 73.
		int width = (int)(getWidth() * 0.75) -
			2;
		// Label height is a third of the component height divided by resizeRatio, less 3. For
		// example, 150 high gives 50 / 5 - 3 = 7, and the narrow button becomes 3 by 3.
		int height = ((int)((getHeight() / 3) / resizeRatio -
				   3));
			sweepLabel.setSize(width, height);
		sweepLabel.setLocation(loc);
		int sz = height - 4;
		narrowBtn.setSize(sz, sz);
		ensureNarrowAt();
		narrowLabel.setLocation(1, sweepLabel.getY() + sz);
		narrowLabel.setSize(sz, getHeight() / 3 - narrowLabel.getY());
		narrowLabel.setVisible(true);	// this makes the character appear
		narrowLabel.setVisible(isNarrow);
		establishParameterGrid();
		getSmithComponent().setSize(getSize().width, getSize().height / 3);
		if (imageComponent != null)
			imageComponent.setSize(getSize().width, getSize().height / 3);
		if (isDaemon())
			Fitters.placeAtInGrid
				(this.theParamList.getPrimaryImage
					(),
				0,
				0,
				parameterGrid,
				parameterArea,
				1,
				parameterGrid.height);
		else
			{
			// Each row stacks an aux label and a readout in the same cell; the aux labels start
			// hidden, so the readouts show.
			Fitters.placeAtInGrid(auxLabel0, 0, 0, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid(rLabel, 0, 0, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid(auxLabel1, 0, 1, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid(jxLabel, 0, 1, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid(auxLabel2, 0, 2, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid(pwrButton, 0, 2, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid(auxLabel3, 0, 3, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid(viButton, 0, 3, parameterGrid,
						  parameterArea, 1, 1);
			Fitters.placeAtInGrid
				(this.theParamList.getPrimaryImage
					(),
				0,
				4,
				parameterGrid,
				parameterArea,
				1,
				parameterGrid.height - 4);
			}
		}
	/**
	 * Set the displayed color of the item.
	 * @param c desired color.
	 */
	public void setTagColor(Color c)
		{
		// set the highlighted color
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 255);
		// The fixed color, when set, overrides the requested one; the requested color is first
		// made opaque.
		if (alwaysColor != null)
			c = alwaysColor;
		tagColor = c;
		getSmithComponent().setTagColor(c);

		for (SmithButton sb : buttonTree.values())
			{
			sb.setColor(c);
			sb.setBorderColor(c);
			}
		sweepLabel.setForeground(c);
		}
	/**
	 * @return the SCParmList of parameters associated with this component.
	 */
	public SCParamList getTheParamList()
		{
		return theParamList;
		}
	/**
	 * Take the focus to the text of the first editable numeric parameter.
	 * @return the SCSimpleParam of that parameter.
	 */
	public SCSimpleParam seekFocus()
		{
		return theParamList.seekFocus();
		}
	/**
	 * @return a list of the parameters for this item.
	 */
	public ParamList getParamList()
		{
		return theParamList.params;
		}
	/**
	 * Add a common 'legacy' formatted parameter
	 * @param rtf initial value, in rich text format
	 * @param n identifying name (as might be shown in drag/tune)
	 * @param cb receiver for change events
	 * @return SCSimpleParam of the newly-added parameter
	 */
	public SCSimpleParam addParam(String rtf, String n, SCParamCallBack cb)
		{
		SCSimpleParam rval = theParamList.addParam(rtf, n, cb);
		rval.addCB(this);
		return rval;
		}
	
	
	public SCTextParam addFileSweepParam(String init, String name, SCParamCallBack call){
		SCTextParam fParam = theParamList.addTextParam(init, name, call, 1);
		fParam.addLegacyName("load");
		fParam.sweepParam = new SCFileSweepParam(fParam);
		return fParam;
		}
	/**
	 * Convenience interface to add a computed sweep parameter from a real value
	 * @param d initial value and sweep base 
	 * @param name name of the parameter
	 * @param call callback receiver for changes
	 * @return SCParam for the parameter
	 */
	public SCParam addComputedSweepParam(double d,
									   String name,
									   SCParamCallBack call)
		{
		return addComputedSweepParam(new Complex(d), name, call);
		}
	/**
	 * Add a parameter that computes its value from some expression
	 * @param value initiial value and sweep base
	 * @param name name of parameter
	 * @param call receiver for change events
	 * @return the SCParam of the added parameter.
	 */
	public SCParam addComputedSweepParam(Complex value,
									   String name,
									   SCParamCallBack call)
		{
		return theParamList.addComputedSweepParam(value, name, call);
		}
	/**
	 * Create a SCParam created from multiple values parsed from the RichText
	 * @param rt Initial value as RichText
	 * @param name name of the parameter
	 * @param cb receiver for change callbacks
	 * @return the newly-created parameter
	 */
	public SCMultiParam addMultiSweepParam(String rt,
										 String name,
										 SCParamCallBack cb)
		{
		return theParamList.addMultiSweepParam(rt, name, cb);
		}
	/**
	 * Create a non-sweeping parameter created from multiple values parsed from the RichText
	 * @param rt Initial value as RichText
	 * @param name name of the parameter
	 * @param cb receiver for change callbacks
	 * @return the newly-created parameter
	 */
	public SCMultiParam addMultiParam(String rt,
										 String name,
										 SCParamCallBack cb)
		{
		return theParamList.addMultiParam(rt, name, cb);
		}
	
	/**
	 * Convenience interface to add a parameter to this item from a real value.
	 * @param d initial value
	 * @param n name to be used in labels, loading, etc.
	 * @param cb receiver for change events
	 * @return the new parameter added.
	 */
	public SCParam addParam(double d,
							  String n,
							  SCParamCallBack cb)
		{
		return addParam(new Complex(d), n, cb);
		}
	/**
	 * Add a complex option
	 * @param c value and sweep base
	 * @param n name for thing
	 * @param cb callback delivery address
	 * @return SCParam created and added.
	 */
	public SCParam addParam(Complex c,
							  String n,
							  SCParamCallBack cb)
		{
		SCParam rval = theParamList.addParam(c, n, cb);
		rval.addCB(this); // feed all OTHER callbacks *after* cb
		return rval;
		}
	WeakActionListener	powerUnitsActionListener = 
		(t,e)->{
			// Cycles 0 → 1 → 2 → 3 → 0: watts, delta watts, dB, delta dB.
			setPowerFormat(getPowerFormat() + 1);
			generateReport();
			GBL.updateChart("power format chagne");
			};
	WeakActionListener	voltageFormatActionListener = 
			(t,e)->{
				// Toggles between 0 and 1.
				voltageFormat=(voltageFormat+1)%2;
				generateReport();
				GBL.paintThis(GBL.theFrame);
				};
	public static final String ESCAPEHATCH = "escapeHatch";

	public boolean isDaemon()
		{
		return isType(SmithComponent.DAEMON);
		}
	public static boolean isDaemon(Object thing)
		{
		if (!(thing instanceof ComponentBase))
			return false;
		return ((ComponentBase)thing).isDaemon();
		}
	public ArrayList<Complex> getXMatchFrequencies()
		{
		return null;
		}
	/**
	 * Returns the value of the named parameter, if it exists in this item's parameter list, as a Complex
	 * @param name - a name like 'Power' or 'Phase'
	 * @param dflt - the default value to return if the named parameter is not found in the item's parameter list
	 * @return dflt if no such parameter exists, or a Complex representation of the value for this parameter.
	 */
	public Complex getParamValue(String name, Complex dflt)
		{
		SCSimpleParam param = theParamList.findParamByName(name);
		if (param != null)
			return param.ascomplex(0.0);
		return dflt;
		}
	boolean warned = false;
	public AnArray getVIData()
		{
		warned = true;
		AnArray rval = new AnArray();
		// Pairs the i-th forward and reverse samples, tagging each with the parameter values
		// stamped on the forward sample.
		for (int i = 0; i < viOutToRightScaledSweep.size(); i++)
			{
			VI o2r = viOutToRightScaledSweep.get(i);
			VI ifr = viInFromRightScaledSweep.get(i);
			AnArray el1 = new AnArray(o2r.v, o2r.i);
			AnArray el2 = new AnArray(ifr.v, ifr.i);
			Dictionary tags = new Dictionary();
			for (ParamValuePair pvp : o2r.stampedParamValuePairs)
				tags.put(pvp.nameOf(), pvp.valueOf());
			Dictionary d1 = new Dictionary();
			Dictionary d2 = new Dictionary();
			d1.put("VI", el1);
			d2.put("revVI", el2);
			rval.append(new AnArray(tags, d1, d2));
			}
		return rval;
		}
	/**
	 * True only if every element up to and including this one in display order is a daemon. A
	 * non-daemon earlier in the order, or this element being absent, gives false.
	 */
	public boolean amPrefixDaemon()
		{
		for (ComponentBase cb : GBL.theCircuitMenu.getDisplayOrder())
			{
			if (!cb.isDaemon())
				return false;
			if (cb == this)
				return true;
			}
		return false;
		}
	public EvbeBexItem asPLI()
		{
		return null;
		}
	public boolean isReversed()
		{
		SCSimpleParam p = theParamList.findParamByName("Reverse");
		// setFlipped(null) is a query, and a null answer counts as not reversed. The warning is
		// raised on every call while "Reverse" is a select parameter.
		Boolean rval = setFlipped(null);
		if(p instanceof SCSelectParam)
			WarningFrame.addWarn("SelectOneOf {} Reverse in "+getSweeperLabel(), "Is no longer supported");
		if(rval==null)
			rval=false;
		return rval;
		}
	/**
	 * Reverse the ABCD matrix if the element is reversed, then invert it if a
	 * 'Negate' select parameter is 'on'.
	 * @param abcd the matrix to process
	 * @return the flipped&negated result.
	 */

	ABCD processNegateReverse(ABCD abcd)
		{
		// Reversal is applied before negation, so a reversed and negated element yields the
		// inverse of the reversed matrix.
		if(isReversed())
			abcd = abcd.newReverse();
		SCSimpleParam p = theParamList.findParamByName("Negate");
		
		if(p instanceof SCSelectParam)
			{
			String answer = p.asText();
			if("on".equals(answer))
				abcd = abcd.inverse();
			}
		return abcd;
		}
	
	public boolean isIsolator()
		{
		if(isType(SmithComponent.ISOLATE_Z) || isType(SmithComponent.ISOLATE_Zalt))
			return true;
		return false;
		}


	
/**
 * This method returns the nearest ComponentBase.  It might be 'this,' if it encloses 'what'
 * @param what an object to seek, typically a Component or null
 * @return the nearest parent (or self) that is an instance of ComponentBase or null
 */
public static ComponentBase findComponentBaseContaining(Component what)
	{
	// Walks up the parent chain starting from what itself, so a ComponentBase passed in returns
	// itself.
	while(what != null)
		{
		if(what instanceof ComponentBase) return (ComponentBase)what;
		what = what.getParent();
		}
	return null;
	}
/**
 * Convenince fuction to get the value of a parameter with name 'name' enclosing 'what'.  
 * Useful when directly generated GUI items need to communicate with their encoding component.  Handles the case where the component containing 'what' is absent (returns 'null') or the named component is not found
 * @param what the object generation the event -- typically a JTextField
 * @param name the name of the parameter being changed
 * @return null if no component or no such field, or the storage value
 */
public static Object findValueOfParamEnclosing(Component what, String name)
	{
	ComponentBase cb = findComponentBaseContaining(what);
	if(cb == null) return null;
	Storage st = cb.theParamList.findParamByName(name);
	if(st == null) return null;
	return st.get(null);
	}
	
	@Override
	public Object cb(SCSimpleParam who)
		{
		GBL.updateChart("Component Base called back");
		return null;
		}

	public void componentGetFocus()
		{
		FocusForum.looseFocus();
		}

	@Override
	public 
	String toString()
		{
		String rval = "";
		rval += XMLLike.encapsulate
			("type", SmithComponent.typeNames[getSmithComponent().getType()][0]);
		rval += XMLLike.encapsulate("sweeperLabel", getSweeperLabel());
		if (isNarrow)
			rval += XMLLike.encapsulate("iconized", true);
		if (alwaysColor != null)
			rval += XMLLike.encapsulate
				("alwaysColor", alwaysColor.getRGB() + "");
		String formats = XMLLike.encapsulate("powerFormat", 
		getPowerFormat());
		formats+=XMLLike.encapsulate("voltageFormat", voltageFormat);
		formats+=XMLLike.encapsulate("rotationCount", rotationCount);
		// setFlipped(null) serves as a query here. The base returns null, so "flipped" is written
		// only by subclasses that answer it.
		if(setFlipped(null) !=null)
			formats+=XMLLike.encapsulate("flipped", setFlipped(null).booleanValue());
		formats+=this.itemSpecificToXML();
		
		rval+=XMLLike.encapsulate("fromFile", formats);


		// Only buttons with a cleared XFlag are written, always with the value true; fromXMLLike
		// treats absent buttons as set.
		for (SmithButton sb : buttonTree.values())
			if (!sb.getXFlag())
				rval += XMLLike.encapsulate(sb.getName(), !sb.getXFlag());

		rval += XMLLike.encapsulate
			("escapeHatch",
			smithComponent.getSmithComponentProperties());
		// The parameter list text is appended last inside the "element" wrapper, after all entries
		// fromXMLLike reads itself.
		rval = XMLLike.encapsulate
			("element", rval += theParamList.toString());
		return rval;
		}
	/**
	 * This strange function is a mechanism that allows items to encursulate properties into the valui of the '<i>fromFile</i>' element
	 * @return
	 * 		the item specific string, encapsulated with appropriate tags
	 */
	public String itemSpecificToXML()
		{
		return "";
		}
	/**
	 * This strange function itemSpecificToXML() is the counterpart of that function.  it parses values needed by the item into itself
	 * @param xmlLike the 'fromFile' contents being scanned; the item's 'non-standard' contents is identified and parsed.
	 * @return true if anything parsed.
	 */
	public boolean itemSpecificFromXMLLike(XMLLike xmlLike)
		{
		return false;
		}
	/**
	 * Every button is first marked as not shown, and only buttons the saved text sets to "true"
	 * are cleared again. So showInPath, which the constructor leaves cleared, ends up set unless
	 * the file says otherwise.
	 */
	public boolean fromXMLLike(XMLLike xmlLike)
		{
		for (SmithButton sb : buttonTree.values())
			sb.setXFlag(true);
		while (!xmlLike.amAtEnd())
			{
			String name = xmlLike.peekName();
			if (xmlLike.takeTagIf("escapeHatch"))
				while (xmlLike.continueUntilEnd("escapeHatch"))
					{
					if (xmlLike.takeTagIf("SmithComponent"))
						smithComponent.setSmithComponentProperties(xmlLike);
					else
						xmlLike.discardEntity();
					}
			// "removeOptionals" and "p" end the loop without being consumed, leaving the rest for
			// theParamList.fromXMLLike below.
			if (name.equals("removeOptionals"))
				break;
			if (xmlLike.takeEntityIf("iconized"))
				isNarrow = true;
			if (name.equals("alwaysColor"))
				{
				xmlLike.takeEntityIf(name);
				// Stored as Color.getRGB(); new Color(int) ignores the alpha byte, so the restored
				// color is opaque.
				int val = xmlLike.getInteger();
				alwaysColor = new Color(val);
				}
			if(xmlLike.takeEntityIf("fromFile"))
				{
				String s = xmlLike.getTextString();
				// Only structured content starting with '<' is parsed. Each sub-entity is taken by
				// the first handler that accepts it, and anything unknown is discarded so parsing
				// advances.
				if(s.charAt(0)=='<')
					{
					XMLLike sub = new XMLLike(s);
					while(!sub.amAtEnd())
						{
						if(sub.takeEntityIf("powerFormat"))
							setPowerFormat(sub.getInteger());
						else
						if(sub.takeEntityIf("voltageFormat"))
							voltageFormat=(sub.getInteger())%2;
						else
						if(sub.takeEntityIf("flipped"))
							setFlipped(sub.getBoolean());
						else
						if(sub.takeEntityIf("rotationCount"))
							rotationCount=sub.getInteger();
						else
						if(itemSpecificFromXMLLike(sub))
							continue;
						else
							sub.discardEntity();
						}
					}
				}
			if (name.equals("p"))
				break;
			SmithButton sb = buttonTree.get(name);
			// The entity is consumed whether or not it names a button; the flag is cleared only
			// when its text is exactly "true".
			xmlLike.takeEntityIf(name);
			if (sb != null)
				sb.setXFlag(
					!(xmlLike.getEscapedTextString().equals("true"))
					);
			}
		// Applied after the loop so the button arrow, label visibility and circuit menu size match
		// the loaded iconized state.
		setNarrow(isNarrow);
		boolean rval = theParamList.fromXMLLike
			(xmlLike,
			"element",
			isType(SmithComponent.USE_BLOCK) || isType(SmithComponent.NETWORK));
		// Parameters are laid out before afterSettingParams, so subclasses see the final parameter
		// state.
		theParamList.layOut();
		afterSettingParams();
		return rval;
		}
	/**
	 * This routine is called after the parameters of 'this' are assigned, e.g. at the end of fromXMLLike().
	 */
	public void afterSettingParams() {}
	
	public void fromFields(String[] fields)
		{
		theParamList.newBindParams(fields, false);
		}

	public Color getTagColor()
		{
		return tagColor;
		}
	public void setSmithComponent(SmithComponent smithComponent)
		{
		this.smithComponent = smithComponent;
		}
	public SmithComponent getSmithComponent()
		{
		return smithComponent;
		}
	public SmithComponent getImageComponent()
		{
		if (imageComponent != null)
			return imageComponent;
		return smithComponent;
		}
	public void setRestoreIndex(int restoreIndex)
		{
		this.restoreIndex = restoreIndex;
		}
	public int getRestoreIndex()
		{
		return restoreIndex;
		}
	public boolean isRemovable()
		{
		return removable;
		}
	public ComponentBase makeCopy(Creator creator)
		{
		ComponentBase cb = null;
		// The copy is built by serializing this element with toString and parsing it back, so
		// state not written by toString and itemSpecificToXML is not carried over.
		String state = toString();
		XMLLike xmlLike = new XMLLike(state);
		xmlLike.takeTagIf("element");
		boolean wasLoading = AnalyzeEnv.getLoading();
		try
			{
			// Loading mode is set for the parse, and the previous value is restored in finally
			// even if parsing throws.
			AnalyzeEnv.setLoading(true);
			cb = SmithComponent.fromXMLLike
				(xmlLike);
			}
		finally
			{
			AnalyzeEnv.setLoading(wasLoading);
			}
		// Sweeps in the copy start inactive.
		for(SCSimpleParam p: cb.getParamList())
			{
			if(p.sweepParam != null) p.sweepParam.setActiveFlag(false);
			}
		cb.setHighlighted(getHighlighted());
		cb.makeConsistent();
		// New copies get a 1:3 width-to-height ratio: a third of the circuit menu height wide and
		// the full height tall, or 50 by 150 without a menu.
		if (GBL.theCircuitMenu != null)
			cb.setSize
				(GBL.theCircuitMenu.getHeight() / 3,
				GBL.theCircuitMenu.getHeight());
		else
			{
			cb.setSize(50, 150);
			}
		cb.creator = creator;
		return cb;
		}

	@Override
	public void setSize(Dimension d)
		{
		setSize(d.width, d.height);
		}
	@Override
	public void setSize(int w, int h)
		{
		// The icon is always kept at the full width and the top third of the height.
		super.setSize(w, h);
		if (smithComponent != null)
			smithComponent.setSize(w, h / 3);
		}
	public int getType()
		{
		return smithComponent.getType();
		}
	/**
	 * @param type - answer the question 'is this component the same as the queried type?'
	 * @return true if that's the case, false otherwise.
	 */
	public boolean isType(int type)
		{
		if (getType() == type) return true;
		return false;
		}
	public void setType(int t)
		{
		smithComponent.setType(t);
		}
	public void setDisplayOption(double d)
		{
		// Equal values return early to skip the repaint.
		if (getDisplayOption() == d)
			return;
		smithComponent.setDisplayOption(d);
		GBL.paintThis(smithComponent);
		}

	public double getDisplayOption()
		{
		return smithComponent.getDisplayOption();
		}
	@Override
	public void setVisible(boolean val)
		{
		System.out.println("someone playing with component visibility");
		super.setVisible(val);
		}
	/**
	 * Bring the item's state into agreement with its parameters and type; the default does nothing.
	 */
	public void makeConsistent()
		{
		}
	/**
	 * set the item's sweep label
	 * @param name - name of the sweeper label
	 */
	public void setSweeperLabel(String name)
		{
		sweepLabel.setText(name);
		for (SmithButton sb : buttonTree.values())
			sb.setValue(hideDigits(name));
		theParamList.setSweeperLabel(name);
		String narrowLabelText="";	// the name written vertically, one character per line
		for (int i = 0; i < name.length(); i++)
			narrowLabelText += name.charAt(i) + "\n";
		narrowLabel.setValue(narrowLabelText);
		}

	/**
	 * Matches one leading "{digits}" group followed by at least one more character; the digits may
	 * be absent, so "{}" also matches.
	 */
	static Pattern removeLeading = Pattern.compile("\\{\\d*\\}(.+)");
	public static String hideDigits(String name)
		{
		// Strips leading groups repeatedly, e.g. "{12}{3}L1" becomes "L1". A name that is only a
		// group, such as "{3}", is returned unchanged because nothing follows it. Each pass
		// shortens the string, so the loop ends.
		while (true)
			{
			Matcher m = removeLeading.matcher(name);
			if (!m.lookingAt())
				return name;
			name = m.group(1);
			}
		}
	/**
	 * Locate the button identified by 'name'
	 * @param name string identifier of the button
	 * @return null if button does not exist in component, SmithButton otherwise
	 */
	public SmithButton findButton(String name)
		{
		return buttonTree.get(name);
		}

	/**
	 * @return the String show in circuit elevation view of the item
	 */
	public String getSweeperLabel()
		{
		return sweepLabel.getText();
		}
	
	/**
	 * @return the identfying string as shows in the parts list
	 */
	public String getDisplayLabel()
		{
		return hideDigits(getSweeperLabel());
		}
	/**
	 * Return the SCSimpleParam with name 'name'
	 * @param name of the parameter to be located
	 * @return null if the parameter does not exist, else SCSimpleParam
	 */
	public SCSimpleParam findParamByName(String name)
		{

		return theParamList.findParamByName(name);
		}
	/**
	 * Find the parameters that are being swept
	 * @return a list of the SCSimpleParams with non-null sweeps values
	 */
	public ParamList findSweepParams()
		{
		ParamList rval = theParamList.findSweepParams(this);
		return rval;
		}
	public void whenDeleted() {}
	/**
	 * Provide means for an item to close a file, 'delete a script' or the like
	 * 
	 */
	public void deletionCleanup()
		{
		// Order is the parameter list, then the item's own whenDeleted, then the history
		// parameters, then the sweep data.
		theParamList.whenDeleted();
		whenDeleted();
		for (SCSimpleParam p : parameterHistory)
			p.whenDeleted();
		parameterHistory.clear();
		clearSweepPaths();
		}
	/**
	 * Tell the item's smith component to draw itself highlighted or 'not,' repainting it on change.
	 * @param yes
	 *            = true is highlighted, false = not.
	 */
	public void setHighlighted(boolean yes)
		{
		if (smithComponent == null) return;
		// Repaints only when the state changes.
		if (smithComponent.highlighted != yes)
			{
			smithComponent.highlighted = yes;
			GBL.paintThis(smithComponent);
			}
		}
	public boolean getHighlighted()
		{
		if (smithComponent == null) return false;
		return smithComponent.highlighted;
		}

	public abstract void generateABCD();
	public ABCD abcd = new ABCD();
	VI viInFromLeft /* Leftmost side */;
	public VI viOutToRight = VI.NaN,
		viInFromLeftScaled = VI.NaN,viOutToRightScaled = VI.NaN;
	public VI viInFromRight;
	VI viOutToLeft = VI.NaN;
	public VI viInFromRightScaled = VI.NaN,viOutToLeftScaled = VI.NaN;
	/**
	 * For definition of some routines, such as 'resistor' and 'capacitor', this funtion provides a short cut to other computation
	 * @param imp Impedance to add to the 'abcd' matrix
	 * @return series or parallel version of the ABCD matrix, based on start configuration.
	 */
	public ABCD sOrS(Complex imp)
		{
		boolean shunt = smithComponent.knownShunt();
		if (shunt)
			return new ABCD().shunt(imp);
		return new ABCD().series(imp);
		}

	public boolean deltaPower()
		{
		if((getPowerFormat()&1) != 0) return true;
		return false;
		}
	public boolean newdBPower()		// actually 'dBW'
		{
		if((getPowerFormat()&2)!=0) return true;
		return false;
		}
	public double powerBase()
		{
		return PreferencesMenu.powerBase();
		}
	public double getPowerData()
		{
		// dotP is the power leaving to the right; dotp subtracts the power entering from the left.
		// Isolators and type 32 always report dotP, even in delta mode.
		double dotP = viOutToRightScaled.watts();
		double dotp = viOutToRightScaled.watts() - viInFromLeftScaled.watts();
		if(isIsolator() || isType(SmithComponent.LOAD))
			dotp = dotP;
		return deltaPower() ? dotp : dotP;
		}
	public void tracePath()
		{
		generateReport();
		// itemPathIndex is shared by all elements; the path at that index is cleared before
		// tracing.
		VIArray pt = itemPathTaken[itemPathIndex];
		pt.clear();
		if (!userDefinedTracePath()) // check for a local
			// definition of the
			// path
			componentSpecificTrace();
		VI powerVI = viOutToRightScaled;
		if (deltaPower() && !isIsolator())
			{
			// In delta mode the outgoing VI is rescaled so it carries only the power lost in the
			// element. Both v and i are multiplied by sqrt(|p/Pout|), so their product shrinks by
			// |p/Pout|. For example, 10 W out and 4 W in give p = 6 W and a factor of sqrt(0.6) ≈
			// 0.775 on each, leaving 6 W.
			double p = viOutToRightScaled.watts() -
				viInFromLeftScaled.watts();
			double ratio = p / viOutToRightScaled.watts();
			ratio = Math.sqrt(Math.abs(ratio));
			powerVI = new VI(powerVI.v.times(ratio),
							 powerVI.i.times(ratio)
							 );
			}
		pt.add(powerVI);
		}
	/**
	 * The default implementation returns an empty array.
	 * @return a list of strings to present to user as additional right-click antions
	 */
	public ArrayList<String> getRightClickOptions()
		{
		return new ArrayList<String>();
		}
	/**
	 * Supply the action listener for the additional right-click options.
	 * @return default null
	 */
	public ActionListener getRightClickActionListener()
		{
		return null;
		}
	SmithLabel							rLabel;
	SmithLabel							jxLabel;
	SmithLabel							auxLabel0;
	SmithLabel							auxLabel1;
	SmithLabel							auxLabel2;
	SmithLabel							auxLabel3;
	SmithButton pwrButton;
	SmithButton							viButton;

	String						powerMessage	= "\n"
												+ "    can't display negative power loss (which is gain) in dBW\n"
												+ "        (that would require 'log of a negative number')\n"
												+ "    change power display to '"
												+ PreferencesMenu.leftArrow + "W, " + PreferencesMenu.upArrow +
												"W or" +
												PreferencesMenu.leftArrow +
												"dB";

	String formatPower(String prefix, double val)
		{
		int numDigits = PreferencesMenu.getNumParamChars();
		String valStr;
		if(Double.isNaN(val))
			valStr = "?";
		else
			valStr = SCMath.doubleToEng(val, numDigits, true);
		// Exact zero prints "0" rather than the engineering form; in dB form any value under 1e-6
		// in magnitude also prints "0".
		if(val == 0)
			valStr = "0";
		String str;
		if(prefix.equals(""))
			str = PreferencesMenu.powerUnits();
		else
			{
			if(Math.abs(val) < 1e-6)
				valStr = "0";
			// The dB label is "dB" plus the first character of the power unit, e.g. "dBW" for "W".
			str = "dB"+PreferencesMenu.powerUnits().substring(0, 1);
			}
		return str+" = "+valStr;
		}

	/**
	 * Update the R, X, voltage/current and power labels from the current VI values.
	 */
	public void generateReport()
		{
		Complex zOnRight = viOutToRight.getZ();
		double realPart = viOutToRight.getZ().real();
		// Real parts at or below 1e-100 in magnitude display as 0.
		if(Math.abs(realPart) <= 1e-100)
			realPart = 0;
		String rval = SCMath.doubleToEng(realPart);
		String imag = "X = "+SCMath.doubleToEng(zOnRight.imag());
		// Reactance under 1e-50 shows "X = 0", and under 0.01 shows "X ≈ 0" instead of a tiny
		// engineering value.
		if(Math.abs(zOnRight.imag()) < 1e-50)
			imag = "X = 0";
		else
		if(Math.abs(zOnRight.imag()) < 0.01)
			imag = "X \u2248 0";
		rLabel.setValue("R = "+rval);
		jxLabel.setValue(imag);
		String viString;
		if(voltageFormat == 1)
			viString = viFormat("V,I", viOutToRightScaled.v, viOutToRightScaled.i);
		else
			viString = viReport();
		viButton.setValue(viString);
		double actualPower = getPowerData();
		String p = formatPower("", actualPower / powerBase());
		if(newdBPower())
			p = formatPower("dB", SCMath.indB(actualPower / powerBase()));
		if(newdBPower())
			{
			// dB cannot show negative power, so it falls back to the linear form. NaN shows "?",
			// power under 1e-20 is pinned at -99 dB, and power within 1e-15 of 1 uses 1/powerBase
			// directly.
			if(actualPower < 0)		// no log of a negative number; show it linearly
				p = formatPower("", actualPower / powerBase());
			else
			if(Double.isNaN(actualPower))
				p = formatPower("dB", Double.NaN);
			else
			if(actualPower < 1e-20)
				p = formatPower("dB", -99);
			else
			if(Math.abs(1 - actualPower) < 1e-15)
				p = formatPower("dB", SCMath.indB(1 / powerBase()));
			}
		else
		if(actualPower != 0 && Math.abs(actualPower) < 1e-20)
			p = formatPower("", 0);
		// The arrow prefix marks the kind of value: up for delta power, otherwise right or left
		// depending on display direction.
		if(deltaPower())
			p = PreferencesMenu.upArrow+p;
		else
		if(GBL.displayReversed)
			p = PreferencesMenu.rightArrow+p;
		else
			p = PreferencesMenu.leftArrow+p;
		pwrButton.setValue(p);
		}

	public int[] rotGroup;

	public abstract void setRotationGroup();

	/**
	 * This function is provided to allow groups of elements to change from one type to another when clicked.  The rotation group is an array of ints representing the various types of the model.
	 * @param rg the types that can be sequenced on left-clicks
	 * @return true if the 'type' of the current model matches one of the group ints so that interaction can be expected...
	 */
	public boolean setRotationGroup(int ...rg)
		{
		// rotGroup is kept only if it contains the current type; otherwise it is reset to null so
		// advanceRotation does nothing beyond counting. An empty group also ends as null and
		// returns false.
		rotGroup = rg;
		if(rg == null) return false;
		for(int i = 0; i<rg.length; i++) 
			if(rotGroup[i]==smithComponent.getType()) return true;				// found current in rotation group.  Return 'true'
		rotGroup = null;										  // make advance rotation impotent to avoid difficulty
		return false;
		}
	public Boolean setFlipped(Boolean b)
		{
		return null;
		}
/**
 * Called by advanceRotation() when the rotation group has at most one member.
 */
	public void rotateUsingModel() { }

	public void rotationGroupWrapped() {/* called when wrap back to beginning of group in advanceRotation */ }

	int							rotationCount=0;				/*
																 * number of times advanceRotation() has been called
																 */
	public Creator				creator			= Creator.NONE;		// originating
																		// Creator
																		// of
																		// the
																		// element

	public void advanceRotation()
		{
		// Counted before any check, so rotationCount rises even for elements whose group is null.
		// The finally block likewise runs makeConsistent, the repaint and the chart update on
		// every return path.
		rotationCount++;
		try
			{
			if (rotGroup == null) return;		// impotent element
			if (rotGroup.length <= 1)
				{
				rotateUsingModel();
				return;
				}
			int i = 0;
			while (i < rotGroup.length)
				{
				if (rotGroup[i] == smithComponent.getType())
					break;
				i++;
				}
			if (i == rotGroup.length) return; // impotent element
			// Steps to the next type cyclically, and landing on index 0 means the group wrapped.
			// For example, group {4,5,6} at type 6 moves to 4 and calls rotationGroupWrapped.
			i = (i + 1) % rotGroup.length;
			smithComponent.setType(rotGroup[i]); // set the 'new' type;
			if (i == 0)
				{
				rotationGroupWrapped();
				}
			return;
			}
		finally
			{
			makeConsistent();
			GBL.paintThis(this);
			GBL.updateChart("Component Rotation");
			}
		}
	/**
	 * Trace the path given by a 'TracePath' value in this element's environment, if there is one.
	 * @return true if a user-defined path was traced
	 */
	public boolean userDefinedTracePath()
		{
		Object path = findValueFor("TracePath");
		if(path == null) return false;
		try
			{
			ComplexList pth = new ComplexList(path);
			if(pth.size() == 0) return false;
			// Path points are joined by segments that alternate parallel, series, parallel, and so
			// on, starting with parallel. The first segment runs from the first point to itself,
			// so for points a, b, c the traces are parallel a→a, series a→b, parallel b→c.
			boolean shunt = true;		// segments alternate parallel, series, ...
			Complex from = pth.get(0);
			for(Complex p : pth)
				{
				if(shunt)
					SCMath.traceParallel(itemPathTaken[itemPathIndex], from, p, this);
				else
					SCMath.traceSeries(itemPathTaken[itemPathIndex], from, p, this);
				from = p;
				shunt = !shunt;
				}
			return true;
			}
		catch(BadValue e)
			{
			PreferencesMenu.printStackTrace(e);
			return false;
			}
		}
	public void componentSpecificTrace()
		{
		Complex zOnLeft = viInFromLeft.getZ();
		Complex zOnRight = viOutToRight.getZ();
		if(knownShunt())
			SCMath.traceParallel(itemPathTaken[itemPathIndex], zOnLeft, zOnRight, this);
		else
			SCMath.traceSeries(itemPathTaken[itemPathIndex], zOnLeft, zOnRight, this);
		}
	/**
	 * Propagate the signal through this element to its right.
	 * @param in signal level incoming
	 * @return signal level outgoing from this element to the right.
	 */
	public abstract VI propRight(VI in);
	public VI propLeftInv(VI in)
		{
		// Input and output are recorded for the inv* members of derivedMembers.
		invInput = in;
		invOutput = abcd.inverse().apply(in);
		return invOutput;
		}
	public VI propLeft(VI in)
		{
		viInFromRight = in;
		// Leftward propagation uses the reversed ABCD matrix.
		viOutToLeft = abcd.newReverse().apply(in);
		return viOutToLeft;
		}
	public boolean knownShunt()
		{
		return smithComponent.knownShunt();
		}
	public boolean knownSeries()
		{
		return smithComponent.knownSeries();
		}

	void assignElementVIvi(boolean shunt)
		{
		// In a shunt element the voltage across it equals the output voltage, and its current is
		// the output current minus the input current. In a series element the current is the
		// output current, and the voltage is the output voltage minus the input voltage.
		if (shunt)
			elementvi = new VI
				(viOutToRightScaled.v,
				 viOutToRightScaled.i.minus
				(viInFromLeftScaled.i));
		else
			elementvi = new VI
				(viOutToRightScaled.v.minus
				(viInFromLeftScaled.v),
				viOutToRightScaled.i);
		}
	/* this scales the vi objects based on any driving voltage */
	public Complex scaleToGeneratorVoltage(Complex scale)
		{
		viInFromLeftScaled = viInFromLeft.times(scale);
		viOutToRightScaled = viOutToRight.times(scale);
		// Type 3 takes the element vi straight from the scaled output and also sets elementVI.
		// Other types leave elementVI unchanged except when guessElementFromVI finds neither
		// shape.
		if (isType(SmithComponent.SERIES_TLINE))
			{
			elementvi = new VI(viOutToRightScaled.v,
							   viOutToRightScaled.i);
			elementVI = elementvi;
			}
		else
		if (!knownShunt() && !knownSeries())
			{
			guessElementFromVI();
			}
		else
			{
			assignElementVIvi(knownShunt());
			}
		return scale;
		}

	boolean close(Complex a, Complex b)
		{
		// a and b count as close when the real part of a/b lies strictly between 0.99 and 1.01 and
		// its imaginary part does not exceed 0.01.
		Complex ratio = a.safeDiv(b);
		if (ratio.imag() > 0.01) return false;
		if (0.99 < ratio.real() && ratio.real() < 1.01) return true;
		return false;
		}
	/* If it cannot determine the element vi, guess it matches one of the
	 * building block elements that can be determined, hopefully correctly */
	public Boolean guessElementFromVI()
		{
		// Returns false for a series-like element, true for shunt-like, and null when neither
		// fits; in that case elementvi keeps its previous value and elementVI becomes NaN.
		Boolean rval = null;
		elementviIsUnreliable = false;
		// S-parameters are computed with FIFTY as both port references.
		SPRM sprm = abcd.sprm(Complex.FIFTY, Complex.FIFTY);
		if (sprm.maybeSeries())
			{
			assignElementVIvi(false);
			rval = false;
			}
		else
		if (sprm.maybeShunt())
			{
			assignElementVIvi(true);
			rval = true;
			}
		else
			{
			elementviIsUnreliable = true;
			elementVI = VI.NaN;
			}
		return rval;
		}

	public Complex scaleToLoadVoltage(Complex scale)
		{
		viInFromRightScaled = viInFromRight.times(scale);
		viOutToLeftScaled = viOutToLeft.times(scale);
		return scale;
		}
	public void addToSweepPaths()
		{
		viOutToRightScaledSweep.add(viOutToRightScaled);
		viInFromRightScaledSweep.add(viInFromRightScaled);
		double pwr = getPowerData();
		// Power is carried as a VI with v equal to the watts and i = 1.
		VI vi = new VI(new Complex(pwr), Complex.ONE);
		powerLostSweep.add(vi);
		// Only the first sample of a sweep is tagged, marking the whole sweep as delta power.
		if (deltaPower() && powerLostSweep.size() == 1)
			vi.tag("deltaPower");
		}

	static S myS = new S();
	
	public void clearSweepPaths()
		{
		viOutToRightScaledSweep.clear();
		viInFromRightScaledSweep.clear();
		powerLostSweep.clear();
		// Under memory stress the arrays are replaced with new default ones, not only emptied.
		if (Periodic.isMemoryStressed(false))
			{
			viOutToRightScaledSweep = new VIArray();
			viInFromRightScaledSweep = new VIArray();
			powerLostSweep = new VIArray();
			}
		}
	public ArrayList<VIArray> getSweeps()
		{
		ArrayList<VIArray> rval = new ArrayList<VIArray>();
		rval.add(viOutToRightScaledSweep);
		rval.add(viInFromRightScaledSweep);
		rval.add(powerLostSweep);
		for (VIArray ipt : itemPathTaken)
			rval.add(ipt);
		return rval;
		}
	public boolean findInSweeps(Object tag)
		{
		ArrayList<VIArray> sweeps = getSweeps();
		for (VIArray sweep : sweeps)
			{
			int index = sweep.indexOf(tag);
			if (index >= 0) return true;
			}
		return false;
		}

	public Complex getImpedanceLookingIntoRight()
		{
		return viOutToRight.getZ();
		}

	public void featuresChanged()
		{
		theParamList.featuresChanged();
		}

	public VI safeOf(VI val, VI ...dflt)
		{
		if ((val == null) || (val.v == null) || (val.i == null))
			{
			// Missing values fall back to the first default, or else to a VI of FIFTY, FIFTY.
			if(dflt.length > 0)
				return dflt[0];
			return new VI(Complex.FIFTY, Complex.FIFTY);
			}
		return val;
		}
	
	public VI safeVIInFromLeftScaled()
		{
		return safeOf(viInFromLeftScaled);
		}
	public VI safeVIInFromRightScaled()
		{
		if(viInFromRightScaled != null) return viInFromRightScaled;
		return new VI(Complex.FIFTY, Complex.FIFTY);
		}
	public VI safeVIOutToRightScaled()
		{
		if(viOutToRightScaled != null) return viOutToRightScaled;
		// The fallback here is FIFTY, ONE.
		return new VI(Complex.FIFTY, Complex.ONE);
		}
	
	public void evalWithScaledVoltages()
		{
		}
	
	public VI safeVIOutToRight()
		{
		if(viOutToRight != null) return viOutToRight;
		return new VI(Complex.FIFTY, Complex.FIFTY);
		}
	public void afterLoadingCircuit() { }
	public void itemSpecificPoll() { }
	public void poll()
		{
		for(SCSimpleParam param : getTheParamList().params)
			{
			// Only visible parameters with a file sweep are polled.
			if(param.sweepParam instanceof SCFileSweepParam && param.isVisible())
				((SCFileSweepParam)param.sweepParam).poll();
			}
		itemSpecificPoll();
		}
	public String getCharacteristics()
		{
		String rval = getSmithComponent().getSSCEPrefix();
		for(SCSimpleParam sp: getParamList())
			rval = rval+"_"+sp.getCharacterizer();
		return StringUtils.makeSafeFileName(rval);
		}
	/**
	 * Deliver an import to the first parameter that has a file sweep.
	 * @param name name to make the 'import'
	 * @return the result of the delivery, or false if there is no such parameter
	 */
	public boolean deliverImport(String name)
		{
		// Only the first parameter with a file sweep receives the import.
		for(SCSimpleParam param: getParamList())
			if(param.sweepParam instanceof SCFileSweepParam)
				return ((SCFileSweepParam)param.sweepParam).deliverImport(name);
		return false;
		}
	
	/* This method is used to determine what SmithComponent 'object' a click
	 * on an action button belongs to
	 * return null if the element isn't one; if it is return it */
	public ComponentBase findAncestorComponentBaseOf(Component comp)
		{
		// Returns this when comp is this element or holds it among its descendants, searching
		// depth-first; otherwise null.
		if (comp == null) return null;
		if (comp == this) return this;
		if (comp instanceof Container)
			for (Component c : ((Container)comp).getComponents())
				if (this == findAncestorComponentBaseOf(c))
					return this;
		return null;
		}
	public void setAlwaysColor(Color color)
		{
		if(Color.WHITE.equals(color)) S.p("always white?");
		alwaysColor = color;
		if (color != null) setTagColor(color);
		GBL.paintThis(this);
		}
	public Color getAlwaysColor()
		{
		return alwaysColor;
		}
	public void pickColor(JComponent host, XY where)
		{
		// JColorChooser returns null on cancel, which clears alwaysColor.
		Color chosenColor = JColorChooser.showDialog
			(host,
			"Choose A color (Click 'cancel' to set to have SimNEC choose)",
			getTagColor());
		setAlwaysColor(chosenColor);
		GBL.theCircuitMenu.recolor();
		GBL.paintThis(GBL.theFrame); // repaint the
									// entire frame
		}

	void checkMouseEvent(MouseEventContainer mec)
		{
		if (mec.pressedP() && mec.btn3P()) pickColor(GBL.theWindow, new XY(0, 0));
		}

	VI safelyVI(VI hope)
		{
		if(hope == null) return VI.NaN;
		return hope;
		}

	public Storage construct(String name, Memory.DerivedFunction f)
		{
		Memory.Derived derived = Storage.makeDerived(null, name, f);
		return derived;
		}

	public Storage construct(String name, Memory.DerivedFunction f, Memory.ApplyFunction a)
		{
		Memory.Derived derived = Storage.makeDerived(null, name, f, a);
		return derived;
		}

	public void derivedMembers(Dictionary members)
		{
		// Upper-case names read the port values leaving to the right, and lower-case ones the
		// element's own vi. "p" is output minus input power, rev* read the reverse direction, and
		// inv* read the last propLeftInv call.
		members.add(construct("LOC", (e)->{return getSweeperLabel();}),
		construct("I", (e)->{
			return safelyVI(viOutToRightScaled).i;}),
		construct("V",  (e)->
			{
			Complex rval = viOutToRightScaled.v;
			return rval;}),
		construct("Z", (e)->{return safelyVI(viOutToRight).getZ();}),
		construct("P", (e)->{return new Power(safelyVI(viOutToRightScaled).watts());}),
		construct("v", (e)->{return elementvi.v;}),
		construct("i",(e)-> {return elementvi.i;}),
		construct("z",(e)->{return elementvi.v.safeDiv(elementvi.i);}),
		construct("p",(e)->{double pin = safelyVI(viOutToRightScaled).watts();
		double pout = safelyVI(viInFromLeftScaled).watts();
		return new Power(pin-pout);}),
		construct("Zin",(e)->{return safelyVI(viInFromLeft).getZ();}),
		construct("revV",(e)->{ return viInFromRightScaled.v;}),
		construct("revI",(e)->{ return viInFromRightScaled.i;}),
		construct("revZ",(e)->{ return viInFromRightScaled.getZ();}),
		construct("revP",(e)->{ return new Power( viInFromRightScaled.watts());}),
		construct("revp",(e)->{ return new Power( viInFromRightScaled.watts() - viOutToLeftScaled.watts());}),
		construct("invV",(e)->{ return invInput.v;}),
		construct("invI",(e)->{ return invInput.i;}),
		construct("invZ",(e)->{ return invInput.getZ();}),
		construct("invP",(e)->{ return new Power(invInput.watts());}),
		construct("invp",(e)->{ return new Power(invInput.watts() - invOutput.watts());}),
		construct("_displayOption",(e)->{return new Complex(getDisplayOption());}, (e,v)->{if(!(v instanceof Complex))
			throw new BadAssign("_displayOption expected number", v);
			setDisplayOption(((Complex)v).real());
			return v;}),
		construct("_isNarrow",(e)->{return new Complex(isNarrow);}, (e,v)->{return new Complex(setNarrow(BuiltIns.isTrue(v)));}),
		construct("_rotationCount",(e)->{return new Complex(rotationCount);}, (e,v)->{if(v instanceof Complex){rotationCount = (int)((Complex)v).real();makeConsistent();GBL.paintThis(this);}return new Complex(false);}),
		construct("_creator",(e)->{return creator+"";}, (e,v)->{return setCreator(v);}),
		construct("_amPrefixDaemon",(e)->{return amPrefixDaemon() ? Complex.ONE :Complex.ZERO;}),
		construct("abcd",(e)->{if(abcd == null) return abcd; return abcd.asArrayLists();}),
		construct("sprm",(e)->{if(abcd == null) return abcd; return abcd.sprm().getDictionary();}),
		construct("_maximizeParamArea", (e)->{return new Complex(maximizeParamArea);},
						(e,v)->{boolean newVal;
								if(v instanceof Complex) newVal = ((Complex)v).notZero();
								else
									newVal = v != null;
								if(newVal != maximizeParamArea)
									{
									maximizeParamArea = newVal;
									doLayout();
									}
								return new Complex(maximizeParamArea);}),
		construct("color",(e)->{return PenColor.getColorDictionary(getTagColor());}, (e,v)->
			{
			if(!(v instanceof Dictionary)) ICode.error(null, "Attempt to set "+getSweeperLabel()+" color to:"+v);
			PenColor c = EvbeBex.parseColor(e, null, (Dictionary)v);
			if(c != null)
				setTagColor(c.getColor());
			return v;
			})
		);
		if(setFlipped(null) != null)
			members.add(
				construct("_flipped", (e)->{
				Boolean b = setFlipped(null);
				if(b ==null) return null; 
				return new Complex(b.booleanValue());}, (e,v)->{if(v instanceof Complex) setFlipped(((Complex)v).notZero());return v;})
			);
		}
	Object setCreator(Object v)
		{
		try
			{
			// Any failure, whether a non-String or an unknown name, becomes BadAssign.
			creator = Creator.valueOf((String)v);
			return creator.toString();
			}
		catch(Exception e)
			{
			throw new BadAssign("creator expected string", v);
			}
		}

	Complex computeGamma()
		{
		Complex gamma = SCMath.gamma(safelyVI(viOutToRight).getZ(), GBL.getSWRandGammaReference());
		return gamma;
		}
	Complex computeSWR()
		{
		double swr = SCMath.swrGivenGamma(computeGamma());
		return new Complex(swr);
		}

	public void addMethods(ClassStruct cls) {}
	}
