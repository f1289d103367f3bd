/*
 * GraphicElement holds a list of 3D points plus a type code, and the type code installs a matching
 * Render strategy. doMap projects the points through a Map3Dto2D into a 2D PolyLine. render then
 * draws that PolyLine with the element's colour and stroke, so doMap must run before render.
 * Markers draw one shape per mapped point, and POLYLINE and CIRCLE join the points. LABEL places
 * text at a point, or fits the text into a mapped box using StringLayoutData. Static helpers build
 * sample element lists and spherical wireframes, and draw a whole list with one font.
 */
package graphics;

import fonts.MyFonts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import linearAlgebra.MatricesException;
import linearAlgebra.Plane;

import utilities.PolyLine;
import utilities.S;
import utilities.Strokes;
import utilities.XYZ;

public class GraphicElement
{
	// element type
	int nType = NO_TYPE;
	/**
	 * Label text, drawn by the LABEL renderer and by drawStringInBox; the non-label constructors
	 * leave it null.
	 */
	String text = null;
	Stroke stroke = Strokes.basic(1);

	/**
	 * Source 3D points read by each doMap. Their meaning depends on the type: one mark per point
	 * for markers, a joined line for POLYLINE, centre plus normal or three rim points for CIRCLE,
	 * and from, via, to for ARC.
	 */
	ArrayList<XYZ> visuals = new ArrayList<XYZ>();

	private Color drawingColor = Color.black;
	/**
	 * A null fill colour makes drawOrFill only outline the shape.
	 */
	private Color fillingColor = null;
	/**
	 * Set only by mapLabel when a label has more than two points; while it is non-null the LABEL
	 * renderer fits the text into the box instead of drawing it at one point.
	 */
	StringLayoutData stringLayoutData = null;

	// 2D points produced by the last doMap
	private PolyLine polyLine = new PolyLine(1);

	/**
	 * Type codes for setType. Any other value takes the default branch, which prints a message and
	 * keeps the current renderer.
	 */
	public static final int NO_TYPE = 0;
	public static final int DOT_MARKER = 1;
	public static final int SQUARE_MARKER = 2;
	public static final int CIRCLE_MARKER = 3;
	public static final int SPLAT_MARKER = 4;
	public static final int POLYLINE = 5;
	public static final int LABEL = 6;
	public static final int CIRCLE = 8;
	public static final int ARC = 9;
		
	public GraphicElement(int t)
	{
		setType(t);
	}
	
	/**
	 * The five corners close the rectangle outline; mapLabel reads its first three points as the
	 * box origin and two sides.
	 */
	public GraphicElement(String l, Rectangle r)
	{
		setType(LABEL);
		this.text = l;
		this.add(r);
	}
	
	// box outline as five polyline points
	public GraphicElement(String l, double x, double y, double w, double h)
	{
		setType(LABEL);
		this.text = l;
		this.add(x, y, 0);
		this.add(x + w, y, 0);
		this.add(x + w, y + h, 0);
		this.add(x, y + h, 0);
		this.add(x, y, 0);
	}
	
	/**
	 * The first corner is repeated so the polyline closes back on itself.
	 */
	public GraphicElement(Point at, Dimension d)
	{
		setType(POLYLINE);
		this.add(at.x, at.y, 0);
		this.add(at.x + d.width, at.y, 0);
		this.add(at.x + d.width, at.y + d.height, 0);
		this.add(at.x, at.y + d.height, 0);
		this.add(at.x, at.y, 0);
	}
	
	public GraphicElement(String l, Point at, Dimension d)
	{
		setType(LABEL);
		this.text = l;
		this.add(at.x, at.y, 0);
		this.add(at.x + d.width, at.y, 0);
		this.add(at.x + d.width, at.y + d.height, 0);
		this.add(at.x, at.y + d.height, 0);
		this.add(at.x, at.y, 0);
	}

	public GraphicElement(String l, XYZ at)
	{
		setType(LABEL);
		this.text = l;
		this.add(at); 
	}

