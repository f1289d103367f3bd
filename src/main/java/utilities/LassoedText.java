/*
 * Draws the top string of a text stack as a Swing component that sizes itself to the text,
 * optionally over the top fill colour, with a diagonal slash and/or a box outline. Texts and fill
 * colours are stacks whose element 0 is the one shown, and the setters repaint only when a value
 * really differs. Each paint first recomputes size, justification and on-screen origin from the
 * font metrics. If any of them moved, the paint is dropped and another is queued, so drawing
 * happens only once the geometry has settled. The caller-facing location (locX, locY) is an
 * anchor, and the component origin is derived from it through the justification.
 */
package utilities;

import jalnobex.PreferencesMenu;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class LassoedText extends JComponent
{
	/**
	 * Set to the paint's Graphics before somethingChanged reads its font metrics, then replaced by
	 * a private copy for drawing.
	 */
	Graphics2D g2;
	boolean slash = false;
	boolean box = false;
	Color color = Color.BLACK;
	double locX, locY;
	/**
	 * Value from 0 to 8: justification%3 picks the horizontal anchor (left, centre, right) and
	 * justification/3 the vertical one (top, middle, bottom).
	 */
	int justification = 0;
	/**
	 * Justification last applied in somethingChanged; -1 makes the first paint count as a change.
	 */
	int justified = -1;
	public boolean forced = false;
	ArrayList<Color> fills = new ArrayList<Color>();
	ArrayList<String> texts = new ArrayList<String>();
	Rectangle2D bounds;
	
	public void setText(String t)
	{
		texts.clear();
		texts.add(t);
		repaint();
	}
	public void pushText(String t)
	{
		texts.add(0,t);
		repaint();
	}
	public void popText()
	{
		if (texts.size()!=0)
			texts.remove(0);
		repaint();
	}
	public String getText()
	{
		if (texts.size()!=0)
			return texts.get(0);
		return null;
	}
	/**
	 * Returns whether the two values differ and queues a repaint when they do; the callers use it
	 * to repaint only on a real change.
	 */
	boolean changed(boolean before, boolean after)
	{
		if (before!=after) {
			repaint();
			return true;
		}
		return false;
	}
	boolean changed(Color before, Color after)
	{
		boolean same;
		// Null-safe comparison, so passing null twice counts as unchanged.
		if (before ==  null)
			same = after == null;
		else
			same = before.equals(after);
		if (!same)
			repaint();
		return !same;
	}
	public void setSlash(boolean b)
	{
		changed(slash, b);
		slash = b;
	}
	public boolean slashedP()
	{
		return slash;
	}

	public void pushFillColor(Color c)
	{
		fills.add(0,c);
		repaint();
	}
	/**
	 * Repaints only when there were colours to remove.
	 */
	public void clearFillColor(Color c)
	{
		if(fills.size()!=0)
			repaint();
		fills.clear();
	}
	public void popFillColor()
	{
		if(fills.size()>0)
			fills.remove(0);
		repaint();
	}
	
	public Color getColor()
	{
		return color;
	}
	public void setColor(Color c)
	{
		if (changed(color,c))
			color = c;
	}
	
	public boolean boxedP()
	{
		return box;
	}
	public void setBox(boolean b)
	{
		changed (box, b);
		box = b;
	}
	
	boolean somethingChanged(Graphics g, String text)
	{
		// A pending forced flag is consumed here, so it causes one relayout only.
		boolean changed = forced;
		forced = false;
		
		bounds =  g2.getFontMetrics().getStringBounds(text, g);
		
		// Adds a 2-pixel margin on the left and right and a 1-pixel margin above and below; the
		// text is drawn at x=2.
		Dimension d = new Dimension(
				(int) Math.round (bounds.getWidth()) + 4,
				(int) Math.round (bounds.getHeight()) + 2);
		Dimension s =getSize();
		if(!d.equals(s)) {
			changed = true;
			setSize(d);
		}
		if (justified != justification) {
			justified = justification;
			changed = true;
		}
		// Example: justification 5 (5%3=2, 5/3=1) with size 61x20 moves the origin left by 30*2=60
		// and up by 10*1=10, so the anchor sits at the right middle; the integer halving makes the
		// offset 60 rather than 61.
		double atX = locX - ((d.width/2) * (justification%3));
		double atY = locY - ((d.height/2) * (justification/3));
		
		if (Math.round(atX) != getX() || Math.round(atY) != getY ()) {
			changed = true;
			super.setLocation(
					(int) Math.round (atX),
					(int) Math.round ( atY));
		}
		return changed;
	}
	@Override
	public void paintComponent(Graphics g)
	{

		g2 = (Graphics2D) g;
		String text = "";
		if (texts.size()!=0)
			text = texts.get(0);
		if (somethingChanged(g, text)) {
			// Geometry moved, so this paint would use stale bounds; a fresh repaint draws at the
			// new size and place.
			repaint();
			return;
		}
		// Drawing on a copy keeps the colour and stroke changes away from the caller's Graphics;
		// the copy is disposed at the end.
		g2 = (Graphics2D) g2.create();
		if (fills.size() > 0) {
			g2.setColor(fills.get(0));
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		
		int aty = 0;
		if(bounds != null)
			aty =(int) -bounds.getY();
		g2.setColor(color);
		g2.drawString(text, 2, aty+1);

		g2.setStroke(new BasicStroke(2.0f));
		
		if(slash)
			g2.drawLine(1, getHeight()-2, getWidth()-1,2);
		if(box)
			g2.drawRect(1, 1, getWidth()-2, getHeight()-2);
g2.dispose();
	}
	@Override
	public void setLocation (int x, int y)
	{
		setLocation((double)x,(double)y);
	}
	@Override
	public void setLocation (Point p)
	{
		setLocation(p.x,p.y);
	}
	public void setLocation (double x, double y)
	{
		// Stores the anchor exactly and places the origin at its truncated value. When the anchor
		// moved, a repaint lets somethingChanged shift the origin for the justification.
		boolean different = (x!=locX)||(y!=locY);
		locX = x; locY = y;
		super.setLocation((int)x,(int)y);
		changed (different, false); // repaint if needed.
	}
	public void setJustification(int j)
	{
		// Folds any int into 0..8, e.g. -10 becomes 1.
		justification = Math.abs (j)%9;
		if(justification != justified)
			repaint();
	}
	public LassoedText(String s)
	{
		setName(s);
		if (s != null)
			texts.add(0,s);
	}
	
	public static void main(String... args)
	{
		JFrame f = new JFrame();
		f.setLocation(100, 100);
		f.setSize(200, 200);
		f.setVisible(true);
		f.setLayout(null);
		LassoedText lbl = new LassoedText("abcdefghijklmnopqrstuvwxyz");
		
		f.add(lbl);
		lbl.setSlash(true);
		lbl.setFont(PreferencesMenu.getDialogFont());
		lbl.pushFillColor(Color.GREEN);
		lbl.setBox(true);
		lbl.setColor(Color.BLUE);
		lbl.setSize(100, 20);
		lbl.setLocation(100,100);
		
		lbl.setVisible(true);
		lbl.pushText("pushed");
		lbl.pushText("pushed 2");
		lbl.popText();
		lbl.pushFillColor(Color.ORANGE);
		lbl.pushFillColor(Color.MAGENTA);
		for (int i = 0 ;  i < 9; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lbl.setJustification(i);
		}
	}
}
