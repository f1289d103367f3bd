package nec2;

import linearAlgebra.LU;

import utilities.S;
import utilities.XYZ;

/**
 * All basic line geometry.
 */
public class LinesInSpace
{
	/**
	 * The tolerance for a pair of segments is the smaller of their two minimum radii.
	 */
	public static double minSpacing(Segment s1, Segment s2)
	{
		return Math.min(s1.minRadius(),s2.minRadius());
	}
	// Given segments--either declarative or as wires.
	// return points that are closest between line segments.
	// This
	// a) works on 3-space
	// b) works on un-intersecting/non-coplanar
	public static Segment closest(Segment s1, Segment s2)
	{
		XYZ V1,V2,P1,P2,V3;
		V1 = s1.unitfy(); V2 = s2.unitfy(); P1 = s1.from; P2 = s2.from;
		V3 = V1.cross(V2);
		// A direction shorter than the tolerance marks a degenerate segment, and its start point
		// then stands for the whole closest pair.
		if (V1.length() < minSpacing(s1,s2)) {
			return new Segment(P1,P1);
		}
		if (V2.length() < minSpacing(s1,s2)) {
			return new Segment(P2,P2);
		}
		if (V3.length() < minSpacing(s1,s2)) { // parallel lines
			// Parallel lines have no single closest pair, so the distance from the start of s2 to
			// the line of s1 is used instead.
			return closest(s1,s2.from);
		} else {
			V3 = V3.div(V3.length());
		}
		// The columns are V1, -V2 and the unit normal V3, so solving gives P1+t1*V1+t3*V3 =
		// P2+t2*V2; t3 is the gap along the normal and is not used.
		double V[][]  = { {V1.x, -V2.x, V3.x }, 
						  {V1.y, -V2.y, V3.y }, 
						  {V1.z, -V2.z, V3.z }};
		double B[] = { P2.x - P1.x,
					   P2.y - P1.y,
					   P2.z - P1.z };
		// The row order starts as the identity, for LU.factor to pivot.
		int    p[] = { 0, 1, 2 }; 

		LU.factor(V,p);
		double t1t2t3[] = LU.solve(V, p, B);
		double t1 = t1t2t3[0];
		double t2 = t1t2t3[1];
		XYZ q1,q2;
		// t1 and t2 are measured along the unitfy() vectors, so along must use that same scale.
		q1 = s1.along(t1);
		q2 = s2.along(t2);
		return new Segment(q1,q2);
	}
	// Simpler case, exactly one end is important.
	// Still working on 3-D geometry
	// But it picks the closest point on the line. 
	static Segment closest(Segment s1, XYZ p2) {
		// When p2 already lies on the line, the result starts at the projected foot on the line of s1.
		if (isPointOnLine(s1,p2)) {
			XYZ tmp = s1.along(p2.minus(s1.from).dot(s1.unitfy())); 
			return new Segment(
					tmp /*from*/,
					p2 /*to*/
			);
		}
		XYZ between = p2.minus(s1.from);
		if (between.length() < s1.maxRadius()) {
			return new Segment(p2,p2);
		}
		// The projection is negative, or longer than the segment, when the foot falls outside the
		// ends. The result always ends at p2.
		double distance = between.dot(s1.unitfy());
		XYZ now = s1.along(distance);
		return new Segment(
					now,
					p2
				);
	}
	/**
	 * Returns null when there are no ends; on a tie the earlier end wins.
	 */
	public static XYZ closestOf(XYZ start,XYZ... ends) {
		XYZ rval = null;
		for (XYZ e : ends) {
			if (rval==null) {
				rval = e;
			} else if (start.distance(e) < start.distance(rval)) {
				rval = e;
			}
		}
		return rval;
	}
	public static boolean isPointOnLine(Segment s, XYZ p) {
		if (s.connectionType(p) != null) { return true; } // already testing points
		// A point counts as on the line when its perpendicular foot is within maxRadius of it.
		double distance = p.minus(s.from).dot(s.unitfy());
		XYZ tmp = s.along(distance);
		if (tmp.distance(p) < s.maxRadius()) {
			return true;
		}
		return false;
	}
	public static boolean isPointInsideSegmentError(Segment s,XYZ p) {
		if (!isPointOnLine(s,p)) { return false; }
		// The projections from the two ends differ in sign only between the ends. With ends at z=0
		// and z=10, z=4 gives 4 and -6 (inside), z=12 gives 12 and 2 (outside), and a point
		// exactly on an end gives 0 and passes.
		double d1 = s.unitfy().dot(p.minus(s.from));
		double d2 = s.unitfy().dot(p.minus(s.to));
		boolean answer = Math.signum(d1) != Math.signum(d2);
		return answer;
	}
	public static boolean isPointOnSegment(Segment s,XYZ p) {
		if (s.connectionType(p) != null) { return true; }
		if (!isPointOnLine(s, p)) { return false; }
		double d1 = s.unitfy().dot(p.minus(s.from));
		double d2 = s.unitfy().dot(p.minus(s.to));
		boolean answer = Math.signum(d1) != Math.signum(d2);
		return answer;
	}
	// from p to line s -- but now force result to be on segment.
	public static Segment closestSegmentPoint(Segment s1,XYZ p2) {
		Segment closest = closest(s1,p2);
		// The from point of closest lies on the line of s1. If it is past an end, the nearer end
		// replaces it.
		if (isPointOnSegment(s1,closest.from)) {
			return closest;
		}
		return new Segment(closestOf(p2,s1.from,s1.to),p2); // pick new point
	}
	// Points on the actual wires, not extended HL lines.
	public static Segment closestSegmentPoints(Segment s1,Segment s2) {
		Segment closest = closest(s1,s2);
		if (isPointOnSegment(s1,closest.from) && isPointOnSegment(s2,closest.to)) {
			return closest;
		}
		// may be computationally slightly inefficient, but this simplifies logic.
		closest = null;
		// Any nearest pair that is off the segments has an end on one side, so the four
		// end-to-segment pairs are compared; ties keep the earlier one.
		Segment[] rslts = { closestSegmentPoint(s1,s2.from),
							closestSegmentPoint(s1,s2.to), 		
							closestSegmentPoint(s2,s1.from),
							closestSegmentPoint(s2,s1.to), 		
		};
		for(Segment rslt:rslts) {
			if (rslt == null) { continue; }
			if (closest == null) {
				closest = rslt; 
			} else if (rslt.length() < closest.length()) {
				closest = rslt;
			}
		}
		return closest;
	}
	static S myS = new S();
	public static void main(String... args) {
		Segment s1 = new Segment(5,5,0,10,10,0);
		Segment s2 = new Segment(-2,4,1,-4,7,1);
		Segment points = closest(s1, s2);
		System.out.println("skewed:"+points);
		
		s1 = new Segment(0,0,0,0,0,1);
		s2 = new Segment(1,1,1,1,1,0);
		
		points = closest(s1, s2);
		System.out.println("parallel:"+points);
		System.out.println("distance:"+points.length());
		
		s1 = new Segment(0,0,0,0,0,1);
		points = closestSegmentPoint(s1, new XYZ(0.002,0,0.9));
		System.out.println("onSeg:"+points);
		
		points = closestSegmentPoint(s1, new XYZ(0.001,0,0.9));
		System.out.println("onSeg:"+points);
		
		points = closestSegmentPoint(s1, new XYZ(0.0009,0,0.9));
		System.out.println("onSeg:"+points);
		
		s1 = new Segment(0,0,1,0,0,10);
		s2 = new Segment(0.005,0,1,0.005,0,10);
		points = closestSegmentPoints(s1,s2);
		System.out.println("onSegs:"+points);
	}
	// do segments lie on the same line?
	public static boolean colinear(Wire w1, Wire w2) {
		return colinear(w1.ftr,w2.ftr);
	}
	public static boolean colinear(Segment s1, Segment s2) {
		// The tolerance is the maxRadius of s2, so swapping the arguments can change the answer.
		if (!isPointOnLine(s2,s1.from)) { return false; }
		if (!isPointOnLine(s2,s1.to)) { return false; }
		return true;
	}
	// find the subdivision close to point p, but between.
	static XYZ addRadius(Segment seg, XYZ p) {
		if (!isPointOnSegment(seg,p)) { return null; }
		double distance = seg.from.minus(p).length();
		return seg.along(distance);
	}
	// if segments lie on parallel lines,
	// find partitioning segments, close to segments, but between ends
	static Segment[] parallelParts(Segment seg1,Segment seg2) {
		if (colinear(seg1,seg2)) { return null; }
		Integer connected = seg1.connectionType(seg2);
		if (connected!=null) { return null; }
		Segment a,b,c,d;
		a = closestSegmentPoint(seg1,seg2.from);
		b = closestSegmentPoint(seg1,seg2.to);
		// c.to equals a.from and d.to equals b.from, both on seg1; c.from and d.from lie on seg2.
		c = closestSegmentPoint(seg2,a.from);
		d = closestSegmentPoint(seg2,b.from);
		Segment part1,part2;
		part1 = new Segment(addRadius(seg1,c.to),addRadius(seg1,d.to));
		part2 = new Segment(addRadius(seg2,c.from),addRadius(seg2,d.from));
		if (part1.to.touches(part1.from)) { return null; }
		if (part2.to.touches(part2.from)) { return null; }
		return new Segment[] {part1,part2};
	}
	/**
	 *  returns coordinates of segments, parameterized as intersection (if it exists)
	 */
	public static double[] toIntersection(Segment s1,Segment s2) {
		Segment seg = closest(s1,s2);
		// Checking each closest point against the other segment passes only where the wires meet.
		if (!isPointOnSegment(s2, seg.from)) { return null; }
		if (!isPointOnSegment(s1, seg.to)) { return null; }
		// equal.
		double a,b;
		// These are unsigned fractions of length from each start: meeting 4 from the start of a
		// wire 10 long gives 0.4.
		a = s1.from.minus(seg.from).length()/s1.length();
		b = s2.from.minus(seg.to).length()/s2.length();

		return new double[] { a, b } ;
	}
	// older, algebra solution.
	// returns coordinates of segments, parameterized as intersection (if it exists)
	public static double[] oldtoIntersection(Segment s1,Segment s2) { 
		double	px1 = s1.from.x, 		py1 = s1.from.y, 
				px2 = s2.from.x, 		py2 = s2.from.y, 
				vx1 = s1.v().x,  		vy1 = s1.v().y, 
				vx2 = s2.v().x,  		vy2 = s2.v().y; 

		// Only x and y enter the solve, and the denominator is zero for lines parallel in plan; z
		// is tested afterwards by touches.
		double a = -((py1*vx2-py2*vx2-px1*vy2+px2*vy2)/(vx2*vy1-vx1*vy2));
		double b = -((py1*vx1-py2*vx1-px1*vy1+px2*vy1)/(vx2*vy1-vx1*vy2));

		XYZ usingA = s1.from.plus(s1.v().times(a));
		XYZ usingB = s2.from.plus(s2.v().times(b));
		
		if (! usingA.touches(usingB)) {
			return null;
		}
	
		
		if (!isPointOnSegment(s1,usingA)) { return null; }
		if (!isPointOnSegment(s2,usingA)) { return null; }
		// equal.
		return new double[] { a, b };
	}
	boolean noOverlap(double f1,double t1,double f2, double t2) {
		// The ends may come in either order, and touching ranges count as overlapping.
		if (Math.min(f1, t1) > Math.max(f2, t2)) {
			return true;		// range 1 lies entirely above range 2
								// just a fast test.
		}
		if (Math.max(f1, t1) < Math.min(f2, t2)) {
			return true;
		}
		return false;
	}
	public boolean noIntersectionPossible(Segment s1,Segment s2) {
		if (noOverlap(s1.from.x,s1.to.x,s2.from.x,s2.to.x)) {
			return true;
		}
		if (noOverlap(s1.from.y,s1.to.y,s2.from.y,s2.to.y)) {
			return true;
		}
		if (noOverlap(s1.from.z,s1.to.z,s2.from.z,s2.to.z)) {
			return true;
		}
		return false;
	}
}
