/*
 * Draws a vertical plot scale as a Swing component and converts between data values and pixel y
 * using the offset, perDivision and numDivisions held in the active Env, either linear or log.
 * Mouse presses set a pivot, drags shift the offset, and wheel or arrow keys change perDivision
 * while keeping the pivot in place. A click on the banner switches log mode or fires an
 * ActionListener. Every scaling change leads to resized(), which rebuilds the GraphicElements and
 * SmithLabel children; qSnap() defers grid alignment through MyExecuteLater. The same state is
 * exposed to scripting through ClassStruct and saved and restored as XMLLike text.
 */
package graphics;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import analyze.AnalyzeEnv;

import interp.BadAssign;
import interp.ClassStruct;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import parameters.SmithLabel;

import utilities.KeyEventHandler;
import utilities.KeyEventHolder;
import utilities.MouseEventContainer;
import utilities.MyExecuteLater;
import utilities.Range;
import utilities.S;
import utilities.Strokes;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;

@SuppressWarnings("serial")
public class VerticalAxis	extends	JComponent
	implements WeakMouseEventHandler, KeyEventHandler
	{
	/**
	 * Projection applied to every element at the end of resized(); the constructor rotates it
	 * about X by PI/2.
	 */
	Map3Dto2D map3Dto2D = new Map3Dto2D(2);

	////////////////////////////////////////////////////////////
	///////////////////////// BEGIN fields /////////////////////
	String banner = "";
	/**
	 * When non-null, setBanner discards its argument and keeps this value. It is set by the
	 * scripting "banner" property and cleared only by clearProgrammaticBanner().
	 */
	String programmaticBanner;
	/**
	 * Restored by resized() whenever banner is null or empty.
	 */
	String defaultBanner;
	/**
	 * Recomputed in resized(). Mouse y values below it count as banner clicks, and tics drawn
	 * within twice this height of the top are skipped.
	 */
	int bannerHeight = 1;
	int justification;	// one of the SwingConstants: RIGHT LEFT CENTER

	/**
	 * Set just before listeners are notified, so a listener can read why the axis changed.
	 */
	public String changeReason = "";

	Range range = null;

	public boolean prune = false;	// passed on when formatting the tick labels

	int numDivisions = 10;
	int numDigits = 5;	// add blanks to make labels this wide
	boolean forward = true;	// draw in ascending order going up
	// 1-2-5 steps per decade
	static final double[] defaultOptions =
		{
		  1e-13,  2e-13,  5e-13,
		  1e-12,  2e-12,  5e-12,
		  1e-11,  2e-11,  5e-11,
		  1e-10,  2e-10,  5e-10,
		  1e-09,  2e-09,  5e-09,
		  1e-08,  2e-08,  5e-08,
		  1e-07,  2e-07,  5e-07,
		  1e-06,  2e-06,  5e-06,
		  1e-05,  2e-05,  5e-05,
		  0.0001, 0.0002, 0.0005,
		  0.001, 	0.002,	0.005,
		  0.01, 	0.02,	0.05,
		  0.1, 	0.2,	0.5,
		1.0,	2.0,	5.0,
		10.0,	20.0,	50.0,
		100.0,	200.0,	500.0,
		1000.,	2000.,	5000.,
		10000., 20000., 50000.,
		100000, 200000., 500000.,
		1e6, 2e6,   5e6
		};
	public static Complex wrap(double d)
		{ return new Complex(d); }
	/**
	 * A value equal to the current default is returned unchanged; any other value must be a
	 * String, or BadAssign is thrown with the banner named in the message.
	 */
	public String unwrap(String dflt, Object v)
		{
		if(dflt.equals(v))
			return dflt;
		if(v instanceof String)
			return (String) v;
		else
			throw new BadAssign("vertical axis '"+banner+"' expected string",v);
		}
	/**
	 * A Double equal to the current value passes straight through; otherwise the value must be a
	 * Complex, whose real part is used.
	 */
	public double unwrap(Double dflt, Object v)
		{
		if(dflt.equals(v))
			return dflt;
		if(v instanceof Complex)
			return ((Complex)v).real();
		else
			throw new BadAssign("vertical axis '"+banner+"' expected number",v);
		}
	/**
	 * Scripting view of this axis. The constructor registers a getter and setter lambda for each
	 * exposed property.
	 */
	ClassStruct asClass = new ClassStruct();
	public ClassStruct asClass() { return asClass; }
	/**
	 * One complete scaling state. Exactly two exist, linearEnv and logEnv, and env always points
	 * at one of them. Screen position is derived from offset, perDivision and numDivisions;
	 * pivotValue anchors tick labels and zooming.
	 */
	class Env
		{
		String type;
		double pivotValue = 1;
		double initialPivot = 1;
		double initialPerDivision = 1;
		double offset = pivotValue/2;
		double initialOffset = pivotValue/2;
		public double perDivision = 1;
		/**
		 * findClosestChoice, changePerDivision, processWheelContinuous and findScale index into
		 * this array, so it must be non-empty before any of them runs.
		 */
		double[] choices;	// any changes to perDivision will restrict joystick to this set
		boolean snap = false;	// snap to integer multiple of perDivision when joystick mode changes
		public Env(String s) { type = s; }
		}
	Env env = new Env("linear");// current scaling environment
	Env linearEnv = env;		// choices for decent linear representation
	Env logEnv = new Env("log");// choices for decent log representation
	boolean inLogMode()		// tells whether current scaling is linear or log
		{ if(env==logEnv)
			return true;
		else
			return false;
		}

	/**
	 * newSetScaling treats -1, 1 and 2 as special placements; any other value centres zero.
	 */
	int vAlign = SwingConstants.CENTER;// vertical alignment
	boolean containsMouse = false;	// mouse is inside the vertical axis
	boolean doBorder = false;	// whether to add a border
	Color fillColor = null;		// whether there is a background color
	Color drawColor = Color.black;
	BasicStroke stroke = Strokes.basic(1);
	int width,height;
	Stroke underscoreStroke = Strokes.basic(2);
	ArrayList<GraphicElement> elements = new ArrayList<GraphicElement>();
	Graphics2D g2;
	///////////////////////// END fields //////////////////////////
	///////////////////////////////////////////////////////////////
	public boolean isSWR()
		{
		return false;
		}
	public boolean labelValueTooLow(double v)
		{
		return false;
		}
	public boolean labelValueTooHigh(double v)
		{
		return false;
		}
	public boolean gammaOnSWR()
		{
		return false;
		}
	/**
	 * A null options array falls back to defaultOptions. Scaling is built before the resize
	 * listener is registered, so the first resized() call runs inside newSetScaling.
	 */
	public VerticalAxis(String banner,
			int numDivisions, int justification,
			int vAln, double pVal, double iPerTic,
			double[] options)
		{
		setName("VerticalAxis:"+banner);
		width = 10; height = 10;
		setSize(width,height);
		this.banner = banner;
		defaultBanner = this.banner;
		this.numDivisions = numDivisions;
		this.justification = justification;
		if(options==null)
			options = defaultOptions;
		newSetScaling(numDivisions, vAln, pVal, iPerTic, options);
		linearEnv = env;
		addComponentListener( new ComponentAdapter()
			{
			public void componentResized(ComponentEvent e)
				{ resized();
				}
			} );
		//
		map3Dto2D.rotateAboutX(Math.PI/2);
		///////////////////////////////////// scripting
		asClass.add("type",	e -> env.type,			(e,v) -> setType(v));
		// The value is stored into programmaticBanner as well, so later setBanner calls from other
		// code keep the scripted text.
		asClass.add("banner", 	e -> banner, 			(e,v) -> programmaticBanner = setBanner(unwrap(banner,v)));
		// These setters go through the same methods as the mouse code, and each returns the stored
		// value wrapped as a Complex.
		asClass.add("pivotValue",	e -> wrap(env.pivotValue),		(e,v) -> complex(setPivotValue(unwrap(env.pivotValue,v))));
		asClass.add("perDivision",	e -> wrap(env.perDivision),		(e,v) -> complex(setPerDivision(unwrap(env.perDivision,v))));
		asClass.add("offset",	e -> wrap(env.offset),		(e,v) -> complex(setOffset(unwrap(env.offset,v))));
		}
	Complex complex(Double d)
		{ return new Complex(d); }
	/**
	 * Fills linearEnv and logEnv together, then records their initial values. As an example of the
	 * default (centred) branch, numDivisions 10 and perDivision 0.5 give offset -2.5, so value 0
	 * maps to y = (0+2.5)/0.5/10*h = h/2, the middle.
	 */
	private void newSetScaling(int numDivisions,
			int vAln, double pVal, double iPerTic,
			double[] options)
		{
		vAlign = vAln;
		// Null or empty options leave linearEnv.choices as it already was.
		if(options==null || options.length==0)
			;
		else
			linearEnv.choices = options;
		//
		logifyChoices();
		// populate log mode fields
		linearEnv.pivotValue		= pVal;
		// Computed from logEnv's own previous pivot, not from pVal. With its initial 1 this gives
		// log10(1) = 0.
		logEnv   .pivotValue		= Math.log10(Math.min(1,Math.abs(logEnv.pivotValue)));
		linearEnv.perDivision		= iPerTic;
		linearEnv.initialPerDivision= iPerTic;
		// The middle entry of the 13 log choices (index 6), which is 0.01.
		logEnv   .perDivision		= logEnv.choices[logEnv.choices.length/2];
		logEnv   .initialPerDivision= logEnv.perDivision;
		// With offset equal to the pivot, the pivot maps to y=0 before the flip in yOfValue, so it
		// lands on the bottom edge.
		if(vAlign==-1)
			{
			linearEnv.offset	= linearEnv.pivotValue;
			logEnv	 .offset	= logEnv   .pivotValue;
			}
		else if(vAlign==2)
			{
			// With numDivisions 10 and perDivision 1, offset is -9, which puts value 0 one
			// division below the top.
			linearEnv.offset	= -(numDivisions-1)*linearEnv.perDivision;
			logEnv   .offset 	= -(numDivisions-1)*logEnv.perDivision;
			}
		else if(vAlign==1)
			{
			// The pivot sits numDivisions divisions above the offset, which is the full height, so
			// it lands on the top edge.
			linearEnv.offset	= linearEnv.pivotValue - numDivisions*linearEnv.perDivision;
			logEnv   .offset	= logEnv.pivotValue - numDivisions*logEnv.perDivision;
			}
		else
			{
			linearEnv.offset	= -numDivisions*linearEnv.perDivision/2;
			logEnv   .offset	= -numDivisions*logEnv.perDivision/2;
			}
		// These initial values are restored by processWheel after repeated hits on the largest
		// choice, and returned by findScale/findPivot when no range has been recorded.
		linearEnv.initialPivot = linearEnv.pivotValue;
		logEnv   .initialPivot = logEnv   .pivotValue;
		linearEnv.initialOffset= linearEnv.offset;
		logEnv   .initialOffset= logEnv.offset;
		resized();
		}
	public void paintComponent(Graphics g)
		{
		// Kept in a field; rendering uses the element list that resized() built.
		g2 = (Graphics2D) g;
		GraphicElement.render(g2,elements);
		}
	/**
	 * Ignored while AnalyzeEnv reports a sweep, and when the size is unchanged. The component is
	 * made taller than requested by 0.25/numDivisions: h=400 with 10 divisions becomes 410. The
	 * stored height keeps 400, and that is what all coordinate maths uses.
	 */
	public void setSize(int w, int h)
		{
		if(AnalyzeEnv.getSweeping())
			return;
		if(w==width && h==height)
			return;
		width = w;
		height = h;
		super.setSize(w, (int)Math.round((1+.25/numDivisions)*h));
		resized();
		}
	public void setSize(java.awt.Dimension d)
		{ setSize(d.width,d.height); }

	/**
	 * Padding source for tick labels; numMore is cut from its start, so it must not exceed this
	 * length.
	 */
	String spaces= "                                      ";
	public double[] defaultChoices =
		{
		1e-5, 2e-5, 5e-5,
		0.0001, 0.0002, 0.0005,
		0.001, 	0.002,	0.005,
		0.01, 	0.02,	0.05,
		0.1, 	0.2,	0.5,
		1.0,	2.0,	5.0,
		10.0,	20.0,	50.0,
		100.0,	200.0,	500.0,
		1000.,	2000.,	5000.
		};
	/**
	 * Picks the index whose choice is nearest to perDivision by maximising 1/|a-b|. An exact match
	 * gives infinity and wins; on ties the first index is kept. Example: perDivision 0.3 among 0.2
	 * and 0.5 picks 0.2. It returns -1 only when choices is empty.
	 */
	public int findClosestChoice()
		{
		double sofar = -Double.MAX_VALUE;
		int rslt = -1;
		for(int i=0; i<env.choices.length; i++)
			{
			double a = env.choices[i];
			double b = env.perDivision;
			double quality = 1./Math.abs(a-b);
			if(quality>sofar)
				{
				sofar = quality;
				rslt = i;
				}
			}
		return rslt;
		}
	/**
	 * Moves one entry through choices in the direction of dir. If the nearest choice already lies
	 * in that direction, dir becomes 0 and the scale lands on it. Example with perDivision 0.3:
	 * dir +1 finds nearest 0.2, which is below, so it goes to 0.5; dir -1 lands on 0.2.
	 */
	public void changePerDivision(double dir)
		{
		dir = Math.signum(dir);
		double old = env.perDivision;
		int choice = findClosestChoice();
		double diff = env.choices[choice]-old;
		if(diff != 0 && Math.signum(diff) == dir)
			dir = 0;
		choice = (int)(choice + dir);
		if(choice < 0 )
			choice = 0;
		// Landing on the last entry increments findTrace; processWheel resets the scale once that
		// count passes 100.
		if(choice >= env.choices.length-1)
			{
			choice = env.choices.length-1;
			findTrace++;
			}
		else
			findTrace = 0;
		setPerDivision(env.choices[choice]);
		}
	/**
	 * Adds a closed five-point rectangle only when a border or a fill colour is requested.
	 */
	public void addBorderAndBackGround(int w, int h)
		{
		GraphicElement ge =
			new GraphicElement(5,
				new Point[]
					{
					  new XY(0,0)
					, new XY(w,0)
					, new XY(w,h)
					, new XY(0,h)
					, new XY(0,0)
					}
				);
		ge.setColor(null);
		if(doBorder || fillColor!=null)
			{
			if(fillColor!=null)
				ge.setFillColor(fillColor);
			ge.setStroke(stroke);
			ge.setColor(Color.BLACK);
			elements.add(ge);
			}
		}
	/**
	 * Thick horizontal line across the full width at the pivot's y, shown while the mouse is over
	 * the axis.
	 */
	public GraphicElement upDown(double at)
		{
		int w = width;
		double y = yOfValue(env.pivotValue);
		GraphicElement ge =
			new GraphicElement(5,
				new Point[]
					{
					  new XY(0.,y)
					, new XY(w,y)
					}
				);
		ge.setStroke(3);
		return ge;
		}
	/**
	 * The reluctant group excludes leading and trailing whitespace, so "  dB  " yields "dB".
	 */
	public static final java.util.regex.Pattern dropSpaces = java.util.regex.Pattern.compile("\\s*(.*?)\\s*");
	String stripSpace(String lbl)
		{
		java.util.regex.Matcher m = dropSpaces.matcher(lbl);
		if(m.matches())
			return m.group(1);
		else
			return lbl;
		}
	static	S myS = new S();
	/**
	 * Rebuilds everything drawn: background, banner, underscore line, pivot indicator and tick
	 * labels. Earlier SmithLabel children are removed first, so labels do not pile up on repeated
	 * calls.
	 */
	public void resized()
		{
		elements.clear();
		int w = width-1;
		int h = height-2;
		addBorderAndBackGround(w,h);
		// removes all the tic mark labels
		removeAll();
		if(banner==null || banner.equals(""))
			banner = defaultBanner;
		// Each pass adds one space on both sides, so "dB" becomes " dB ".
		while(banner.length() < 4)
			banner = " " + banner + " ";
		if(!banner.equals(""))
			{
			// Uses integer division before the 2.5: h=398 with 10 divisions gives 39/2.5, which is
			// truncated to 15.
			bannerHeight = (int)(h/numDivisions/2.5);
			if(bannerActionListener!=null)
				{
				// A white backdrop behind the banner, added only when a banner listener is
				// installed.
				GraphicElement ge = new GraphicElement(new Point(0,bannerHeight),new Dimension(w,-bannerHeight));
				ge.setColor(Color.white);
				ge.setFillColor(Color.white);
				elements.add(ge);
				}
			String lbl = banner;
			// In log mode the label is trimmed and prefixed with " lg ".
			if(inLogMode())
				{
				lbl = stripSpace(lbl);
				lbl = " lg " + lbl;
				}
			GraphicElement ge = new GraphicElement(lbl,new Point(0,bannerHeight),new Dimension(w,-bannerHeight));
			ge.setColor(drawColor);
			elements.add(ge);
			}
		GraphicElement ge;
		// Horizontal line half a division below the top, again using integer division.
		ge =
			new GraphicElement(5,
				new Point[]
					{
					  new XY(0,h/numDivisions/2)
					, new XY(w-1,h/numDivisions/2)
					}
				);
		// add horizontal midpoint line and up/down indicator
		if(underscoreStroke!=null)
		 	{
		 	ge.setStroke(underscoreStroke);
		 	elements.add(ge);
		 	}
		////////////////////////
		if(containsMouse)
		 	elements.add(upDown(yOfValue(env.pivotValue)));
		////////////////////////
		if(containsMouse)
		 	elements.add(ge);
		//////////
		///////// calculate linear labels///////////////////////////
		int m = 2;
		// Label box with a negative height; its width leaves a margin of m on each side.
		Dimension box = new Dimension(width-m-m,-(height/numDivisions/3));
		for(Tic tic : getTics())
			{
			String label = tic.label;
			double val = tic.value;
			String lbl = tic.label;
			double y = yOfValue(val);
			// Skips tics that would overlap the banner area.
			if(y < bannerHeight*2)
				continue;
			XY at = new XY(m,y-box.height/2);
			///// Build label
			int numMore = numDigits-label.length();
			// Clamped so the substring below never gets a negative length.
			if(numMore < 0)
				numMore = 0;
			// Both range checks return false in this class, so each SmithLabel is added here.
			SmithLabel sLabel = new SmithLabel(lbl,justification);
			if(!labelValueTooLow(val))
				if(!labelValueTooHigh(val))
					add(sLabel);

			// Sized from the actual component size, which setSize made slightly taller than
			// height.
			int lblWidth = getWidth()-2;
			int lblHeight = getHeight()/2/numDivisions;
			sLabel.setVisible(true);
			sLabel.setSize(lblWidth,lblHeight);
			sLabel.setLocation(at.x+1,-lblHeight+at.y);
			///// append spaces to the TickLabel
			if(justification == SwingConstants.RIGHT)
				label = spaces.substring(0,numMore) + label;
			else
				label = label + spaces.substring(0,numMore);
			ge = new GraphicElement(""+label,at,box);
			ge.setColor(drawColor);
			}
		for(GraphicElement e : elements)
			e.doMap(map3Dto2D);
		GBL.paintThis(this);
		}
	/**
	 * value is in axis units, which are log10 units in log mode; label is the display text.
	 */
	class Tic
		{
		String label = "";
		double value = 0;
		public String toString()
			{ return "Tic:"+label+" at "+value;
			}
		public Tic(double d, String foo)
			{
			label = foo;
			value = d;
			}
		}
	/**
	 * The visible range runs from the bottom (y=height) to the top (y=0). It is round-tripped
	 * through a 7-digit engineering string to drop floating noise, then Utilities.forceLinear
	 * decides the tic style. reStringify then overwrites the labels; in SWR-gamma mode the whole
	 * list is replaced.
	 */
	public ArrayList<Tic> getTics()
		{
		// find out what the min and max values are
		double from = valueFromY(height);
		double to = valueFromY(0);
		// they may have unreasonable amounts of precision to the right of the decimal
		// round this off to 7 digits
		double rndFrom = SCMath.engToDouble(SCMath.doubleToEng(from,7,false));
		double rndTo   = SCMath.engToDouble(SCMath.doubleToEng(to,7,false));
		boolean forceLinear=
			Utilities.forceLinear(rndFrom,rndTo,1.5)
			;
		ArrayList<Tic> rval;
		if(forceLinear || !inLogMode())
			rval = getLinearTics();
		else
			rval = getLogTics(rndFrom,rndTo);
		reStringify(rval,inLogMode());
		if(gammaOnSWR())
			rval = getGammaOnSWRTics();
		return rval;
		}
	/**
	 * Starts at 2 digits and adds one per pass until no two labels match. Collisions stop counting
	 * at 12 digits, so the loop ends there even with duplicates; an empty list takes one pass. In
	 * log mode each value is turned back into 10^value before formatting.
	 */
	void reStringify(ArrayList<Tic> tics,boolean usingLogs)
		{
		int numDigits = 1;
		int i=0;
		int j=0;
		boolean colides = true;
		while(colides)
			{
			numDigits +=1;
			// generate a label for each tic
			for(i=0; i<tics.size(); i++)
				{
				double value = tics.get(i).value;
				if(usingLogs)
					{
					if(value == 0)
						value = 1e-200;
					double newValue = SCMath.xToTheY(10,value);
					value = newValue;
					}
				String lbl = SCMath.doubleToEng(value,numDigits,false);
				tics.get(i).label = lbl;
				}
			// test if labels collide
			// disappointingly, this is an O(n^2) test
			// (double for loop inside a while loop)
			colides = false;
			for(i=0; i<tics.size(); i++)
				{
				for(j=i+1; j<tics.size(); j++)
					{
					if(tics.get(i).label.equals(tics.get(j).label))
					if(numDigits < 12)
						colides = true;
					if(colides)
						break;
					}
				if(colides)
					break;
				}
			}
		}
	/**
	 * An infinite upper bound is replaced by 1. The first two entries from makeLogLabels are
	 * skipped, and each value is stored as log10 to match log axis units.
	 */
	public ArrayList<Tic> getLogTics(double from, double to)
		{
		// replace an infinite upper bound
		if(Double.isInfinite(to))
			to = 1;
		ArrayList<Object[]> labels = Utilities.makeLogLabels(from,to,20);
		ArrayList<Tic> tics = new ArrayList<Tic>();
		tics.clear();
		for(int i=2; i<labels.size(); i++)
			{
			double val = (Double) labels.get(i)[0];
			String str = (String) labels.get(i)[1];
			Tic tic = new Tic(Math.log10(val),str);
			tics.add(tic);
			}
		return tics;
		}
	/**
	 * Each tic is placed at the magnitude SCMath.gamma returns for the value against Complex.ONE
	 * and is labelled with the value itself.
	 */
	public ArrayList<Tic> getGammaOnSWRTics()
		{
		ArrayList<Tic> tics = new ArrayList<Tic>();
		tics.clear();
		double[] values = {1.,1.5,2.,3.,5.,10.,1000.};
		for(double val : values)
			{
			Complex gma = SCMath.gamma(new Complex(val),Complex.ONE);
			tics.add(new Tic(gma.magnitude(),""+val));
			}
		return tics;
		}

	/**
	 * Builds 2*numDivisions+1 tics stepping up and down from a quantized anchor; the anchor itself
	 * is added once because of i!=0. While button 1 is up, the anchor is the value at the bottom
	 * edge, not the pivot. Labels are rounded to perDivision/50 (0.002 for a step of 0.1) to hide
	 * floating error.
	 */
	public ArrayList<Tic> getLinearTics()
		{
		ArrayList<Tic> tics = new ArrayList<Tic>();
		tics.clear();
		double pv = env.pivotValue;
		if(!lastMouseEvent.btn1P())
			pv = valueOf(height);
		pv = quantize(pv);
		double per = env.perDivision;
		for(int i=0; i<=numDivisions;i++)
			{
			double up = pv+i*per;
			double dn = pv-i*per;
			// Round-trips through pixels into user units; in log mode this yields 10^value.
			double userUp = valueFromY(yOfValue(up));
			double userDn = valueFromY(yOfValue(dn));
			userUp = SCMath.roundToNearest(userUp,env.perDivision/50);
			userDn = SCMath.roundToNearest(userDn,env.perDivision/50);
			tics.add(new Tic(up, SCMath.doubleToEng(userUp,numDigits,prune)));
			if(i!=0)
				tics.add(new Tic(dn, SCMath.doubleToEng(userDn,numDigits,prune)));
			}
		return tics;
		}
	public void setForward(boolean b)
		{
		forward=b;
		resized();
		}
	/**
	 * Returns the banner actually in effect, and rebuilds only when it changed.
	 */
	public String setBanner(String s)
		{
		if(programmaticBanner!=null)
			s = programmaticBanner;
		if(!banner.equals(s))
			{
			banner= s;
			resized();
			}
		return s;
		}
	public void clearProgrammaticBanner()
		{ programmaticBanner = null; }
	public void setDoBorder(boolean t)
		{
		doBorder = t;
		}
	/**
	 * Sets both the label padding width and the digits used by getLinearTics.
	 */
	public void setNumChars(int i)
		{
		numDigits = i;
		}
	/**
	 * These style setters do not rebuild; they take effect at the next resized().
	 */
	public void setFillColor(java.awt.Color c)
		{
		fillColor = c;
		}
	public void setColor(java.awt.Color c)
		{
		drawColor = c;
		}
	public void setStroke(java.awt.BasicStroke bs)
		{
		stroke = bs;
		}
	public void setUnderscoreStroke(java.awt.BasicStroke bs)
		{
		underscoreStroke = bs;
		}
	double[] logOptions(double[] linearOptions)
		{
		double[] rval = new double[linearOptions.length];
		for(int i=0; i<rval.length; i++)
			rval[i] = Math.log10(linearOptions[i]);
		return rval;
		}

	/**
	 * Counts consecutive attempts at the largest choice; any smaller result resets it to 0.
	 */
	int findTrace = 0;
	////////////////////////////////////
	MouseEventContainer lastMouseEvent = new MouseEventContainer();
	double beginDragValue = 0;
	/**
	 * Returns false on every path.
	 */
	public boolean mouseEventHandler(MouseEventContainer meh)
		{
		///////////////////////////
		if(!this.isVisible())
			return false;
		///////////////////////////
		if(meh.btn1P() || meh.btn3P())
			if(GBL.theWindow!=null)
				GBL.theWindow.requestFocusInWindow();
			else
				this.requestFocusInWindow();	// request keyboard focus, for arrow keys
		////////////////////////////
		lastMouseEvent = meh;
		double y = meh.getLocationInThis(this).y;
		// Set for every event, then corrected on enter or exit.
		containsMouse = true;
		if(meh.enteredP() || meh.exitedP())
			{
			containsMouse = !meh.exitedP();
			resized();
			}
		XY at = meh.getLocationInThis(this);
		// Clicks in the banner zone return early, so they never move the scale.
		if(at.y<bannerHeight)
			{
			if(meh.btn1P() && meh.pressedP())
				if(bannerActionListener!=null)
					{
					ActionEvent ae = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"bannerPushed");
					bannerActionListener.actionPerformed(ae);
					}
				else
					{
					setLogarithmic(!inLogMode());
					resized();
					}
			return false;
			}
		// The pivot is quantized to the grid unless Ctrl is held. beginDragValue keeps the raw
		// value under the cursor.
		if(meh.btn1P() && meh.pressedP())
			{
			if(meh.ctrlP()) // no quantization
				setPivotValue(valueOf(y));
			else
				setPivotValue(quantize(valueOf(y)));
			beginDragValue = valueOf(y);
			resized();
			}

		if(meh.btn1P() && meh.draggedP())
			{
			if(bannerHeight < y && y<=height)
				{
				double newValue = valueOf(y);
				// offset -= (newValue - beginDragValue), which makes valueOf(y) equal
				// beginDragValue again, so the grabbed value stays under the cursor.
				updateOffset(newValue - beginDragValue);
				}
			env.snap = !meh.ctrlP(); // quantizing, when undergoing joystick operation
			resized();
			notifyChangeListeners("offset");
			}
		// Release defers a grid snap; whether it shifts the offset depends on env.snap from the
		// last drag.
		if(meh.releasedP())
			qSnap();

		if(meh.wheelP())
			processWheel(meh.ctrlP(),meh.wheelAmount(),false);
		/////////////////////////
		return false;
		}
	/**
	 * repair() has no body here, so these setters only assign and return what they stored.
	 */
	double setPivotValue(double val)
		{
		env.pivotValue = val;
		repair();
		return val;
		}
	void updateOffset(double diff)
		{
		env.offset -= diff;
		repair();
		}
	double setOffset(double off)
		{
		env.offset = off;
		repair();
		return off;
		}
	double setPerDivision(double per)
		{
		env.perDivision = per;
		repair();
		return per;
		}
	void repair()
		{
		}
	////////////////////////////////
	public void processWheel(boolean continuous, int amount, boolean wasArrow)
		{
		if(continuous)
			processWheelContinuous(amount);
		else
			processWheelQuanta(amount,wasArrow);

		if(findTrace > 100)
			{
			env.offset = env.initialOffset;
			updateOffset(0);
			setPivotValue(env.initialPivot);
			setPerDivision(env.choices[env.choices.length-1]);
			}
		qSnap();
		}
	/**
	 * Nearest division line in pixels: height 400 with 10 divisions gives 40-pixel pieces, so y=57
	 * becomes 40.
	 */
	public double quantizeY(double y)
		{
		double piece = ((double)height)/numDivisions;
		double tmp = Math.round(y/piece)*piece;
		return tmp;
		}
	/**
	 * Nearest multiple of perDivision: 2.7 with a step of 0.5 gives round(5.4)*0.5 = 2.5.
	 */
	public double quantize(double val)
		{
		double rval = Math.round(val/env.perDivision)*env.perDivision;
		// fix to account for ugly labels
		if(isSWR() && env.perDivision > 1)
			rval += 1;
		return rval;
		}
	/** snap to the closest spot on the grid; don't change any of the user-set parameters
	 *	e.g., depends on: [perDivision, pivotValue]
	 *	alter: [offset]
	 *	*/
	void snapToGrid()
		{
		// Converts the pivot's pixel distance from the nearest division line into value units and
		// removes it from the offset. Example: fullScale 0.5*10 = 5 over 400 px, so 8 px is 0.1.
		// The rebuild and notification happen even when snap is off.
		if(env.snap)
			{
			double aligned = quantize(env.pivotValue);
			double alignedY= yOfValue(aligned);
			double distance = alignedY - quantizeY(alignedY);
			// distance is in pixels
			// 1. convert to a number zero to 1
			// 2. mult by the interval represented by the screen
			// 3. subtract it from the offset
			double fullScale = env.perDivision*numDivisions;
			double scaled = distance/height*fullScale;
			env.offset -= scaled;
			}
		resized();
		notifyChangeListeners("offset");
		}
	/** snap to gridlines on the next pass */
	void qSnap()
		{
		// Deferred through MyExecuteLater, so the snap runs after the current event finishes.
		MyExecuteLater.later("VertialAxis_qSnap",()->snapToGrid());
		}
	/**
	 * Multiplies perDivision by 1+gain, or divides for a negative amount, and clamps it between
	 * the first and last choice. Gain 0.1 turns 1 into 1.1. The offset is then shifted so the
	 * pivot keeps its pixel y: offset -= (valueOf(pivotY) - pivot).
	 */
	public void processWheelContinuous(int amount)
		{
		double pivotY= yOfValue(env.pivotValue);
		double gain = GBL.thePreferencesMenu.getWheelScale(3);
		// process mouse wheel
		double d = 1;
		d +=gain;
		if(amount<0)
			d = 1/d;
		d*= env.perDivision;
		d = Math.min(d,env.choices[env.choices.length-1]);
		d = Math.max(d,env.choices[0]);
		if(d >= env.choices[env.choices.length-1])
			{
			findTrace++;
			d = env.choices[env.choices.length-1];
			}
		else
			findTrace = 0;
		setPerDivision(d);
		double tmp1 = valueOf(pivotY);
		updateOffset(tmp1 - env.pivotValue);
		resized();
		}
	/**
	 * Static, so the accumulated wheel motion is shared by every axis instance.
	 */
	static int wheelAccumulator = 0;
	/**
	 * A negative wheel-scale preference reverses direction. Wheel amounts accumulate until they
	 * reach the low-pass threshold; with threshold 3 and steps of 1, the third step moves one
	 * choice. Arrow keys bypass the filter.
	 */
	public void processWheelQuanta(int amount, boolean wasArrow)
		{
		if(0 > GBL.thePreferencesMenu.getWheelScale(3))
			amount = -amount;
		double pivotY= yOfValue(env.pivotValue);
		/////// squelch the signal
		wheelAccumulator += amount;
		if(!wasArrow)
			{
			int lowPassFilter = PreferencesMenu.getWheelLowPassFilter();
			if(lowPassFilter > Math.abs(wheelAccumulator))
				return;
			amount = wheelAccumulator/lowPassFilter;
			}
		wheelAccumulator = 0;
		////////////////////////////////
		changePerDivision(Math.signum(amount));

		double tmp1 = valueOf(pivotY);
		updateOffset(tmp1 - env.pivotValue);
		resized();
		}
	/**
	 * With offset -2.5, perDivision 0.5, 10 divisions and height 400, value 1 gives 3.5/0.5/10*400
	 * = 280, flipped to 120 when forward.
	 */
	private double yOfValue(double val)
		{
		double y = (val-env.offset)/env.perDivision/numDivisions*height;
		if(forward)
			y = height-y;
		double rval = y;
		return rval;
		}
	/**
	 * Exact inverse of yOfValue: y=120 flips to 280, scales to 0.7, times 5 plus -2.5 gives 1.
	 */
	private double valueOf(double y)
		{
		if(forward)
			y = height-y;
		y/=height;
		double val = y*env.perDivision*numDivisions+env.offset;
		return val;
		}

	ArrayList<javax.swing.event.ChangeListener> listeners = new ArrayList<javax.swing.event.ChangeListener>();
	/**
	 * Removing the listener first keeps one registration per listener.
	 */
	public void addChangeListener(javax.swing.event.ChangeListener cl)
		{
		listeners.remove(cl);
		listeners.add(cl);
		}
	public void removeChangeListener(javax.swing.event.ChangeListener cl)
		{
		listeners.remove(cl);
		}
	public void notifyChangeListeners(String reason)
		{
		changeReason = reason;
		for(javax.swing.event.ChangeListener cl : listeners)
			cl.stateChanged(new ChangeEvent(this));
		}
	/**
	 * Writes the active Env as the primary fields and the other Env with an "other" prefix. The
	 * setUseLogs marker comes first so fromXMLLike can route the fields.
	 */
	public String toString()
		{
		String rval = "";
		if(inLogMode())
			rval =  rval
				+ XMLLike.encapsulate("setUseLogs","")
				;
		Env pEnv = inLogMode() ? logEnv    : linearEnv;
		Env oEnv = inLogMode() ? linearEnv : logEnv;
		rval =  rval
			+ XMLLike.encapsulate("offset",		pEnv.offset)
			+ XMLLike.encapsulate("pivot",		pEnv.pivotValue)
			+ XMLLike.encapsulate("perDivision",	pEnv.perDivision)
			;
		if(pEnv.snap) rval = rval + XMLLike.encapsulate("snap","");
		rval =  rval
			+ XMLLike.encapsulate("otherOffset",	oEnv.offset)
			+ XMLLike.encapsulate("otherPivot",	oEnv.pivotValue)
			+ XMLLike.encapsulate("otherPerDivision",oEnv.perDivision)
			;
		if(oEnv.snap) rval = rval + XMLLike.encapsulate("otherSnap","");
		return rval;
		}
	/**
	 * Fields before setUseLogs go into linearEnv as primary. The log Env is activated and
	 * reapplied first, then the requested mode is chosen and a snap is queued.
	 */
	public void fromXMLLike(XMLLike xmlLike)
		{
		String name = xmlLike.peekName();
		xmlLike.takeTagIf(name);
		//
		boolean doSetUseLogs = false;
		Env pEnv = linearEnv;
		Env oEnv = logEnv;
		//
		while(xmlLike.continueUntilEnd(name))
			{
			if(xmlLike.takeEntityIf("setUseLogs"))
				{
				doSetUseLogs= true;
				pEnv = logEnv;
				oEnv = linearEnv;
				}
			else if(xmlLike.takeEntityIf("offset"))
				pEnv.offset = xmlLike.getDouble();
			else if(xmlLike.takeEntityIf("pivot"))
				pEnv.pivotValue = xmlLike.getDouble();
			else if(xmlLike.takeEntityIf("perDivision"))
				pEnv.perDivision= xmlLike.getDouble();
			else if(xmlLike.takeEntityIf("snap"))
				pEnv.snap= true;
			else if(xmlLike.takeEntityIf("otherOffset"))
				oEnv.offset = xmlLike.getDouble();
			else if(xmlLike.takeEntityIf("otherPivot"))
				oEnv.pivotValue = xmlLike.getDouble();
			else if(xmlLike.takeEntityIf("otherPerDivision"))
				oEnv.perDivision= xmlLike.getDouble();
			else if(xmlLike.takeEntityIf("otherSnap"))
				oEnv.snap= true;
			else
				xmlLike.discardEntity();
			}
		// invoke the properly-initialized env
		setLogarithmic(true);
		updateOffset(0);
		setPivotValue(env.pivotValue);
		setLogarithmic(doSetUseLogs);
		qSnap();
		}
	public boolean blankLabelP(double val)
		{
		return false;
		}
	/**
	 * range collects values passed to yFromValue and is read by findScale and findPivot.
	 */
	public void clearRange()
		{
		range = null;
		}
	public Range getRange()
		{ return range;}
	/**
	 * Log-mode steps are in log10 units, so 0.01 per division is a hundredth of a decade. The 13
	 * entries ascend from 1E-4 to 1.
	 */
	void logifyChoices()
		{
		logEnv.choices =
		    new double[]
		        {
		          1E-4, 2E-4, 5E-4
		        , 1E-3, 2E-3, 5E-3
		        , 0.01, .02, .05
		        , .1 , .2 , .5
		        , 1
		        };
		}
	public void setLogarithmic(boolean toLog)
		{
		// Parsed as (env==logEnv)==toLog, so a call that asks for the current mode does nothing.
		if(env==logEnv == toLog)
			return;
		if(toLog)
			env = logEnv;
		else
			env = linearEnv;
		qSnap();
		}
	public boolean getLogarithmic()
		{ if(env==logEnv)
			return true;
		else
			return false;
		}
	public Complex setType(Object v)
		{
		// Any value other than the string "log" selects linear.
		boolean toLog = "log".equals(v);
		setLogarithmic(toLog);
		return new Complex(toLog);
		}
	/**
	 * When set, a banner click fires this instead of toggling log mode.
	 */
	ActionListener bannerActionListener = null;
	public void setBannerActionListener(ActionListener al)
		{ bannerActionListener = al; }
	public String getBanner()
		{ return banner; }	// allows access to a dynamically-set banner
	@Override
	public void keyEventHandler(KeyEventHolder keh)
		{
		// Only presses count. Left and Down step by -1, Right and Up by +1. Ctrl or Alt selects
		// continuous zoom, and wasArrow bypasses the wheel filter.
		if(!keh.pressedP())
			return;
		if(keh.isKeyCode(new int[]{keh.VK_LEFT,
						 keh.VK_DOWN
						 }))
			{
			processWheel(keh.ctrlP() || keh.altP(),-1,true);
			}
		else if(keh.isKeyCode(new int[]{keh.VK_RIGHT,
							  keh.VK_UP
							  }))
			{
			processWheel(keh.ctrlP() || keh.altP(),1,true);
			}
		}
	/**
	 * Converts a data value to pixel y; in log mode the value is taken as log10 first. The
	 * recorded value is clamped to ±1e15 before it widens range, and the pixel result is clamped
	 * to ±31000.
	 */
	public double yFromValue(double val)
		{
		if(inLogMode())
			val = Math.log10(val);
		double rval = yOfValue(val);
		if(range==null)
			range = new Range();
		// limit the value recorded in the range
		val = Math.max(val,-1e15);
		val = Math.min(val,+1e15);
		range.expand(val);
		// clip if too large
		if(rval > 31000.)
			rval = 31000.;
		if(rval < -31000.)
			rval = -31000.;
		return rval;
		}
	public int getJustification()
		{
		return justification;
		}
	/**
	 * Inverse of yFromValue, raising 10 to the result in log mode, without touching range.
	 */
	public double valueFromY(double y)
		{
		double val = valueOf(y);
		if(inLogMode())
			val = SCMath.xToTheY(10,val);
		return val;
		}
	@Override
	public void setVisible(boolean foo)
		{
		super.setVisible(foo);
		}

	/**
	 * Targets span/7.5 and returns the first choice above it in an ascending list, else the last.
	 * A range of 0..10 gives 1.33, which picks 2. A zero span falls back to right/7.5.
	 */
	public double findScale()
		{
		if(range==null)
			return env.initialPerDivision;
		double perfect = Math.abs(range.right.doubleValue()-range.left.doubleValue())/7.5;
		if(perfect==0)
			perfect = range.right/7.5;
		if(env.choices.length==1)
			return env.choices[0];
		boolean dir = env.choices[0] < env.choices[1];
		int best;
		for(best=0; best<env.choices.length-1; best++)
			{
			if(dir == perfect < env.choices[best])
				break;
			}
		return env.choices[best];
		}
	public double findPivot()
		{
		if(range==null)
			return env.initialPivot;
		// Midpoint rounded to a multiple of perDivision: range 0..10 with step 2 gives mid 5,
		// round(2.5)=3, so 6.
		double mid = (range.right+range.left)/2;
		double pivot = env.perDivision*Math.round(mid/env.perDivision);
		return pivot;
		}
	public double findOffset()
		{
		// Puts the pivot five divisions above the bottom edge.
		double offset = env.pivotValue-(env.perDivision*5.0);
		return offset;
		}
	public void find()
		{
		// Order matters: findPivot quantizes by the new perDivision, and findOffset reads both. A
		// zero scale aborts without changes.
		double scale = findScale();
		if(scale==0)
			return;
		setPerDivision(scale);
		setPivotValue(findPivot());
		setOffset(findOffset());
		}
	}