	/**
	 * The coordinates are read as x,y,z triples. One triple places plain text at that point. Three
	 * or more triples give a box whose first point is the origin, with the next two points ending
	 * the two sides.
	 */
	public GraphicElement(String l, double... args)
	{
		setType(LABEL);
		this.text = l;
		this.add(args); 
	}

	/**
	 * Only whole triples are used, because args.length/3 truncates; for example, seven values add
	 * two points and drop the last value. Returns this so calls can be chained.
	 */
	public GraphicElement add(double ... args)
	{
		for(int i=0; i<args.length/3; i++)
			this.visuals.add(new XYZ(args[i*3+0], args[i*3+1], args[i*3+2]));
		return this;
	}
	
	public void add(Rectangle r)
	{
		this.add(new XYZ(r.x, r.y, 0));
		this.add(new XYZ(r.x+r.width, r.y, 0));
		this.add(new XYZ(r.x+r.width, r.y+r.height, 0));
		this.add(new XYZ(r.x, r.y+r.height, 0));
		this.add(new XYZ(r.x, r.y, 0));
	}

	/**
	 * The given XYZ objects themselves are appended, so changing them later changes what the next
	 * doMap projects.
	 */
	public void add(XYZ... xyzs)
	{
		for(XYZ xyz : xyzs)
			this.visuals.add(xyz);
	}

	public void add(Point... ps)
	{
		for(Point p : ps)
			this.visuals.add(new XYZ(p));
	}

	public GraphicElement(int t, double ... args)
	{
		setType(t);
		this.add(args); 
	}

	public GraphicElement(int t, XYZ ... args)
	{
		setType(t);
		this.add(args); 
	}

	public GraphicElement(int t, Point ... args)
	{
		setType(t);
		this.add(args); 
	}

	public GraphicElement setColor(Color c)
	{
		this.drawingColor = c;
		return this;
	}

	/**
	 * Blends basic toward bg channel by channel. A fraction of 1 gives basic and 0 gives bg. For
	 * example, red 200 over 100 at 0.25 gives 200*0.25+100*0.75 = 125.
	 */
	public GraphicElement setColor(Color basic, Color bg, double fractionOfF) 
	{
		Color tmp = new Color(wash(basic.getRed(), bg.getRed(), fractionOfF), 
                          			  wash(basic.getGreen(), bg.getGreen(), fractionOfF), 
                     			 	 wash(basic.getBlue(), bg.getBlue(), fractionOfF));
		this.setColor(tmp);
		return this;
	}

	public Color getColor()
	{
		return this.drawingColor;
	}

	public GraphicElement setFillColor(Color c)
	{
		this.fillingColor = c;
		return this;
	}

	public Color getFillColor()
	{
		return this.fillingColor;
	}

	public Stroke getStroke()    
	  { return this.stroke; }
	
	public GraphicElement setStroke(Stroke s)    
	  { this.stroke = s; 
	  return this;
 	}
	
	public GraphicElement setStroke(int w)    
	{ this.stroke = Strokes.basic(w); 
	  return this;
} 
	/**
	 * Builds a dashed stroke from the on and off lengths, passed as the dash array.
	 */
	public GraphicElement setStroke(int w, int on, int off)    
	  { this.stroke = Strokes.basic(w, 0, 2, 0, new float[]{(float)on, (float)off}, 0); 
	    return this;
 	}
	
	/**
	 * Returns the live list, so edits made through it take effect at the next doMap.
	 */
	public ArrayList<XYZ> getVisuals() 
	{ 
	  return this.visuals;
	}

	public int size() { return this.visuals.size();  }
	
	/**
	 * Replaced or refilled by each doMap and read by render; it is stale until doMap runs again.
	 */
	public PolyLine getPolyLine() 
	  { return this.polyLine; }
	
	public void setPolyLine(PolyLine p)  
	  { this.polyLine = p; }
	
	public void clearPolyLine() 
	  { this.polyLine.clear(); }
	
	public boolean isType(int t) 
	{
	  if(t == this.nType)
	    {
	      return true;
	    }
	  return false;
	}
	
	public int getType() { return this.nType; }
	
