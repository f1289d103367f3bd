/*
 * An integer screen point with vector arithmetic that returns new XY objects, combined with a
 * nearest-candidate search. Callers feed points, segments or whole paths to keepClosest, which
 * keeps the best match so far in closestP, closestD, tag and closestAxis. The axis set through
 * setAxis labels later candidates. Once setSpace is called, addClosestEntry also keeps one nearest
 * point per space object. pickClosestNoMoreThan then compares several finished searches.
 */
package utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;

import evbeBex.PlotPen;

import misaNex.VIArray;

public class XY extends Point
{
    Object space;
    
    // Tell something to turn itself into an XY
        public static interface Mapping {
        	public XY xyOf(Object from);
        }///////////////// End of Mapping

    /**
     * As an inner class, its distance() calls measure from the enclosing XY using Point's plain
     * Euclidean distance, which ignores the ignore mask.
     */
    class ClosestEntry implements Comparable<ClosestEntry> {
    	Object tag;
    	Point at;
    	Object axis;
    	Object space;
    	public ClosestEntry(Point p, Object t,Object a,Object s){
    		tag = t;
    		at = p;
    		axis = a;
    		space = s;
    	}
    	/*
		 * Sort on distance to closest point.
		 */
		public int compareTo(ClosestEntry o) {
			if(distance(at) < distance(o.at))
				return -1;
			if(distance(at) > distance(o.at))
				return +1;
			return 0;
		}
    	
    }

    public void setSpace(Object st) {
    	space = st;
    }
    ArrayList<ClosestEntry> closestEntries = new ArrayList<ClosestEntry>();


	/**
	 * Does nothing until setSpace gives a non-null space. Spaces are matched by identity, and each
	 * keeps one entry: a nearer point only moves that entry's location and leaves its first tag
	 * and axis in place. Sorting after every call keeps the nearest entry first.
	 */
	void addClosestEntry(Point a,Object t) {
		if( space == null) return;
		ClosestEntry already = null;
		// Has a closest point been found in this space?
		for(ClosestEntry ce : closestEntries)
			if(space == ce.space) already = ce;
		if(already != null) {
			if(distance(a)<distance(already.at))
				already.at = a;
		}
		else
			closestEntries.add(new ClosestEntry(a,t,axis,space));
	    Collections.sort(closestEntries);
	}

	/**
	 * Sentinel that viToXY returns for input that is not a Point. The path version of keepClosest
	 * skips any vertex equal to it.
	 */
	public static XY MAX_VALUE = new XY(Integer.MAX_VALUE,Integer.MAX_VALUE);
	

    /**
     * Bit flags for setIgnore. Setting IGNOREX|IGNOREY, which is 3, makes distanceTo always return
     * 0.
     */
    public static int IGNOREX=1;
    public static int IGNOREY=2;
    public Point closestP = new Point(0,0);
    private int ignore=0;
    /**
     * Starts huge so that the first candidate always passes the d <= closestD test.
     */
    public double closestD = 1e99;
    public Object closestAxis = null;
    private Object tag = null;
    private Object axis = null;
    
    // Assign a label to this point.
    
    public void setAxis(Object a) {
    	axis = a;
    }
    
