package utilities;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

/**
 * The one place that moves keyboard focus between the editable fields and the main window.
 */
public class FocusForum {

	/**
	 * requestFocusInWindow, because a plain requestFocus does not reliably reach the field.
	 * who names the grabber in the debugFocus output; it does not change what happens.
	 */
	public static void grabFocus(String who, JComponent c) {
		if (PreferencesMenu.debugFocus.has())
			S.p("FocusForum grab by:", who);
		c.requestFocusInWindow();
	}

	/**
	 * Hands focus back to the main window.
	 */
	public static void looseFocus() {
		// With no main window yet, focus stays where it is.
		if (GBL.theWindow != null)
			GBL.theWindow.requestFocusInWindow();
	}

	/**
	 * Does exactly what looseFocus does.
	 */
	public static void removeFocus() {
		looseFocus();
	}

	/**
	 * A button's action may run only when no focused field holds an edit that fails to verify.
	 */
	public static boolean okToRun() {
		return GBL.verifyFocused();
	}

	/**
	 * The component that really owns the keyboard focus, or null.
	 */
	public static Object whoHasFocus() {
		// Null when no component of this program holds focus.
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}
}
