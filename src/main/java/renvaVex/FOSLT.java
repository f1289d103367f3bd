/*
 * Holds one frequency's calibration readings. It is filled either per calibration part by
 * set(CalPart, ...) or from a seven-column text row by set(String[]), and toString writes that
 * same row back out.
 */
package renvaVex;

import jalnobex.Complex;

//Open, short, load and thru readings at one frequency
public class FOSLT {
	enum CalPart {OPEN,SHORT,LOAD,THRU};
	public double freq;
	public Complex open;
	public Complex shrt;
	public Complex load11, load21;
	public Complex thru11, thru21;
	/**
	 * Defaults are ideal standards (open 1, short -1, load 0, unity thru transmission); freq -1
	 * marks that no frequency is set.
	 */
	public FOSLT() {
		freq = -1;
		open = Complex.ONE;
		shrt = Complex.MONE;
		load11 = Complex.ZERO;
		load21 = Complex.ZERO;
		thru11 = Complex.ZERO;
		thru21 = Complex.ONE;
	}
	/**
	 * This constructor leaves freq at 0.
	 */
	public FOSLT(Complex Go,Complex Gs
			,Complex Gfor,Complex Grev
			,Complex Tfor,Complex Trev) {
		open = Go;
		shrt = Gs;
		load11 = Gfor;
		load21 = Grev;
		thru11 = Tfor;
		thru21 = Trev;
	}
	public void set(CalPart p,Complex gamma,Complex thru) {
		switch (p) {
		case OPEN:
			open = gamma;
			return ;
		case SHORT:
			shrt = gamma;
			return ;
		case LOAD:
			load11 = gamma;
			load21 = thru;
			return ;
		case THRU:
			thru11 = gamma;
			thru21 = thru;
			return ;
		}
	}
	/**
	 * parts needs at least seven entries, or indexing throws; the frequency is the real part of
	 * the first column.
	 */
	public void set(String [] parts) {
		freq = Complex.valueOf(parts[0]).real();
		open = Complex.valueOf(parts[1]);
		shrt = Complex.valueOf(parts[2]);
		load11 = Complex.valueOf(parts[3]);
		load21 = Complex.valueOf(parts[4]);
		thru11 = Complex.valueOf(parts[5]);
		thru21 = Complex.valueOf(parts[6]);
	}
	@Override
	public String toString() {
		String rval = "";
		rval += new Complex(freq).fullPrecisionString() +" ";
		rval += open.  fullPrecisionString() +" ";
		rval += shrt.  fullPrecisionString() +" ";
		rval += load11.fullPrecisionString() +" ";
		rval += load21.fullPrecisionString() +" ";
		rval += thru11.fullPrecisionString() +" ";
		rval += thru21.fullPrecisionString();
		return rval;
	}
}
