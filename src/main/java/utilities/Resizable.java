/*
 * A component base that reruns its layOut hook whenever it is resized or moved. It paints an
 * optional background fill, then the subclass's paintResizable content, then an optional border.
 * Dragging takes two steps: resizableFindSelectableCorner sets resizingMode from the corner at the
 * pointer, and a later resizableDragCorner call applies that mode to move or resize the component
 * within its parent. Of the two resizableDragCorner overloads, one drops an out-of-bounds step and
 * the other clamps it.
 */
package utilities;

import jalnobex.GBL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

public class Resizable extends JComponent
{
	/**
	 * Gap in pixels kept between the component and the edges of its parent while dragging.
	 */
	int marginInParent = 10;
	private String resizableName = "resizable";
	public Resizable(String name)
	{
		resizableName = name;
		setName(name);
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				layOut();
			}
		});
	}

	public String getResizableName()
	{
		return resizableName;
	}

	private boolean drawBoundingBox = false;
	private boolean fillBoundingBox = false;
	/**
	 * Static, so every instance shares this fill color.
	 */
	protected static Color theResizableBackgroundColor = Color.WHITE;

	public void setStrokeCharacteristics(Graphics2D g2, int width)
	{
		g2.setStroke(Strokes.basic(width));
	}

	public void setStrokeCharacteristics(Graphics2D g2, int width, int on, int off)
	{
		g2.setStroke(Strokes.basic(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]
		{ on, off }, 0));
	}

	public Color borderColor = Color.BLACK;
	public static final int MOVE = 0;
	public static final int DRAG_LOWER_LEFT = 1;
	public static final int DRAG_LOWER_RIGHT = 2;
	public static final int DRAG_UPPER_RIGHT = 3;
	public void setBorderColor(Color c)
	{
		borderColor = c;
	}
	public void paintComponent(Graphics gr)
	{
		super.paintComponent(gr);
		Graphics2D g2 = (Graphics2D) gr;
		g2.setStroke(Strokes.basic(1));
		if (getFillBoundingBox())
		{
			g2.setColor(theResizableBackgroundColor);
			g2.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
		g2.setColor(Color.black);
		paintResizable(g2);
		
		if (getDrawBoundingBox())
		{
			// The stroke is set again because paintResizable may have changed it; drawing the
			// border last keeps it above the content.
			g2.setStroke(Strokes.basic(1));
			g2.setColor(borderColor);
			g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}

	@Override
	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
		// Every move reruns layOut, on top of the resize listener.
		layOut();
	}

	@Override
	public void setLocation(Point p)
	{
		super.setLocation(p);
		layOut();
	}

	/**
	 * Empty hooks for subclasses; ReportSheet overrides layOut.
	 */
	public void layOut(){};
	public void paintResizable(Graphics g){}

	public void forwardMouseEvent(MouseEventContainer meh)
	{
		System.out.println("Resizable forwardedMouseEvent");
	}

	/**
	 * Set by resizableFindSelectableCorner and read by both resizableDragCorner overloads; starts
	 * as MOVE.
	 */
	private int resizingMode = MOVE;
	// picks the drag mode from the corner nearest the given screen point
	public boolean resizableFindSelectableCorner(Point locationOnScreen)
	{
		if (!isVisible()) return false;
		XY ul=new XY(getLocationOnScreen());
		XY lr=ul.add(getSize());
		boolean rval=true;
		XY los=new XY(locationOnScreen);
		if (!isFocusable()) {
			System.out.println("Resizable not focusable:"+getName());
		}
		// Tests run in the order lower right, upper right, lower left, then upper left, and the
		// first with distanceTo below 7 wins; upper left selects MOVE. With no hit the method
		// returns false and resizingMode keeps its old value.
		int precision=7;
		if (los.distanceTo(lr.x, lr.y ) < precision) resizingMode=DRAG_LOWER_RIGHT;
		else if (los.distanceTo(lr.x, ul.y ) < precision) resizingMode=DRAG_UPPER_RIGHT;
		else if (los.distanceTo(ul.x, lr.y ) < precision) resizingMode=DRAG_LOWER_LEFT;
		else if (los.distanceTo(ul.x, ul.y ) < precision) resizingMode=MOVE;
		else rval=false;	
		return rval;
	}
	public void resizableDragCorner(XY locationInWindow)
	{
		JComponent parent = (JComponent) getParent();
		if (parent==null) return;
		// getLocationOnScreen, used below, throws when a component is not showing, so the step
		// ends early.
		if (!parent.isShowing()) return;
		if (!GBL.theWindow.isShowing()) return;
		XY margins = new XY(marginInParent, marginInParent);
		Rectangle within = 
				new Rectangle(margins.plus(parent.getLocation()),
						new XY(parent.getSize()).minus(margins).minus(margins).asDimension());
		int left = getX();
		int right = left + getWidth();
		int top = getY();
		int bottom = top + getHeight();
		XY locationOfParentInWindow=new XY(parent.getLocationOnScreen()).minus(GBL.theWindow.getLocationOnScreen());
		XY targetInParent=locationInWindow.minus(locationOfParentInWindow);
		switch (resizingMode)
		{
		case MOVE:
			left = targetInParent.x;
			top = targetInParent.y;
			break;
		case DRAG_LOWER_LEFT:
			left = targetInParent.x;
			bottom = targetInParent.y;
			break;
		case DRAG_LOWER_RIGHT:
			right = targetInParent.x;
			bottom = targetInParent.y;
			break;
		case DRAG_UPPER_RIGHT:
			right = targetInParent.x;
			top = targetInParent.y;
			break;
		}
		Rectangle extent = new Rectangle(left, top, right - left, bottom - top);
		// The new bounds are applied only as a whole: if they leave the margin-inset area or fall
		// below 10 in either direction, this drag step is ignored and nothing changes.
		if (within.contains(extent))
		{
			if (extent.getWidth()<10) return; //don't disappear
			if (extent.getHeight()<10) return;
			setLocation(extent.getLocation());
			setSize(extent.getSize());
			GBL.paintThis(parent);
		}
	}
	public void resizableDragCorner(Point locationInWindow, Rectangle parent)
	{
		XY ul=new XY(getLocation());
		S.p("ul starts", ul);
		XY lr=ul.add(getSize());
		switch (resizingMode)
		{
		case MOVE:
			ul.x = locationInWindow.x;
			ul.y = locationInWindow.y;
			lr.x = locationInWindow.x + getWidth();
			lr.y = locationInWindow.y + getHeight();
			break;
		case DRAG_LOWER_LEFT:
			ul.x = locationInWindow.x;
			lr.y = locationInWindow.y;
			break;
		case DRAG_LOWER_RIGHT:
			lr.x = locationInWindow.x;
			lr.y = locationInWindow.y;
			break;
		case DRAG_UPPER_RIGHT:
			ul.y = locationInWindow.y;
			lr.x = locationInWindow.x;
			break;
		}
		// Keeps at least 10 pixels in each direction by moving the lower right corner, not the
		// upper left.
		if (ul.x>lr.x-10) lr.x=ul.x+10;
		if (ul.y>lr.y-10) lr.y=ul.y+10;
		// Past the right or bottom margin, that edge is pulled back and the opposite edge placed
		// one current width or height before it. Example: in parent (0,0,200,100), a 50x30
		// component moved to (180,20) ends at (140,20), still 50x30.
		if (lr.x > parent.x + parent.width - marginInParent)
		{
			lr.x = parent.x + parent.width - marginInParent;
			ul.x = lr.x - getWidth();
		}
		if (lr.y > parent.y + parent.height - marginInParent)
		{
			lr.y = parent.y + parent.height - marginInParent;
			ul.y = lr.y - getHeight();
		}
		// Top and left clamp to marginInParent itself, not offset by parent.x or parent.y.
		if (ul.y < marginInParent)
		{
			ul.y = marginInParent;
			lr.y = marginInParent + getHeight();
		}
		if (ul.x < marginInParent)
		{
			ul.x = marginInParent;
			lr.x = marginInParent + getWidth();
		}
		S.p("ul now:", ul);
		setLocation(ul);
		setSize(lr.x-ul.x,lr.y-ul.y);
	}
	public boolean getFillBoundingBox()
	{
		return fillBoundingBox;
	}
	public void setFillBoundingBox(boolean fillBoundingBox)
	{
		this.fillBoundingBox = fillBoundingBox;
	}
	public boolean getDrawBoundingBox()
	{
		return drawBoundingBox;
	}
	public void setDrawBoundingBox(boolean drawBoundingBox)
	{
		this.drawBoundingBox = drawBoundingBox;
	}
	public void setVisible(boolean vis)
	{
		if (super.isVisible()!=vis) super.setVisible(vis);
	}

}
