package graphics;

import java.awt.Dimension;
import java.util.ArrayList;

import utilities.PolyLine;
import utilities.XY;
import utilities.XYZ;

/**
 * Orthographic projection of object space onto a window, in pixels.
 * <p>
 * A fresh map looks at the model as the NEC2 display does: object x runs to the right, z up and y
 * away from the viewer. A point p lands at
 * windowOrigin + scale * (right.(p-center), -up.(p-center)), screen y growing downward, where
 * right and up are the first two rows of the view rotation and center is the object point drawn
 * at the window origin. The z of a mapped point is its height toward the viewer, in pixels.
 * <p>
 * With no scale (1) and no origin ((0,0)) set, rotateAboutX(pi/2) lays the x-y plane flat on the
 * screen with y down, so a pixel point (x,y,0) maps to (x,y) itself: the Smith chart and the axes
 * build their elements in pixels and rely on that.
 */
public class Map3Dto2D {
	/**
	 * Rows: screen right, screen up, toward the viewer. It stays a rotation, so the rows stay
	 * orthonormal.
	 */
	XYZ [] view = XYZ.makeMatrix(
			1, 0, 0,
			0, 0, 1,
			0,-1, 0);
	// pixels per object unit
	double scale = 1;
	// the object point drawn at the window origin; panning moves it
	XYZ center = new XYZ(0, 0, 0);
	/**
	 * The window pixel where center is drawn; setWindowOrigin puts it at the middle.
	 */
	double originX = 0;
	double originY = 0;

	/**
	 * dims is the number of screen dimensions, 2 at every caller; the projection does not depend on
	 * it.
	 */
	public Map3Dto2D(int dims) {
	}

	public static void map(ArrayList<GraphicElement> elements, Map3Dto2D m) {
		for (GraphicElement element : elements)
			element.doMap(m);
	}

	public XYZ mapPoint(XYZ p) {
		XYZ v = p.sub(center).times(view);
		// Screen y grows downward, so the up component is subtracted.
		return new XYZ(originX + scale * v.x, originY - scale * v.y, scale * v.z);
	}

	public PolyLine mapLine(ArrayList<XYZ> pts) {
		PolyLine rval = new PolyLine(pts.size() + 1);
		for (XYZ p : pts) {
			XYZ s = mapPoint(p);
			rval.add(s.x, s.y);
		}
		return rval;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double s) {
		scale = s;
	}

	/**
	 * The window origin is the middle of a window of size d; center is drawn there.
	 */
	public void setWindowOrigin(Dimension d) {
		originX = d.width / 2.0;
		originY = d.height / 2.0;
	}

	/**
	 * Turns the view about the screen's horizontal axis. A positive angle raises the side nearest
	 * the viewer: from the fresh view, pi/2 looks down the z axis with x to the right and y down.
	 */
	public void rotateAboutX(double radians) {
		double cos = Math.cos(-radians);
		double sin = Math.sin(-radians);
		XYZ [] turn = XYZ.makeMatrix(
				1, 0, 0,
				0, cos, -sin,
				0, sin, cos);
		// Multiplying on the left turns about a screen axis, whatever the model's present
		// attitude.
		view = XYZ.matrixMultiply(turn, view);
	}

	/**
	 * The mouse-drag rotation. dPhi tips the model about the screen's horizontal axis (positive
	 * raises the near side, as rotateAboutX); dTheta spins it about its own z axis, a positive
	 * value moving the near side to the left. Angles in radians.
	 */
	public void updatePhiAndTheta(double dPhi, double dTheta) {
		rotateAboutX(dPhi);
		double cos = Math.cos(-dTheta);
		double sin = Math.sin(-dTheta);
		XYZ [] spin = XYZ.makeMatrix(
				cos, -sin, 0,
				sin, cos, 0,
				0, 0, 1);
		// Multiplying on the right turns about the model's own z axis, not a screen axis.
		view = XYZ.matrixMultiply(view, spin);
	}

	/**
	 * Pans: the object point under the pixel from ends up under the pixel to. The shift is kept in
	 * object space, so it survives a new window origin.
	 */
	public void moveInObjectSpace(XY to, XY from) {
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		// The model follows the pointer, so center moves the opposite way; dividing by scale turns
		// pixels into object units.
		center = center.sub(alongScreen(dx, dy).div(scale));
	}

	/**
	 * A positive amount zooms out, dividing the scale by 1+amount; a negative one zooms in,
	 * multiplying it by 1-amount. The object point under the pixel at stays there.
	 */
	public void zoom(XY at, double amount) {
		double newScale = amount > 0 ? scale / (1 + amount) : scale * (1 - amount);
		// The object point under at is center + fromOrigin/scale; keeping it there at newScale
		// needs center + fromOrigin*(1/scale - 1/newScale).
		XYZ fromOrigin = alongScreen(at.x - originX, at.y - originY);
		// For example scale 2 and amount 1 give newScale 1: center moves by -fromOrigin/2, and the
		// point under at stays.
		center = center.add(fromOrigin.times(1 / scale - 1 / newScale));
		scale = newScale;
	}

	/**
	 * The object-space vector, parallel to the screen, that a pixel step (dx,dy) spans at scale 1.
	 */
	XYZ alongScreen(double dx, double dy) {
		// Row 1 points up while screen y points down, hence the subtraction.
		return view[0].times(dx).sub(view[1].times(dy));
	}
}
