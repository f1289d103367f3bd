/*
 * Paints a pink component with two black vertical lines and, through doTest, shows it inside a
 * dialog; doTest does nothing unless the doit flag, false by default, is set.
 */
package utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class GraphicsTest extends JComponent {
	JDialog dialog = null;
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.PINK);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(Color.BLACK);
		g2.setStroke(Strokes.basic(2));
		g2.drawLine(0,0,0,getHeight());
		g2.drawLine(3,0,3,getHeight());
	}
	public Dimension getSize() {
		return super.getSize();
	}
	boolean doit = false;;
	public void doTest() {
		if (!doit) return;
		dialog = new JDialog();
		// With a null layout the dialog applies no sizing, so the setSize and setLocation calls
		// below decide where this component appears.
		dialog.setLayout(null);
		dialog.setSize(500, 500);
		dialog.setLocation(200, 200);
		setSize(10, 10);
		S.p("getSize", getSize());
		setLocation(100, 100);
		dialog.add(this);
		setVisible(true);
		dialog.setVisible(true);
	}
}
