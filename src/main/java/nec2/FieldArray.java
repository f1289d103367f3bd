/*
 * Stores far-field samples on a theta/phi grid as packed floats and reads them back as complex
 * pairs. put derives the grid spacing from its first nonzero angle, grows one float row per theta
 * index and stores each point's two components. get turns degrees into indices with that spacing,
 * and getIndexed wraps indices into range and builds a Fields.FieldPoint with the angles and a
 * power-in supplier. Reads made before the spacing is known, or of rows never filled, log an error
 * and return a NaN pair.
 */
package nec2;

import jalnobex.Complex;

import java.util.concurrent.atomic.AtomicInteger;

import utilities.S;

public class FieldArray
{
    /**
     * Indexed by theta / step; each row holds four floats per phi index, with slots 0-1 holding
     * the value put receives as Ephi and slots 2-3 the Etheta value.
     */
    float[][] data;
    
    /**
     * Grid spacing in degrees, fixed by the first put whose theta or phi is nonzero; zero means no
     * spacing yet.
     */
    int step = 0;

    double averagePower;
    
    double powerIn;
    
    int numPhi;
    int numTheta;
    
    /**
     * Number of live instances: the constructor increments it and finalize decrements it.
     */
    static AtomicInteger count = new AtomicInteger(0);
    
    
    @Override
	public void finalize()
    {
        count.getAndDecrement();
    }
    
    public FieldArray()
    {
        count.getAndIncrement();
    }

    public Complex[] get(int theta, int phi)
    {
        if (step == 0)
        {
            S.e("CALL TOGET BEFORE ANY PUTS");
            return new Complex[]
            { Complex.NaN, Complex.NaN };
        }

        int phiIndex = phi / step;
        int thetaIndex = theta / step;

        Complex[] rval = getWorker(thetaIndex, phiIndex);

        return rval;
    }

    public Complex[] getWorker(int thetaIndex, int phiIndex)
    {
        float[] field = data[thetaIndex];

        if (field == null)
        {
            S.e("GET OF NON EXISTANT FIELD DATA");
            return new Complex[]
            { Complex.NaN, Complex.NaN };
        }

        // Each phi entry takes four floats, so a row of length 292 holds phi indices 0 to 72.
        if (phiIndex >= field.length / 4)
        {
            S.e("GET OF NON EXISTANT FIELD DATA (2)");
            return new Complex[]
            { Complex.NaN, Complex.NaN };
        }
        
        

        float Ehr = field[phiIndex * 4 + 0];
        float Ehi = field[phiIndex * 4 + 1];
        float Evr = field[phiIndex * 4 + 2];
        float Evi = field[phiIndex * 4 + 3];

        // Element 0 is the Ephi value put stored, element 1 the Etheta value.
        Complex[] rval = new Complex[]
        { new Complex(Ehr, Ehi), new Complex(Evr, Evi) };

        return rval;
    }

    static S myS = new S();

    public void put(int theta, int phi, Complex Etheta, Complex Ephi)
    {
        if (data == null)
        {
            data = new float[181][];
        }

        int phiIndex = 0;
        int thetaIndex = 0;

        numPhi = 1;
        
        // Example: a first put at theta 0, phi 5 sets step to 5, so numPhi is 360/5+1 = 73 and
        // both 0 and 360 degrees get a slot; a first put at 0,0 leaves step at 0 and stores at
        // index 0,0.
        if (step == 0)
        {
        	step = Math.max(theta, phi);
        }
        
        if (step != 0)
        {
            phiIndex = phi / step;
            thetaIndex = theta / step;
            numPhi = 360 / step + 1;
        }
        
        numTheta = Math.max(numTheta, thetaIndex + 1);

        float[] field = data[thetaIndex];

        if (field == null)
        {
            // NO PHI LIST YET: MAKE IT
            field = new float[4];
            data[thetaIndex] = field;
        }

        // Earlier values are copied into the larger row, and the new slots start at zero.
        if (field.length < 4 * numPhi)
        {
            // LIST EXISTS BUT WE NEED TO EXPAND IT
            float[] newField = new float[numPhi * 4];

            for (int i = 0; i < field.length; i++)
            {
                newField[i] = field[i];
            }

            data[thetaIndex] = newField;
            field = newField;
        }

        // STORE THE THETA,PHI POINT IN THE LIST
        field[phiIndex * 4 + 0] = (float) Ephi.real();//FLIPPED
        field[phiIndex * 4 + 1] = (float) Ephi.imag();//FLIPPED
        field[phiIndex * 4 + 2] = (float) Etheta.real();//FLIPPED
        field[phiIndex * 4 + 3] = (float) Etheta.imag();//FLIPPED

    }

    /**
     * Reads powerIn at call time, so later changes to powerIn show in FieldPoints that were
     * already made.
     */
    Fields.GetPowerIn getPowerIn = () -> 
    {
	    return powerIn;
    };
    
        
    public Fields.FieldPoint getIndexed(int phiIndex, int thetaIndex)
    {
        // Example: theta index -1 with 181 rows becomes ((-1 % 181) + 181) % 181 = 180.
        int eleSize = data.length;

        // INCASE INDICES TOO LARGE OR TOO SMALL USE MOD & ADD & MOD
        thetaIndex = ((thetaIndex % eleSize) + eleSize) % eleSize;

        // Phi wraps by the length of row 0 divided by four, whichever row is read.
        int phiSize = data[0].length / 4;
        
        phiIndex = ((phiIndex % phiSize) + phiSize) % phiSize;

        Complex[] fs = getWorker(thetaIndex, phiIndex);

        // Angles are rebuilt as index times step; Etheta is passed before Ephi, the reverse of the
        // order getWorker returns them in.
        Fields.FieldPoint fp = new Fields.FieldPoint(getPowerIn, thetaIndex * step,
        	phiIndex * step, fs[1], fs[0]);



        return fp;
    }
}
