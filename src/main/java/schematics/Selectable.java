/*
 * Callback run when an item is chosen, given the pointer position.
 */
package schematics;

import utilities.XY;

public interface Selectable {
	void selected(XY mouseAt);
	}
