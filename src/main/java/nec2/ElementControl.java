/*
 * A label for one user line list: a click toggles the list's visibility and the mouse wheel
 * rescales it, with the display redrawn after each event. A hidden list is painted with a diagonal
 * stroke.
 */
package nec2;

import jalnobex.GBL;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import utilities.MouseEventContainer;
import utilities.WeakMouseEventHandler;

@SuppressWarnings("serial")
public class ElementControl extends SimpleLabel {
	UserLine.UserLineList ull;
	WeakMouseEventHandler handler;

	public ElementControl(NECDisplay nd, UserLine.UserLineList ll) {
		super(ll.name);
		text = ll.name;
		setName(ll.name);
		ull = ll;
		setOpaque(true);
		setBackground(Color.WHITE);
		ll.elementControl = this;

		handler = mec -> {
			if (mec.clickedP() && ull != null) {
				boolean nowVisible = !ull.getVisible();
				ull.setVisible(nowVisible);
				repaint();
				nd.redraw();
			}
			// A hidden list ignores wheel events and returns true without the final redraw.
			if (!ull.getVisible()) {
				return true;
			}
			if (mec.wheelP()) {
				int amount = mec.wheelAmount();
				double wg = GBL.thePreferencesMenu.getWheelScale(1);
				// Adding 1 keeps the factor above 1 for positive preferences: 0.1 gives 1.1, so
				// each positive wheel step divides the scale by 1.1 and each negative step
				// multiplies it by 1.1.
				wg = wg + 1;
				while (amount > 0) {
					amount -= 1;
					ull.updateScale(1 / wg);
				}
				while (amount < 0) {
					amount += 1;
					ull.updateScale(wg);
				}
			}
			nd.redraw();
			return false;
		};
		new MouseEventContainer(this, handler);
		GBL.paintThis(this);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		if (!ull.getVisible()) {
			g2.drawLine(getWidth(), 0, 0, getHeight());
		}
	}
}
