package linearAlgebra;

import utilities.S;
import utilities.XYZ;

/**
 * The plane is the set of points p with normal.dot(p) == d. The normal is not normalized.
 */
public class Plane {
	public XYZ normal = new XYZ(1,0,0);
	public double d = 0;
	public Plane (double x,double y,double z, double d_) {
		normal = new XYZ(x,y,z);
		d = d_;
	}
	public Plane(XYZ n_, double d_) {
		normal = n_;
		d = d_;
	}
	public double[] asArray() {
		return new double[] {normal.x,normal.y,normal.z,d};
	}
	/**
	 * return the point that is the intersection point
	 */
	public XYZ intersects(Line line) {
		return intersects(line.a,line.b);
	}
	/**
	 * Solves the 3x3 system of three plane equations. Parallel planes throw MatricesException. In
	 * main the planes x+y=1, x=1.5 and z=0 give (1.5,-0.5,0).
	 */
	public XYZ intersects(Plane p,Plane q) {
			double[][] matrix = {
					asArray(),
					p.asArray(),
					q.asArray(),
			};
			Matrices.eliminate(matrix, 0);
			return new XYZ(matrix[0][3],matrix[1][3],matrix[2][3]);
	}
	/**
	 * Perpendicular bisector of f and t, the points equidistant from both. For f=(0,0,0) and
	 * t=(2,0,0) this is normal (2,0,0), d 2, which is the plane x=1.
	 */
	public void init(XYZ f, XYZ t) {
		// m is the mid point of the line
		// n is the normal vector of the plane
		final XYZ m=f.add(t).times(0.5);
		normal=t.sub(f);
		d=normal.dot(m);
	}
	public Plane(XYZ f,XYZ t) {
		init(f,t);
	}
	public Plane(double x1,double y1, double z1, double x2, double y2, double z2) {
		init(new XYZ(x1,y1,z1),new XYZ(x2,y2,z2));
	}
	/**
	 * The normal's direction follows the order a, b, c. Collinear points give a zero normal.
	 */
	public Plane(XYZ a, XYZ b, XYZ c) {
		// two vectors that make up two of the three sides of the triangle
		final XYZ u=b.sub(a);
		final XYZ v=c.sub(b);
		// normal is the normal to the plane
		normal = u.cross(v);
		d = normal.dot(a);
	}
	public String toString() {
		String rval = ""+normal.x+","+normal.y+","+normal.z+","+d;
		return rval;
	}
	static S myS = new S();
	public static void main(String[] args) {
		XYZ p0 = new XYZ(0,0,0);
		XYZ p1 = new XYZ(1,1,0); // both in x-y plane
		XYZ p2 = new XYZ(2,1,0);
		Plane p01 = new Plane(p0,p1);
		Plane p12 = new Plane(p1,p2);
		Plane px = new Plane(new XYZ(0,0,1),0 );
		XYZ rslt = px.intersects(p01,p12);
		S.p("p01",p01,"p12",p12,"px",px,"rslt",rslt);
	}
}
