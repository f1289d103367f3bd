/*
 * Draws chart markers: Swing overlays that each show a column of parameter rows, or a small
 * notepad when toggled, with an arrow from a target point on the chart to that box. A static list
 * holds every marker, and adding, removing, editing a row or restarting the dirty timer all lead
 * to oldUpdateMarkers. That pass lets the chart control update each marker, re-evaluates circuit
 * paths, then swaps box positions between same-size markers when that shortens the summed arrow
 * lengths. findPlacementNear picks a box position by walking outward in square rings from
 * PlaceGenerator until imagePlacementOK finds a spot clear of targets, other boxes and the chart's
 * mine field. What a marker reports depends on its AttachedTo record, which toString writes out
 * and fromXMLLike reads back; findComponentValue briefly pushes the marker's values into the
 * circuit to read R, X, SWR or power.
 */
package jalnobex;

import components.ComponentBase;

import interfaces.Holder;

import interp.Dictionary;
import interp.EvalPhase;
import interp.Token;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import parameters.FormatDialog;
import parameters.SCParamCallBack;

import params.ParamType;
import params.SCParamList;
import params.SCSimpleParam;

import evbeBex.EvbeBexEnv;
import evbeBex.EvbeBexItem;

import evsaZa.LowPass;

import storage.Memory;
import storage.Storage;

import misaNex.VI;

import utilities.MineField;
import utilities.MyExecuteLater;
import utilities.S;
import utilities.Strokes;
import utilities.TBLR;
import utilities.TinyNotepad;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XY;

//******************************************
//* Marker
//******************************************
public class Marker  extends JComponent implements Holder {
	
	Holder holder = null;
	public Holder getHolder() { return holder; }
	public void setHolder(Holder h) { holder = h; }
	
	/**
	 * Picks which child is shown: false shows the parameter list image, true the notepad;
	 * flipStyle keeps the two visibilities opposite and setCenterOfMassAndBounds branches on this
	 * flag.
	 */
	boolean displayNotes = false;
	TinyNotepad tinyNotepad;

	/**
	 * Reassigned in the constructor; holds the attachment label row (only when attached) followed
	 * by one row per value/name pair.
	 */
	SCParamList paramList = new SCParamList(null);
	Font workingFont = PreferencesMenu.getDialogFont();
	/**
	 * Font height from these metrics sets the box size, the arrowhead size and the step between
	 * placement candidates.
	 */
	FontMetrics fontMetrics = getFontMetrics(workingFont);
	
	/**
	 * Pre-incremented per construction, so the first marker gets uniqueNumber 1; that number only
	 * appears in warning text.
	 */
	static int uniqueSeed = 0;
	int uniqueNumber ;
	
	/**
	 * Box width in font heights before scaling by the marker size factor.
	 */
	int numDigits = 6;
	/**
	 * Point the arrow touches, in this component's coordinates; markers are kept the size of their
	 * parent, so these are chart coordinates.
	 */
	XY target = new XY(0,0);
	TBLR targetBoundsOnScreen = new TBLR(0,0,0,0);
	/**
	 * Anchor of the box: the parameter list is placed at image minus (width/2, height), so image
	 * is the bottom centre of the box.
	 */
	XY image = new XY(10,0);	
	/**
	 * Screen rectangles compared in imagePlacementOK; both are only refreshed while the relevant
	 * child is showing.
	 */
	TBLR imageBoundsOnScreen = new TBLR(0,0,0,0);
	int width, height;
	/**
	 * Time in ms when an EvbeBex attachment was last found; removeOrphanedEvbeBexMarkers drops the
	 * marker two minutes after that.
	 */
	long lastSeen = 0;
	
	
	static int unique = 0;
	
	/**
	 * Null for a free marker; when set, setParams adds a label row and toString writes an
	 * attachment tag.
	 */
	public AttachedTo attached;
	public Dictionary dict;


	
	/**
	 * Names what a marker reports on; name is a sweeper label, file name or fixed chart name, hook
	 * is an optional saved string, and ensured lists row names that ensureParams adds when absent.
	 */
	static class AttachedTo {
		ArrayList<String> ensured = new ArrayList<>();
		String name = "";
		String type = "unknown";
		String hook = null;
		public AttachedTo(String n, String t) { name=n ; type = t; }
		public void ensure(String ...vn) {
			for (int i=0 ; i<vn.length ; i+=1) { ensured.add(vn[i]); }
		}
	}
	/**
	 * Each subclass only fixes the type string; toString, setVisibility and isInPlotList branch on
	 * the subclass with instanceof, while getDictionary exposes the type string.
	 */
	static class AttachedToCircle 		extends AttachedTo { public AttachedToCircle(String n)  { super(n, "circle");  } }
	static class AttachedToWave   		extends AttachedTo { public AttachedToWave  (String n)  { super(n, "Wave");  } }
	static class AttachedToImport   	extends AttachedTo { public AttachedToImport(String n)  { super(n, "import");  } }
	static class AttachedToComponentZ 	extends AttachedTo { public AttachedToComponentZ(String n)   { super(n, "componentZ");   } } 
	static class AttachedToComponentPwr extends AttachedTo { public AttachedToComponentPwr(String n)   { super(n, "componentPwr");   } }
	static class AttachedToComponentPath extends AttachedTo { public AttachedToComponentPath(String n)   { super(n, "componentPath");   } }
	static class AttachedToEvbeBexItem extends AttachedTo { public AttachedToEvbeBexItem(String n)   { super(n, "evbeBexItem");   } }
	static class AttachedToXfer 		extends AttachedTo { public AttachedToXfer(String n)   { super(n, "transfer");   } }
	static class AttachedToReflection 	extends AttachedTo { public AttachedToReflection(String n)   { super(n, "reflection");   } }
	static class AttachedToSmithChart extends AttachedTo { public AttachedToSmithChart()  { super("_Smith_", "SmithChart");  } }
	static class AttachedToSquareChart extends AttachedTo { public AttachedToSquareChart()  { super("_Square_", "SquareChart");  } }
	
	
	/**
	 * setMarkersDirty restarts this LowPass; its callback runs cleanMarkers and so a full
	 * oldUpdateMarkers pass over all markers.
	 */
	static LowPass dirtyMarkers = new LowPass(250,e -> cleanMarkers() );
	public static void setMarkersDirty(String who) { 
		dirtyMarkers.restart();
	}
	static void cleanMarkers() {
		oldUpdateMarkers("cleanupRoutine");
	}
	/**
	 * Toggles between notes and parameter list, makes exactly one of them visible and returns the
	 * new state; switching to notes also sets doResizeNotes.
	 */
	public boolean flipStyle() {
		displayNotes = !displayNotes;
		if (displayNotes) { doResizeNotes = true; }
		tinyNotepad.setVisible(displayNotes);
		paramList.getPrimaryImage().setVisible(! displayNotes);
		return displayNotes;
	}



