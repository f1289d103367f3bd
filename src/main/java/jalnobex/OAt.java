package jalnobex;

import java.awt.Graphics2D;

import javax.swing.JComponent;

import utilities.SmallShapes;
import utilities.XY;

/**
 * Draws one dot marker of a trace: the shape of the current dot type (an index into
 * SmallShapes.shapeNames) centred on a point. The chart sizes it to itself, and the shape scales
 * with that height as the chart's other dots do.
 */
public class OAt extends JComponent {
	/**
	 * Starts at index 0, the first shape name; setType stores any value without a range check.
	 */
	int dotType = 0;

	public void setType(int dotType) {
		this.dotType = dotType;
	}

	/**
	 * Draws the shape centred at (x, y). The radius is 1% of this component's height, as the
	 * chart's other dots, but never under half the smaller of w and h. Example: a 700 pixel high
	 * chart gives radius 7; with no size yet, w = h = 5 gives 2.5. The two flags are not used
	 * (every caller passes false).
	 */
	public void draw(Graphics2D g2, int x, int y, int w, int h, boolean a, boolean b) {
		double radius = Math.max(getHeight() * 0.01, Math.min(w, h) / 2.0);
		// The shape is centred on (x, y); w and h only set the least radius, never the position.
		SmallShapes.drawShape(g2, radius, new XY(x, y), dotType);
	}
}
