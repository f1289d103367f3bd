package utilities;

import debug.AcceptsInsertions;
import evsaZa.ScrolledDocument;

import java.awt.Component;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

/**
 * A text pane whose lines never wrap: inside a scroll pane, long lines scroll sideways.
 */
public class NoWrapJTextPane extends JTextPane implements AcceptsInsertions {

	public NoWrapJTextPane() {
		super();
	}

	/**
	 * Inserts the text at the caret; false only if the caret is not in the document.
	 */
	@Override
	public boolean insertion(String s) {
		try {
			getDocument().insertString(getCaretPosition(), s, null);
			return true;
		} catch (BadLocationException e) {
			return false;
		}
	}

	/**
	 * Follows the viewport's width only while the text is narrower than it, so the background
	 * fills the view; wider text keeps its own width instead of wrapping.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		Component parent = getParent();
		// A pane not yet added tracks the width; once the text is wider than the parent, tracking
		// stops and a scroll pane scrolls sideways.
		return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
	}

	/**
	 * Sixteen left tab stops spaced by the preferred tab pitch.
	 */
	public static void setTabs(JTextPane pane) {
		ScrolledDocument.setTabs(pane);
	}
}