    public XY(int a ,int b) {
	super(a,b);
	closestD = 1e99;
    }
    public XY(Point p) {
	super(p.x,p.y);
    }
    public XY(Dimension s) {
	super(s.width,s.height);
    }
    public XY add(Point p) {
	return new XY(x+p.x,y+p.y);
    }
    public XY sub(Point p) {
	return new XY(x-p.x,y-p.y);
    }
    public XY add(int a , int b) {
	return new XY(x+a,y+b);
    }
    public XY sub(int a , int b) {
	return new XY(x-a,y-b);
    }
    public XY add(Dimension d) {
	return new XY(x+d.width,y+d.height);
    }
    public XY plus(Dimension d) {
	return new XY(x+d.width,y+d.height);
    }
    public XY minus(int ix, int iy) {
    	return new XY(x-ix,y-iy);
    }
    public XY minus(Point p) {
    	return new XY(x-p.x,y-p.y);
    }
    public XY plus(int ix,int iy) {
    	return new XY(x+ix,y+iy);
    }
    public XY plus(Point p) {
    	return new XY(x+p.x,y+p.y);
    }
    public XY getClosestP() {
	return new XY(closestP);
    }
    /**
     * Rounds each coordinate with Math.round, so (2.5, -2.5) becomes (3, -2).
     */
    public XY(double x,double y) {
    	super((int) Math.round(x), (int)Math.round(y));
    }
    public Point asPoint() {
    	return new Point(x,y);
    }
    public double length() {
    	return Math.sqrt(x*x+y*y);
    }
    public boolean isInside(Component comp) {
	return isInside(comp,this);
    }
    // Tell if a point is inside some component. 
    public static boolean isInside(Component comp, Point los) {    	
	// getLocationOnScreen needs a showing component, so a hidden one reports false.
	if(!comp.isShowing()) return false;
	XY ul = new XY(comp.getLocationOnScreen());
	XY lr = ul.add(comp.getSize());
	// Both edges are inclusive: a component 10 wide at x=100 accepts x from 100 through 110.
	if(los.x<ul.x || lr.x<los.x) return false;
	if(los.y<ul.y || lr.y<los.y) return false;
	return true;
    }
    public double distanceTo(Point p) { return distanceTo(p.x,p.y);}
    public double distanceTo(int nx,int ny) {
	int diffx,diffy;
	// An ignored axis contributes no difference. With IGNOREY set, the distance from (0,0) to
	// (3,4) is 3.
	diffx = (ignore&IGNOREX) != 0 ? 0 : nx - x;
	diffy = (ignore&IGNOREY) != 0 ? 0 : ny - y;
	return Math.sqrt((double) (diffx*diffx + diffy*diffy));
    }
    /**
     * Bisects toward whichever endpoint lies nearer until the two endpoints are within 3 pixels,
     * then averages their distances. From (0,5) to segment (-10,0)-(10,0): b becomes (0,0), then a
     * becomes (-5,0), then (-2,0). The result is (5.385+5)/2 ≈ 5.19.
     */
    public double distanceToLineSegment(XY a,XY b) {
	while(3.0<Math.abs(a.distanceTo(b))) {
	    XY mid = new XY((a.x+b.x)/2,(a.y+b.y)/2);
	    if(this.distanceTo(a)>this.distanceTo(b))
		a = mid;
	    else
		b = mid;
	}
	return (this.distanceTo(a)+distanceTo(b))/2;
    }
    /**
     * Both endpoints go to closestEntries whatever the outcome. Because the test is <=, a later
     * candidate wins a tie. closestP becomes the nearer endpoint, not a point inside the segment.
     * Returns true when the best match changed.
     */
    public boolean keepClosest(XY a,XY b, Object ta,Object tb) {
	double d = distanceToLineSegment(a,b);
	addClosestEntry(a,ta);
	addClosestEntry(b,tb);
	if(d<=closestD) {
	    closestD = d;
	    closestAxis = axis;
	    if(distanceTo(a)<=distanceTo(b)) {
		tag=ta;
		closestP=a;
	    }
	    else {
		closestP = b;
		tag=tb;
	    }
	    return true;
	}
	return false;
    }
    
