/*
 * Stores open, short, load and thru calibration readings in a map sorted by frequency, together
 * with the standards' delay offsets and the load model. getFOSLT answers any frequency by exact
 * lookup, by linear interpolation between the two nearest entries, or outside the table by
 * extending the line through the two end entries. The table is filled either by addMeasurements,
 * one calibration part at a time, or by read, which parses the text that toString writes. In that
 * text the fts line must come before every other non-comment line, because read only creates the
 * object there.
 */
package renvaVex;

import jalnobex.Complex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import utilities.S;

public class CalArray {
	public final static double version = 1.0;
	FromToStep fts = FromToStep.fromMHz(-1,-1,-1);
	public Complex openOffset = Complex.ZERO;
	public Complex shortOffset = Complex.ZERO;
	public Complex loadOffset = Complex.ZERO;
	public Complex loadZ = new Complex(50);
	public Complex loadFF = new Complex(0);
	public Complex thruOffset = Complex.ZERO;
	/**
	 * Copies the offsets and load model from old so that a new range keeps them; the frequency map
	 * starts empty either way.
	 */
	public CalArray(FromToStep f,CalArray old) {
		fts = f;
		if (old == null) return;
		openOffset = old.openOffset; shortOffset = old.shortOffset; loadOffset = old.loadOffset;
		thruOffset = old.thruOffset; loadZ = old.loadZ; loadFF = old.loadFF;
	}
	
	class MyMap extends TreeMap<Double,FOSLT>{
		public void set(String [] parts) {
			FOSLT folst = new FOSLT();
			folst.set(parts);
			put(folst.freq,folst);
		}
	}
	MyMap map = new MyMap();
	static S myS = new S();
	public FOSLT getFOSLT(double freq) {
		// An empty table gives the default FOSLT (ideal standards). A single entry is returned for
		// every frequency, since interpolation needs two points.
		if(map.size() == 0) return new FOSLT();
		if(map.size() == 1) return map.firstEntry().getValue();
		Map.Entry<Double, FOSLT> lower = map.floorEntry(freq);
		// An exact key match is returned as stored, with no interpolation.
		if(lower != null && lower.getKey() == freq) return lower.getValue();
		Map.Entry<Double, FOSLT> upper =  map.ceilingEntry(freq);
		//outside the table: use the two entries at that end
		if(lower == null) {
			lower = map.firstEntry();
			upper = map.higherEntry(lower.getValue().freq);
		}else if( upper == null) {
			upper = map.lastEntry();
			lower = map.lowerEntry(upper.getValue().freq);
		}
		return interp(lower.getValue(),upper.getValue(),freq);
	}
	/**
	 * frac is 0 at start and 1 at end, so 15 MHz between 10 and 20 MHz gives 0.5. Every complex
	 * reading moves the same fraction along the straight line. The caller must pass two different
	 * frequencies, or the division is by zero.
	 */
	FOSLT interp(FOSLT start, FOSLT end, double freq) {
		double frac = (freq - start.freq)/(end.freq - start.freq);
		FOSLT rval = new FOSLT();
		rval.freq = freq;
		rval.open   = end.open.minus(start.open).times(frac).plus(start.open);
		rval.shrt   = end.shrt.minus(start.shrt).times(frac).plus(start.shrt);
		rval.load11 = end.load11.minus(start.load11).times(frac).plus(start.load11);
		rval.load21 = end.load21.minus(start.load21).times(frac).plus(start.load21);
		rval.thru11 = end.thru11.minus(start.thru11).times(frac).plus(start.thru11);
		rval.thru21 = end.thru21.minus(start.thru21).times(frac).plus(start.thru21);
		return rval; 
	}
	//Vectors for boundarys
	double [] boundaries = { };
	/**
	 * Returns the first boundary lying strictly between lower and lower+step, else 0.0; with the
	 * empty boundaries array the result is 0.0.
	 */
	double crossesABoundary(double freq, long lower, long step) {
		for(int i = 0;i < boundaries.length;++i) {
			double boundary = boundaries[i];
			if(lower < boundary && boundary < lower + step) {
				return boundary;
			}
		}
		return 0.0;
	}
	
