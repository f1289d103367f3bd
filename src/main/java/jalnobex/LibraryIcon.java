package jalnobex;

import javax.swing.JComponent;

import utilities.XY;

/**
 * The palette cell that would switch to the whole component library; it has no art of its own
 * (a blank placeholder). The palette keeps it hidden, so into answers false.
 */
public class LibraryIcon extends JComponent {

	/**
	 * The same test as Sprite.findSelected, so a cell that is not showing never matches.
	 */
	public boolean into(XY locationOnScreen) {
		return XY.isInside(this, locationOnScreen);
	}
}
