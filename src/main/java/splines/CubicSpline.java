package splines;

import java.util.Arrays;

import utilities.S;

/**
 * Cubic spline through points (x[i], y[i]), x ascending: one cubic per interval, meeting with
 * equal value, slope and curvature at each inner point.
 * Each end is natural (no curvature there) when its slope is NaN, else clamped to that slope.
 * Outside x[0]..x[n-1] the spline goes on as the straight line of its end value and slope.
 */
public class CubicSpline
{
	double[] xOrig = new double[0];
	double[] yOrig = new double[0];
	// second derivative of the spline at each x
	double[] m = new double[0];

	public double[] FitAndEval(double[] x, double[] y, double[] xs)
	{
		// Both ends are natural.
		Fit(x, y, Double.NaN, Double.NaN, false);
		return Eval(xs, false);
	}

	/**
	 * Solves the tridiagonal system for the second derivatives: for each inner point
	 * h0*m[i-1] + 2*(h0+h1)*m[i] + h1*m[i+1] = 6*(slope right - slope left), plus one row per end.
	 */
	public void Fit(double[] x, double[] y, double startSlope, double endSlope, boolean debug)
	{
		int n = x.length;
		xOrig = x.clone();
		// Copies keep the spline fixed if the caller later changes its arrays.
		yOrig = y.clone();
		m = new double[n];
		// With fewer than 2 points there is nothing to solve. eval answers NaN for 0 points and
		// y[0] for 1.
		if (n < 2) return;
		double[] sub = new double[n];		// coefficient of m[i-1]
		double[] diag = new double[n];
		double[] sup = new double[n];		// coefficient of m[i+1]
		double[] rhs = new double[n];
		if (Double.isNaN(startSlope))
		{	diag[0] = 1;
		}
		else
		{	double h = x[1] - x[0];
			// Clamped row: 2h*m[0] + h*m[1] = 6*(secant slope - startSlope).
			diag[0] = 2 * h;
			sup[0] = h;
			rhs[0] = 6 * ((y[1] - y[0]) / h - startSlope);
		}
		for (int i = 1; i < n - 1; i++)
		{	double h0 = x[i] - x[i - 1];
			double h1 = x[i + 1] - x[i];
			sub[i] = h0;
			diag[i] = 2 * (h0 + h1);
			sup[i] = h1;
			rhs[i] = 6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0);
		}
		if (Double.isNaN(endSlope))
		{	diag[n - 1] = 1;
		}
		else
		{	double h = x[n - 1] - x[n - 2];
			sub[n - 1] = h;
			diag[n - 1] = 2 * h;
			rhs[n - 1] = 6 * (endSlope - (y[n - 1] - y[n - 2]) / h);
		}
		// Thomas algorithm: eliminate below the diagonal, then substitute back
		for (int i = 1; i < n; i++)
		{	double w = sub[i] / diag[i - 1];
			diag[i] -= w * sup[i - 1];
			rhs[i] -= w * rhs[i - 1];
		}
		m[n - 1] = rhs[n - 1] / diag[n - 1];
		for (int i = n - 2; i >= 0; i--)
			m[i] = (rhs[i] - sup[i] * m[i + 1]) / diag[i];
		if (debug) S.p("CubicSpline.Fit x:" + ArrayUtils.ToString(x), "y:" + ArrayUtils.ToString(y), "y'':" + ArrayUtils.ToString(m));
	}

	public double[] Eval(double[] x, boolean debug)
	{
		double[] rval = new double[x.length];
		for (int i = 0; i < x.length; i++)
			rval[i] = eval(x[i]);
		if (debug) S.p("CubicSpline.Eval x:" + ArrayUtils.ToString(x), "y:" + ArrayUtils.ToString(rval));
		return rval;
	}

	double eval(double at)
	{
		int n = xOrig.length;
		// Keeps the guard for an empty fit.
		if (n == 0) return Double.NaN;
		if (n == 1) return yOrig[0];
		if (at < xOrig[0])
			return yOrig[0] + (at - xOrig[0]) * slopeAt(0);
		if (at > xOrig[n - 1])
			return yOrig[n - 1] + (at - xOrig[n - 1]) * slopeAt(n - 1);
		// the interval i..i+1 holding at
		int i = Arrays.binarySearch(xOrig, at);
		// A miss returns -(insertion point) - 1, so this gives the left end of the interval. For
		// example, x = {0, 1, 2} at 1.5 returns -3, so i is 1.
		if (i < 0) i = -i - 2;
		// An exact hit on the last point uses the last interval.
		if (i >= n - 1) i = n - 2;
		double h = xOrig[i + 1] - xOrig[i];
		double a = xOrig[i + 1] - at;
		double b = at - xOrig[i];
		return (m[i] * a * a * a + m[i + 1] * b * b * b) / (6 * h)
			+ (yOrig[i] / h - m[i] * h / 6) * a
			+ (yOrig[i + 1] / h - m[i + 1] * h / 6) * b;
	}

	// the spline's slope at the first (0) or last (n-1) point
	double slopeAt(int end)
	{
		int n = xOrig.length;
		if (end == 0)
		{	double h = xOrig[1] - xOrig[0];
			// This is the derivative of the first interval's cubic at its left end. The last-point
			// formula is its mirror.
			return (yOrig[1] - yOrig[0]) / h - h * (2 * m[0] + m[1]) / 6;
		}
		double h = xOrig[n - 1] - xOrig[n - 2];
		return (yOrig[n - 1] - yOrig[n - 2]) / h + h * (m[n - 2] + 2 * m[n - 1]) / 6;
	}
}
