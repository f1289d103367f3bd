/*
 * Represents a wire joining two component pins. It is drawn as a straight line between the pins'
 * current positions or, once setArc has given it one, as an arc. closestApproach finds the point
 * on the wire nearest the mouse and records which end pin is nearer. pinOf hands back that
 * recorded pin, so closestApproach must run before pinOf gives a meaningful answer.
 */
package schematics;

import graphics.Arc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JComponent;

import utilities.XY;

public class Between implements PinOf
{
	ComponentPin		pin1;
	ComponentPin		pin2;
	private Arc			arc;
	int					parallelIndex;
	/**
	 * resetPresentation restores these same defaults, a 2-pixel black stroke.
	 */
	Stroke				stroke	= new BasicStroke(2);
	Color				color	= Color.BLACK;
	public XY			lastClosestApproach;
	ComponentPin		lastClosestPin;

	public void resetPresentation()
	{
		stroke = new BasicStroke(2);
		color = Color.BLACK;
	}

	public Between(ComponentPin a, ComponentPin b)
	{

		pin1 = a;
		pin2 = b;
	}

	public void draw(JComponent in, Graphics2D g2)
	{
		g2.setStroke(stroke);
		g2.setColor(color);

		if (isArc())
		{
			arc.draw(g2);
			return;
		}
		XY from = pin1.getXY(in);
		XY to = pin2.getXY(in);
		g2.drawLine(from.x, from.y, to.x, to.y);
		return;
	}

	public boolean isArc()
	{
		if (arc != null)
			return true;
		return false;
	}

	public double closestApproach(JComponent in, XY mouseInCanvas)
	{
		// Placeholder far point; both branches below replace it before the distance is taken.
		lastClosestApproach = new XY(Integer.MAX_VALUE / 4, Integer.MAX_VALUE / 4);

		if (arc != null)
		{
			lastClosestApproach = arc.closestApproach(mouseInCanvas);
		} else
		{

			XY startXY = pin1.getXY(in);
			XY endXY = pin2.getXY(in);
			// bisect the segment toward the mouse until the ends are within 2 pixels
			for (;;)
			{
				// Each step keeps the half nearer the mouse: from (0,0)-(100,0) with the mouse at
				// (30,10), the end moves to (50,0), then the start moves to (25,0), and so on
				// until the ends are within 2 pixels.
				XY midXY = startXY.plus(endXY).divide(2);
				if (startXY.distance(mouseInCanvas) < endXY.distance(mouseInCanvas))
					endXY = midXY;
				else
					startXY = midXY;
				if (startXY.distance(endXY) > 2)
					continue;
				lastClosestApproach = startXY;
				break;
			}
		}
		// Records the nearer end pin for pinOf, whether or not the wire is an arc.
		if (mouseInCanvas.distance(pin1.getXY(in)) < mouseInCanvas.distance(pin2.getXY(in)))
			lastClosestPin = pin1;
		else
			lastClosestPin = pin2;

		return lastClosestApproach.distance(mouseInCanvas);
	}

	@Override
	public String toString()
	{
		String rval = "Between:";
		rval += " distance:" + lastClosestApproach;
		rval += " pin:" + lastClosestPin;
		if (arc != null)
			rval += arc.toString();

		return rval;
	}

	public void setArc(XY startXY, XY thruXY, XY endXY)
	{
		// A wire whose first pin is an NECPin never gets an arc, so draw keeps using a straight
		// line.
		if (pin1 instanceof SComponent.NECPin)
			arc = null;
		else
			arc = new Arc(startXY, thruXY, endXY);
	}

	@Override
	public ComponentPin pinOf()
	{
		return lastClosestPin;
	}
}
