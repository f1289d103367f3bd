package graphics;

import jalnobex.GBL;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utilities.MouseEventContainer;
import utilities.WeakMouseEventHandler;
import utilities.XY;

/**
 * A horizontal slider whose value is a fraction, 0 at the left end and 1 at the right. Pressing or
 * dragging with button 1 moves the knob under the pointer and tells the change listeners;
 * setFraction moves it silently, so a listener may set it back without a loop.
 */
@SuppressWarnings("serial")
public class Slider extends JComponent implements WeakMouseEventHandler {
	double fraction = 0;
	ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public Slider(String name) {
		setName(name);
		new MouseEventContainer(this, this);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public double getFraction() {
		return fraction;
	}

	public void setFraction(double f) {
		// Clamped to 0..1; no listener is told, which is what lets a listener call it.
		fraction = Math.max(0, Math.min(1, f));
		GBL.paintThis(this);
	}

	// the knob is as wide as the slider is high; its centre travels between the two half-knob insets
	int knobRadius() {
		// Half the smaller side, so the knob still fits when the slider is narrower than it is
		// high.
		return Math.min(getHeight(), getWidth()) / 2;
	}

	double fractionAt(int x) {
		int r = knobRadius();
		int travel = getWidth() - 2 * r;
		// With no room to travel the value stays as it is, and the division below never sees zero.
		if (travel <= 0)
			return fraction;
		// For example width 100 and height 20 give r 10 and travel 80, so x = 50 gives 0.5.
		return Math.max(0, Math.min(1, (x - r) / (double) travel));
	}

	@Override
	public boolean mouseEventHandler(MouseEventContainer meh) {
		if (!(meh.pressedP() || meh.draggedP()) || !meh.btn1P())
			return false;
		XY at = meh.getLocationInThis(this);
		double f = fractionAt(at.x);
		// An unchanged value consumes the event without notifying.
		if (f == fraction)
			return true;
		setFraction(f);
		ChangeEvent e = new ChangeEvent(this);
		// A copy, so a listener may add listeners while being told.
		for (ChangeListener l : new ArrayList<ChangeListener>(listeners))
			l.stateChanged(e);
		return true;
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int r = knobRadius();
		int mid = getHeight() / 2;
		g2.setColor(Color.GRAY);
		g2.drawLine(r, mid, getWidth() - r, mid);
		int x = r + (int) Math.round(fraction * (getWidth() - 2 * r));
		g2.setColor(Color.DARK_GRAY);
		g2.fillOval(x - r, mid - r, 2 * r, 2 * r);
	}
}
