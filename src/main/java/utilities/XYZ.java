package utilities;

import jalnobex.Complex;
import jalnobex.SCMath;

import java.awt.Point;

import linearAlgebra.Matrices;

import lists.ComplexList;

/**
 *  Treat a (double)x by y by z value like a point.
 */
public class XYZ implements Comparable<XYZ> {
	
	
	public static final XYZ ZERO = new XYZ(0,0,0);
	public static final XYZ UNITX = new XYZ(1,0,0);
	public static final XYZ UNITY = new XYZ(0,1,0);
	public static final XYZ UNITZ = new XYZ(0,0,1);
	public double x;
	public double y;
	public double z;
	private Double quantum;
	/**
	 * A null argument leaves the quantum unchanged, and the value is stored as its magnitude. The
	 * primitive overload below stores the sign as given.
	 */
	public Double setQuantum(Double d) {
		if(d != null)
			quantum = Math.abs(d);
		return quantum;
	}
	public Double getQuantum() { return quantum;}
	public Double quantum() { return quantum;}
	String d2a(double d) {return SCMath.doubleToEng(d,15,true);}
	String d2a(double d,int n) {return SCMath.doubleToEng(d,n,true);}
	public String toString(int n) {
		String rval = "("+d2a(x,n)+","+d2a(y,n)+","+d2a(z,n)+
				(quantum!=null?" q:"+d2a(quantum):"")+")";
		return rval;
	}
	public String toString() {
		String rval = "("+d2a(x)+","+d2a(y)+","+d2a(z)+
				(quantum!=null?" q:"+d2a(quantum):"")+")";
		return rval;
	}
	public XYZ() {}
	public XYZ (Point p) {
		x = p.x;
		y = p.y;
		z = 0;
	}
	public XYZ(XYZ d) {
		x=d.x;y=d.y;z=d.z;
		// The copy keeps the tolerance as well as the coordinates.
		setQuantum(d.quantum);
	}
	public XYZ(double a,double b,double c) {x=a;y=b;z=c;}
	public XYZ(int a,int b,int c) {x=a;y=b;z=c;}
	public XYZ add(XYZ a) { 
		return new XYZ(a.x+x,a.y+y,a.z+z);
	}
	public XYZ plus(XYZ a) { 
		return new XYZ(a.x+x,a.y+y,a.z+z);
	}
	public XYZ sub(XYZ a) { 
		return new XYZ(x-a.x,y-a.y,z-a.z);
	}
	public XYZ minus(XYZ a) { 
		return new XYZ(x-a.x,y-a.y,z-a.z);
	}
	public XYZ times(double d) { return new XYZ(x*d,y*d,z*d);}
	public XYZ div(double d) { return new XYZ(x/d,y/d,z/d);}
	public XYZ(double[] a) { x=a[0];y=a[1];z=a[2];}
	public XYZ plus(double dx, double dy, double dz) {
		return new XYZ(x+dx,y+dy,z+dz);
	}
	public XYZ minus(double dx, double dy, double dz) {
		return new XYZ(x-dx,y-dy,z-dz);
	}
	public XYZ(Complex n) { x = n.real(); y = n.imag(); z = 0;}
	public double dot(XYZ d) {return x*d.x+y*d.y+z*d.z;}
	// Cross product
	
	public XYZ cross(XYZ d) {
		return new XYZ(y*d.z-z*d.y,z*d.x -x*d.z,x*d.y-y*d.x);
	}
	/**
	 * For a vector along z this returns (z,0,0), and the zero vector returns zero.
	 */
	public XYZ aNormal() {
		if(x == 0 && y == 0) return new XYZ(z,0,0);
		return new XYZ(y,-x,0);
	}
	public double lengthSquared() { return   x*x+y*y+z*z; }
	public double length() { return   Math.sqrt(lengthSquared()); }
	public XYZ times(double sx,double sy,double sz) {
		return new XYZ(sx*x,sy*y,sz*z);
	}

	//  Interpret this as a vector and multiply by the 3 by three matrix m[3]
	public XYZ times(XYZ[] m) {
		// m holds the matrix rows, so each output component is a row dotted with this vector.
		if(m.length != 3) throw new ArithmeticException();
		return new XYZ(this.dot(m[0]),this.dot(m[1]),this.dot(m[2]));
	}
	
