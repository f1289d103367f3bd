/*
 * Tags a complex power with the watt unit. Dividing by another unit type converts it: by Watts to
 * a plain Complex ratio, by Amps to Volts, and by Volts to Amps.
 */
package Units;

import jalnobex.Complex;

public class Watts extends Complex {
	@Override public String units() { return "W"; }
	public Watts(Watts v) { super(v); }
	public Watts(double v) { super(v); }
	public Watts(Complex v) { super(v); }
	public Watts plus(Watts a) { return new Watts(super.plus(a)); }
	public Watts plus(Complex a) { return new Watts(super.plus(a)); }
	@Override public Watts plus(double a) { return new Watts(super.plus(a)); }
	public Watts minus(Watts a) { return new Watts(super.minus(a)); }
	public Watts minus(Complex a) { return new Watts(super.minus(a)); }
	@Override public Watts minus(double a) { return new Watts(super.minus(a)); }
	public Watts times(Complex a) { return new Watts(super.times(a)); }
	@Override public Watts times(double a) { return new Watts(super.times(a)); }
	@Override public Watts safeDiv(Complex a) { return new Watts(super.safeDiv(a)); }
	@Override public Watts safeDiv(double a) { return new Watts(super.safeDiv(a)); }
	/**
	 * Watts over Watts is dimensionless, hence a plain Complex.
	 */
	public Complex safeDiv(Watts a) { return new Complex(super.safeDiv(a)); }
	/**
	 * Overload resolution is static, so only an argument declared as Amps or Volts reaches these
	 * conversions; an argument declared as Complex gets a Watts result from safeDiv(Complex).
	 */
	public Volts safeDiv(Amps a) { return new Volts(super.safeDiv(a)); }
	public Amps safeDiv(Volts a) { return new Amps(super.safeDiv(a)); }
}
