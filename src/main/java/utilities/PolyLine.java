package utilities;

import jalnobex.PreferencesMenu;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;

/**
 *  Integer polyline that drops redundant points as they are added.
 *  When clipping is on, it records where the line touches the clip box;
 *  a line that never does is marked with an arrow pointing toward it.
 */
public class PolyLine {
	int x[] = new int[1000];
	int y[] = new int[1000];

	ArrayList<Point> intersections = new ArrayList<Point>(); 
	Point lastPoint = null;
	
	public int length = 0;
	public int pruneCount = 0;
	int margin = 4;
	int dotType = 0;
	int topClip=0,bottomClip=0,rightClip=0,leftClip =0;
	boolean doClip = false;

	/**
	 * Unboxing throws NullPointerException when d is null.
	 */
	public void updateDotType(Integer d) {
		this.dotType = d;
	}
	
	/**
	 * With clipping the box spans x 0..width and y 0..height; without it every edge is 0.
	 */
	public void setDotType(int type,int height,int width,boolean doClip) {
		dotType = type;
		if(doClip) {
			topClip = height;
			rightClip = width;
			leftClip=0;
			bottomClip=0;
			}
		else {
			leftClip=topClip=rightClip=bottomClip=0;
		}
		this.doClip = doClip;
		
	}
	
	public PolyLine(int size) {
		super();
		
		// size must be at least 1, because add stores a point before it checks for growth.
		x = new int[size];
		y = new int[size];
	}

	/**
	 * True when points i, i-1 and i-2 all lie beyond the same side: below 0 or above 4000 in x or
	 * y. Needs i of at least 2.
	 */
	public boolean isOutside(int i) {
		if(x[i] < 0 && x[i-1] < 0 && x[i-2] < 0)
			return true;
		if(y[i] < 0 && y[i-1] < 0 && y[i-2] < 0)
			return true;
		
		if(x[i] > 4000 && x[i-1] > 4000 && x[i-2] > 4000)
			return true;
		if(y[i] > 4000 && y[i-1] > 4000  && y[i-2] > 4000)
			return true;
		
		
		return false;
	}
	public double len(int a,int b) {
		double dx = x[a]-x[b];
		double dy = y[a]-y[b];
		return Math.sqrt(dx*dx + dy*dy);
	}
	/**
	 * Drops b when a and c are at most 5 apart and b lies within 5% of that distance from a; e.g.
	 * a to c of 4 needs a to b under 0.2. Coincident a and c never prune.
	 */
	public boolean pruneP(int a,int b,int c) {
		if(len(a,c) > 5)
			return false;
		if(len(a,b) + len(a,c) <
				len(a,c)  * 1.05)
			return true;
		return false;
	}
	public long segments = 0;
	public long reduction = 0;
	/**
	 * Drops the middle of the last three points when all three are off one side, so a run outside
	 * collapses to its first and last points.
	 */
	public boolean pruneOutside() {
		if( length  <  3)
			return false;
		if(isOutside(length-1)) {
			x[length-2] = x[length-1];
			y[length-2] = y[length-1];
			length--;
			return true;
		}
			
		
		return false;
	}
	// does v cross a and b
	boolean crosses(Integer a,Integer b,Integer v) {
		int aa = v.compareTo(a);
		int bb = v.compareTo(b);
		boolean r = aa != bb;
		return r;
	}
	int counter = 0;
	/**
	 * Keeps the last point last and places (insertMe.x, atY) just before it; needs a length of at
	 * least 1 and a spare slot.
	 */
	void insert(Point insertMe,int atY) {
		length++;
		// move the last point up by one and put the new point second from last
		x[length-1] = x[length-2];
		y[length-1] = y[length-2];
		y[length-2] = atY;
		x[length-2] = insertMe.x;
		}
	/**
	 *  Find where the line from a to b crosses the clip box (inset by margin).
	 *  Every crossing found is added to the intersections.
	 *  
	 * @param a
	 * @param b
	 * @return the last crossing found, or null
	 */
	Point findIntersection(Point a, Point b) {
		
		/***************************
		 * cross with top and bottom
		 */
		Point result = null;
		// The box is inset by margin on all sides: with height 300 and width 400 the horizontal
		// edges are y = 296 and y = 4, accepted for x in 4..396.
		for(int v : new int[] {topClip - margin,bottomClip + margin}) 
			if(crosses(a.y,b.y,v)) {
				Point x = LinearInterpolation.interpXOfY(a,b,v);
				if(	leftClip+margin  <= x.x &&
					x.x <= rightClip-margin) {
					  result = x; 
					  intersections.add(x);
					}
			}
		for(int v : new int[] {leftClip+margin,rightClip-margin}) 
			if(crosses(a.x,b.x,v)) {
				Point y = LinearInterpolation.interpYOfX(a,b,v);
				if(	bottomClip+margin  <= y.y &&
					y.y <= topClip-margin) {
					  result = y; 
					  intersections.add(y);
					  }
			}
		
		return result;
		}
	/**
	 * record the new point if it is inside the clip box, and any crossing
	 * of the box by the segment from the previous point.
	 * 
	 * @param x
	 * @param y
	 */
	
