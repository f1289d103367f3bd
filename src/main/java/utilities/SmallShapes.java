/*
 * Builds small marker glyphs as polylines of unit-scale points and draws them with Java2D. Regular
 * and star outlines come from polygon(), while digits and the plus and cross marks are
 * hand-written point lists. shapeNames and shapes are parallel arrays, so the index getIndexOf
 * returns for a name selects the matching outline for drawShape(int). drawShape scales the points
 * around a center and strokes each consecutive pair.
 */
package utilities;

import jalnobex.PreferencesMenu;

import java.awt.Graphics2D;

public class SmallShapes {
  
  static final double TAU = 2 * Math.PI;
  
  /**
   * Returns sides+1 points on a circle of radius scl, starting at angle and stepping by delta;
   * when sides*delta is a whole number of turns the last point equals the first, which closes the
   * outline.
   */
  static double[][] polygon(double scl, double angle, double delta, int sides) {
    double[][] rval = new double[sides+1][2];
    for (int i = 0; i<sides+1; i++) { 
      double cos = scl*Math.cos(angle);
      double sin = scl*Math.sin(angle);
      rval[i] = new double[] { cos, sin };
      angle += delta;
    }
    return rval;
  }
  
  static double[][] circle    = polygon(0.80, 0,      TAU/32, 32);
  
  static double[][] square    = polygon(1.00, TAU/8,  TAU/4,  4);
  static double[][] diamond   = polygon(1.00, 0,      TAU/4,  4);
  static double[][] triangle  = polygon(1.00, -TAU/4, TAU/3,  4);
  /**
   * A step of 2/5 turn (144 degrees) visits every second vertex of a pentagon, so the six points
   * trace a five-pointed star ending where it began.
   */
  static double[][] star      = polygon(1.00, -TAU/4, TAU/(5/2.0), 5);
  static double[][] seven     = polygon(1.00, -TAU/4, TAU/(7/3.0),    7);

  /**
   * Digit frame with y growing downward, so t is the top; tm and bm lie a third of the way from
   * top and bottom toward the middle (-0.5 and 0.5), lm and rm halfway to the center (-0.2 and
   * 0.2).
   */
  static double 
    l =   -0.40,
    r =    0.40,
    t =   -0.75,
    b =    0.75,
    m =    0.00,
    tm = (t*2+m)/3,
    bm = (b*2+m)/3,
    lm =     l/2,
    rm =     r/2;

  /**
   * One continuous polyline that includes a diagonal from the upper right back to the lower left.
   */
  static double[][] zero =  {
    {l, bm}, // left above bottom
    {l, tm}, // left below top
    
    {lm, t}, // top left
    {rm, t}, // top right
    
    {r, tm}, // right top
    
    {l, bm}, 
    
    {lm, b}, 
    {rm, b}, 

    {r, bm}, 
    {r, tm}, 
  };

  static double[][] one =   { {0,   t}, {0,   b}};      
  
  static double[][] two =   { {l,   t},
                              {r,   t},
                              {r,   m},
                              {l,   m},
                              {l,   b},
                              {r,   b}};
  
  static double[][] three = { {l,   t}, 
                              {r,   t}, 
                              {r,   m}, 
                              {l,   m}, 
                              {r,   m}, 
                              {r,   b},  
                              {l,   b}};  
  
  static double[][] four =  { {l,   t}, 
                              {l,   m}, 
                              {r,   m}, 
                              {r,   t}, 
                              {r,   b}};
  
  static double[][] five =  { {r,   t}, 
                              {l,   t},  
                              {l,   m}, 
                              {r,   m}, 
                              {r,   b}, 
                              {l,   b}};
  
  static double[][] six =   { {l,   t}, 
                              {l,   b}, 
                              {r,   b}, 
                              {r,   m}, 
                              {l,   m}};
  
   static double[][] Seven = { {l,   t}, 
                              {r,    t}, 
                              {0,    m}, 
                              {0,    b}};
   
  static double[][] eight = { {lm, m}, // center
                              {lm,  t}, // top left
                              {rm,  t}, // top right
                              {rm,  m}, // center
                              {l,   m}, // center left
                              {l,   b}, // bottom left
                              {r,   b}, // bottom right
                              {r,   m}, // center right
                              {lm,  m}  // center
                       }; 
  
  static double[][] nine =  { {r,   b}, 
                              {r,   t}, 
                              {l,   t}, 
                              {l,   m}, 
                              {r,   m}}; 
  static double[][] plus  =  { {0,1},{0, 0},{-1, 0},{1, 0},{0,0}, {0,-1}};
  static double[][] ecks  =  { {-t,t},        {0,0},       {-t,-t},
                                            {t,t},        {0,0},{t,-t}};
  
  public static String[] shapeNames = {"dots", "squares", "diamonds", "triangles", "stars", "sevens",
    "digit0", "digit1",  "digit2", "digit3", "digit4", "digit5", "digit6", "digit7", "digit8", "digit9",
  "plus", "xes",
  };
  /**
   * Must keep the same order and length as shapeNames (18 entries each), since a name's index
   * picks the entry here.
   */
  static double[][][] shapes = {circle,      square,   diamond,  triangle,   star,      seven,
                                zero,        one,      two,      three,      four,      five,
                                six,         Seven,    eight,    nine,       plus,      ecks};
  
   /**
    * Points are scaled by r times the preference factor and rounded to whole pixels relative to
    * xy; the first point only sets the pen, and each later point draws a line from the previous
    * one, so n points give n-1 segments.
    */
   public static void drawShape(Graphics2D g2, double r, XY xy, double[][] pnts) {
    g2.setStroke(Strokes.basic(2));
    int x = 0;
    int y = 0;
    r *= PreferencesMenu.getShapeSizeFactor();
    for (int i = 0; i<pnts.length; i++) { 
      int nx = (int) Math.round(r*pnts[i][0]);
      int ny = (int) Math.round(r*pnts[i][1]);
      if (i!=0)
        g2.drawLine(xy.x+x, xy.y+y, xy.x+nx, xy.y+ny);
      x = nx;
      y = ny; 
    }
  }
  
  /**
   * Wraps any index into range: with 18 shapes, -1 becomes 17 (xes) and 20 becomes 2 (diamonds).
   */
  public static void drawShape(Graphics2D g2, double r, XY xy, int i) { 
    while (i<0) i += shapes.length;
    i = i % shapes.length;
    drawShape(g2, r, xy, shapes[i]);
  }

  /**
   * Case-insensitive lookup; an unknown name gives -1, which drawShape(int) would wrap to the last
   * shape.
   */
  public static int getIndexOf(String string) {
    for (int i = 0; i<shapeNames.length; i++) 
      if (shapeNames[i].equalsIgnoreCase(string)) return i;
    return -1;
  }
}