	public double[] asVector() {
		return new double[] { x,y,z};
	}
	/**
	 * Both arguments hold three rows. b is transposed into columns so each result entry is a row
	 * of a dotted with a column of b.
	 */
	public static XYZ [] matrixMultiply(XYZ []a,XYZ [] b) {
		XYZ [] col = new XYZ[3];
		double [][] rslt = new double[3][3];

		col[0] = new XYZ(b[0].x,b[1].x,b[2].x);
		col[1] = new XYZ(b[0].y,b[1].y,b[2].y);
		col[2] = new XYZ(b[0].z,b[1].z,b[2].z);
		for (int c=0;c<3;c++) {
			for(int r=0;r<3;r++) {
				double tmp = a[r].dot(col[c]);
				rslt[r][c] = tmp;
			}
		}
		return new XYZ [] {new XYZ(rslt[0]),new XYZ(rslt[1]),new XYZ(rslt[2])};
	}
	public static XYZ [] makeMatrix(double ... args) {
		XYZ [] rval = new XYZ [] 
				{new XYZ(args[0],args[1],args[2]),
				new XYZ(args[3],args[4],args[5]),
				new XYZ(args[6],args[7],args[8])};
		return rval;
	}
	public static double [] toArray(XYZ in) {
		double [] rval = new double[3];
		rval[0] = in.x;
		rval[1] = in.y;
		rval[2] = in.z;
		return rval;
	}
	public static double [][] toArray(XYZ [] in) {
		double [][] a = new double [3][3];
		for(int i=0;i<3;i++)
			a[i] = toArray(in[i]);
		return a;
	}

	public static XYZ fromArray(double [] in) {
		return new XYZ(in[0],in[1],in[2]);
	}
	public static XYZ [] fromArray(double [][] in) {
		XYZ [] rval = new XYZ[3];
		for(int i=0;i<3;i++)
			rval[i] = fromArray(in[i]);
		return rval;
	}
	
