/*
 * Shows wire, field and shape data as a rotatable 3D view inside a satellite dialog, with text
 * notes, axes and gain circles drawn over it. Painting runs canvas.paintComponent, then doPaint,
 * which rebuilds the depth-sorted Surface set from the "SHAPES" list when the view angles change
 * or the set is empty, and then draws every visible list. Each point goes from user space through
 * userScale (spaceFromUserSpace), then a rotation by view azimuth and elevation (xform), then
 * canvasScale plus offsets (canvasX/canvasY) to a pixel; the rotated y becomes depth. Mouse input,
 * sliders, snap buttons and the view parameters all change the view and call redraw, which empties
 * the surface set so the next paint sorts it again. toXMLLike and fromXMLLike save and restore the
 * size, vantage and scales.
 */
package nec2;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import components.BodyGraphic;

import fonts.FontChangeListener;
import fonts.FontUtils;

import graphics.Utilities;

import interfaces.Holder;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import linearAlgebra.Matrices;

import parameters.LineEditable;
import parameters.WeakActionListener;

import params.SCParam;
import params.SCParamList;
import params.SCSimpleParam;
import params.SCTextParam;

import utilities.MouseEventContainer;
import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.TBLR;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;
import utilities.XYZ;

/**
 * Registers itself for mouse events through the MouseEventContainer made in the constructor and
 * for font changes through FontUtils; as a Holder it only stores and returns one Holder reference.
 */
