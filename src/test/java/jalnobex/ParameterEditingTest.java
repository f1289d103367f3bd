/*
 * Exercises the parameter fields of inserted circuit elements through synthetic key and mouse
 * events and checks the value each edit leaves. Most tests insert a series capacitor into a fresh
 * circuit and work on its F field. type writes text and fires the field's action as Return would,
 * key sends a press and release to the focus owner, and value reads the result on the event
 * thread. Tests that need the controller, the standard-value buttons or the undo panel switch the
 * controller on and switch it off again in finally, so later tests start with it hidden. find and
 * findShowing search component trees depth-first, and waitFor polls until a component appears.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import components.ComponentBase;
import components.SmithComponent;
import params.SCSimpleParam;
import graphics.Slider;
import parameters.SmithButton;
import utilities.NoWrapJTextPane;

/**
 * Setting parameters as the user does: typing with engineering suffixes, the arrows, the wheel and
 * the controller, the format dialog of the right button, the option list, the standard values,
 * the undo history and the name browser.
 */
class ParameterEditingTest {
	static final int B1 = MouseEvent.BUTTON1_DOWN_MASK;

	static ComponentBase capacitor() throws Exception {
		CircuitEditingTest.fresh();
		return TestProgram.insertElement(SmithComponent.SERIES_CAP);
	}

	/** Types text over the field and presses Return. */
	static void type(SCSimpleParam p, String text) throws Exception {
		TestProgram.onEdt(() -> {
			p.field.setText(text);
			// postActionEvent fires the field's action listeners as Return would, so the text is
			// parsed and applied.
			p.field.postActionEvent();
			return null;
		});
		TestProgram.settle();
	}

	static double value(SCSimpleParam p) throws Exception {
		// NaN is passed as the default, so a missing value fails any numeric assertEquals.
		return TestProgram.onEdt(() -> p.asdouble(Double.NaN));
	}

	static void focus(SCSimpleParam p) throws Exception {
		CircuitEditingTest.focusWindow();
		TestProgram.onEdt(() -> p.field.requestFocusInWindow());
		// Focus arrives asynchronously; up to 50 polls 100 ms apart give it 5 s.
		for (int i = 0; i < 50 && !TestProgram.onEdt(() -> p.field.isFocusOwner()); i++)
			Thread.sleep(100);
		assertTrue(TestProgram.onEdt(() -> p.field.isFocusOwner()));
	}

	/** A key as the keyboard sends it to the focused field. */
	static void key(int code, int modifiers) throws Exception {
		TestProgram.onEdt(() -> {
			Component owner = GBL.theFrame.getFocusOwner();
			// Both events go to the frame's focus owner, so focus must be set first with focus().
			// Only the press carries the modifiers, such as SHIFT for a tenth of a step.
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		TestProgram.settle();
	}

	/** A click on c, in the main window or in a dialog of its own. */
	static void click(Component c) throws Exception {
		Window w = TestProgram.onEdt(() -> SwingUtilities.getWindowAncestor(c));
		// In the main frame, TestProgram.mouse does the click. Any other window gets the press and
		// release dispatched on the window itself at c's centre, converted to window coordinates;
		// the press carries button 1 and the release carries no modifiers.
		if (w == GBL.theFrame) {
			TestProgram.mouse(MouseEvent.MOUSE_PRESSED, c, c.getWidth() / 2, c.getHeight() / 2, B1);
			TestProgram.mouse(MouseEvent.MOUSE_RELEASED, c, c.getWidth() / 2, c.getHeight() / 2, B1);
			return;
		}
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			TestProgram.onEdt(() -> {
				java.awt.Point p = SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, w);
				w.dispatchEvent(new MouseEvent(w, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? B1 : 0, p.x, p.y, 1, false, 1));
				return null;
			});
		TestProgram.settle();
	}

	static <T extends Component> T find(Container in, Class<T> kind, Predicate<T> test) {
		// Depth-first: each component is tested before its children, and the first match in that
		// order is returned, or null if none matches.
		for (Component k : in.getComponents()) {
			if (kind.isInstance(k) && test.test(kind.cast(k)))
				return kind.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, kind, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static <T extends Component> T findShowing(Class<T> kind, Predicate<T> test) throws Exception {
		return TestProgram.onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing()) {
					// Only showing components count, so components in hidden windows or panels are
					// skipped.
					T t = find(w, kind, k -> k.isShowing() && test.test(k));
					if (t != null)
						return t;
				}
			return null;
		});
	}

	static void showController(boolean show) throws Exception {
		// The menu item toggles the controller, so it is used only when the current state differs
		// from the one wanted.
		if (MainMenu.showController() != show)
			TestProgram.menu("view", show ? MainMenu.showControllerString : MainMenu.hideControllerString);
	}

