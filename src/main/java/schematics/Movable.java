/*
 * Lets a visual be moved to the point los.
 */
package schematics;

import utilities.XY;

public interface Movable
{
	public void moveToLOS(XY los);
}
