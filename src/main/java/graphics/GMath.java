package graphics;

import utilities.XYZ;

public class GMath {
	public interface DOfdd{
		public double f(double x, double y);
	}
	static double deg2rad(double deg){
		// Reduced first, so 370 and 10 give the same radians.
		deg = reduceDegrees(deg);
		return (Math.PI/180)*deg;
		}
	static XYZ polarToXYZ(Polar p){
		return polarToXYZ(p.thetaDeg, p.phiDeg,
					p.radius);
		}
	/**
	 * If phiDeg=0 then point lies in the x,z plane
	 * If thetaDeg=0 then the point lies on the z axis
	 * If thetaDeg=90 then the point lies on the x-axis
	 *    if phiDeg = 90 then lies on y axis
	 * thetaDeg=0 is the top z axis
	 * PhiDeg = 0 is x axis.
	 * The radius is the length.
	 */
	public static XYZ polarToXYZ(double thetaDeg, double phiDeg, double radius){
		double phi = deg2rad(phiDeg);
		double theta = deg2rad(thetaDeg);
		XYZ rval = new XYZ(
		Math.sin(theta)*Math.cos(phi)*radius,
		Math.sin(theta)*Math.sin(phi)*radius,
			Math.cos(theta)*radius
			);
		return rval;
	}
	/**
	 * The result lies in [0, 360]: 360 stays 360, -30 becomes 330 and 730 becomes 10. NaN passes
	 * through unchanged.
	 */
	public static double reduceDegrees(double deg){
		while (deg > 360) deg -= 360;
		while (deg < 0) deg += 360;
		return deg;
	}
	static Polar xyzToPolar(XYZ xyz){
		Polar p = new Polar();
		p.radius = xyz.length();
		// A zero vector gives radius 0 and a NaN thetaDeg.
		p.thetaDeg = Math.acos(xyz.z/p.radius)/Math.PI/2*360;
		p.phiDeg = Math.atan2(xyz.y,xyz.x)/Math.PI/2*360;
		p.thetaDeg = reduceDegrees(p.thetaDeg);
		p.phiDeg = reduceDegrees(p.phiDeg);
		return p;
	}
}