    public boolean keepClosest(int nx,int ny,Object t) {
	addClosestEntry(new Point(nx,ny),t);
	double d = distanceTo(nx,ny);
	if(d<=closestD) {
	    closestP = new Point(nx,ny);
	    addClosestEntry(closestP,t);
	    closestAxis = axis;
	    closestD = d;
	    tag = t;
	    return true; 
	}
	return false;
    }
    public boolean keepClosest(double x,double y,Object t) {
    	return keepClosest((int)Math.round(x),(int)Math.round(y),t);
    }
    public boolean keepClosest(Point p,Object t) {
    	return keepClosest(p.x,p.y,t);
    }
    public Object getTag() {
	return tag;
    }
    public Point getClosestPoint() {return closestP;}
    public void setIgnore(int i) {
	ignore = i;
    }
    @Override
    public String toString() {
	String rval = "XY:"+x+","+y;
	if(tag != null) {
	    rval += "  closest:"+tag+" at:"+closestP+" away:"+closestD+" closestAxis:"+closestAxis;
	}
	return rval;
    }
    // Returns the argument whose closest distance is smallest, if that distance is no more than d.
    // This should be preferred to creating a bunch of points because it 
    // automatically keeps track of the tag. 
    public static XY pickClosestNoMoreThan(double d, XY ... args) {
    	XY rval = null;
    	double distance = 1e99;
    	for(XY arg : args) {
    		if(arg!=null)
    			if(arg.closestD <= distance) {
    				distance = arg.closestD;
    				rval = arg;
    			}
    	}
    	if(distance <= d) return rval;
    	else return null;
    }
    public static Mapping viToXY= new Mapping() {
		@Override
		public XY xyOf(Object from) {
			if(!(from instanceof Point))
				return new XY(Integer.MAX_VALUE,Integer.MAX_VALUE);
			return new XY((Point) from);
		}
	
    };
    /**
     * A one-element path is tested as a point. Otherwise each consecutive pair is tested as a
     * segment, skipped when its first vertex is not seeable. If only one end maps, that end is
     * tested as a point. An empty path does nothing.
     */
    public void keepClosest(Mapping map,VIArray path) {
    	if(path.size() == 1) {
    		if(!PlotPen.seeable(path.get(0))) return;
    		XY p = map.xyOf(path.get(0));
    		if(!p.equals(MAX_VALUE))
    			keepClosest(p,path.get(0));
			return;
    	}
    	for(int i=0;i<path.size()-1;i++) {
    		if(!PlotPen.seeable(path.get(i))) continue;
    		XY a = map.xyOf(path.get(i));
    		XY b = map.xyOf(path.get(i+1));
    		if(!a.equals(MAX_VALUE) && !b.equals(MAX_VALUE))
    			keepClosest(a,b,path.get(i),path.get(i+1));
    		else if(!a.equals(MAX_VALUE))
    			keepClosest(a,path.get(i));
    		else if(!b.equals(MAX_VALUE))
    			keepClosest(b,path.get(i+1));
		}		
	}
	/**
	 * Rotates by the angle whose cosine and sine are given: cos 0 and sin 1 turn (1,0) into (0,1).
	 */
	public XY rotated(double cos, double sin) {
		double newX = x*cos +(-y)*sin;
		double newY = x*sin+y*cos;
		return new XY((int) Math.round(newX),(int) Math.round(newY));	
	}
	public Dimension asDimension() {
		return new Dimension(x,y);
	}
	public XY minus(Dimension size) {
		return minus(size.width,size.height);
	}
	/**
	 * Clamps each coordinate into the box, with its corners accepted in either order. (50,-5)
	 * against (0,0),(10,10) gives (10,0).
	 */
	public XY constrain(Point ul, Point lr) {
		int tx = Math.max(x,Math.min(ul.x,lr.x));
		tx = Math.min(tx,Math.max(ul.x,lr.x));
		int ty = Math.max(y,Math.min(ul.y,lr.y));
		ty = Math.min(ty,Math.max(ul.y,lr.y));
		return new XY(tx,ty);
	}
	public XY times(double d) {
		return new XY(x*d,y*d);
	}
	public XY scale(double scaleX,double scaleY) {
		return new XY(x*scaleX,y*scaleY);
	}
	public XY scale(double scl) {
		return scale(scl,scl);
	}
	/**
	 * Margin in pixels used by isWellOutside.
	 */
	int well = 20;
	/**
	 * True when the point lies more than well pixels beyond the component's screen bounds on any
	 * side. False when the component is not showing.
	 */
	public boolean isWellOutside(JComponent comp) {
	    if(!comp.isShowing()) return false;
		    XY ul = new XY(comp.getLocationOnScreen()).minus(well,well);
		    XY lr = ul.add(comp.getSize()).plus(well*2,well*2);
		    if(x<ul.x || lr.x<x) return true;
		    if(y<ul.y || lr.y<y) return true;
		    return false;
	    
	}
	/**
	 * Uses the same test with a margin of a tenth of the width and height, found by integer
	 * division: a width of 95 gives 9.
	 */
	public boolean isWellInside(JComponent comp) {
	    if(!comp.isShowing()) return false;
		    XY ul = new XY(comp.getLocationOnScreen()).minus(comp.getWidth()/10,comp.getHeight()/10);
		    XY lr = ul.add(comp.getSize()).plus(comp.getWidth()/10*2,comp.getHeight()/10*2);
		    if(x<ul.x || lr.x<x) return true;
		    if(y<ul.y || lr.y<y) return true;
		    return false;
	    
	}
	/**
	 * Integer division truncates toward zero, so (7,-7) divided by 2 gives (3,-3). Dividing by 0
	 * throws ArithmeticException.
	 */
	public XY divide(int i) {
		return new XY(x/i,y/i);
	}
	
}
