/*
 * Holds one schematic symbol: a type code, a location-name text field, a value text field and pins
 * placed at fixed points on a grid running from 0 to 15. Drawing, pin placement and text-field
 * placement all go through doXform. doXform scales grid points, rotates them with the active
 * rotation table, applies workingScale and maps them onto the component's 800x800 pixel area.
 * toString writes an XML-like record and fromXMLLike rebuilds it: it creates the component, adds
 * it to the canvas, sets rotation and center, makes the pins, and only then restores pin signals,
 * text and scale. toN emits this part's netlist line twice, once as a plain string and once as
 * tagged InputStream fragments whose error callbacks turn the offending field red, and
 * reportIfDifferent compares the two. Edits to either text field call somethingChanged, which
 * regenerates the whole schematic's netlist.
 */
package schematics;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import fonts.MyFonts;

import interp.InputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import parameters.SmithTextField;

import params.SCParamList;

import universe.Universe;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.Strokes;
import utilities.XMLLike;
import utilities.XY;

public class SComponent extends ComponentCenter {
	/**
	 * Type codes stored in type; each code equals its index in names, so names[type] gives the tag
	 * written by toString and read back by fromXMLLike.
	 */
	public static final int RESISTOR= 1;
	public static final int CAPACITOR= 2;
	public static final int INDUCTOR= 3;
	public static final int TLINE= 4;
	public static final int SPRM= 5;
	public static final int P1=6;
	public static final int P2=7;
	public static final int LABEL = 8;
	public static final int VCCS = 9;
	public static final int VCVS = 10;
	public static final int VSRC = 11;
	public static final int CSRC = 12;
	public static final int PORTS3 = 13;
	public static final int PORTS4 = 14;
	public static final int SPDT = 15;
	public static final int SPST = 16;
	public static final int POINT = 17;
	public static final int SOURCE = 18;
	public static final int SIGPAIR = 19;
	public static final int CCCS = 20;
	public static final int SPRITE = 21;

	/**
	 * Written into the component's record by toString and replaced wholesale when a saved record
	 * carries its own plot selection.
	 */
	PlotSelection plotSelection = new PlotSelection();
	/**
	 * Messages drawn over the symbol by drawMessages; error() adds each distinct text once and
	 * clearErrors empties the list.
	 */
	ArrayList<String> errorMessageList = new ArrayList<String>();

	/**
	 * Text field for the part's location name; checkIt accepts it only if, after leading
	 * whitespace is removed, it starts with the required prefix and has at least one more
	 * character, e.g. with prefix "R", "R1" and "  R2" pass but "R" and "C1" fail.
	 */
	class LocationProperty extends SmithTextField {
		String prefix;
		
		public LocationProperty(String value,String prefix) {
			super(value, 0);
			setName("SComponent.LOCProperty");
			this.prefix = prefix;
		}
		/**
		 * Sets both the shown text and the required prefix to the same string, so a new part
		 * displays e.g. "R", which fails checkIt until a suffix is typed.
		 */
		public void init(String newPrefix) {
			setText(newPrefix);
			prefix = newPrefix;
		}
		@Override
		public void setText(String t) {
			super.setText(t);
		}
		@Override
		public boolean checkIt() {
			// for Points, do NOT check for location
			if (SComponent.this.isPOINT()) {
				return true;
			}
			String tmp = getText().replaceAll("^\\s*","");
			boolean rval = tmp.startsWith(prefix) && tmp.length() > prefix.length();
			// Runs whether or not the check passed, so every checked edit regenerates the netlist.
			SComponent.this.somethingChanged();
			return rval; 
		}
	}
    /**
     * Plot-menu changes hand the netlist regeneration to MyExecuteLater.later under a named tag
     * instead of calling it inside the listener.
     */
    public ActionListener  plotSelectionMenuListener = (e) -> MyExecuteLater.later(
    		"SComponent_plotSelectionListener", () -> somethingChanged());
    
	 /**
	  * Indexed by type code; index 19 (SIGPAIR) is written as "WIRE", and fromXMLLike maps names
	  * back by searching this array.
	  */
	 static final String names[] = {"BAD","Resistor","Capacitor","Inductor","TLine","SPrm",
		"P1","P2","LABEL","VCCS","VCVS","VSRC","CSRC","PORTS3","PORTS4","SPDT","SPST","POINT","SOURCE","WIRE","CCCS","SPRITE"};
	int type=0;
	/**
	 * The "-" prefix is replaced by init in the constructor for every type that calls it;
	 * P1/P2/SIGPAIR still get a prefix, SPRITE keeps "-".
	 */
	LocationProperty locProperty = new LocationProperty("LOC","-");
	/**
	 * Any value text is accepted; checking only triggers netlist regeneration, and value errors
	 * surface later through tagValueProperty.
	 */
	SmithTextField valueProperty = new SmithTextField("-", 0) {
		@Override
		public boolean checkIt() {
			SComponent.this.somethingChanged();
			return true;
		}
	};
	/**
	 * The scale at which the working font is size 16; setWorkingScale scales the font in
	 * proportion to this.
	 */
	static final double DEFAULTSCALE = 0.0625;

	/**
	 * Vertical span from the location field's top to the value field's bottom, taken as an
	 * absolute value because some rotation tables put the value field above the location field.
	 */
	public int getVisibleHeight() {
		int h = Math.abs(valueProperty.getY()+valueProperty.getHeight()-locProperty.getY());
		return h;
	}
	double workingScale=DEFAULTSCALE;
	Font workingFont = MyFonts.scale(16);
	
	public double getWorkingScale() {
		return workingScale;
	}
	/**
	 * Equal scale returns at once; otherwise the font size is 16*scale/DEFAULTSCALE truncated,
	 * e.g. 0.125 gives 32 and 0.03125 gives 8. Fonts are swapped only when that integer size
	 * changes, but visualResized always runs so pins and fields follow the new scale.
	 */
	public void setWorkingScale(double scale) {
		if  (scale == workingScale) return;
		this.workingScale = scale;
		int w = (int)(16*workingScale/DEFAULTSCALE);
		if (workingFont.getSize() != w) {
			workingFont = MyFonts.scale(w);
			locProperty.setFont(workingFont);
			valueProperty.setFont(workingFont);
			setFont(workingFont);
		}
		visualResized();
	}
	
	Visual thisBlock = this;
	Point labelLoc;
	Dimension labelSize;
	/**
	 * Pin points in grid units, one row per pin; the constructor fills this per type and makePins
	 * creates exactly one pin per row.
	 */
	double pinLocations[][] = new double[0][2];
	BodyPin[] pins = {};
	/**
	 * Maps grid units to a unit box: 16/240 is 1/15, so grid 15 maps to 1.0 and the grid center
	 * 7.5 maps to 0.5.
	 */
	static final double xscl = 16.0/240.0;
	static final double yscl = 16.0/240.0;

