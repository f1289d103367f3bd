/*
 * Keeps far-field samples as per-point values in nested lists indexed by theta and phi step, and
 * tracks the strongest point. put learns each axis spacing from its first nonzero angle, pads the
 * lists up to the target index and updates the best direction using a lobe weighting from Fields.
 * get turns degrees back into wrapped indices, builds complex components through
 * SCMath.rotateByDegrees and scales them by a drive value.
 */
package nec2;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import java.util.ArrayList;

import utilities.S;

public class FieldStore
{
    ArrayList<ArrayList<Line>> field;
    double APG;
    int numTheta;
    int numPhi;
    double startTh;
    double startPhi;
    int deltaTh;
    int deltaPh;
    Double scale;
    int bestTheta;
    int bestPhi;
    /**
     * Starts below any finite weighted value, so the first put with a finite weighted value sets
     * the best point.
     */
    float bestESquared = -Float.MAX_VALUE;

    public FieldStore()
    {

        field = new ArrayList<ArrayList<Line>>();
    }

    class Line
    {
        float thM;
        float thA;
        float phM;
        float phA;

        public Line(float thM, float thA, float phM, float phA)
        {
            this.thM = thM;
            this.thA = thA;
            this.phM = phM;
            this.phA = phA;
        }

    }

    void put(int theta, int phi, float thM, float thA, float phM, float phA)
    {
        if (deltaTh == 0)
        {
            deltaTh = theta;
        }
        if (deltaPh == 0)
        {
            deltaPh = phi;
        }

        // ThetaIndex IS INDEX ON ELEVATION AXIS
        // PhiIndex IS INDEX ON AZIMUTH AXIS

        int thetaIndex = theta;

        // A nonzero theta always meets a nonzero deltaTh here, because the step above sets deltaTh
        // from theta when it was zero.
        if (thetaIndex != 0)
        {
            thetaIndex /= deltaTh;
        }

        int phiIndex = phi;

        if (deltaPh != 0)
        {
            phiIndex /= deltaPh;
        }

        while (field.size() <= thetaIndex)
        {
            field.add(new ArrayList<Line>());
        }

        ArrayList<Line> phiLine = field.get(thetaIndex);

        Line line = new Line(thM, thA, phM, phA);

        // Only appends, so an index already present keeps its old Line, and every gap filled now
        // shares this one Line; e.g. a row of size 2 given phi index 4 gets the same Line at 2, 3
        // and 4.
        while (phiLine.size() <= phiIndex)
        {
            phiLine.add(line);
        }

        numTheta = Math.max(numTheta, thetaIndex + 1);
        numPhi = Math.max(numPhi, phiIndex + 1);

        float ESquared = (thM * thM + phM * phM);

        // The power sum is weighted by Fields.favorLobes with phi and 90 - theta; the best angles
        // are kept in degrees, not indices.
        ESquared = (float) (ESquared * Fields.favorLobes(phi, 90 - theta));
        if (ESquared > bestESquared)
        {
            bestESquared = ESquared;
            bestTheta = theta;
            bestPhi = phi;
        }

    }

    static S myS = new S();

    Complex[] get(Complex drive, int theta, int phi)
    {

        try
        {

            // ThetaIndex IS INDEX ON ELEVATION AXIS
            // PhiIndex IS INDEX ON AZIMUTH AXIS

            int thetaIndex = theta / deltaTh;
            int phiIndex = phi / deltaPh;

            int height = field.size();
            // Width is taken from row 0 and used for every row.
            int width = field.get(0).size();

            // INCASE INDICES TOO LARGE OR TOO SMALL USE MOD & ADD & MOD
            thetaIndex = ((thetaIndex % height) + height) % height;
            // Example: with width 72, phi index 72 wraps to 0 and -1 wraps to 71.
            phiIndex = ((phiIndex % width) + width) % width;

            ArrayList<Line> row = field.get(thetaIndex);
            Line line = row.get(phiIndex);

            Complex Etheta = SCMath.rotateByDegrees(new Complex(line.thM), new Complex(line.thA));
            Complex Ephi = SCMath.rotateByDegrees(new Complex(line.phM), new Complex(line.phA));

            // Same order as FieldArray.get: the phi component first, then theta.
            Complex[] rval = new Complex[]
            {
                    Ephi.times(drive),
                    Etheta.times(drive) };

            return rval;
        }
        catch (Exception e)
        {
            // Any failure, such as division by a zero step before any put or an empty list, is
            // logged and yields null, so callers must check for null.
            e.printStackTrace();
            PreferencesMenu.printStackTrace(e);
            return null;
        }
    }

}