	/**
	 * Cosine and sine of 30 degrees (2π/12), used by the splat marker.
	 */
	static final double cos30 = Math.cos(2*Math.PI/12);
	static final double sin30 = Math.sin(2*Math.PI/12); 
	
	/**
	 * Base strategy for drawing. at(g2) visits each mapped point, but the per-point at draws
	 * nothing, so the subclasses built in setType override one or both methods. Its doMap maps the
	 * points as a plain line.
	 */
	class Render 
	{
	  public void at(Graphics2D g2, Point p) { }
	  public void at(Graphics2D g2) { for(int i=0; i<polyLine.getSize(); i++) { at(g2, polyLine.getPoint(i)); } }
	  public void doMap(Map3Dto2D map) 
	          {
	                // The old polyline is cleared first, so if mapLine throws, the element is left
	                // with no points rather than stale ones.
	                polyLine.clear();
	                polyLine = map.mapLine(getVisuals());
	          }
	}
	
	Render renderer = new Render();

	/**
	 * Colour and stroke are set on g2 before dispatch; the marker renderers read the stroke or
	 * font back from g2.
	 */
	public void render(Graphics2D g2) 
	{
		g2.setColor(this.drawingColor);
		g2.setStroke(this.stroke);
		renderer.at(g2);
	}

	public void doMap(Map3Dto2D map)
	{
		// A failed mapping is ignored, and render draws whatever polyLine holds afterwards.
		try { renderer.doMap(map); } catch (MatricesException e) {}
	}

	public void drawOrFill(Graphics2D g2)
	{
		// The fill uses fillingColor, then the caller's colour is restored so the outline is drawn
		// over the fill in the render colour.
		Color oldColor = g2.getColor();
		if(this.fillingColor != null)
		{
			g2.setColor(this.fillingColor);
			this.polyLine.fill(g2);
		}
    		g2.setColor(oldColor);
		this.polyLine.draw(g2);
	}
	  
public long counter = 0;

        /**
         * Records the type and swaps in an anonymous Render subclass. Calling it again replaces
         * the previous strategy; on the first call it replaces the base Render created by the
         * field initializer.
         */
        public void setType(int t)
        {
          nType=t;
          switch(t)
          {
                case DOT_MARKER:
                	renderer = new Render() { public void at(Graphics2D g2, Point p)
                 { BasicStroke stroke = (BasicStroke) g2.getStroke();
                        int r = (int)(stroke.getLineWidth() * 3);
                                r = 2;
                        g2.fillOval(p.x - r, p.y - r, r + r, r + r); } } ;
                break;
                case SQUARE_MARKER:
                	renderer = new Render() { public void at(Graphics2D g2, Point p)
                 { int r = g2.getFont().getSize() / 4;
                        g2.drawRect(p.x - r, p.y - r, r + r, r + r); } } ;
                break;
                case CIRCLE_MARKER:
                	renderer = new Render() { public void at(Graphics2D g2, Point p)
                 { int r = g2.getFont().getSize() / 2;
                        g2.drawOval(p.x - r, p.y - r, r + r, r + r); } } ;
                break;
                case SPLAT_MARKER:
                	renderer = new Render() { public void at(Graphics2D g2, Point p)
                 { int r = g2.getFont().getSize() / 2;
                        int c = (int)(cos30 * r);
                        int s = (int)(sin30 * r);

                        g2.drawLine(p.x, p.y - r, p.x, p.y + r);
                        g2.drawLine(p.x - c, p.y + s, p.x + c, p.y - s);
                        g2.drawLine(p.x - c, p.y - s, p.x + c, p.y + s);
                } } ;
                break;
                case POLYLINE:
                	// POLYLINE replaces the per-point loop so the mapped points are joined, and
                	// filled when a fill colour is set.
                	renderer = new Render() { public void at(Graphics2D g2)
                 {
			drawOrFill(g2);
 		} } ;
                break;
                case LABEL:
                	renderer = new Render() { public void at(Graphics2D g2)
                 { Font theFont = g2.getFont();
			FontMetrics metrics = g2.getFontMetrics(theFont);
			// getAscent returns an int, so both halvings are integer divisions. For example,
			// ascent 37 gives 18 and then 9, which moves the baseline 9 pixels below the point.
			double offset = metrics.getAscent() / 2;
			Point p = polyLine.getPoint(0);

			if(stringLayoutData != null)
			{
				drawStringInBox(g2);
			}
			else
			{
				g2.drawString(text, p.x, p.y + ((int) offset / 2));
			}
                } 
                // Labels map through mapLabel, which also computes the box layout.
                public void doMap(Map3Dto2D map) 
                {
                  mapLabel(map);
                }
		} ;
                break;
		case CIRCLE:
               		renderer = new Render() 
                     { public void at(Graphics2D g2)
                           { drawOrFill(g2);
                           } 
                	public void doMap(Map3Dto2D map) 
        	             {
        	               // Two points mean centre and normal vector, whose length is the radius.
        	               // Three points lie on the rim. Any other count leaves polyLine as the
        	               // previous mapping left it.
        	               if(visuals.size() == 2)
                          	{
				  mapCircleUsing2Points(map, visuals.get(0), visuals.get(1));
		        	}
          
        			if(visuals.size() == 3)
          			{
				  mapCircleUsing3Points(map, visuals.get(0), visuals.get(1), visuals.get(2));
          			}
        }};
		break;
		case ARC:
               		renderer = new Render() 
                     { public void at(Graphics2D g2)
                           { polyLine.draw(g2);
                           } 
                	public void doMap(Map3Dto2D map) 
        	             {
				 // Needs at least three points, or ArrayList.get throws.
				 mapArc(map, visuals.get(0), visuals.get(1), visuals.get(2));
        			}
        	     };
		break;
                default:
                      System.out.println("Graphics.Element bad element type");
        	break;
        }

    }

