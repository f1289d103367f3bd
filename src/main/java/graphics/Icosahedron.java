/*
 * Builds a triangle mesh that approximates a sphere of the given radius: twenty faces joining a
 * pole, two rings of five points and the opposite pole, then each extra power level splits every
 * triangle into four. projection maps each triangle through a function and keeps the non-null
 * results in a new Icosahedron.
 */
package graphics;

import java.util.ArrayList;

import utilities.XYZ;

public class Icosahedron {
    ArrayList<Triangle3D> triangles = new ArrayList<Triangle3D>();
    public ArrayList<Triangle3D> getTriangles() { return triangles; }
    

    /**
     * Keeps the given list itself as the triangle list.
     */
    public Icosahedron( ArrayList<Triangle3D> tris) {
	triangles = tris;
    }

    /**
     * Midpoints are rescaled to length radius so the four new triangles lie on the sphere; results
     * are appended to sofar.
     */
    public void expandWorker(Triangle3D tri,ArrayList<Triangle3D> sofar,double radius) {
	XYZ midAB = tri.vA.add(tri.vB).div(2.0);
	XYZ midAC = tri.vA.add(tri.vC).div(2.0);
	XYZ midBC = tri.vB.add(tri.vC).div(2.0);
	midAB = midAB.times(radius/midAB.length());
	midAC = midAC.times(radius/midAC.length());
	midBC = midBC.times(radius/midBC.length());
	sofar.add( new Triangle3D(tri.vA,midAB,midAC) );
	sofar.add( new Triangle3D(tri.vB,midAB,midBC));
	sofar.add( new Triangle3D(tri.vC,midAC,midBC));
	sofar.add( new Triangle3D(midAB,midAC,midBC));
    }

    /**
     * A power of 1 or less keeps the 20 base faces; each pass multiplies the count by four, so
     * power 3 gives 320.
     */
    void expand(int power,double radius) { 
	for ( ; power > 1; power--) {
	    ArrayList<Triangle3D> rval = new ArrayList<Triangle3D>();
	    for (Triangle3D tri : triangles) {
		expandWorker(tri,rval,radius);
	    }
	    triangles = rval;
	}
    }

    public Icosahedron(int power, double radius) {
	ArrayList<Triangle3D> rval = new ArrayList<Triangle3D>();
	// atan(0.5) converted to degrees, about 26.57; the two rings sit at 90 minus and 90 plus this
	// angle, with the lower ring turned 36 degrees.
	double latDeg = Math.atan(.5)/Math.PI/2*360;
	for (int degLong = 0; degLong < 360; degLong+=72) {
	    rval.add( new Triangle3D(GMath.polarToXYZ(0,0,radius),
				     GMath.polarToXYZ(90-latDeg,degLong,radius),
				     GMath.polarToXYZ(90-latDeg,degLong+72,radius)));
	    rval.add( new Triangle3D( GMath.polarToXYZ(90-latDeg,degLong,radius),
				      GMath.polarToXYZ(90-latDeg,degLong+72,radius),
				      GMath.polarToXYZ(90+latDeg,degLong+36,radius)));
	    rval.add( new Triangle3D( GMath.polarToXYZ(90-latDeg,degLong,radius),
				      GMath.polarToXYZ(90+latDeg,degLong+36,radius),
				      GMath.polarToXYZ(90+latDeg,degLong-36,radius)));
	    rval.add( new Triangle3D( GMath.polarToXYZ(90+latDeg,degLong+36,radius),
				      GMath.polarToXYZ(90+latDeg,degLong-36,radius),
				      GMath.polarToXYZ(180,0,radius)));
	}
	triangles = rval;
	expand(power,radius); 
    }

    public Icosahedron projection (GMath.DOfdd f) {
	ArrayList<Triangle3D> rslts = new ArrayList<Triangle3D>();
	for (Triangle3D tri : triangles) {
	    Triangle3D projection = tri.projection(f);
	    if (projection!=null) rslts.add(projection);
	}
	return new Icosahedron(rslts);
    }
}
