package utilities;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.event.MouseInputListener;

/**
 *
 * This handles the most general of mouse events. <br>
 * It handles {@link #dragState} to interpret drags.
 */

public class MouseEventContainer implements MouseInputListener, MouseWheelListener {

	/**
	 * Counts every container constructed, including the one that deliver creates for each event.
	 */
	static public int counter = 0;
	public MouseEvent event;
	public int type;

	/**
	 * Static, so altP, ctrlP, the button predicates and getModifiersEx on any container read the
	 * modifiers of the most recent deliver call, not of the event that container wraps.
	 */
	private static int modifiersEx = 0;
	/**
	 * Holds the modifiers of the most recent key event seen by the dispatcher installed in initIt.
	 */
	private static int keyModifiersEx = 0;

	static Boolean watchingKeyboard = false;
	int privateModifiers = 0;
	WeakReference<WeakMouseEventHandler> handler = new WeakReference<WeakMouseEventHandler>(null);
	Component hostingComponent;
	long lastNanos = System.nanoTime();

	/**
	 * IDLE means no drag is under way. PAUSED means a drag has started and is swallowed until
	 * clickTimer fires. DELIVERING means drags are forwarded to the handler.
	 */
	enum DragState {
		IDLE, PAUSED, DELIVERING
	};

	;

	DragState dragState = DragState.IDLE;

	// once it fires, drags are delivered
	Timer clickTimer = new Timer(PreferencesMenu.getMouseClickTimer(), e -> {
		dragState = DragState.DELIVERING;
	});

	/**
	 * Kept so mouseReleased can build a click when the drag was swallowed.
	 */
	MouseEvent lastPressedEvent;

	public MouseEventContainer(MouseEvent e, int t) {
		initIt(e, t);
	}

