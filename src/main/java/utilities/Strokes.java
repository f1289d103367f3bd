/*
 * Makes AWT strokes whose widths scale with one shared multiplier, so line weight follows screen
 * size or a chosen setting. The multiplier starts from screen height when factory is built, update
 * replaces it and schedules a chart redraw, and the width-taking basic variants pass their width
 * through scaled.
 */
package utilities;

import jalnobex.GBL;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.Toolkit;

import javax.swing.JComponent;

public class Strokes {
  static double multiplier = 1.0;
  /**
   * Building this instance runs the constructor, which overwrites the 1.0 above with the
   * screen-based default.
   */
  public static Strokes factory = new Strokes();
  
  static S myS = new S();
 
  class Basic extends BasicStroke {
    public Basic(int w) {   super(scaled(w));  }
  }
  
  static double getDefault() {
	  // One unit per 1024 pixels of screen height, never below 1: a 2160-pixel screen gives about
	  // 2.11.
	  return  Math.max(1,Toolkit.getDefaultToolkit().getScreenSize().getHeight()/1024);
  }
  
  public static void update(double m) {
	  // Zero restores the screen default.
	  if (m==0) m = getDefault();
    multiplier = m;
    
    MyExecuteLater.later("Strokes_update", ()->GBL.updateChart("Strokes update"));
  }

  public static int scaled(int w) {
    // Truncates toward zero: width 2 at multiplier 2.11 gives 4.
    int rval = (int) Strokes.scaled((float)w);
    if (rval<0) S.p("woops", w, Strokes.multiplier, rval);
    return rval;
  }
  public static float scaled(float f) { return (float) (f*multiplier);}

  public Strokes() { multiplier = getDefault(); }
  public static BasicStroke basic(int penWidth) {
    // Basic is an inner class and needs an enclosing instance, which factory supplies.
    return factory.new Basic(penWidth);
  }
  
  static public BasicStroke basic(int w, int  capButt, int joinBevel) {
    return new BasicStroke(scaled(w), capButt, joinBevel);
  }
  
  static public BasicStroke basic(int w, int capButt, int joinBevel, int i, float[] fs, int j) {
    return new BasicStroke(scaled(w), capButt, joinBevel, i, fs, j);
  }
  
  static public BasicStroke basic(float w, int capButt, int joinBevel, int i) {
    return new BasicStroke(scaled(w), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f);
  }

  /** create a new stroke that has proper scaling. Has modified dash array or phase.  **/
  public static BasicStroke basic(float workingW, BasicStroke original, float dashArray[], float dashPhase) {
    return new BasicStroke(scaled(workingW), 
        original.getEndCap(), original.getLineJoin(), original.getMiterLimit(), dashArray, dashPhase);
  }

  /** create a new stroke that has proper scaling. No modifications to dash arrays **/
  public static BasicStroke basic(float workingW, BasicStroke original) {
    return new BasicStroke(scaled(workingW), 
        original.getEndCap(), original.getLineJoin(), original.getMiterLimit());
  }

  /** convert a stroke to a string **/
  public static String toString(BasicStroke strk) {
    String rval = "W:"+strk.getLineWidth();
    float[] dashArray = strk.getDashArray();
    if (dashArray != null) {
      for (int i = 0; i<dashArray.length; i++)        rval += " " + dashArray[i];
    }
    return rval;
  }

  public static Stroke basic(float width) {
    // The width is cast to int before scaling, so 1.5 is scaled as 1.
    return basic((int)width);
  }

  public static void drawBorder(Graphics2D g2, JComponent comp, int... width) {
    Stroke oldStroke = g2.getStroke();
    if (width.length != 0) g2.setStroke(basic(width[0]));
    // The current stroke must be a BasicStroke, or this cast throws ClassCastException.
    int lw = (int) ((BasicStroke)g2.getStroke()).getLineWidth();
    int w  = comp.getWidth();
    int h = comp.getHeight();
    // Inset by half the line width so the stroke, centered on the path, stays inside the
    // component.
    g2.drawRect(lw/2, lw/2, w - lw, h - lw);
    g2.setStroke(oldStroke);
  }

  public static void set(Graphics2D g2, BasicStroke s) {
    if (s.getLineWidth()<1f) S.p("narrow line"); 
    g2.setStroke(s);
  }

  public static float unscale(float lineWidth) {
    // Inverse of scaled(float): divides by the current multiplier.
    return (float) (lineWidth/multiplier);
  }

  public static void set(Graphics2D g2, Stroke stroke) {
      set(g2, (BasicStroke) stroke);
  }
}