	//constructor
	public Marker() {
		// Builds a free marker with one row, value "1" named after the prime units. initNotes runs
		// last, which works because displayNotes is still false, so every place() during setParams
		// uses the parameter list and never touches the notepad.
		uniqueNumber = ++uniqueSeed ;
		lastSeen = new Date().getTime();
		paramList = new SCParamList(null);
		add(paramList.getPrimaryImage());
		paramList.getPrimaryImage().setLayoutGrid(new Dimension(1,1));
		ArrayList<String[]> vnPairs = new ArrayList<String[]>();
		String prime = GBL.theScatterGun.getPrimeUnits();
		vnPairs.add(new String[] {"1",prime });
		setParams(vnPairs);
		// localSetSize calls place(), so the arrow endpoints are computed even before the marker
		// is parented.
		localSetSize(100,20); // cause place() to do something
		initNotes();
	}
	/**
	 * Reads a row by name and converts engineering notation; a missing row yields 0.0.
	 */
	public double getParameterValue(String name) {
		String val = paramList.getParamValue(name);
		if (val != null) {
			return SCMath.engToDouble(val);
		}
		return 0.0;
	}
	public void place(XY where) { // forcibly move the marker to where
		image = where;
		place();
	}
	/**
	 * Sizes the list from font height, digits and row count. Example: font height 15, 3 rows,
	 * factor 1.0 gives 90 by 45, top-left at image minus (45,45), so the bottom edge sits on
	 * image. The centre of mass x is scaled by the list's ratio, and screen bounds are inflated by
	 * 2 px for overlap tests.
	 */
	void setCenterOfMassAndBoundsOfParamList() {
		int width = fontMetrics.getHeight() * numDigits;
		int height = fontMetrics.getHeight() * paramList.params.size();
		double scale = PreferencesMenu.getMarkerSizeFactor();
		width = (int) (width * scale);
		height = (int) (height * scale);
		Dimension sz = new Dimension(width,height);
		paramList.getPrimaryImage().setSize(sz);
		Point loc = new Point(image.minus(width/2,height));
		paramList.getPrimaryImage().setLocation(loc);
		centerOfMass = 	new XY(width/2*paramList.getRatio(), height/2)			.plus(paramList.getPrimaryImage().getLocation());
		if (paramList.getPrimaryImage().isShowing()) { // otherwise, stay with last know bounds
			imageBoundsOnScreen = new TBLR(paramList.getPrimaryImage().getLocationOnScreen(),paramList.getPrimaryImage().getSize()).inflate(2);
		}
	}	
	void setCenterOfMassAndBounds() {
		if (displayNotes) {
			setCenterOfMassAndBoundsOfNotes();
		} else {
			setCenterOfMassAndBoundsOfParamList();
		}
	}
	/**
	 * Same anchoring as the parameter list, except that a location fixed by dragging the notepad
	 * overrides image; the centre of mass is the plain middle of the notepad.
	 */
	void setCenterOfMassAndBoundsOfNotes() {
		int width = tinyNotepad.getWidth();
		int height = tinyNotepad.getHeight();
		Point loc = new Point(image.minus(width/2,height));
		if (tinyNotepad.hasFixedLocation() ) {
			loc = tinyNotepad.getFixedLocation();
			GBL.paintThis(this);;
		}
		
		tinyNotepad.setLocation(loc);
		centerOfMass = 	new XY(width/2, height/2)			.plus(tinyNotepad.getLocation());
		if (tinyNotepad.isShowing()) { // otherwise, stay with last know bounds
			imageBoundsOnScreen = new TBLR(tinyNotepad.getLocationOnScreen(),tinyNotepad.getSize()).inflate(2);
		}
	}
	/**
	 * Centres the notepad on image instead of above it, scales its font by the marker size factor,
	 * clamps its corner 10 px inside the chart area and inflates its screen bounds by 10.
	 */
	void oldsetCenterOfMassAndBoundsOfNotes() {
		tinyNotepad.setAuxFontScale(PreferencesMenu.getMarkerSizeFactor());	
		int width = tinyNotepad.getWidth();
		int height = tinyNotepad.getHeight();
		Point at = new Point(image.minus(width/2, height/2));

		if (tinyNotepad.hasFixedLocation() ) {
		
			at = tinyNotepad.getFixedLocation();
		
			GBL.paintThis(this);;
		}
		
		// The whole chart control bounds apply when the round chart shows, the square chart canvas
		// bounds otherwise.
		Rectangle  rect = new Rectangle(new Point(0,0), GBL.theChartControl.getSize());
		if (! ChartControl.showingRound()) {
			rect = GBL.theSquareChart.theCanvas.getBounds();
		}
		// Example: area 0,0 400x300 and at.x -20 becomes 10; at.x 395 becomes 390; y is clamped to
		// 10..290 the same way.
		at.x = Math.max(at.x, rect.x+10 );
		at.x = Math.min(at.x,rect.x+rect.width-10);
		at.y = Math.max(at.y, rect.y+10 );
		at.y = Math.min(at.y,rect.y+rect.height-10);
		S.p("at:",rect,at,getParent());
		tinyNotepad.setLocation(at);

		
		centerOfMass = 	new XY(width/2, height/2)			.plus(tinyNotepad.getLocation());
		if (tinyNotepad.isShowing()) {
			imageBoundsOnScreen = new TBLR(tinyNotepad.getLocationOnScreen(),tinyNotepad.getSize()).inflate(10);
		}
	}
	/**
	 * Lets a notepad be grabbed by its top-left corner: the first showing marker in notes mode
	 * whose notepad origin is within 5 screen px of the point yields a drag proxy; otherwise null.
	 */
	public static JComponent findSelectableCorner(XY locationOnScreen) {
		for (Marker s : markers) {
			if (s.isShowing() && s.displayNotes) {
				XY los = new XY(s.tinyNotepad.getLocationOnScreen());
				if (los.distanceTo(locationOnScreen)<5) {
					return s.makeProxySprite();
				}
			}
		}
		return null;
	}
	/**
	 * The proxy repaints and updates the chart after release, and on a drop stores the holder
	 * position as the notepad's fixed location, which setCenterOfMassAndBoundsOfNotes then uses
	 * instead of image.
	 */
	ProxySprite makeProxySprite() {
		ProxySprite rval = new ProxySprite(this,10) {
			@Override
			public void released() {
				MyExecuteLater.later("Marker_SpriteReleased", ()->{
					GBL.paintThis(GBL.theFrame);
					GBL.updateChart("marker release");
				});
			}
			@Override
			public void floatToInsideHolder(XY locationInHolder) {
				tinyNotepad.setFixedLocation(locationInHolder);
				GBL.paintThis(GBL.theChartControl);
			}
		};
		return rval;
	}

