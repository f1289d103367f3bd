/*
 * A Swing panel that shows a header row above one row per sweep parameter editor, in the order of
 * the shared static list `displayed`, and answers queries about the prime sweep parameter, which
 * is the first active entry in that list. Drag and drop runs in three steps: setFloatingLocation
 * records where the floater is on screen, layOut turns that point into floatingInsertIndex and
 * opens a gap, and doInsert puts the parameter at that index. The sweep button runs a three-state
 * cycle held in static state, advanced by clicks and by sweepComplete. toString and fromXMLLike
 * save and restore the row order by parameter name.
 */
package jalnobex;

import analyze.Driver;

import interfaces.Holder;

import interp.Token;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

import parameters.Fitters;
import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.ValueOfPair;
import parameters.WeakActionListener;

import params.ParamType;
import params.SCComputedSweepParam;
import params.SCFileSweepParam;
import params.SCMultiParam;
import params.SCSimpleParam;
import params.SCSweepParam;

import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XY;

public class ScatterGun extends JComponent implements Holder {
	// +++ ScatterGun is the view of the sweep parameters
	Holder holder = null;
	@Override
	public void setHolder(Holder h) { holder = h; }
	@Override
	public Holder getHolder() { return holder; }
	// +++ Labels for the header row
	SmithLabel typeLabel, fromLabel, toLabel, numLabel; // letter header for the scatter gun
	/**
	 * Static, so each new ScatterGun replaces it, and the static methods act on the button of the
	 * newest instance.
	 */
	SmithButton nameButton; static SmithButton sweepButton;		// buttons for the button row for header
	public SCSimpleParam primeSweepParam;	// the number zero sweep param
	public SCSimpleParam sweepParamPlaceHolder;
	/**
	 * Row order top to bottom; shared by every instance because it is static.
	 */
	static ArrayList<SCSimpleParam> displayed = new ArrayList<SCSimpleParam>();
	/**
	 * (-1,-1) means no floater is being dragged.
	 */
	Point floatingPositionOnScreen = new Point(-1,-1);
	/**
	 * Index into displayed where a dropped parameter is inserted; set by layOut and clamped to
	 * 0..size by doInsert.
	 */
	int floatingInsertIndex = -1;
	SCSweepParam sweeperLastSelected = null;	// the last object removed by selection
	ActionListener markerListener = new ActionListener() {
		@Override public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof SmithButton) {
				SmithButton sb = (SmithButton) e.getSource();
				sb.setF(!sb.getF());
			}
		}
	};
	Timer timer;
	/**
	 * Reset to 2 at the start of every getNeededLines call, so it only holds that call's result.
	 */
	public static int maxNeeded = 0;
	static S myS = new S();
	/**
	 * Taken at construction, when a new JComponent is still 0x0; setupGridInfo refreshes it before
	 * any layout.
	 */
	Dimension area = getSize();
	static Dimension grid = new Dimension(4,2);
	
	static SweepButtonState sweepButtonState = SweepButtonState.IDLE;
	
	public enum SweepButtonState {IDLE, INEXTENDED, EXTENDEDDONE};
	
	/**
	 * Click cycle: IDLE goes to INEXTENDED (pink, F set, chart redrawn) unless
	 * MainMenu.pretendOnce returns true; INEXTENDED asks the Driver to abort and then turn green
	 * and enter EXTENDEDDONE; EXTENDEDDONE returns to IDLE with F cleared and the chart redrawn.
	 */
	public WeakActionListener sweepButtonActionListener = (source, event) -> {
		switch (sweepButtonState) {
		case IDLE:
			// +++ Do not let enter extended mode if pretending
			if (MainMenu.pretendOnce()) return;
			sweepButton.setF(true);
			sweepButton.setFillColor(Color.PINK);
			sweepButtonState = SweepButtonState.INEXTENDED;
			GBL.updateChart("sweep button");
			break;
		case INEXTENDED:
			// The state stays INEXTENDED until the Driver runs this runnable, so inExtendedSweep
			// keeps returning true until then.
			Driver.abortAndExecute(() -> {
				sweepButton.setFillColor(Color.GREEN);
				sweepButtonState = SweepButtonState.EXTENDEDDONE;
			});
			break;
		case EXTENDEDDONE:
			sweepButton.setF(false);
			sweepButtonState = SweepButtonState.IDLE;
			GBL.updateChart("sweep button");
			break;
		}
	};
	
	WeakActionListener nameListener = (object, event) -> {
			GBL.theSweeperMenu.doRebuild();
			GBL.theWindow.setView(2);
	};
	public ScatterGun() {
		this.setLayout(null);
		setName("ScatterGun");
		
		// A do-nothing parameter that accepts any text and has no references; it is the prime
		// parameter until getActiveSweepParams replaces it.
		sweepParamPlaceHolder = new SCSimpleParam(this, "sweepPlaceHolder", "ScatterGun", null) {

			@Override public boolean willBeOK(String text) { return true; }
			@Override public ParamType getParamType() { return ParamType.UNKNOWN; }
			@Override public boolean execute(String text) { return true;}
			@Override
			public boolean doTune(int clicks, double clickScale, double controlScale) { return true; }
			@Override
			public void addReference(Token t) { }
			@Override public ArrayList<Token> getReferences() { return new ArrayList<Token> (); }
			
		};
		// Gives the placeholder a sweep from 1.0 to 2.0 in 2 points, so prime-value queries have
		// numbers to return before any real parameter is active.
		sweepParamPlaceHolder.sweepParam = new SCComputedSweepParam(sweepParamPlaceHolder, "ScatterGunPlaceHolder");
		sweepParamPlaceHolder.sweepParam.setFrom(1.0);
		sweepParamPlaceHolder.sweepParam.setTo(2.0);
		sweepParamPlaceHolder.sweepParam.setNumPoints(2.0);
		primeSweepParam = sweepParamPlaceHolder;
		this.add(fromLabel = new SmithLabel("from", 0));
		this.add(toLabel = new SmithLabel("to", 0));
		this.add(typeLabel = new SmithLabel("type", 0));
		this.add(numLabel = new SmithLabel("numPnts", 0));
		this.add(nameButton = new SmithButton("name"));
		this.add(sweepButton = new SmithButton("sweep"));
		// Registered on the button just created, which is also the one the static field now points
		// to.
		sweepButton.addActionListener(sweepButtonActionListener);
		sweepButton.setF(false);				// +++ Sweep not in progress
		sweepButton.setFillColor(Color.green);
		nameButton.setF(false);
		nameButton.addActionListener(nameListener);
		// Each resize recomputes the grid and places every row again.
		this.addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent e) {
				layOut();
			}
		});
	}
	// +++ One name entry per displayed param
	@Override
	public String toString() {
		// Each displayed name is wrapped in an "n" entity and the whole in "SCATTERGUN", which is
		// the form fromXMLLike reads back.
		String rval = "";
		for (SCSimpleParam param : displayed) {
			String baseName = param.sweepParam.getNameLabel().getValue();
			rval += XMLLike.encapsulate("n", baseName);
		}
		rval = XMLLike.encapsulate("SCATTERGUN", rval);
		return rval;
	}
	// +++ 1 for header, 1 spare for a floater
	// +++ One for each of displayed, at least 2
	public static int getNeededLines() {
		// Examples: with 0 or 1 displayed, count is 2 and the result is 4; with 5 displayed it is
		// 7.
		maxNeeded = 2;
		int count = Math.max(2, displayed.size());
		maxNeeded = Math.max(maxNeeded, 1+count+ 1);
		return maxNeeded;
	}
	public void unStickNeeded() {maxNeeded = 2;}

	/**
	 * Reads what toString writes and moves the named parameters to the front in the saved order;
	 * parameters whose names are not in the list keep their relative order after them.
	 */
	public void fromXMLLike(XMLLike xmlLike) {
		ArrayList<String> order = new ArrayList<String>();
		xmlLike.takeEntityIf("sweepEnabled");
		while (xmlLike.takeEntityIf("n")) {
			// Inserting at 0 reverses the names. For saved A, B, C, order becomes C, B, A, and
			// moving each match to the front leaves A, B, C on top. Names match without regard to
			// case.
			order.add(0,xmlLike.getEscapedTextString());
		}
		// Looping over a copy lets displayed be changed inside the loop.
		ArrayList<SCSimpleParam> copy = new ArrayList<SCSimpleParam>(displayed);
		for (String name : order) {
			for (SCSimpleParam param : copy) {
				if (name.equalsIgnoreCase(param.sweepParam.getNameLabel().getValue())) {
					displayed.remove(param);
					displayed.add(0, param);
				}
			}
		}
		xmlLike.mustEnd("SCATTERGUN");
	}
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}
	public void setupGridInfo() {
		area = getSize();
		grid = getGrid();
	}
	public static Dimension getGrid() {
		// 18 columns match the header layout, whose last button ends at column 17.9.
		Dimension rval = new Dimension(18,getNeededLines());
		return rval;
	}
	public void formatFloater (SCSimpleParam fltr) {
		setupGridInfo();
		// The floater spans the full width of the top row.
		Fitters.placeAtInGrid(fltr.sweepParam, 0, 0, grid, area, grid.width, 1);
	}
	public static boolean inExtendedSweep() { // return true while an extended sweep is in progress
		if (sweepButtonState == SweepButtonState.INEXTENDED) return true;
		return false; 
	}
	/**
	 * Called after a sweep finishes: INEXTENDED turns green without clearing F, EXTENDEDDONE
	 * returns to IDLE and clears F, and IDLE is left as it is.
	 */
	public static void sweepComplete() { // advance the sweep button cycle after a sweep completes
		switch (sweepButtonState) {
		case INEXTENDED:
			sweepButtonState = SweepButtonState.EXTENDEDDONE;
			sweepButton.setFillColor(Color.green);
			break;
		case EXTENDEDDONE:
			// +++ finish cycle
			sweepButtonState = SweepButtonState.IDLE;
			sweepButton.setF(false);
			break;
		case IDLE:
			break;
		default:
			break;
		}
	}

	public void layOut() {
		 if (!isVisible()) return;
		
		setupGridInfo();
		
		// A floater inside the panel but not over the name button defaults to the end of the list.
		// With 3 displayed, needed lines is 5 and the index is 3; with none displayed it is 2,
		// which doInsert then clamps to 0.
		if (XY.isInside(this,floatingPositionOnScreen)
				&& !XY.isInside(nameButton, floatingPositionOnScreen)) {
			floatingInsertIndex = getNeededLines()-2;
		}
		// Header columns: type 0–1.5, numPnts 1.5–4, from 4–8, to 8–12, name 12–15.9, sweep
		// 16–17.9.
		Fitters.placeAtInGrid(typeLabel,0,0,grid,area,1.5,1);
		Fitters.placeAtInGrid(numLabel,1.5,0,grid,area,2.5,1);
		Fitters.placeAtInGrid(fromLabel, 4, 0,grid,area,4,1);
		Fitters.placeAtInGrid(toLabel, 8, 0,grid,area,4,1);
		Fitters.placeAtInGrid(nameButton, 12, 0,grid,area,3.9,1);
		Fitters.placeAtInGrid(sweepButton, 16, 0,grid,area,1.9,1);
		// Row 0 is the header, so parameter rows start at 1.
		int i = 1;
		for (SCSimpleParam param : displayed) {
			JComponent comp = param.sweepParam;
			Fitters.placeAtInGrid(comp,0,i,grid,area,grid.width,1);	
			// If the floater is over a row, that row's list index becomes the insert point and the
			// row is moved down one, so it and every row after it shift and leave a gap. Over the
			// second row (i=2), the index becomes 1 and that parameter is redrawn at row 3.
			if (XY.isInside(comp,floatingPositionOnScreen)) {
				floatingInsertIndex = i-1;
				i++;
				Fitters.placeAtInGrid(param.sweepParam,0,i,grid,area,grid.width,1);
			}
			i++;
		}
		GBL.paintThis(this);
	}
	
	/**
	 * Returns the first parameter whose editor reports focus, or null.
	 */
	public SCSimpleParam seekFocus() {
		SCSimpleParam rval = null;
		for (SCSimpleParam param : displayed) {
			rval = param.sweepParam.seekFocus();
			if(rval != null) return rval;	
		}
		return null;
	}
	
	public double getPrimeSweepParamLeftVal() {
		if (primeSweepParam == null) return 0;
		double rval = primeSweepParam.sweepParam.getLeftVal();
		return rval;
	}
	public double getPrimeSweepParamRightVal() {
		if (primeSweepParam == null) return 1;
		double rval = primeSweepParam.sweepParam.getRightVal();
		return rval;
	}
	public String getPrimeSweepName() {
		if (primeSweepParam == null) return "<none>";
		String rval = primeSweepParam.sweepParam.nameLabel.getValue();
		return rval;
	}
	public ArrayList<ValueOfPair> getPrimeSweepParamValues() {
		ArrayList<ValueOfPair> rval = null;
		if (primeSweepParam == null) return new ArrayList<ValueOfPair>();
		rval = primeSweepParam.sweepParam.getSweptValues();
		return rval;
	}
	public double getPrimeSweptValue(int i) {
		if (primeSweepParam == null) return 1;
		// Only the real part of the swept complex value is returned.
		return primeSweepParam.sweepParam.getSweptValue(i).value.real();
	}
	public double getPrimeSweepValue() {
		if (primeSweepParam == null) return 1;
		return primeSweepParam.asdouble(0.0);
	}
	public int getPrimeNumPointsSwept() {
		if (primeSweepParam == null) return 0;
		return primeSweepParam.sweepParam.getNumPointsSwept();
	}
	public String getPrimeUnits() {
		if (primeSweepParam == null) return "<none>";
		// File sweeps always report MHz; otherwise the label text serves as the unit, which is
		// what isFrequencySweep checks.
		if (primeSweepParam.sweepParam instanceof SCFileSweepParam) return "MHz";
		return primeSweepParam.getLabelText();
	}
	/**
	 * Returns at once unless arg is the generator's frequency sweep or a file sweep. Otherwise,
	 * among displayed file sweeps and the generator sweep, only arg stays active; other parameters
	 * are not touched.
	 */
	public void setExclusive(SCSweepParam arg) { // only one of the frequency param and the file sweepParams can be active
		SCSweepParam gen = GBL.theGenerator.getFrequencySweepParam();
		if (arg != gen 
				&& !(arg instanceof SCFileSweepParam)) return; // not relevent
		for (SCSimpleParam param : displayed) {
			SCSweepParam sp = param.sweepParam;
			// +++ Can have more than one file or generator
			if (sp instanceof SCFileSweepParam) {
				sp.setActiveFlag(sp == arg);
				continue;
			}
			if (sp == gen) {
				sp.setActiveFlag(sp == arg); 
			}
		}
	}
	/**
	 * Counts file sweeps plus the generator sweep in the given list and raises the warning when
	 * that count is above 1.
	 */
	public void verifyOnlyOneFrequencyGenerator(ArrayList<SCSimpleParam> params) {
		int count = 0;
		SCSweepParam gen = GBL.theGenerator.getFrequencySweepParam();
		for (SCSimpleParam param : params) {
			SCSweepParam sp = param.sweepParam;
			// +++ 'count' can have more than one file or generator
			if (sp instanceof SCFileSweepParam) {
				count++;
				continue;
			}
			if (sp == gen) count++;
		}
		WarningFrame.addWarn("SWEEP CONTROL:",count > 1,"MORE THAN 1 FREQUENCY GENERATOR");
	}
	ArrayList<SCSimpleParam> findAllSweepParams() {
		ArrayList<SCSimpleParam> tmp = GBL.theCircuitMenu.findSweepParams();
		return tmp;
	}
	public boolean doInsert (Point locationOnScreen, Object obj) {
		if (!(obj instanceof SCSweepParam)) return false;
		SCSweepParam sweeper = (SCSweepParam) obj;
		// Exclusivity is applied before reordering, so the inserted parameter ends up as the only
		// active frequency source.
		if (sweeper.getActiveFlag()) setExclusive(sweeper);
		ArrayList<SCSimpleParam> params = findAllSweepParams();
		for (SCSimpleParam param : params) {	// this is the list from the circuit editor
			if (param.sweepParam != sweeper) continue;  // looking for our param
			remove(sweeper);
			add(sweeper);	// to make it appear on top
			// Removing first makes a reinsert move the row instead of adding a duplicate. The
			// index is then clamped: -1 becomes 0, and 5 with 3 displayed becomes 3.
			if (displayed.indexOf(param) >= 0) displayed.remove(param);
			if (floatingInsertIndex < 0) floatingInsertIndex = 0;
			if (floatingInsertIndex > displayed.size()) {
				floatingInsertIndex = displayed.size();
			}
			displayed.add(floatingInsertIndex, param);
			param.sweepParam.setListed(true);;
			param.sweepParam.setListed(true);;
			break;
		}
		// Layout and a chart update run, and true is returned, even when the parameter is not
		// found among the circuit's sweep params.
		layOut();
		ScreenImage.layOut();
		GBL.updateChart("ScatterGun insert");
		return true;
	}
	/**
	 * Finds the first row whose name label contains the point; with remove set, it takes the row
	 * out of the list and the panel, marks it unlisted and remembers it in sweeperLastSelected.
	 */
	public SCSimpleParam findSelected(Point locationOnScreen, boolean remove) {
		if (!isVisible()) return null;
		SCSimpleParam rval = null;
		sweeperLastSelected = null;
		for (SCSimpleParam param : displayed) {
			SmithLabel lbl = param.sweepParam.getNameLabel();
			if (lbl.isInside(lbl, locationOnScreen)) {
				rval = param;
				break;
			}
		}
		if (!remove) return rval;
		if (rval != null) {
			displayed.remove(rval);
			remove(rval.sweepParam);
			rval.sweepParam.setListed(false);
			sweeperLastSelected = rval.sweepParam;
		}
		return rval;
	}

	/**
	 * Converts window coordinates to screen coordinates, which requires the panel to be showing. A
	 * window point of (100,50), with the panel at (10,20) and on screen at (210,320), gives
	 * (300,350).
	 */
	public void setFloatingLocation(SCSweepParam swpr, Point locationInWindow) {
		if (swpr != null) {
			swpr.setLocationAsFloater(locationInWindow);
			Point me = this.getLocation();
			Point los = this.getLocationOnScreen();
			floatingPositionOnScreen 
				= new Point(locationInWindow.x - me.x + los.x, locationInWindow.y - me.y + los.y);

		} else {
			floatingPositionOnScreen = new Point(-1,-1);
		}
		layOut();
	}
	/**
	 * First appends listed parameters that are not yet shown, then drops displayed ones that are
	 * absent from params; a shown parameter that is in params stays even if it is unlisted.
	 */
	public void setSweepParams (ArrayList<SCSimpleParam> params) {
		for (SCSimpleParam param : params) {
			if (param.sweepParam.getListed()) {
				if (displayed.indexOf(param) < 0) { 
					displayed.add(param);
					this.add(param.sweepParam);
				}
			}
		}
		ArrayList<SCSimpleParam> tmpDisplayed = new ArrayList<SCSimpleParam>(displayed);
		for (SCSimpleParam param : tmpDisplayed) {
			if (params.indexOf(param) < 0) {
				displayed.remove(param);
				if (param != null) this.remove(param.sweepParam);
			}
		}
				
		layOut();
	}
	public boolean isFrequencySweep() { // answers the question that its title asks
		String units = getPrimeUnits();
		return "MHz".equalsIgnoreCase(units);
	}
	/**
	 * Returns the live shared list, so callers that change it change the display order.
	 */
	public ArrayList<SCSimpleParam> getDisplayedSweepParams() {
		return displayed;
	}
	/**
	 * Also resets primeSweepParam: null when nothing is active, otherwise the first active
	 * parameter in row order.
	 */
	public ArrayList<SCSimpleParam> getActiveSweepParams() {
		synchronized (displayed) {
			ArrayList<SCSimpleParam> rval = new ArrayList<SCSimpleParam>();
			
			// ++ iterate over a copy of the displayed list
			for (SCSimpleParam param : new ArrayList<SCSimpleParam>(displayed)) {
				if (param.sweepParam.getActiveFlag()) rval.add(param);		// make a list of active
			}
			primeSweepParam = null;
			if (rval.size() == 0) return rval;
			primeSweepParam = rval.get(0);
			verifyOnlyOneFrequencyGenerator(rval);
			return rval;
		}
	}
	public String getPrimeParamName() {
		String name = getPrimeSweepName();
		// The generator's frequency parameter name and any file sweep both map to "MHz".
		if (name.equals("G.MHz")) return "MHz";
		if (primeSweepParam != null) {
			if (primeSweepParam.sweepParam instanceof SCFileSweepParam) return "MHz";
		}
		return name;
	}
	/**
	 * No prime parameter or a file sweep gives the generator's frequency array; a multi-param
	 * gives its own array; any other parameter gives a one-element array of its value; a null
	 * sweepParam gives a single zero.
	 */
	public Complex[] getPrimeOperatingValues() {
		if (primeSweepParam == null) return GBL.theGenerator.getFrequencyArray();
		if (primeSweepParam.sweepParam != null) {
			if (primeSweepParam.sweepParam instanceof SCFileSweepParam) { 
				return GBL.theGenerator.getFrequencyArray();
			}
			if (primeSweepParam instanceof SCMultiParam) {
				return ((SCMultiParam) primeSweepParam).getComplexArray();
			}
			Complex[] rval = new Complex[1];
			rval[0] = primeSweepParam.ascomplex(0.0);
			return rval;
		}
		Complex[] rval = {Complex.ZERO};
		return rval;
	}
	public double[] getPrimeOperatingDoubles() {
        // Same values as getPrimeOperatingValues, keeping only the real parts.
        Complex[] vals = getPrimeOperatingValues();
		double[] rval = new double[vals.length];
		for (int i = 0; i < rval.length; i++) rval[i] = vals[i].real();
		return rval;
	}
}
