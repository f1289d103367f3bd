/*
 * Linear interpolation helpers for complex values over a real parameter and for integer points
 * along a line. A null endpoint returns the other endpoint. Positions at an endpoint, and
 * zero-length spans, return an endpoint directly, so no division by zero happens.
 */
package utilities;

import jalnobex.Complex;

import java.awt.Point;

public class LinearInterpolation {
	public static Complex interp(Complex lVal, Complex rVal, double left,
			double middle, double right) {
		if (lVal == null)
			return rVal;
		if (rVal == null)
			return lVal;
		
		Complex diff = rVal.minus(lVal);
		if (middle == left)
			return lVal;
		if (middle == right)
			return rVal;
		if (left==right)
			return lVal;
		
		// The fraction is not clamped, so a middle outside left..right extrapolates. Example: left
		// 0, right 10, middle 2.5 gives frac 0.25 and lVal + 0.25*(rVal - lVal).
		double frac = (middle - left) / (right - left);
		Complex rval = lVal.plus(diff.times(new Complex(frac, 0.0)));
		return rval;
	}
	
	/**
	 * Interpolates the point on the line through lVal and rVal at the given X position.
	 */
	public static Point interpYOfX(Point lVal, Point rVal, int middle) {
		if (lVal == null)
			return rVal;
		if (rVal == null)
			return lVal;
		if(lVal.x == rVal.x)
			return lVal;
		if(middle == lVal.x)
			return lVal;
		if(middle == rVal.x)
			return rVal;
		Point diff = new Point(rVal.x-lVal.x,rVal.y - lVal.y);
		// Example: (0,0) to (10,5) at x=3 gives frac 0.3 and (3, round(1.5)=2).
		double frac = (double)(middle - lVal.x)/(rVal.x -lVal.x);
		return new Point((int) Math.round(lVal.x + frac*diff.x),
				(int) Math.round(lVal.y + frac*diff.y));
	}

	/**
	 * Interpolates the point on the line through lVal and rVal at the given Y position.
	 */
	public static Point interpXOfY(Point lVal, Point rVal, int middle) {
		if (lVal == null)
			return rVal;
		if (rVal == null)
			return lVal;
		if(lVal.y == rVal.y)
			return lVal;
		if(middle == lVal.y)
			return lVal;
		if(middle == rVal.y)
			return rVal;
		Point diff = new Point(rVal.x-lVal.x,rVal.y - lVal.y);
		double frac = (double)(middle - lVal.y)/(rVal.y -lVal.y);
		return new Point((int) Math.round(lVal.x + frac*diff.x),
				(int) Math.round(lVal.y + frac*diff.y));
	}
	
}
