/*
 * Runs an interactive schematic editor dialog: a 50-pixel element menu column on the left, a
 * canvas to its right, and a full-size floater level laid over both. Mouse input from the canvas
 * and element menu reaches mouseEventHandler, and key input reaches interceptKeyEvent through a
 * global key dispatcher that only acts while this dialog focuses itself. Whatever sits on the
 * floater level sets the mode: a wiring sprite, a list of SComponents being dragged, a menu
 * element being placed, or a Shepard resizing a text block. After each handled event, toN tells
 * the listener when the netlist text changes, and registerChange stores an XML-like snapshot for
 * undo and redo. The copy/paste stack is static, so all Schematic instances share it.
 */
package schematics;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import components.ComponentBase;

import fonts.FontChangeListener;
import fonts.FontUtils;

import interfaces.FOfB;
import interfaces.Holder;

import interp.Dictionary;
import interp.InputStream;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;

import parameters.WeakActionListener;

import utilities.KeyEventHolder;
import utilities.MouseEventContainer;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.Strokes;
import utilities.WarningFrame;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;

/**
 * Listens to its own resize and focus events and to font changes; mouse and key handling is routed
 * through the methods below rather than Swing listeners on the canvas.
 */
public class Schematic extends SatelliteDialog implements ComponentListener, WeakMouseEventHandler, FocusListener, FontChangeListener {
	Holder holder;
	public static String FLOATPREFIX = "_float";
	Canvas					canvas;
	SElementMenu			elementMenu;
	Schematic 				schematic;
	/**
	 * Screen point where a press landed on nothing; while it is non-null the floater level
	 * computes a rubber-band box, and release turns that box into a group selection.
	 */
	XY						unSnappedSelectLOS = null;
	
	/**
	 * Overlay that only paints when it holds no children. Then it either sizes canvas.box from the
	 * press point to the mouse or draws a crosshair. Example: start (10,40) and mouse (30,20) give
	 * a box at (10,20) with width 20 and height 40.
	 */
	class FloaterLevel extends Visual {
		int size = 8;
		public FloaterLevel(String name) {
			setName(name);
		}
		public void visualResized() {}
		public void itemSpecificPaint() {
			Object o = Schematic.this.getFocusOwner();
			boolean schematicIsFocusOwner = (o == schematic);
			if (getComponents().length == 0) {
				if (isShowing() && schematicIsFocusOwner) {
					XY at = mouseLOS.minus(this.getLocationOnScreen());
					if (unSnappedSelectLOS != null){
						XY start = unSnappedSelectLOS.minus(this.getLocationOnScreen());
						int x = Math.min(at.x,start.x);
						int y = Math.min(at.y,start.y);
						int w = Math.abs(at.x-start.x);
						int h = Math.abs(at.y-start.y);
						canvas.box = new Rectangle(x,y,w,h);
					} else {
						g2.setStroke(Strokes.basic(1));
						g2.drawLine(at.x-size, at.y, at.x+size, at.y);
						g2.drawLine(at.x, at.y-size, at.x, at.y+size);
						// The circle appears only while the wiring sprite still holds a
						// ComponentPin as its last pin.
						if (wiringSprite.getLastPin() instanceof ComponentPin) {
							g2.drawOval(at.x-size, at.y-size, 2*size , 2*size);
						}
					}
				}
			}
		}
	}
	FloaterLevel floaterLevel = new FloaterLevel("floaterLevel");
	WiringSprite wiringSprite = new WiringSprite("wiringSprite");

	/**
	 * Wraps a Movable so it can sit on the floater level as the floater; moves are forwarded to
	 * the wrapped object, and releasing the mouse ends the mode through clearMode.
	 */
	class Shepard extends Visual implements Movable {
		Movable sheep = null;
		public void visualResized() {}
		public void moveToLOS(XY xy) {
			if (sheep!=null) sheep.moveToLOS(xy);
		}
		public Shepard(Movable sh) {
			sheep = sh;
		}
		public String toString() {
			return "Shepard for(" + sheep + ")";
		}
	}
	
	/**
	 * Snap radius in pixels: the preference's absolute value, never below 5. A preference of -3
	 * gives 5; -12 gives 12.
	 */
	public int reach() {
		double reach = PreferencesMenu.getMouseReach();
		return (int)Math.max(5, Math.abs(reach));
	}
	
