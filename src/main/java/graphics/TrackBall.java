package graphics;

import jalnobex.GBL;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import utilities.MouseEventContainer;
import utilities.WeakMouseEventHandler;
import utilities.XY;

/**
 * The ball drawn in the corner of a GraphicDialog. It marks where button 1 holds it; the dialog
 * does the turning itself.
 */
@SuppressWarnings("serial")
public class TrackBall extends JComponent implements WeakMouseEventHandler {
	// where button 1 holds the ball, or null
	XY grip = null;

	public TrackBall(String name) {
		setName(name);
	}

	/**
	 * Never consumes the event.
	 */
	@Override
	public boolean mouseEventHandler(MouseEventContainer m) {
		if ((m.pressedP() || m.draggedP()) && m.btn1P() && isShowing())
			grip = m.getLocationInThis(this);
		if (m.releasedP())
			grip = null;
		GBL.paintThis(this);
		return false;
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int d = Math.min(getWidth(), getHeight()) - 1;
		g2.setColor(Color.LIGHT_GRAY);
		g2.fillOval(0, 0, d, d);
		g2.setColor(Color.DARK_GRAY);
		g2.drawOval(0, 0, d, d);
		if (grip != null)
			g2.fillOval(grip.x - 2, grip.y - 2, 4, 4);
	}
}
