/*
 * Models a straight wire segment between two end points, each with a radius taken from a per-end
 * field or else from the point's quantum value. Length, direction, midpoint and interpolated
 * points are all derived from the two ends. Connection tests compare end distances against those
 * radii. Equality, hashing and ordering depend on the ordered pair of ends, so a reversed segment
 * counts as a different one.
 */
package nec2;

import lists.ComplexList;

import utilities.S;
import utilities.XYZ;

public class Segment implements Comparable<Segment>{
   public XYZ from, to;
   Double fromRadius = null, toRadius = null;
   
   /**
    * Returns the first non-null argument, or null if all are null, so an explicit end radius takes
    * precedence over the point's quantum.
    */
   Double choose (Double... among) {
      for (Double d:among) {
         if (d != null)
            return d;
      }
      return null;
   }
   Double fRadius() {
      Double  rval = choose(fromRadius, from.getQuantum());
      return rval;
   }
   Double tRadius() {
      Double rval = choose(toRadius, to.getQuantum());
      return rval;
   }
   public Segment(ComplexList f, ComplexList t) {
      this(new XYZ(f),  new XYZ(t));
   }
   public Segment(double x1, double y1, double z1, double x2, double y2, double z2) {
      this(new XYZ(x1,y1,z1),new XYZ(x2,y2,z2));
   }
   public Segment(XYZ f, XYZ t) {
      from = f;
      to = t;
   }
   /**
    * Stores the radii on the end points themselves as their quantum: radii[0] goes to from and
    * radii[1] goes to to.
    */
   public Segment(XYZ f, XYZ t, double[] radii) {
      this(f,t);
      if (radii != null) {
         from.setQuantum(radii[0]);
         to.setQuantum(radii[1]);
      }
   }
   public XYZ v() {
      return to.minus(from);
   }
   
   
   public String toString()  { 
      String rval = new StringBuilder("Seg line(").append(from).append(",").append(to).append(")").toString(); 
      return rval;
      }
   
   public double length() { return to.minus(from).length(); }
   
   /**
    * Both end radii must resolve to a value, because a null from fRadius or tRadius throws
    * NullPointerException when it is unboxed here.
    */
   public double maxRadius() {
      return Math.max(fRadius(), tRadius());
   }
   
   /**
    * @param seg
    * @return null, 0(from/from), 1(from/to), 2(to/from), 3(to/to)
    */
   public Integer connectionType(Segment seg) {
      // Checks run in order and the first hit wins. The tolerance is the larger radius of the two
      // ends compared. For example, ends 0.5 apart with radii 0.3 and 0.6 return 0, since 0.5 <
      // 0.6.
      if (seg.from.distance(from) < Math.max(seg.fRadius(), fRadius())) {
         return 0;
      }
      if (seg.from.distance(to) < Math.max(seg.fRadius(), tRadius())) 
         return 1;
      if (seg.to.distance(from) < Math.max(seg.tRadius(), fRadius())) 
         return 2;
      if (seg.to.distance(to) < Math.max(seg.tRadius(), tRadius())) 
         return 3;
      return null;
   }
   
   /**
    * @param thing
    * @return null, 0(from), 1(to)
    */
   public Integer connectionType(XYZ thing) {
      if (thing.distance(from) < fRadius()) {
         return 0;
      }
      if (thing.distance(to) < tRadius()) 
         return 1;
      return null;
   }
   
   public double minRadius() {
      return Math.min(fRadius(), tRadius());
   }
   static S myS = new S();
   /**
    * The percentage is of the full length, so 50 gives the midpoint.
    */
   public XYZ alongPercent(double percent) {
      return along(length()*percent/100.0);
   }
   // point at the given distance from "from", with the radius interpolated linearly between the ends
   public XYZ along(double howFar) {
      XYZ xyz = from.plus(v().unitfy().times(howFar));
      // For example, radii 1 and 3 on a length-10 segment at howFar 5 give 1 + 2*5/10 = 2.
      xyz.setQuantum(fRadius() + (tRadius()-fRadius())*howFar/length());
      if (xyz.equals(to))
         return to;
      else 
         return xyz;
   }
      
   public XYZ mid() { return to.plus(from).div(2.0); }
   public XYZ unitfy() { return v().unitfy(); }  
   public boolean equals(Object obj) {
      if (!(obj instanceof Segment))
         return false;
      Segment s = (Segment) obj;
      if (s.from.equals(from) && s.to.equals(to)) // TODO account for in order?
         return true;
      return false;
   }
   public int hashCode() { return from.hashCode()*31+to.hashCode(); }
   /**
    * Orders by from, then by to. A null argument sorts after this segment.
    */
   public int compareTo (Segment o) {
      if (o == null)
         return -1;
      int soFar = from.compareTo(o.from);
      if (soFar == 0) soFar = to.compareTo(o.to);
      return soFar;
   }
}