	/**
	 * Recomputes bounds, then the arrowhead barbs: (h/2, plus and minus h/5) turned to the
	 * direction from target to centre of mass and moved onto target. Example: h 15 gives (7,3) and
	 * (7,-3); with the box straight to the right the barbs end at target plus those offsets.
	 */
	public void place() {
		setCenterOfMassAndBounds();
		int h = fontMetrics.getHeight();
		arrowEP1 = new XY(h / 2, h / 5);
		arrowEP2 = new XY(h / 2, -h / 5);
		int deltaY = centerOfMass.y - target.y ;
		int deltaX = centerOfMass.x - target.x ;
		double angle = Math.atan2(deltaY,deltaX);
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		arrowEP1 = arrowEP1.rotated(cos,sin).plus(target);
		arrowEP2 = arrowEP2.rotated(cos,sin).plus(target);
	}
	
	
	/**
	 * Any edit of any row re-runs the full update for all markers, not only this one.
	 */
	SCParamCallBack paramCB = new SCParamCallBack(){
		public Object cb(SCSimpleParam param) {
			oldUpdateMarkers("marker paramCB");
			return null;
		}
	};
	/**
	 * Every parameter counts as mutable here, so changedParams passes false to setJustReport and
	 * setParams skips its call.
	 */
	public static boolean isMutable(SCSimpleParam p) {
		boolean mutable = true;
		return mutable;
	}
	/**
	 * The layout grid gets one column and one cell per row; place() and the repaint follow because
	 * the box height depends on the row count.
	 */
	public void changedParams() {
		int sz = paramList.params.size();
		paramList.getPrimaryImage().setLayoutGrid(new Dimension(1,sz));
		for (SCSimpleParam p : paramList.params) {
			p.setJustReport( attached != null && ! isMutable(p));
		}
		place();
		GBL.paintThis(this);;
	}
	/**
	 * Every attach method below replaces attached before setParams, so the label row and
	 * ensureParams see the new attachment; a fresh AttachedTo has an empty ensured list, so no
	 * rows are added for it.
	 */
	public void attachToComponentZ(ComponentBase  cb, ArrayList<String[]> vnPairs) {
		attached = new AttachedToComponentZ(cb.getSweeperLabel());
		setParams(vnPairs);
	}
	public void attachToReflection(ComponentBase  cb, ArrayList<String[]> vnPairs) {
		attached = new AttachedToReflection(cb.getSweeperLabel());
		setParams(vnPairs);
	}
	public void attachToXfer(ComponentBase  cb, ArrayList<String[]> vnPairs) {
		attached = new AttachedToXfer(cb.getSweeperLabel());
		setParams(vnPairs);
	}
	
	public void attachToSmithChart(ArrayList<String[]> vnPairs) {
		attached = new AttachedToSmithChart();
		setParams(vnPairs);
	}
	public void attachToSquareChart(ArrayList<String[]> vnPairs) {
		attached = new AttachedToSquareChart();
		setParams(vnPairs);
	}
	public void attachToWave(ComponentBase  cb, ArrayList<String[]> vnPairs) {
		attached = new AttachedToWave(cb.getSweeperLabel());
		setParams(vnPairs);
	}
	public void attachToComponentPwr(ComponentBase  cb, ArrayList<String[]> vnPairs) {
		attached = new AttachedToComponentPwr(cb.getSweeperLabel());
		setParams(vnPairs);
	}
	public void attachToComponentPath(ComponentBase  cb, int which, ArrayList<String[]> vnPairs) {
		attached = new AttachedToComponentPath(cb.getSweeperLabel());
		setParams(vnPairs);
	}	
	public void attachToCircle(EvbeBexItem pli, ArrayList<String[]> vnPairs) {
		attached = new AttachedToCircle(pli.getSweeperLabel());
		setParams(vnPairs);
	}	
	public void attachToEvbeBexItem(ComponentBase cb, ArrayList<String[]> vnPairs) {
		// The cast fails for any ComponentBase that is not an EvbeBexItem.
		EvbeBexItem pli = (EvbeBexItem) cb;
		attached = new AttachedToEvbeBexItem(pli.getSweeperLabel());
		setParams(vnPairs);
	}	
	public void attachToImport(ChartImports.Import imp, ArrayList<String[]> vnPairs) {
		attached = new AttachedToImport(imp.fileName);
		setParams(vnPairs);
	}
	/**
	 * Uses localSetSize, so place() reruns after a resize; hidden or unparented markers keep their
	 * size.
	 */
	private void ensureSize() { // markers are always the size of their parent
		if (isVisible()) {
			if (getParent() != null) {
				if (!getSize().equals(getParent().getSize())) {
					localSetSize(getParent().getWidth(), getParent().getHeight());
				}
			}
		}
	}
	/**
	 * Format dialogs keyed by row label, kept across setParams so a rebuilt row with the same
	 * label gets its old format back.
	 */
	HashMap<String,FormatDialog> formats = new HashMap<>();
	Graphics2D g2;
	/**
	 * Records each row's format dialog under its label, and forgets the entry when the row has
	 * none.
	 */
	void recordFormats(ArrayList<SCSimpleParam> params) {
		for (SCSimpleParam p : params) {
			String name = p.getLabelText();
			FormatDialog fd = p.getFormatDialog();
			if (fd != null) {
				formats.put(name, fd);
			} else {
				if (formats.get(name) != null) { formats.remove(name); }
			}
		}
	}
	/**
	 * Pairs are [value, name]. Returns a copy with a "?" value appended for each ensured name not
	 * already used. Example: ensured R and X with pairs [["50","R"]] gives [["50","R"],["?","X"]];
	 * without an attachment the input list itself is returned.
	 */
	public ArrayList<String[]> ensureParams(ArrayList<String[]> vnPairs, AttachedTo attached) {
		if (attached == null) { return vnPairs; }
		if (attached.ensured == null) { return vnPairs; }
		ArrayList<String[]> rval = new ArrayList<String[]>(vnPairs);
		loop:
		for (int i=0 ; i<attached.ensured.size() ; i+=1) {
			String name = attached.ensured.get(i);
			for (int j=0 ; j<vnPairs.size() ; j+=1) {
				if (name.equals(rval.get(j)[1])) {
					continue loop;
				}
			}
			rval.add(new String[]{"?",name});
		}
		
		return rval;
	}

	public void setParams(ArrayList<String[]> vnPairs) {
		vnPairs= ensureParams(vnPairs,attached);
		if (vnPairs.size()==0) {
			S.p("vnpairs:"+vnPairs.size());
		}
		// Old rows are removed first and their formats recorded so the loop at the end can reapply
		// them.
		ArrayList<SCSimpleParam> oldParams = paramList.removeAllParams();
		recordFormats(oldParams);
		if (attached != null ) {
			String name = attached.name;
			if (attached instanceof AttachedToImport) {
				// For imports only the part after the last file separator is shown, then
				// hideDigits is applied to every label.
				int i = name.lastIndexOf(FileStuff.fileSeparator);
				if (i>=0) { name = name.substring(i+1); }
			}
			name = ComponentBase.hideDigits( name);
			// A label row that accepts any text, does nothing on execute or tune and has no
			// references; ratio 0 gives it no value column.
			SCSimpleParam label = new SCSimpleParam(this,name,name,paramCB ) {
				@Override public boolean 	willBeOK(String newText) { return true; }
				@Override public 	ParamType 	getParamType() { return  ParamType.UNKNOWN; }
				@Override public boolean 		execute             (String text) { return true; }
				@Override public boolean 		doTune         (int clicks,double clickScale, double controlScale) { return true; }
				@Override public void 		    addReference        (Token t) {  }
				@Override public ArrayList<Token>  getReferences(  ) { return new ArrayList<Token>(); }
			};
			label.setRatio(0);
			paramList.addParam(label);
		}
		for (String vnPair[] : vnPairs) {
			String nm   = vnPair[1];
			String val = vnPair[0];
			// The regex is a literal dot then MHz, so only the exact name ".MHz" is renamed to
			// "MHz".
			if (nm.matches("\\.MHz")) {nm = "MHz";}
			SCSimpleParam p = paramList.addParam(val,nm,paramCB);
			// LAZY update mode and ratio 0.5 split each value row evenly between label and value.
			p.setChartUpdateMode(SCSimpleParam.ChartUpdateMode.LAZY);
			p.setRatio(.5);
			if (! isMutable(p)) { p.setJustReport( attached != null ) ; }
		}
		for (SCSimpleParam p : paramList.params) {
			String name = p.getLabelText();
			FormatDialog fd = formats.get(name);
			if (fd != null) {
				p.setFormatDialog(fd);
			}
		}

		// changedParams sets the grid, places the box and repaints.
		changedParams();
	}
	
	
	//**** component connections
	XY centerOfMass = new XY(0,0);
	XY arrowEP1 = new XY(0,0);
	XY arrowEP2 = new XY(0,0);

	
	
