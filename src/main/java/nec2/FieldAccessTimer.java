/*
 * A countdown of field accesses that applies only when the field-access-timeout preference is on;
 * isOK otherwise always passes. start resets the count to initial and decrement lowers it per
 * access. The Dictionary entries expose factory read-only and initial and presently read-write.
 */
package nec2;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import interp.BadAssign;
import interp.Dictionary;
import interp.SrcTag;

import utilities.S;

public class FieldAccessTimer extends Dictionary {
	private static final long serialVersionUID = 1L;
	int factory = 10;
	int initial = factory;
	int presently = initial;
	public boolean isOK() {
		if (presently > 0 || !PreferencesMenu.enableFieldAccessTimeouts.has()) return true;
		return false; }
	static S myS = new S();
	public void start() { presently = initial;
		 }
	public void decrement() { presently--;
		 }
	/**
	 * Resets only while count remains; once exhausted, only start or resetToFactory restores it.
	 */
	public void allowMore() { if (presently > 0) start();
		 }
	public void resetToFactory() {
		presently = initial = factory; }
	/**
	 * Accepts only a Complex and truncates its real part, e.g. 3.7 gives 3; any other value raises
	 * BadAssign.
	 */
	int mustInt(Object v) {
		if (v instanceof Complex)
			return (int)((Complex)v).real();
		throw new BadAssign((SrcTag)null,(Object)("expected number:"+v));
	}
	public FieldAccessTimer() {
		add("factory",e->new Complex(factory));
		add("initial",e->new Complex(initial),(e,v)->{initial = mustInt(v); return v;});
		add("presently",e->new Complex(presently),(e,v)->{presently = mustInt(v); return v;});
	}
}