	/**
	 * Parameters of the affine transform that fits the text into the mapped box. offsets and chars
	 * are filled on the first draw after each mapLabel, because mapLabel creates a fresh instance
	 * every time.
	 */
	class StringLayoutData
	{
		double shearX;
		double shearY;
		double scaleX;
		double scaleY;
		double translateX;
		double translateY;
		double [] offsets;
		String [] chars;
		double descent;
		public String toString()
		{
			String rval = "StringLayoutData: shears[" + shearX + "," + shearY + "]";
			rval += " scales[" + scaleX + "," + scaleY + "]";
			rval += " xlate[" + translateX + "," + translateY + "]";
			return rval;
		}
	}

	/**
	 * Maps each point and stores its difference from the previous mapped point. The first
	 * difference is taken from the origin, so side0 is the first mapped point itself. Only a
	 * single-point label adds to polyLine.
	 */
	private void mapLabel(Map3Dto2D map)
	{
		polyLine.clear();

		ArrayList<XYZ> sides = new ArrayList<XYZ>();
		// Compute side vectors between consecutive mapped points

		XYZ last = new XYZ(0, 0, 0);
		for(XYZ p : this.visuals)
		{
			XYZ nxt = map.mapPoint(p);
			sides.add(nxt.sub(last));
			last = nxt;			
			if(this.visuals.size() == 1)
				polyLine.add(nxt.x, nxt.y);
		}

		if(this.visuals.size() > 2)
		{
			XYZ side0 = sides.get(0);
			XYZ side1 = sides.get(1);
			// An exact zero is nudged to 1e-6 so the shear ratios below never divide by zero.
			if(side1.x == 0)
				side1 = new XYZ(0.000001, side1.y, side1.z);
			XYZ side2 = sides.get(2);
			if(side2.y == 0)
				side2 = new XYZ(side2.x, 0.000001, side2.z);

			if(this.text.equals("test"))
				System.out.println("stringLayoutData Computation:" + side0 + " " + side1 + " " + side2);

			this.stringLayoutData = new StringLayoutData();
                        // Example: mapped points (100,200), (300,200), (300,150) give side0 =
                        // (100,200), side1 = (200,0) and side2 = (0,-50). That yields shears of 0,
                        // scaleX 200, scaleY 50 and a translate of (100,200), so the text spans
                        // 200 pixels wide and rises 50 pixels from that corner.
                        this.stringLayoutData.shearX = side2.x / side2.y;
                        this.stringLayoutData.shearY = side1.y / side1.x;
                        this.stringLayoutData.scaleX = side1.x;
                        this.stringLayoutData.scaleY = -side2.y;
			this.stringLayoutData.translateX = side0.x;
			this.stringLayoutData.translateY = side0.y;
		
		}
	}