public class NECDisplay extends SatelliteDialog
implements Holder, WeakMouseEventHandler, FontChangeListener {
	/**
	 * One UserLine turned into view space: a polygon, a line or a point. Its vertices are already
	 * rotated, so y is depth and x/z map to the screen. Its ordering in the surfaces TreeSet comes
	 * from orderInSpace, and drawSurfaces paints in that order, so a surface later in the set
	 * overdraws earlier ones.
	 */
	class Surface implements Comparable<Surface> {
		/**
		 * Wraps bare points in an unnamed UserLine, so every Surface has a non-null ul.
		 */
		public Surface(XYZ... points) {
			this(new UserLine("", points));
		}

		/**
		 * Rotates every vertex into view space and picks a normal. It then sets backward when that
		 * normal has positive y, which means the surface faces away from the viewer. Only surfaces
		 * that are not backward get pixel arrays, a centroid and a bounding box from makePolygon.
		 * Backward surfaces keep those fields null and must never enter the surfaces TreeSet,
		 * where compareTo reads tblr and centroid.
		 */
		public Surface(UserLine ul) {
			this.ul = ul;
			int num = ul.points.length;
			points = new XYZ[num];
			
			XYZ center = new XYZ(0,0,0);
			for (int i=0;i<num;i++) {
				XYZ tmp = xyzFromUserSpace(ul.getInSpace(i));
				center = center.plus(tmp);
				points[i] = tmp;
				}
			
			// A point needs at least two entries. Both are set to the same slightly nudged
			// position. The fixed +y normal marks it backward, so rebuildSurfaces keeps it only in
			// pointSurfaces.
			if (isPoint()) {
				points[0] = points[1] = points[0].times(1.00001);	// avoid duplicates
				normal = new XYZ(0,1,0);
			} else if (! isLine()) {
				int ptr = 0;
				XYZ vecAB = null;
				XYZ vecBC = null;
				// Looks for the first vertex whose outgoing edge and next edge are both longer
				// than 1e-5, so repeated vertices do not give a zero normal. If none qualifies,
				// the pair from the last vertex is used. The winding decides the sign: with the
				// usual right-handed cross product, the square (0,0,0),(1,0,0),(1,0,1),(0,0,1)
				// gives edges (1,0,0) and (0,0,1), whose cross is (0,-1,0). That normal faces the
				// viewer.
				for (ptr=0;ptr<num;ptr++) {
					vecAB = points[(ptr + 1) % num].minus(points[ptr]);
					vecBC = points[(ptr + 2) % num].minus(points[(ptr + 1) % num]);
					if (vecAB.length() < 0.00001 || vecBC.length() < 0.00001) continue;
					break; 
					}

				normal = vecAB.cross(vecBC).unitfy();
			} else {
				// Lines get a viewer-facing normal, so they are never backward and always get a
				// polygon.
				normal = new XYZ(0, -1, 0); // back to the viewer
			}
			
			backward = normal.y > 0;
			if (! backward)
				makePolygon(this);
			}
		
		/**
		 * Gives the highlighted or plain stroke of the underlying UserLine, or a 1-pixel stroke
		 * when there is none.
		 */
		public BasicStroke getStroke(boolean hi){
			if (ul!=null) {
				return ul.getStroke(hi);
				}
			return new BasicStroke(1);
			}
		
		public Color getColor() {
			if (ul!=null) {
				return ul.getColor(false);
				}
			return Color.BLACK;
			}
		
		/**
		 * Used by dumpSurfaces for debug output; it reads ul.hidden, so ul must be set.
		 */
		public String toString() {
			String rval = "surface: [" + points.length  +  "] ";
			rval += ul.hidden? " hidden": "";
			rval += " normal:" + normal;
			for (int i=0;i<points.length;i++) {
				rval += " " + points[i];
				}
			return rval;
			}

		/**
		 * Unit normal in view space; its sign in y is what decides backward.
		 */
		XYZ normal;
		/**
		 * True when the surface faces away from the viewer; such surfaces are drawn neither as
		 * fills nor as outlines.
		 */
		boolean backward;
		/**
		 * Vertices after userScale and rotation, in the order of the UserLine.
		 */
		XYZ points[];
		UserLine ul;
		/**
		 * Sum of the vertices as set by makePolygon, not divided by the count. It is only used for
		 * comparisons.
		 */
		XYZ centroid;
		/**
		 * Pixel bounding box, widened slightly so that surfaces that just touch still count as
		 * overlapping.
		 */
		TBLR tblr;
		/**
		 * Pixel coordinates of the vertices, filled by makePolygon and passed to the fill/draw
		 * polygon calls with num.
		 */
		int [] x, y;
		int num;

		/**
		 * orderInSpace never returns 0, so the TreeSet never treats two surfaces as equal and
		 * never drops one as a duplicate.
		 */
		@Override
		public int compareTo(Surface o) {
			return orderInSpace(this, o);
			}
		
		public boolean isLine() { return ul.isLine(); }
		public boolean isPoint() { return ul.isPoint(); }

		}

	/**
	 * Pixels per drawing unit. The wheel changes it, doFind sets it to 1, and initVantage resets
	 * it to 50.
	 */
	double canvasScale = 50;
	/**
	 * Outside field drawing, the picture is shifted down by this fraction of the canvas height
	 * (see drawingOffset).
	 */
	double offsetFraction = 1.0/6.0;
	/**
	 * Uniform factor applied to user coordinates before rotation.
	 */
	double userScale = 1.0;
	Font font;
	
	/**
	 * Keeps the new font for notes, labels and symbol sizes, then repaints.
	 */
	public void fontChanged(Font f, Object obj) {
		font = f;
		repaint();
		}
	
	/**
	 * Groups of text lines that drawNotes draws at the top left in list order; each group has a
	 * name, a colour and its lines.
	 */
	LinkedList<DisplayNotes> notes = new LinkedList<DisplayNotes>();
	/**
	 * Clears all notes whatever the source and event are.
	 */
	WeakActionListener clearNotesAction = (source, event) -> clearNotes();
	
	public void clearNotes(String... n) {
		notes.clear();
		}
	
	/**
	 * Replaces groups by name, then inserts the new groups at index where, or appends them when
	 * where is past the end. Example: notes [A,B,C] and addNotes(1, B', D) first remove B, giving
	 * [A,C], then insert B' at 1, giving [A,B',C], then D at 1, giving [A,D,B',C]. So later
	 * arguments end up before earlier ones. An empty group is not inserted but still removes the
	 * old group of the same name. A negative where makes LinkedList.add throw.
	 */
	public void addNotes(int where, DisplayNotes... ns) {
		
		Iterator<DisplayNotes> iterator = notes.iterator();
		while (iterator.hasNext()) {
		    final DisplayNotes scn = iterator.next();
		    // drop existing notes that are being replaced
		    for (DisplayNotes n:ns) {
		    	   if (n.name.equals(scn.name)) {
		    		   iterator.remove();
		    		   }
		    	   }
			}
		
		
		for (DisplayNotes newn:ns) {
			if (newn.notes.size()==0) 
				continue;
			if (where > notes.size()) {
				notes.add(newn);
			} else {
				notes.add(where, newn);
				}
			}
		}
	
	/**
	 * Supplies the field used by drawGainCircles and the render scheduled in gainViewChanged.
	 */
	Task task;
	public void setTask(Task t){
		task = t;
		}

	/**
	 * Chooses the field offset over the default downward shift in drawingOffset. doPaint and
	 * findClosestUserLine set it false; findExtent and doFind set it true.
	 */
	boolean drawingField = false;
	XYZ newFieldOffset = new XYZ(0,0,0);

	void setFieldOffset(XYZ p) {
		newFieldOffset = p;
		}
	
	XYZ getFieldOffset() { return newFieldOffset; }
	
	XYZ baseCanvasOffset = new XYZ(0, 0, 0);
	JLabel info1, info2;
	/**
	 * Pixel shift added by canvasX/canvasY. Example: in normal drawing with a 600-pixel-high
	 * canvas, the result is baseCanvasOffset plus (0,100,0).
	 */
	XYZ drawingOffset() {
		if (drawingField) 
			return baseCanvasOffset.plus(getFieldOffset());
		return baseCanvasOffset.plus(0, canvas.getHeight() * offsetFraction, 0);
		}

	/**
	 * Last mouse position in canvas pixels; the wheel zoom keeps the drawing point under it in
	 * place.
	 */
	XY mouseXYOnCanvas = new XY(0, 0);// where the point was
	/**
	 * Crosshair position drawn by doPaint; a non-null value when the mouse is pressed turns the
	 * following drag into panning instead of rotation.
	 */
	XY cursorXY = new XY(0,0); // where the cursor is in canvas coordinates

	Object selectedItem;

	/**
	 * Deep copy of a two-dimensional array whose rows may differ in length.
	 */
	double[][] copy(double[][] d) {
		double[][] rval = new double[d.length][];
		for (int row = 0; row < d.length; row++) {
			double[] line = new double[d[row].length];
			for (int column = 0; column < d[row].length; column++) {
				line[column] = d[row][column];
				}
			rval[row] = line;
			}
		return rval;
		}

	/**
	 * Lists are drawn in this order. The one named "SHAPES" feeds the surfaces; "3DFIELD" and
	 * "WIRES" lists set the scale in doFind.
	 */
	ArrayList<UserLine.UserLineList> userLineLists = new ArrayList<UserLine.UserLineList>();

	SCParamList viewParamList = new SCParamList(this);
	SCTextParam viewModeParam;
	SCParam viewEleParam;
	SCParam viewAzParam;
	
	Double oldCanvasDiagonal;

	/**
	 * The drawing area. Its preferred size is never below 100 by 100 pixels.
	 */
	JPanel canvas = new JPanel() {
		@Override
		public Dimension getPreferredSize() {
			Dimension rval = super.getPreferredSize();
			if (rval.width < 100) rval.width = 100;
			if (rval.height < 100) rval.height = 100;
			return rval;
			}
		
		// Draws the note groups in a font 10% larger, but spaces lines by the base size. Example
		// with size 12: the first group starts at y=18. A group with several lines draws its name
		// at x=6 and each line indented at x=24, 12 pixels apart, then adds a 12-pixel gap. A
		// group with one line draws name and text together on one line.
		public void drawNotes(Graphics2D g2) {
			Font bigger = font.deriveFont((float) (font.getSize()*1.1));
			
			g2.setFont(bigger);
			int sz = font.getSize();
			g2.setColor(Color.BLUE);
			int y = sz;
			for (DisplayNotes nts:notes) {
				y += sz/2;
				g2.setColor(nts.color);
				boolean onlyOne = nts.notes.size() == 1; 
				if (!onlyOne) {
					g2.drawString(nts.name, sz/2, y);
					y += sz;
					for (String n:nts.notes) {
						g2.drawString(n, sz*2, y);
						y += sz;
						}
				} else {
					g2.drawString(nts.name + " " + nts.notes.get(0), sz/2, y);
					}
				y += sz;
				}
			}
		
		@Override
		public void paintComponent(Graphics g) {
			// The font may not have been set yet when the first paint arrives, so the dialog font
			// is loaded here.
			if (font==null) 
				font = PreferencesMenu.getDialogFont();
			
			// Must run before doPaint, because it sets showGrid, which drawGridIf reads.
			checkAligned(); // for grids
			
			Graphics2D g2 = (Graphics2D) g;
			g2.setFont(font);
			if (isOpaque()) {
				Color background = getBackground();
				g2.setColor(background);
				g2.fillRect(0, 0, getWidth(), getHeight());
				}
			// Order matters: background first, then the model, then axes and notes on top of it.
			doPaint(g2); // this is a NECDisplay method
			drawAxes(g2);
			drawNotes(g2);
			}
		};

	/**
	 * Rotates by the negated azimuth and by the elevation, with 0 for a missing value. Every
	 * projection in the display goes through this call.
	 */
	XYZ apply(XYZ start) {
		XYZ rval = start.rotate(-viewAzParam.asdouble(0.0), viewEleParam.asdouble(0.0));
		return rval;
		}

	XYZ xform(XYZ in) {
		return apply(in);
		}

	/**
	 * Inverts the canvasX/canvasY mapping for a pixel, giving x and an upward y, with 0 for the
	 * third coordinate. Example: a 400x300 canvas, offset (0,50) and scale 50 map pixel (250,150)
	 * to x=(250-0-200)/50=1 and y=(150-50-150)/-50=1.
	 */
	XYZ getPointInDrawing(XY p) {
		double x = (p.x - drawingOffset().x - (canvas.getWidth()/2)) / canvasScale;
		double y = (p.y - drawingOffset().y - (canvas.getHeight()/2)) / -canvasScale;
		return new XYZ(x, y, 0);
		}

	XYZ getMouseInDrawing() {
		return getPointInDrawing(mouseXYOnCanvas);
		}

	/**
	 * Rounds x times the scale and adds the canvas centre and the drawing offset.
	 */
	int canvasX(XYZ p) {
		return (int) (canvas.getWidth()/2 + (int) Math.round(p.x * canvasScale) + drawingOffset().x);
		}

	/**
	 * Drawing z goes up the screen, so the scale is negated. Example: height 300, offset y 50, z=1
	 * and scale 50 give 150-50+50=150.
	 */
	int canvasY(XYZ p) {
		return (int) (canvas.getHeight()/2 + (int) Math.round(p.z * -canvasScale) + drawingOffset().y);
	}

	/**
	 * Depth in pixels taken from the rotated y.
	 */
	int canvasZ(XYZ p) {
		return 0 + (int) Math.round(p.y * canvasScale) + 0;
		}

	/**
	 * Scales and rotates without mapping to pixels, so depth survives in y; Surface builds its
	 * vertices with this.
	 */
	XYZ xyzFromUserSpace(XYZ p) {
		XYZ tmp = spaceFromUserSpace(p);
		tmp = xform(tmp);
		return tmp;
		}

	/**
	 * The full path from user coordinates to pixels.
	 */
	XY xyFromUserSpace(XYZ p) {
		return xyFromSpace(spaceFromUserSpace(p));
		}

	XY xyFromSpace(XYZ at) {
		XYZ tmp = xform(at);
		int x = canvasX(tmp);
		int y = canvasY(tmp);
		return new XY(x, y);
		}

	void drawLineInSpace(Graphics2D g2, UserLine ul) {
		XY f = xyFromUserSpace(ul.getFrom());
		XY t = xyFromUserSpace(ul.getTo());
		g2.drawLine(f.x, f.y, t.x, t.y);
		}

	void drawLineInSpace(Graphics2D g2, XYZ from, XYZ to) {
		XY f = xyFromSpace(from);
		XY t = xyFromSpace(to);
		g2.drawLine(f.x, f.y, t.x, t.y);
		}

	/**
	 * Each axis is a quarter of the canvas height in pixels (integer division). Dividing by
	 * canvasScale keeps that screen length under zoom, before rotation foreshortens it. The labels
	 * X, Y and Z use justification 4, centred on the axis ends.
	 */
	void drawAxes(Graphics2D g2) {
		g2.setStroke(new BasicStroke(1));
		g2.setColor(Color.RED);
	    double height = canvas.getHeight()/4;
	    height /= canvasScale;
	    for (int i=0;i<3;i++) {
	    	XYZ end = new XYZ(
	    			i==0?height:0, 
	    			i==1?height:0,
	    			i==2?height:0);
		    drawLineInSpace(g2, new XYZ(0,0,0),end);
	    	drawStringInSpace(g2, "XYZ".substring(i, i+1), end, 4);
	    	}
		}

	/**
	 * Dividing r by √2 puts the ends of both diagonal strokes on a circle of radius r.
	 */
	void drawXInSpace(Graphics2D g2, XYZ at, double r) {
		XY p = xyFromSpace(at);
		r = r/Math.sqrt(2);
		g2.drawLine((int) (p.x - r), (int) (p.y - r), (int) (p.x + r), (int) (p.y + r));
		g2.drawLine((int) (p.x + r), (int) (p.y - r), (int) (p.x - r), (int) (p.y + r));
		}

	void drawCircleInSpace(Graphics2D g2, XYZ at, double r) {
		XY p = xyFromSpace(at);
		g2.drawOval((int) (p.x - r), (int) (p.y - r), (int) (r * 2), (int) (r * 2));
		}

	void drawSquareInSpace(Graphics2D g2, XYZ at, int r) {
		XY p = xyFromSpace(at);
		g2.drawRect(p.x - r, p.y - r, r * 2, r * 2);
		}

	/**
	 * Projects a drawing point to pixels and draws a string there with the justification code j.
	 */
	void drawStringInSpace(Graphics2D g2, String str, XYZ at, int j) {
		XY p = xyFromSpace(at);
		drawStringAtXY(g2, str, p, j);
		}

	/**
	 * Horizontally, j%3 of 0 starts the text 2 px right of the point, 1 centres it, and 2 ends it
	 * 2 px left. Vertically, j below 3 moves the baseline down by the ascent so the text hangs
	 * under the point, 3 to 5 moves it down by half that so the text is centred, and 6 or more
	 * keeps the baseline 2 px above the point. Code 4 centres both ways.
	 */
	void drawStringAtXY(Graphics2D g2, String str, XY p, int j) {
		double x = p.x;
		double y = p.y;
		FontMetrics m = getFontMetrics(font);
	    // j selects the justification: j % 3 is horizontal, j / 3 is vertical
		Rectangle bounds = m.getStringBounds(str, g2).getBounds();
		if (j % 3 == 0) x += 2;
		if (j % 3 == 1) x -= bounds.width/2;
		if (j % 3 == 2) x -= bounds.width + 2;
		if (j < 3) 		y -= bounds.y + m.getDescent() - 2;
		else if (j < 6) y -= bounds.y/2;
		else 			y -= 2;
		g2.drawString(str, (int) x, (int) y);
		}
	
	/**
	 * User-to-drawing space is only a uniform scale.
	 */
	XYZ spaceFromUserSpace(XYZ p) {
		return p.times(userScale);
	}

	String alignedAlong = "";
	boolean showGrid = false;
	
	/**
	 * Sets showGrid only for exact angles. Elevation exactly 90 is the top view. Elevation 0 with
	 * the azimuth, normalised into [0,360), equal to maxAz modulo 360 is the gain view; for
	 * example az -90 becomes 270 and matches maxAz -90 because 270-(-90)=360. The comparisons are
	 * exact, so in practice only snapped or tracked angles show the grid.
	 */
	void checkAligned() { // are we aligned on an axis? If so what axis?
		alignedAlong = "";
		showGrid = false;
		
		double az = viewAzParam.asdouble(0.0);
		double ele = viewEleParam.asdouble(0.0);
		
		if (ele == 90) alignedAlong = "<) Z";
		else if (Math.abs(ele) == 0) {
			az = ((az % 360) + 360) % 360;
			if ((az - maxAz) % 360 == 0)
				alignedAlong = "<) gain";
			}
		showGrid = !alignedAlong.equals("");
		}

	/**
	 * Gain levels in dB for the dashed circles inside the 0 dB rim.
	 */
	double [] gainCircles = {-5, -10, -15, -20, -30, -40, -50};
	/**
	 * Does nothing without a task and its field. radius is the pixel distance of the 0 dB point.
	 * The two upper rim arcs, 95°–180° and 0°–85°, leave a gap at the top for the "0 dB" label.
	 * The lower half is added only when drawBottom holds.
	 */
	void drawGainCircles(Graphics2D g2, XY origin, int radius) {
		if (task == null) return;
		if (task.field == null) return;
		
		double minElevation = task.field.getMinElevation();
		// the bottom half is only drawn when the field goes below zero elevation or when viewed from above
		boolean drawBottom = (minElevation != 0) || (viewEleParam.asdouble(0.0) == 90);
		
		g2.setStroke(new BasicStroke(1));
		
		// draw the outer arcs
		g2.drawArc(origin.x - radius, origin.y - radius, radius*2, radius*2, 95, 85);
		g2.drawArc(origin.x - radius, origin.y - radius, radius*2, radius*2, 0, 85);
		if (drawBottom)
			g2.drawArc(origin.x - radius, origin.y - radius, radius*2, radius*2, 180, 180);
		
		int diag = (int) (radius/Math.sqrt(2));

		// vertical line
		g2.drawLine(origin.x, origin.y - radius + 10, origin.x, origin.y + (drawBottom?radius:0));
		// horizontal line
		g2.drawLine(origin.x - radius, origin.y, origin.x + radius, origin.y);
		// diagonal lines
		int botDiag = drawBottom?diag:0;
		g2.drawLine(origin.x - diag, origin.y - diag, origin.x + botDiag, origin.y + botDiag);
		g2.drawLine(origin.x + diag, origin.y - diag, origin.x - botDiag, origin.y + botDiag);
		
		drawStringAtXY(g2, "0 dB", origin.plus(new XY(0, -radius)), 4);
		
		BasicStroke stroke = Utilities.makeStrokeDashed(1, 5, 5);
		g2.setStroke(stroke);
		
		// draw the gain circles
		for (double dB:gainCircles) {
			// Radius fraction for a level is 10^(dB/40). For example -5 dB gives about 0.75, -20
			// dB about 0.316, and -40 dB gives 0.1 of the rim radius.
			double alt = Math.sqrt(Math.exp(Math.log(10.0) * dB / 20.0));
			alt *= radius;
			int rad = (int) Math.round(alt);
			
			drawStringAtXY(g2, "" + (int) dB, origin.plus(new XY(0, -rad)), 4);
			
			g2.drawArc(origin.x - rad, origin.y - rad, rad * 2, rad * 2, 0, 
					drawBottom?360:180);
			}

		// draw small hatch marks on the circles
		g2.setStroke(new BasicStroke(1));
		// Ticks every 5°, each 3% of the radius long, pointing inward. The sine is negated because
		// screen y grows downward, so 0–180° runs over the upper half. 90° is skipped because the
		// vertical line already lies there.
		for (int i=0; i < (drawBottom?360:180); i+= 5) {
			if (i == 90) continue; // skip the vertical
			
			double theta = 2 * Math.PI * (double)i/360.0;
			double sin = -Math.sin(theta);
			double cos = Math.cos(theta);
			XYZ start = new XYZ(cos, sin, 0).times(radius);
			XYZ end = start.times(0.97);
			g2.drawLine(origin.x + (int) start.x, (int) (origin.y + start.y), 
					(int) (origin.x + end.x), (int) (origin.y + end.y));
			}
		}

	/**
	 * Comparator for the surfaces set. Surfaces whose pixel boxes do not meet sort by centroid y,
	 * larger first. Two polygons go to orderTwoSurfacesInSpace; when that settles the order, a
	 * surface whose first vertex is hidden by the other is made unselectable, so sorting also
	 * changes what can be picked. A line against a polygon uses intersections, with the sign
	 * flipped when the line comes second. Two lines compare as 0. Ties then fall back to centroid
	 * y, x and z, and finally to 1.
	 */
	int orderInSpace(Surface s0, Surface s1) {
		nop(s0.normal); nop(s1.normal);
		if (!s0.tblr.intersects(s1.tblr)) {
			return Double.compare(s1.centroid.y, s0.centroid.y);
			}
		
		if (s0.ul.symbol != 0 || s1.ul.symbol != 0) 
			S.p("symbol....");
		
		int rval;
		if (!s0.isLine() && !s1.ul.isLine()) {
			rval = orderTwoSurfacesInSpace(s0, s1);
			if (rval !=0) {
				if (hidesPoint(s0, s1.points[0])) s1.ul.setSelectable(false);
				if (hidesPoint(s1, s0.points[0])) s0.ul.setSelectable(false);
				}
		} else {
			if (s0.isLine() && (! s1.isLine())) 
				rval = orderLineAndSurfaceInSpace(s0, s1);
			else if (!s0.isLine() && s1.isLine()) 
				rval = -1 * orderLineAndSurfaceInSpace(s1, s0);
			else rval = 0; 
			}
		if (rval == 0) 
			rval = Double.compare(s0.centroid.y, s1.centroid.y);
		if (rval == 0) 
			rval = Double.compare(s0.centroid.x, s1.centroid.x);
		if (rval == 0) 
			rval = Double.compare(s0.centroid.z, s1.centroid.z);
		if (rval==0) 
			rval = 1; 
		return rval;
		}

	/**
	 * Sets d to the sign of y if d is null, then returns d while the signs agree and null once
	 * they differ. For example, d null and y -3 give -1; d -1 and y 2 give null. A zero y has sign
	 * 0 and counts as differing.
	 */
	Double signsEqual(Double d, double y) {
		double sign = Math.signum(y);
		if (d == null) // initialize 
			d = sign;
		if (sign != Math.signum(d)) 
			return null;
		return d;
		}

	/**
	 * Intersects two lines in the x–z plane. The result holds the point on each line at the
	 * crossing, each keeping its own y, so the two depths can be compared. Example: sp=(0,0,0),
	 * ep=(2,0,2), ss=(0,0,2), es=(2,0,0) give a denominator of -8, ld=0.5 and sd=-0.5, so both
	 * points are (1,0,1). Parallel lines make the denominator zero, and the results become
	 * infinite or NaN.
	 */
	XYZ [] solve(XYZ sp, XYZ ep, XYZ ss, XYZ es) {
		XYZ lv = ep.minus(sp);
		XYZ sv = ss.minus(es);
		double lpx = sp.x, lpz = sp.z;

		double lvx = lv.x, lvz = lv.z;

		double spx = ss.x, spz = ss.z;
		double svx = sv.x, svz = sv.z;

		double ld = -((lpz * svx - spz * svx - lpx * svz + spx * svz) / (lvz * svx - lvx * svz));
		double sd = -((lpz * lvx - lpx * lvz + lvz * spx - lvx * spz) / (lvz * svx - lvx * svz));

		return new XYZ[]{sp.plus(lv.times(ld)), ss.plus(sv.times(sd))};
		}

	/**
	 * Assumes the point already lies on the infinite line, as solve gives, and only checks it
	 * against the segment's x and z ranges. Each range is widened by 0.0001 of the bound's
	 * magnitude; a bound of exactly 0 gets no extra room.
	 */
	boolean isOnLine(XYZ point, XYZ start, XYZ end) {
		double minx = Math.min(start.x, end.x) - Math.abs(Math.min(start.x, end.x)) * 0.0001, maxx = Math.max(start.x, end.x) + Math.abs(Math.max(start.x, end.x)) * 0.0001;
		double minz = Math.min(start.z, end.z) - Math.abs(Math.min(start.z, end.z)) * 0.0001, maxz = Math.max(start.z, end.z) + Math.abs(Math.max(start.z, end.z)) * 0.0001;

		if (point.x < minx) return false;
		if (maxx < point.x) return false;
		if (point.z < minz) return false;
		if (maxz < point.z) return false;
		return true;
		}

	/**
	 * Logs both shapes and then uses the crossing test in intersections.
	 */
	int orderLineAndSurfaceInSpace(Surface line, Surface s) {
		S.p("line", line, "\n   s", s);
		if (nop(s.normal))
			S.p("normal out of page");
		
		int rval = intersections(line, s);
		return rval;
		}

	/**
	 * Searches for a vertex of either surface that lies inside the other's outline in x–z. If
	 * there is none, the farther centroid sorts first. Otherwise the vertex is projected along y
	 * onto both planes. The result is -1 when o's plane is nearer there (smaller y), so o is
	 * painted later, 1 in the opposite case, and 0 when the depths are equal.
	 */
	int orderTwoSurfacesInSpace(Surface s0, Surface o) {
		XYZ overlap = null;
		for (int i=0;i<s0.points.length && overlap == null;i++)
			overlap = isInside(s0.points[i], o);
		for (int i=0;i<o.points.length && overlap == null;i++)
			overlap = isInside(o.points[i], s0);

		if (overlap==null)
			return Double.compare(o.centroid.y, s0.centroid.y);
		
		XYZ p0 = projectionOnSurface(overlap, o);
		projectionOnSurface(overlap, o);

		XYZ p1 = projectionOnSurface(overlap, s0);

		int rval = 0;
		if (p0.y < p1.y)
			rval = -1;
		else if (p0.y > p1.y)
			rval = 1;
		return rval;
		}
	
	/**
	 * Casts a ray from p along +y onto the plane through the first vertex with the surface normal:
	 * d=(Po-p)·n/(L·n). Example: the plane y=2 with normal (0,-1,0) and p=(1,0,1) give
	 * d=(-2)/(-1)=2, so the result is (1,2,1). A plane seen edge-on (n.y 0) returns p unchanged.
	 */
	XYZ projectionOnSurface(XYZ p, Surface s) {
		XYZ L = new XYZ(0, 1, 0);
		XYZ Lo = p;
		XYZ Po = s.points[0];
		XYZ n = s.normal;
				
		double Ldotn = L.dot(n);
		if (Ldotn == 0) {
			return p; // ignore y 
		} else {
			double d = Po.minus(Lo).dot(n)/Ldotn;
			XYZ rval = Lo.plus(L.times(d));
			return rval;
			} 
		}

	/**
	 * True when the normal is within 0.01 of the y axis in x and z, that is, the surface faces the
	 * viewer or faces straight away.
	 */
	boolean nop(XYZ normal) {
		boolean n = Math.abs(normal.x) < 0.01 && Math.abs(normal.z) < 0.01;
		return n;
	}

	/**
	 * Works in screen space: only x and z matter, since cross.y uses only those. For each edge
	 * from one vertex to the next, without the closing edge from the last vertex back to the
	 * first, it checks whether the ends lie on opposite sides of the line. At the first crossing
	 * inside both segments, it compares the depth of the line with the depth of the edge there. If
	 * nothing crosses, it compares centroid y.
	 */
	int intersections(Surface line, Surface s) {
		XYZ l0 = line.points[0];
		XYZ l1 = line.points[1];
		XYZ lvec = l1.minus(l0);
		lvec.y = 0; // work in the x-z plane only
		for (int i=0;i<s.points.length-1;i++) {
			XYZ s0 = s.points[i];
			XYZ s1 = s.points[i+1];
			
			XYZ svec0 = s0.minus(l1);
			XYZ svec1 = s1.minus(l1);

			XYZ cross0 = lvec.cross(svec0);
			XYZ cross1 = lvec.cross(svec1);

			double sign0 = Math.signum(cross0.y);
			double sign1 = Math.signum(cross1.y);

			if (sign0==sign1) continue;
			// the edge straddles the line, so compute the intersection
			XYZ [] solutions = solve(l0, l1, s0, s1);
			if (isOnLine(solutions[0], l0, l1) && isOnLine(solutions[1],s0,s1)) {
				S.p("line", line, "\n   s", s);
				S.p("intersection.",solutions[0].y, solutions[1].y);
				return Double.compare(solutions[0].y, solutions[1].y);
				}
			}
		S.p("line", line, "\n   s", s);
		S.p("no intersection");
		return Double.compare(line.centroid.y, s.centroid.y);
		}

	/**
	 * Point-in-convex-outline test in x–z. For every edge, the sign of (vertex − point) × edge in
	 * y must match the first edge's sign. The result is the point if all match, and null
	 * otherwise. A point exactly on an edge gives sign 0 and so usually returns null.
	 */
	XYZ isInside(XYZ point, Surface s) {
		Double dir = null;
		XYZ pointxz = new XYZ(point.x, 0, point.z);
		for (int i=0;i<s.points.length;i++) {
			int j = (i+1) % s.points.length;
			XYZ vec1 = s.points[i].minus(pointxz); // a vector from the point to the surface
			XYZ vec2 = s.points[j].minus(s.points[i]); // edge around the surface
			// deal only with 2D
			vec1.y=0;
			vec2.y=0;
			XYZ cross = vec1.cross(vec2);
			double sign = Math.signum(cross.y);
			if (dir == null) dir = sign;
			if (sign != dir) return null;
			}
		return point;
		}
	
	
	/**
	 * For each edge of s0, removes the s1 vertices that lie on the side whose sign equals
	 * s0.normal.y. The result is 1 when the number left equals s0's vertex count, -1 when none is
	 * left, and 0 otherwise.
	 */
	int polygonOverlap(Surface s0, Surface s1) {
		LinkedList<XYZ> remaining = new LinkedList<XYZ>(Arrays.asList(s1.points));

		for (int i=0;i<s0.points.length;i++) {
			int j = (i+1) % s0.points.length;

			XYZ vec0 = new XYZ(s0.points[j].minus(s0.points[i]));
			vec0.y = 0; // 2D
			
			Iterator<XYZ> iterator = remaining.iterator();
			while (iterator.hasNext()) {
				XYZ p = iterator.next();
				XYZ vec1 = new XYZ(s0.points[i].minus(p));
				vec1.y = 0; // 2D

				XYZ cross = vec0.cross(vec1);
				
				if (Math.signum(cross.y) == Math.signum(s0.normal.y))
					iterator.remove();
					}
				}
			
		if (remaining.size() == s0.points.length) 
			return 1;
		else if (remaining.size() == 0) 
			return -1;
		else 
			return 0;
		}

	/**
	 * Fills the pixel arrays, the vertex sum and the bounding box. The box starts at inverted
	 * extremes of 2^30−1, so the first vertex sets it.
	 */
	void makePolygon(Surface s) {
		if (s.isLine()) {
			S.p("line shape");
			}
		s.x = new int[s.points.length];
		s.y = new int[s.points.length];
		int max = (1<<30) - 1;
		
		int num = 0;
		XYZ centroid = new XYZ(0,0,0);
		TBLR tblr = new TBLR(max, -max, max, -max);
		for (int ptr=0;ptr<s.points.length;ptr++) {
			XYZ xyz = s.points[ptr];
			XY xy = new XY(canvasX(xyz), canvasY(xyz));
			centroid = centroid.plus(xyz);
			s.x[num] = xy.x;
			s.y[num] = xy.y;
			tblr = tblr.enclose(xy.x, xy.y);
			num++;
			}
		s.num = num;
		s.centroid = centroid;
		s.tblr = tblr.inflate(1.001); // so that adjacent surfaces will have intersecting TBLRs
		}

	/**
	 * Front-facing surfaces kept in orderInSpace order. redraw and newlyRendered clear it, and
	 * doPaint rebuilds it on the next paint.
	 */
	TreeSet<Surface> surfaces = new TreeSet<Surface>();
	/**
	 * Point shapes kept outside the sorted set; drawSurfacePoints draws them after the fills
	 * unless a surface hides them.
	 */
	ArrayList<Surface> pointSurfaces = new ArrayList<Surface>();
	
	int counter  = 0;
	
	/**
	 * Uses only the "SHAPES" list. Points are shown again and collected separately. Other shapes
	 * are selectable only while they face the viewer, and only facing shapes enter the sorted set,
	 * which is where the comparator runs. Finally each facing surface hides the points strictly
	 * behind it.
	 */
	void rebuildSurfaces() {
		surfaces.clear();
		pointSurfaces.clear();
		for (UserLine.UserLineList ull : userLineLists) {
			if (!ull.name.equals("SHAPES")) 
				continue;
			for (UserLine ul : ull) {
				Surface s = new Surface(ul);
				if (s.isPoint()) {
					s.ul.setHidden(false);
					pointSurfaces.add(s);
				} else 
					s.ul.setSelectable(!s.backward); 
				if (!s.backward) 
					surfaces.add(s); 
				}
			}
		for (Surface s:pointSurfaces) 
			s.ul.setHidden(false);
		for (Surface s:surfaces) 
			hidePoint(s);
		}
	
	void dumpSurfaces(String msg) {
		S.p(surfaces.size(), "surfaces for", msg);
		for (Surface s:surfaces) {
			S.p("    ", s);
			}
		S.p("points:", pointSurfaces.size());
		for (Surface s:pointSurfaces) {
			S.p("    ",s);
			}
		S.p("");
		}
	
	/**
	 * True if any point truncates to 0 in all three coordinates. For example (0.9,-0.5,0.2)
	 * counts, while (1.0,0,0) does not.
	 */
	boolean touchesZero(XYZ... args) {
		for (XYZ p:args) {
			if (((int) p.x)==0 && ((int) p.y)==0 && ((int) p.z)==0) {
				
				return true;
				}
			}
		return false;
		}

	/**
	 * True when p is inside s's outline and s's plane at that spot is at the same depth or nearer.
	 */
	boolean hidesPoint(Surface s, XYZ p) {
		boolean rval = false;
		XYZ ol = isInside(p, s);
		if (ol!=null) {
			XYZ p0 = projectionOnSurface(ol, s);
			rval = p0.y <= p.y;
			}
		return rval;
		}
	
	/**
	 * Hides a point shape when it lies inside s's outline and strictly behind s's plane; a point
	 * level with the plane stays visible.
	 */
	void hidePoint(Surface s) {
		for (Surface p: pointSurfaces) {
			if (s==p) 
				continue;
			XYZ ol = isInside(p.points[0], s);
			if (ol==null) 
				continue;
			XYZ p0 = projectionOnSurface(ol, s);
			if (p0.y < p.points[0].y) { 
				p.ul.setHidden(true);
				}
			}
		}
	/**
	 * Paints in sorted order, so nearer surfaces overdraw. Lines draw their outline and first
	 * segment. Every other entry is cast to NECRender.ShapePoly for its fill colour, filled, then
	 * outlined. Each of its four flags adds a thick black edge: ...Ele0 on vertices 0–1, ...Phi0
	 * on 0 and the last vertex, ...Ele1 on 2–3 (this needs four vertices), and ...Phi1 on 1–2.
	 */
	void drawSurfaces(Graphics2D g2) {
		for (Surface s:surfaces) {
			if ((s.isLine())) {
				g2.setColor(s.getColor());
				g2.drawPolygon(s.x, s.y, s.num);
				g2.drawLine(s.x[0], s.y[0], s.x[1], s.y[1]);
			} else {
				g2.setColor(((NECRender.ShapePoly)s.ul).getFillColor(s));
				
				g2.fillPolygon(s.x, s.y, s.num);
				g2.setStroke(s.getStroke(false));
				g2.drawPolygon(s.x, s.y, s.num);
				
				if (s.ul instanceof NECRender.ShapePoly) {
					NECRender.ShapePoly sp = (NECRender.ShapePoly) s.ul;
					if (sp.getOnGainEle0()) {
						g2.setStroke(new BasicStroke(3));
						g2.setColor(Color.BLACK);
						g2.drawLine(s.x[0], s.y[0], s.x[1], s.y[1]);
						}
					if (sp.getOnGainPhi0()) {
						g2.setStroke(new BasicStroke(3));
						g2.setColor(Color.BLACK);
						int last = s.x.length - 1;
						g2.drawLine(s.x[0], s.y[0], s.x[last], s.y[last]);
						}
					if (sp.getOnGainEle1()) {
						g2.setStroke(new BasicStroke(3));
						g2.setColor(Color.BLACK);
						g2.drawLine(s.x[2], s.y[2], s.x[3], s.y[3]);
						}
					if (sp.getOnGainPhi1()) {
						g2.setStroke(new BasicStroke(3));
						g2.setColor(Color.BLACK);
						g2.drawLine(s.x[1], s.y[1], s.x[2], s.y[2]);
						}
					}
				}
			}
		}
	
	/**
	 * Azimuth and elevation from the previous paint. A z of -1 never equals a real view, whose z
	 * is 0, so the first paint always rebuilds.
	 */
	XYZ lastView = new XYZ(0, 0, -1);
	
	/**
	 * Every list starts from a black 2-pixel stroke. "SHAPES" draws fills, then points, then the
	 * grid. Other lists draw the grid first. Each of their lines gets its label at the midpoint;
	 * the stroke, segment dots and end dots appear only when its ends differ; symbols go at the
	 * midpoint. The crosshair, half the font size across, comes last.
	 */
	void doPaint(Graphics2D g2) {
		drawingField = false;
		XYZ view = new XYZ(viewAzParam.asdouble(0.0), viewEleParam.asdouble(0.0), 0);
		if (! view.equals(lastView) || surfaces.size() == 0) {
			rebuildSurfaces();
			}
		lastView = view;
		for (UserLine.UserLineList ull : userLineLists) {
				g2.setColor(Color.BLACK);
				g2.setStroke(new BasicStroke(2));
				drawingField = false;
				if (! ull.getVisible()) 
					continue;
				if (ull.name.equals("SHAPES")) {
					drawSurfaces(g2);
					drawSurfacePoints(g2);
					drawGridIf(g2, ull);
					continue;
					}

				drawGridIf(g2,  ull);

				g2.setStroke(new BasicStroke(2));
				for (UserLine ul : ull) {
					XYZ f = spaceFromUserSpace(ul.getFrom());
					XYZ t = spaceFromUserSpace(ul.getTo());
					XYZ mid = f.plus(t).div(2.0);
					boolean highlighted = ul == selectedItem;
					g2.setStroke(ul.getStroke(highlighted));
					g2.setColor(ul.getColor(highlighted));
					if (ul.label != null && ! ul.label.equals("")) {
						drawStringInSpace(g2, ul.label, mid, 0);
						}
					if (! f.equals(t)) {
						drawLineInSpace(g2, ul);
						drawSegments(g2, f, t, ul.dots);
						}
					drawSymbols(g2, mid, ul.symbol);
					}
				}

			if (cursorXY != null) {
				g2.setColor(Color.BLACK);
				g2.setStroke(new BasicStroke(1));
				int sz = font.getSize() / 2;
				XY xy = cursorXY;
				g2.drawLine(xy.x - sz, xy.y, xy.x + sz, xy.y);
				g2.drawLine(xy.x, xy.y - sz, xy.x, xy.y + sz);
				g2.drawOval(xy.x - sz, xy.y - sz, sz * 2, sz * 2);
				}
			}

		/**
		 * Draws gain circles only for GAIN-axis lists in an aligned view. The radius is the pixel
		 * distance from the origin to the list's unity point.
		 */
		void drawGridIf(Graphics2D g2, UserLine.UserLineList ull) {
			if (showGrid) {
			if (ull.axes == UserLine.UserLineList.Axes.GAIN) {
				XY origin = xyFromSpace(new XYZ(0, 0, 0));
				XYZ unity = ull.getAxisUnityPoint();
				XY p = xyFromSpace(unity);
				int radius = (int) p.minus(origin).length();
				drawGainCircles(g2, origin, radius);
				return;
				}
			}
			}
		
		/**
		 * Draws the symbols of point shapes that no surface hides, with a 3-pixel stroke.
		 */
		void drawSurfacePoints(Graphics2D g2) {
			for (Surface s:pointSurfaces) {
				if (s.ul.hidden) 
					continue;
				XYZ at = spaceFromUserSpace(s.ul.getFrom());
				g2.setColor(Color.BLACK);
				g2.setStroke(new BasicStroke(3));
				drawSymbols(g2, at, s.ul.symbol);
				}
			}

		/**
		 * Bit flags that can be combined: 1 is a circle of half the font size, 2 a square, 4 a
		 * 2-pixel dot, and 8 an X. For example 5 gives a large circle with a dot in its centre.
		 */
		void drawSymbols(Graphics2D g2, XYZ mid, int symbol) {
			if ((symbol & 1) != 0) {
				drawCircleInSpace(g2, mid, g2.getFont().getSize()*1/2);
				}
			if ((symbol & 2) != 0) {
				drawSquareInSpace(g2, mid, g2.getFont().getSize()*1/2);
				}
			if ((symbol & 4) != 0) {
				drawCircleInSpace(g2, mid, 2);
				}
			if ((symbol & 8) != 0) {
				drawXInSpace(g2, mid, g2.getFont().getSize()*1/2);
			}
		}

		boolean showWireEnds = true;
		boolean showWireSegments = true;

		MenuBar menuBar;
		
		/**
		 * Zero segments draws nothing. Otherwise num+1 evenly spaced dots include both ends; for
		 * example num 4 puts dots at fractions 0, .25, .5, .75 and 1. The end dots drawn after
		 * them are black.
		 */
		void drawSegments(Graphics2D g2, XYZ f, XYZ t, int num) {
			if (num == 0) return;
			if (showWireSegments) {
				g2.setColor(Color.BLUE);
				for (double s = 0; s <= num; s++) {
					XYZ at = t.minus(f).times(s / num).plus(f);
					drawCircleInSpace(g2, at, 2);
					}
				}
			if (showWireEnds) {
				g2.setColor(Color.BLACK);
				drawCircleInSpace(g2, f, 2);
				drawCircleInSpace(g2, t, 2);
				}
			}

		/**
		 * Sets entries smaller than 1e-9 in magnitude to exactly 0, in place.
		 */
		void cleanUp(double[][] tmp) {
			for (int i = 0; i < tmp.length; i++) {
				for (int j = 0; j < tmp[i].length; j++) {
					if (Math.abs(tmp[i][j]) < 1e-9) {
						tmp[i][j] = 0.0;
						}
					}
				}
			}

		/**
		 * Expects at least a 3x3 array and prints only its top-left 3x3.
		 */
		void printArray(String msg, double[][] tmp) {
			S.p(msg);
			for (int i = 0; i < 3; i++) {
				S.p(tmp[i][0], tmp[i][1], tmp[i][2]);
			}
		}

		/**
		 * Builds a rotation by theta (radians) about axis which (0, 1 or 2) and passes it as the
		 * first factor to Matrices.multiply with m. Example: which=2 gives second=0 and third=1,
		 * so the top-left block is [[cos,-sin],[sin,cos]].
		 */
		double[][] rotateAboutAxis(double[][] m, int which, double theta) {
			double[][] rot = new double[3][3];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					rot[i][j] = 0;
					}
				}
			int second = (which + 1) % 3;
			int third = (which + 2) % 3;
			double cos = Math.cos(theta);
			double sin = Math.sin(theta);

			rot[which][which] = 1;
			rot[second][second] = cos;
			rot[third][third] = cos;
			rot[second][third] = -sin;
			rot[third][second] = sin;
			double[][] tmp = Matrices.multiply(rot, m);
			cleanUp(tmp);
			return tmp;
			}

		/**
		 * Sets azimuth -10 and elevation 20, no offset and a scale of 50.
		 */
		void initVantage() {
			resetView();
			baseCanvasOffset = new XYZ(0, 0, 0);
			canvasScale = 50;
			}
	
		/**
		 * Keeps the dialog on top while the pinned menu button is selected.
		 */
		ItemListener pinnedRadioButtonItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean tmp = menuBar.pinnedRadioButton.isSelected();
				setAlwaysOnTop(tmp);
		   		}
		   	};
		
		static final String INDEPENDENT = "free";
		static final String TRACKG = "track gain";
		static final String TRACKX = "track x";

		JPanel fieldReport;
		JPanel elementsAndControls;
		JPanel viewPanel;
		JFrame relativeTo;
		
		JSlider phiSlider;
		JSlider eleSlider;
		
		boolean isPinned() { 
			return menuBar.pinnedRadioButton.isSelected();
			}

		public void restoreOnTop() {
			if (isPinned()) {
				toFront();
				}
			}

		
		boolean inTrackGMode() {
			return viewModeParam.asText().equals(TRACKG);
			}
		
		boolean inTrackXMode() {
			return viewModeParam.asText().equals(TRACKX);
			}
		
		/**
		 * Normalises both angles, then moves the sliders to the negated values. slidersListener
		 * writes back only when a value differs, so this does not loop.
		 */
		Object viewpointChanged() {
			Utils.normalizeAngle(viewAzParam, 180);
			Utils.normalizeAngle(viewEleParam, 180);
			
			phiSlider.setValue((int) (-viewAzParam.asdouble(0.0)));
			eleSlider.setValue(-(int) viewEleParam.asdouble(0.0));

			GBL.paintThis(canvas);
			return null;
			}

		/**
		 * "track x" forces azimuth thruAz and elevation 0; "track gain" forces azimuth maxAz and
		 * leaves elevation alone. The result tells whether a tracking mode is active.
		 */
		boolean trackGainIfTracking() {
			if (inTrackXMode()) {
				viewAzParam.update(thruAz, false);
				viewEleParam.update(0.0, false);
				return true;
				} else if (inTrackGMode()) {
				viewAzParam.update(maxAz, false);
				return true;
				}
			return false;
			}
			
		
		/**
		 * Runs when the view mode changes. It schedules a new render if a task is set, greys the
		 * snap buttons while tracking, and switches both angle parameters to report-only mode
		 * while tracking.
		 */
		Object gainViewChanged() {
			boolean amTracking = trackGainIfTracking();
			
			if (task != null) 
				MyExecuteLater.later("NECDisplay", () -> NECRender.render(task));
		
			Color c = Color.BLACK;
			if (amTracking) c = Color.LIGHT_GRAY;
			for (SimpleLabel btn:snapButtons) {
				btn.setColor(c);
				}

			viewAzParam.setJustReport(amTracking);
			viewEleParam.setJustReport(amTracking);

			return null;
			}
		

		/**
		 * Must run before any paint, because painting and projection read viewAzParam and
		 * viewEleParam.
		 */
		void addParams() {
			viewParamList.setGrid(new Dimension(1, 3));
			viewModeParam = viewParamList.addTextParam(INDEPENDENT, "view", e -> gainViewChanged(), 4);
			viewModeParam.addOption(TRACKG, TRACKX, INDEPENDENT);
			
			viewAzParam = viewParamList.addParam("0", "viewAz", e -> viewpointChanged());
			viewAzParam.setIncrementMode("linear", Complex.ONE);
			viewAzParam.setChartUpdateMode(SCSimpleParam.ChartUpdateMode.NONE);
			
			viewEleParam = viewParamList.addParam("0", "viewEle", e -> viewpointChanged());
			viewEleParam.setIncrementMode("linear", Complex.ONE);
			viewEleParam.setChartUpdateMode(SCSimpleParam.ChartUpdateMode.NONE);
			}
		
		/**
		 * Sliders hold negated angles. Updating only when they differ avoids ping-pong with
		 * viewpointChanged, which sets the sliders.
		 */
		ChangeListener slidersListener =  (ce) -> {
			Object src = ce.getSource();
			if (src==phiSlider) {
				if (viewAzParam.asdouble(0.0) != -phiSlider.getValue())
					viewAzParam.update(-phiSlider.getValue(), true);
				redraw();
				}
			if (src==eleSlider) { 
				if (viewEleParam.asdouble(0.0) != -eleSlider.getValue())
					viewEleParam.update(-eleSlider.getValue(), true);
				redraw();
				}
			};
			
		/**
		 * Lays out the info labels on top, the element controls on the left, the canvas with its
		 * azimuth slider below and elevation slider to the right in the centre, and the field
		 * report on the right. Resizing the canvas clears the sorted surfaces through redraw.
		 */
		public NECDisplay(JFrame rel2) {
			super(rel2, "NEC Display");
			
			// The menu bar receives a callback that paints the model through doPaint.
			menuBar = new MenuBar(this, canvas, (Graphics2D g2) -> doPaint(g2));
			menuBar.pinnedRadioButton.addItemListener(pinnedRadioButtonItemListener);
			setJMenuBar(menuBar);

			setMinimumSize(new Dimension(0,0));
			relativeTo = rel2;
			setPreferredSize(new Dimension(200, 150));
			setLocation(-1, -1);
			setLayout(new BorderLayout());
			fieldReport = new JPanel() {
				public void paintComponent(Graphics g) {
					Graphics2D g2 = (Graphics2D) g;
					g2.setColor(Color.WHITE);
					g2.fillRect(0, 0, getWidth(), getHeight());
					super.paintComponent(g);
					}
				};
			fieldReport.setLayout(new BoxLayout(fieldReport, BoxLayout.Y_AXIS));
			fieldReport.setOpaque(true);
			fieldReport.setBackground(Color.WHITE);

			elementsAndControls = new JPanel() {
				public void paintComponent(Graphics g) {
					Graphics2D g2 = (Graphics2D) g;
					g2.setColor(Color.WHITE);
					g2.fillRect(0, 0, getWidth(), getHeight());
					super.paintComponent(g);
					}
				};
			elementsAndControls.setLayout(new BoxLayout(elementsAndControls, BoxLayout.Y_AXIS));
			elementsAndControls.setOpaque(true);
			elementsAndControls.setBackground(Color.WHITE);
			
			JPanel infoPanel = new JPanel();
			infoPanel.setOpaque(true);
			infoPanel.setBackground(Color.WHITE);
			infoPanel.setLayout(new BorderLayout());
			info1 = new JLabel(" ", JLabel.CENTER);
			info1.setOpaque(true);
			info1.setBackground(Color.WHITE);
			info2 = new JLabel(" ", JLabel.CENTER);
			info2.setOpaque(true);
			info2.setBackground(Color.WHITE);
			
			infoPanel.add(info1, BorderLayout.NORTH);
			infoPanel.add(info2, BorderLayout.SOUTH);
			Border blackLine = BorderFactory.createLineBorder(Color.black);
			infoPanel.setBorder(blackLine);
			
			blackLine = BorderFactory.createLineBorder(Color.black);
			canvas.setBorder(blackLine);
			
			canvas.setName("NECDisplayCanvas");
			canvas.setOpaque(true);
			canvas.setBackground(Color.WHITE);

			canvas.setLayout(null);
		
			// set up the view panel with its sliders
			viewPanel = new JPanel();
			viewPanel.setOpaque(true);
			viewPanel.setBackground(Color.WHITE);
			viewPanel.setLayout(new BorderLayout());

			phiSlider = new JSlider(-180, 180, 0);

	        viewPanel.add(phiSlider, BorderLayout.SOUTH);

			eleSlider = new JSlider(JSlider.VERTICAL, -180, 180, 0);
			eleSlider.addChangeListener(slidersListener);
	        viewPanel.add(eleSlider, BorderLayout.EAST);

			phiSlider.addChangeListener(slidersListener);
			
			viewPanel.setBorder(BorderFactory.createLineBorder(Color.black));
			canvas.setBorder(null);
			viewPanel.add(canvas, BorderLayout.CENTER);

			add(viewPanel, BorderLayout.CENTER);
			
			add(infoPanel, BorderLayout.NORTH);
			add(elementsAndControls, BorderLayout.WEST);
			add(fieldReport, BorderLayout.EAST);
		
			invalidate();
			canvas.addComponentListener(new ComponentAdapter() {
				public void componentMoved(ComponentEvent e) {
					}

				public void componentResized(ComponentEvent e) {
					redraw();
					}
				});
			addParams();
			invalidate();
			repaint();
			FontUtils.addFontChangeListener(this, null);
			new MouseEventContainer(canvas, this);
			}

		public void repaint() {
			super.repaint();
			}

		/**
		 * Scale per shared index, as given by each list's getSharedIndex. doFind recomputes them
		 * and always sets index 1 back to 1.
		 */
		public double[] sharedScales = {.1, 1, 1, 1, 1, 1};
		double[] defaultSharedScales = {.1, 1, 1, 1, 1, 1};
		SimpleLabel resetViewButton;

		static final String AUTOFIT = "Auto fitting";
		static final String MANUALFIT = "Manual fitting";

		SimpleLabel autoFitButton;

		/**
		 * Adds a list and rebuilds the control column so the list gets its own element control.
		 */
		public void add(UserLine.UserLineList ull) {
			userLineLists.add(ull);
			rebuild();
			rebuildButtons();
			}

		public void rebuild() {
			rebuildButtons();
			repaint();
			}

		void addElement(UserLine.UserLineList ull) {
			ElementControl ec = new ElementControl(this, ull);
			elementsAndControls.add(ec);
			}

		void buildFindButton() {
			// Fits the view to the data and keeps the current angles.
			findButton = new SimpleLabel("find", (mec) -> {
				if (mec.clickedP()) {
					doFind(false);
					}
				return true;
				}
			);
			}

		void buildResetViewButton() {
			// Resets the angles, offset and scale, then fits the view.
			resetViewButton = new SimpleLabel("reset", (mec) -> {
				if (mec.clickedP()) {
					doFind(true);
					}
				return true;
				}
			);
			}

		void buildAutoFitButton() {
			autoFitButton = new SimpleLabel(MANUALFIT, (mec) -> {
				if (mec.clickedP()) {
					updateAutoFit();
					}
				return true;
				}
			);
			}

		boolean autoFitting = false;

		/**
		 * While auto fitting is on, each newlyRendered call fits the view again.
		 */
		void updateAutoFit() {
			autoFitting = !autoFitting;
			String txt = autoFitting ? AUTOFIT : MANUALFIT;
			autoFitButton.setText(txt);
			autoFitButton.repaint();
			redraw();
			}

		String[] dotModes = {"segments", "wires ends", "no dots"};
		int dotMode = 0;
		SimpleLabel segmentsButton;
		SimpleLabel snapXButton, snapYButton, snapZButton, snapGButton;

		void buildSegmentsButton() {
			segmentsButton = new SimpleLabel(dotModes[dotMode], (mec) -> {
				if (mec.clickedP()) {
					doSegments();
					}
				return true;
				}
			);
			}

		/**
		 * Cycles 0→1→2→0: 0 shows segment dots and wire ends, 1 only wire ends, and 2 no dots.
		 */
		void doSegments() {
			dotMode = ++dotMode % dotModes.length;
			showWireSegments = dotMode == 0;
			showWireEnds = dotMode == 0 || dotMode == 1;
			updateSegmentsButtonText();
			}

		/**
		 * The button text comes from the two flags, not from dotModes.
		 */
		void updateSegmentsButtonText() {
			String txt = "no dots";
			if (showWireEnds) txt = "wire ends";
			if (showWireSegments) txt = "segment";
			segmentsButton.setText(txt);
			segmentsButton.repaint();
			redraw();
			}

		SimpleLabel[] snapButtons = new SimpleLabel[0];
		SimpleLabel findButton;

		/**
		 * Angles received in newlyRendered, used by the tracking modes and by checkAligned.
		 */
		double thruAz;
		double thruEle;
		double maxAz, maxEle;
		
		/**
		 * Each snap sets the azimuth first, then lets tracking override it, and sets the elevation
		 * last, so the elevation always wins. The G snap sets azimuth maxAz a second time after
		 * tracking.
		 */
		void buildSnapButtons() {
			snapXButton = new SimpleLabel(SNAPX, (mic) -> {
				if (mic.pressedP()) {
					viewAzParam.update(90.0, true);
					trackGainIfTracking();
					viewEleParam.update(0.0, true);
					}
				return true;
				});
			
			snapYButton = new SimpleLabel(SNAPY, (mic) -> {
				if (mic.pressedP()) {
					viewAzParam.update(0.0, true);
					trackGainIfTracking();
					viewEleParam.update(0.0, true);
					}
				return true;
				});
			
			snapZButton = new SimpleLabel(SNAPZ, (mic) -> {
				if (mic.pressedP()) {
					viewAzParam.update(0.0, true);
					trackGainIfTracking();
					viewEleParam.update(90.0, true);
					}
				return true;
				});
			
			snapGButton = new SimpleLabel(SNAPG, (mic) -> {
				if (mic.pressedP()) {
					viewAzParam.update(0.0, true);
					trackGainIfTracking();
					viewAzParam.update(maxAz, true);
					viewEleParam.update(0.0, true);
					}
				return true;
				});
			
			snapButtons = new SimpleLabel[]{snapXButton, snapYButton, snapZButton, snapGButton};
			}

		void resetView() {
			viewAzParam.update(-10.0, true);
			viewEleParam.update(20.0, true);
			}
	
		/**
		 * Zeroes the field offset and sets drawingField so that pixel positions come out relative
		 * to the canvas centre, then collects both ends of every line. The field offset is
		 * restored afterwards, but drawingField stays true.
		 */
		TBLR findExtent(UserLine.UserLineList ull){
			TBLR extent = new TBLR(
					Integer.MAX_VALUE,
					Integer.MIN_VALUE,
					Integer.MAX_VALUE,
					Integer.MIN_VALUE);
			XYZ oldFieldOffset = getFieldOffset();
			setFieldOffset(new XYZ(0,0,0));
			
			drawingField = true;
			for (UserLine ul:ull) {
				XY tmp = xyFromUserSpace(ul.getFrom());

				tmp = tmp.minus(canvas.getWidth()/2, canvas.getHeight()/2); 
				extent = extent.enclose(tmp);
				tmp = xyFromUserSpace(ul.getTo());
				tmp = tmp.minus(canvas.getWidth()/2, canvas.getHeight()/2); 
				extent = extent.enclose(tmp); 
				}
			setFieldOffset(oldFieldOffset);
			return extent;
			}
		
		public JPanel getFieldReportPanel() {
			return fieldReport;
			}
		
		/**
		 * Stores the angles from the new render, applies tracking again, and clears the surfaces
		 * so they are rebuilt. If auto fitting is on, it fits the view. It recolours the lists and
		 * greys the dots button when no line has segments. segmentsButton must exist, which needs
		 * rebuildButtons to have run.
		 */
		public void newlyRendered(double mAz, double mEl, double taz, double tele) {
			thruAz = taz; 
			thruEle = tele;
			maxAz = mAz;
			maxEle = mEl;
			
			trackGainIfTracking();

			surfaces.clear();
			
			if (autoFitting) doFind(false);
			
			boolean someDots = false;
			for (UserLine.UserLineList ull : userLineLists) {
				ull.colorize();
				for (UserLine ul : ull) 
					someDots = someDots || (ul.dots != 0); 
				}
			segmentsButton.setColor(someDots?Color.BLACK:Color.LIGHT_GRAY);
			repaintAll();
			}
		
		boolean offsetFieldMode = false;

		/**
		 * Sets the scale to 1 and the offsets to zero, then merges the pixel extents of the
		 * "3DFIELD" and "WIRES" lists per shared index; every extent starts from the origin. Each
		 * scale is chosen so the farthest extent fills a third of the canvas less 10 pixels.
		 * Example: a 610x410 canvas and extents of 2 px in x and 1 px in y give min(600/2/3,
		 * 400/1/3)=100. An index with zero extent divides by zero and becomes infinite.
		 */
		void doFind(boolean initVantage) {
			if (initVantage) 
				initVantage();
			canvasScale = 1;
			drawingField = true;
			baseCanvasOffset = new XYZ(0,0,0);
			TBLR [] tblrs = new TBLR[sharedScales.length];
			for (int i=0;i<sharedScales.length;i++) {
				tblrs[i] = new TBLR(0,0,0,0);
				sharedScales[i] = 1;
				}
			
			Dimension cSize = new Dimension(
					canvas.getWidth() - 10, 
					canvas.getHeight() - 10
					);
			for (int scn=0;scn<userLineLists.size();scn++) {
				UserLine.UserLineList ull = userLineLists.get(scn);
				String name = ull.name;
				if (name.equals("3DFIELD") || name.equals("WIRES")) {					
					TBLR extent = findExtent(ull);
					TBLR union = tblrs[ull.getSharedIndex()].enclose(extent);
					tblrs[ull.getSharedIndex()] = union;
					} 
				}
			
			for (int i=0;i<sharedScales.length;i++) {
				TBLR extent = tblrs[i];
				double furthestX = 
						Math.max(Math.abs(extent.left), Math.abs(extent.right));
				double furthestY = 
						Math.max(Math.abs(extent.top), Math.abs(extent.bottom));
				
				double hScale = cSize.width / furthestX / 3.0;
	        	double vScale = cSize.height / furthestY / 3.0;

	        	double scale = Math.min(vScale, hScale);
	        	sharedScales[i] *= scale;
				}
			sharedScales[1] = 1;
			if (initVantage) baseCanvasOffset = new XYZ(0,0,0);
			redraw();
			}

		final String UPDOWN = "\u2194";
		final String LEFTRIGHT = "\u2195";
		final String FOLLOWGAIN = "follow gain";
		final String FREEHAND = UPDOWN + " " + LEFTRIGHT;
		final String SNAPX = "snap X";
		final String SNAPY = "snap Y";
		final String SNAPZ = "snap Z";
		final String SNAPG = "snap G";
		final String SNAPLR = "snap >) " + UPDOWN;
		final String SNAPUD = "snap >) " + LEFTRIGHT;

		String lastSelect = FREEHAND;
		SimpleLabel space0 = new SimpleLabel(" ", false);
		SimpleLabel space1 = new SimpleLabel(" ", false);

		SimpleLabel elementsLabel = new SimpleLabel("elements", false);
		SimpleLabel snapLabel = new SimpleLabel(" ", false);
		SimpleLabel viewLabel = new SimpleLabel("view point", false);
		
		/**
		 * Rebuilds the left column from scratch in a fixed order: the element controls, the dots
		 * button, the snap buttons, find, reset, auto fit, and the view parameters. New snap
		 * labels replace snapButtons, which gainViewChanged recolours.
		 */
		void rebuildButtons() {
			elementsAndControls.removeAll();

		    elementsAndControls.add(elementsLabel);
		    
			for (UserLine.UserLineList ull : userLineLists)
				addElement(ull);
			
			
			buildSegmentsButton();
			elementsAndControls.add(segmentsButton);
			elementsAndControls.repaint();

			elementsAndControls.add(space0);
			
			elementsAndControls.add(snapLabel);

			buildSnapButtons();
			elementsAndControls.add(snapXButton);
			elementsAndControls.add(snapYButton);
			elementsAndControls.add(snapZButton);
			elementsAndControls.add(snapGButton);

			buildFindButton();
			elementsAndControls.add(findButton);

			buildResetViewButton();
			elementsAndControls.add(resetViewButton);
			
			buildAutoFitButton();
			elementsAndControls.add(autoFitButton);
			elementsAndControls.repaint();

			elementsAndControls.add(space1);
		    elementsAndControls.add(viewLabel);

		    elementsAndControls.add(viewParamList.getPrimaryImage());
		    
			elementsAndControls.validate();
			}

		public void clearLines() {
			for (UserLine.UserLineList ull : userLineLists)
				ull.clear();
			redraw();
			}


		/**
		 * Static, so it is shared by every display. The first expose makes the dialog half the
		 * enclosing window's size and offsets it by a quarter; for example a window of 800x600
		 * gives 400x300 at (200,150).
		 */
		static public boolean neverBefore = true;
		
		public void expose() {
			if (neverBefore) {
				neverBefore = false;
				Window win = isInsideWindow;
				S.p("win", win);
				if (win!=null) {
					Dimension wSize = win.getSize();
					int w = wSize.width/2;
					int h = wSize.height/2;
					int x = wSize.width/4;
					int y = wSize.height/4;
					setSize(w,h);
					setSatelliteOffset(new Point(x, y));
					}
				}
			// Only a hidden dialog is made visible and laid out; trackRoot, toFront and a later
			// validate run on every call.
			if (! isVisible()) {
				setVisible(true);
				validate();
				repaint();
				}
		
			trackRoot();
			toFront();
			MyExecuteLater.later("tweak", () -> validate());
			}

		int cubeNum = 1;

		/**
		 * Joins the 8 corners of a unit cube wherever two differ in exactly one coordinate, which
		 * gives 12 edges named "1" to "12", shifted by offset. The list keeps its own scale
		 * factor, and the first edge gets 5 segment dots.
		 */
		UserLine.UserLineList makeCube(XYZ offset) {
			UserLine.UserLineList cube = new UserLine.UserLineList(
					sharedScales, 0, UserLine.UserLineList.Axes.XYZ, "cube" + (cubeNum++), 2, Color.BLACK, 4, Color.GREEN) {
				double scale = 1.0;
				@Override
				public double getScale() {
					return scale;
					}
				
				@Override
				public void updateScale(double factor){
					scale *= factor;
					}
				};

			ArrayList<XYZ> points  = new ArrayList<XYZ>();
			for (int x = 0; x <= 1; x++) {
				for (int y = 0; y <= 1; y++) {
					for (int z = 0; z <= 1; z++) {
						points.add(new XYZ(x, y, z));
						}
					}
				}
			int num = 0;
			for (int i = 0; i < points.size(); i++) {
				for (int j = i + 1; j < points.size(); j++) {
					XYZ p1 = points.get(i);
					XYZ p2 = points.get(j);
					
					int diffs = 0;
					if (p1.x != p2.x) diffs++;
					if (p1.y != p2.y) diffs++;
					if (p1.z != p2.z) diffs++;
					if (diffs == 1) {
						UserLine ul = new UserLine("" + (++num), p1.plus(offset), p2.plus(offset));
						cube.add(ul);
						}
					}
				}

			cube.get(0).dots = 5;
			
			
			return cube;
			}

		/**
		 * Unselectable lines are infinitely far. Otherwise the method bisects in screen space,
		 * halving toward whichever end is nearer the target, until the projected ends are under 3
		 * px apart. It then stores that end in ul.closest and returns its pixel distance, halved
		 * for lines with a symbol so they win more easily. A ShapePoly counts as the single point
		 * at its start.
		 */
		double closestApproachTo(UserLine ul, XY target){
			if (!ul.getSelectable()) 
				return Double.MAX_VALUE;
			XYZ end1 = ul.getFrom();
			XYZ end2 = ul.getTo();
			if (ul instanceof NECRender.ShapePoly)
				end2 = end1;
			double aClosest = Double.MAX_VALUE;

			while (true) {
				XY canvas1 = xyFromUserSpace(end1);
				XY canvas2 = xyFromUserSpace(end2);
				if (canvas1.distanceTo(canvas2) < 3) {
					aClosest = canvas1.distance(target);
					ul.closest = end1;
					if (ul.symbol != 0) aClosest /= 2;
					return aClosest;
					}
				if (canvas1.distance(target) < canvas2.distance(target))
					end2 = end1.plus(end2).div(2.0);
				else
					end1 = end1.plus(end2).div(2.0);
				}
			}
			
		XYZ sumDiff = new XYZ(0,0,0);
		
		/**
		 * Takes the nearest line over the visible lists. On a tie, a line with no closest point
		 * wins, or else the one whose closest point has the larger z. Anything more than 10 pixels
		 * away gives null.
		 */
		UserLine findClosestUserLine(XY target) {
			UserLine closest = null;
			double distance = Double.MAX_VALUE;
			if (userLineLists.size() == 0) return null;

			for (UserLine.UserLineList ull : userLineLists) {
				drawingField = false;
				if (!ull.getVisible()) continue;
				
				for (UserLine ul : ull) {
					double aClosest = closestApproachTo(ul, target);
					boolean adopt = false;
					if (closest == null)
						adopt = true;
					else if (aClosest < distance)
						adopt = true;
					else if (aClosest == distance) {
						adopt = 
								(ul.closest == null) ||
								((closest.closest != null) && (ul.closest.z > closest.closest.z));
						}
					if (adopt) {
						distance = aClosest;
						closest = ul;
						}
					}
				}
			if (distance > 10) return null;
			return closest;
			}
	
	/**
	 * Asks the view parameter list for its focused editor, or returns null when there is no list.
	 */
	LineEditable seekFocusWorker() {
		LineEditable rval = null;
		if (viewParamList!=null) {
			rval = viewParamList.seekFocus();
			}

		return rval;
		}
	
	public LineEditable seekFocus() {
		return seekFocusWorker();
		}
	

		/**
		 * Clearing the surfaces makes the next paint re-sort them for the current view.
		 */
		void redraw() {
			surfaces.clear();
			canvas.repaint();
			}

		XY startDragXY = null;
		int startHextant = -1;
		boolean panning = false;
		
		/**
		 * A press records the drag start and its grid cell, and pans only if the crosshair is
		 * showing. A wheel event zooms the canvas, or scales the selected line, by the wheel
		 * preference plus 1 per notch; the shrink branch runs once per event however negative the
		 * amount. A move selects the nearest line. The result is always false, so the event keeps
		 * passing on.
		 */
		public boolean mouseEventHandler(MouseEventContainer mec) {
			mouseXYOnCanvas = mec.getLocationInThis(canvas);
			
			if (mec.pressedP()) {
				startDragXY = mouseXYOnCanvas;
				startHextant = getHextant(mouseXYOnCanvas);
				panning = (cursorXY != null);
				}
			
			if (mec.releasedP()) {
				panning = false;
				}
			
			if (mec.wheelP()) {
				int amount = mec.wheelAmount();
				UserLine ul = null;
				boolean userScaling = selectedItem instanceof UserLine;
				XYZ startMouseInDrawing = getMouseInDrawing();
				double wg = GBL.thePreferencesMenu.getWheelScale(4);
				wg = wg + 1;
				XY startDot = null;
				if (userScaling) {
					ul = ((UserLine) selectedItem);
					startDot = xyFromUserSpace(ul.getMiddle());
				}
				
				while (amount > 0) {
					amount--;
					if (userScaling) 
						((UserLine) selectedItem).updateScale(wg);
					else 
						canvasScale *= wg;
					}
				if (amount < 0) {
					amount++;
					if (userScaling) 
						((UserLine) selectedItem).updateScale(1.0/wg);
					else
						canvasScale *= 1/wg;
					}
				
				// Moves the offset so the point under the mouse stays put. Example: at drawing x=1
				// going from scale 50 to 60, the mouse now reads 50/60≈0.833, and 0.167×60 shifts
				// the offset by 10 px back under the cursor.
				XYZ endMouseInDrawing = getMouseInDrawing();
				XYZ diffInDrawing = endMouseInDrawing.minus(startMouseInDrawing);
				XYZ move = diffInDrawing.times(canvasScale);
				baseCanvasOffset = new XYZ(move.x, -move.y, 0).plus(baseCanvasOffset);
				
				// When a line is being scaled, its midpoint is kept in place instead.
				if (userScaling) {
					XY endDot = xyFromUserSpace(ul.getMiddle());
					XYZ diff = new XYZ(endDot.minus(startDot));
					sumDiff = sumDiff.plus(diff);
					baseCanvasOffset = new XYZ(-diff.x, -diff.y, 0).plus(baseCanvasOffset);
				}
				redraw();
				}
			
			if (mec.draggedP()) {
				if (panning) {
					// One pixel of drag is one unit of azimuth or elevation. With ctrl held, both
					// axes change.
					XY diff = mouseXYOnCanvas.minus(startDragXY);
					baseCanvasOffset = baseCanvasOffset.plus(diff.x, diff.y, 0);
					startDragXY = mouseXYOnCanvas;
					cursorXY = startDragXY;
					redraw();
				} else {
					XY diff = mouseXYOnCanvas.minus(startDragXY);
					startDragXY = mouseXYOnCanvas;
					if (! mec.ctrlP()) {
						// unless ctrl is pressed, the drag is constrained by where it started:
						// top/bottom middle only changes elevation, left/right middle only azimuth
						if (startHextant == 1 || startHextant == 7) 
							diff.x = 0;
						else if (startHextant == 3|| startHextant == 5) 
							diff.y = 0;
						else 
							return false;
						}
					if (diff.x != 0) 
						viewAzParam.update(viewAzParam.asdouble(0.0) - diff.x, true);
					if (diff.y != 0) 
						viewEleParam.update((viewEleParam.asdouble(0.0) + diff.y), true);
					redraw();
					}
				}

			
			if (mec.pressedP()) {
				UserLine ul = findClosestUserLine(mouseXYOnCanvas);
				if (ul!=null) {
					ul.informMouseEvent(mec);
					}
				}
			
			
			if (mec.movedP()) {
				UserLine ul = findClosestUserLine(mouseXYOnCanvas);
				if (ul != null) {
					cursorXY = xyFromUserSpace(ul.closest);
					selectedItem = ul;
					} else {
						cursorXY = null;
						selectedItem = null;
						setInfo("");
					}
				
				if (selectedItem == null) {
					setInfo(""); 
					} else { 
						setInfo(""+selectedItem); 
					}
				redraw();
				}

			return false; // keep passing this on
			}

		/**
		 * Numbers the canvas as a 3x3 grid, row by row from 0 to 8. Example: (150,20) on a 300x300
		 * canvas gives 0*3+1=1, the top middle. A canvas less than 3 pixels wide or high divides
		 * by zero.
		 */
		int getHextant(XY xy) {
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			int deltax = xy.x / (w / 3);
			int deltay = xy.y / (h / 3);
			return deltay * 3 + deltax;
			}

		/**
		 * Shows the first two lines of s, each led by a space. A missing line becomes a single
		 * space so the label keeps its height.
		 */
		void setInfo(String s) {
			if (s == null) s = "";
			String [] parts = s.split("\n");
			
			if (parts.length==0) {
				info1.setText(" ");
			} else {
				info1.setText(" " + parts[0]);
				}
			
			if (parts.length==1) {
				info2.setText(" ");
			} else {
				info2.setText(" " + parts[1]);
				}
			}

		final static S myS = new S();

		public static final String	 	NEC2STRING		 	       	= "NEC2DISPLAY";
		public static final String		VANTAGE			       		= "VANTAGE";

		/**
		 * Builds a new display with two cubes, the second scaled by 2, and shows it.
		 */
		public void nomain(String[] args) {
			NECDisplay nd = new NECDisplay(null);

			UserLine.UserLineList cube1 = makeCube(new XYZ(-0.5, -0.5, -0.5));
			UserLine.UserLineList cube2 = makeCube(new XYZ(-0.5, -0.5, -0.5));
			cube2.updateScale(2);
						
			nd.add(cube1);
			nd.add(cube2);
			
			nd.expose();
			S.p("finished main");
			}

		final String VIEWPARAMS = "VIEWPARAMS";
		
		Holder holder;
		
		/**
		 * Nests the size, satellite offset, vantage, scales, dot mode and view parameters inside a
		 * NEC2DISPLAY element.
		 */
		public String toXMLLike() {
			String rval = "";
			Dimension size = getSize();
			XY loc = null;
			loc = getSatelliteOffset();
			rval += XMLLike.encapsulate("w", size.width);
			rval += XMLLike.encapsulate("h", size.height);
			rval += XMLLike.encapsulate("relx", loc.x);
			rval += XMLLike.encapsulate("rely", loc.y);
			rval += XMLLike.encapsulate(VANTAGE, vantageToXMLLike());
			rval += XMLLike.encapsulate("scales", getSharedScales());
			rval += XMLLike.encapsulate("dotsMode", dotMode);
			if (viewParamList!=null)
				rval += XMLLike.encapsulate(VIEWPARAMS, viewParamList.toString());
			
			rval = XMLLike.encapsulate(NEC2STRING, rval);
			return rval;
			}
		
		/**
		 * Each value is preceded by a space, which setSharedScales trims away.
		 */
		String getSharedScales() {
			String rval = "";
			for (int i=0;i<sharedScales.length;i++)
				rval += " " + sharedScales[i];
			return rval;
			}
		
		/**
		 * Splits on whitespace and fills from the start. Extra values are ignored, and missing
		 * ones leave the old values. For example " 0.1 2" sets only the first two. Text that is
		 * not a number makes Double.valueOf throw.
		 */
		void setSharedScales(String s) {
			String [] parts = s.trim().split("\\s+");
			for (int i = 0;i<parts.length && i < sharedScales.length;i++) {
				sharedScales[i] = Double.valueOf(parts[i]);
				}
			}
		
		public String vantageToXMLLike() {
			String rval = "";
			 rval += XMLLike.encapsulate("canvasScale", canvasScale);
			 rval += XMLLike.encapsulate("userScale", userScale);
			 rval += XMLLike.encapsulate("canvasOffset", baseCanvasOffset.asArray());
			 rval += XMLLike.encapsulate("fieldOffset", getFieldOffset().asArray());
			return rval.toString();
			}

		/**
		 * Reads the scales and offsets and skips unknown entries. Ends with viewpointChanged so
		 * the sliders and canvas show the loaded view.
		 */
		public void vantageFromXMLLike(XMLLike xmlLike) {
			xmlLike.takeTagIf(VANTAGE);
			while (xmlLike.continueUntilEnd(VANTAGE))
				if (xmlLike.takeEntityIf("canvasScale")) {
					canvasScale = xmlLike.getDouble();
				} else if (xmlLike.takeEntityIf("userScale")) {
					userScale = xmlLike.getDouble();
				} else if (xmlLike.takeEntityIf("junctionMode")) {
					dotMode = (int) xmlLike.getDouble();
				} else if (xmlLike.takeEntityIf("canvasOffset")) {
					baseCanvasOffset = new XYZ(xmlLike.get(new double[0]));
				} else if (xmlLike.takeEntityIf("fieldOffset")) {
					setFieldOffset(new XYZ(xmlLike.get(new double[0])));
				} else {
					xmlLike.discardEntity();
				}
			viewpointChanged(); // we change the canvasOffset
		}


		/**
		 * Missing entries default to a 100x100 size at offset (10,10). Clearing neverBefore stops
		 * the first expose from replacing the loaded size, for every display since the flag is
		 * static.
		 */
		public void fromXMLLike(XMLLike xmlLike) {
			int width = 100;
			int height = 100;
			int relx = 10;
			int rely = 10;
			while (xmlLike.continueUntilEnd(NEC2STRING))
			   if (xmlLike.takeTagIf(VANTAGE)) {
				   vantageFromXMLLike(xmlLike);
				} else if (xmlLike.takeTagIf(VIEWPARAMS)) {
					viewParamList.fromXMLLike(xmlLike, VIEWPARAMS, false);
				} else if (xmlLike.takeEntityIf("w")) width = xmlLike.getInteger();
				else if (xmlLike.takeEntityIf("h")) height = xmlLike.getInteger();
				else if (xmlLike.takeEntityIf("relx")) relx = xmlLike.getInteger();
				else if (xmlLike.takeEntityIf("rely")) rely = xmlLike.getInteger();
				else if (xmlLike.takeEntityIf("scales")) setSharedScales(xmlLike.getTextString());
				else xmlLike.discardEntity();
			
			// set our loading values from the parameters just loaded
			neverBefore = false;
			setSize(width, height);
			setSatelliteOffset(new Point(relx, rely));
			
			viewpointChanged(); // make this consistent with the exposure
			redraw(); // and schedule a redraw ASAP
			}

		public void repaintAll() {
			repaint();
		}

		@Override
		public Holder getHolder() { 
			return holder;
			}
		@Override
		public void setHolder(Holder h) {
			holder = h;
			}

		
	/**
	 * Checks polygonOverlap with a unit square and a smaller square inside it, both in the y=0
	 * plane.
	 */
	public static void main(String... args) {
		XYZ [] p0 = {
			new XYZ(0,0,0),new XYZ(1,0,0),new XYZ(1,0,1),new XYZ(0,0,1)
		};
		
		XYZ [] p1 = {
			new XYZ(0.25,0,0),new XYZ(0.75,0,0),new XYZ(0.75,0,0.75),new XYZ(0.25,0,0.75)
		};
		
		NECDisplay nd = new NECDisplay(null);
		Surface s0 = nd.new Surface(p0);
		Surface s1 = nd.new Surface(p1);
		S.p("polygon overlap", nd.polygonOverlap(s0, s1));
		}

	/**
	 * A fixed rotation used only to lay out the wire thumbnail.
	 */
	static XYZ rot(XYZ xyz) {
		return xyz.rotate(-10, 20);
	}

	/**
	 * Rotates every wire end, takes their x–z bounds, and scales so the larger span is 2/3 of the
	 * unit square, centred on 0.5. Each line is x, y, dx and dy with z flipped to point down.
	 * Example: spans 3 wide and 1 high give scale min(1/3,1)×2/3=2/9, so the width becomes 2/3.
	 * With no wires the list is empty; a zero span divides by zero.
	 */
	public static LinkedList<BodyGraphic> buildGraphicImage(Task task){
		LinkedList<BodyGraphic> rval = new LinkedList<BodyGraphic>();

		TBLR extent = new TBLR();
		for (Wire w:task.wires) {
			XYZ xyz = rot(w.ftr.from);
			extent = extent.enclose(xyz.x, xyz.z);
			xyz = rot(w.ftr.to);
			extent = extent.enclose(xyz.x, xyz.z);
			}

		double scalex = Math.abs(1.0 / (extent.right - extent.left));
		double scaley = Math.abs(1.0 / (extent.top - extent.bottom));
		double scale = Math.min(scalex, scaley) * 2.0 / 3.0;
		
		double centerx = (extent.right + extent.left) * scale/2;
		double centerz = (extent.top + extent.bottom) * scale /2;
		

		for (Wire w:task.wires) {
			XYZ from = rot(w.ftr.from).times(scale);
			XYZ to   = rot(w.ftr.to).times(scale);
			from = from.minus(centerx, 0, centerz);
			to = to.minus(centerx, 0, centerz);
			
			LinkedList<Double> line = new LinkedList<Double>();

			line.add(from.x + 0.5);
			line.add(-from.z + 0.5);
			
			line.add(to.x - from.x);
			line.add(-to.z - -from.z);

			rval.add(new BodyGraphic("line", line));
			}
		
		return rval;
		}

	
	}