	public boolean addMeasurements(ArrayList<Measurement> measurements,
			FOSLT.CalPart p) {
		// Measurements at a frequency already in the map update that row, so calling once per part
		// builds complete rows; repeating a part overwrites its earlier values.
		for(int i = 0;i < measurements.size();++i) {
			FOSLT foslt = map.get(measurements.get(i).freq);
			if(foslt == null) {
				foslt = new FOSLT();
				foslt.freq = measurements.get(i).freq;
				map.put(foslt.freq,foslt);
			}
			foslt.set(p,measurements.get(i).gamma,measurements.get(i).thru);
		}
		return true;
	}
	final static String ZldString = "Zld";
	final static String FFldString = "FFld";
	final static String ftsString = "fts";
	final static String osltString = "osltT";
	final static String versionString = "version";
	/**
	 * Lines starting with "!" and blank lines are skipped. Keyword lines are told apart by token
	 * count and name; any other line is parsed as a seven-column frequency row. An fts line must
	 * appear before the rest, otherwise rval is still null. The result is null if the file has no
	 * fts line.
	 */
	public static CalArray read(String name)
			throws FileNotFoundException, IOException, IndexOutOfBoundsException {
		File file = new File(name);
		try(FileReader fr = new FileReader(file);BufferedReader br = new BufferedReader(fr)){
			String line;
			CalArray rval = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if(line.startsWith("!")) continue;
				String [] parts = line.split("\\s+");
				if(parts.length == 0 || parts[0].isEmpty()) continue;
				if( (parts.length == 2) && parts[0].equals(ZldString) ) {
					rval.loadZ = Complex.valueOf(parts[1]);
				} else if( (parts.length == 2) && parts[0].equals(FFldString) ) {
					rval.loadFF = Complex.valueOf(parts[1]);
				} else if( (parts.length == 2) && parts[0].equals(versionString) ) {
					//maybe check at some point
				} else if( (parts.length == 5) && parts[0].equals(osltString) ) {
					rval.openOffset  = Complex.valueOf(parts[1]);
					rval.shortOffset = Complex.valueOf(parts[2]);
					rval.loadOffset  = Complex.valueOf(parts[3]);
					rval.thruOffset  = Complex.valueOf(parts[4]); 
				} else if( (parts.length == 4) && parts[0].equals(ftsString) ) {
					// The String constructor neither reorders the ends nor clamps the step, so the
					// range comes back exactly as toString wrote it.
					FromToStep fts = new FromToStep(parts[1],parts[2],parts[3]);
					rval = new CalArray(fts,null);
				}else {
					rval.map.set(parts);
				}
			}
			return rval;
		} 
	}
	@Override
	public String toString() {
		String nl = "\n";
		String sp = " ";
		StringBuilder rval = new StringBuilder();
		// The header starts with "!", so read skips it.
		rval.append("!Not Really Human Readable,  Sorry" + nl);
		rval.append(versionString + sp + version + nl);
		rval.append(ftsString + sp + fts + nl);
		rval.append(ZldString + sp + loadZ + nl);
		rval.append(FFldString + sp + loadFF + nl);
		rval.append(osltString + " " 
				+ openOffset.fullPrecisionString() + " "
				+ shortOffset.fullPrecisionString() + " "
				+ loadOffset.fullPrecisionString() + " "
				+ thruOffset.fullPrecisionString()
				+ nl);
		// keySet runs in ascending order, so rows are written in increasing frequency.
		for(double k:map.keySet()) {
			FOSLT tmp = map.get(k);
			rval.append(tmp.toString());
			rval.append(nl);
		}
		return rval.toString();
	}
	
	public int covers(FromToStep want) {
		return fts.covers(want);
	}
	/**
	 * A -1 to -1 range makes covers return 0 for any request, and the empty map makes getFOSLT
	 * return ideal readings.
	 */
	public static CalArray Unity() {
		CalArray unity = new CalArray(new FromToStep(-1, -1, 1), null);
		return unity;
	}
}