	public static XYZ [] makeIdentityMatrix() {
		return XYZ.makeMatrix(
				1,0,0,
				0,1,0,
				0,0,1);
	}
	public double[] asArray() {
		return new double[] {x,y,z};
	}
	/**
	 * Components within distance of p's take p's value. (5,0.001,3) against (5,0,0) with
	 * distance 0.01 gives (5,0,3).
	 */
	public XYZ snapCloseTo(XYZ p,double distance) {
		return new XYZ(
		Math.abs(p.x-x) < distance ? p.x : x,
		Math.abs(p.y-y) < distance ? p.y : y,
		Math.abs(p.z-z) < distance ? p.z : z);
	}
	public double distance(XYZ a) {
		double dx = a.x-x;
		double dy = a.y-y;
		double dz = a.z-z;
		
		return Math.sqrt(dx*dx+dy*dy+dz*dz);
	}
	public XYZ  add(double i, double j, double k) {
		return new XYZ(x+i,y+j,z+k);
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof XYZ)
			return equals((XYZ) obj);
		return false;
	}
	/**
	 * Both tolerances add. With neither set, only exact coincidence touches. tooClose allows 1%
	 * more.
	 */
	public boolean touches(XYZ b) {
		double min = 0;
		if(quantum != null) min = Math.abs(quantum);
		if(b.quantum != null) min += Math.abs(b.quantum);
		if(distance(b) <= min)
			return true;
		return false;
	}
	public boolean tooClose(XYZ b) {
		double min = 0;
		if(quantum != null) min = Math.abs(quantum);
		if(b.quantum != null) min += Math.abs(b.quantum);
		if(distance(b) <= min*1.01)
			return true;
		return false;
	}
	/**
	 * Only this point's quantum is used, so a.equals(b) can differ from b.equals(a). Within a
	 * quantum, the match is strictly less than it, while touches accepts equality.
	 */
	public boolean equals(XYZ b) {
		// Note that equals() is consistent with compareTo. I.e. a.equals(b) returns true iff compareTo returns 0 i.e. nonzero means not equal
			if(quantum == null) {
				if(x == b.x && y == b.y && z == b.z)
					return true;
				else
					return false;
			}
			double d = this.distance(b);
			if(d < Math.abs(quantum))
				return true;
			else
				return false;		
	}
	public void setQuantum(double q) {
		quantum = q;
	}
	@Override
	public int compareTo(XYZ a) {
		// Returns 0 first for points within this point's quantum. Otherwise it orders by x, then
		// y, then z.
		if(a ==null) throw new NullPointerException();
		if(this.equals(a)) return 0;
		if(x<a.x) return -1;
		if(x>a.x) return +1;
		if(y<a.y) return -1;
		if(y>a.y) return +1;
		if(z<a.z) return -1;
		if(z>a.z) return +1;
		return 0;
	}
	public XYZ plus(int i, int j, int k) {
		return new XYZ(x+i,y+j,z+k);
	}

	/**
	 * Rotates by azDeg about z, then by eleDeg in the y-z plane. 0.0174532... is pi/180. The small
	 * added angles shift every result by a few microradians. For (1,0,0) with az=90 and ele=0, the
	 * result is about (0,1,0).
	 */
	public XYZ rotate(double azDeg, double eleDeg) {
	// This is a specialized for finding an xyz in a 3d plot scene from the perspective of the viewer.
	// Kind of like a matrix multiply. The axes in either window may represent 
	// different absolute directions for example since it is nice to have ele intuitively up (some times z, sometimes y?) on the screen.
		// The result is located in a consistent frame of window widgets relative to the x then we rotate 
		//  x about y to get view widget x. then we rotate y about z to get view widget y 
	// This only looks at azDeg and eleDeg for the sense of the rotation.
	// Rotates viewPhi about the z axis, then about the x axis.
	// I.e this does the opposite of what the view does. Then the results are displayed in the view without any more changes to keep them
	// consistent with their true placement.
	double phi = Math.atan2(y, x);
	double viewPhiRadians = azDeg;
	viewPhiRadians *= 0.017453292519943295;
	double newPhiRadians = phi+viewPhiRadians+3.1415926535897933e-06;
	// Avoid NAN problems
	double distance = Math.sqrt(x*x + y*y);

	double twdl = 1e-06;
	XYZ rotated = new XYZ(
			distance*Math.cos(newPhiRadians+twdl), 
			distance*Math.sin(newPhiRadians+twdl), 
			z);

	phi = Math.atan2(rotated.y,rotated.x);
	double viewEleRadians = eleDeg;
	viewEleRadians *= 0.017453292519943295;
	distance = Math.sqrt(rotated.y*rotated.y+rotated.z*rotated.z);
	double ele = Math.atan2(rotated.z,rotated.y);
	// With no y-z extent atan2 gives no useful angle, so the elevation starts at zero.
	if(distance == 0) ele = 0;
	double newEleRadians = ele+viewEleRadians;
	XYZ rval = new XYZ(rotated.x, distance*Math.cos(newEleRadians+twdl), distance*Math.sin(newEleRadians+twdl));
	return rval;
}
	public XYZ rotateAboutZ(double radians) {
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		double newx = x*cos-y*sin;
		double newy = y*cos+x*sin;
		return new XYZ(newx,newy,z);
	}
	/**
	 * Same as a unit vector. A zero vector yields NaN components.
	 */
	public XYZ inverse() {
		return div(length());
	}
	public XYZ negate() {
		return new XYZ(-x,-y,-z);
	}
	public XYZ scaleAxes(double a,double b, double c) {
		return new XYZ(a*x,b*y,c*z);
	}
	public XYZ scaleAxes(XYZ scl) {
		return new XYZ(scl.x*x,scl.y*y,scl.z*z);
	}
	/**
	 * Rounds each coordinate to a bin of width quantum, or 1 when there is none. With x=2.4 and
	 * q=0.5, x falls in bin 5.
	 */
	@Override
	public int hashCode() {
		// Quantize all of the possible values into n bins of size quantum.
		double q = 1.0;
		if(quantum != null && quantum != 0)
				q = quantum;
		int rval=0;
		rval = (int) Math.round(x/q);
		rval = rval*31+(int) Math.round(y/q);
		rval = rval*31+(int) Math.round(z/q);
		return rval;
	}
	/**
	 * Two values fill x and z, leaving y at zero. A fourth value becomes the quantum, and values
	 * past it are ignored.
	 */
	public XYZ(ComplexList f) {
		if(f.size() == 0) {x =0; y=0; z=0;}
		else if(f.size() == 1) {x =f.get(0).real(); y=0; z=0;}
		else if(f.size() == 2) {x =f.get(0).real(); y=0; z=f.get(1).real();}
		else if(f.size() == 3) {x =f.get(0).real(); y=f.get(1).real(); z=f.get(2).real();}
		else {x =f.get(0).real(); y=f.get(1).real(); z=f.get(2).real();
		setQuantum(f.get(3).real());}
	}
	public XYZ solve(XYZ row1, XYZ row2, XYZ row3, XYZ rslt) {
		double [] [] matrix = {
				{row1.x,row1.y,row1.z,rslt.x},
				{row2.x,row2.y,row2.z,rslt.y},
				{row3.x,row3.y,row3.z,rslt.z}};
		// The matrix is augmented with rslt as a fourth column, and the solution is read back from
		// that column. This instance is not used.
		Matrices.solve(matrix);
		return new XYZ(matrix[0][3],matrix[1][3],matrix[2][3]);
	}
	public static final XYZ HUGE = new XYZ(1e50,1e50,1e50);
	// Make the vector have length 1
	public XYZ unitfy() {
		// A zero vector returns the HUGE sentinel rather than dividing 0 by 0.
		if(this.length() == 0) return HUGE;
		return this.div(this.length());
	}
	/**
	 * Always in 0..1, because it comes from the cross product's length. The sign of the angle is
	 * lost.
	 */
	public double sin(XYZ a) {
		if(a.length() == 0) throw new ArithmeticException("zero length vector");
		if(this.length() == 0) throw new ArithmeticException("zero length vector");
		XYZ cross = cross(a);
		double sin = cross.length()/this.length()/a.length();
		return sin;
	}
	public double cos(XYZ a) {
		if(a.length() == 0) throw new ArithmeticException("zero length vector");
		if(this.length() == 0) throw new ArithmeticException("zero length vector");
		double dot = this.dot(a);
		double cos = dot/this.length()/a.length();
		return cos;
	}
}
