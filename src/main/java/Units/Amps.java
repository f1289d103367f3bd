/*
 * Tags a complex current with the ampere unit. The plus, minus, times and safeDiv overloads
 * delegate to Complex and rewrap the result as Amps, except that multiplying by Volts yields
 * Watts.
 */
package Units;

import jalnobex.Complex;

import utilities.S;

public class Amps extends Complex {
	@Override public String units() { return "A"; }
	public Amps(Amps v) { super(v); }
	public Amps(double v) { super(v); }
	public Amps(Complex v) { super(v); }
	public Amps plus(Amps a) { return new Amps(super.plus(a)); }
	public Amps plus(Complex a) { return new Amps(super.plus(a)); }
	@Override public Amps plus(double a) { return new Amps(super.plus(a)); }
	public Amps minus(Amps a) { return new Amps(super.minus(a)); }
	public Amps minus(Complex a) { return new Amps(super.minus(a)); }
	@Override public Amps minus(double a) { return new Amps(super.minus(a)); }
	public Amps times(Complex a) { return new Amps(super.times(a)); }
	@Override public Amps times(double a) { return new Amps(super.times(a)); }
	/**
	 * Package-private, unlike Volts.times(Amps); both form the same complex product and return it
	 * typed as Watts.
	 */
	Watts times(Volts a) { return new Watts(super.times(a)); }
	@Override public Amps safeDiv(Complex a) { return new Amps(super.safeDiv(a)); }
	@Override public Amps safeDiv(double a) { return new Amps(super.safeDiv(a)); }
	static S myS = new S();
}
