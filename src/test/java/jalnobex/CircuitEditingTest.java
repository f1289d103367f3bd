/*
 * Drives the main window's circuit strip with synthetic mouse and key events sent on the event
 * thread, then checks the strip's order, element types, parameters, colours and the held "floater"
 * element. Every test starts with fresh(), because the frame, strip and controller are shared
 * statics in GBL that each test changes. Small helpers send presses, releases and drags to the
 * centre of a component, open and click popup menus, and move a pointer that the window repaints
 * around. dropOver works without a real desktop drag: it opens the strip's gap by hand, finds the
 * drop listener under the point by reflection, and hands it a file path.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;
import components.SmithComponent;
import utilities.KeyEventHolder;
import utilities.MyDropTargetListener;

/**
 * Editing the circuit strip with the mouse and keys, as TheWindow and CircuitMenu join the
 * gestures: move, delete, rotate, flip, cut and paste, colour, rename, narrow, readouts, the
 * T-line's own menu item, dropped files and the two handles.
 */
class CircuitEditingTest {
	/**
	 * B1 marks a left-button gesture; B3 is the right button that opens an element's popup menu.
	 */
	static final int B1 = MouseEvent.BUTTON1_DOWN_MASK;
	static final int B3 = MouseEvent.BUTTON3_DOWN_MASK;

	/**
	 * JUnit gives each test its own empty directory for the files the drop test writes and saves.
	 */
	@TempDir
	File dir;

	/** A new circuit, once the window has stopped moving its parts. */
	static void fresh() throws Exception {
		// After the rebuild, the frame and strip bounds are read every 200 ms until two readings
		// in a row match, so later mouse coordinates are not taken mid-layout; after 50 tries
		// (about ten seconds) it returns anyway without failing.
		TestProgram.newCircuit();
		String was = "";
		for (int i = 0; i < 50; i++) {
			String now = TestProgram.onEdt(() -> GBL.theFrame.getBounds() + " " + GBL.theCircuitMenu.getBounds());
			if (now.equals(was))
				return;
			was = now;
			Thread.sleep(200);
			TestProgram.settle();
		}
	}

	/** Drops a new element of the type into the strip at index, as the palette's drag ends. */
	static ComponentBase insertAt(int type, int index) throws Exception {
		// specialize turns the generic SmithComponent into its element class, and the restore
		// index tells doInsert which strip slot to fill; it runs on the event thread because it
		// changes Swing components.
		ComponentBase cb = TestProgram.onEdt(() -> {
			ComponentBase c = SmithComponent.specialize(new SmithComponent(type));
			c.setRestoreIndex(index);
			GBL.theCircuitMenu.doInsert(c);
			return c;
		});
		TestProgram.settle();
		return cb;
	}

	/**
	 * Load first and Generator last, as the drop test's type list shows; a fresh circuit holds
	 * only those two.
	 */
	static List<ComponentBase> order() throws Exception {
		return TestProgram.onEdt(() -> GBL.theCircuitMenu.getDisplayOrder());
	}

	static List<String> names(List<ComponentBase> cbs) {
		// Labels stand in for elements so that a failed comparison prints readable names.
		return cbs.stream().map(ComponentBase::getSweeperLabel).toList();
	}

	static List<Integer> types() throws Exception {
		List<Integer> t = new ArrayList<>();
		for (ComponentBase cb : order())
			t.add(cb.getType());
		return t;
	}

	static Component picture(ComponentBase cb) {
		// The picture is the drawn symbol inside the element's panel, and it is what receives the
		// mouse gestures.
		return cb.getSmithComponent();
	}

