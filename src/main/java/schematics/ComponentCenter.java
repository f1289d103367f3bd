/*
 * Abstract base for a component's center handle: it paints an oval filling its bounds, ignores
 * resizing, and leaves drag, move and release handling to subclasses.
 */
package schematics;

import utilities.XY;

public abstract class ComponentCenter extends Visual implements Draggable, Selectable, Movable
{

	@Override
	public void itemSpecificPaint()
	{
		g2.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
	}

	@Override
	public String toString()
	{
		return "NAKED COMPONENT CENTER";
	}

	@Override
	public abstract void dragToLOS(XY los);

	@Override
	public abstract void moveToLOS(XY los);



	public abstract void releaseAtLOS(XY los);

	@Override
	public void visualResized()
	{
	}

}
