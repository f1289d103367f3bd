/*
 * Tags a complex voltage with the volt unit and adds Ohm's-law and power conversions: times(Amps)
 * gives Watts and safeDiv(Amps) gives Ohms. The other overloads rewrap Complex results as Volts,
 * and main exercises the conversions and prints the unit labels.
 */
package Units;

import jalnobex.Complex;

import utilities.S;

public class Volts extends Complex {
	@Override public String units() { return "V"; }
	public Volts(Volts v) { super(v); }
	public Volts(double v) { super(v); }
	public Volts(Complex v) { super(v); }
	public Volts plus(Volts a) { return new Volts(super.plus(a)); }
	public Volts plus(Complex a) { return new Volts(super.plus(a)); }
	@Override public Volts plus(double a) { return new Volts(super.plus(a)); }
	public Volts minus(Volts a) { return new Volts(super.minus(a)); }
	public Volts minus(Complex a) { return new Volts(super.minus(a)); }
	@Override public Volts minus(double a) { return new Volts(super.minus(a)); }
	public Volts times(Complex a) { return new Volts(super.times(a)); }
	@Override public Volts times(double a) { return new Volts(super.times(a)); }
	public Watts times(Amps a) { return new Watts(super.times(a)); }
	@Override public Volts safeDiv(Complex a) { return new Volts(super.safeDiv(a)); }
	@Override public Volts safeDiv(double a) { return new Volts(super.safeDiv(a)); }
	/**
	 * Chosen over safeDiv(Complex) only when the argument's static type is Amps; an Amps held in a
	 * Complex variable gives a Volts result instead.
	 */
	public Ohms safeDiv(Amps a) { return new Ohms(super.safeDiv(a)); }
	static S myS = new S();
	public static void main(String... args) {
		Volts volts1 = new Volts(1d);
		Amps amps2 = new Amps(2d);
		// 1 V times 2 A gives 2 W; on the next line, 1 V over 2 A gives 0.5 Ω.
		Watts watts2 = volts1.times(amps2);
		Ohms ohmsHalf = volts1.safeDiv(amps2);
		S.p(volts1, amps2, watts2, ohmsHalf);
		// Converts back: 2 W over 1 V gives 2 A, and 2 W over 2 A gives 1 V.
		S.p(watts2.safeDiv(volts1), watts2.safeDiv(amps2));
		S.p("units", new Complex(0L).units(), new Volts(1d).units(), new Amps(2d).units(), new Watts(3d).units(), new Ohms(4d).units());
	}
}
