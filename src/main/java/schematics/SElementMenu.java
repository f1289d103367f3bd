/*
 * Paints the palette of placeable component types. rebuild fills it with one MenuElement per type
 * the Workset permits, followed by a garbage can, and reruns whenever the Workset reports a
 * change. visualResized stacks the entries down the middle and parks the can at the bottom, and
 * intoGC tests whether a point falls on the can. instantiate builds a real SComponent of a chosen
 * type.
 */
package schematics;

import jalnobex.GarbageCan;

import interfaces.FOfB;

import java.awt.Color;
import java.awt.Component;

import utilities.S;
import utilities.XY;

public class SElementMenu extends Canvas
{
	long	lastPaintTime	= 0;

	@Override
	public void itemSpecificPaint()
	{
		long time = System.currentTimeMillis();
		lastPaintTime = time;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		g2.setColor(Color.BLACK);
		g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}

	class MenuElement extends SComponent
	{
		public MenuElement(Schematic s, int t)
		{
			super(s, t);
		}

		/**
		 * Creates a new element of the same type only; nothing else is carried over.
		 */
		public MenuElement copy()
		{
			MenuElement rval = new MenuElement(schematic, type);
			return rval;
		}
	}

	GarbageCan	garbageCan	= new GarbageCan();

	boolean intoGC(XY los)
	{
		return los.isInside(garbageCan);
	}

	// component types in the order they appear in the menu
	int[]		menuTypes	=
			{ 17, 18, 1, 2, 3, 5, 13, 14, 15, 16, 4, 9, 10, 20, 11, 12, 8 };

	@Override
	public void visualResized()
	{
		int num = getComponents().length;
		if (num == 0)
			return;
		// Each entry advances the next center by its own height, capped at the menu height divided
		// by the child count (can included): at height 600 with 12 children, an 80-pixel entry
		// advances only 50.
		int xinc = getWidth();
		int minYinc = getHeight() / num;
		int yloc = 0;
		for (Component comp : getComponents())
		{
			if (comp instanceof MenuElement)
			{
				Visual v = (Visual) comp;
				MenuElement me = (MenuElement) comp;

				int h = me.getVisibleHeight();
				v.setCenter(xinc / 2, yloc + h / 2);
				yloc += (Math.min(h, minYinc));
			}
		}
		// The can is a square as wide as the menu, with its bottom 10 pixels above the menu's
		// bottom.
		garbageCan.setSize(xinc, xinc);
		garbageCan.setLocation(0, getHeight() - xinc - 10);
	}

	FOfB		setErrorIndication	= (b) ->
										{
										};
	Workset		legal;
	Schematic	schematic;

	public SElementMenu(Schematic s, Workset lgl, FOfB sei)
	{
		setName("Element Menu");
		schematic = s;
		setErrorIndication = sei;
		legal = lgl;
		rebuild();
		// The menu is rebuilt on every Workset change; rebuild's removeAll keeps the entries from
		// doubling.
		legal.addChangeListener((e) ->
		{
			rebuild();
		});
	}

	public void rebuild()
	{
		removeAll();
		MenuElement comp = null;
		for (int type : menuTypes)
		{
			if (type == 13 && !legal.ok("PORTS3"))
				continue;
			if (type == 14 && !legal.ok("PORTS4"))
				continue;
			if (type == 16 && !legal.ok("SPST"))
				continue;
			if (type == 15 && !legal.ok("SPDT"))
				continue;
			if (type == 9 && !legal.ok("VCCS"))
				continue;
			if (type == 10 && !legal.ok("VCVS"))
				continue;
			if (type == 20 && !legal.ok("CCCS"))
				continue;
			if (type == 11 && !legal.ok("VSRC"))
				continue;
			if (type == 17 && !legal.ok("NEC2"))
				continue;
			if (type == 18 && !legal.ok("NEC2"))
				continue;
			if (type == 12 && !legal.ok("CSRC"))
				continue;
			if (type == 5 && !legal.ok("SPRM"))
				continue;
			comp = new MenuElement(schematic, type);
			add(comp);
			comp.locProperty.setVisible(false);
			// Only type 8 entries keep their value text visible.
			if (type != 8)
				comp.valueProperty.setVisible(false);
			comp.locProperty.setJustReport(true);
			comp.valueProperty.setJustReport(true);
			setErrorIndication.f(false);
		}
		add(garbageCan);
		visualResized();
	}

	static final S	myS	= new S();

	public static SComponent instantiate(Schematic s, int type)
	{
		SComponent rval = new SComponent(s, type);
		// Types 6 and 7 get the loc texts P1 and P2, and justReport is turned off, unlike in the
		// menu entries.
		rval.makePins();
		if (type == 6)
			rval.locProperty.setText("P1");
		else if (type == 7)
			rval.locProperty.setText("P2");
		rval.locProperty.setJustReport(false);
		rval.valueProperty.setJustReport(false);
		rval.visualResized();
		return (rval);
	}

}
