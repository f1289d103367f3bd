package jalnobex;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import utilities.Strokes;
import utilities.XY;

/**
 * The palette cell that would switch to the whole component library, drawn as three books on a
 * shelf. The palette keeps it hidden, so into answers false.
 */
public class LibraryIcon extends JComponent {

	/**
	 * Three upright books standing on a shelf line. Example: 60x80 gives books 10 wide from x 10,
	 * 25 and 40, standing on the shelf at y 69.
	 */
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int w = getSize().width;
		int h = getSize().height;
		// Pen width is 1/40 of the smaller side, and at least 1.
		Strokes.set(g2, Strokes.basic(Math.max(1, Math.min(w, h) / 40)));
		g2.setPaint(getForeground().darker());

		int bookW = w / 6;
		int shelf = h - 1 - h / 8;
		for (int i = 0; i < 3; i++) {
			int left = w / 6 + i * bookW * 3 / 2;
			int top = h / 4 + i * h / 16;
			g2.drawRect(left, top, bookW, shelf - top);
		}
		g2.drawLine(w / 12, shelf, w - 1 - w / 12, shelf);
	}

	public boolean into(XY locationOnScreen) {
		return XY.isInside(this, locationOnScreen);
	}
}