	/**
	 * Markers missing from the static list paint their own arrow; only the first visible listed
	 * marker paints the arrows of all visible listed markers, using its own Graphics, so the rest
	 * draw nothing here.
	 */
	@Override
	public void paintComponent(Graphics g) {
		boolean sawSelf = false;
		Marker firstSeen = null;
		for (Marker m : markers) {
			sawSelf |= m == this;
			if (m.isVisible() && firstSeen == null) { firstSeen = m; }
		}
		if (! sawSelf) {
			doPainting(g);
		}
		if (firstSeen != this) { return; } // only the first visible marker paints the arrows of all markers
		for (Marker m : markers) { if (m.isVisible()) {  m.doPainting(g); } }

	}
	public void doPainting(Graphics g) {
		// A box centred exactly on its target needs no arrow.
		if (target.equals(centerOfMass)) {return;}
		g2= (Graphics2D)g;
		g2.setStroke(Strokes.basic(2));
		g2.setColor(Color.black);
		if (displayNotes) {
			// In notes mode the arrow takes the notepad's border colour; the stroke is reset to 1
			// afterwards.
			g2.setColor(tinyNotepad.getBorderColor());
		}
		g2.drawLine(target.x, target.y, centerOfMass.x, centerOfMass.y);
		g2.drawLine(target.x, target.y, arrowEP1.x, arrowEP1.y);
		g2.drawLine(target.x, target.y, arrowEP2.x, arrowEP2.y);

		
		g2.setStroke(Strokes.basic(1));
	}
	
	//********
	class PlaceGenerator {
		public int x, y;
		int octant = 0;
		int offset = 0;
		int radius = 1;
		int max = 40; // guard against spinning forever
		public boolean hasMore() {
			if (radius > max) {
				return false;
			}
			
			switch (octant) {
			case 0: x = +offset; y = +radius; break;
			case 1: x = -offset; y = +radius; break;
			case 2: x = +offset; y = -radius; break;
			case 3: x = -offset; y = -radius; break;
			case 4: x = -radius; y = +offset; break;
			case 5: x = -radius; y = -offset; break;
			case 6: x = +radius; y = +offset; break;
			case 7: x = +radius; y = -offset; break;
			}
			// Offset 0 advances the octant twice, skipping the duplicate of x = 0 or y = 0.
			if (offset == 0) octant++;
			octant = (octant+1)%8;
			if (x == -radius && y == -radius) {
				octant = 0;
			}
			if (octant == 0) {
				offset++;
				// After offset passes radius the next ring starts at offset 0.
				if (offset > radius) {
					offset = 0;
					radius++;
				}
			}
			return true;
		}
	}
	int count = 0;
	/**
	 * The h argument is not read; the target goes straight to findPlacementNear.
	 */
	public void setTarget(XY at, int h) {
		if (getParent() != ChartControl.markerLayer) {  System.out.println("Fixed with wrong parent"); }
		findPlacementNear(at);
	}
	/**
	 * Converts a screen point to local coordinates: loc plus (newLOS minus los). Example: marker
	 * at (0,0) showing at screen (100,50) and newLOS (130,80) gives (30,30).
	 */
	public void setFloatingLocation(XY newLOS, int fh) {
		if (! isShowing()) { return; }
		if (getParent() == GBL.theChartControl) {  System.out.println("Floating with wrong parent"); }
		ensureSize();
		
		XY loc = new XY(getLocation());
		XY los = new XY(getLocationOnScreen());
		loc = loc.plus(newLOS.minus(los));
		
		findPlacementNear(loc);
		GBL.paintThis(this);
	}
	// if "at" is off the screen, we need to clip it to the screen along the line to its center
	XY clipAt(XY at) {
		// Projects an outside point onto the edge along the line from the centre. Example:
		// 400x300, centre (200,150): (600,150) gives (400,150); (200,500) gives (200,299);
		// (-200,50) has slope 0.25, so y = 150 - 50 = 100, giving (0,100).
		Rectangle bounds = this.getBounds();
		if (bounds.contains(at)) { return at; }
		XY center = new XY(bounds.width/2, bounds.height/2);
		if (at.x==center.x) {
			if (at.y>center.y) {
				return new XY(center.x, bounds.height-1);
			} else {
				return new XY(center.x, 0);
			}
		} else {
			double windowSlope = bounds.height/ (double) bounds.width;
			double atSlope = ((double)(at.y-center.y)) / (at.x-center.x);
			// A flatter line than the diagonal leaves through a side edge, a steeper one through
			// the top or bottom.
			if (Math.abs(windowSlope)>Math.abs(atSlope)) {
				// clipped to left or right of circle
				int deltaY = - (int) (atSlope*center.x);
				if (at.x < center.x) {
					// to the left of center x
					return new XY(0, center.y + deltaY);
				}  else {
					// to the right of center x
					return new XY(center.x*2, center.y - deltaY);
				}
			} else {	
				// clipped above or below center	
				int deltaX = (int) (center.y / atSlope);
				if (at.y<center.y) {
					return new XY(center.x-deltaX, 0);
				} else {
					return new XY(center.x+deltaX,2*center.y);
				}
			}
		}
	}
	
	/**
	 * When this feature is on, clipAt is skipped, so an off-chart target goes unclipped and the
	 * far-outside branch of findPlacementNear applies.
	 */
	static Feature hideOffScreenMarkers = PreferencesMenu.addFeature("HideOffScreenMarkers");
	int counter = 0;
	
	/**
	 * Puts the target at at and searches for a box spot. A target outside the chart bounds
	 * inflated by half their width gets its box right on the target with no search. Otherwise pass
	 * 0 tries (0,0) and then every PlaceGenerator offset, and pass 1 repeats ignoring the mine
	 * field. The first acceptable spot wins; if none is found the box stays at the last candidate,
	 * (-40,-40) font heights away.
	 */
	private void findPlacementNear(XY at) {
		if (! isShowing()) {return;}
		int fontHeight = fontMetrics.getHeight();
		if (! hideOffScreenMarkers.has()) {
			at = clipAt(at);
		}
		
		target = at;
		image = target;
		setCenterOfMassAndBounds();
		
		TBLR within = GBL.theChartControl.getMarkerBoundsOnScreen();
		TBLR biggerBox = within.inflate(within.getWidth()/2.);
		// The target counts as a point inflated by a third of the font height, e.g. 5 px for
		// height 15.
		targetBoundsOnScreen = new TBLR(at.plus(getLocationOnScreen())).inflate(fontHeight/3);
		if (! biggerBox.contains(targetBoundsOnScreen)) {
			image = target;
			setCenterOfMassAndBounds();
			place();
			GBL.paintThis(this);;
			return;
		}
		for (int pass = 0 ; pass<2 ; pass+=1) {
			PlaceGenerator	pg = new PlaceGenerator();
			do {
				image = target.plus(pg.x*fontHeight, pg.y*fontHeight);
	
					place(); 
				
				String bad = imagePlacementOK(within,pass==1);
				if (bad == null) return;
			} while (pg.hasMore());
		}
	}

