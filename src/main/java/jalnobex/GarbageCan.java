/*
 * Draws a trash-can icon scaled to the component's current size: an elliptical rim, a half-ellipse
 * bottom, tapered sides, a centre line and four ribs. The pen width is the smaller side divided by
 * 40, but at least 1. into tests whether a screen point falls on the component.
 */
package jalnobex;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComponent;

import utilities.Strokes;
import utilities.XY;

public class GarbageCan extends JComponent {
	Graphics2D	g2;
	int			penWidth;
	BasicStroke	pen;
	JButton		abutton;

	/**
	 * Uses the g2 and pen set by paintComponent, so it must be called only from there. For a 60x60
	 * can, midX=30, topW=40, botW=30, topY=topH=15, botY=52 and botH=11.
	 */
	public void drawGCan() {
		int midX = getSize().width / 2;
		int topW = getSize().width * 4 / 6;
		int botW = topW * 3 / 4;
		int topY = getSize().height / 4;
		int botY = getSize().height - 1 - topY / 2;
		int topH = topY;
		int botH = topY * 3 / 4;

		g2.setPaint(getForeground().darker());
		Strokes.set(g2, pen);

		g2.drawArc(midX - topW / 2, 0 + topY - topH / 2, topW, topH, 0, 360);
		g2.drawArc(midX - botW / 2, 0 + botY - botH / 2, botW, botH, 180, 180);
		g2.drawLine(midX - topW / 2, topY, midX - botW / 2, botY);
		g2.drawLine(midX + topW / 2, topY, midX + botW / 2, botY);
		g2.drawLine(midX, topY + topH / 2 + penWidth, midX, botY + botH / 2);

		// Ribs join points at 1/6 and 2/6 of the rim width to matching fractions of the base
		// width. This makes them converge with the sides.
		g2.drawLine(midX - topW * 1 / 6, topY + topH * 5 / 10, midX - botW * 1 / 6, botY + botH * 5 / 10);
		g2.drawLine(midX - topW * 2 / 6, topY + topH * 4 / 10, midX - botW * 2 / 6, botY + botH * 4 / 10);
		g2.drawLine(midX + topW * 1 / 6, topY + topH * 5 / 10, midX + botW * 1 / 6, botY + botH * 5 / 10);
		g2.drawLine(midX + topW * 2 / 6, topY + topH * 4 / 10, midX + botW * 2 / 6, botY + botH * 4 / 10);
	}

	@Override
	public void paintComponent(Graphics g) {
		g2 = (Graphics2D) g;
		this.penWidth = Math.max(1, Math.min(getSize().width, getSize().height) / 40);
		this.pen = Strokes.basic(penWidth);
		drawGCan();
	}

	public boolean into(Point locationOnScreen) {
		return XY.isInside(this, locationOnScreen);
	}
}
