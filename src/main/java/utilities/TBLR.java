/*
 * Axis-aligned bounds kept as top, bottom, left and right doubles, with y growing downward so top
 * is the smaller value. The translate, inflate and enclose operations return a new instance rather
 * than changing this one, so bounds are grown by chaining enclose calls from the empty box the
 * no-argument constructor makes.
 */
package utilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class TBLR {
  public double top;
  public double bottom;
  public double left;
  public double right;
  
  /**
   * An inverted box, so a first enclose of a point gives exactly that point; its width and height
   * are -infinity since -MAX minus MAX overflows.
   */
  public TBLR() { this.top = Double.MAX_VALUE; this.bottom = -Double.MAX_VALUE; this.left = Double.MAX_VALUE; this.right = -Double.MAX_VALUE;}
  public TBLR(Point at) {
    this.top = this.bottom = at.y;
    this.left = this.right = at.x;
  }
  
  public TBLR(int t, int b, int l, int r) { top = t; bottom = b; left = l; right = r; }
  public TBLR(Point loc, Dimension size) { top = loc.y; bottom = loc.y + size.height; left = loc.x; right = loc.x + size.width; }
  
  /** return true if rectangles intersect **/ 
  public boolean intersects(TBLR a) {
    // Edges that only touch do not count: this spanning x 0 to 10 and a spanning 10 to 20 hit case
    // 2 and return false.
    int rval = 0;
    if (left>=a.right) rval = 1;          //  orientation 1:    [a] [this] 
    else if (right<=a.left) rval = 2;       //               2:    [this] [a]   
    else if (top>=a.bottom) rval = 3;          //               3:    [a] above [this]
    else if (bottom<=a.top) rval = 4;       //               4:    [this] above [a]
    if (rval == 0) return true;
    return false;
  }
  public TBLR(double t, double b, double l, double r) { top = t; bottom = b; left = l; right = r; }
  
  public TBLR inflate(double d) {
    // A negative d shrinks the box.
    return new TBLR(top - d, bottom+d, left - d, right+d);
  }
  
  /** is "a" entirely within us **/ 
  public boolean contains(TBLR a) {
    // Inclusive on every edge, so a box contains itself.
    if (left<=a.left && a.right<=right && top<=a.top && a.bottom<=bottom) return true;
    return false;
  }
  
  public String toString() { 
    String rval = "TBLR: top:"+top+" bottom:"+bottom+" left:"+left+" right:"+right;
    return rval;
  }
  
   /**
    * Rounds to the nearest int first, so x 2.5 enters as 3.
    */
   public TBLR enclose(double x, double y) { return enclose((int)Math.round(x), (int)Math.round(y));}
  
  public TBLR enclose(int x, int y) {
    TBLR rval = new TBLR( Math.min(top,y), 
                                    Math.max(bottom,y),
                                    Math.min(left,x),
                                    Math.max(right, x));
    return rval;
  }
  
  public TBLR enclose(Rectangle r) {
    TBLR range = new TBLR( Math.min(top,  r.getY()), 
                           Math.max(bottom, r.getY()+r.getHeight()),
                           Math.min(left,   r.getX()),
                           Math.max(right,  r.getX()+r.getWidth()) );
    return range;
  }
  
  public TBLR enclose(Point p) {
    TBLR rval = new TBLR( Math.min(top,   p.y), 
                          Math.max(bottom,p.y),
                          Math.min(left,  p.x),
                          Math.max(right, p.x) );
  return rval;
}
  
  /**
   * add and sub are aliases of plus and minus, which shift all four edges by the point.
   */
  public TBLR add(Point p) { return plus(p);}

  public TBLR plus(Point off) {
    return new TBLR(top+off.y, bottom+off.y, left+off.x, right+off.x);
  }
  public TBLR sub(Point p) { return minus(p); }
  
  public TBLR minus(Point off) {
    return new TBLR(top-off.y, bottom-off.y, left-off.x, right-off.x);
  }
  
  public double getWidth() { return right-left; }
  public double getHeight() { return bottom-top;}

  /** return true if the XY is "inside" this TBLR  **/
  public boolean contains(XY target) {
    // Half-open: left and top edges count as inside, right and bottom do not, so adjacent boxes
    // never both contain one point.
    if (target.x<left) return false;
    if (target.x>=right) return false;
    if (target.y<top) return false;
    if (target.y>=bottom) return false;
    
    return true;
  }

  public TBLR enclose(TBLR n) {
   return new TBLR( Math.min(n.top, top), Math.max(n.bottom, bottom), Math.min(n.left,left), Math.max(n.right,right));
   
  }
}