	/**
	 * Returns null when the spot is usable, else a reason. Checks in order: covering its own
	 * target, leaving the chart bounds, hitting the mine field (skipped when harder), then
	 * covering another showing marker's target or box.
	 */
	private String imagePlacementOK(TBLR within, boolean harder) {
		place();
		if (targetBoundsOnScreen.intersects(imageBoundsOnScreen)) {
			return "Obscures own target";
		}
			if (! within.contains(imageBoundsOnScreen)) {
				return "Outside parent";
			} else {
				MineField mineField = ChartControl.showingRound() ? GBL.theRoundChart.mineField : GBL.theSquareChart.mineField ;
				if (! harder && mineField != null && mineField.mineAtOnScreen(imageBoundsOnScreen)) {
					return "boom!";
				}
			}
			for (Marker other : markers) {
				if (other == this) continue;
				if (! other.isShowing()) continue;
				if (other.targetBoundsOnScreen.intersects(imageBoundsOnScreen)) {
					return "obscures other target";
				}
				if (other.imageBoundsOnScreen.intersects(imageBoundsOnScreen)) {
					return "obscures part of other marker";
				}
			}
		return null;
	}


	//******************************************
	//* Marker management and placement
	//******************************************
	static ArrayList<Marker> markers = new ArrayList<>();
	/**
	 * The static markers list below is shared by all markers; its order decides which marker
	 * paints all arrows and the order of swap checks. addMarker removes any earlier entry first so
	 * a marker is never listed twice, then sizes it to the chart control and updates all markers.
	 */
	public static void addMarker(Marker marker) {
		markers.remove(marker);
		GBL.theChartControl.remove(marker);
		GBL.theChartControl.addMarker(marker);
		marker.localSetSize(GBL.theChartControl.getSize());
		markers.add(marker);
		oldUpdateMarkers("Marker add");
	}
	public static void removeMarker(Marker marker) {
		markers.remove(marker);
		GBL.theChartControl.removeMarker(marker);
		oldUpdateMarkers("Marker remove");
	}
	/**
	 * Does nothing without a chart control. Marks markers not visible, drops orphaned EvbeBex
	 * markers, lets the chart control update each marker and resizes visible ones to their parent,
	 * then re-evaluates paths before swapping positions.
	 */
	public static void oldUpdateMarkers(String who) {
		if (GBL.theChartControl == null) { return; }
		ChartControl.setMarkersVisible(false);
		removeOrphanedEvbeBexMarkers();
		if (markers.size() == 0) { return; }
		for (Marker marker : new ArrayList<Marker>(markers)) {
			GBL.theChartControl.updateMarker(marker);
			if (! marker.isVisible()) continue;
			//make sure that the markers that have been attached to a parent have the same width and height as the parent.
			marker.ensureSize(); 
		}
		
		CircuitMenu.tolerantUpdatePaths(EvalPhase.markerEval,0 );
		// Swaps two same-size markers' image points when that lowers summed target-to-centre
		// distance. Example: targets (0,0) and (100,0) with centres (90,0) and (10,0): 180 as is,
		// 20 switched, so they swap. After 32 swaps the current pass finishes and the loop stops.
		int maxSwaps = 32;
		while(true) {
			boolean better = false;
			for (int i=0 ; i<markers.size() ; i+=1) {
				Marker mi = markers.get(i);
				XY t1 = mi.target;
				XY c1 = mi.centerOfMass;
				for (int j=i ; j<markers.size() ; j+=1) {
					Marker mj = markers.get(j);
					if (mi.getSize().equals(mj.getSize())) {
						XY t2 = mj.target;
						XY c2 = mj.centerOfMass;
						int asIs = (int) (t1.distance(c1) + t2.distance(c2));
						int switched = (int) (t1.distance(c2) + t2.distance(c1));
						if (switched<asIs) {
							XY tmp = mi.image;
							mi.place(mj.image);
							mj.place(tmp);
							better = --maxSwaps > 0;
						}
					}
				}
			}
			if (! better) {
				break;
			} // no netter permutations - we're done
		}
	}	
	//******************************************
	//* Marker Services
	//******************************************
	public static Marker findSelected(Point los) {
		// Picks the marker whose target or box centre lies closest to the screen point, within 10
		// px; the chosen marker is removed from the list before being returned, so the caller must
		// add it back with addMarker to keep it.
		XY closest = new XY(los);
		for (Marker marker : markers) { // could branch and bound with a bounding box test
			if (! marker.isShowing()) {continue;}
			closest.keepClosest(marker.target.plus(marker.getLocationOnScreen()), marker.centerOfMass.plus(marker.getLocationOnScreen()), marker, marker);
		}
		if (closest.closestD < 10) {
			Marker marker = (Marker)closest.getTag();
			removeMarker(marker);
			return marker;
		} else {
			return null;
		}
	}
	@Override
	public void setVisible(boolean foo) {
		super.setVisible(foo);
	}

	/**
	 * Returns true only when visibility actually changed, which setVisibility(lists) uses to
	 * decide on a refresh.
	 */
	public boolean setVisibility(boolean t) {
		if (isVisible() == t) return false;
		setVisible(t);
		return true;
	}
	static String NOTEPADENCAPS = "NOTEPADENCAPS" ;
	/**
	 * Serialises the marker; an empty parameter string yields "", so such a marker is left out of
	 * the save. Written in order: notes flag, hook, attachment tag, notepad, rows.
	 */
	public String toString() {
		String paramString = paramList.toString();
		if (paramString.equals("")) {return "";}
		
		String rval = "\n\t";
		if (displayNotes) {
			rval += XMLLike.encapsulate("displayNotes", "");
		}
		if (attached != null && attached.hook != null) {
			rval += XMLLike.encapsEscaped("hook", attached.hook);
		}
		if (attached instanceof AttachedToCircle) 			{ rval += XMLLike.encapsulate("circle",  attached.name);  }
		if (attached instanceof AttachedToReflection) 			{ rval += XMLLike.encapsulate("reflection",  attached.name);  }
		if (attached instanceof AttachedToXfer) 			{ rval += XMLLike.encapsulate("transfer",  attached.name);  }
		if (attached instanceof AttachedToComponentZ) 		{ rval += XMLLike.encapsulate("componentZ",  attached.name);  }
		if (attached instanceof AttachedToComponentPwr) 	{ rval += XMLLike.encapsulate("componentPwr",attached.name);  }
		if (attached instanceof AttachedToComponentPath) 	{ rval += XMLLike.encapsulate("componentPath",attached.name);  }
		if (attached instanceof AttachedToImport) 	        { rval += XMLLike.encapsEscaped("import",attached.name);  }
		if (attached instanceof AttachedToEvbeBexItem) 	{ rval += XMLLike.encapsEscaped("EvbeBexItem",attached.name);  }
		if (attached instanceof AttachedToSmithChart) 		{ rval += XMLLike.encapsEscaped("SmithChart",""); }
		if (attached instanceof AttachedToSquareChart) 		{ rval += XMLLike.encapsEscaped("SquareChart",""); }
		if (attached instanceof AttachedToWave)        		{ rval += XMLLike.encapsEscaped("Wave",attached.name);  }
		if (tinyNotepad != null) {
			rval += tinyNotepad.toXMLLike(NOTEPADENCAPS);
		}
		rval += paramString;
		rval += "\n\t";
		rval = XMLLike.encapsulate("marker", rval);
		return rval;
	}
	