	@Test
	void typedValuesTakeEngineeringSuffixesAndABadUnitIsRefused() throws Exception {
		SCSimpleParam f = capacitor().findParamByName("F");
		type(f, "100p");
		// 100p is 100e-12 = 1e-10; the tight delta checks the suffix's scale exactly.
		assertEquals(1e-10, value(f), 1e-22);
		type(f, "2.2n");
		assertEquals(2.2e-9, value(f), 1e-21);
		// An unknown suffix, a unit after the suffix and several numbers are each refused, leaving
		// 2.2n in place.
		for (String bad : new String[] { "100x", "100pF", "1 2 3" }) {
			type(f, bad);
			assertEquals(2.2e-9, value(f), 1e-21, bad);
		}
	}

	@Test
	void arrowsWheelAndTheControllerStepTheFocusedValue() throws Exception {
		SCSimpleParam f = capacitor().findParamByName("F");
		type(f, "100p");
		focus(f);
		key(KeyEvent.VK_UP, 0);
		// One up step from 100p gives 101p, a 1% geometric step.
		assertEquals(101e-12, value(f), 1e-16);
		key(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK); // a tenth of the step
		// Shift-down divides by 1.001, a tenth of that percentage: 101p/1.001 ≈ 100.9p.
		assertEquals(101e-12 / 1.001, value(f), 1e-16);

		type(f, "100p");
		focus(f);
		TestProgram.onEdt(() -> {
			java.awt.Point p = SwingUtilities.convertPoint(f.field, 3, 3, GBL.theFrame);
			// The event has scroll amount 1 and wheel rotation 2: two 1% steps, so 100p × 1.01 ×
			// 1.01 = 102.01p.
			GBL.theFrame.dispatchEvent(new MouseWheelEvent(GBL.theFrame, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, p.x, p.y,
					0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
			return null;
		});
		TestProgram.settle();
		assertEquals(100e-12 * 1.01 * 1.01, value(f), 1e-16);

		showController(true);
		try {
			type(f, "100p");
			focus(f);
			// The >>> button takes a 10% step here, from 100p to 110p.
			click(GBL.theController.tuneButtons[5]); // >>>
			assertEquals(110e-12, value(f), 1e-16);
		} finally {
			showController(false);
		}
	}

	@Test
	void formatDialogStepsLinearlyOrThroughItsValuesAndKeepsTypedValuesInItsRange() throws Exception {
		SCSimpleParam f = capacitor().findParamByName("F");
		type(f, "300p");
		// A right-button press and release opens the field's format dialog.
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, f.field, 3, 3, MouseEvent.BUTTON3_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, f.field, 3, 3, MouseEvent.BUTTON3_DOWN_MASK);
		Dialog format = TestProgram.onEdt(() -> f.getFormatDialog());
		assertTrue(format.isShowing());
		SCSimpleParam mode = find(format, SCSimpleParam.class, p -> "incrementMode".equals(p.getLabelText()));
		SCSimpleParam step = find(format, SCSimpleParam.class, p -> "increment".equals(p.getLabelText()));
		SCSimpleParam range = find(format, SCSimpleParam.class, p -> "range".equals(p.getLabelText()));
		// Each click on the mode field moves it to the next mode: geometric to linear here, linear
		// to discrete below.
		click(((params.SCTextParam) mode).field); // geometric → linear
		assertEquals("linear", mode.asText());
		type(step, "5p");
		// The range {10p,400p} bounds both typed values and steps.
		type(range, "{10p,400p}");
		click(find(format, SmithButton.class, b -> "done".equals(b.getValue())));
		assertFalse(format.isShowing());

		focus(f);
		key(KeyEvent.VK_UP, 0);
		// A linear step of 5p: 300p + 5p = 305p.
		assertEquals(305e-12, value(f), 1e-16);
		type(f, "500p"); // out of range
		// 500p is above 400p, so the entry is refused and 305p stays.
		assertEquals(305e-12, value(f), 1e-16);
		type(f, "400p");
		key(KeyEvent.VK_UP, 0); // stays at the top of the range
		// An up step at the top of the range stays at 400p.
		assertEquals(400e-12, value(f), 1e-16);

		TestProgram.onEdt(() -> {
			// Reopens the same dialog object, which still holds the linear mode set above.
			format.setVisible(true);
			return null;
		});
		click(((params.SCTextParam) mode).field); // linear → discrete, over the values 1 1.4 2 3 5 7
		assertEquals("discrete", mode.asText());
		click(find(format, SmithButton.class, b -> "done".equals(b.getValue())));
		type(f, "250p");
		focus(f);
		key(KeyEvent.VK_UP, 0);
		// 250p lies between the discrete values 200p and 300p, so up gives 300p, and down from
		// there gives 200p.
		assertEquals(300e-12, value(f), 1e-16);
		key(KeyEvent.VK_DOWN, 0);
		assertEquals(200e-12, value(f), 1e-16);
	}

	/** Answers the next option list by clicking the option, as the user does. */
	static CompletableFuture<Boolean> pickWhenShown(String option) {
		// Answers the first dialog holding a JList by clicking 2 pixels inside the top-left corner
		// of the option's cell.
		return TestProgram.whenShown(w -> w instanceof Dialog && find(w, JList.class, l -> true) != null, w -> {
			@SuppressWarnings("unchecked")
			JList<String> list = find(w, JList.class, l -> true);
			int i = 0;
			// Scans the list model from the top until an entry's text equals option.
			while (!option.equals(list.getModel().getElementAt(i)))
				i++;
			java.awt.Rectangle cell = list.getCellBounds(i, i);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false, 1));
		});
	}

	@Test
	void clickingAnOptionParameterOffersItsListAndTheChoiceRebuildsTheLine() throws Exception {
		CircuitEditingTest.fresh();
		ComponentBase line = TestProgram.insertElement(SmithComponent.SERIES_TLINE);
		SCSimpleParam model = line.findParamByName("Mdl");
		assertEquals("simplified", model.asText());
		// Armed before the press, because the press opens the list.
		var picked = pickWhenShown("twinlead");
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, ((params.SCTextParam) model).field, 3, 3, B1);
		assertTrue(picked.get());
		TestProgram.settle();
		assertEquals("twinlead", model.asText());
		// The circuit's text form holds the new model value, so the element was rebuilt with it.
		assertTrue(line.toString().contains("<v>twinlead</v>"));
	}

	@Test
	void standardValueButtonsSnapTheFocusedPartAndHideForOneWithoutAList() throws Exception {
		ComponentBase cap = capacitor();
		SCSimpleParam f = cap.findParamByName("F");
		// 318.3p is nearest to 330p; next then gives 360p, and two prev steps go to 330p and then
		// 300p.
		type(f, "318.3p");
		showController(true);
		try {
			StandardValues std = GBL.theStandards;
			focus(f);
			click(std.closestStandard);
			assertEquals(330e-12, value(f), 1e-18);
			click(std.nextStandard);
			assertEquals(360e-12, value(f), 1e-18);
			click(std.prevStandard);
			click(std.prevStandard);
			assertEquals(300e-12, value(f), 1e-18);

			focus(cap.findParamByName("Q")); // a part without a list of standard values hides the buttons
			assertFalse(TestProgram.onEdt(() -> std.isShowing()));
		} finally {
			showController(false);
		}
	}

	@Test
	void undoButtonsAndSliderStepThroughTheHistoryButNotWhileADialogIsOpen() throws Exception {
		SCSimpleParam f = capacitor().findParamByName("F");
		Undo undo = GBL.theUndo;
		showController(true);
		try {
			TestProgram.onEdt(() -> {
				// Clears the history so that its size counts only the three snapshots typed below.
				undo.images.clear(); // a history of this test's own snapshots
				return null;
			});
			for (String v : new String[] { "100p", "200p", "300p" })
				typeAndKeep(f, v);
			assertEquals(3, undo.images.size());
			click(undo.leftButton);
			// One step left from the newest of the three snapshots gives 200p.
			assertEquals(200e-12, value(now(f)), 1e-18);
			click(undo.rightButton);
			assertEquals(300e-12, value(now(f)), 1e-18);
			assertEquals(1.0, undo.slider.getFraction()); // moved to the newest without going there again

			// A third of the way along is two snapshots back of three.
			Slider slider = undo.slider;
			// r is half the slider's thickness and the track runs from r to width − r, so x is a
			// third of the way along it. On a 300 × 20 slider, r = 10 and x = 10 + 280/3 = 103.
			int r = Math.min(slider.getWidth(), slider.getHeight()) / 2, x = r + (slider.getWidth() - 2 * r) / 3;
			TestProgram.mouse(MouseEvent.MOUSE_PRESSED, slider, x, slider.getHeight() / 2, B1);
			TestProgram.mouse(MouseEvent.MOUSE_RELEASED, slider, x, slider.getHeight() / 2, B1);
			assertEquals(100e-12, value(now(f)), 1e-18);

			SCSimpleParam now = now(f);
			double before = value(now);
			TestProgram.mouse(MouseEvent.MOUSE_PRESSED, now.field, 3, 3, MouseEvent.BUTTON3_DOWN_MASK); // its format dialog
			assertTrue(TestProgram.onEdt(() -> now.getFormatDialog().isShowing()));
			// The message's OK is armed before the undo click, and its text is returned for the
			// check below.
			var refused = TestProgram.messageWhenShown("OK");
			click(undo.leftButton);
			assertTrue(refused.get().startsWith("Can't undo with open dialogs"));
			// The refused undo leaves the value unchanged.
			assertEquals(before, value(now(f)), 1e-18);
			TestProgram.onEdt(() -> {
				// Closes the format dialog so that it doesn't stay open for later tests.
				now.getFormatDialog().performDoneAction();
				return null;
			});
		} finally {
			showController(false);
		}
	}

	/** The parameter at p's path in the circuit as it is now (an undo rebuilds the parts). */
	static SCSimpleParam now(SCSimpleParam p) throws Exception {
		return TestProgram.onEdt(() -> GBL.theCircuitMenu.findSCParamByName(p.getPath()));
	}

	/** Types text over the field and keeps a snapshot with Return. */
	static void typeAndKeep(SCSimpleParam p, String text) throws Exception {
		// Types into the part object the circuit holds now, not one an earlier undo replaced.
		type(now(p), text);
		CircuitEditingTest.focusWindow();
		// Return with the main window focused is what keeps the snapshot.
		CircuitEditingTest.key(KeyEvent.VK_ENTER, '\n', 0);
	}

	@Test
	void aPressOutsideTheUndoPanelAfterAnUndoKeepsTheRedo() throws Exception {
		SCSimpleParam f = capacitor().findParamByName("F");
		Undo undo = GBL.theUndo;
		showController(true);
		try {
			// a first undo and redo, so the snapshots hold the circuit as a restore leaves it
			typeAndKeep(f, "100p");
			click(undo.leftButton);
			click(undo.rightButton);
			typeAndKeep(f, "200p");
			typeAndKeep(f, "300p");
			click(undo.leftButton);
			assertEquals(200e-12, value(now(f)), 1e-18);
			// After the undo to 200p, this press on the field must not lose the redo to 300p.
			click(now(f).field); // a press elsewhere, which keeps a snapshot of what changed
			click(undo.rightButton);
			assertEquals(300e-12, value(now(f)), 1e-18);
		} finally {
			showController(false);
		}
	}

	@Test
	void nameBrowserPutsTheChosenPathOnTheClipboardAndIntoTheFocusedProgram() throws Exception {
		CircuitEditingTest.fresh();
		TestProgram.insertElement(SmithComponent.SERIES_CAP);
		ComponentBase block = TestProgram.insertElement(SmithComponent.FUNCTION);
		// Opening the editor of the function block's equ parameter gives an editable pane to
		// receive the chosen path.
		click(((params.SCProgParam) block.findParamByName("equ")).button); // opens its editor
		NoWrapJTextPane source = findShowing(NoWrapJTextPane.class, p -> p.isEditable());
		assertNotNull(source);
		TestProgram.onEdt(() -> {
			SwingUtilities.getWindowAncestor(source).toFront();
			source.requestFocusInWindow();
			// With the caret at the end, the inserted path is expected at the end of the text.
			source.setCaretPosition(source.getDocument().getLength());
			return null;
		});
		// Waits up to 5 s for the pane to take focus; unlike focus(), nothing asserts that it did.
		for (int i = 0; i < 50 && !TestProgram.onEdt(() -> source.isFocusOwner()); i++)
			Thread.sleep(100);

		hover(ScreenImage.websters); // opens the root page after a moment
		// Each page is a window named after its path: the root page holds the C1 button, and the
		// C1 page holds F.
		SmithButton cap = waitFor(() -> findShowing(SmithButton.class, b -> "C1".equals(b.getValue()) && b.getParent() != null
				&& "root".equals(SwingUtilities.getWindowAncestor(b).getName())));
		hover(cap); // opens the capacitor's page
		SmithButton farads = waitFor(() -> findShowing(SmithButton.class, b -> "F".equals(b.getValue())
				&& "C1".equals(SwingUtilities.getWindowAncestor(b).getName())));
		TestProgram.onEdt(() -> {
			// A button-1 press on F is expected to put root.C1.F on the system clipboard and into
			// the focused editor.
			farads.dispatchEvent(new MouseEvent(farads, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), B1, 2, 2, 1, false, 1));
			return null;
		});
		TestProgram.settle();
		assertEquals("root.C1.F", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		assertTrue(TestProgram.onEdt(() -> source.getText()).endsWith("root.C1.F"), source.getText());
	}

	static void hover(Component c) throws Exception {
		TestProgram.onEdt(() -> {
			// Only MOUSE_ENTERED is sent; the page then opens after its delay, which waitFor
			// covers.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 2, 2, 0, false, 0));
			return null;
		});
	}

	static <T> T waitFor(java.util.concurrent.Callable<T> c) throws Exception {
		// Up to 50 polls 100 ms apart, about 5 s, returning the first non-null result. If none
		// comes, it throws, so a page that never opens fails the test.
		for (int i = 0; i < 50; i++) {
			T t = c.call();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		throw new IllegalStateException("never came");
	}
}
