package jalnobex;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

import utilities.XY;

/**
 * A small drag handle: the one at the corner of the circuit strip and the one at the corner of
 * the control panel. TheWindow picks it up with findSelected and moves what it stands for while it
 * is dragged; the owner then places the handle again.
 */
public class Sprite extends JComponent {
	/**
	 * Width and height in pixels. The chart measures its room from the handle's centre, 5 pixels
	 * in (ChartControl.adjustChart).
	 */
	static final int SIZE = 10;

	/**
	 * The handle starts at (x, y) in its parent; its owner places it later.
	 */
	public Sprite(int x, int y) {
		setName("Sprite");
		// Fixed at 10 by 10; the chart's 5 pixel centre offset assumes this size.
		setSize(SIZE, SIZE);
		setLocation(x, y);
	}

	/**
	 * True when the handle is showing and the point lies on it, edges included.
	 */
	public boolean findSelected(XY locationOnScreen) {
		return XY.isInside(this, locationOnScreen);
	}

	/**
	 * A grey square with a dark border and a cross, the usual sign of something to be moved.
	 */
	@Override
	public void paintComponent(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(Color.LIGHT_GRAY);
		// Filled one pixel short on each side, inside the border drawn next, which covers columns
		// and rows 0 to w-1 and h-1.
		g.fillRect(0, 0, w - 1, h - 1);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		// The bars stop 2 pixels in from each edge: at SIZE 10 the vertical bar runs at x 5 from y
		// 2 to 7.
		g.drawLine(w / 2, 2, w / 2, h - 3);
		g.drawLine(2, h / 2, w - 3, h / 2);
	}
}