	private void applyTranslate(Graphics2D g2, double x, double y)
	{
                       // Leaves the transform unchanged when either value is NaN or infinite;
                       // applyShear and applyScale do the same.
                       if(Double.isNaN(x))
                                return;
                        if(Double.isInfinite(x))
                                return;
                        if(Double.isNaN(y))
                                return;
                        if(Double.isInfinite(y))
                                return;
			g2.translate(x, y);
	}

	private void applyShear(Graphics2D g2, double x, double y)
        {
                       if(Double.isNaN(x))
                                return;
                        if(Double.isInfinite(x))
                                return;
                        if(Double.isNaN(y))
                                return;
                        if(Double.isInfinite(y))
                                return;
                        g2.shear(x, y);
        }
	
	private void applyScale(Graphics2D g2, double x, double y)
        {
                       if(Double.isNaN(x))
                                return;
                        if(Double.isInfinite(x))
                                return;
                        if(Double.isNaN(y))
                                return;
                        if(Double.isInfinite(y))
                                return;
			g2.scale(x, y);
        }
	
	private void drawStringInBox(Graphics2D g2)
	{
		// A box outline is drawn only when more than three mapped points exist.
		if(this.polyLine.getSize() > 3)
			this.drawOrFill(g2);

		FontMetrics metrics = g2.getFontMetrics();
		// Get the rectangle enclosing the text
		if(this.text == null)
			System.out.println("text:" + this.text + " metrix:" + metrics);

		Rectangle2D bounds = metrics.getStringBounds(this.text, g2);
		this.stringLayoutData.descent = metrics.getMaxDescent();
		// Empty bounds would make the scale divide by zero, so nothing is drawn.
		if(bounds.getHeight() == 0 || bounds.getWidth() == 0)
			return;

		if(this.stringLayoutData.offsets == null)
		{
			this.stringLayoutData.offsets = new double[this.text.length()];
			this.stringLayoutData.chars = new String[this.text.length()];

			// compute offsets for each char in string from left side of text
			double totalWidth = 0;
			for (int i = 0; i < this.text.length(); i++)
			{
                       		// Offsets are running sums of the single-character widths, rounded.
                       		// For example, widths 10 and 12 for "Ab" give offsets 0 and 10.
                       		this.stringLayoutData.offsets[i] = Math.round(totalWidth);
				this.stringLayoutData.chars[i] = this.text.substring(i, i + 1);
				totalWidth += metrics.stringWidth(this.stringLayoutData.chars[i]);
			}
		}
		AffineTransform oldTransform = g2.getTransform();
		try
		{
			// The order matters: move to the box corner, shear, scale the string bounds to the
			// side lengths, then lift by the descent so the lowest descender sits on the box's
			// first edge.
			this.applyTranslate(g2, this.stringLayoutData.translateX, this.stringLayoutData.translateY);
			this.applyShear(g2, this.stringLayoutData.shearX, this.stringLayoutData.shearY);
			this.applyScale(g2, this.stringLayoutData.scaleX / bounds.getWidth(), this.stringLayoutData.scaleY / bounds.getHeight());
			this.applyTranslate(g2, 0, -this.stringLayoutData.descent);
				// Draw each character at its precomputed offset
			for (int i = 0; i < this.stringLayoutData.offsets.length; i++)
                	{
				g2.drawString(this.stringLayoutData.chars[i], (int) this.stringLayoutData.offsets[i], 0);
			}
		}
		catch(InternalError e)
        	{
			System.out.println("text:" + this.text);
                	System.out.println("Element DrawStringInBox catching internal error:" + e);
        	}		
                // The caller's transform is restored after a normal draw and after an
                // InternalError.
                g2.setTransform(oldTransform);
	}

