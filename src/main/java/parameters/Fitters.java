/*
 * Sizes and places a component within a grid of cells over a pixel area, turning its cell position
 * and span into pixel bounds.
 */
package parameters;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;

import utilities.S;
import utilities.Strokes;

public class Fitters {
	public static void placeAtInGrid(JComponent comp, double locx, int locy, Dimension grid, Dimension area, double slotsw,
			int slotsh) {
		// The Dimension becomes a Rectangle at 0,0, so positions are measured from the area's
		// corner.
		placeAtInGrid(comp, locx, locy, grid, new Rectangle(area), slotsw, slotsh);
	}

	static S myS = new S();

	public static void placeAtInGrid(JComponent comp, double locx, double locy, Dimension grid, Rectangle area,
			double slotsw, int slotsh) {
		if (comp == null)
			return;
		int lineWidth = Strokes.scaled(1);
		// One line width is removed here and added back to the size, so cells next to each other
		// share a border line.
		int fitW = area.width - lineWidth; // leaving room on the right
		int fitH = area.height - lineWidth; // leaving room on the bottom
		// This changes the caller's Dimension object, not a copy.
		if (grid.width == 0)
			grid.width = 1;
		// columns past the grid width wrap onto following rows
		locy = (int) (locy + locx / grid.width);
		locx %= grid.width;
		// Example: grid width 4, locx 5, locy 1, area width 401 and line width 1 give locy 2, locx
		// 1, fitW 400 and startx of area.x plus 100.
		int startx = (int) (area.x + fitW * locx / grid.width);
		int endx = (int) (area.x + fitW * (locx + slotsw) / grid.width);
		int starty = (int) (area.y + fitH * locy / grid.height);
		int endy = (int) (area.y + fitH * (locy + slotsh) / grid.height);
		comp.setSize(endx - startx + lineWidth, endy - starty + lineWidth);
		comp.setLocation(startx, starty);
	}
}
