/*
 * Describes a drawing pen as an optional colour and optional stroke, and applies them to a
 * Graphics2D. Pens travel as tags on VI points: findPen takes the first pen tag, getPlotPen the
 * last one, and seeable decides whether a tagged point would be visible. compare gives an order
 * over pens by colour and then stroke, and removeDashed gives a solid stroke while returning the
 * old one so it can be restored.
 */
package evbeBex;

import jalnobex.SCMath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;

import misaNex.VI;

import utilities.Strokes;

public class PlotPen {
	PenColor penColor;
	PenStroke penStroke;
	public PlotPen(PenColor c, PenStroke s) {
		penColor = c;
		penStroke = s;
	}
	public PlotPen(String name){
		
	}
	public PlotPen(String name, Graphics2D g2) {
		penColor = new PenColor(g2.getColor());
		penStroke = new PenStroke(g2.getStroke());
	}
		public PlotPen( String title, PenColor penC, PenStroke penS) {
		penColor = penC;
		penStroke = penS;
	}
	
	public void setPen(Graphics2D g2) {
		BasicStroke original = (BasicStroke)g2.getStroke();
		float[] dashArray = original.getDashArray();
		// The current width is unscaled so it is on the same scale as penStroke.width, which
		// overrides it when set.
		float workingW = Strokes.unscale(original.getLineWidth());
		if(penStroke != null && penStroke.width != null)
			workingW = penStroke.width;
		// A zero or negative width is drawn as a fully transparent colour, and the stroke is left
		// as it was.
		if(workingW <= 0) {
			g2.setColor(new Color(0.f,0.f,0.f,0.f)); // fully transparent
			return;
		}
		BasicStroke stroke = null;
		if (penStroke == null || penStroke.dashes == null || penStroke.dashes.length == 0 )
			stroke = Strokes.basic(workingW, 0, 2, 0);
		else if(dashArray != null && dashArray.length == penStroke.dashes.length ) {
			float dashPhase = original.getDashPhase();
			for(int i=0; i < dashArray.length; ++i)
				dashArray[i] = penStroke.dashes[i];
			stroke = Strokes.basic(
					workingW, original, dashArray, dashPhase);
		} else {
		 	// A pattern with fewer than two entries is replaced on the PenStroke itself by a long
		 	// dash with no gap, so later pens sharing it see the new array.
		 	if(penStroke.dashes.length < 2)
		 		penStroke.dashes = new float[] {10000,0};
		 	stroke =  Strokes.basic(
		 			workingW, original, penStroke.dashes, 0);
		} 
		g2.setStroke(stroke);
		// With no pen colour the Graphics2D colour stays as it was, so only the stroke changes.
		if(this.penColor != null) {
			Color c = penColor.getColor();
			g2.setColor(c);
		}
	}
		 
	@Override
	public String toString() {
		String rval = "PenColor:"+penColor+" "+penStroke;
		return rval;
	}
	/**
	 * the first PlotPen among the objs, or null
	 */
	public static PlotPen findPen(Object []objs) {
		for(Object o: objs) {
			if(o instanceof PlotPen)
				return (PlotPen)o;
		}
		return null;
	}
	public static PlotPen findPen(ArrayList<Object>objs) {
		for(Object o: objs) {
			if(o instanceof PlotPen)
				return (PlotPen)o;
		}
		return null;
	}
	public void setPenColor(Color c) {
		this.penColor = new PenColor(c);
	}
	public void setPenColor(PenColor clr) {
		this.penColor = clr;
	}
	public void setPenStroke(PenStroke ps) {
		this.penStroke = ps;
	}
	public PenStroke getPenStroke() {
		return penStroke; // maybe null!
	}
	/**
	 * get the pen that is to be used: the last PlotPen tag of vi, else old
	 */
	public static PlotPen getPlotPen(VI vi, PlotPen old) {
		PlotPen pp = old;
		// Unlike findPen, which returns the first pen tag, this keeps the last PlotPen tag found.
		for(Object obj : vi.getTags()) {
			if(obj instanceof PlotPen)
				pp = (PlotPen)obj;
		}
		return pp;
	}
	public static int compare(PlotPen pp1, PlotPen pp2) {
		int r = SCMath.orderPointers(pp1, pp2);
		if(r != 0)
			return r;
		// When orderPointers gives 0 and pp1 is null, the pens are equal; otherwise colour decides
		// first, and stroke only breaks ties.
		if(pp1 == null)
			return 0;
		int i;
			i = PenColor.compare(pp1.penColor, pp2.penColor);
			if(i == 0)
				i = PenStroke.compare(pp1.penStroke, pp2.penStroke);
		return i;
	}
	public boolean equals(PlotPen pp) {
		if(compare(this,pp) == 0)
			return true;
		return false;
	}
	public boolean seeable() {
		if(penColor != null && !penColor.seeable())
			return false;
		if(penStroke  != null && !penStroke.seeable())
			return false;
		return true;
	}
	public static boolean seeable(VI v){
		// A missing point is never seen, while a point with no tags or no pen tag counts as
		// visible.
		if(v == null)
			return false;
		if(v.getTags() == null)
			return true;
		PlotPen pp = PlotPen.findPen(v.getTags());
		if(pp == null)
			return true;
		return pp.seeable();
	}
	/**
	 * The original stroke is returned whether or not it was replaced, so the caller can put it
	 * back afterwards; a dashed BasicStroke becomes a solid one of the same width.
	 */
	public static Stroke removeDashed(Graphics2D g2) {
		Stroke oldStroke = g2.getStroke();
		if(!(oldStroke instanceof BasicStroke)) {
			return oldStroke;
		}
		BasicStroke bs = (BasicStroke)oldStroke;
		Object od = bs.getDashArray();
		if(od != null) {
			float width = ((BasicStroke) oldStroke).getLineWidth();
			g2.setStroke(Strokes.basic(width));
		}
		return oldStroke;
	}
	public Color safeGetPenColor(Color daltColor) {
		if(this.penColor !=null)
			return penColor.getColor();
	    return daltColor;
	}
	public PenColor getPenColor() {
		return penColor; // maybe null
	}

}
