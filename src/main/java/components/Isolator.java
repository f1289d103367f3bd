package components;

import jalnobex.Complex;

/**
 * Implemented by components that can clone a generator or a load.
 */
public interface Isolator {
	// the cloning function of the isolator returns if the isolator
	// is actively cloning (so isolator should not be highlighted.)
		boolean cloning(Complex eye);
}