	private void mapCircleUsing2Points(Map3Dto2D map, XYZ origin, XYZ normal)
	{
		// bNormal is perpendicular to both normal and aNormal, so sin and cos along aNormal and
		// bNormal sweep a circle of radius |normal| around the origin.
		XYZ aNormal = normal.aNormal().unitfy();
		XYZ bNormal = normal.cross(aNormal).unitfy();
		double tmp = normal.length() * map.getScale();
		// The step angle comes from the on-screen radius R, chosen so chords stay within about a
		// pixel of the curve. For R = 50, acos(0.98) ≈ 0.2003 gives 2π/0.2003+1 = 32 steps, and
		// the 33rd point repeats the first to close the loop.
		double aCos = Math.acos((tmp - 1) / tmp);
		double increments = (int) (2 * Math.PI / aCos + 1);
		double theta = 2 * Math.PI / increments;		
		polyLine.clear();
		double radius = normal.length();
		for(int i = 0; i <= increments; i++)
		{
			XYZ p = aNormal.times(Math.sin(i*theta) * radius).add(bNormal.times(Math.cos(i*theta) * radius));
			XYZ mapped = map.mapPoint(p.add(origin));
			this.polyLine.add(mapped.x, mapped.y);
		}
	}
	static S myS = new S();

	private void mapArc(Map3Dto2D map, XYZ from, XYZ via, XYZ to)
	{
		// A null origin from Arc means no circle fits, so a straight segment from from to to is
		// drawn instead.
		Arc arc = new Arc(from, via, to);
		XYZ pNormalUnit = arc.pNormalUnit;
		XYZ origin = arc.origin;
		if(origin == null)
		{
			polyLine.clear();
			XYZ fromP = map.mapPoint(from);
			XYZ toP = map.mapPoint(to);
			polyLine.add(fromP.x, fromP.y);
			polyLine.add(toP.x, toP.y);
			return;
		}
		XYZ aNormal = from.sub(origin).unitfy();
		XYZ bNormal = pNormalUnit.cross(aNormal);
		polyLine.clear();
		double radius = arc.radius;
		double tmp = radius * map.getScale();
		double deltaTheta = Math.acos((tmp - 1) / tmp);
		XYZ v2f = from.sub(via).unitfy();
		XYZ v2t = to.sub(via).unitfy();
		double includedAngle = Math.acos(v2f.dot(v2t));
		// The inscribed angle at via is half the central angle of the arc that does not contain
		// via, so the arc through via spans 2π minus twice that angle. For example, a right angle
		// at via gives π, a half circle.
		double totalAngle = (2 * Math.PI - (includedAngle * 2.0));	 
		// Near-zero spans draw the straight chord instead.
		if(totalAngle < 0.0006283185307179586)
		{
			XYZ fromP = map.mapPoint(from);
			XYZ toP = map.mapPoint(to);
			polyLine.add(fromP.x, fromP.y);
			polyLine.add(toP.x, toP.y);
			return;
		}
		int increments = (int) ((totalAngle / deltaTheta) + 1);
		// The step count is capped at 10000 so a huge on-screen radius cannot produce an unbounded
		// number of points.
		if(increments > 10000) increments = 10000;
		double theta = totalAngle / increments;		
		for(int i = 0; i <= increments; i++)
		{
			// Step 0 lands on from, and the sweep turns toward bNormal.
			XYZ p = aNormal.times(Math.cos(i*theta) * radius).add(bNormal.times(Math.sin(i*theta) * radius));
			XYZ mapped = map.mapPoint(p.add(origin));
			this.polyLine.add(mapped.x, mapped.y);
		}
	}

	private void mapCircleUsing3Points(Map3Dto2D map, XYZ p1, XYZ p2, XYZ p3)
	{
                // The centre is where the plane through all three points meets the two planes
                // built from the point pairs. The radius is its distance to p1, and the normal is
                // scaled to that length for mapCircleUsing2Points.
                Plane abp = new Plane(p1, p2);
                Plane bcp = new Plane(p2, p3);
                Plane abcp = new Plane(p1, p2, p3);
                XYZ origin = abcp.intersects(abp, bcp);
		double radius = origin.distance(p1);		
		XYZ normal = abcp.normal.unitfy().times(radius);
		this.mapCircleUsing2Points(map, origin, normal);
	}