	boolean doResizeNotes = false;
	/**
	 * Notepad edits update the chart only while the notepad is visible.
	 */
	void notepadListener(ChangeEvent e) {
		if (tinyNotepad.isVisible()) { GBL.updateChart("Marker notepad change"); }
	}
	void initNotes() {
		tinyNotepad = new TinyNotepad(); 
		tinyNotepad.setChangeListener( e -> notepadListener(e) );
		tinyNotepad.setVisible(false);
		add(tinyNotepad);
	}
	public static boolean unimplementedAttach = true;
	/**
	 * Only componentZ works while unimplementedAttach is true, and it adds R and X to the ensured
	 * names; other types return null. attached is set directly, so ensured rows and the label
	 * appear only at the next setParams.
	 */
	public static Marker attachTo(String type, String target) {
		AttachedTo attached = null;
		if (type.equalsIgnoreCase("componentZ")) {
			attached = new AttachedToComponentZ(target);
			attached.ensure("R","X");
		} else {
			if (unimplementedAttach) return null;
			if (type.equalsIgnoreCase("SquareChart")) 	{ attached = new AttachedToSquareChart(); }
			else if (type.equalsIgnoreCase("Wave")) 		{ attached = new AttachedToWave(target); }
			else if (type.equalsIgnoreCase("SmithChart")) 	{ attached = new AttachedToSmithChart(); }
			else if (type.equalsIgnoreCase("componentPwr"))	{ attached = new AttachedToComponentPwr(target);   }
			else if (type.equalsIgnoreCase("componentPath")){ attached = new AttachedToComponentPath(target); }
			else if (type.equalsIgnoreCase("transfer")) 	{ attached = new AttachedToXfer(target);   }
			else if (type.equalsIgnoreCase("circle")) 		{ attached = new AttachedToCircle(target);   }
			else if (type.equalsIgnoreCase("reflection")) 		{ attached = new AttachedToReflection(target);   }
			else if (type.equalsIgnoreCase("EvbeBexItem"))	{ attached = new AttachedToEvbeBexItem(target);   }
			else if (type.equalsIgnoreCase("import")) 		{ attached = new AttachedToImport(target);   }
			else {return null; }
		}
		Marker mkr = new Marker();
		mkr.attached = attached;
		return mkr;
	}
	// read marker, assuming opening <MARKERS> and closing </MARKERS> are already taken
	public boolean fromXMLLike(XMLLike xmlLike) {
		// Takes whatever opening tag comes next, then reads rows and tags until the closing marker
		// tag; a later attachment tag replaces an earlier one. Unknown entities are discarded.
		String foo =  xmlLike.peekName();
		xmlLike.takeTagIf(foo);
		paramList.removeAllParams();

		String hook = null;

		while (xmlLike.continueUntilEnd("marker")) {
			if (paramList.createParamIf(xmlLike, paramCB) != null) {continue;}
			if (xmlLike.takeEntityIf("hook")) 						{  hook = xmlLike.getEscapedTextString();continue;}

			if (xmlLike.takeEntityIf("SquareChart"))				{  attached = new AttachedToSquareChart(); continue;}
			if (xmlLike.takeEntityIf("Wave")) 						{  String name = xmlLike.getEscapedTextString(); attached = new AttachedToWave(name);  continue;}
			if (xmlLike.takeEntityIf("SmithChart"))					{  attached = new AttachedToSmithChart(); continue;}
			if (xmlLike.takeEntityIf("SquareChart"))				{  continue;}
			if (xmlLike.takeEntityIf("componentPwr")) 				{  String sweeperLabel = xmlLike.getEscapedTextString();attached = new AttachedToComponentPwr(sweeperLabel); continue;}
			if (xmlLike.takeEntityIf("componentPath")) 				{  String sweeperLabel = xmlLike.getEscapedTextString(); attached = new AttachedToComponentPath(sweeperLabel); continue;}
			if (xmlLike.takeEntityIf("componentZ"))  				{  String sweeperLabel = xmlLike.getEscapedTextString(); attached = new AttachedToComponentZ(sweeperLabel); continue;}
			if (xmlLike.takeEntityIf("transfer"))  					{  String sweeperLabel = xmlLike.getEscapedTextString(); attached = new AttachedToXfer(sweeperLabel); continue;}
			if (xmlLike.takeEntityIf("circle"))  				{ String sweeperLabel = xmlLike.getEscapedTextString(); attached = new AttachedToCircle(sweeperLabel); continue;}
			if (xmlLike.takeEntityIf("reflection"))  				{ String sweeperLabel = xmlLike.getEscapedTextString(); attached = new AttachedToReflection(sweeperLabel); continue;}
			if (xmlLike.takeEntityIf("EvbeBexItem"))  				{ String name = xmlLike.getEscapedTextString(); attached = new AttachedToEvbeBexItem(name); continue;}
			if (xmlLike.takeEntityIf("import"))  					{ String fileName = xmlLike.getEscapedTextString(); attached = new AttachedToImport(fileName); continue;}
			// Flips rather than sets the style, so this relies on displayNotes starting false.
			if (xmlLike.takeEntityIf("displayNotes")) 				{ doResizeNotes = true; flipStyle(); continue; }
			if (xmlLike.takeTagIf(NOTEPADENCAPS))					{ tinyNotepad.fromXMLLike(xmlLike, NOTEPADENCAPS); continue; }

			xmlLike.discardEntity();
		}
		// The hook is applied after the loop so it holds whichever order the tags come in.
		if (hook != null) {
			attached.hook = hook;
		}		
		// The first row becomes the label row with no value column, as setParams does.
		if (paramList.params.size() > 0) {
			paramList.params.get(0).setRatio(0);
		}
		
		// Each row's text is re-parsed and its numeric display refreshed; changedParams is left to
		// the caller, as restore does.
		for (SCSimpleParam param : paramList.params) {
			Object v = param.asComplex();
			if (v != null) {
				param.update((Complex) v, false);
			}
			param.updateNumericImage();
		}
		return true;
	}
	/**
	 * Matches a word followed by a bracketed index at the start of a label, e.g. "MHz[12]" gives
	 * base MHz and index 12.
	 */
	static Pattern indexPattern = Pattern.compile("(\\w+)\\[(\\d+)\\]");
	public int extractPathIndex() {
		// Reads the index from the last row's label; a label without the bracketed form gives 0.
		SCSimpleParam fParam = paramList.params.get(paramList.params.size()-1);
		String n = fParam.getLabelText();
		Matcher m = indexPattern.matcher(n);
		if (! m.lookingAt()) { return 0; }
		return Integer.valueOf(m.group(2));
	}
	public String extractPathBase(String s ) {
		Matcher m = indexPattern.matcher(s);
		if (! m.lookingAt()) { return s; }
		return m.group(1);
	}
	/**
	 * Concatenates each marker's toString in list order inside a MARKERS tag; restore reads this
	 * back.
	 */
	public static String getSaveString() {
		String rval = "";
		for (Marker marker : markers) {
			rval += marker;
		}
		rval = XMLLike.encapsulate("MARKERS", rval);
		return rval;
	}
	/**
	 * Clears all markers, then reads each marker until the MARKERS end tag; each addMarker
	 * triggers a full update, and one more runs at the end.
	 */
	public static void restore(XMLLike xmlLike) {
		for (Marker marker :  new ArrayList<Marker>(markers)) {
			removeMarker(marker);
		}
		while (xmlLike.continueUntilEnd("MARKERS")) {
			Marker marker = new Marker();
			marker.fromXMLLike(xmlLike);
			addMarker(marker);
			marker.changedParams();
		}
		oldUpdateMarkers("Marker restore");
	}
	public interface ValueOf { Complex v(ComponentBase cb); };
	public interface Access { VI access(ComponentBase cb); };
	
