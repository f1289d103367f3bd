/*
 * Represents labeled point sets drawn in a view, where two equal points form a point and two
 * distinct points a line, grouped into UserLineLists. A list holds the color, stroke, visibility
 * and selectability flags and an index into a scale array that can be shared by several lists. A
 * line takes its color, stroke, scale and visibility from its list, falling back to black, width 1
 * and scale 1 when it has no list. Mouse events on a line are forwarded to handlers held in a weak
 * list.
 */
package nec2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;

import lists.WeakList;

import utilities.MouseEventContainer;
import utilities.S;
import utilities.WeakMouseEventHandler;
import utilities.XYZ;

public class UserLine {
	XYZ[] points;      // XY or XYZ
	XYZ closest;
	UserLineList memberOf;
	String label;
	public static class UserLineList implements Iterable<UserLine> {
		enum Axes { XYZ, GAIN };
		public Axes axes = Axes.XYZ;           // unity in 3d or polar space
		private LinkedList<UserLine> elements = new LinkedList<>();
		public String name;

		Color normalColor;
		Color highColor;

		ElementControl elementControl = null;
		BasicStroke normalStroke;
		BasicStroke highStroke;

		/**
		 * Index into sharedScales; lists holding the same array and index see each other's scale
		 * changes.
		 */
		private int sharedIndex;
		double[] sharedScales;

		public BasicStroke getStroke(boolean highlight) { return highlight ? highStroke : normalStroke; }
		public Color getColor(boolean highlight) { return highlight ? highColor : normalColor; }

		public UserLineList(double[] sh, int i, Axes a, String nm, int nlw, Color nc, int hlw, Color hc) {
			sharedScales   = sh; sharedIndex = i;
			axes = a;
			name = nm;
			normalColor = nc; highColor = hc;
			normalStroke = new BasicStroke((float)nlw);
			highStroke   = new BasicStroke((float)hlw);
		}

		public int size() { return elements.size(); }

		private boolean visible = true;
		public void setVisible(boolean yes)  { visible = yes; }
		public boolean getVisible() { return visible; }
		public void setHighlightAll(boolean b) { highlightAll = b; }

		boolean highlightAll = false;

		public double getScale() {
			return sharedScales[sharedIndex];
		}
		/**
		 * Scales multiply, so updateScale(2.0) then updateScale(0.5) returns to the starting
		 * value.
		 */
		public void updateScale(double f) {
			sharedScales[sharedIndex] *= f;
		}
		public int getSharedIndex() { return sharedIndex; }

		public XYZ axisUnityPoint = new XYZ(1,1,1);
		public XYZ getAxisUnityPoint() { return axisUnityPoint; }

		/**
		 * Sets memberOf without removing the line from any earlier list; unlike the
		 * single-argument add, this one also sets selectability.
		 */
		public void add(UserLine ul, boolean sel) {
			ul.memberOf = this;
			ul.setSelectable(sel);
			elements.add(ul);
		}
		public void add(UserLine ul) {
			ul.memberOf = this;
			elements.add(ul);
		}
		public void remove(UserLine ul) {
			elements.remove(ul);
		}
		public void clear() {
			elements.clear();
		}
		public UserLine get(int n) { return elements.get(n); }
		/**
		 * Does nothing without an elementControl; otherwise shows gray for an empty list and black
		 * for a non-empty one.
		 */
		public void colorize() {
			if (elementControl == null) return;
			if (elements.size() == 0) {
				elementControl.setColor(Color.LIGHT_GRAY);
			} else {
				elementControl.setColor(Color.BLACK);
			}
		}

		public Iterator<UserLine> iterator() { return elements.iterator(); }
	}
	boolean edge = true;
	int dots = 0;
	int symbol = 0;

	boolean oldSelectable = true;
	boolean hidden = false;

	/**
	 * Selectable only when the flag set by setSelectable is true and the line is not hidden.
	 */
	boolean getSelectable() {
		if (!oldSelectable || hidden) return false;
		return true;
	}
	void setSelectable(boolean b) {
		oldSelectable = b;
	}
	void setHidden(boolean b) {
		hidden = b;
	}
	boolean getHidden()  { return hidden; }
	/**
	 * Depends only on the owning list; the line's hidden flag is not consulted here.
	 */
	boolean getVisible() {
		if (memberOf == null) return false;
		if (!memberOf.getVisible()) return false;
		return true;
	}
	/**
	 * Both tests require exactly two points, so any other count is neither a point nor a line.
	 */
	public boolean isPoint() {
		if (!(points.length == 2) || !points[0].equals(points[1])) return false;
		return true;
	}
	public boolean isLine() {
		if (!(points.length == 2) || points[0].equals(points[1])) return false;
		return true;
	}
	public double getScale() { return memberOf != null ?  memberOf.getScale() : 1.0; }
	public void updateScale(double f) {
		if (memberOf != null) memberOf.updateScale(f);
	}
	XYZ firstPoint()  { return points[0]; }
	XYZ secondPoint()  { return points[1]; }
	/**
	 * Coordinates are multiplied by the list's scale, e.g. (1,2,0) at scale 3 becomes (3,6,0).
	 */
	XYZ getInSpace(int i) { return points[i].times(getScale()); }
	XYZ getFrom() { return getInSpace(0); }
	XYZ getTo()   { return getInSpace(1); }
	XYZ getMiddle() {
		return getTo().plus(getFrom()).div(2.0);
	}
	public Color getColor(boolean h) { return memberOf != null ? memberOf.getColor(h) : Color.BLACK; }
	public BasicStroke getStroke(boolean h) { return memberOf != null ? memberOf.getStroke(h) : new BasicStroke(1); }
	static S myS = new S();
	/**
	 * The given array is kept as points, not copied; three points print a diagnostic but are still
	 * accepted.
	 */
	public UserLine(String text, XYZ... ps) {
		if (ps.length == 3) S.p("what?");
		int num = 0;
		for (XYZ p : ps) ps[num++] = p ;
		label = text;
		points = ps;
	}
	/**
	 * Created on the first addMouseHandler; until then informMouseEvent does nothing.
	 */
	public WeakList<WeakMouseEventHandler> mouseEventHandlers = null;

	public void informMouseEvent(MouseEventContainer mec) {
		if (mouseEventHandlers != null) {
			for (WeakMouseEventHandler meh : mouseEventHandlers) {
				meh.mouseEventHandler(mec);
			}
		}

	}
	public void addMouseHandler(WeakMouseEventHandler meh) {
		if (mouseEventHandlers == null) {
			mouseEventHandlers = new WeakList<WeakMouseEventHandler>();
		}
		mouseEventHandlers.add(meh);
	}
	@Override
	public String toString() {
		// A null label is shown as empty, followed by each point separated by spaces.
		String s = label;
		if (label == null) s = "";
		for (XYZ p : points) s += " " + p;
		return s;
	}
}