        /**
         * Fractions outside 0..1 extrapolate and are then clamped to 0..255. For example, f = 200
         * and b = 100 at 2.0 give 300, which is clamped to 255.
         */
        public int wash(int f, int b, double fractionOfF)
        {
                double r = fractionOfF;
                int rval = (int) ((f * r) + (b * (1.0 - r)));

                if (rval > 255) rval = 255;
                if (rval < 0) rval = 0;

                return(rval);
        }

        public static double sinDeg(int degrees) { return Math.sin(2*Math.PI*((double)degrees) / 360.0 ); }
        public static double cosDeg(int degrees) { return Math.cos(2*Math.PI*((double)degrees) / 360.0 ); }

	/**
	 * A point on the unit circle at the given angle in degrees, at height z.
	 */
	static XYZ pDegrees(int degrees, double z)
	{
		return new XYZ(cosDeg(degrees), sinDeg(degrees), z);
	}

	/**
	 * Builds sample elements covering several types; the five-point labels produce fitted text
	 * boxes.
	 */
	public static ArrayList<GraphicElement> test1()
	{
  		GraphicElement ge = new GraphicElement(ARC, new Point(0, 1), new Point(0, -1), new Point(100, 0));
		ge.doMap(new Map3Dto2D(2));
		ArrayList<GraphicElement> rval = new ArrayList<GraphicElement>();	
		rval.clear();

	  	GraphicElement a = new GraphicElement(CIRCLE, 0, 0, 0, 2, 2, 2);
	  	a.setStroke(3, 10, 2);
	  	a.setColor(Color.RED);
	  	a.setFillColor(Color.LIGHT_GRAY);

		GraphicElement comp = new GraphicElement("complicated", -1, 0, 0, 1, 1, 1, 1.3, 2, 2, -0.7, 2, 2, -1, 0, 0);
		comp.setFillColor(Color.BLUE);
		comp.setColor(Color.RED);
		comp.setStroke(1, 1, 1000);
    		rval.add(comp);

  		GraphicElement lbl = new GraphicElement("vertical", -1, 0, 0, -1, 0, 1, -2, 0, 1, -2, 0, 1, -1, 0, 1);
  		lbl.setFillColor(Color.BLUE);
  		lbl.setColor(Color.BLUE);
  		lbl.setStroke(1, 1, 1000);
    		rval.add(lbl);
	  	lbl = new GraphicElement("second", -0.5, 0, 0, .5, 0, 0, .7, -1, 0);
    		lbl.setFillColor(Color.BLUE);
    		rval.add(lbl);
    		rval.add(new GraphicElement(DOT_MARKER, 3, 3, 3));
		double s2 = Math.sqrt(2);
		double hs2 = s2 / 2;
		rval.add(new GraphicElement(ARC, 1.1, 0, 0, 0, 0, 1.1, 0, 0, -1.1));
		rval.add(new GraphicElement(ARC, 1.2, 0, 0, -1.2, 0, 0, 0, 0, -1.2));
		rval.add(new GraphicElement(ARC, 0, 0, -1.3, 0, 0, 1.3, 1.3, 0, 0));
		rval.add(new GraphicElement(ARC, hs2, 0, -hs2, hs2, 0, hs2, 1, 0, 0));
		rval.add(new GraphicElement(ARC, -s2, 0, s2, 0, 0, 2, 2, 0, 0));
    		rval.add(new GraphicElement(CIRCLE_MARKER, 0, 0, 0));
    		rval.add(new GraphicElement("<label", 3, 3, 3));
    		rval.add(new GraphicElement(POLYLINE, 0, 0, 0, 2, 2, 2));

		return rval;
	}

