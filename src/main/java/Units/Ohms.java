/*
 * Tags a complex impedance with the ohm unit. The arithmetic overloads delegate to Complex and
 * rewrap results as Ohms; Volts.safeDiv(Amps) also produces Ohms.
 */
package Units;

import jalnobex.Complex;

import utilities.S;

public class Ohms extends Complex {
	/**
	 * Returns the Unicode ohm sign, Ω, as the unit label.
	 */
	@Override public String units() { return "\u2126"; }
	public Ohms(Ohms v) { super(v); }
	public Ohms(double v) { super(v); }
	public Ohms(Complex v) { super(v); }
	public Ohms plus(Ohms a) { return new Ohms(super.plus(a)); }
	public Ohms plus(Complex a) { return new Ohms(super.plus(a)); }
	@Override public Ohms plus(double a) { return new Ohms(super.plus(a)); }
	public Ohms minus(Ohms a) { return new Ohms(super.minus(a)); }
	public Ohms minus(Complex a) { return new Ohms(super.minus(a)); }
	@Override public Ohms minus(double a) { return new Ohms(super.minus(a)); }
	public Ohms times(Complex a) { return new Ohms(super.times(a)); }
	@Override public Ohms times(double a) { return new Ohms(super.times(a)); }
	/**
	 * Dividing an impedance by a plain complex or real number keeps it in ohms.
	 */
	@Override public Ohms safeDiv(Complex a) { return new Ohms(super.safeDiv(a)); }
	@Override public Ohms safeDiv(double a) { return new Ohms(super.safeDiv(a)); }
	static S myS = new S();
}