	public VI findImportVI(  ) {
		ChartImports.Import imp = GBL.theImports.findImportByName(attached.name); 
		if ( imp== null) { return null; }
		// A missing MHz row gives frequency 0.0; null comes back when the import, its impedances
		// or a match is missing.
		double freq = getParameterValue("MHz");
		Impedances impedances = imp.impedances ;
		if (impedances == null) { return null; }
		VI vi = imp.impedances.findImpedance(freq, Impedances.Mode.LimitWarn);
		if (vi == null) { return null; }
		return vi;
	}	
	static S myS = new S();

	/**
	 * Returns the first item whose sweeper label equals the name exactly, or null.
	 */
	public static EvbeBexItem findEvbeBexItemByName(String name) {
		for (EvbeBexItem pli : EvbeBexEnv.getEvbeBexItems()) {
			if (pli.getSweeperLabel().equals(name)) {
				return pli;
			}
		}
		return null;
	}
	public ComponentBase  findHostComponent() {
		ComponentBase cb = null ;
		// The circuit is searched first; EvbeBex items only when no circuit component has the
		// label.
		cb = GBL.theCircuitMenu.findComponentByLabel(attached.name);
		if (cb == null) {
			cb = findEvbeBexItemByName(attached.name);
		}
		return cb;
	}
	public VI findComponentValue(Access access) {
		// Copies the marker's row values into the matching circuit parameters, evaluates, reads
		// results, then restores each changed sweep value. MHz and MHz[n] rows map onto G.MHz.
		// Example: a row MHz = 14.2 sets G.MHz to 14.2 for this evaluation only.
		ArrayList<SCSimpleParam> params = new ArrayList<>();	
		for (SCSimpleParam p : paramList.params) {
			
			if (isMutable(p)) {
				String nm = p.getLabelText();
				if (nm.equals("MHz")) { nm = "G.MHz"; }
				if (nm.startsWith("MHz[")) { nm = "G.MHz"; }
				SCSimpleParam found = GBL.theCircuitMenu.findSCParamByName(nm);
				if (found != null && found.sweepParam != null) {
					Double value = p.asDouble();
					// Rows that don't read as a number are skipped before saveVal, so only saved
					// parameters get restored.
					if (value == null) continue;
					params.add(found);
					found.sweepParam.saveVal();
					
					WarningFrame.addWarn("Marker ("+uniqueNumber+") on "+attached.name+" parameter "+nm,value==null," has illegal value");
					if (value != null) {
						found.update(value,false);
					}
				}
			}
		}
		CircuitMenu.tolerantUpdatePaths(EvalPhase.markerEval,0);
		// Default result: operating Z0 over one, used when no host component is found.
		VI rval = new VI(GBL.getOperatingZnaught(),Complex.ONE) ;
		ComponentBase cb = findHostComponent();
		if (cb != null) {
			// Power markers report the component's power as the voltage part and fill the Pwr row.
			if (attached instanceof AttachedToComponentPwr) {
				double pwr = cb.getPowerData();
				rval = new VI(new Complex(pwr,0),Complex.ONE) ;
				assignParamValue("Pwr",pwr);
			} else {
				rval = access.access(cb);
				// A null access result leaves z as NaN, so R, X and SWR show NaN; circle EvbeBex
				// items get no impedance rows.
				Complex z = Complex.NaN;
				if ( rval != null) {
					z = rval.getZ(); 
				}
				if ( ! (cb instanceof EvbeBexItem)   || ! ((EvbeBexItem)cb).isCircle)  {
					assignParamValue("R",   z.real() );
					assignParamValue("X",   z.imag()  );
					assignParamValue("SWR",   SCMath.swr(z).real()  );
				}
			}
		}
		for (SCSimpleParam p : params) {
			p.sweepParam.restoreVal();
		}
		return rval;
	}
	/**
	 * Missing rows are ignored, so R, X, SWR and Pwr only show on markers that have those rows.
	 */
	void assignParamValue(String name, double value) {
		SCSimpleParam found = paramList.findParamByName(name);
		if (found == null) { return; }
		found.update(value,false);
	}
	/** relabels the last parameter and assigns it a value
	 */
	void assignLastParamValue(String name, double value) {
		SCSimpleParam found = paramList.params.get(paramList.params.size() - 1);
		found.setLabelText(name);
		found.update(value,false);
	}
	/**
	 * Needs at least two rows; relabels and sets the row before the last.
	 */
	public void assignNextToLastParamValue(String name, double value) {
		SCSimpleParam found = paramList.params.get(paramList.params.size() - 2);
		found.setLabelText(name);
		found.update(value,false);
	}
	void setZReport(Complex z) {
		assignParamValue("R",   z.real() );
		assignParamValue("X",   z.imag()  );
		assignParamValue("SWR",   SCMath.swr(z).real()  );
	}
	
