/*
 * Base class for a component pin that knows its owning SComponent and reports its position
 * relative to another Swing component.
 */
package schematics;

import javax.swing.JComponent;

import utilities.XY;

public abstract class ComponentPin extends Visual implements PinOf
{
	public ComponentPin(SComponent of)
	{
		pinOfComp = of;
	}

	public SComponent	pinOfComp;

	@Override
	public String toString()
	{
		return "NAKED COMPONENT PIN";
	}

	public String	signal	= "";

	public XY getXY(JComponent in)
	{
		// Difference of the two screen locations, so both components must be showing on screen.
		XY rval = new XY(getLocationOnScreen()).minus(in.getLocationOnScreen());
		return (rval);
	}

	@Override
	public ComponentPin pinOf()
	{
		return (this);
	}

	public boolean isNECPin()
	{
		return false;
	}

}