	/**
	 * Builds three unit axis lines with X, Y and Z labels, a red dot, and a five-point boxed
	 * label.
	 */
	public static ArrayList<GraphicElement> test()
	{
  		GraphicElement ge = new GraphicElement(ARC, new Point(0, 1), new Point(0, -1), new Point(100, 0));
		ge.doMap(new Map3Dto2D(2));
		ArrayList<GraphicElement> rval = new ArrayList<GraphicElement>();	
		rval.clear();

  		rval.add(new GraphicElement(POLYLINE, 0, 0, 0, 0, 0, 1));
  		rval.add(new GraphicElement("Z", 0, 0, 1)); 
 	 	rval.add(new GraphicElement(POLYLINE, 0, 0, 0, 1, 0, 0));
  		rval.add(new GraphicElement("X", 1, 0, 0));
  		rval.add(new GraphicElement(POLYLINE, 0, 0, 0, 0, 1, 0));
  		rval.add(new GraphicElement("Y", 0, 1, 0));
		rval.add(new GraphicElement(DOT_MARKER, 1, 1, 1).setColor(Color.RED));
		GraphicElement myElement = new GraphicElement("Abc123", 1, 0, 0, 3, 1, 0, 3, 2, 1, 2, 1, 1, 1, 0, 0);
    		rval.add(myElement);

		return rval;
	}

 	static Font renderFont = MyFonts.scale(50);
  	/**
  	 * The font is set once so the font-sized markers share renderFont. An exception stops the loop
  	 * at the failing element, and the old font is restored in either case.
  	 */
  	public static void render(Graphics g, ArrayList<GraphicElement> elements)
  	{
	  	Graphics2D g2 = (Graphics2D) g;
		Font oldFont = g2.getFont();
		g2.setFont(renderFont);
		try
		{
			for (GraphicElement element : elements)
			{
				element.render(g2);
			}
		}
		catch(Exception e)
		{
			g2.setFont(oldFont);
		}
     		
		g2.setFont(oldFont);
  	}
  	
  	static double deg2rad(double degrees) { return degrees / 360.0 * Math.PI * 2; }
  	
  	/**
  	 * theta is measured from the +z axis and phi from +y toward +x. For example, theta 90 and phi
  	 * 0 give (0, mag, about 0).
  	 */
  	static XYZ polar2xyz(double degTheta, double degPhi, double mag) 
  	{
  		double theta = deg2rad(degTheta);
  		double phi = deg2rad(degPhi);
  		
  		XYZ rval = new XYZ(mag*Math.sin(theta)*Math.sin(phi), 
  		                   mag*Math.sin(theta)*Math.cos(phi),
  		                   mag*Math.cos(theta));
  		return rval;
  	}
  	
  	public interface DoubleFunc { public double f(double theta, double phi, double mag); }
  	
  	/**
  	 * Walks theta 0..180 in steps of 5 and phi 0..360 in steps of 10, which is 37×37 cells. Each
  	 * cell adds a segment along phi-constant toward the next theta and a segment along the next
  	 * theta ring, both scaled by f. Segments whose endpoints compare equal are skipped.
  	 */
  	public static ArrayList<GraphicElement> sphere(DoubleFunc f)
  	{
  		ArrayList<GraphicElement> rval = new ArrayList<GraphicElement>();
  		
  		int incTheta = 5;
  		int incPhi   = 10;
  		
  		for(int theta = 0; theta<=180; theta+=incTheta)
  			for(int phi=0; phi<=360; phi+=incPhi)
  			{
  				double mag = 1;
  				XYZ p1 = polar2xyz(theta, 	   phi, 		f.f(theta, 	   		 phi, 		    mag));
  				XYZ p2 = polar2xyz(theta+incTheta, phi, 		 f.f(theta+incTheta, phi, 		    mag));
  				XYZ p3 = polar2xyz(theta+incTheta, phi+incPhi, f.f(theta+incTheta, phi+incPhi, mag));
  				if(!p1.equals(p2))
  				{
  					GraphicElement ge = new GraphicElement(POLYLINE, p1, p2);
  					rval.add(ge);
  				}
  				if(!p2.equals(p3))
  				{
  					GraphicElement ge = new GraphicElement(POLYLINE, p2, p3);
  					rval.add(ge);
  				}
  			}
  		
  		return rval;
  	}
}
