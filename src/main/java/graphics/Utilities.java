package graphics;

import jalnobex.SCMath;

import java.awt.BasicStroke;
import java.util.ArrayList;

import utilities.Strokes;

/**
 * Static helpers shared by the charts and axes.
 */
public class Utilities {
	/**
	 * The stroke SmithLabel.makeStrokeDashed builds: on pixels drawn, off pixels skipped, scaled
	 * for the screen. A zero gap gives a solid line.
	 */
	public static BasicStroke makeStrokeDashed(int width, int on, int off) {
		if (off == 0)
			return Strokes.basic(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
		return Strokes.basic(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {on, off}, 0);
	}

	/**
	 * True when a log axis from..to must still get linear ticks: a bound that is not positive has
	 * no logarithm, and a span whose larger end is less than ratio times the smaller holds too few
	 * decade ticks. For example 2..2.5 with ratio 1.5 is linear, 1..100 is not.
	 */
	public static boolean forceLinear(double from, double to, double ratio) {
		// This also keeps a zero bound from reaching the division below.
		if (from <= 0 || to <= 0)
			return true;
		double lo = Math.min(from, to);
		double hi = Math.max(from, to);
		return hi / lo < ratio;
	}

	/**
	 * Log-axis ticks between from and to (either order), as {Double value, String label}.
	 * Elements 0 and 1 are the low and high ends of the range, not ticks; at most max ticks follow.
	 * The mantissas per decade come from HVAxis.allPoints as in HVAxis.generateLogValues: the more
	 * decades, the fewer mantissas, and with only mantissa 1 over too many decades every
	 * stride-th decade. Ticks are grouped by mantissa, so the sparse ones come first. For 1..100
	 * and max 20 the ticks are 1, 10, 100, 3, 30, 6, 60, ... 7, 70, 9, 90.
	 */
	public static ArrayList<Object[]> makeLogLabels(double from, double to, int max) {
		ArrayList<Object[]> rval = new ArrayList<Object[]>();
		double lo = Math.min(from, to);
		double hi = Math.max(from, to);
		rval.add(label(lo));
		rval.add(label(hi));
		double logLo = Math.log10(lo);
		double logHi = Math.log10(hi);
		// without a finite logarithm at both ends there are no decades to walk
		if (Double.isNaN(logLo) || Double.isInfinite(logLo) || Double.isInfinite(logHi))
			return rval;
		// Points per decade the budget allows: max 20 over 1..100, two decades, gives 10. A span
		// under a decade gives a large value, and an empty span an infinite one the cast caps;
		// both clamp to the last row.
		int nppo = (int) (max / (logHi - logLo));
		// A negative max clamps to row 0.
		nppo = Math.max(0, Math.min(nppo, HVAxis.allPoints.length - 1));
		double[] points = HVAxis.allPoints[nppo];
		int firstDecade = (int) Math.floor(logLo);
		int lastDecade = (int) Math.floor(logHi);
		int numDecades = lastDecade - firstDecade + 1;
		int stride = 1;
		// For example 40 decades with max 10 give stride 5, so every fifth decade gets a tick.
		if (points.length == 1 && numDecades > max - 1)
			stride = numDecades / max + 1;
		int count = 0;
		// Mantissa is the outer loop, so one mantissa covers every decade before the next mantissa
		// starts; count stops both loops.
		for (int p = 0; p < points.length && count < max; p++) {
			for (int decade = firstDecade; decade <= lastDecade && count < max; decade += stride) {
				double val = Math.pow(10, decade) * points[p];
				// Points of the first and last decades that lie outside the range are skipped and
				// not counted.
				if (val < lo || val > hi)
					continue;
				rval.add(label(val));
				count++;
			}
		}
		return rval;
	}

	static Object[] label(double val) {
		// The value is boxed as a Double, the label given to three digits.
		return new Object[] {val, SCMath.doubleToEng(val, 3, true)};
	}

	/**
	 * Copies from into to, as far as the shorter of the two reaches.
	 */
	public static void arrayCopy(double[] to, double[] from) {
		System.arraycopy(from, 0, to, 0, Math.min(to.length, from.length));
	}
}
