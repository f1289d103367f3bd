/*
 * Holds the given Graphics cast to Graphics2D.
 */
package utilities;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class MyGraphics {

	Graphics2D g2;
	public MyGraphics(Graphics g) {
		g2 = (Graphics2D) g;
	}

}
