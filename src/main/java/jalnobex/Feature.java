/*
 * Holds a boolean setting in a named Memory slot. The "TRUE"/"FALSE" strings set base, numeric
 * values set overlay, and overlay wins; reads return a Complex built from has(). The change
 * listener fires only when the effective value flips.
 */
package jalnobex;

import interp.Environment;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import storage.Memory;

public class Feature extends Memory {
	public boolean	base	;											// value set by "TRUE"/"FALSE" strings
	Boolean			overlay	= null;									// when not null, overrides base
	boolean			factory	= false;								// value given at construction

	public boolean has() {
		if (overlay != null) {
			return overlay;
		}
		return base;
	}

	public String name;

	public Feature(String n, boolean fact) {
		super(n, new Complex(fact));
		this.name = n;
		factory = fact;
		base = fact;
	}

	/**
	 * A null value is treated as Complex.ZERO, which sets overlay to false. Any string clears the
	 * overlay, but only the exact strings "TRUE" and "FALSE" alter base. Any other string just
	 * falls back to base.
	 */
	public Object set(Environment e, Object v) {
		if (v == null) {
			v = Complex.ZERO;
		}
		boolean was = has();
		if (v instanceof String) {
			String s = (String) v;
			if (s.equals("TRUE")) {
				this.base = true;
			} else if (s.equals("FALSE")) {
				this.base = false;
			}
			this.overlay = null;
		} else {
			// value was placed in the environment as a complex number
			this.overlay = (!((Complex) v).isZero());
		}
		if (was != has()) {
			changed();
		}
		return v;
	}

	void changed() {
		changeListener.stateChanged(new ChangeEvent("" + has()));
	}

	public Object get(Environment e) {
		return new Complex(has());
	}

	public Complex n(Environment e) {
		return new Complex(has());
	}

	ChangeListener changeListener = (e) -> {
	};

	public void setChangeListener(ChangeListener cl) {
		changeListener = cl;
	}
}
