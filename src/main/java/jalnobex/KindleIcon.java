package jalnobex;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

import utilities.HasDropTarget;
import utilities.MyDropTargetListener;
import utilities.Strokes;
import utilities.XY;

/**
 * The file-chooser cell of the palette, drawn as a folder. The palette builds one; the
 * constructor records it for the static methods.
 *
 * The hover handler fires when a drag hovers over the icon: a drag from the desktop (through
 * MyDropTargetListener), or an element carried in the window (TheWindow drives that drag itself,
 * so the icon looks for it on a timer). The drop handler fires when files are dropped on it.
 */
public class KindleIcon extends JComponent implements HasDropTarget {
	/**
	 * The carried element must stay over the icon at two checks in a row, 750 ms apart (the
	 * hover delay of MyDropTargetListener).
	 */
	static final int				HOVER_MS	= 750;

	/**
	 * This is the most recently built icon; into returns false until one exists.
	 */
	static KindleIcon				icon		= null;
	static ActionListener			hoverTriggerHandler;
	static ActionListener			dropTriggerHandler;

	MyDropTargetListener			dropListener;
	Timer							carriedTimer;
	boolean							carriedOver	= false;

	Graphics2D						g2;
	int								penWidth;
	BasicStroke						pen;

	public KindleIcon() {
		setName("KindleIcon");
		icon = this;
		// Reads the static handler when the hover fires, so a handler set after construction still
		// takes effect.
		dropListener = new MyDropTargetListener(this, this, e -> fire(hoverTriggerHandler, "Hovered"));
		// A Swing timer runs its action on the event thread, the same thread that paints.
		carriedTimer = new Timer(HOVER_MS, e -> checkCarried());
		carriedTimer.start();
	}

	/**
	 * A null handler is ignored. Handlers run synchronously on the caller's thread.
	 */
	void fire(ActionListener handler, String command) {
		if (handler != null) {
			handler.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
		}
	}

	/**
	 * Fires the hover handler once the pointer has stayed over the icon for two checks in a row
	 * while the window carries something; then the count starts again.
	 */
	void checkCarried() {
		boolean over = false;
		// With nothing carried, over stays false, and the pending first check is dropped.
		if (TheWindow.getFloater() != null) {
			PointerInfo pointer = MouseInfo.getPointerInfo();
			// A null pointer info counts as not over.
			over = pointer != null && XY.isInside(this, pointer.getLocation());
		}
		// While the element stays over the icon, checks go set, fire, set, fire, so the handler
		// fires every 1500 ms.
		if (over && carriedOver) {
			carriedOver = false;
			fire(hoverTriggerHandler, "Hovered");
		} else {
			carriedOver = over;
		}
	}

	@Override
	public boolean dropToTarget(MyDropTargetListener dtl) {
		fire(dropTriggerHandler, "Dropped");
		return true;
	}

	public static boolean into(XY locationOnScreen) {
		if (icon == null) {
			return false;
		}
		return XY.isInside(icon, locationOnScreen);
	}

	public static void setHoverTriggerHandler(ActionListener handler) {
		hoverTriggerHandler = handler;
	}

	public static void setDropTriggerHandler(ActionListener handler) {
		dropTriggerHandler = handler;
	}

	/**
	 * A folder with its tab at the upper left and the front flap a little below the top edge.
	 * Example: 60x80 gives the body from (10,20) to (49,66) and a tab 15 wide and 8 high.
	 */
	void drawFolder() {
		int left = getSize().width / 6;
		int right = getSize().width - 1 - getSize().width / 6;
		int top = getSize().height / 4;
		int bottom = getSize().height - 1 - getSize().height / 6;
		int tabW = (right - left) * 2 / 5;
		int tabH = getSize().height / 10;

		g2.setPaint(getForeground().darker());
		Strokes.set(g2, pen);

		g2.drawRect(left, top, right - left, bottom - top);
		// The tab's sides slant over tabW/5. For the 60x80 example the x values are 10, 13, 25,
		// 28.
		g2.drawPolyline(new int[] { left, left + tabW / 5, left + tabW, left + tabW + tabW / 5 },
				new int[] { top, top - tabH, top - tabH, top }, 4);
		// The flap line spans the full width, tabH below the top edge; for 60x80 it is at y = 28.
		g2.drawLine(left, top + tabH, right, top + tabH);
	}

	@Override
	public void paintComponent(Graphics g) {
		// g2 is valid only during this paint call, so drawFolder must be called only from here.
		g2 = (Graphics2D) g;
		// Pen width is 1/40 of the smaller side, and at least 1.
		this.penWidth = Math.max(1, Math.min(getSize().width, getSize().height) / 40);
		// For example, 120x200 gives a width of 3, and sides under 40 pixels give 1.
		this.pen = Strokes.basic(penWidth);
		drawFolder();
	}
}
