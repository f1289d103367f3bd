package schematics;

import jalnobex.PreferencesMenu;

import utilities.L;

/**
 * log & dangle calls only executed when jalnobex.PreferencesMenu.logSchematic.has() is true
 * 
 *
 */
public class Log
{

	/**
	 * The preference is checked on every call, so toggling it takes effect at once.
	 */
	public static void p(Object... args)
	{
		if (!PreferencesMenu.logSchematic.has())
			return;
		L.p(args);
	}

	public static void dangle(Object... args)
	{
		if (!PreferencesMenu.logSchematic.has())
			return;
		L.dangle(args);
	}
}
