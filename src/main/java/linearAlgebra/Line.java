/*
 * Stores a line as two planes, a and b, both through p, with normals built from the direction p
 * minus q; intersects passes them to another Plane.
 */
package linearAlgebra;

import utilities.XYZ;

public class Line {

public Plane a=new Plane(1,0,0,0),b=new Plane(0,1,0,0);

public Line() { }

public void init(XYZ p, XYZ q) {
XYZ par=p.sub(q);
XYZ na=par.aNormal();
XYZ nb=par.cross(na);
a=new Plane(na,na.dot(p));
b=new Plane(nb,nb.dot(p));
System.out.println("a:"+a+" b:"+b);
}

public Line(XYZ p, XYZ q) {
init(p,q);
}

public Line(double x1, double y1, double z1, double x2, double y2, double z2)
{
init(new XYZ(x1,y1,z1),new XYZ(x2,y2,z2));
}

public XYZ intersects(Plane p) {
return p.intersects(a,b);
}

}