	void findIntersections(int x,int y) {
		// A point inside the inset box passes both tests and is added twice; draw only checks
		// intersections for emptiness.
		Point p = new Point(x,y);
		if(leftClip <= x && x <= rightClip &&
		    bottomClip <=y && y <= topClip)
			intersections.add(p);			/* add end of line too */
		
		if(leftClip+margin  <= p.x &&
			p.x <= rightClip-margin &&
			bottomClip+margin  <= p.y &&
			p.y <= topClip-margin) {
			  intersections.add(p); /* add end of line too */
		}
		
		if(this.lastPoint == null) {/* first point,.. no output */
			lastPoint = p;
			return;
		}
		
		Point q = this.lastPoint;
		this.lastPoint = p;
		
		findIntersection(p,q);
		
		
	}
	
	public int grossClip(int z) {
		// Bounds a coordinate to +/-10000; 25000 becomes 10000.
		return Math.max(-10000,Math.min(z, 10000));
	}
	
	
	/**
	 * ADD THE POINT TO THE LINE SEGMENT
	 * 
	 * @param x
	 * @param y
	 */
	public void add(int x,int y) {
		
		x = grossClip(x);
		y = grossClip(y);
		
		
		segments++;
		
		this.x[this.length] = x;
		this.y[this.length] = y;
		this.length++;

		if(doClip) {
			findIntersections(x,y);
		}
		
		
		
		// Repeats while any rule shortens the tail, since each merge brings a new last three
		// points into view. The five-point merge returns false after shortening, so it does not
		// restart the loop by itself.
		while(combineShorts() || 
			  combineOverstrike(this.x,this.y) ||
			  combineOverstrike(this.y,this.x) ||
				pruneOutside())
			;
		
		
		
		// add stores at index length before this check, so growing here keeps one free slot for
		// the next add.
		if(length == this.x.length) {
			this.x = expandArray(this.x);
			this.y = expandArray(this.y);
		}
	
		
	}
	public boolean combineShorts() {
		if( this.length  <  3)
			return false;
		if(pruneP(length-3,length-2,length-1) ) {
			x[length-2] = x[length-1];
			y[length-2] = y[length-1];
			this.length--;
			
			return true;
		}
		else
			return false;
		
	}
	public void add(double x,double y) {
		long xx = Math.round(x);
		long yy = Math.round(y);
		add((int)xx,(int)yy);
		return;
		}
	public void add(Point base, double x, double y) {
		this.add((int)Math.round(x) + base.x,
				 (int)Math.round(y) + base.y);
		
		
	}
	public void add(Point p) {
		add(p.x,p.y);
		
	}
	/**
	 * Keeps the arrays, clip box, dot type and the segments and reduction counters.
	 */
	public void clear() {
		this.pruneCount = 0;
		this.length = 0;
		this.intersections.clear();
		lastPoint = null;
		}

	private int expandIncrement = 16;
			/**
			 * grow this array by an increment that doubles each time
			 * (up to 4096), copying the points in use.
			 * 
			 * @param old
			 * @return
			 */
	public int[] expandArray(int old[]) {
		
		// Doubling happens before use, so increments run 32, 64, ... up to 4096: a 1000-slot line
		// grows to 1032, then 1096.
		expandIncrement *=2;
		if(expandIncrement > 4096) {
			expandIncrement = 4096;
		}
			
		int[] result = new int[old.length+ expandIncrement];
		// Only the first length entries are copied; the rest start at zero.
		for(int i = 0 ; i < this.length; i++) {
			result[i] = old[i]; /* copy old stuff over */
		}
		if(this.length > 20000)
			System.out.println("length now:"+this.length);
		return result;
		
	}
	/**
	 * merge points that lie along the same line in z:
	 * three points with equal z and the middle one between the others
	 * drop the middle one; five points with equal z are reduced to
	 * their extremes.
	 * @return = true if the last three points were merged.
	 */
									
	
	public boolean combineOverstrike(int z[],int dummy[]) {
		int len = this.length;
		if(len < 3)
			return false;
		// Example: (5,1), (5,3), (5,7) loses (5,3).
		if(z[len-1] == z[len-2] && 
		   z[len-1] == z[len-3] &&
		   betweenP(dummy[len-1],dummy[len-2],dummy[len-3])  ) {
														
															/* remove middle */
			dummy[len-2] = dummy[len-1];
			z[len-2] = z[len-1];
			
		
			this.length--;
			
			return true;
		}
		if(len < 5)
			return false;
		
		// Example: other coordinates 0, 9, 2, 5, 3 become 0, 2, 9, 3; low comes before high when
		// the last value is not below the first.
		if(z[len-1] == z[len-2] && 
			 z[len-1] == z[len-3] &&
			 z[len-1] ==z[len-4] &&
			 z[len-1] ==z[len-5] ) {
			
			int top = Math.max(dummy[len-2],Math.max(dummy[len-3],dummy[len-4]));
			int bot = Math.min(dummy[len-2],Math.min(dummy[len-3],dummy[len-4]));
			
			if(dummy[len-1] < dummy[len-5]) {
			dummy[len-4] = top;
			dummy[len-3] = bot;
			dummy[len-2] = dummy[len-1];
					}
			else {
				dummy[len-4] = bot;
				dummy[len-3] = top;
				dummy[len-2] = dummy[len-1];
						}
			this.length--;
			
			
			return false;
		}
		return false;
		
		
	}
	public boolean betweenP(int a, int b, int c) {
		if(a <=b && b <= c)
			return true;
		if(c <= b && b <= a)
			return true;
		return false;
	}
	public void draw(Graphics2D g2) {
		// A single point is drawn as a marker of stroke width plus 4, using width 2 when the
		// stroke is not a BasicStroke.
		if(this.length == 1) {
			int width = 2;
			Stroke oldStroke = g2.getStroke();

			if(oldStroke instanceof BasicStroke) {
				width = (int)((BasicStroke)oldStroke).getLineWidth();

			}
			else
				S.e("oddStroke");
			
			g2.setStroke(Strokes.basic(width));
			
			SmallShapes.drawShape(g2,width + 4,new XY(x[0],y[0]),dotType);
			g2.setStroke(oldStroke);
			return;
		}
		// is a segmentized line, not a dot
		doDraw(g2);
		
		if(!this.doClip)
				return; // not clipping, no action
		
		if(PreferencesMenu.noSquareChartClip.has())
			return; // clipping in charts is turned off
		
		if(intersections.size() != 0)
			return; // the line reaches the clip box, no arrow needed
		// the line never reaches the clip box: point an arrow at it
		
		Stroke oldStroke = g2.getStroke();
		this.makeArrow(g2);
		doDraw(g2);
		g2.setStroke(oldStroke);
	}