	static void press(Component c, int modifiers) throws Exception {
		// Every press and release lands at the component's centre, with the given button and key
		// masks.
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, c, c.getWidth() / 2, c.getHeight() / 2, modifiers);
	}

	static void release(Component c, int modifiers) throws Exception {
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, c, c.getWidth() / 2, c.getHeight() / 2, modifiers);
	}

	/** The pointer moves to the middle of c, with the window painted as the screen shows it before and after. */
	static void move(Component c) throws Exception {
		// Painting the root pane at once, before and after the move, makes the layout changes the
		// move causes, such as the gap the strip opens, exist before the next coordinates are
		// read.
		shown();
		TestProgram.mouse(MouseEvent.MOUSE_MOVED, c, c.getWidth() / 2, c.getHeight() / 2, 0);
		shown();
	}

	static void shown() throws Exception {
		TestProgram.onEdt(() -> {
			GBL.theFrame.getRootPane().paintImmediately(GBL.theFrame.getRootPane().getBounds());
			return null;
		});
	}

	static void dragOnto(Component from, Component to) throws Exception {
		// The left button is held for the whole drag, from centre to centre.
		TestProgram.drag(from, from.getWidth() / 2, from.getHeight() / 2, to, to.getWidth() / 2, to.getHeight() / 2, B1);
	}

	/** Gives the main window the keyboard focus, as a click in it does. */
	static void focusWindow() throws Exception {
		TestProgram.onEdt(() -> {
			// toFront and requestFocus take effect later, so the focus owner is polled for up to
			// five seconds and must not be null at the end.
			GBL.theFrame.toFront();
			GBL.theWindow.requestFocus();
			return null;
		});
		for (int i = 0; i < 50 && TestProgram.onEdt(() -> GBL.theFrame.getFocusOwner()) == null; i++)
			Thread.sleep(100);
		assertNotNull(TestProgram.onEdt(() -> GBL.theFrame.getFocusOwner()));
	}

	static void key(int code, char ch, int modifiers) throws Exception {
		// The key is given straight to TheWindow.interceptKeyEvent, bypassing the focus system;
		// settle then lets the work it starts finish.
		TestProgram.onEdt(() -> GBL.theWindow.interceptKeyEvent(new KeyEventHolder(
				new KeyEvent(GBL.theWindow, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, ch), KeyEvent.KEY_PRESSED)));
		TestProgram.settle();
	}

	/** Ctrl goes down or up on the keyboard; the mouse reads its modifiers from the keys. */
	static void ctrlKey(int id) throws Exception {
		TestProgram.onEdt(() -> {
			// A real event goes to the frame so the toolkit knows the Ctrl state; only the press
			// carries CTRL_DOWN_MASK, and the release carries none.
			GBL.theFrame.dispatchEvent(new KeyEvent(GBL.theFrame, id, System.currentTimeMillis(),
					id == KeyEvent.KEY_PRESSED ? InputEvent.CTRL_DOWN_MASK : 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/** Right-clicks the element's picture and returns the texts of the menu that shows. */
	static List<String> rightClick(ComponentBase cb) throws Exception {
		// Only JMenuItem texts are collected, so separators and other menu parts do not count.
		press(picture(cb), B3);
		release(picture(cb), B3);
		return TestProgram.onEdt(() -> {
			List<String> texts = new ArrayList<>();
			for (Component k : popup().getComponents())
				if (k instanceof JMenuItem)
					texts.add(((JMenuItem) k).getText());
			return texts;
		});
	}

	/** Clicks the item of the showing menu, as the user does, which closes the menu. */
	static void choose(String item) throws Exception {
		TestProgram.onEdt(() -> {
			JPopupMenu menu = popup();
			for (Component k : menu.getComponents())
				if (k instanceof JMenuItem && item.equals(((JMenuItem) k).getText())) {
					// The menu is hidden before doClick, as a real click closes it; doClick(0)
					// fires the action with no visible pressed delay. An unknown item throws,
					// naming the missing text.
					menu.setVisible(false);
					((JMenuItem) k).doClick(0);
					return null;
				}
			throw new IllegalArgumentException("no item " + item);
		});
		TestProgram.settle();
	}

	static JPopupMenu popup() {
		// Every window is searched because a popup may live in a window of its own; no showing
		// menu is an error.
		for (Window w : Window.getWindows()) {
			JPopupMenu m = popupIn(w);
			if (m != null)
				return m;
		}
		throw new IllegalStateException("no menu shows");
	}

	static JPopupMenu popupIn(Container c) {
		// The first JPopupMenu that is actually showing under c, or null.
		return TestProgram.find(c, JPopupMenu.class, Component::isShowing);
	}

	@Test
	void draggingAnElementAlongTheStripPutsItWhereItIsDropped() throws Exception {
		fresh();
		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		ComponentBase ind = TestProgram.insertElement(SmithComponent.SHUNT_IND);
		List<ComponentBase> before = order();
		assertEquals(names(List.of(before.get(0), ind, cap, before.get(3))), names(before));
		// Lifted, the inductor leaves the capacitor in its place and the generator in the
		// capacitor's; released there, it goes in before the generator.
		dragOnto(picture(ind), picture(cap));
		assertEquals(names(List.of(before.get(0), cap, ind, before.get(3))), names(order()));
		// With the inductor released, nothing is left held.
		assertNull(TheWindow.getFloater());
	}

	@Test
	void garbageCanCtrlClickBackspaceAndTheMenuDeleteAndThreeQuickDropsOfferTheTip() throws Exception {
		fresh();
		TestProgram.onEdt(() -> {
			// Clearing the reminder history and the opt-out makes the three drops below count from
			// zero, so the tip must appear on the third.
			GBL.theWindow.remindTimes.clear();
			GBL.theWindow.neverRemindMe = false;
			return null;
		});
		List<ComponentBase> caps = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			caps.add(TestProgram.insertElement(SmithComponent.SERIES_CAP));
		Component can = ElementMenu.singleton().garbageCanIcon;

		dragOnto(picture(caps.get(0)), can);
		dragOnto(picture(caps.get(1)), can);
		// The click is armed before the third drop because the tip appears during that drop;
		// tip.get() then tells whether the button was found and clicked.
		var tip = TestProgram.clickWhenShown("Never Remind Me");
		dragOnto(picture(caps.get(2)), can);
		assertTrue(tip.get());
		// Choosing "Never Remind Me" is saved with the circuit.
		assertTrue(TestProgram.onEdt(() -> GBL.theController.getSaveString(false, false)).contains("<neverRemindMeOfDelete>"));

		// Ctrl goes down on the keyboard first; the press carries the left button and Ctrl, and
		// the release only Ctrl since the button is up. The ctrl-click deletes the element, so
		// nothing floats.
		ctrlKey(KeyEvent.KEY_PRESSED);
		press(picture(caps.get(3)), B1 | InputEvent.CTRL_DOWN_MASK);
		release(picture(caps.get(3)), InputEvent.CTRL_DOWN_MASK);
		ctrlKey(KeyEvent.KEY_RELEASED);
		assertNull(TheWindow.getFloater());

		focusWindow();
		// A held press lifts the element into the floater, and Backspace deletes whatever is
		// floating.
		press(picture(caps.get(4)), B1); // held
		assertEquals(caps.get(4), TheWindow.getFloater());
		key(KeyEvent.VK_BACK_SPACE, '\b', 0);
		assertNull(TheWindow.getFloater());
		// Releasing over the strip ends the gesture; with the floater gone, nothing is dropped.
		release(GBL.theCircuitMenu, 0);

		assertTrue(rightClick(caps.get(5)).contains("^d delete"));
		choose("^d delete");

		// A palette element let go away from the strip is discarded, whatever the drags above left.
		dragOnto(ElementMenu.singleton().items.get(0).get(0), GBL.theChartControl);
		List<ComponentBase> left = order();
		// Only the Load and Generator remain: every capacitor has been removed one way or another,
		// and the palette element dropped on the chart was not added.
		assertEquals(2, left.size(), names(left).toString());
		for (ComponentBase cb : caps)
			assertFalse(left.contains(cb));
	}

	@Test
	void rightClickMenuOffersWhatTheElementAllowsAndRotatesFlipsAndTurnsAHeldOne() throws Exception {
		fresh();
		ComponentBase load = TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad());
		// The Load may be coloured but offers neither cut nor delete.
		List<String> loadItems = rightClick(load); // nothing that removes it
		assertTrue(loadItems.contains("color") && !loadItems.contains("^x cut") && !loadItems.contains("^d delete"), loadItems.toString());
		choose("<cancel>");

		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		List<String> items = rightClick(cap);
		assertTrue(items.contains("^r rotate") && !items.contains("^f flipHorizontal"), items.toString());
		choose("^r rotate");
		// Rotating turns the series capacitor into its shunt form.
		assertEquals(SmithComponent.SHUNT_CAP, cap.getType());

		focusWindow();
		// While the element is held, 'r' rotates it back, and releasing over the strip keeps it in
		// the circuit.
		press(picture(cap), B1); // held, 'r' turns it back
		key(KeyEvent.VK_R, 'r', 0);
		release(GBL.theCircuitMenu, 0);
		assertEquals(SmithComponent.SERIES_CAP, cap.getType());
		assertTrue(order().contains(cap));

		ComponentBase block = TestProgram.insertElement(SmithComponent.NETWORK);
		assertTrue(rightClick(block).contains("^f flipHorizontal"));
		choose("^f flipHorizontal");
		// The test reads the flip state by passing null to setFlipped.
		assertEquals(Boolean.TRUE, TestProgram.onEdt(() -> block.setFlipped(null)));
		move(picture(block));
		// ('f' & 0x1f) is the control character that Ctrl+F types, and the pointer rests over the
		// block, so the key flips the block back.
		key(KeyEvent.VK_F, (char) ('f' & 0x1f), InputEvent.CTRL_DOWN_MASK);
		assertEquals(Boolean.FALSE, TestProgram.onEdt(() -> block.setFlipped(null)));
	}

	@Test
	void cutThenPasteFloatsClonesThatDropInUnderFreshNamesWithTheValue() throws Exception {
		fresh();
		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		ComponentBase ind = TestProgram.insertElement(SmithComponent.SERIES_IND);
		TestProgram.onEdt(() -> {
			// 100p is 100 pF, which the clones below must hold as 1e-10 F.
			cap.findParamByName("F").update("100p", true);
			return null;
		});
		rightClick(cap);
		choose("^x cut");
		assertFalse(order().contains(cap));

		// With the capacitor cut, the order is Load, inductor, Generator, so index 2 is the
		// Generator.
		ComponentBase g = order().get(2);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			rightClick(ind); // paste is offered on any element that may be removed
			choose("^v paste");
			ComponentBase clone = (ComponentBase) TheWindow.getFloater();
			assertNotEquals(cap, clone);
			move(GBL.theChartControl); // off the strip first, which closes the gap the paste opened
			// The Generator's centre is taken in frame coordinates before the pointer arrives, and
			// the release goes to the frame at that point, where a real release would land once
			// the gap has opened.
			Point at = TestProgram.onEdt(() -> SwingUtilities.convertPoint(picture(g), picture(g).getWidth() / 2, picture(g).getHeight() / 2, GBL.theFrame));
			move(picture(g)); // carried over the generator, where the strip opens a gap
			TestProgram.mouse(MouseEvent.MOUSE_RELEASED, GBL.theFrame, at.x, at.y, 0); // let go where the pointer stopped
			assertTrue(order().contains(clone));
			assertEquals(1e-10, clone.findParamByName("F").asdouble(0), 1e-22);
			labels.add(clone.getSweeperLabel());
		}
		// The first clone takes the cut element's label, and the second keeps that label's prefix
		// with its trailing digits replaced by 2; a label C1 gives C1 then C2.
		assertEquals(List.of(cap.getSweeperLabel(), cap.getSweeperLabel().replaceAll("\\d+$", "") + "2"), labels);
	}

	@Test
	void colourChosenForAnElementStaysWhenTheStripIsRecolouredAndCancelGivesItBack() throws Exception {
		fresh();
		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		// The tag colour comes from the element's place in the strip, until a colour is pinned.
		Color wheel = cap.getTagColor();
		rightClick(cap);
		var ok = TestProgram.clickWhenShown("OK");
		// The colour dialog is modal, so the menu click is queued with invokeLater and onEdt
		// returns at once; the armed OK click then closes the dialog, pinning the current colour.
		TestProgram.onEdt(() -> {
			SwingUtilities.invokeLater(() -> choose0("color"));
			return null;
		});
		assertTrue(ok.get());
		TestProgram.settle();
		assertEquals(wheel, cap.getAlwaysColor());
		// Inserting at index 2 shifts the capacitor along, which would change an unpinned colour.
		insertAt(SmithComponent.SERIES_IND, 2); // the colours move along the strip
		assertEquals(wheel, cap.getTagColor());
		// The pinned colour is written into the element's text form.
		assertTrue(cap.toString().contains("<alwaysColor>"));

		rightClick(cap);
		// Cancel clears the pinned colour, so after the earlier shift the tag colour differs from
		// the first one.
		var cancel = TestProgram.clickWhenShown("Cancel");
		TestProgram.onEdt(() -> {
			SwingUtilities.invokeLater(() -> choose0("color"));
			return null;
		});
		assertTrue(cancel.get());
		TestProgram.settle();
		assertNull(cap.getAlwaysColor());
		assertNotEquals(wheel, cap.getTagColor());
	}

	/** choose for a modal item: on the event thread, without waiting. */
	static void choose0(String item) {
		// No settle and no error on a missing item, because this runs on the event thread while
		// the modal dialog it opens blocks that thread.
		JPopupMenu menu = popup();
		for (Component k : menu.getComponents())
			if (k instanceof JMenuItem && item.equals(((JMenuItem) k).getText())) {
				menu.setVisible(false);
				((JMenuItem) k).doClick(0);
			}
	}

	@Test
	void renameTakesOnlyAUniqueNameOfLettersAndDigitsThatIsNoBuiltinConstant() throws Exception {
		fresh();
		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		String was = cap.getSweeperLabel();
		javax.swing.JTextField box = TestProgram.onEdt(() -> {
			// The label editor is found by its component name, Element_Label.
			for (Component k : cap.getComponents())
				if ("Element_Label".equals(k.getName()))
					return (javax.swing.JTextField) k;
			return null;
		});
		focusWindow();
		TestProgram.onEdt(() -> box.requestFocusInWindow());
		// Focus arrives later, so it is polled for up to five seconds before text is entered.
		for (int i = 0; i < 50 && !TestProgram.onEdt(() -> box.hasFocus()); i++)
			Thread.sleep(100);
		// Each rejected name turns the field pink and makes labelsOK false; "C 1" holds a space
		// and "1C" starts with a digit.
		for (String bad : new String[] { "C 1", "L", "Conductivities", "1C" }) {
			TestProgram.onEdt(() -> {
				box.setText(bad);
				box.postActionEvent();
				return null;
			});
			TestProgram.settle();
			assertEquals(Color.PINK, box.getBackground(), bad);
			assertFalse(TestProgram.onEdt(() -> GBL.theCircuitMenu.labelsOK()), bad);
		}
		TestProgram.onEdt(() -> {
			box.setText("Cx2");
			box.postActionEvent();
			return null;
		});
		TestProgram.settle();
		assertNotEquals(Color.PINK, box.getBackground());
		// Parameters are found under label-dot-name, so renaming moves the lookup from the old
		// label to Cx2.
		assertEquals(cap.findParamByName("F"), TestProgram.onEdt(() -> GBL.theCircuitMenu.findSCParamByName("Cx2.F")));
		assertNull(TestProgram.onEdt(() -> GBL.theCircuitMenu.findSCParamByName(was + ".F")));
		assertEquals("Cx2", cap.findButton("showInSmith").getValue());
	}

	/** The readout buttons of an element: its power readout, then its voltage readout. */
	static List<parameters.SmithButton> readouts(ComponentBase cb) {
		// Every SmithButton of the element except the narrow button, in component order; the tests
		// take the first as power and the second as voltage.
		List<parameters.SmithButton> r = new ArrayList<>();
		for (Component k : cb.getComponents())
			if (k instanceof parameters.SmithButton && k != cb.narrowBtn)
				r.add((parameters.SmithButton) k);
		return r;
	}

	static void click(Component c) throws Exception {
		press(c, B1);
		release(c, B1);
	}

	@Test
	void narrowAndThePowerAndVoltReadoutFormatsCarryIntoACopy() throws Exception {
		fresh();
		ComponentBase load = TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad());
		parameters.SmithButton pwr = readouts(load).get(0), volt = readouts(load).get(1);
		TestProgram.settleSweep();
		// A matched 50 ohm load takes the generator's 1 W.
		List<String> power = new ArrayList<>();
		// The value is read before each click, so the list holds the starting format and the three
		// that follow; the fourth click brings it back to the first. 1 W is 0 dBW.
		for (int i = 0; i < 4; i++) {
			power.add(TestProgram.onEdt(() -> pwr.getValue()));
			click(pwr);
			TestProgram.settleSweep();
		}
		assertEquals(List.of(PreferencesMenu.leftArrow + "W = 1", PreferencesMenu.upArrow + "W = 1",
				PreferencesMenu.leftArrow + "dBW = 0", PreferencesMenu.upArrow + "dBW = 0"), power);
		click(volt);
		// 1 W into 50 ohm is sqrt(1 × 50) ≈ 7.071 V.
		assertTrue(volt.getValue().startsWith("V,I=7.071"), volt.getValue());

		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		int full = cap.getWidth();
		click(cap.narrowBtn);
		assertTrue(cap.isNarrow);
		// A narrow element is a fifth of its full width but no less than 10 pixels; a full width
		// of 120 gives 24.
		assertEquals(Math.max(10, full / 5), cap.getWidth());
		// One click moves the capacitor's power format to 1, and the clone keeps both that and the
		// narrow state.
		click(readouts(cap).get(0));
		ComponentBase copy = TestProgram.onEdt(() -> cap.makeCopy(ComponentBase.Creator.CLONE));
		assertTrue(copy.isNarrow);
		assertEquals(1, copy.getPowerFormat());
		// A second click restores the full width.
		click(cap.narrowBtn);
		assertEquals(full, cap.getWidth());
	}

	@Test
	void tLineMenuShowsAndHidesItsExpandedReport() throws Exception {
		fresh();
		ComponentBase line = TestProgram.insertElement(SmithComponent.SERIES_TLINE);
		// The expanded-report parameter effVF starts hidden, and the menu item toggles it.
		assertFalse(line.findParamByName("effVF").isVisible());
		assertTrue(rightClick(line).contains("show Expanded Report"));
		choose("show Expanded Report");
		assertTrue(line.findParamByName("effVF").isVisible());
		assertTrue(rightClick(line).contains("hide Expanded Report"));
		choose("hide Expanded Report");
		assertFalse(line.findParamByName("effVF").isVisible());
	}

	/**
	 * Drops the file as the desktop does while the drag hovers over the element's picture: the
	 * strip opens a gap there, and the drop goes to the drop target under the pointer.
	 */
	/** The drop listener that watches c, or null; called on the event thread. */
	static MyDropTargetListener dropTargetOf(Component c) throws Exception {
		// The static map's keys are the listener objects; each one's watched field holds the
		// component it serves, and it is matched by identity.
		java.lang.reflect.Field listeners = MyDropTargetListener.class.getDeclaredField("listeners");
		java.lang.reflect.Field watched = MyDropTargetListener.class.getDeclaredField("watched");
		listeners.setAccessible(true);
		watched.setAccessible(true);
		// The field is static, so it is read with a null owner.
		for (Object l : ((Map<?, ?>) listeners.get(null)).keySet())
			if (watched.get(l) == c)
				return (MyDropTargetListener) l;
		return null;
	}

	static void dropOver(ComponentBase under, File file) throws Exception {
		// The floater is placed at the picture's screen centre, as a drag hovering there would
		// place it, so the strip opens its gap; painting at once makes the new layout real before
		// the drop target is looked up.
		Point at = TestProgram.onEdt(() -> {
			Point p = picture(under).getLocationOnScreen();
			p.translate(picture(under).getWidth() / 2, picture(under).getHeight() / 2);
			GBL.theCircuitMenu.setFloatingLocation(p, false);
			GBL.theFrame.getRootPane().paintImmediately(GBL.theFrame.getRootPane().getBounds());
			return p;
		});
		MyDropTargetListener target = TestProgram.onEdt(() -> {
			Container root = GBL.theFrame.getRootPane();
			Point p = new Point(at);
			// The screen point is converted to root-pane coordinates, which is what dropTargetAt
			// walks in.
			SwingUtilities.convertPointFromScreen(p, root);
			return dropTargetOf(dropTargetAt(root, p.x, p.y));
		});
		TestProgram.onEdt(() -> {
			target.deliver(file.getPath());
			return null;
		});
		TestProgram.settle();
	}

	/** The component a drop at (x, y) goes to, searched as AWT searches: front child first, deepest first. */
	static Component dropTargetAt(Container c, int x, int y) {
		// Children are tried in getComponents order, which in Swing is front-most first, with
		// coordinates moved into each child; c itself answers only when no child does and it has a
		// DropTarget.
		for (Component k : c.getComponents())
			if (k.isVisible() && k instanceof Container && k.contains(x - k.getX(), y - k.getY())) {
				Component d = dropTargetAt((Container) k, x - k.getX(), y - k.getY());
				if (d != null)
					return d;
			}
		return c.getDropTarget() != null ? c : null;
	}

	@Test
	void droppedElementAndImpedanceFilesGoInAndADroppedCircuitLoads() throws Exception {
		fresh();
		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		File ssce = new File(dir, "cap.ssce");
		TestProgram.onEdt(() -> {
			cap.findParamByName("F").update("47p", true);
			// The element file is the version header followed by the element written in its
			// to-file form.
			Files.writeString(ssce.toPath(), VersionControl.toXMLLike() + cap.makeCopy(ComponentBase.Creator.TOFILE));
			return null;
		});
		File s1p = new File(dir, "ant.s1p");
		// A Touchstone one-port file: MHz, S-parameters as real and imaginary, 50 ohm reference,
		// three frequency points.
		Files.writeString(s1p.toPath(), "# MHz S RI R 50\n1 0.5 0.1\n10 0.2 -0.3\n30 -0.1 0.4\n");
		ComponentBase g = order().get(2);

		// Dropped over the Generator, the element file inserts a capacitor just before it, with
		// the saved 47 pF.
		dropOver(g, ssce);
		List<ComponentBase> now = order();
		assertEquals(4, now.size());
		assertEquals(SmithComponent.SERIES_CAP, now.get(2).getType());
		assertEquals(47e-12, now.get(2).findParamByName("F").asdouble(0), 1e-20);

		// The s1p file becomes a series impedance element that points at the file.
		dropOver(g, s1p);
		ComponentBase z = order().get(3);
		assertEquals(SmithComponent.SERIES_Z, z.getType());
		assertEquals(s1p.getPath(), z.findParamByName("file").asText());
		assertEquals(List.of(SmithComponent.LOAD, SmithComponent.SERIES_CAP, SmithComponent.SERIES_CAP, SmithComponent.SERIES_Z,
				SmithComponent.GENERATOR), types());

		File circuit = new File(dir, "c.ssn");
		Controller.saveToFile(circuit.getPath(), TestProgram.onEdt(() -> GBL.theController.getSaveString(false, false)), false);
		TestProgram.newCircuit();
		ComponentBase cap2 = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		// A dropped circuit file replaces the whole circuit instead of inserting, so the new
		// capacitor is gone and the saved types come back.
		dropOver(cap2, circuit);
		assertEquals(List.of(SmithComponent.LOAD, SmithComponent.SERIES_CAP, SmithComponent.SERIES_CAP, SmithComponent.SERIES_Z,
				SmithComponent.GENERATOR), types());
	}

	@Test
	void handlesWidenTheElementsAndMoveTheControlPanel() throws Exception {
		fresh();
		// The scale is shared state, so it is kept and restored in the finally block, with the
		// layout reset, so later tests start from the default layout.
		double scale = GBL.theCircuitMenu.scaleW;
		try {
			JComponent strip = GBL.theWindow.circuitMenuSprite;
			int width = TestProgram.onEdt(() -> GBL.theCircuitMenu.getWorkingSize().width);
			// Dragging the strip handle right by half the working width must widen it by over a
			// quarter; a width of 800 dragged by 400 must exceed 1000.
			TestProgram.drag(strip, 5, 5, strip, 5 + width / 2, 5, B1);
			assertTrue(TestProgram.onEdt(() -> GBL.theCircuitMenu.getWorkingSize().width) > width * 5 / 4);

			Sprite panel = GBL.controlPanelSprite;
			Point was = TestProgram.onEdt(() -> panel.getLocation());
			// Dragging the control panel's handle by 40 by 20 pixels must move it.
			TestProgram.drag(panel, 5, 5, panel, 45, 25, B1);
			assertNotEquals(was, TestProgram.onEdt(() -> panel.getLocation()));
		} finally {
			TestProgram.onEdt(() -> {
				GBL.theCircuitMenu.scaleW = scale;
				GBL.theCircuitMenu.resize();
				ScreenImage.resetControlPanelSpriteLocation();
				ScreenImage.layOut();
				return null;
			});
			TestProgram.settle();
		}
	}
}
