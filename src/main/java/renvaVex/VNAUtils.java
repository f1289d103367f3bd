/*
 * Writes VNA measurements as a Touchstone file. For each frequency, a forward and a reversed
 * measurement are paired into S-parameters. These are optionally corrected, then optionally
 * reduced to a one-port reflection derived from a series or shunt impedance, and appended as one
 * formatted line. One-port output is also registered as a chart import after writing.
 */
package renvaVex;

import jalnobex.ChartControl;
import jalnobex.ChartImports;
import jalnobex.Complex;
import jalnobex.FileStuff;
import jalnobex.SCMath;
import jalnobex.ScatteringParameters;
import jalnobex.SimNEC;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import misaNex.SPRM;

public class VNAUtils {
    /**
     * Series takes precedence over shunt. The impedance from S21 becomes an S11 reflection against
     * 50 ohms, with the other terms zero; with neither flag set, the input is returned unchanged.
     */
    static SPRM transform( boolean series, boolean shunt, SPRM in) {
        Complex imp;
        if( series ) {
            Complex s21 = in.s21;
            imp = ScatteringParameters.GtoZSeriesFromS21( s21, in.Zo1, in.Zo2);
        } else if( shunt ) {
            Complex s21 = in.s21;
            imp = ScatteringParameters.GtoZShuntFromS21( s21, in.Zo1);
        } else {
            return in;
        }
        return new SPRM( SCMath.gamma(imp, Complex.FIFTY), Complex.ZERO, Complex.ZERO, Complex.ZERO);
    }
    
    static public void writeTouchstoneData( 
            String name, 
            boolean gets2p,
            boolean writes2p,
            boolean series,
            boolean shunt,
            Correct correct, 
            ArrayList<Measurement> data, 
            ArrayList<Measurement> reversed) throws FileNotFoundException, IOException {
        StringBuilder all = new StringBuilder();
        // The Touchstone option line declares frequency in hertz, S-parameters as real/imaginary
        // pairs and a 50 ohm reference.
        all.append( "# Hz S RI R 50.0");
        all.append("\n");
        all.append( "! written by SimNEC version " + SimNEC.getVersionString());
        all.append("\n");
        
        // One array is reused for every line: 9 values for two-port output (frequency plus four
        // real/imaginary pairs) and 3 for one-port output.
        Object[] numbers = new Object[writes2p ? 9 : 3];
        
        for( int i = 0; i < data.size(); i++ ) {
            Measurement m = data.get(i);
            // reversed must have at least as many entries as data, since the two lists are matched
            // by index.
            Measurement r = reversed.get(i);
            // default mapping
            SPRM actual = new SPRM( m.gamma, m.thru, r.thru, r.gamma);
            // correct if desired
            if( correct != null ) {
                actual = correct.correct(gets2p, m, r);
            }
            
            // transform if desired
            actual = transform( series, shunt, actual);
            
            numbers[0] = m.freq;
            numbers[1] = actual.s11.real();
            numbers[2] = actual.s11.imag();
            
            if( writes2p ) {
                numbers[3] = actual.s21.real();
                numbers[4] = actual.s21.imag();
                numbers[5] = actual.s12.real();
                numbers[6] = actual.s12.imag();
                numbers[7] = actual.s22.real();
                numbers[8] = actual.s22.imag();
            }

            // write to the string buffer
            String s = ChartControl.touchstoneLineFormat(numbers);
            all.append( s);
            all.append("\n");
        }
        FileStuff.writeEntireFile(name, all.toString());
        if( !writes2p ) {
            ChartImports.ensureImport(name);
        }

    }
}