	String dialogTitle = "<unnamed>";
	WeakActionListener dialogListener;
    /**
     * Replaced by the constructor argument, which is then handed to the canvas, the element menu
     * and text blocks.
     */
    FOfB setErrorIndication = b -> {};
    SMenuBar theMenuBar;
	public Schematic(Holder h, FOfB sei, JFrame parent, WeakActionListener listener) {
		super(parent, "<unnamed>");
		// This sets a JVM-wide system property, so it affects drag detection outside this dialog
		// too.
		System.setProperty("awt.dnd.drag.threshold", "5");
		holder = h;
		setErrorIndication = sei;
		setVisible(false);
		dialogListener = listener;
		schematic = this;
		theMenuBar = new SMenuBar(this);
		setJMenuBar(theMenuBar);
		// With no layout manager, children keep the sizes and places set here and in
		// componentResized.
		setLayout(null);		
	/*
	 * wiring sprite size specification
	 */
		wiringSprite.setSize(15, 15);
		floaterLevel.setLocation(0.0,0.0);
		// Added before the canvas and menu, so in Swing's z-order the floater level is drawn on
		// top of them.
		add(floaterLevel);
		canvas = new Canvas(this, sei, true, dialogListener);
		add(canvas);
		// Shifted right by 50 pixels to leave room for the element menu column.
		canvas.setLocation(50.0,0.0);
		canvas.ensureBasics();
		elementMenu = new SElementMenu(this, theMenuBar.worksetMenu, sei);
		add(elementMenu);
		elementMenu.setLocation(0.0,0.0);
		elementMenu.setSize(50, getHeight()-1);
		addComponentListener(this);
		addFocusListener(this);
		// Connects canvas and element menu mouse input to this object's mouseEventHandler; the
		// created objects are not kept here.
		new MouseEventContainer(canvas, this);
		new MouseEventContainer(elementMenu, this);
		KeyboardFocusManager kbm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// A dispatcher on the current focus manager sees key events for the whole application.
		// interceptKeyEvent ignores anything that is not a press while this dialog owns focus, and
		// a true result consumes the event.
		kbm.addKeyEventDispatcher (new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				return interceptKeyEvent(new KeyEventHolder(e, e.getID()));
			}
		});
		elementMenu.setLocation(0.0,0.0);
		elementMenu.setSize(50, getHeight()-1);
		GBL.paintThis(this);
		requestFocusInWindow();
		setDefaultSizeAndLocation(GBL.theFrame);
		FontUtils.addFontChangeListener(this, null);
		// Applies the current dialog font at once, so the first display matches later font
		// changes.
		fontChanged(PreferencesMenu.getDialogFont(), null);
	}
	
	public void fontChanged(Font f, Object arg) {
		theMenuBar.setFont(f);
		FontUtils.refont(f, theMenuBar);
		theMenuBar.validate();
		FontUtils.refont(f, schematic);
	}
	
	/**
	 * Returns null when nothing floats. If the first child is not a plain SComponent, or is a menu
	 * element, that one object is returned alone. Otherwise a list of the SComponent children is
	 * returned, skipping any other kind.
	 */
	Object getFloater() {
		Component[] comps = floaterLevel.getComponents();
		if (comps.length == 0) return null;
		if (! ((comps[0] instanceof SComponent) && !(comps[0] instanceof SElementMenu.MenuElement))) {
			if (comps.length > 1) System.out.println("BAD FLOAT LEVEL CONTENTS: more than 1 nonSComponent");
			return comps[0];
		}
		SComponentList rval = new SComponentList();
		for (Component comp : comps) if (! (comp instanceof SComponent)) {
			System.out.println("Mixed contents for floating level");
		} else {
			rval.add((SComponent)comp);
		}
		return rval;
	}
	
	public static int[] menuTypes = new int[]{1, 2, 3, 4, 5, 8};
	MouseEventContainer lastMouseEvent = null;
	XY mouseLOS = new XY(0,0);
	XY mouseDelta = new XY(0,0);
	XY getMouseLocationIn(JComponent comp) {
		if (lastMouseEvent == null) return new XY(0,0);
		return lastMouseEvent.getLocationInThis(comp);
	}
	boolean leftDown = false;
	boolean rightDown = false;
	boolean 	clicked = false;
	/**
	 * Records the screen position and the movement since the last event before dispatching. The
	 * wheel goes straight to the canvas. Clicks are tested before moves, and presses before drags
	 * and releases, so each event takes exactly one branch. Every non-wheel event then refreshes
	 * the netlist and may record undo state. Always returns false.
	 */
	public boolean mouseEventHandler(MouseEventContainer e) {
		lastMouseEvent = e;
		XY los = lastMouseEvent.getLocationInThis();
		mouseDelta = los.minus(mouseLOS);
		mouseLOS = los;
		if (e.wheelP()) { 
			Log.p("Schematic Wheel",e);
			canvas.processWheel(e);
			return false;
		}
		if (e.btn1P() || e.btn2P() || e.btn3P()) {
			requestFocusInWindow();
		}
		// These flags are true only on the press event itself and are cleared by every later
		// event.
		leftDown = (e.btn1P() && e.pressedP());
		rightDown = (e.btn3P() && e.pressedP());
		if ((clicked = e.clickedP())) {
			Log.p("Schematic Mouse Clicked", lastMouseEvent);
			processClicked (e.getButton());
		}
		else if (e.movedP()) {
			mouseMoved();
		}
		else if (leftDown || rightDown) {
			mouseSelected();
		}
		else if (e.draggedP()) {
			mouseDragged (e.getButton());
		}
		else if (e.releasedP()) {
			mouseRelease(e.getButton());
		}
		toN();
		registerChange(false);
		e.consume();
		return false;
	}
	/**
	 * Snaps to whichever is nearer: the closest component or the first pin in reach. With no pin
	 * in reach, toPin stays at Double.MAX_VALUE, so the component branch is taken.
	 */
	void snapToClosestThing() {
		VisualList comps = canvas.findComponents();
		double toComponent = comps.closest(mouseLOS);
		XY xyInCanvas = lastMouseEvent.getLocationInThis(canvas);
		ArrayList<PinOf> orderedPins = canvas.getOrderedPins(xyInCanvas, false, false, reach());
		double toPin = Double.MAX_VALUE;
		Visual pinOf = null;
		if (orderedPins.size() > 0) {pinOf = orderedPins.get(0).pinOf(); 
			toPin = mouseLOS.distance(pinOf.getCenterLOS());
		}
		if (toPin < toComponent) {
			snapToConnectionPoint();
		} else {
			snapToComponent();
		}
	}
	void mouseDragged(int button) {
		Log.p("Schematic Mouse Dragged", lastMouseEvent);
		mouseMoved();
	}
	/**
	 * Ends wiring: clears the last pin and takes the sprite off the floater level, so amWiring
	 * turns false.
	 */
	void stopWiring() {
		wiringSprite.setLastPin(null);
		floaterLevel.remove(wiringSprite);
		GBL.paintThis(canvas);		
	}
	/**
	 * Requires snappedToThisVisual to be a ComponentPin, or the cast fails. clearMode first
	 * empties the floater level, then the sprite is re-added at the mouse and carries that pin's
	 * signal name.
	 */
	void startWiring() {
		clearMode();
		wiringSprite.setLastPin((ComponentPin)snappedToThisVisual);
		ComponentPin lastPin = (ComponentPin)snappedToThisVisual;
		wiringSprite.setLastPin(lastPin);
		wiringSprite.wiringName = lastPin.signal;
		floaterLevel.add(wiringSprite);
		wiringSprite.setCenterLOS(mouseLOS);
		Log.p("Schematic wiring net ", wiringSprite.wiringName);
		GBL.paintThis(canvas);
	}
	/**
	 * Detaches the pin nearest the mouse from its net and starts a new wire from it; does nothing
	 * if no pin is within reach.
	 */
	void wiringDetach() {
		if (!snapToConnectionPoint()) 	return;
		canvas.detachPin(snappedToThisPin.pinOf());
		startWiring();
	}
	/**
	 * Clicking away from any pin stops wiring. Clicking a pin whose signal equals the last pin's
	 * finishes the wire. Any other pin is tied into the current net and becomes the new starting
	 * pin.
	 */
	void wiringAttach() {		
		if (!snapToConnectionPoint()) {
			stopWiring();
			return;
		}
		ComponentPin nextPin = (ComponentPin)snappedToThisVisual;
		if (wiringSprite.lastPinSignal().equals(nextPin.signal)) {
			stopWiring();
			Log.p("Schematic end wiring");
			return;
		}
		if (wiringSprite.getLastPin() != null) {
			canvas.tieNets(wiringSprite.getLastPin(), nextPin);
			Log.p("Schematic connect net to pin", wiringSprite.wiringName, nextPin);
			wiringSprite.setLastPin(nextPin);
		}
		startWiring();
	}
	
	Visual	snappedToThisVisual = null;
	PinOf	snappedToThisPin = null;
	
	VisualSelector justSComponents = new VisualSelector() {
		public boolean select(Object a) {
			return (a instanceof SComponent);
		}
	};
	boolean amWiring() {
		Object fltr = getFloater();
		boolean rval = (fltr != null && fltr instanceof WiringSprite);
		return rval;
	}
	
	/**
	 * Tries a nearby component first, then falls back to the first highlighted canvas item.
	 */
	boolean snapToComponentOrGroup() {
		if (snapToComponent()) return true;
		SComponentList lst = findHighlightedItems();
		if (!lst.isEmpty()) {
			snappedToThisVisual = lst.get(0);
			return true;
		}
		return false;
	}
	
	boolean snapToComponent() {
		if (snapIfCloseIn(canvas.findComponents())) return true;
		return false;
	}
		
	/**
	 * The reach test uses the list's minimum distance, so when it passes, the first showing visual
	 * in list order is taken. mouseLOS then jumps to that visual's center, and a Movable is moved
	 * there.
	 */
	boolean snapIfCloseIn(VisualList things) {
		snappedToThisVisual = null;
		double distance = things.closest(mouseLOS);
		for (Visual v : things) if (v.isShowing() && distance < reach()) {
			mouseLOS = v.getCenterLOS();
			snappedToThisVisual = v;
			if (v instanceof Movable) { 
				((Movable)v).moveToLOS(mouseLOS);
			}
			return true;
		}
		return false;
	}
	
 	/**
 	 * Bounds are inclusive. On a 400x300 canvas, x=400 passes and x=401 fails.
 	 */
 	boolean losOK(XY los) {
 		XY tmpLOS = los.minus(canvas.getLocationOnScreen());
 		if (tmpLOS.x < 0) return false;
 		if (canvas.getWidth() < tmpLOS.x) return false;
 		if (tmpLOS.y < 0) return false;
 		if (canvas.getHeight() < tmpLOS.y) return false;
 		return true;
 	}
 	
	/**
	 * While wiring, the sprite follows the snapped pin or else the raw mouse. Otherwise floating
	 * SComponents follow the mouse minus their grab offset, so the grabbed point stays under the
	 * cursor, and moves that would leave the canvas are skipped. Snapping runs only when nothing
	 * floats.
	 */
	void mouseMoved() {
		if (amWiring()) {
			WiringSprite fltr = (WiringSprite) getFloater();
			if (snapToConnectionPoint()) {
				XY to = snappedToThisPin.pinOf().getLocationOnScreen();
				XY at = wiringSprite.getLastPin().getCenterLOS();
				// The sprite moves to the snapped pin's screen location unless that equals the
				// last pin's center.
				if (!at.equals(to)) {
					fltr.setCenterLOS(to);
				}
			} else {
					fltr.setCenterLOS(mouseLOS);
			}
			GBL.paintThis(floaterLevel);
			GBL.paintThis(this);
			return;
		}
		for (Component comp : floaterLevel.getComponents()) {
			if (comp instanceof SComponent) {
				SComponent scomp = (SComponent)comp;
				XY newLOS = mouseLOS.minus(scomp.offsetWhenSelected);
				if (losOK(newLOS)) {
					scomp.setCenterLOS(newLOS);
				}
			} else if (comp instanceof Movable) {
				if (losOK(mouseLOS)) ((Movable)comp).moveToLOS(mouseLOS);
			}
		}
		Object fltr = getFloater();
		if (fltr == null) {
			snapToClosestThing();
		}
		GBL.paintThis(floaterLevel);
		GBL.paintThis(this);
	}
	/**
	 * A released list or menu element is dropped, a Shepard ends its resize, and a pending rubber
	 * band becomes a group selection.
	 */
	void mouseRelease(int button) {
		Log.p("Schematic Mouse Released", lastMouseEvent);
		Object fltr = getFloater();
		if (fltr instanceof SComponentList) {
			mouseDrop();
			return;
		}
		if (fltr instanceof SElementMenu.MenuElement) {
			mouseDrop();
			return;
		}
		if (fltr instanceof Shepard) {
			clearMode();
			return;
		}
		if (unSnappedSelectLOS != null) {
			boxCreateGroup();
			unSnappedSelectLOS = null;
			GBL.paintThis(this);
		} 
	}
	/**
	 * A menu element becomes a real component only if dropped inside the canvas. A component list
	 * first has its float net names changed back to canvas names. A deletable component released
	 * over the element menu's discard area is left off the canvas.
	 */
	void mouseDrop() {
		Object fltr = getFloater();
		if (fltr instanceof SElementMenu.MenuElement) {
			replicateFloater();
			clearMode();
		} else if (fltr instanceof SComponentList) {
			SComponentList lst = (SComponentList)fltr;
			unLocalizeFloatWiring((SComponentList)fltr);
			for (SComponent scomp : lst) {
				XY fltrLOS = scomp.getCenterLOS();
				floaterLevel.remove(scomp);
				if (!scomp.deletable()) {
					canvas.add(scomp);
					scomp.setCenterLOS(fltrLOS);
				} else if (elementMenu.intoGC(mouseLOS)) {
					// dropped onto the element menu's discard area: not put back on the canvas
				} else {
					canvas.add(scomp);
					scomp.setCenterLOS(fltrLOS);
				}
			}
			clearMode();
			GBL.paintThis(canvas);
		}
		unSnappedSelectLOS = null;
		GBL.paintThis(floaterLevel);
	}
	
	/**
	 * Each distinct float name maps to one new canvas net name, so pins that shared a float net
	 * stay connected. Example: two pins on "_float3" both get the same name from
	 * findUniqueNetName.
	 */
	void unLocalizeFloatWiring(SComponentList comps) {
		HashMap<String,String> map = new HashMap<String,String>(); 
		for (Component comp : comps) if (comp instanceof SComponent) {
			SComponent scomp = (SComponent)comp;
			for (int ix=0; ix<scomp.pins.length; ix++) {
				if (scomp.pins[ix].signal.startsWith(FLOATPREFIX)) {
					String mapped = map.get(scomp.pins[ix].signal);
					if (mapped == null) {
						mapped = canvas.findUniqueNetName(scomp.pins[ix]);
						map.put(scomp.pins[ix].signal, mapped);
					}
					scomp.pins[ix].signal = mapped;
				}
			}
		}
	}
	
	/**
	 * The box is in floater-level coordinates and comes from FloaterLevel's painting. Holding ctrl
	 * keeps earlier highlights outside the box. The box is reset to empty at the end.
	 */
	void boxCreateGroup() {
		SComponentList scomps = canvas.findSComponents();
		for (SComponent scomp : scomps) {
			XY loc = scomp.getCenterLOS().minus(floaterLevel.getLocationOnScreen());
			boolean within = canvas.box.contains(loc);
			if (within) {
				scomp.setHighlighted(true);
			} else {
				if (!lastMouseEvent.ctrlP()) {
					scomp.setHighlighted(false);
				}
			}
		}
		canvas.box = new Rectangle(0,0,0,0);
	}
	
	/**
	 * Stamps the floater onto the canvas but leaves a floater in place, so repeated 'v' presses
	 * place more copies. It always records an undo snapshot.
	 */
	void replicateFloater() {
		Object fltr = getFloater();
		if (fltr instanceof SElementMenu.MenuElement) {
			SElementMenu.MenuElement me = (SElementMenu.MenuElement)fltr;
			if (mouseLOS.isInside(canvas)) {
				SComponent newSComp = SElementMenu.instantiate(this, me.type);
				canvas.add(newSComp);
				newSComp.setCenterLOS(mouseLOS);
				GBL.paintThis(canvas);
			}
		} else if (fltr instanceof SComponentList) {
			replicateSComponentList((SComponentList)fltr);
			GBL.paintThis(canvas);
		}
		registerChange(true);
	}	
	
	/**
	 * Places the floating components themselves, then floats fresh clones of them for the next
	 * stamp.
	 */
	void replicateSComponentList(SComponentList lst) {
		unLocalizeFloatWiring(lst);
		for (SComponent scomp : lst) {
			XY tmpXY = scomp.getCenterLOS();
			floaterLevel.remove(scomp);
			canvas.add(scomp);
			scomp.setCenterLOS(tmpXY);
		}
		floatCopyOf(lst);
		GBL.paintThis(canvas);
	}
	/**
	 * clearMode empties the floater level first. Each clone is put at the mouse minus the
	 * original's grab offset. For type 8, the value text is copied again from the original's value
	 * property.
	 */
	void floatCopyOf(SComponentList lst) {
		clearMode();
		for (SComponent scomp : lst) {
			SComponent newSComp = clone(scomp);
			floaterLevel.add(newSComp);
			newSComp.setCenterLOS(mouseLOS.minus(scomp.offsetWhenSelected));
			newSComp.selected(mouseLOS);
			if (scomp.type == 8) {
				newSComp.valueProperty.setText(scomp.valueProperty.getText());
			}
		}
		localizeFloatWiring();
		GBL.paintThis(canvas);
		GBL.paintThis(floaterLevel);
	}
	
	/**
	 * Renames every floating pin signal to _float1, _float2, … with one new name per distinct old
	 * name. The counter restarts at 1 on each call. Example: signals "a","b","a" become _float1,
	 * _float2, _float1. This keeps links among the copies but detaches them from canvas nets.
	 */
	void localizeFloatWiring() {
		int schematicFloatUnique = 0;
		HashMap<String, String> map = new HashMap<String,String>();
		for (Component comp : floaterLevel.getComponents()) if (comp instanceof SComponent) {
			SComponent scomp = (SComponent)comp;
			for (int ix=0; ix<scomp.pins.length; ix++) {
				String mapped = map.get(scomp.pins[ix].signal);
				if (mapped == null) {
					mapped = FLOATPREFIX + (++schematicFloatUnique);
					map.put(scomp.pins[ix].signal, mapped);
				}
				scomp.pins[ix].signal = mapped;
			}
		}
	}
	
	/**
	 * Rotates every floating component if a list floats; otherwise it rotates the component
	 * nearest the mouse, if any.
	 */
	void rotateComponent() {
		if (getFloater() instanceof SComponentList) {
			SComponentList scomps = (SComponentList)getFloater();
			for (SComponent scomp : scomps) {
				scomp.advanceRotation();
			}
			GBL.paintThis(canvas);
			return;
		}
		snapToComponent();
		if (snappedToThisVisual instanceof SComponent) {
			((SComponent)snappedToThisVisual).advanceRotation();
		}
		GBL.paintThis(canvas);
	}
	
	boolean canDeleteSnapped() {
		if (!(snappedToThisVisual instanceof SComponent)) return false;
		return ((SComponent)snappedToThisVisual).deletable();
	}
	
	/**
	 * Shared by all instances. The newest copy is at index 0, and at most 10 are kept. pasteIndex
	 * is reset by copy and by every press handled in mouseSelected.
	 */
	static ArrayList<SComponentList> stack = new ArrayList<SComponentList>();
	static int pasteIndex = 0;
	/**
	 * A snapped highlighted item means the whole highlighted group; otherwise just the snapped
	 * SComponent, or an empty list.
	 */
	SComponentList getItemsToProcess() {
		if (snappedToGroup()) {
			return findHighlightedItems();
		}
		SComponentList lst = new SComponentList();
		if (snappedToThisVisual instanceof SComponent) {
			lst.add((SComponent)snappedToThisVisual);
		}
		return lst;
	}
	/**
	 * Only deletable items are copied. The stack gets the first clones, and floatCopyOf clones
	 * them again before renaming nets. So the stacked copies keep their original signal names.
	 */
	void copyComponent() {
		snapToComponentOrGroup();
		SComponentList lst = getItemsToProcess();
		lst = lst.select(c -> ((SComponent)c).deletable());
		if (lst.isEmpty()) return;
		SComponentList cpy = new SComponentList();
		for (SComponent itm : lst) {
			SComponent tmp = clone(itm);
			cpy.add(tmp);
		}
		floatCopyOf(cpy);
		stack.add(0, cpy);
		while (stack.size() > 10) {
			stack.remove(stack.size()-1);
		}
		pasteIndex = 0;
	}
	/**
	 * Builds a new instance of the same type and copies grab positions, value text, rotation and
	 * each pin signal by index. This relies on the same type giving the same pin count.
	 */
	SComponent clone(SComponent itm) {
		SComponent tmp = SElementMenu.instantiate(this, itm.type);
		tmp.losWhenSelected = itm.losWhenSelected;
		tmp.offsetWhenSelected = itm.offsetWhenSelected;
		tmp.setValuePropertyText(itm.getValuePropertyText());
		tmp.setRotation(itm.getRotation());
		for (int ix=0; ix<itm.pins.length; ix++) {
			String nm = itm.pins[ix].signal;
			tmp.pins[ix].signal = nm;
		}
		return tmp;
	}
	/**
	 * Copying floats a copy; removeAll discards it, so a cut leaves nothing floating, and the
	 * deletable originals are then removed.
	 */
	void cutComponent() {
		copyComponent();
		floaterLevel.removeAll();
		snapToComponentOrGroup();
		SComponentList lst = getItemsToProcess();
		lst = lst.select(c -> ((SComponent)c).deletable());
		for (SComponent scomp : lst) {
			canvas.removeDeletable(scomp);
		}
	}
	/**
	 * With an empty stack, the clamp gives -1 and nothing is pasted. Each paste moves one entry
	 * older. Once past the end, the index is clamped back, so further pastes repeat the oldest
	 * entry. Example: size 3 and index 5 clamp to 2.
	 */
	void pasteComponent() {
		clearMode();
		if (pasteIndex > stack.size()-1) {
			pasteIndex = stack.size()-1;
		}
		if (pasteIndex < 0) return;
		SComponentList scomps = stack.get(pasteIndex);
		floatCopyOf(scomps);
		pasteIndex++;
		GBL.paintThis(floaterLevel);
	}
	/**
	 * With nothing to delete under the mouse, it behaves like a press instead.
	 */
	void deleteComponent() {
		snapToComponent();
		SComponentList items = getItemsToProcess();
		if (items.size() != 0) {
			for (SComponent item : items) {
				canvas.removeDeletable(item);
			}
		} else {
			mouseSelected();
		}
		GBL.paintThis(canvas);
		clearMode();
	}
	/**
	 * Takes the first pin in the canvas's order, skipping the wire's current last pin and the
	 * sprite's dummy pin. On success, mouseLOS jumps to that pin's center.
	 */
	boolean snapToConnectionPoint() {
		snappedToThisPin = null;
		XY xyInCanvas = lastMouseEvent.getLocationInThis(canvas);
		ArrayList<PinOf> orderedPins = canvas.getOrderedPins(xyInCanvas, wiringSprite.amWiringNEC(), wiringSprite.amWiringNormal(), reach());
		for (PinOf scan : orderedPins) {
			if (scan == wiringSprite.getLastPin()) continue;
			if (scan.pinOf() == wiringSprite.dummyPin) continue;
			snappedToThisPin = scan;
			snappedToThisVisual = scan.pinOf();
			mouseLOS = snappedToThisVisual.getCenterLOS();
			return true;
		}
		return false;
	}
	/**
	 * Ignored while wiring. With ctrl held, the items are removed from the canvas through
	 * removeDeletable instead of being floated. Otherwise each item moves to the floater level at
	 * its selection position.
	 */
	void initiateDrag() {
		if (amWiring()) {
			return;
		}
		clearMode();
		ArrayList<SComponent> selected = getItemsToProcess();
		for (SComponent tmp : selected) {
			tmp.selected(mouseLOS);
			if (lastMouseEvent.ctrlP()) {
				canvas.removeDeletable(tmp);
			} else {
				canvas.remove(tmp);
				floaterLevel.add(tmp);
				tmp.setCenterLOS(tmp.losWhenSelected);
			}
		}
	}
	/**
	 * A double-click cancels everything. A right-click opens the component's plot selection popup,
	 * or detaches a pin. A left-click on a pin continues or starts a wire.
	 */
	void processClicked(int button) {		
		if (lastMouseEvent.getClickCount() == 2) {
			wiringSprite.setLastPin(null);
			clearMode();
			return;
		}
		if (button == 3) {
			clearMode();
			if (snapToComponent()) {
				SComponent scomp = (SComponent)snappedToThisVisual;
				PlotSelection psm = canvas.choosePlotSelectionRep(scomp).plotSelection;
				psm.popup(scomp);
				return;
			}
			wiringDetach();
			return;
		}
		if (amWiring() && snapToConnectionPoint()) {
			wiringAttach();
			return;
		}
		if (snapToConnectionPoint()) {
			startWiring();
			return;
		}
		Object fltr = getFloater();
		if (fltr instanceof SComponentList) {
			S.p("clicked with nonempty floater");
		}
	}

	/**
	 * The order matters. While wiring, only a right press acts, and it cancels. Next come element
	 * menu entries, copied onto the floater on a left press. Then text block resize handles, then
	 * dragging of selected items. Failing all of those, a press on empty space starts a rubber
	 * band.
	 */
	void mouseSelected() {
		if (amWiring()) {
			if (rightDown) clearMode();
			return;
		}
		pasteIndex = 0;
		if (snapIfCloseIn(elementMenu.findComponents())) {
			if (snappedToThisVisual instanceof SElementMenu.MenuElement){
				clearMode();
				if (leftDown) {
					SElementMenu.MenuElement me = (SElementMenu.MenuElement)snappedToThisVisual;
					SElementMenu.MenuElement newME = me.copy();
					floaterLevel.add(newME);
					newME.setCenterLOS(mouseLOS);
					newME.selected(mouseLOS);
				}
				return;
			}
		}
		snapToComponent();
		if (snappedToThisVisual instanceof STextBlock.LocationSprite) {
			if (leftDown) {
				clearMode();
				initiateTextBoxResize();
			}
			return;			
		}
		SComponentList lst = getItemsToProcess();
		if (leftDown && lst.size() != 0) {
			initiateDrag();
			return;
		}

		snapToConnectionPoint();
		if (snappedToThisVisual == null) {
			unSnappedSelectLOS = mouseLOS;
		}
		Object fltr = getFloater();
		if (fltr instanceof Movable){
			((Movable)fltr).moveToLOS(mouseLOS);			
		}
	}
	void initiateTextBoxResize() {
		STextBlock.LocationSprite sprite = (STextBlock.LocationSprite)snappedToThisVisual;
		Shepard shepard = new Shepard(sprite);
		floaterLevel.add(shepard);
		shepard.setCenterLOS(mouseLOS);
	}
	/**
	 * True when the snapped visual is one of the highlighted canvas items.
	 */
	boolean snappedToGroup() {
		SComponentList rval = findHighlightedItems();
		rval = rval.select(comp -> ((SComponent)comp).getHighlighted());
		for (SComponent c : rval) {
			if (snappedToThisVisual == c) return true;
		}
		return false;
	}
	/**
	 * Besides finding them, this marks every highlighted item as selected at the current mouse
	 * point.
	 */
	SComponentList findHighlightedItems() {
		SComponentList rval = new SComponentList();
		rval = canvas.findSComponents();
		rval = rval.select(comp -> ((SComponent)comp).getHighlighted());
		for (SComponent scomp : rval) {
			scomp.selected(mouseLOS);
		}
		return rval;
	}
	SComponentList getGroupItems() {
		SComponentList rval = canvas.findSComponents();
		rval = rval.select(comp -> ((SComponent)comp).getHighlighted());
		return rval;
	}
	boolean amFocusOwner() {
		Component focusOwner = this.getFocusOwner();
		if (focusOwner == null) return  false;
		if (focusOwner != schematic) return false;
		return true;
	}
	/**
	 * Drops every floater, the rubber band, the wire's last pin and the canvas errors.
	 */
	void clearMode() {
		canvas.clearErrors();
		unSnappedSelectLOS = null;
		floaterLevel.removeAll();
		wiringSprite.setLastPin(null);
		GBL.paintThis(this);
	}
	
	/**
	 * Only presses count, and only while this dialog is its own focus owner. Undo and redo skip
	 * registerChange, so restoring a snapshot does not push a new one. Escape or space drops any
	 * floater first. Unhandled keys return false and are passed on.
	 */
	public boolean interceptKeyEvent(KeyEventHolder keh) {
		if (!keh.pressedP()) return false;
		if (!amFocusOwner()) return false;
		boolean wasUnOrReDo = false;
		if (keh.isAlt('y')) {
			clearMode();
			redo();
			GBL.paintThis(this);
			wasUnOrReDo  = true;
		} else if (keh.isAlt('z')) {
			clearMode();
			undo();
			GBL.paintThis(this);
			wasUnOrReDo  = true;
		}
		else if (keh.isChar('r') || keh.isAlt('r')) 	rotateComponent();
		else if (keh.isAlt('d'))		    { 
			if (wiringSprite.amWiring()) {
				splitNet();
			} else {
				deleteComponent(); 
			}
		}
		else if (keh.isAlt('c'))		    copyComponent();
		else if (keh.isAlt('x'))		    cutComponent();
		else if (keh.isAlt('v'))		    pasteComponent();
		else if (keh.isChar('v')) {
			if (getFloater() != null)		    replicateFloater();
		}
		else if (keh.isKeyCode(KeyEvent.VK_DOWN))   canvas.processArrow(lastMouseEvent, keh);
		else if (keh.isKeyCode(KeyEvent.VK_UP))	    canvas.processArrow(lastMouseEvent, keh);
		else if (keh.isChar('d')) {
			if (wiringSprite.amWiring()) splitNet();
			clearMode();
			wiringDetach();
		}
		else if (keh.isChar('\033') || keh.isChar(' ')) 					{
			if (getFloater() != null) mouseDrop();
			clearMode();
			}
		else if (keh.isChar('s')) clearMode();
		else if (keh.isChar('w')) {
			clearMode();
			wiringAttach();
		}
		else return false;
		toN();
		if (!wasUnOrReDo) registerChange(false);
		return true;
	}
	void splitNet() {
		canvas.splitNet(wiringSprite.dummyPin);
		clearMode();
	}
	int changeCounter = 0;
	ArrayList<String> history = new ArrayList<String>();
	String knownState = null;
	int historyPointer = 0;
	/**
	 * Unless forced, it skips while something floats or the mouse just moved or dragged. Identical
	 * XML is not stored twice. A new state goes to index 0 and resets the undo pointer, and at
	 * most 50 states are kept.
	 */
	void registerChange(boolean force) {
		if (getFloater() != null && !force) return;
		if (lastMouseEvent.movedP() && !force) return;
		if (lastMouseEvent.draggedP() && !force) return;
		String xml =toXMLLike();
		if (xml.equals(knownState)) {
			GBL.paintThis(this);
			return;
		}
		knownState = xml;
		historyPointer = 0;
		history.add(0, knownState);
		while (history.size() > 50) history.remove(history.size()-1);
		GBL.paintThis(this);
	}
	/**
	 * Steps one entry older, stopping at the oldest. Example: with 3 entries, the pointer goes
	 * 0→1→2 and then stays at 2. Placements are mirrored after loading when the generator is on
	 * the left.
	 */
	void undo() {
		String state = null;
		if (history.isEmpty()) return;
		if (historyPointer < history.size()-1) historyPointer++;
		state = history.get(historyPointer);
		fromXMLLike(new XMLLike(state));
		if (canvas.generatorOnLeft) canvas.mirrorPlacements();
	}
	/**
	 * Steps one entry newer; at the newest entry it does nothing.
	 */
	void redo() {
		if (historyPointer == 0) return;
		historyPointer--;
		String state = history.get(historyPointer);
		fromXMLLike(new XMLLike(state));
		if (canvas.generatorOnLeft) canvas.mirrorPlacements();
	}
	/**
	 * Showing the dialog lays out its children for the current content size.
	 */
	public void setVisible(boolean sense) {
		super.setVisible(sense);
		if (sense) componentResized(null);
	}
	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	/**
	 * The canvas gets the content width minus the 50-pixel menu column; the floater level covers
	 * everything.
	 */
	public void componentResized(ComponentEvent e) {
		Dimension newSize = this.getContentPane().getSize();
		if (canvas != null) {
			canvas.setSize(newSize.width - 50, newSize.height);
		}
		if (elementMenu != null) {
			elementMenu.setSize(50, newSize.height);
		}
		floaterLevel.setSize(newSize);
		GBL.paintThis(this);
	}
	public void componentShown(ComponentEvent e) {}
	public void focusGained(FocusEvent e) {}
	/**
	 * Losing focus ends any wire in progress.
	 */
	public void focusLost(FocusEvent e) {
		stopWiring();
		GBL.paintThis(floaterLevel);
	}
	public void setText(String s) {
	}
	public String getText() {
		if (canvas == null) return "";
		return canvas.toN();
	}
	public void dumpContents() {
		System.out.println("==================     I am:" + this);
		for (Component comp : this.getContentPane().getComponents()) {
			System.out.println("\tcontains:" + comp);
			System.out.println("\t\tsize:" + comp.getSize());
			System.out.println("\t\tloc:" + comp.getLocation());
			System.out.println("\t\tshowing:" + comp.isShowing());
		}
	}
	/**
	 * When the generator is on the left, placements are mirrored before collecting text and
	 * mirrored again afterwards. The canvas is left as it was, and the text is taken from the
	 * mirrored layout.
	 */
	public String toXMLLike() {
		String rval = "";
		rval += theMenuBar.worksetMenu.toXMLLike();
		if (canvas.generatorOnLeft) canvas.mirrorPlacements();	
		for (Component comp : canvas.getComponents()) {
			if (comp instanceof SComponent) {
				String tmp = "" + (SComponent)comp;
				rval += tmp + "\n";
			}
			if (comp instanceof STextBlock) {
				rval += comp + "\n";
			}
		}
		String rslt = XMLLike.encapsulate("Schematic", rval);
		if (canvas.generatorOnLeft) canvas.mirrorPlacements();
		return rslt;
	}

	/**
	 * Returns false without changes unless a Schematic tag comes first. Otherwise it clears the
	 * canvas and reads entries until the end tag; unknown entries are discarded. It then restores
	 * the canvas basics and rebuilds the element menu.
	 */
	public boolean fromXMLLike(XMLLike xmlLike) {
		String kind = "Schematic";
		if (!xmlLike.takeTagIf(kind)) return false;
		canvas.clearCanvas();
		while (xmlLike.continueUntilEnd(kind)) {
			if (xmlLike.takeTagIf(Workset.WORKSETMENUSTRING)) {
				theMenuBar.worksetMenu.fromXMLLike(xmlLike);
				continue;
			}
			if (SComponent.fromXMLLike(this, xmlLike)) 			continue;
			if (STextBlock.fromXMLLike(setErrorIndication, canvas, xmlLike)) continue;
			xmlLike.discardEntity();
		}
		canvas.ensureBasics();
		toN();
		elementMenu.rebuild();
		return true;
	}
	/**
	 * Starts from the parent, so a Schematic passed in is not returned for itself.
	 */
	static Schematic getSchematicObject(Component comp) {
		for (comp = comp.getParent(); comp != null && !(comp instanceof Schematic); comp = comp.getParent()) ;
		if (comp == null) return null;
		return (Schematic)comp;
	}
	
	String lastNetlist = "";
	/**
	 * Sends "sourceChanged" only when nothing floats and the canvas's netlist differs from the
	 * last one sent. A null netlist is ignored and leaves the last value unchanged.
	 */
	void toN() {
		if (getFloater() != null) return;
		String netlist = canvas.toN();
		if (netlist == null) return;
		if (netlist.equals(lastNetlist)) return;
		dialogListener.weakActionPerformed(null, new ActionEvent(this, 0, "sourceChanged"));
		lastNetlist = netlist;
	}
	static S myS = new S();
	public void setTitle(String n) {
		dialogTitle = n;
		super.setTitle(n);
		this.setName(n);
		if (canvas != null) canvas.setName(n);
	}
	public Dictionary ioDictionary() {
		return canvas.theTextBlock.evsaZa.ioDictionary();
	}
	public void clearOutput() {
		canvas.theTextBlock.evsaZa.clearOutput();
	}
	public void clearErrors() {
		STextBlock tb = canvas.theTextBlock;
		if (tb != null) tb.evsaZa.clearErrors();
	}
	public ArrayList<InputStream> getInputStreams() {
		return canvas.getInputStreams();
	}
	public void println(String s) {
		WarningFrame.addWarn("Uncaught println:", s);
		S.e("UNCAUGHT println:" + s);
	}
	public void closeErrorFrame() {
		canvas.closeErrorFrame();
	}
	
	/**
	 * Combines the global reversed flag with the holding component's flag by exclusive or.
	 */
	public boolean isDisplayReversed() {
		boolean rval = GBL.displayReversed;
		ComponentBase cb = holder.findHoldingCB();
		if (cb != null && cb.isReversed()) rval = !rval;
		return rval;
	}
	/**
	 * True if any pin on the canvas is an NEC pin.
	 */
	public boolean usingNEC() {
		for (Visual v : canvas.findPins()) if (v instanceof SComponent.NECPin) return true;
		return false;
	}
}
