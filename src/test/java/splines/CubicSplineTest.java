package splines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class CubicSplineTest {
	@Test
	void naturalSplinePassesTheKnotsWithStraightEnds() {
		// y'' is 0 at both ends and 9/8 at x=0, which puts the curve at 0.375 when x=1
		double[] ys = new CubicSpline().FitAndEval(new double[] {-1, 0, 3}, new double[] {0.5, 0, 3},
				new double[] {-1, 0, 1, 3});
		assertArrayEquals(new double[] {0.5, 0, 0.375, 3}, ys, 1e-12);
	}

	@Test
	void clampedSplineWithTrueSlopesReproducesAParabola() {
		// y = x^2, slope 0 at 0 and 4 at 2; a natural spline would bend away from it
		CubicSpline spline = new CubicSpline();
		spline.Fit(new double[] {0, 1, 2}, new double[] {0, 1, 4}, 0, 4, false);
		assertArrayEquals(new double[] {0.25, 2.25}, spline.Eval(new double[] {0.5, 1.5}, false), 1e-12);
	}
}
