/*
 * Builds a three-point sample, samples 20 evenly spaced positions across its x range, fits a cubic
 * spline through the points at those positions and prints the inputs and results.
 */
package splines;

public class Program
{
		
    public static void main(String[] args)
    {
        TestSplineOnWikipediaExample();
    }
		
		
		

    private static void TestSplineOnWikipediaExample()
    {
        double[] x = new double[] { -1.0, 0.0, 3.0 };
        double[] y = new double[] { 0.5, 0.0, 3.0 };

        System.out.println("x: " + ArrayUtils.ToString(x));
        System.out.println("y: " + ArrayUtils.ToString(y));

        int n = 20;
        double[] xs = new double[n];
        // With x running from -1 to 3 and n = 20 the step is 4/19, so xs[0] = -1 and xs[19] lands
        // on 3 up to rounding.
        double stepSize = (x[x.length - 1] - x[0])/(n-1);

        for (int i = 0; i < n; i++)
        {
            xs[i] = x[0] + i*stepSize;
        }

        CubicSpline spline = new CubicSpline();
        double[] ys = new double[n];

        // If fitting throws, the trace is printed and ys keeps its all-zero contents, so the
        // printing below still runs.
        try
        {
            ys = spline.FitAndEval(x, y, xs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        System.out.println("xs:" + ArrayUtils.ToString(xs));
        System.out.println("ys: " + ArrayUtils.ToString(ys));
    }
}
