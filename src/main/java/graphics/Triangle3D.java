package graphics;

import utilities.XYZ;

/**
 * A triangle given by its three corners.
 */
public class Triangle3D {
	public XYZ vA, vB, vC;

	public Triangle3D(XYZ a, XYZ b, XYZ c) {
		vA = a;
		vB = b;
		vC = c;
	}

	/**
	 * Moves each corner along its own direction to the radius f(thetaDeg, phiDeg) gives there.
	 * Null when f has no finite value at a corner, so the caller drops the triangle.
	 */
	public Triangle3D projection(GMath.DOfdd f) {
		XYZ a = project(vA, f);
		XYZ b = project(vB, f);
		XYZ c = project(vC, f);
		// One corner without a finite radius drops the whole triangle.
		if (a == null || b == null || c == null)
			return null;
		return new Triangle3D(a, b, c);
	}

	static XYZ project(XYZ v, GMath.DOfdd f) {
		Polar p = GMath.xyzToPolar(v);
		// The corner keeps its direction; only its length is replaced.
		p.radius = f.f(p.thetaDeg, p.phiDeg);
		// Both NaN and the infinities count as having no value.
		if (Double.isNaN(p.radius) || Double.isInfinite(p.radius))
			return null;
		return GMath.polarToXYZ(p);
	}
}
