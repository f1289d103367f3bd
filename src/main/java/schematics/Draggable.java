/*
 * Lets a visual be told to follow a drag to the point los.
 */
package schematics;

import utilities.XY;

public interface Draggable
{

	public abstract void dragToLOS(XY los);

}
