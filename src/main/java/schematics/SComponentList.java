/*
 * Holds SComponents picked out of a VisualList, can filter them with a VisualSelector, and sorts
 * them by distance from a point to find the nearest.
 */
package schematics;

import java.awt.Point;
import java.util.ArrayList;

import utilities.XY;

public class SComponentList extends ArrayList<SComponent>
{

	public SComponentList(VisualList vlst)
	{
		for (Visual v : vlst)
			if (v instanceof SComponent)
				add((SComponent) v);
	}

	public SComponentList()
	{
	}

	public SComponentList select(VisualSelector selector)
	{
		SComponentList keep = new SComponentList();
		for (SComponent sc : this)
		{
			if (selector.select(sc))
				keep.add(sc);
		}
		return keep;
	}

	/**
	 * elements sorted into order of closeness to los
	 * 
	 * @param los
	 */
	void sort(Point los)
	{
		// Exchange sort: after pass i, slot i holds the nearest of the remaining items; each
		// add-then-remove pair overwrites one slot, which swaps i and j.
		for (int i = 0; i < size(); i++)
		{
			for (int j = i + 1; j < size(); j++)
			{
				double distance2i = los.distance(get(i).getCenterLOS());
				double distance2j = los.distance(get(j).getCenterLOS());
				if (distance2j < distance2i)
				{
					SComponent tmpi = get(i);
					SComponent tmpj = get(j);

					add(i, tmpj);
					remove(i + 1);

					add(j, tmpi);
					remove(j + 1);
				}
			}
		}
	}

	public double closest(XY xy)
	{
		double distance = Double.MAX_VALUE;
		// Reorders this list as a side effect; an empty list gives Double.MAX_VALUE.
		sort(xy);
		if (size() != 0)
			distance = get(0).getCenterLOS().distance(xy);
		return distance;
	}

}