	public void initIt(MouseEvent e, int t) {
		// The key dispatcher is installed once for all containers. Its false result lets key
		// events continue through normal dispatch.
		synchronized (watchingKeyboard) {
			if (!watchingKeyboard) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
					@Override
					public boolean dispatchKeyEvent(KeyEvent e) {
						return processKeyEvent(e);
					}
				});
				watchingKeyboard = true;
			}
		}
		counter++;
		event = e;
		type = t;
	}

	/**
	 * used to grab modifiers from the key events
	 * 
	 * @param e
	 * @return false
	 */
	static boolean processKeyEvent(KeyEvent e) {
		// Every key event reaches this, so keyModifiersEx always follows the last key pressed or
		// released anywhere.
		keyModifiersEx = e.getModifiersEx();
		return false;
	}

	public MouseEventContainer() {
		initIt(null, 0);
	}

	/**
	 * 
	 * Registers this as mouse, mouse motion and mouse wheel listener on the given component
	 * and forwards the events to the given handler.<br>
	 * If more than one handler per component is needed then one can call
	 * {@link #MouseEventContainer()} and call its {@link #deliver(MouseEvent, int)} method for the appropriate component.
	 * 
	 * @param whatToWatch
	 * @param h
	 */
	public MouseEventContainer(JComponent whatToWatch, WeakMouseEventHandler h) {
		// The handler is held weakly. After it is collected, the next delivered event detaches
		// this container from the component.
		hostingComponent = whatToWatch;
		// Host names label the log lines written by logIt, so unnamed hosts are reported.
		if (hostingComponent != null && hostingComponent.getName() == null) {
			S.p("Unnamed mouse host");
		}
		whatToWatch.addMouseListener(this);
		whatToWatch.addMouseMotionListener(this);
		whatToWatch.addMouseWheelListener(this);
		handler = new WeakReference<WeakMouseEventHandler>(h);
	}

	public MouseEventContainer(Window whatToWatch, WeakMouseEventHandler h) {
		hostingComponent = whatToWatch;
		whatToWatch.addMouseListener(this);
		whatToWatch.addMouseMotionListener(this);
		whatToWatch.addMouseWheelListener(this);
		handler = new WeakReference<WeakMouseEventHandler>(h);
	}

	/**
	 * remove:<br>
	 * This removes the listeners
	 * 
	 */
	public void remove() {
		if (hostingComponent != null) {
			hostingComponent.removeMouseListener(this);
			hostingComponent.removeMouseMotionListener(this);
			hostingComponent.removeMouseWheelListener(this);
		}
		hostingComponent = null;
		handler = null;
	}

	private synchronized void logIt(String msg) {
		if (PreferencesMenu.logMouse.has() || PreferencesMenu.logMouseMoves.has()) {
			L.p("msg:", msg, "MouseEvent Time:" + System.nanoTime());
		}
	}

	private synchronized void logIt(MouseEventContainer meh) {
		if (PreferencesMenu.logMouse.has() || PreferencesMenu.logMouseMoves.has()) {
			if (!PreferencesMenu.logMouseMoves.has()) {
				if (meh.movedP())
					return;
				if (meh.enteredP())
					return;
				if (meh.exitedP())
					return;
			}

			String name = "";
			if (hostingComponent != null) {
				name = hostingComponent.getName();
			}
			long nanos = System.nanoTime();
			double delta = (nanos - lastNanos) / (1000000.0);
			L.p("MouseEvent Time:" + System.nanoTime(), "deltaTime:" + delta, "within:'" + name + "'", meh);
			lastNanos = nanos;
		}

	}

	/**
	 * Each event is wrapped in a new container. Because modifiersEx is static, the wrapped event's
	 * modifiers become visible through every container.
	 */
	public void deliver(MouseEvent e, int t) {
		MouseEventContainer meh = new MouseEventContainer(e, t);

		modifiersEx = e.getModifiersEx();
		if (PreferencesMenu.overrideMouseModifiers.has()) {
			// With the override on, button bits come from the mouse event and Ctrl/Alt/Shift/Meta
			// come from the last key event. For example, a mouse event with SHIFT set after a key
			// event with no modifiers reads as not shifted.
			int mask = MouseEvent.CTRL_DOWN_MASK | MouseEvent.ALT_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK
					| MouseEvent.META_DOWN_MASK;
			modifiersEx = (modifiersEx & ~mask) | (keyModifiersEx & mask);
		}

		// The interceptor sees every event first. When it returns true, the handler never sees the
		// event and nothing is logged.
		if (nsa != null && nsa.intercept(meh)) {
			return;
		}
		WeakMouseEventHandler wmeh = (handler == null) ? null : handler.get();
		if (wmeh != null) {
			logIt(meh);
			wmeh.mouseEventHandler(meh);
		} else {
			remove();
		}
	}

	/**
	 * get the position of the event on the screen.<br>
	 * 
	 * @return
	 */
	public XY getLocationInThis() {
		return getLocationInThis(null);
	}

	/**
	 * return the position of the event within the specified JComponent.
	 * if inHere is null, then the position on the screen is returned
	 * 
	 * @param inHere
	 * @return
	 */
	public XY getLocationInThis(JComponent inHere) {
		// Both coordinates set to Integer.MAX_VALUE mean no location: there is no event, or its
		// component is not showing or not visible. getLocationOnScreen needs a showing component.
		if (event == null)
			return new XY(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Component comp = event.getComponent();
		if (!comp.isShowing())
			return new XY(Integer.MAX_VALUE, Integer.MAX_VALUE);
		if (!comp.isVisible())
			return new XY(Integer.MAX_VALUE, Integer.MAX_VALUE);
		// A component at screen (100,50) with an event at (10,20) gives (110,70). With inHere at
		// screen (100,60), the result is (10,10).
		XY compLoc = new XY(comp.getLocationOnScreen());
		XY eLoc = new XY(event.getPoint());
		XY los = new XY(compLoc.x + eLoc.x, compLoc.y + eLoc.y);

		if (inHere == null)
			return los;
		XY inHereLoc = new XY(inHere.getLocationOnScreen());
		XY locInHere = new XY(los.x - inHereLoc.x, los.y - inHereLoc.y);
		return locInHere;
	}

	/**
	 * Type 0 matches none of the event ids, so every type predicate returns false afterwards.
	 */
	public void consume() {
		type = 0;
	}

	public boolean wheelP() {
		return (event instanceof MouseWheelEvent);
	}

	public boolean altP() {
		if (event == null)
			return false;
		if ((modifiersEx & MouseEvent.ALT_DOWN_MASK) != 0)
			return true;
		return false;
	}

	public boolean shiftP() {
		if (event == null)
			return false;
		if ((modifiersEx & MouseEvent.SHIFT_DOWN_MASK) != 0)
			return true;
		return false;
	}

	public boolean ctrlP() {
		if (event == null)
			return false;
		if ((modifiersEx & MouseEvent.CTRL_DOWN_MASK) != 0)
			return true;
		return false;
	}

	public boolean metaP() {
		if (event == null)
			return false;
		if ((modifiersEx & MouseEvent.META_DOWN_MASK) != 0)
			return true;
		return false;
	}

	/**
	 * Returns false on release events even when other buttons are still held.
	 */
	public boolean btn1P() {
		if (event == null)
			return false;
		if (releasedP())
			return false;
		if ((modifiersEx & MouseEvent.BUTTON1_DOWN_MASK) != 0)
			return true;
		return false;
	}

	public boolean btn2P() {
		if (event == null)
			return false;
		if (releasedP())
			return false;
		if ((modifiersEx & MouseEvent.BUTTON2_DOWN_MASK) != 0)
			return true;
		return false;
	}

	public boolean btn3P() {
		if (event == null)
			return false;
		if (releasedP())
			return false;
		if ((modifiersEx & MouseEvent.BUTTON3_DOWN_MASK) != 0)
			return true;
		return false;
	}

	public boolean pressedP() {
		if (event == null)
			return false;
		// These numbers are the MouseEvent ids: 500 clicked, 501 pressed, 502 released, 503 moved,
		// 504 entered, 505 exited, 506 dragged.
		if (type == 501)
			return true;
		return false;
	}

	public boolean releasedP() {
		if (event == null)
			return false;
		if (type == 502)
			return true;
		return false;
	}

	public boolean draggedP() {
		if (event == null)
			return false;
		if (type == 506)
			return true;
		return false;
	}

	public boolean movedP() {
		if (event == null)
			return false;
		if (type == 503)
			return true;
		return false;
	}

	public boolean clickedP() {
		if (event == null)
			return false;
		if (type == 500)
			return true;
		return false;
	}

	public boolean enteredP() {
		if (event == null)
			return false;
		if (type == 504)
			return true;
		return false;
	}

	public boolean exitedP() {
		if (event == null)
			return false;
		if (type == 505)
			return true;
		return false;
	}

	public double preciseWheelAmount() {
		if (event instanceof MouseWheelEvent) {
			MouseWheelEvent mwe = (MouseWheelEvent) event;
			return mwe.getPreciseWheelRotation();
		}
		return 0.0;
	}

	/**
	 * convert events to a signed int, Up is -1, Down is +1
	 * 
	 * @return
	 */
	public int wheelAmount() {
		if (event instanceof MouseWheelEvent) {
			MouseWheelEvent mwe = (MouseWheelEvent) event;
			int whole = mwe.getWheelRotation();
			double precise = mwe.getPreciseWheelRotation();
			int some = (int) Math.signum(precise);
			if (whole == 0)
				whole = some;
			return whole;
		}
		return 0;
	}

	/**
	 * Needs a non-null event.
	 */
	public int getClickCount() {
		return event.getClickCount();
	}

	public int getButton() {
		if (event == null)
			return -1;
		return event.getButton();
	}

	@Override
	public String toString() {
		String rval = "";
		if (wheelP())
			rval = rval + " wheel:" + wheelAmount();
		if (pressedP())
			rval = rval + " pressed " + getButton();
		if (releasedP())
			rval = rval + " released " + getButton();
		if (movedP())
			rval = rval + " moved" + getButton();
		if (clickedP())
			rval = rval + " clicked " + getButton();
		if (draggedP())
			rval = rval + " dragged" + getButton();
		if (enteredP())
			rval = rval + " entered";
		if (exitedP())
			rval = rval + " exited";
		if (btn1P())
			rval = rval + " btn1";
		if (btn2P())
			rval = rval + " btn2";
		if (btn3P())
			rval = rval + " btn3";
		if (ctrlP())
			rval = rval + " ctrl";
		if (shiftP())
			rval = rval + " shift";
		if (altP())
			rval = rval + " altP";
		if (metaP())
			rval = rval + " meta";
		if ((event != null) && (event.getClickCount() > 1))
			rval = rval + " clicks:" + event.getClickCount();
		rval = rval + " locOnScr:" + event.getLocationOnScreen();
		return rval;
	}

	public XY getLocationOnScreen() {
		return new XY(event.getLocationOnScreen());
	}

	/**
	 * _________________________________________ MouseListener interface<br>
	 * Note we can expect that the MouseClicked event always comes after a press/release pair.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		deliver(e, MouseEvent.MOUSE_CLICKED);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		deliver(e, MouseEvent.MOUSE_ENTERED);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		deliver(e, MouseEvent.MOUSE_EXITED);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		lastPressedEvent = e;
		deliver(e, MouseEvent.MOUSE_PRESSED);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// The release is delivered before the drag state is examined. Stopping the timer keeps a
		// pending fire from switching to DELIVERING after the button is up.
		deliver(e, MouseEvent.MOUSE_RELEASED);

		if (clickTimer != null) {
			clickTimer.stop(); //is a valid click
			;
		}
		// The timer never fired, so the drag is treated as jitter inside a click and a click built
		// from the press is delivered.
		if (dragState == DragState.PAUSED && lastPressedEvent != null) {
			// there was a throwaway drag
			MouseEvent evnt = genUpEvent(lastPressedEvent, MouseEvent.MOUSE_CLICKED);
			logIt("filtered Out Drag");
			deliver(evnt, MouseEvent.MOUSE_CLICKED);

			evnt = genUpEvent(lastPressedEvent, MouseEvent.MOUSE_MOVED);
			deliver(e, MouseEvent.MOUSE_MOVED);
		}

		// Every release ends the drag cycle, whatever state it was in.
		dragState = DragState.IDLE;

	}

	/**
	 * _________________________________________ MouseMotionListener interface<br>
	 * 
	 * @param e
	 */

	@Override
	public void mouseDragged(MouseEvent e) {
		// Drags pass through the click-timer filter instead of going straight to deliver.
		filterDragged(e, MouseEvent.MOUSE_DRAGGED);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		deliver(e, MouseEvent.MOUSE_MOVED);
	}

	/**
	 * _____________ mouse wheel listener<br>
	 * rely on the hosting object to do this (don't make this secondary threading stuff)
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		deliver(e, MouseEvent.MOUSE_WHEEL);
	}

	public MouseEventContainer(MouseWheelEvent e) {
		initIt(e, MouseEvent.MOUSE_WHEEL);
	}

	/**
	 * Generate a fake event to fake a mouse click on the dropTarget
	 */
	MouseEvent genUpEvent(MouseEvent e, int kind) {
		int modifiers = e.getModifiersEx();

		MouseEvent rval = new MouseEvent((Component) e.getSource(), kind, e.getWhen(), modifiers, e.getX(), e.getY(),
				e.getClickCount(), e.isPopupTrigger(), e.getButton());
		return rval;
	}

	/**
	 * The first drag starts the one-shot timer and is swallowed, and later drags are swallowed
	 * until it fires. Drags shorter than the click timer never reach the handler and turn into a
	 * click on release.
	 */
	public void filterDragged(MouseEvent e, int t) {

		switch (dragState) {
		case IDLE:
			clickTimer.setRepeats(false);
			clickTimer.restart();
			dragState = DragState.PAUSED;
			return;
		case PAUSED:
			return;
		case DELIVERING:
			deliver(e, t);

		}
	}

	/**
	 * Static, so setNSA on any instance replaces the interceptor for all containers. Null disables
	 * interception.
	 */
	static Interceptor nsa = null;

	public void setNSA(Interceptor s) {
		nsa = s;
	}

	/**
	 * 
	 * @param which name of button on preferences menu
	 * @return true if it is pressed
	 */
	public boolean checkButtonActionP(String which) {

		// "right" maps to button 3. "doubleLeft" maps to button 1 with a click count of exactly 2.
		// "left" and unknown names map to button 1, and unknown names also raise a warning.
		if (which.equals("right")) {
			return btn3P();
		} else if (which.equals("doubleLeft")) {
			if (btn1P() && event.getClickCount() == 2)
				return true;
			return false;
		} else {
			if (!which.equals("left")) {
				WarningFrame.addWarn("MouseEventHandler: illegal button:", which);
			}
		}
		return btn1P();
	}

	/**
	 * return true if THE_ACTION_BUTTON is pressed in this event
	 * 
	 * @return
	 */
	public boolean actionBtnP() {
		return checkButtonActionP(GBL.thePreferencesMenu.getActionButton());
	}

	/**
	 * return true if the pan button is pressed in this event
	 * 
	 * @return
	 */
	public boolean panBtnP() {
		return checkButtonActionP(GBL.thePreferencesMenu.getPanButton());
	}

	/**
	 * tell if the panning button is unique
	 * 
	 * @return true is the pan button is not the left button
	 */
	public boolean panButtonIsUniqueP() {
		// Pan and action can share the left button, and this tells callers whether they do.
		return !GBL.thePreferencesMenu.getPanButton().equals("left");
	}

	/**
	 * return the mouse modifiers
	 * 
	 * @return
	 */
	public int getModifiersEx() {
		return modifiersEx;
	}

	/**
	 * to get the underlying event
	 * 
	 * @return
	 */
	public MouseEvent getEvent() {
		return event;
	}

	public static interface Interceptor {
		/** return true if ready, and handled */
		public boolean intercept(MouseEventContainer meh);
	}

}
