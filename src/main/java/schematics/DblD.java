package schematics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import utilities.XY;

/**
 * Double precision Coordinates can be scaled between 0 and 1 and/or can be rotated. Typically a
 * ratio of two parameters, they can be scaled to any size via constructing Dimensions, or placed via
 * Points or XY.
 * 
 */

public class DblD
{

	double	x;
	double	y;

	public DblD(double nx, double ny)
	{
		x = nx;
		y = ny;
	}

	public DblD(Dimension size)
	{
		x = size.width;
		y = size.height;
	}

	public Dimension getSize(Component comp)
	{
		if (comp == null)
			return new Dimension(0, 0);
		Dimension rval = new Dimension((int) Math.round(comp.getWidth() * x), (int) Math.round(comp.getHeight() * y));
		return (rval);
	}

	/**
	 * x and y are fractions of comp's width and height. For example, (0.5, 0.25) in a 200 by 100
	 * component gives (100, 25).
	 */
	public Point getLocation(Component comp)
	{
		if (comp == null)
			return new Point(0, 0);
		Point loc = new Point((int) Math.round(comp.getWidth() * x), (int) Math.round(comp.getHeight() * y));
		return (loc);
	}

	@Override
	public String toString()
	{
		return ("DD:" + x + "," + y);
	}

	/**
	 * add any number of points to this one
	 * 
	 * @param args
	 * @return
	 */
	public DblD plus(DblD... args)
	{
		double sumx = x;
		double sumy = y;
		for (DblD arg : args)
		{
			sumx += arg.x;
			sumy += arg.y;
		}
		return (new DblD(sumx, sumy));
	}

	public DblD minus(DblD... args)
	{
		double sumx = x;
		double sumy = y;
		for (DblD arg : args)
		{
			sumx -= arg.x;
			sumy -= arg.y;
		}
		return (new DblD(sumx, sumy));
	}

	/**
	 * multiply both coordinates by arg
	 * 
	 * @param arg
	 * @return
	 */
	public DblD times(double arg)
	{
		return (new DblD(x * arg, y * arg));
	}

	/**
	 * Applies the 2x2 matrix m in row-major order, so m needs at least four entries. With m = {0,
	 * -1, 1, 0}, the point (1, 0) becomes (0, 1).
	 */
	public DblD xlate(double m[])
	{
		double newx = x * m[0] + y * m[1];
		double newy = x * m[2] + y * m[3];
		return (new DblD(newx, newy));
	}

	public DblD scale(double d, double e)
	{
		return (new DblD(d * x, e * y));
	}

	public DblD scale(Point p)
	{
		return scale(p.x, p.y);
	}

	public DblD scale(Dimension d)
	{
		return scale(d.width, d.height);
	}

	public Dimension asDimension()
	{
		// Math.round rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
		return new Dimension((int) Math.round(x), (int) Math.round(y));
	}

	public XY asXY()
	{
		return new XY((int) Math.round(x), (int) Math.round(y));
	}

	public DblD plus(int i, int j)
	{
		return plus(new DblD(i, j));
	}

}
