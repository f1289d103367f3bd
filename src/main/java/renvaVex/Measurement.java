package renvaVex;

import jalnobex.Complex;

/**
 * One raw point from a device: the frequency in Hz, the reflection (S11) and the transmission
 * (S21). Nothing here is corrected; Correct and CalArray work on these.
 */
public class Measurement {
	public double freq;
	public Complex gamma;
	/**
	 * Zero when only reflection was asked for (both false).
	 */
	public Complex thru;
	
	public Measurement(double freq, Complex gamma, Complex thru) {
		this.freq = freq;
		this.gamma = gamma;
		this.thru = thru;
	}
}
