/*
 * Complex subtype for power values, with a NaN constant.
 */
package interp;

import jalnobex.Complex;

public class Power extends Complex {
	public static final Power NaN = new Power(Complex.NaN);

	public Power(double db) {
		super(db);
	}
	public Power(Complex c) {
		super(c);
	}
}