	void doDraw(Graphics2D g2) {
		g2.drawPolyline(x,y,this.length);	
	}
	void arrowPoint(int x,int y) {
		this.x[this.length]= x;
		this.y[this.length]= y;
		this.length++;
		}
	void makeArrow(Graphics2D g2) {
		if(this.length < 2)
			return; // no line, no head
		// middle is the center of the box
		XY middle = new XY((this.rightClip + this.leftClip)/2,(this.topClip + this.bottomClip)/2);
		XY farthest = new XY(middle);
		for (int i = 0; i < this.length; i++) {
			farthest.keepClosest(this.x[i],this.y[i],new Point(this.x[i],this.y[i]));
		}
		// Only a Point tag yields a target; otherwise no arrow is made.
		Object o = farthest.getTag();
		if(!(o instanceof Point))
			return; 
		farthest = new XY((Point) o);
		
		// findIntersection also adds to intersections, so once a crossing is found later draws add
		// no arrow.
		Point b = this.findIntersection(middle,farthest);
		
		g2.setStroke(Strokes.basic(3,0,0));
		// b is where the line from the center toward the data leaves the box
		if(b != null) {
			  // head of the arrow is on the intersection point
			farthest = new XY(b);
			XY vec = farthest.minus(middle); // vec points like the arrow
			vec= vec.times(.1);// arrow len is 10% of the distance from the center
			middle = farthest.minus(vec);/* set new start */
			

			// The five points are tail, tip, one barb, tip again, other barb.
			length = 0;
			arrowPoint(middle.x,middle.y); /* arrow tail */

			arrowPoint(farthest.x,farthest.y); /* arrow tip */
			
			double angle = Math.atan2(vec.y,vec.x);
			double s = Math.sin(angle);
			double c = Math.cos(angle);
			double l = vec.length();
			// Barb offsets are (l/2, ±l/4) before rotated is applied with the arrow's cosine and
			// sine; e.g. l = 20 gives (10, ±5).
			XY arrowPoint1 = new XY(l/2,l/4);
			XY arrowPoint2 = new XY(l/2,-l/4);
			
			arrowPoint1 = farthest.minus(arrowPoint1.rotated(c,s));
			arrowPoint2 = farthest.minus(arrowPoint2.rotated(c,s));
			arrowPoint(arrowPoint1.x,arrowPoint1.y);// one side of the head
			arrowPoint(farthest.x,farthest.y); /* back to the tip */
			arrowPoint(arrowPoint2.x,arrowPoint2.y);// other side of the head
		}
		

	}
	
	
	public void fill(Graphics2D g2) {
		g2.fillPolygon(x,y,this.length);	
		}
	public Point getPoint(int i) {
		return new Point(x[i],y[i]);
	}
	public Point first() {
		return this.getPoint(0);
	}
	public Point last() {
		return this.getPoint(this.length-1);
	}
	public Point last(int i) {
		return this.getPoint(this.length-1-i);
	}
	public int getSize() {
		
		return this.length;
	}
	public Point lastPoint() {
		Point p = new Point(x[length-1],y[length-1]);
		
		
		return p;
	}
	/**
	 * Uses dot for this draw only and restores the previous dot type.
	 */
	public void draw(Graphics2D graphics, int dot) {
		int was = this.dotType;
		this.dotType = dot;
		this.draw(graphics);
		this.dotType = was;
		
	}
	
		
		
		
		
	}