	public String getValuePropertyText() {
		return valueProperty.getText();
	}
	public void setValuePropertyText(String s) {
		valueProperty.setText(s);
	}

	@Override
	public void selected(XY mouseAt) {
		// Remembers where the center was and the mouse offset from it at selection time; drag and
		// release below just move the center to the given point.
		losWhenSelected = getCenterLOS();
		offsetWhenSelected = mouseAt.minus(losWhenSelected);
	}
	@Override
	public void dragToLOS(XY xy) {
		setCenterLOS(xy);
	}
	@Override
	public void releaseAtLOS(XY xy) {
		setCenterLOS(xy);
	}
	
	/**
	 * Serializes type, location, rotation (only when nonzero), scale, center, each pin's signal in
	 * pin order, value and plot selection, wrapped in an SComponent tag.
	 */
	@Override
	public String toString() {
		String rval = "";
		rval +=XMLLike.encapsEscaped("type",names[type]);
		rval +=XMLLike.encapsEscaped("loc",locProperty.getText());
		if (rotationIndex != 0) {
			double tmp = rotationIndex;
			// LABEL rotations above 1 are stored divided by 32 so they read back as fractions,
			// e.g. index 2 is written 0.0625 and fromXMLLike multiplies it back to 2; index 1 is
			// written as 1.
			if (names[type].equals("LABEL") && ( tmp >  1.0)) {
				tmp /= 32;
			}
			rval +=XMLLike.encapsulate("rot",tmp);
		}
		rval +=XMLLike.encapsulate("scale", workingScale);
		rval +=XMLLike.encapsulate("x",getCenter().x);
		rval +=XMLLike.encapsulate("y",getCenter().y);
		for (ComponentPin pin: pins) {
			rval +=XMLLike.encapsulate("pin",pin.signal);
		}
		rval +=XMLLike.encapsEscaped("value",valueProperty.getText());
		rval +=plotSelection.toXML(this);
		rval = XMLLike.encapsulate("SComponent",rval);
		return rval;
	}
	/**
	 * Returns false only when the next item is not an SComponent tag, so a caller can try other
	 * parsers; a consumed record returns true even when it was skipped as incomplete. Unknown
	 * entities are discarded, and x and y are truncated to int.
	 */
	public static boolean fromXMLLike(Schematic schem,XMLLike xmlLike) {
		String kind = "SComponent";
		if (xmlLike.takeTagIf(kind)) {
			int x=0,y=0;
			double rot=0;
			String type=null;
			String loc=null;
			String value=null;
			ArrayList<String> pinNames = new ArrayList<String>();
			PlotSelection aMenu = null;
			double scale = DEFAULTSCALE;
			while (xmlLike.continueUntilEnd(kind)) {
				if (xmlLike.takeEntityIf("loc")) {
					loc = xmlLike.getEscapedTextString();
				} else if (xmlLike.takeEntityIf("type")) {
					type = xmlLike.getEscapedTextString();
				} else if (xmlLike.takeEntityIf("rot")) {
					rot = xmlLike.getDouble();
				} else if (xmlLike.takeEntityIf("x")) {
					x = (int) xmlLike.getDouble();
				} else if (xmlLike.takeEntityIf("y")) {
					y = (int) xmlLike.getDouble();
				} else if (xmlLike.takeEntityIf("pin")) {
					String pn = xmlLike.getEscapedTextString();
					pinNames.add(pn);
				} else if (xmlLike.takeEntityIf("value")) {
					value = xmlLike.getEscapedTextString();
				} else if (xmlLike.takeTagIf(PlotSelection.PLOTSELECTIONMENUSTRING)) {
					aMenu = PlotSelection.fromXML(xmlLike);
				} else if (xmlLike.takeEntityIf("scale")) {
					scale = xmlLike.getDouble();
				} else {
					xmlLike.discardEntity();
				}
			}
			// A record lacking loc, type or value is consumed but creates nothing.
			if ((loc == null) || (type == null) || (value == null)) {
				return true;
			}
			// Searches from the last name downward; a type that matches nothing stops at 0
			// ("BAD"), and the constructor then takes its default branch.
			int typeIndex = (names.length-1);
			for (typeIndex = names.length-1; typeIndex > 0 &&
					!names[typeIndex].equals(type); typeIndex--);
			// The constructor sets the type's prefix, pin points and rotation tables before
			// anything below uses them.
			SComponent foo = new SComponent(schem,typeIndex);
			// don't add same location twice, replace the existing one
			SComponent existing = schem.canvas.findSComponent(loc);
			if (existing != null) {
				S.e("INTERNAL ERROR, DUPLICATE LOCATION:"+loc);
				schem.canvas.remove(existing);
			}
			schem.canvas.add(foo);
			// fractional rotations were stored divided by 32
			if (rot != (int)rot) {
				// Whole-number rotations are kept as they are; only fractional ones are scaled
				// back up.
				rot *= 32;
			}
			foo.rotationIndex=(int)rot;
			foo.setCenter(x,y);
			// Pins are made after rotation and center are set so placePins puts them in the right
			// place; signals are then assigned by index in saved order.
			foo.makePins();
			for (int i = 0; i < pinNames.size();i++) {
				foo.pins[i].signal=pinNames.get(i);
			}
			// Overwrites the prefix-only text set by the constructor; the required prefix itself
			// stays as init set it.
			foo.locProperty.setText(loc);
			// The saved value is passed through SCParamList.likelyRLCT before it is shown.
			value = SCParamList.likelyRLCT(value);
			foo.valueProperty.setText(value);
			foo.visualResized();
			GBL.paintThis(foo);
			// Applied after the layout above; if the saved scale differs from the default it
			// changes the font and lays out again.
			foo.setWorkingScale(scale);
			if (aMenu != null) {
				foo.plotSelection = aMenu;
				// The loaded selection replaces the default one and is then tied to this
				// component.
				aMenu.ensurePlotSelection(foo);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Pin that reports isNECPin true; makePins uses it for every POINT pin and for SOURCE pins at
	 * indices 2 and 3.
	 */
	static class NECPin extends BodyPin {
		public String toString() {
			return "NECPin:"+signal+":"+pinOfComp;
		}
		public NECPin(SComponent of) {
			super(of);
		}
		public void visualResized() {
		}
		public boolean isNECPin() {
			return true;
		}
	}
	/**
	 * Pin owned by a component; placePins sets its position, so its own visualResized does
	 * nothing, and pinOf returns the pin itself.
	 */
	static class BodyPin extends ComponentPin {
		public String toString() {
			return "BodyPin:"+signal+":"+pinOfComp;
		}
		public BodyPin(SComponent of) {
			super(of);
		}
		public BodyPin(SComponent of,String n) {
			super(of);
			signal = n;
		}
		public void visualResized() {
			// nothing to do here...
		}
		public ComponentPin pinOf() {
			return this;
		}
	}
	/**
	 * Pin used for every LABEL pin; its text form omits the owning pin number.
	 */
	class LabelPin extends BodyPin {
		public LabelPin(SComponent of) {
			super(of);
		}
		public String toString() {
			return "LabelPin:"+signal;
		}
		@Override
		public ComponentPin pinOf() {
			return this;
		}
	}

	// callback when a property changes,
	// regenerates the netlist of the schematic
	void somethingChanged() {
		// If no schematic is found for this component, nothing is regenerated.
		Schematic sch = Schematic.getSchematicObject(this);
		if (sch != null) {
			sch.toN();
		}
	}
		
	// a handy synonym
	@Override
	int  rnd(double v) {
		return (int) Math.round(v);
	}
	
	/**
	 * Index into the active rotations table. The default 5 selects {-1,0,0,1} in the eight-entry
	 * table; LABEL, SPST, SPDT and SOURCE reset it to 0 because their tables are shorter.
	 */
	int rotationIndex=5;
	public void setRotation(int r) {
		this.rotationIndex = r;
	}
	public int getRotation() {
		return rotationIndex;
	}
	/**
	 * Per rotation, {loc x, loc y, value x, value y} in grid units for the two text fields;
	 * visualResized picks alignment 0 when loc x is 7.5, else 2, and 4 when value x is negative.
	 * Each origin table has as many rows as its matching rotation table.
	 */
	double propOrigins[][] = {
			{7.5,-1.5,7.5,10.5}, 
			{11.5,1.5,11.5,7.5}, 
			{7.5,-1.5,7.5,10.5}, 
			{11.5,1.5,11.5,7.5}, 
			{7.5,-1.5,7.5,10.5}, 
			{7.5,-1.5,7.5,10.5}, 
			{11.5,1.5,11.5,7.5}, 
			{11.5,1.5,11.5,7.5} };
	
    /**
     * Four rotation entries for SOURCE, paired with sourcePropOrigins; the first entry is not the
     * identity, so a new source starts turned.
     */
    double sourceRotations[][] = {
        {  0, 1,-1, 0 },
        { -1, 0, 0,-1 }, 
        {  1, 0, 0,-1 },
        {  0, 1, 1, 0 }
    };
    double sourcePropOrigins[][] = {
        {11.5,3.5,11.5,9.5},
        {7.5,-1.5,7.5,10.5},
        {7.5,-1.5,7.5,10.5},
        {11.5,1.5,11.5,5.5}
    };

    /**
     * Eight origin rows for SPDT, matching the eight spdtRotations.
     */
    double spdtOrigins[][] = {
        {7.5,-1.5,7.5,10.5},
        {7.5,-1.5,7.5,10.5},
        {7.5,-1.5,7.5,10.5},
        {7.5,-1.5,7.5,10.5},
        {11.5,1.5,11.5,7.5},
        {11.5,1.5,11.5,7.5},
        {11.5,1.5,11.5,7.5},
        {11.5,1.5,11.5,7.5}
    };
    
    /**
     * Two origin rows for SPST, matching its two rotations, so advanceRotation toggles between
     * them.
     */
    double spstOrigins[][] = {
            {7.5,-1.5,7.5,10.5},
            {11.5,1.5,11.5,7.5}
    };
    double spdtRotations[][] = {
        {  1, 0, 0, 1 },
        { -1, 0, 0, 1 },
        {  1, 0, 0,-1 },
        { -1, 0, 0,-1 },
        {  0, 1, 1, 0 },
        {  0, 1,-1, 0 },
        {  0,-1, 1, 0 },
        {  0,-1,-1, 0 }
    	};
    double spstRotations[][] = {
            {  1, 0, 0, 1 },
            {  0, 1,-1, 0 }
    	};
	/**
	 * Default table of eight entries, the identity plus three quarter turns, followed by four
	 * mirrored forms.
	 */
	double rotations[][] = {
		{  1, 0, 0, 1 },
		{  0, 1,-1, 0 }, 
		{ -1, 0, 0,-1 },
		{  0,-1, 1, 0 }, 
		{  1, 0, 0,-1 },
		{ -1, 0, 0, 1 },
		{  0, 1, 1, 0 },
		{  0,-1,-1, 0 }
	};
	/**
	 * LABEL origins; the negative value x in the last row selects alignment 4 in visualResized.
	 */
	double labelOrigins[][] = {
			{7.5,-2.5,7.5,8}, 
			{7.5,-2.5,7.5,0.5}, 
			{11.5,1.5,8.5,4.5}, 
			{11.5,1.5,-8.5,4.5},
		};
	double labelRotations[][] = {
		{  1, 0, 0, 1 }, 
		{ -1, 0, 0,-1 }, 
		{  0, 1,-1, 0 }, 
		{  0,-1, 1, 0 },
	};
	
	//
	// Drawing coordinates are transformed around the
	// center of the component: scaled, rotated,
	// and mirrored.
	//
	// That is done with a call to doXform!!!!
	//
	DblD doXform(double x,double y) {
		// Example at scale 0.0625 on the 800x800 area, identity rotation: grid (15,15) becomes
		// (1,1), then (0.5,0.5) from center, then 0.03125, then 0.53125, then 425 pixels, so the
		// whole symbol spans about 50 pixels around (400,400).
		return doXform(new DblD(x,y));
	}
	
	DblD doXform(DblD v) {
		return doXform(v,true);
	}
	// apply the scale/rotation transform
	// replaces a bunch of similar code in each
	// drawing routine
	DblD doXform(DblD v,boolean doRotate) {
		DblD cntr = new DblD(0.5,0.5);
		// xlate to a box wrt cntr
		DblD scld = v.xlate(new double[]{
				xscl,0,  0,yscl});
		// xlate so origin is at center
		DblD xlated = scld.minus(cntr);
		DblD rotd = xlated;
		// Wraps the stored index back into range of the current table, changing the field itself.
		rotationIndex %= rotations.length;
		if (doRotate) {
			// With doRotate false the point is only scaled; text origins use this because rotation
			// is instead handled by the per-rotation origin tables.
			rotd = xlated.xlate(rotations[rotationIndex]);
		}
		DblD sized = rotd.times(workingScale);
		// put origin back
		DblD done = sized.plus(cntr);
		double w = getWidth();
		double h = getHeight();
		// scale to Dimensions
		double x = done.x*w;
		// these flip!
		if (doRotate) {
			// Only rotated points pass through maybeMirror; text origins skip it.
			x = maybeMirror(x);
		}
		DblD rval = new DblD(x,done.y*h);
		return rval;
	}
	
	private void drawLineBetween(DblD s,DblD e) {
		DblD news = doXform(s);
		DblD newe = doXform(e);
		g2.drawLine(rnd(news.x),rnd(news.y),rnd(newe.x),rnd(newe.y));
	}
	private void drawDot(double x,double y) {
		DblD at = new DblD(x,y);
		at = doXform(at);
		int ix = rnd(at.x);
		int iy = rnd(at.y);
		// Fills a 5-pixel disc whose box starts 3 pixels left and above the transformed point.
		g2.fillOval(ix-3, iy-3, 5, 5);
	}
	void drawStringCenteredAt(double x,double y,String s) {
		DblD at = new DblD(x,y);
		at = doXform(at);
		FontMetrics metrics = g2.getFontMetrics(g2.getFont());
		int stringWidth = metrics.stringWidth(s);
		// Horizontally centered using the font's measured width; y is the text baseline, not its
		// middle.
		g2.drawString(s, rnd(at.x-(stringWidth/2)), (rnd(at.y)));
		
	}
	
    static S myS = new S();
    // first pair is the start point, the rest are relative steps
    void drawPoly(double... args) {
    	double x = args[0],y=args[1];
    	double nx,ny;
    	for (int i = 2; i < args.length; i+=2) {
    		nx = x+args[i];
    		ny = y+args[i+1];
    		drawLineBetween(new DblD(x,y),new DblD(nx,ny));
    		x = nx;
    		y = ny;
    	}
    }

	/**
	 * Transforms the box corners, then takes min and max because rotation or mirroring can swap
	 * them. The half-arc starts at 0 or 270 degrees depending on whether the rotated unit x vector
	 * gains a y part; passing true draws a full oval.
	 */
	void drawArc(double centerx,double centery,double width,double height,
			boolean ...circle) {
		DblD ul = doXform(new DblD(centerx-width/2,centery-height/2));
		DblD lr = doXform(new DblD(centerx+width/2,centery+height/2));
		DblD angle = new DblD(1,0).xlate(rotations[rotationIndex]);
		DblD newul = new DblD(Math.min(ul.x, lr.x),Math.min(ul.y, lr.y));
		DblD newlr = new DblD(Math.max(ul.x, lr.x),Math.max(ul.y, lr.y));
		int ix = rnd(newul.x);
		int iy = rnd(newul.y);
		int w = rnd(newlr.x-newul.x);
		int h = rnd(newlr.y-newul.y);
		int sAngle = 0;
		if (angle.y != 0) {
			sAngle = 270;
		}
		if (circle.length != 0 && circle[0]) {
			g2.drawOval(ix, iy, w-1, h-1);
		} else {
			g2.drawArc(ix, iy, w-1, h-1, sAngle, 180);
		}
	}
	private boolean highlighted=false;
	public void setHighlighted(boolean b) {
		// Repaints only when the flag actually changes.
		if (highlighted != b) {
			highlighted = b;
			GBL.paintThis(this);
		}
	}
	public boolean getHighlighted() {
		return highlighted;
	}
	// for errors
	Color bodyColor = Color.BLUE;
	Schematic schematic;
	
	public void clearErrors() {
		errorMessageList.clear();
	}
	/**
	 * Always returns true; a repeated message is ignored, but the whole schematic is still
	 * repainted.
	 */
	public boolean error(String s) {
		if (!errorMessageList.contains(s)) {
			errorMessageList.add(s);
		}
		GBL.paintThis(schematic);
		return true;
	}
	public void drawMessages() {
		if (errorMessageList.size() == 0) {
			return;
		}
		// Draws on a copy of the graphics context so the translucent red and the dialog font do
		// not leak into the symbol drawing.
		Graphics2D ng2 = (Graphics2D) g2.create();
		ng2.setColor(new Color(1,0,0,0.375f));
		ng2.setFont(PreferencesMenu.getDialogFont(1.25));
		int pitch = ng2.getFont().getSize();
		XY  center = new XY(getWidth()/2,getHeight()/2);
		// Messages stack one font-size pitch apart, starting up and right of the center, each with
		// a line drawn back to the center.
		XY loc = center.plus(pitch,-pitch);
		for (String s : errorMessageList) {
			ng2.drawString(s, rnd(loc.x), rnd(loc.y));
			ng2.drawLine(loc.x,loc.y, center.x, center.y);
			loc.y+=pitch;
		}
	}
	
	@Override
	public void itemSpecificPaint() {
		// Keeps generatorOnLeft in step with the schematic's reversed display and lays out again
		// when it flips, since mirroring moves pins and fields.
		if (schematic.isDisplayReversed() != generatorOnLeft) {
			generatorOnLeft = schematic.isDisplayReversed();
			visualResized();
		}
		// draw our symbol
		g2.setStroke(Strokes.basic(2));
		g2.setColor(bodyColor);
		double midy=7.5,midx=7.5;
		double pw=8.0;
		drawMessages();
		if (highlighted) {
			// Highlight box 13 wide and 8 tall, drawn around the body before the symbol.
			drawPoly(1,midy-4,13,0,0,8,-13,0,0,-8);
		}
		switch (type) {
		case RESISTOR:
			drawDot(2,midy-2);
			drawPoly(1,midy,4.5,0, 1,-2,2,4, 1,-2, 4.5,0);
			break;
		case CAPACITOR:
			drawDot(2,midy-2);
			drawPoly(1,midy,5.5,0, 0,3,0,-6);
			drawPoly(14,midy,-5.5,0, 0,3,0,-6);
			break;
		case INDUCTOR:
			drawDot(2,midy-2);
			drawPoly(1,midy,1.5,0);
			double d = 3.0;
			drawArc(4.5,midy,d,5);
			drawArc(7.5,midy,d,5);
			drawArc(10.5,midy,d,5);
			drawPoly(14,midy,-1.5,0);
			break;
		case TLINE:
			drawDot(3,midy-2);
			drawPoly(1,midy-2, 2,1.5, 9,0, 2,-1.5);
			drawPoly(1,midy+2, 2,-1.5, 9,0, 2,1.5);
			break;
		case SPRM:
			drawDot(2,midy-4);
			drawPoly(1,midy+2, 1,0);
			drawPoly(1,midy-2, 1,0);
			drawPoly(14,midy+2, -1,0);
			drawPoly(14,midy-2, -1,0);
			drawPoly(2,midy-3, 0,6, 11,0, 0,-6,-11,0);
			drawStringCenteredAt(midx, midy+1.5, "S");
			break;
		case P1:
			drawDot(12,midy-2);
			drawPoly(14,midy-2,-1,0);
			drawPoly(midx,midy+3,0,2);
			drawPoly(13,midy-3,-pw,0,0,6,pw,0,0,-6);
			drawStringCenteredAt(midx+1.5, midy+1.5, "P1");
			break;
		case P2:
			drawDot(3,midy-2);
			drawPoly(1,midy-2,1,0);
			drawPoly(midx,midy+3,0,2);
			drawPoly(2,midy-3,pw,0,0,6,-pw,0,0,-6);
			drawStringCenteredAt(midx-1.5, midy+1.5, "P2");
			break;
		case POINT:
			drawDot(7.5,7.5);
			drawArc(midx, midy, 1.5, 1.5, true);
			break;
		case SOURCE:
            drawPoly(10.5,6,-6,0);
            drawPoly(10.5,9,-6,0);
            // Source terminals are drawn at the pin points that makePins gives NEC pins.
            drawDot(pinLocations[2][0], pinLocations[2][1]);
            drawArc(pinLocations[2][0], pinLocations[2][1], 1.5, 1.5, true);
            drawDot(pinLocations[3][0], pinLocations[3][1]);
            drawArc(pinLocations[3][0], pinLocations[3][1], 1.5, 1.5, true);
			break;
		case SIGPAIR:
			break;
		case LABEL:
			drawPoly(midx, midy-6, 0,6, 1.5,-3, -1.5,3, -1.5,-3);
			break;
		case CCCS:
			// CCCS draws its extra mark, then falls into the VCCS arrow and the VCVS body, so it
			// gets all three; VCCS gets the last two.
			drawPoly(midx-4.5, midy-2,0,3,-1,-2,1,2,1,-2,-1,2,0,1);
			// falls through
		case VCCS:
			drawPoly(midx, midy+2,0,-4,-1,2,1,-2,1,2);
			// falls through
		case VCVS:
			drawDot(13, midy-3.5);
			drawPoly(1,midy-2,2,0);
			drawPoly(1,midy+2,2,0);
			drawPoly(5,midy-4,7,4,-7,4,0,-8);
			double tmp = midx+1.0;
			drawPoly(tmp,midy-2,14-tmp,0);
			drawPoly(tmp,midy+2,14-tmp,0);
			break;
		case VSRC:
			drawDot(2,midy+2);
			// Always true here, because the VSRC label is entered only for that type.
			if (type == VSRC) {
				drawPoly(2,midy-2,0,1,0,-2,0,1,1,0,-2,0);
			}
			double len = midx-1-3.75;
			drawPoly(1,midy,len,0);
			drawArc(midx, midy, 7.5, 7.5, true);
			drawPoly(14,midy,-len,0);
			break;
		case CSRC:
			// CSRC draws its arrow, then falls into SPRITE's center dot.
			drawPoly(midx-2,midy,4,0,-2,-1,2,1,-2,1);
			// falls through
		case SPRITE:
			drawDot(7.5,7.5);
			break;
		case SPDT: {
			drawPoly(1,midy-3,2,0,9,3,2,0);
			drawPoly(3,midy-3,3,0,-3,0,2.4,1.95);
			drawPoly(1, midy+3,2,0);
			drawPoly(7.5,midy-3,0,6, -1,-2,1,2,1,-2); 
			break;
		}
		case SPST: {
			drawPoly(3,midy-3, 9,3,2,0);
			drawPoly(3,midy-3,3,0,-3,0,2.4,1.95);
			drawPoly(1,midy,2,0);
			drawPoly(7.5,midy-3,0,6, -1,-2,1,2,1,-2); 
			break;
		}
		case PORTS4:
			// PORTS4 adds two extra right-hand leads, then shares the PORTS3 body and picks its
			// label by type.
			drawPoly(14,midy+3,-1,0);
			drawPoly(14,midy+5,-1,0);
			// falls through
		case PORTS3:
			drawDot(2,midy-4);
			drawDot(2.5,midy+2);
			drawDot(3,midy+2);
			drawDot(3.5,midy+2);
			if (type == PORTS3) {
				drawStringCenteredAt(midx, midy+1.5,"p3");
			} else {
				drawStringCenteredAt(midx, midy+1.5,"p4");
			}
			drawPoly(2,midy-3, 0,11, 11,0, 0,-11,-11,0);
			drawPoly(1,midy-2,1,0);
			drawPoly(1,midy-0,1,0);
			drawPoly(14,midy-2,-1,0);
			drawPoly(14,midy-0,-1,0);
			drawPoly(1,midy+3,1,0);
			drawPoly(1,midy+5,1,0);
			break;
		default:
			// Unknown types get a box with center crosshairs.
			g2.drawRect(0, 0, getWidth()-1, getHeight()-1);
			g2.drawLine(getWidth()/2,0,getWidth()/2,getHeight()-1);
			g2.drawLine(0,getHeight()/2,getWidth()-1,getHeight()/2);
			break;
		}
	}
	
	void makePins() {
		// Replaces any earlier pin array; each new pin is added as a child of this component and
		// then positioned by placePins.
		pins = new BodyPin[pinLocations.length];
		for (int i = 0; i < pinLocations.length; i++) {
			BodyPin pin = new BodyPin(this);
			if (type == LABEL) {
				pin = new LabelPin(this);
			}
			if (type == POINT) {
				pin = new NECPin(this);
			}
			if (type == SOURCE && ((i == 2) || (i == 3))) {
				pin = new NECPin(this);
			}
			pins[i] = pin;
			add(pin);
		}
		placePins();
	}
	void placePins() {
		// Needs pins and pinLocations to be the same length, which holds right after makePins.
		for (int i = 0; i < pins.length; i++) {
			DblD pinAt = new DblD(pinLocations[i][0],pinLocations[i][1]);
			pinAt = doXform(pinAt);
			int ix = rnd(pinAt.x);
			int iy = rnd(pinAt.y);
			pins[i].setCenter(ix, iy);
		}
	}
	
	@Override
	public void visualResized() {
		placePins();
		// Example for default rotation 5: origins {7.5,-1.5,7.5,10.5} give alignment 0, the loc
		// field above the body and the value field below it.
		int alignment = (propOrigins[rotationIndex][0] == 7.5) ?  0 : 2;
		// negative means flip it!
		if (propOrigins[rotationIndex][2] < 0) {
			alignment = 4;
		}
		// With the display reversed, LABEL text swaps alignments 2 and 4 to stay on the outer
		// side.
		if (generatorOnLeft && (type == LABEL)) {
			if (alignment == 4) alignment = 2;
			else if (alignment == 2) alignment = 4;
		}
		DblD locOrigin;
		locOrigin = new DblD(propOrigins[rotationIndex][0],
				propOrigins[rotationIndex][1]);
		locOrigin = doXform(locOrigin,false);
		DblD valueOrigin;
		valueOrigin = new DblD(Math.abs(propOrigins[rotationIndex][2]),
				propOrigins[rotationIndex][3]);
		// Multi-port blocks are taller, so their value field goes 1.5 times lower.
		if ((type == PORTS3) || (type == PORTS4)) {
			valueOrigin = new DblD(Math.abs(propOrigins[rotationIndex][2]),
					propOrigins[rotationIndex][3]*1.5);
		}
		valueOrigin = doXform(valueOrigin,false);
		locProperty.setLocation(locOrigin.asXY());
		valueProperty.setLocation(valueOrigin.asXY());
		locProperty.setHorizontalAlignment(alignment);
		valueProperty.setHorizontalAlignment(alignment);
		// Fields are only hidden here and never made visible again; LABEL keeps its value field,
		// the net name.
		if ((type == P1) || (type == P2) || (type == SIGPAIR)) {
			locProperty.setVisible(false);
			valueProperty.setVisible(false);
		}
		if (type == LABEL) {
			locProperty.setVisible(false);
		}
		if (type == SPRITE) {
			locProperty.setVisible(false);
			valueProperty.setVisible(false);
		}
	}
	/**
	 * Both fields are added as children first. Each type then sets its prefix, pin points and, for
	 * some, its own rotation and origin tables. An unknown type prints a message and returns
	 * before sizing and layout.
	 */
	public SComponent(Schematic s,int t) {
		schematic = s;
		setName("SComponent type:"+t);
		type=t;
		add(locProperty);
		add(valueProperty);
		switch (type) {
		case RESISTOR:
			locProperty.init("R");
			pinLocations = new double[][]{{1,7.5},{14,7.5}};
			break;
		case CAPACITOR:
			locProperty.init("C");
			pinLocations = new double[][]{{1,7.5},{14,7.5}};
			break;
		case INDUCTOR:
			locProperty.init("L");
			pinLocations = new double[][]{{1,7.5},{14,7.5}};
			break;
		case TLINE:
			locProperty.init("T");
			pinLocations = new double[][]{{1,5.5},{1,9.5},{14,5.5},{14,9.5}};
			break;
		case SPRM:
			locProperty.init("S");
			pinLocations = new double[][]{{1,5.5},{1,9.5},{14,5.5},{14,9.5}};
			break;
		case P1:
			pinLocations = new double[][]{{14,5.5},{7.5,12.5}};
			locProperty.init("P");
			valueProperty.setText("none");
			break;
		case P2:
			pinLocations = new double[][]{{1,5.5},{7.5,12.5}};
			locProperty.init("P");
			valueProperty.setText("none");
			break;
		case LABEL:
			pinLocations = new double[][]{{7.5,1.5}};
			locProperty.init("_Label");
			valueProperty.setText("gnd");
			rotationIndex=0;
			rotations=labelRotations;
			propOrigins = labelOrigins;
			break;
		case VCCS:
			locProperty.init("vccs");
			pinLocations = new double[][]{{14,5.5},{14,9.5},{1,5.5},{1,9.5}};
			break;
		case CCCS:
			locProperty.init("cccs");
			pinLocations = new double[][]{{14,5.5},{14,9.5},{1,5.5},{1,9.5}};
			break;
		case VCVS:
			locProperty.init("vcvs");
			pinLocations = new double[][]{{14,5.5},{14,9.5},{1,5.5},{1,9.5}};
			break;
		case CSRC:
			locProperty.init("csrc");
			pinLocations = new double[][]{{1,7.5},{14,7.5}};
			break;
		case VSRC:
			locProperty.init("vsrc");
			pinLocations = new double[][]{{1,7.5},{14,7.5}};
			break;
		case PORTS3:
			 locProperty.init("S");
			 pinLocations = new double[][]{{1,5.5},{1,7.5},{14,5.5},{14,7.5},{1,10.5},{1,12.5}};
			 break;
		case PORTS4:
			locProperty.init("S");
			pinLocations = new double[][]{{1,5.5},{1,7.5},{14,5.5},{14,7.5},{1,10.5},{1,12.5},{14,10.5},{14,12.5}};
			break;
		case SPST:
			locProperty.init("SW");
			pinLocations = new double[][]{{1,7.5},{14,7.5}};	
			rotationIndex=0;
			rotations=spstRotations;
			propOrigins = spstOrigins;
			break;
		case SPDT:
			locProperty.init("SW");
			pinLocations = new double[][]{{1,10.5},{1,4.5},{14,7.5}};	
			rotationIndex=0;
			rotations=spdtRotations;
			propOrigins = spdtOrigins;
			break;
		case POINT:
			valueProperty.setText("0,0,0");
			locProperty.init("pnt1");
			pinLocations = new double[][]{{7.5,7.5}};
			break;
        case SOURCE:
            propOrigins = sourcePropOrigins;
            rotations = sourceRotations;
            rotationIndex=0;
            locProperty.init("necSrc");
            valueProperty.setText("50");
            pinLocations = new double[][]{{4.5,9},{4.5,6},{10.5,9},{10.5,6}};
            break;
        case SIGPAIR:
            locProperty.init("_necWire");
            pinLocations = new double[][]{{10.5,9},{10.5,6}};
            break;

		case SPRITE:
			pinLocations = new double[][]{{0,0}};
			break;
		default:
			System.out.println("bad SComponent type:"+t);
			return;
		}
		
		// Calls the superclass directly because this class's setSize overrides ignore all
		// requests, so 800x800 is fixed here.
		super.setSize(800,800);
		visualResized();
	}

	@Override
	public void setSize(Dimension d) {
		setSize(d.width,d.height);
	}
	@Override
	public void setSize(int width,int height) {
		// Any outside resize is refused; only a message is printed.
		System.out.println("COMPONENT SET SIZE CALLED!!!!");
	}
	public void advanceRotation() {
		// Steps to the next entry and wraps by the active table's length, e.g. SPST goes 0, 1, 0.
		rotationIndex += 1;
		rotationIndex %= rotations.length;
		visualResized();
		GBL.paintThis(this);
	}
	
	@Override
	public void moveToLOS(XY xy) {
		setCenterLOS(xy);
	}
	
	public String getLocPropertyText() {
		return locProperty.getText();
	}

	public boolean deletable() {
		// The P1 and P2 parts can never be deleted.
		if (type == P1) return false;
		if (type == P2) return false;
		return true;
	}
	
	// return the signals connected to the given (1-based) pins
	String getConnections(Canvas onCanvas,int ...pinNums) {
		String rval = "";
		for (int pinNum: pinNums) {
		    rval+=" "+onCanvas.getSynonym(pins[pinNum-1].signal);
		}
		return rval+" ";
	}
	
	void showPropertyError(SmithTextField property) {
		// Colors the field and body red and registers with Universe a clear action that restores
		// black fields, a blue body and repaints.
		property.setColor(Color.RED);
		bodyColor = Color.RED;
		Universe.addErrorToClear(() -> {
			clearPropertyErrors();
			GBL.paintThis(this);
		});

	}
	void clearPropertyErrors() {
		locProperty.setColor(Color.BLACK);
		valueProperty.setColor(Color.BLACK);
		bodyColor = Color.BLUE;
	}
	
	InputStream tagPlotCommand(STextBlock theTextBlock,String text) {
		// Parse errors in a plot command go only to the text block; no field is marked.
		InputStream inputStream = new InputStream(this.getName(),text,(t,m)->{ 
			theTextBlock.addError(t, m,false);
		});
		return inputStream;
	}

	/**
	 * Errors in a connection mark the location field, because the signal names come from this
	 * part's pins.
	 */
	InputStream tagConnection(STextBlock theTextBlock,Canvas onCanvas,int num) {
		String text = getConnections(onCanvas, num);
		InputStream inputStream = new InputStream(this.getName(),text,(t,m)->{ 
			showPropertyError(locProperty);
			theTextBlock.addError(t, m,false);
		});
		return inputStream;
	}
	InputStream tagValueProperty(STextBlock theTextBlock,String text) {
		InputStream inputStream = new InputStream(this.getName(),text,(t,m)->{ 
			showPropertyError(valueProperty);
			theTextBlock.addError(t, m,false);
		});
		return inputStream;
	}

	InputStream tagWire(
			STextBlock theTextBlock,
			String locString,String from,String to,String text) {
		// Wire errors name the wire and its two ends; with no text block they are dropped.
		InputStream inputStream = new InputStream(this.getName(),text,(t,m)->{ 
			if (theTextBlock != null) {
			String error="wire: "+locString+
					", between: "+from+
					" and "+to+"..."+m;
			theTextBlock.addError(t, error,false);
			}
		});
		return inputStream;
	}
		
	InputStream tagLocationProperty(STextBlock theTextBlock,String text) {
		// With no text block the error is logged with the offending text instead of shown.
		InputStream inputStream = new InputStream(this.getName(),text,(t,m)->{ 
			showPropertyError(locProperty);
			if (theTextBlock != null) {
				theTextBlock.addError(t, m,false);
			} else {
				S.e("Error but no text available:"+text);
			}
		});
		return inputStream;
	}
	
	// add args to input streams, and return source
	// for a line in a net list
	String addToInputStreams(STextBlock textBlock,
			ArrayList<InputStream> inputStreams,Object... args) {
		String rval = "";
		for (Object arg: args) {
			if (arg instanceof String) {
				inputStreams.add(tagLocationProperty(textBlock,(String)arg));
				rval += (String)arg;
			} else if (arg instanceof InputStream) {
				inputStreams.add((InputStream)arg);
				rval += ((InputStream)arg).getSource();
			}
		}
		return rval;
	}
	
	/**
	 * Fallback value name when the value is blank: "SW3" gives "SW3_", "S2" gives "file2[]", "R1"
	 * gives "R1_", and empty gives "BAD_LOC_NAME"; "SW" is tested before "S" so switches are not
	 * treated as files.
	 */
	String defaultValueName(String loc) {
		String rval = "";
		if (loc.length() == 0) {
			rval = "BAD_LOC_NAME";
			return rval;
		}
		String rest = loc.substring(1);
		if (loc.startsWith("SW")) {
			rval = loc+"_";
		} else if (loc.charAt(0)=='S') {
			rval="file"+rest+"[]";
		} else {
			rval = loc+"_";
		}
		return rval;
	}

	SComponent findPointByPin(Canvas onCanvas,ComponentPin p) {
        // Looks up the point whose name equals the pin's signal.
        SComponent rval = onCanvas.findPointByName(p.signal);
        return rval;

	}
	
	InputStream getValueStream(STextBlock textBlock,String valueText) {
		return tagValueProperty(textBlock,valueText);
	}


	String toN(Canvas onCanvas,
			ArrayList<InputStream> inputStreams,
			STextBlock textBlock,
			int ...selectors) {
		String rval = "";
		// With a negative first selector every type is included by default; a selector equal to
		// the type includes it, and one equal to minus the type returns "" at once. Example:
		// (-LABEL) emits every type except LABEL; (RESISTOR, CAPACITOR) emits only those two.
		boolean include = selectors[0]<0?true:false;
		for (int i = 0; i < selectors.length;i++) {
			if (type == selectors[i]) {
				include = true;
			}
			if (type == -(selectors[i])) {
				return rval;
			}
		}
		if (!include) {
			return rval;
		}
		String rval2 = "";
		String valueText;
		String locText;
		InputStream valueStream;
		
		valueText = valueProperty.getText();
		locText = locProperty.getText();
		// Keeps locText non-empty, so the charAt(0) tests below are always in range.
		if (locText.length() == 0) {
			locText = "<badLocText";
		}
		// A blank value or a lone "-" is replaced by defaultValueName.
		if (valueText.matches("^\\s*-?\\s*$")) {
			valueText = defaultValueName(locText);
		}
		valueStream = getValueStream(textBlock, valueText);
		// Do we have the required Point objects?
		SComponent compP1 =onCanvas.findSComponent("P1");
		SComponent compP2 =onCanvas.findSComponent("P2");

		
		// Returns null, not "", when either port part is missing from the canvas, so callers can
		// tell "no netlist" from "nothing emitted".
		if (compP1 == null) return null;
		if (compP2 == null) return null;
		
        switch (type) {
        case LABEL:
            String netName = pins[0].signal;
            String name = valueText;
            String synonym = onCanvas.getSynonym(netName);
            // Emits a line tying the label name to the net's synonym only when they differ, in the
            // form "R_name_to_synonym 0 name synonym".
            if ( !(name.equals(synonym))) {
                rval = "R_"+name+"_to_"+synonym+" 0 "+name+" "+synonym;
                rval2=addToInputStreams(textBlock,inputStreams,rval,";\n");
            }
            break;
        case P1:
            rval += "P1"+getConnections(onCanvas,1,2);
            rval2=addToInputStreams(textBlock,inputStreams,rval,";\n");
            break;
        case P2:
            rval += "P2"+getConnections(onCanvas,1,2);
            rval2=addToInputStreams(textBlock,inputStreams,rval,";\n");
            break;
        case POINT: {
            // A point's value is wrapped as NECPoint(value), and that wrapped text is what gets
            // tagged for errors.
            String NECPoint = "NECPoint("+valueText+")";
            valueStream = tagValueProperty(textBlock,NECPoint);
            rval=locText;
            rval+=" = "+NECPoint;
            rval2=addToInputStreams(textBlock,inputStreams,locText," = ",valueStream,";\n");
            break;
        }
        case RESISTOR:
        case CAPACITOR:
        case INDUCTOR:
        case VSRC:
        case CSRC:
            rval += locText+" ("+valueText+")"+getConnections(onCanvas,1,2);
            rval2=addToInputStreams(textBlock,inputStreams,locText," (",valueStream,")",
                    getConnections(onCanvas,1,2),";\n");
            break;
        case SPDT:
            // Switch pins are listed in the order 3, 2, 1.
            rval += locText+" ("+valueText+")"+getConnections(onCanvas,3,2,1);
            rval2=addToInputStreams(textBlock,inputStreams,locText," (",valueStream,")",
                    getConnections(onCanvas,3,2,1),";\n");
            break;
        case SPST:
            rval += locText+" ("+valueText+")"+getConnections(onCanvas,1,2);
            rval2=addToInputStreams(textBlock,inputStreams,locText," (",valueStream,")",
                    getConnections(onCanvas,1,2),";\n");
            break;
        case SPRITE:
            break;
        case TLINE:
            // A leading T becomes "trans", e.g. "T1" becomes "trans1".
            if (locText.charAt(0)=='T') {
                locText = "trans"+locText.substring(1);
            }
                rval = locText+getConnections(onCanvas,1,2,3,4)+valueText;
            rval2= addToInputStreams(textBlock,inputStreams,
                    locText,getConnections(onCanvas,1,2,3,4),
                    valueStream,";\n");
            break;
        case SOURCE:
            SComponent[]comps = onCanvas.getCompositeWire(this);
            if (comps == null) break;
            boolean wasBad = onCanvas.wasBadWireOrder(comps);
            String order="";
            int leftPin=1;
            int rightPin=2;
            // When the wire order is reversed, the two pins swap and the value gets a "~" prefix.
            if (wasBad) {
                leftPin=2;
                rightPin=1;
                order="~";
            }
            String wireName = createWireName(comps);
            // Example: pins on nets a and b, wire ends W1 and W2, value 50 gives "necSrc1 =
            // NECSource({ a , b },W1_W2,(50))", and the tagged version ends with the same "));".
            rval += locText+" = NECSource("+
                    "{"+getConnections(onCanvas,leftPin)+","+getConnections(onCanvas,rightPin)+"}"+
                    ","+wireName+","+order+
                    "("+valueText+")"+
                    ")";
            rval2=addToInputStreams(textBlock,inputStreams,
                    locText+""," = NECSource(","{",
                    tagConnection(textBlock,onCanvas,leftPin),
                    ",",
                    tagConnection(textBlock,onCanvas,rightPin),
                    "}","," ,
                    tagLocationProperty(textBlock,wireName),
                    "," ,order+"(",valueStream,")",");\n");
            break;
        case SIGPAIR:
            SComponent [] ends = onCanvas.getWireEnds(this);
            if (ends == null) break;
            boolean wrongOrder = onCanvas.wasBadWireOrder(ends);
            // Only the correctly ordered end pair emits a declaration; the reversed pair emits
            // nothing.
            if (wrongOrder) break;
            // use exact name...
            String text1 = ends[0].locProperty.getText();
            String text2 = ends[1].locProperty.getText();
            // Example: ends named W1 and W2 give "dcl W1_W2 = NECWire(W1,W2)".
            locText = createWireName(ends);
            rval = "dcl "+locText+" = NECWire("+
                    text1+","+text2+")";
            rval2=addToInputStreams(textBlock,inputStreams,
                    "dcl ",locText,
                    tagWire(textBlock,locText,text1,text2," = NECWire("),
                    tagLocationProperty(textBlock,text1),",",tagLocationProperty(textBlock,text2),");\n");
            break;
        case SPRM:
            // A leading S becomes "sprm", e.g. "S1" becomes "sprm1"; the multi-port cases below do
            // the same and brace six or eight connections.
            if (locText.charAt(0)=='S') {
                locText = "sprm"+locText.substring(1);
            }
            valueStream = tagValueProperty(textBlock, valueText);
            rval += locText+getConnections(onCanvas,1,2,3,4)
            +valueText;
            rval2= addToInputStreams(textBlock,inputStreams, locText,
                    getConnections(onCanvas,1,2,3,4),valueStream,";\n");
            break;
        case PORTS3:
            if (locText.charAt(0)=='S') {
                locText = "sprm"+locText.substring(1);
            }
            valueStream = tagValueProperty(textBlock, valueText);
            rval += locText+"{"+getConnections(onCanvas,1,2,3,4,5,6)
            +"}"+valueText;
            rval2= addToInputStreams(textBlock,inputStreams, locText,
                    "{"+getConnections(onCanvas,1,2,3,4,5,6)+"}",valueStream,";\n");
            break;
        case PORTS4:
            if (locText.charAt(0)=='S') {
                locText = "sprm"+locText.substring(1);
            }
            valueStream = tagValueProperty(textBlock, valueText);
            rval += locText+"{"+getConnections(onCanvas,1,2,3,4,5,6,7,8)
            +"}"+valueText;
            rval2= addToInputStreams(textBlock,inputStreams, locText,
                    "{"+getConnections(onCanvas,1,2,3,4,5,6,7,8)+"}",valueStream,";\n");
            break;
        case VCVS:
        case VCCS:
            rval += locText+getConnections(onCanvas,1,2,3,4)+valueText;
            rval2= addToInputStreams(textBlock,inputStreams,
                    locText,getConnections(onCanvas,1,2,3,4),valueStream,";\n");
            break;
        case CCCS:
            rval += locText+getConnections(onCanvas,1,2,3,4)+valueText;
            rval2= addToInputStreams(textBlock,inputStreams,
                    locText,getConnections(onCanvas,1,2,3,4),valueStream,";\n");
            break;
        default:
            System.out.println("ILLEGAL SComponent TYPE:"+type);
            break;
        }
        
        // The terminator is added only when a line was emitted, matching the ";\n" fragment given
        // to addToInputStreams, so both strings agree when every source does.
        if (!rval.equals("")) {
        	rval += ";\n";
        }
        reportIfDifferent(rval,rval2);
		return rval;
	}
	
	/**
	 * Diagnostic only: for equal lengths it logs the prefix before each differing character,
	 * otherwise the two lengths and both strings.
	 */
	void reportIfDifferent(String a, String b) {
		if (a.equals(b)) {
			return;
		}
		if (a.length() == b.length()) {
			S.e("------------------------");
			S.e(a);
			S.e(b);
			for (int i = 0; i < a.length(); i++) {
				if (a.charAt(i) != b.charAt(i)) {
					S.e(a.substring(0, i));
				}
			}
		} else {
			S.e("DIFFERENT LENGTHS",a.length(),b.length());
			S.e(a);
			S.e(b);
		}
		
	}
	String createWireName(SComponent ...ends) {
	    // Trimmed location names of the first two parts joined by an underscore, e.g. "W1" and
	    // "W2" give "W1_W2".
	    return ends[0].locProperty.getText().trim()+"_"+
	            ends[1].locProperty.getText().trim();   
	}

	public String getPlotCommands(PlotSelection psm,String blockName,
			ArrayList<InputStream> inputStreams,STextBlock textBlock) {
		String rval = "";

		// Only a selection with a menu yields commands; passing a null text block makes errors in
		// them log instead of showing in a block.
		if (psm.menu != null) {
			rval = addToInputStreams(null,inputStreams,psm.getPlotCommands(blockName,this));
		}
		return rval;
	}

	public boolean isSIGPAIR() {
		if (type == SIGPAIR) return true;
		return false;
	}

	public boolean isPOINT() {
		if (type == POINT) return true;
		return false;
	}

	public boolean isSOURCE() {
		if (type == SOURCE) return true;
		return false;
	}
}