	/**
	 * Asks each marker's list for a focused row; the first non-null one is returned, as every row
	 * counts as mutable.
	 */
	public static SCSimpleParam seekFocus() {
		SCSimpleParam rval = null;
		for (Marker m : markers) {
			rval = m.paramList.seekFocus();
			if (rval != null && isMutable(rval)) {
				return rval;
			}
		}
		return rval;
	}
	public void getFocus() {
		if (paramList != null) { paramList.getFocus(0); }
	}
	public static void removeAllMarkers () {
		for (Marker marker :  new ArrayList<Marker>(markers)) {
			removeMarker(marker);
		}
	}
	static final ArrayList<ComponentBase> emptyComponentList = new ArrayList<ComponentBase>();
	/**
	 * A null list counts as not containing the name; matching is exact, unlike isInPlotList.
	 */
	public static boolean nameInItems(String name, ArrayList<ComponentBase> items ) {
		if (items == null) { return false; }
		for (ComponentBase cb : items) {
			if (name.equals(cb.getSweeperLabel())) { return true; }
		}
		return false;
	}
	/**
	 * True when there is no scatter gun or it sweeps zero points.
	 */
	static boolean noSweeping () {
		if (GBL.theScatterGun == null) { return true; }
		if (GBL.theScatterGun.getPrimeNumPointsSwept() == 0) {return true; }
		return false;
	}
	public static void setVisibility
		    (ArrayList<ComponentBase> zItems,  ArrayList<ComponentBase> pOnSWR, ArrayList<ComponentBase> pItems, ArrayList<ComponentBase> pOnPWR, ArrayList<ComponentBase> gItems, ArrayList<ComponentBase> pathItems		,ArrayList<ComponentBase> xferItems,		ArrayList<ComponentBase> reflectionItems	, boolean showImports) {
		// Wave markers follow gItems before the sweep check; when nothing is swept the other types
		// keep their current visibility. Circle, Smith and square chart markers are never changed
		// here, and one refresh runs only if something changed.
		boolean changed = false;
		for (Marker marker : markers) {
			boolean listed = false;
			if (marker.attached == null) { continue;}
			String name = marker.attached.name;
			
			
			if (marker.attached instanceof AttachedToWave ) {
				listed = nameInItems(name,gItems);
				changed |= marker.setVisibility(listed);
			}
			if (noSweeping()) { continue; }

			if (marker.attached instanceof AttachedToImport)      { changed |= marker.setVisibility( showImports); }
			if (marker.attached instanceof AttachedToXfer) 		   	{ listed = nameInItems(name, xferItems);				changed |= marker.setVisibility(listed); 				}
			if (marker.attached instanceof AttachedToReflection)    { listed = nameInItems(name, reflectionItems  );       		changed |= marker.setVisibility(listed);                }
			if (marker.attached instanceof AttachedToComponentPwr)	{ listed = nameInItems(name, pItems ) | nameInItems(name, pOnPWR );	changed |= marker.setVisibility(listed);	}
			if (marker.attached instanceof AttachedToComponentPath)	{ listed = nameInItems(name, pathItems  );       				    changed |= marker.setVisibility(listed);				}
			if (marker.attached instanceof AttachedToComponentZ)   	{ listed = nameInItems(name, zItems ) | nameInItems(name, pOnSWR ); changed |= marker.setVisibility(listed);					}
			if (marker.attached instanceof AttachedToEvbeBexItem) 	{ listed = nameInItems(name, gItems  );       		changed |= marker.setVisibility(listed);					}
			
		}
		if (changed) {
			oldUpdateMarkers("marker setting visibility");
		}
	}
	
	/**
	 * Exact name match; each removeMarker already runs an update, and one more runs at the end.
	 */
	public static void removeMarkersAttachedTo(String name) {
		boolean changed = false;
		for (Marker marker : new ArrayList<Marker>(markers)) {
			if (marker.attached == null) { continue;}
			if (! marker.attached.name.equals(name)) { continue; }
			removeMarker(marker);
			changed = true;
		}
		if (changed) {
			oldUpdateMarkers("remove udpate");
		}
	}

	public static void removeOrphanedEvbeBexMarkers() {
		// Markers whose EvbeBex item is missing for over 120*1000 ms are removed; found ones get
		// lastSeen refreshed. The loop uses a copy because removeMarker runs an update that calls
		// this method again.
		long now = new Date().getTime();
		for (Marker marker : new ArrayList<Marker>(markers)) {
			if (! (marker.attached instanceof AttachedToEvbeBexItem)) { continue; }
			EvbeBexItem pli = findEvbeBexItemByName(marker.attached.name);
			if (pli == null) {
				if (now - marker.lastSeen > 120*1000) {
					removeMarker(marker);
				}
			} else {
				marker.lastSeen = now;
			}
		}
	}

	public boolean importIsCrossedOut() {
		if (attached instanceof AttachedToImport) {
			ChartImports.Import imp = GBL.theImports.findImportByName(attached.name);
			if (imp != null && imp.slashedP()) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	/**
	 * Only component, import and EvbeBex kinds can match, case-insensitively; chart attachments,
	 * free markers and a null list give false.
	 */
	public boolean isInPlotList(ArrayList<ComponentBase> items) {
		if (items == null) return false;
		if (
			attached instanceof AttachedToComponentPwr 
			||
			attached instanceof AttachedToComponentPath
			||
			attached instanceof AttachedToComponentZ
			||
			attached instanceof AttachedToXfer
			||
			attached instanceof AttachedToReflection
			||
			attached instanceof AttachedToEvbeBexItem
			||
			attached instanceof AttachedToCircle
			||
			attached instanceof AttachedToImport
		) {
			String name = attached.name;
			for (ComponentBase  item : items) {
				if (name.equalsIgnoreCase(item.getSweeperLabel())) {
					return true;
				}
			}
			return false; 
		} else {
			return false;
		}
	}
	/**
	 * Internal resizing goes through these so place() follows; the setSize overrides below only
	 * log and resize.
	 */
	public void localSetSize(int w,int h) {
		super.setSize(w,h);
		place();
	}
	public void localSetSize(Dimension sz) {
		super.setSize(sz.width,sz.height);
		place();
	}
	public void setSize(int w, int h) {
		System.out.println ("size set externally");
		super.setSize(w,h);
	}
	public void setSize(Dimension d) {
		setSize(d.width,d.height);
	}
	/**
	 * Points MHz[n] rows at sweep frequency n, clamped to the array. Example: MHz[7] with 5
	 * frequencies uses index 4; the row is updated only when its value differs.
	 */
	public void updateMarkerFrequencyParam() {
		for (SCSimpleParam param : paramList.params ) {
			String name = param.getLabelText();
			double value = param.asdouble(Double.NaN);
			if (name.startsWith("MHz[")) {
				String index = name.substring(4,name.length()-1);
				int sel = (int) SCMath.engToDouble(index);
				Complex[] freqs = GBL.theGenerator.getFrequencyArray();
				if (sel<0) {sel = 0;}
				if (sel>freqs.length-1) {sel = freqs.length - 1;} // pin things in the range
				if (value != freqs[sel].real()) {
					param.update(freqs[sel], false);
				}
			}
		}
	}
	/**
	 * True when any Marker child of the marker layer is both showing and visible; false before the
	 * chart control or layer exist.
	 */
	public static boolean anyActive() {
		if (GBL.theChartControl == null) { return false;}
		if (ChartControl.markerLayer == null) { return false;}
		for (Component comp : ChartControl.markerLayer.getComponents()) {
			if (comp instanceof Marker && comp.isShowing() && comp.isVisible()) {
				return true;
			}
		}
		return false;
	}
	
	public static void forgetMarkers() {
		removeAllMarkers();
		GBL.paintThis(GBL.theChartControl);
	}
	public static ArrayList<Marker> getMarkers() { return markers; }
	/**
	 * Built on first call for attached markers and cached; row 0, the label, is skipped. Later
	 * setParams calls don't rebuild it.
	 */
	public Dictionary getDictionary() {
		if (attached == null) {return null; }
		if (dict != null) {return dict; }
		dict = new Dictionary();
		dict.add(new Memory("attachedTo",attached.type));
		dict.add(new Memory("of",attached.name));
		dict.add(Storage.makeDerived("hook", e-> attached.hook ,(e,v)-> { attached.hook = v+""; return v+"";}));
		for (int i=1 ; i<paramList.params.size() ; i+=1) {
			dict.add(paramList.params.get(i));
		}
		return dict;
	}
}
