/*
 * A Swing panel wrapping a non-wrapping text pane, used both as an output area (append, jam, error
 * styling) and as a small Emacs-style editor with incremental search, kill and yank, auto-indent
 * and bracket-pair highlighting. A key event dispatcher registered with the global
 * KeyboardFocusManager sends every key event to Search.processKEH while the pane has focus;
 * returning true there consumes the event. Search keeps its incremental-search state as a list
 * that is replayed from the start on every key. Edits go through safeInsertString and
 * safeRemoveText, which swallow BadLocationException, and change listeners fire only when the text
 * differs from the last text recorded in known. Styling is queued through MyExecuteLater and
 * repaints the whole document, and whenDeleted must be called to unregister the dispatcher.
 */
package evsaZa;

import jalnobex.GBL;
import jalnobex.MainMenu;
import jalnobex.PreferencesMenu;

import fonts.MyFonts;

import interp.Crack;
import interp.Token;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import utilities.KeyEventHolder;
import utilities.MyExecuteLater;
import utilities.NoWrapJTextPane;
import utilities.S;
import utilities.SelectGreek;
import utilities.WarningFrame;

public class ScrolledDocument extends JPanel {
	/**
	 * The only text component; every search, edit and styling step reads or writes its Document.
	 */
	NoWrapJTextPane source;
	JScrollPane sourceScrollPane;
	JLabel title;
	/**
	 * Full error style: red, italic, bold and underlined.
	 */
	SimpleAttributeSet errorAttr;
	/**
	 * Red foreground only, with none of the extra decoration of errorAttr.
	 */
	SimpleAttributeSet errorColor;
	/**
	 * Empty at first; setNormalColor gives it a foreground, and showAttributes resets the whole
	 * document to it.
	 */
	SimpleAttributeSet normalAttr;
	/**
	 * Pale background used to mark the span from an opener to its closer.
	 */
	SimpleAttributeSet pairAttr;

	/**
	 * Markers stored in the search list; Forward resumes after the current match and Reverse
	 * resumes one character before it.
	 */
	enum SearchDirective {
		Forward, Reverse
	};

	public ScrolledDocument(String name) {
		super();
		setName(name);
		setLayout(new BorderLayout());
		// The anonymous subclass routes the pane's insertion hook to doInsertion, which replaces
		// the selection or inserts at the caret.
		source = new NoWrapJTextPane() {
			@Override
			public boolean insertion(String s) {
				return ScrolledDocument.this.doInsertion(s);
			}

		};
		Font font = MyFonts.scale(12);
		source.setFont(font);
		errorColor = new SimpleAttributeSet();
		errorAttr = new SimpleAttributeSet();
		StyleConstants.setForeground(errorColor, Color.RED);
		StyleConstants.setForeground(errorAttr, Color.RED);
		StyleConstants.setItalic(errorAttr, true);
		StyleConstants.setBold(errorAttr, true);
		StyleConstants.setUnderline(errorAttr, true);

		pairAttr = new SimpleAttributeSet();
		StyleConstants.setBackground(pairAttr, pairColor);

		normalAttr = new SimpleAttributeSet();
		sourceScrollPane = new JScrollPane(source);
		setSize(1, 1);
		// On every resize the caret is reset so that the pane scrolls it back into view.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				bringCaretToView(source);
			}
		});
		title = new JLabel(name, SwingConstants.CENTER);
		title.setPreferredSize(new Dimension(100, 20));

		title.setOpaque(true);
		title.setBackground(Color.white);
		// The label is built in every case, so setFont can always size it, but it is shown only
		// for a non-empty name.
		if (!"".equals(name)) {
			this.add(title, BorderLayout.NORTH);
		}
		this.add(sourceScrollPane, BorderLayout.CENTER);
		// Document events feed notifyListeners; caret moves restyle only while matchThings is on.
		source.getDocument().addDocumentListener(listener);
		source.addCaretListener(caretListener);
		setVisible(true);

		// The dispatcher sees key events for the whole application and stays registered until
		// whenDeleted removes it.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(keyEventDispatcher);
	}

	public void obtainFocus() {
		source.requestFocus();
	}

	static int counter = 0;

	/**
	 * Events are ignored (false) unless the pane has focus; a true result stops further dispatch,
	 * so the pane never receives keys handled here.
	 */
	KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		public boolean dispatchKeyEvent(KeyEvent e) {
			if (!source.hasFocus()) {
				return false;
			}
			boolean rval = interceptKeyEvent(new KeyEventHolder(e, e.getID()));
			return rval;
		}
	};

	/**
	 * Shared background for the bracket-pair span and, temporarily, for error ranges.
	 */
	static Color pairColor = new Color(225, 255, 255);

	// Key codes that are ignored when they carry no character (modifier keys)
	int[] filterCodes = { KeyEvent.VK_UNDEFINED, KeyEvent.VK_CONTROL,
			KeyEvent.VK_SHIFT, KeyEvent.VK_ALT, KeyEvent.VK_META };

	/**
	 * True only for events with no character whose code is one of filterCodes, e.g. pressing Shift
	 * alone gives CHAR_UNDEFINED with VK_SHIFT and is filtered.
	 */
	boolean filterModifiers(KeyEventHolder keh) {
		if (keh.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
			return false;
		}
		for (int code : filterCodes) {
			if (keh.isKeyCode(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Building a SnapShot is itself the push: it records text and caret onto snapShots, or, when
	 * the text equals the top entry, only updates that entry's caret and is discarded.
	 */
	class SnapShot {
		String text;
		int position;

		public SnapShot() {
			text = safeGetText();
			position = source.getCaretPosition();
			if (snapShots.size() > 0) {
				SnapShot previous = snapShots.get(snapShots.size() - 1);
				if (previous.text.equals(text)) { // merge into top
					previous.position = position;
					return;
				}
			}
			snapShots.add(this);
			int totalSize = 0;
			// Oldest entries are dropped one at a time, recomputing the total each pass, until all
			// stored text is at most 1,000,000 characters.
			do {
				totalSize = 0;
				for (SnapShot s : snapShots) {
					totalSize += s.text.length();
				}
				if (totalSize > 1000000) {
					S.e("snapshot history got really big");
					snapShots.remove(0);
				}
			} while (totalSize > 1000000);
		}
	};

	String killAccumulator = "";
	ArrayList<SnapShot> snapShots = new ArrayList<>();

	/**
	 * A snapshot is taken before every key press, so the top entry equals the current text and is
	 * discarded; the one below is popped and applied. E.g. history [A, B] with text B: alt-z
	 * leaves an empty history and text A, and the next key press pushes A again.
	 */
	public void restore() {
		int last = snapShots.size() - 1;
		if (last < 0) {
			return;
		}
		snapShots.remove(last);
		last = snapShots.size() - 1;
		if (last < 0) {
			return;
		}
		SnapShot previous = snapShots.get(last);
		snapShots.remove(last);
		safeSetText(previous.text);
		source.setCaretPosition(previous.position);
	}

	/**
	 * The last command character ('k', 'p', 'n', '<', '>' and so on) or 0; it chains kills, keeps
	 * the sticky column and lets ctrl-w know which region to kill.
	 */
	int hiddenLastCommand = 0;

	void setLastCommand(int c) {
		hiddenLastCommand = c;
	}

	int getLastCommand() {
		return hiddenLastCommand;
	}

	// Scroll so that the caret's line is vertically centered in the viewport
	public static void centerLineInScrollPane(JTextComponent component) {
		Container container = SwingUtilities.getAncestorOfClass(JViewport.class,
				component);
		if (container == null)
			return;
		try {
			Rectangle r = (Rectangle) component.modelToView2D(component.getCaretPosition());
			JViewport viewport = (JViewport) container;
			int extentHeight = viewport.getExtentSize().height;
			int viewHeight = viewport.getViewSize().height;
			// E.g. caret line at y=500 and height 16, extent 200, view 1000: y = 500 - 92 = 408,
			// kept below the limit 800.
			int y = Math.max(0, r.y - ((extentHeight - r.height) / 2));
			y = Math.min(y, viewHeight - extentHeight);
			viewport.setViewPosition(new Point(0, y));
		} catch (BadLocationException ble) {
		}
	}

	/**
	 * Key handling state: lastFoundThing is the last non-empty string found and is reused by a
	 * repeated ctrl-s or ctrl-r; markedAt is the mark set by escape-< or escape->.
	 */
	class Search {
		String lastFoundThing = null;
		int markedAt = 0;

		public Search() {
		}

		/**
		 * The result is kept in lastProcessed so that non-press events for the same key get the
		 * same answer as the press.
		 */
		public boolean processKEH(KeyEventHolder keh) {
			if (PreferencesMenu.debugKeystrokes.has()) {
				S.p("keh:" + keh);
			}
			lastProcessed = processKEHWorker(keh);
			if (PreferencesMenu.debugKeystrokes.has()) {
				S.p("\tresult:" + lastProcessed);
			}
			return lastProcessed;
		}

		// Comment out all lines at caret, or all lines selected
		void processMetaSlash() {
			// Lines are toggled from the last selected line back to the first, so an edit never
			// shifts the offsets of lines still to visit. Starting at end - 1 means a selection
			// ending just after a newline leaves the following line alone. E.g. lines at 10, 15
			// and 20 with strt 10: offsets 20, 15 and 10 are toggled, then caret 9 stops the loop.
			if (ScrolledDocument.this.hasSelection()) {
				getWorkingText();
				int end = getSelectionEnd();
				int strt = getStartOfLine(caseSensitiveText,
						getSelectionStart());
				int caret = end - 1; // start at end
				while (true) {
					caret = getStartOfLine(caseSensitiveText, caret);
					processMetaSlashWorker(caret);
					if (caret == 0) {
						break;
					}
					caret--;
					if (caret <= strt) {
						break;
					}
				}
			} else {
				processMetaSlashWorker(source.getCaretPosition());
			}
		}

		/**
		 * A line counts as commented when it starts with optional blanks and "//"; that first "//"
		 * is removed, otherwise "//" is inserted at column 0, before any indent.
		 */
		void processMetaSlashWorker(int caret) {
			getWorkingText();
			if (caseSensitiveText.length() == 0) {
				return;
			}
			int sol = getStartOfLine(caseSensitiveText, caret);
			int eol = getEndOfLine(caseSensitiveText, caret);
			String line = caseSensitiveText.substring(sol, eol);
			boolean already = line.matches("\\s*//.*");
			if (already) {
				int offset = line.indexOf("//");
				safeRemoveText(sol + offset, 2);
			} else {
				safeInsertString(sol, "//", normalAttr);
			}
		}

		// Handles one key event; returns true when the event was consumed
		public boolean processKEHWorker(KeyEventHolder keh) {
			// Only presses are acted on.
			if (!keh.pressedP()) {
				return lastProcessed;
			}
			// Shift+Enter runs MainMenu.executeOnce and then keeps going, so the Enter itself is
			// still handled below.
			if (keh.shiftP() && KeyEvent.VK_ENTER == keh.getKeyChar()) {
				MainMenu.executeOnce();
			}
			getWorkingText(); // sets up for next routines
			// Taken before any edit, so alt-z can step back over this key.
			new SnapShot();
			// With normalControlA set, unprefixed ctrl-a and alt-a end any search and go to the
			// pane; without it only escape-prefixed ones are passed on, and an escaped alt-a
			// leaves a search running.
			if (PreferencesMenu.normalControlA.has()) {
				if (!lastWasEscape && keh.isCtrl('a')) {
					stop();
					return false;
				}
				if (!lastWasEscape && keh.isAlt('a')) {
					stop();
					return false;
				}
			} else {
				if (lastWasEscape && keh.isCtrl('a')) {
					stop();
					return false;
				}
				if (lastWasEscape && keh.isAlt('a')) {
					return false;
				}
			}
			char ch = keh.getKeyChar();
			if (filterModifiers(keh)) {
				return false;
			}
			if (wasBasicMovement(keh)) {
				lastWasEscape = false;
				return true;
			}
			// The prefix is captured and then cleared, so it applies to exactly one following key.
			boolean amEscaped = lastWasEscape;
			if (isKillCommand(keh, amEscaped)) {
				lastWasEscape = false;
				return true;
			}
			lastWasEscape = false;
			if (amEscaped && wasEscapeMovement(keh)) {
				stop();
				return true;
			}
			// Escape ends a running search; otherwise it arms the prefix for the next key.
			if (keh.isChar('\u001b')) {
				if (fsm.size() != 0) {
					stop();
				} else {
					lastWasEscape = true;
				}
				return true;
			}

			// Inserts the character chosen in the Greek picker, which opens at the panel's screen
			// location, at the caret.
			if (keh.isAlt('\\')) {
				String rval = SelectGreek.selectGreek(getLocationOnScreen());
				int caret = source.getCaretPosition();
				safeInsertString(caret, rval, normalAttr);
				return true;
			}

			// ctrl or meta slash: toggle line comments
			if ((keh.metaP() || keh.ctrlP()) && keh.isKeyCode('/')) {
				processMetaSlash();
				return true;
			}
			// Alt-x, alt-c and alt-v are left for the pane and menus to handle.
			if (keh.isAlt('x')) {
				return false;
			}
			if (keh.isAlt('c')) {
				return false;
			}
			if (keh.isAlt('v')) {
				return false;
			}
			// Deletes the character under the caret, except when the caret is on the last
			// character or past it (e.g. length 5, caret 4: nothing is removed).
			if (keh.isAlt('d')) {
				int caret = source.getCaretPosition();
				int len = caseSensitiveText.length();
				if (len > 0 && (caret < len - 1)) {
					safeRemoveText(caret, 1);
				}
				stop();
				return true;
			}
			if (keh.isCtrl('l')) {
				ScrolledDocument.centerLineInScrollPane(source);
				return true;
			}

			if (keh.isAlt('a')) {
				int to = getStartOfLine(caseSensitiveText,
						source.getCaretPosition());
				moveTo(to);
				setLastCommand('a');
				stop();
				return true;
			}
			// The kill buffer is not cleared, so ctrl-y can yank it again.
			if (keh.isCtrl('y')) {
				setLastCommand('y');
				safeInsertString(source.getCaretPosition(), killAccumulator,
						normalAttr);
				stop();
				return true;
			}
			// Opens a line: the newline goes in at the caret and the caret stays before it.
			if (keh.isAlt('o')) {
				stop();
				setLastCommand('o');
				int caret = source.getCaretPosition();
				safeInsertString(caret, "\n", normalAttr);
				source.setCaretPosition(caret);
				return true;
			}

			if (keh.isCtrl('s')) {
				// a repeated search with nothing typed reuses the last found string
				if (fsm.size() == 0) {
					fsm.add(Integer.valueOf(source.getCaretPosition()));
				}
				if (fsm.size() == 2) {
					if (lastFoundThing != null) {
						fsm.add(lastFoundThing);
					}
				} else {
					fsm.add(SearchDirective.Forward);
				}
				replay(fsm);
				setLastCommand('s');
				return true;
			}
			if (keh.isCtrl('r')) {
				if (fsm.size() == 0) {
					fsm.add(Integer.valueOf(source.getCaretPosition()));
				}
				if (fsm.size() == 2) {
					if (lastFoundThing != null) {
						fsm.add(lastFoundThing);
					}
				} else {
					fsm.add(SearchDirective.Reverse);
				}
				replay(fsm);
				setLastCommand('r');
				return true;
			}

			if (keh.isAlt('z')) {
				restore();
				setLastCommand('z');
				return true;
			}
			if (filterModifiers(keh)) {
				S.e("filterModifiers:" + keh);
				return false; // e.g., alt-alt
			}
			// Any other key breaks kill chains and the sticky column.
			setLastCommand(0);
			// With no search running, keys go to auto-indent when that preference is on, else to
			// the pane.
			if (fsm.size() == 0) {
				if (PreferencesMenu.dialogAutoIndent.has()) {
					return processAutoIndent(keh);
				}
				return false;
			}
			// otherwise, we're handling our own fsm
			if (ch == KeyEvent.VK_BACK_SPACE || ch == KeyEvent.VK_DELETE) {
				fsm.remove(fsm.size() - 1);
				replay(fsm);
			} else if (ch == KeyEvent.VK_TAB || ((' ' <= ch) && (ch <= ((char) 127)))) {
				fsm.add(Character.valueOf(ch));
				replay(fsm);
			} else {
				stop();
				return false; // discontinue search operation
			}
			return true; // yep, it was processed
		}

		String caseSensitiveText = "";
		String ignoreCaseText = "";

		/**
		 * Helpers read caseSensitiveText, so this must run again after each edit before the next
		 * helper call, as processTab does after removing the indent.
		 */
		void getWorkingText() {
			caseSensitiveText = safeGetText();
			ignoreCaseText = caseSensitiveText.toLowerCase();
		}

		/**
		 * Three cases: between "{" and "}" the closer moves to its own line and the caret sits on
		 * an extra-tabbed blank line; after "{" alone one extra tab is added; otherwise the line's
		 * indent is copied. E.g. "\t{}" with caret 2 inserts "\n\t\t\n\t" and puts the caret at 5.
		 */
		void processNL() {
			getWorkingText();
			int caret = source.getCaretPosition();
			String indent = lineIndent(caret);
			if (caret > 0 && caret < caseSensitiveText.length()
					&& ('{' == caseSensitiveText.charAt(caret - 1))
					&& ('}' == caseSensitiveText.charAt(caret))) {
				// Starting from -1 cancels the "{}" pair itself, so only further unclosed braces
				// on the line add tabs.
				indent += lineNetOpens(caret, -1);
				safeInsertString(caret, "\n" + indent + "\t" + "\n" + indent,
						normalAttr);
				source.setCaretPosition(caret + 1 + indent.length() + 1);
			} else if (caret > 0 && caret < caseSensitiveText.length()
					&& ('{' == caseSensitiveText.charAt(caret - 1))) {
				safeInsertString(caret, "\n" + indent + "\t", normalAttr);
				source.setCaretPosition(caret + 1 + indent.length() + 1);
			} else {
				safeInsertString(caret, "\n" + indent, normalAttr);
				source.setCaretPosition(caret + 1 + indent.length());
			}
		}

		/**
		 * Mid-line a literal tab is inserted; at a line start the existing leading blanks are
		 * replaced by the indent derived from the previous non-blank line.
		 */
		void processTab() {
			// at beginning of line: re-indent to match the previous line
			getWorkingText();
			int caret = source.getCaretPosition();
			int sol = getStartOfLine(caseSensitiveText, caret);
			String tab = "\t";
			if (caret != sol) {
				safeInsertString(caret, tab, normalAttr);
				source.setCaretPosition(caret + 1);
			} else {
				// work at beginning of line
				String leading = lineIndent(sol);
				safeRemoveText(sol, leading.length());
				getWorkingText();
				String plw = previousLineIndent(sol);
				if (sol < caseSensitiveText.length()
						&& '}' == caseSensitiveText.charAt(sol)
						&& plw.length() > 0) {
					// this line starts with a close brace: one tab less
					// than the previous line's indent
					plw = plw.substring(1);
				}
				safeInsertString(sol, plw, normalAttr);
				source.setCaretPosition(sol + plw.length());
			}
		}

		/**
		 * Walks back to the nearest earlier line with content and returns its leading blanks plus
		 * one tab per net unclosed "{" on it, e.g. "\tif (x) {" gives "\t\t"; returns "" when
		 * there is no such line.
		 */
		String previousLineIndent(int start) {
			int sol = start;
			int eol;
			while (true) {
				if (sol <= 0) {
					return "";
				}
				sol--;
				sol = getStartOfLine(caseSensitiveText, sol);
				eol = getEndOfLine(caseSensitiveText, sol);
				String leading = lineIndent(sol);
				if (sol + leading.length() == eol) {
					continue; // skip lines having no content
				}
				// compute line's net brace count
				String more = lineNetOpens(sol, 0);
				return leading + more;
			}
		}

		/**
		 * Tokenizes the whole text with Crack and counts tokens on the caret's line whose text is
		 * exactly "{" (+1) or "}" (-1), starting from extra; a total of zero or less yields "".
		 */
		String lineNetOpens(int at, int extra) {
			int sol = getStartOfLine(caseSensitiveText, at);
			int eol = getEndOfLine(caseSensitiveText, at);
			Crack cracked = new Crack(new String[] {}, 49L);
			S.e("crack 1");
			ArrayList<Token> tokens = cracked.crack(caseSensitiveText);
			for (Token tok : tokens) {
				if (tok.start < sol) {
					continue;
				}
				if (tok.start >= eol) {
					break;
				}
				if (tok.gets().equals("{")) {
					extra++;
				}
				if (tok.gets().equals("}")) {
					extra--;
				}
			}

			// add <extra> tab-stops
			String rval = "";
			while (extra-- > 0) {
				rval += "\t";
			}
			return rval;
		}

		/**
		 * Kill commands: escape-d kills to the end of the next word, escape-backspace kills back
		 * to the previous word start (prepended to the buffer), and alt-k kills to the end of the
		 * line, or just the newline when the caret already sits on it.
		 */
		boolean isKillCommand(KeyEventHolder keh, boolean amEscaped) {
			char ch = keh.getKeyChar();
			int caret = source.getCaretPosition();
			int to = caret;
			String within = caseSensitiveText;
			boolean prepend = false;
			int len = safeGetText().length();
			if (keh.isChar('d') && amEscaped) {
				// escape-d: kill to end of word
				to = endOfWord(within, caret);
			} else if ((ch == KeyEvent.VK_DELETE && amEscaped)
					|| (ch == KeyEvent.VK_BACK_SPACE && amEscaped)) {
				to = caret;
				caret = previousWord(within, to);
				prepend = true;
			} else if (keh.isAlt('k')) {
				to = getEndOfLine(within, caret);
				if (to == caret && to < len) {
					to++;
				}
			} else if (keh.isCtrl('w')) { // kill region (between < and >)
				if (getLastCommand() == '>') {
					int length = caseSensitiveText.length();
					if (markedAt >= 0 && markedAt < length) {
						String taken = safeRemoveText(markedAt, length - markedAt);
						if (taken != null) {
							killAccumulator = taken;
						}
					}
				} else if (getLastCommand() == '<') {
					int length = caseSensitiveText.length();
					if (markedAt >= 0 && markedAt < length) {
						String taken = safeRemoveText(0, markedAt);
						if (taken != null) {
							killAccumulator = taken;
						}
					}
				}
				setLastCommand('w');
				stop();
				return true;
			} else {
				return false;
			}
			// if it's not a repeat, zap previous kill marker
			if (getLastCommand() != 'k') {
				killAccumulator = "";
			}
			String taken = null;
			taken = safeRemoveText(caret, to - caret);
			if (taken != null) {
				if (prepend) {
					killAccumulator = taken + killAccumulator;
				} else {
					killAccumulator += taken;
				}
			}
			stop();
			setLastCommand('k');
			return true;
		}

		char[] intercept = { 'a', 'w', 'd', 'l', 'k', 'y', 'z' };
		/**
		 * Basic movements are alt-keys; escape movements need a preceding escape.
		 */
		char[] basicMovements = { 'p', 'n', 'f', 'b', 'e' };
		char[] escapeMovements = { 'f', 'b', '>', '<' };

		/**
		 * Out-of-range targets are ignored, so alt-b at 0 or alt-f at the end does nothing.
		 */
		void moveTo(int caret) {
			if (caret < 0 || caret > caseSensitiveText.length()) {
				return;
			}
			source.setCaretPosition(caret);
		}

		/**
		 * Openers and closers pair by index; a quote pairs with itself.
		 */
		String lefts = "{[(\"'";
		String rights = "}])\"'";

		boolean processAutoIndent(KeyEventHolder keh) {
			// Typing a bracket, quote, Enter or Tab over a selection first deletes it.
			if (hasSelection()) {
				char typed = keh.getKeyChar();
				if (lefts.indexOf(typed) >= 0 || rights.indexOf(typed) >= 0
						|| typed == KeyEvent.VK_ENTER || typed == KeyEvent.VK_TAB) {
					replaceSelection("");
				}
			}

			getWorkingText();
			// a selection is left only for keys that the text pane handles
			int caret = source.getCaretPosition();
			int eol = getEndOfLine(caseSensitiveText, caret);
			int sol = getStartOfLine(caseSensitiveText, caret);
			char ch = keh.getKeyChar();
			if (ch == KeyEvent.VK_BACK_SPACE || ch == KeyEvent.VK_DELETE) {
				if (hasSelection()) {
					return false;
				}
				if (caret == sol) {
					return false;
				}
				// Example: "(  )" with caret 1 gives nnw 3, so 2 + 3 - 1 = 4 characters are
				// removed from 0, taking the whole empty pair.
				char before = caseSensitiveText.charAt(caret - 1);
				int nnw = nextNonWhite(caseSensitiveText, caret);
				if (nnw >= caseSensitiveText.length()) {
					return false;
				}
				char at = caseSensitiveText.charAt(nnw);
				int i = lefts.indexOf(before);
				if (i < 0) {
					return false;
				}
				int j = rights.indexOf(at);
				if (i != j) {
					return false;
				}
				// deleting an opener also deletes its empty closer
				source.setCaretPosition(caret - 1);
				safeRemoveText(caret - 1, 2 + nnw - caret);
				return true;
			}
			int i = rights.indexOf(ch);
			// This check comes before the opener check, so a quote typed before an existing quote
			// steps over it instead of inserting another pair.
			if (caret != eol && i >= 0) {
				char at = caseSensitiveText.charAt(caret);
				// typing a closer just before the same closer steps over it
				if (at == ch) {
					source.setCaretPosition(caret + 1);
					return true;
				}
			}

			i = lefts.indexOf(ch);
			if (i >= 0) {
				// The closer goes in first and the opener at the same offset, leaving "()" with
				// the caret between.
				safeInsertString(caret, rights.substring(i, i + 1), normalAttr);
				safeInsertString(caret, lefts.substring(i, i + 1), normalAttr);
				source.setCaretPosition(caret + 1);
				return true;
			}

			if (ch == KeyEvent.VK_ENTER) {
				processNL();
				return true;
			}

			if (keh.getKeyChar() == KeyEvent.VK_TAB) {
				processTab();
				return true;
			}

			return false;
		}

		// index of the first character at or after caret that is not
		// blank, tab or newline; caret if there is none
		int nextNonWhite(String s, int caret) {
			for (int ptr = caret; ptr < s.length(); ptr++) {
				if ("\t \n".indexOf(s.charAt(ptr)) < 0) {
					return ptr;
				}
			}
			return caret;
		}

		/**
		 * True when the caret's line has only blanks before a "}".
		 */
		boolean lineStartsWithCurly(int pos) {
			pos = getStartOfLine(caseSensitiveText, pos);
			while (true) {
				if (pos >= caseSensitiveText.length()) {
					return false;
				}
				if ('}' == caseSensitiveText.charAt(pos)) {
					return true;
				}
				if ("\t ".indexOf(caseSensitiveText.charAt(pos)) < 0) {
					return false;
				}
				pos++;
			}
		}

		/**
		 * The leading tabs and spaces of the caret's line; a negative offset gives "".
		 */
		String lineIndent(int caret) {
			String rval = "";
			if (caret < 0) {
				return "";
			}
			int sol = getStartOfLine(caseSensitiveText, caret);
			int eol = getEndOfLine(caseSensitiveText, caret);
			for (; sol < eol; sol++) {
				char ch = caseSensitiveText.charAt(sol);
				if ("\t ".indexOf(ch) < 0) {
					break;
				}
				rval += ch;
			}
			return rval;
		}

		boolean lineEndsWithCurly(int caret) {
			if (caret < 0) {
				return false;
			}
			int sol = getStartOfLine(caseSensitiveText, caret);
			int eol = getEndOfLine(caseSensitiveText, caret);
			boolean endsCurly = false;
			for (; sol < eol; sol++) {
				char ch = caseSensitiveText.charAt(sol);
				if (caseSensitiveText.substring(sol).startsWith("//")
						|| caseSensitiveText.substring(sol).startsWith("/*")) {
					break;
				}
				if ("\t ".indexOf(ch) < 0) {
					endsCurly = ('{' == ch);
				}
			}
			return endsCurly;
		}

		/**
		 * Returns the offset just after the previous newline, or 0; for empty text the argument
		 * comes back unchanged, and it must be at most the text length.
		 */
		int getStartOfLine(String text, int to) {
			if (text.length() == 0) {
				return to;
			}
			if (to == 0) {
				return to;
			}
			while (to != 0) {
				if ('\n' == text.charAt(to - 1)) {
					return to;
				}
				to--;
			}
			return 0;
		}

		/**
		 * Returns the offset of the next newline at or after to, or the text length; a caret on a
		 * newline returns itself.
		 */
		int getEndOfLine(String text, int to) {
			int length = text.length();
			while (to < length && ('\n' != text.charAt(to))) {
				to++;
			}
			return to;
		}

		/**
		 * Word characters are letters, digits, '_' and '$'; caret must be below the text length.
		 */
		boolean atAlpha(String text, int caret) {
			String ch = text.substring(caret, caret + 1);
			boolean rval = ch.matches("[_a-zA-Z0-9\\$]");
			return rval;
		}

		/**
		 * Skips non-word characters and then word characters; e.g. in "  foo bar" from 1 it
		 * returns 5. An offset of 0 returns 0.
		 */
		int endOfWord(String text, int start) {
			int end = text.length();
			if (start == 0) {
				return 0;
			}
			int scan = start;
			while (true) {
				if (scan >= end) {
					break;
				}
				if (atAlpha(text, scan)) {
					break;
				}
				scan++;
			}
			while (true) {
				if (scan >= end) {
					break;
				}
				if (!atAlpha(text, scan)) {
					break;
				}
				scan++;
			}
			return scan;
		}

		/**
		 * Backs over non-word and then word characters and returns that word's start; e.g. "foo
		 * bar" from 7 returns 4.
		 */
		int previousWord(String text, int start) {
			if (start == 0) {
				return 0;
			}
			int scan = start - 1;
			while (true) {
				if (scan < 0) {
					break;
				}
				if (atAlpha(text, scan)) {
					break;
				}
				scan--;
			}
			while (true) {
				if (scan < 0) {
					break;
				}
				if (!atAlpha(text, scan)) {
					break;
				}
				scan--;
			}
			if (scan < 0) {
				scan = 0;
			} else if (scan < start) {
				scan++;
			}
			return scan;
		}

		/**
		 * '>' and '<' set markedAt to the caret and jump to the end or start; recording the
		 * command lets an immediate ctrl-w kill that region.
		 */
		boolean wasEscapeMovement(KeyEventHolder keh) {
			char oneOf = 0;
			for (char scn : escapeMovements) {
				if (keh.isChar(scn)) {
					oneOf = scn;
				}
			}
			if (oneOf == 0) {
				return false;
			}
			getWorkingText();
			String text = caseSensitiveText;
			int caret = source.getCaretPosition();
			int to = caret;
			switch (oneOf) {
			case '>':
				markedAt = caret;
				moveTo(text.length());
				break;
			case '<':
				markedAt = caret;
				moveTo(0);
				break;
			case 'f':
				to = endOfWord(text, caret);
				moveTo(to);
				break;
			case 'b':
				caret = previousWord(text, caret);
				moveTo(caret);
				break;
			}
			stop();
			setLastCommand(oneOf);
			return true;
		}

		/**
		 * Column kept across consecutive alt-p and alt-n so moving over short lines does not lose
		 * it.
		 */
		int stickyX = 0;

		boolean wasBasicMovement(KeyEventHolder keh) {
			char oneOf = 0;
			for (char scn : basicMovements) {
				if (keh.isAlt(scn)) {
					oneOf = scn;
				}
			}
			if (oneOf == 0) {
				return false;
			}
			getWorkingText();
			String text = caseSensitiveText;
			int caret = source.getCaretPosition();
			int to = caret;
			switch (oneOf) {
			case 'f':
				moveTo(caret + 1);
				break;
			case 'e':
				to = getEndOfLine(text, caret);
				moveTo(to);
				break;
			case 'b':
				moveTo(caret - 1);
				break;
			// E.g. "abc\nde" with caret 6: stickyX 2, the previous line starts at 0, so the caret
			// goes to 2. On the first line it stays put.
			case 'p':
				if (getLastCommand() != 'p' && getLastCommand() != 'n') {
					// stickyX is reset unless this is a successive motion
					stickyX = caret - getStartOfLine(text, caret);
				}
				to = getStartOfLine(text, caret);
				if (to == 0) {
					break;
				}
				to--;
				if (to != 0) {
					to = getStartOfLine(text, to);
					int endOfTargetLine = getEndOfLine(text, to);
					to += stickyX;
					if (to > endOfTargetLine) {
						to = endOfTargetLine;
					}
				}
				moveTo(to);
				break;
			// E.g. "ab\ncdef" with caret 1: the next line starts at 3, plus stickyX 1 gives 4;
			// when the next line start is at or past the text length, nothing moves.
			case 'n':
				if (getLastCommand() != 'p' && getLastCommand() != 'n') {
					stickyX = caret - getStartOfLine(text, caret);
				}
				to = getEndOfLine(text, caret);
				to++;
				if (to >= text.length()) {
					break;
				}
				int endOfTargetLine = getEndOfLine(text, to);
				to += stickyX;
				if (endOfTargetLine < to) {
					to = endOfTargetLine;
				}
				moveTo(to);
				break;
			}
			stop();
			setLastCommand(oneOf);
			return true;
		}

		/**
		 * All highlights are removed first, so at most one pink match shows; a negative start only
		 * clears.
		 */
		void highlight(int start, String what) {
			Highlighter highlighter = source.getHighlighter();
			DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(
					Color.pink);
			highlighter.removeAllHighlights();
			try {
				if (start < 0) {
					return;
				}
				highlighter.addHighlight(start, start + what.length(), painter);
			} catch (BadLocationException e) {
			}
		}

		void stop() {
			fsm.clear();
			highlight(-1, "");
		}

		/**
		 * Steps one character at a time from start; an all-lowercase string is matched against the
		 * lowercase copy, so "abc" finds "ABC" but "Abc" does not find "abc". An empty string
		 * matches at start; running off either end gives -1.
		 */
		int indexOf(boolean forward, String sought, int start) {
			if (start < 0) {
				return -1;
			}
			if (sought.length() == 0) {
				return start;
			}
			String within = caseSensitiveText;
			if (sought.equals(sought.toLowerCase())) {
				within = ignoreCaseText;
			}
			int ptr = start;

			while (true) {
				if (within.startsWith(sought, ptr)) {
					return ptr;
				}
				ptr += (forward ? 1 : -1);
				if (ptr < 0) {
					return -1;
				}
				if (!(ptr < within.length())) {
					break;
				}
			}
			return -1;
		}

		// fsm is [ start position, then typed characters, found strings
		// and search directions ... ]; replayed from scratch on every key
		int replayWorker(boolean forward, int start, String sought, Object[] fsm, int index) {
			int caret = start;

			caret = indexOf(forward, sought, start);
			// or wrap around on failure
			if (caret < 0) {
				// On failure the search wraps once: forward from 0, reverse from the last
				// character.
				if (forward) {
					caret = indexOf(true, sought, 0);
				} else {
					caret = indexOf(false, sought, caseSensitiveText.length() - 1);
				}
			}
			if (caret < 0) {
				highlight(-1, "");
				// nothing matches
				return -1;
			}
			if (index == fsm.length) {
				// all steps replayed: show the final match
				if (sought.length() > 0) {
					lastFoundThing = sought;
				}
				highlight(caret, sought);
				// The caret lands after the match, and the view is scrolled to it.
				source.setCaretPosition(caret + sought.length());
				bringCaretToView(source);
				return start + sought.length();
			}
			Object obj = fsm[index];
			if (SearchDirective.Forward.equals(obj)) {
				return replayWorker(true, caret + sought.length(), sought, fsm, index + 1);
			} else if (SearchDirective.Reverse.equals(obj)) {
				return replayWorker(false, caret - 1, sought, fsm, index + 1);
			}

			return replayWorker(forward, caret, sought + obj, fsm, index + 1);
		}

		/**
		 * fsm[0] must be the Integer start offset; replay always begins forward with an empty
		 * string.
		 */
		void replay(ArrayList<Object> fsm) {
			if (fsm.size() == 0) {
				return;
			}
			Object[] ary = fsm.toArray(new Object[0]);
			replayWorker(true, (Integer) ary[0], "", ary, 1);
		}

		ArrayList<Object> fsm = new ArrayList<Object>();
	}; // end of Search

	Search search = new Search();

	/**
	 * lastWasEscape is the one-key escape prefix; lastProcessed is the answer for the most recent
	 * press.
	 */
	boolean lastWasEscape = false;
	boolean lastProcessed = false;

	// Passes key events on to the editing/search handler; true consumes them
	boolean interceptKeyEvent(KeyEventHolder keh) {
		return search.processKEH(keh);
	}

	/**
	 * Sets the foreground color of normal text
	 * 
	 * @param c
	 */
	public void setNormalColor(Color c) {
		StyleConstants.setForeground(normalAttr, c);
	}

	static S myS = new S();

	boolean matchThings = false;
	/**
	 * While matchThings is on, every caret move queues a restyle with bracket pairing.
	 */
	CaretListener caretListener = e -> {
		if (matchThings) {
			showAttributes(true);
		}
	};

	/**
	 * Attribute-only changes such as restyling also fire here, but notifyListeners drops them
	 * because the text still equals known.
	 */
	DocumentListener listener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
			notifyListeners("insert");
		}

		public void removeUpdate(DocumentEvent e) {
			notifyListeners("remove");
		}

		public void changedUpdate(DocumentEvent e) {
			notifyListeners("changed");
		}
	};

	public void setFont(Font font) {
		// The pane's font, its tab stops and the title height all follow the new font.
		if (source == null) {
			return; // too early: text pane not created yet
		}
		source.setFont(font);
		title.setFont(font);
		NoWrapJTextPane.setTabs(source);
		title.setPreferredSize(new Dimension(100, font.getSize()));
		super.setFont(font);
		invalidate();
	}

	/**
	 * Each entry is a [start, end) offset pair.
	 */
	LinkedList<Integer[]> errors = new LinkedList<>();

	public void setMatchThings(boolean b) {
		matchThings = b;
	}

	ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	/**
	 * The caret is moved back one and then restored so that its position really changes and the
	 * pane scrolls to it; the offset is read from source, which every call here passes.
	 */
	public void bringCaretToView(JTextPane tp) {
		if (tp == null) {
			return;
		}

		int at = source.getCaretPosition();

		if (at == 0) {
			return;
		}

		tp.setCaretPosition(at - 1);
		tp.validate();
		tp.setCaretPosition(at);
		tp.validate();
	}

	/**
	 * Sixteen left tab stops at multiples of tabPitch * fontSize / 2, e.g. pitch 4 with a 12-point
	 * font gives stops at 24, 48 and so on up to 384.
	 */
	public static void setTabs(JTextPane pane) {
		TabStop[] tabs = new TabStop[16];
		int pitch = PreferencesMenu.getTabPitch() * pane.getFont().getSize() / 2;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = new TabStop((i + 1) * pitch, TabStop.ALIGN_LEFT, TabStop.LEAD_NONE);
		}
		TabSet tabSet = new TabSet(tabs);
		Style style = pane.getLogicalStyle();
		StyleConstants.setTabSet(style, tabSet);
		pane.setLogicalStyle(style);
	}

	public synchronized void append(String text) {
		append(text, false);
	}

	public synchronized void append(String s, boolean error) {
		AttributeSet aSet = error ? errorAttr : normalAttr;
		append(s, aSet);
	}

	/**
	 * With known blanked, the clear does not notify; known is then set to s so the append does not
	 * notify either, unless s starts with a newline that append drops.
	 */
	public synchronized void jam(String s) {
		known = "";
		safeClearText();
		known = s;
		append(s);
	}

	/**
	 * Moves the caret after the inserted text; a bad offset is silently ignored.
	 */
	public synchronized void insert(int start, String s, AttributeSet as) {
		Document d = source.getDocument();
		try {
			d.insertString(start, s, as);
			source.setCaretPosition(start + s.length());
		} catch (BadLocationException ble) {
		}
	}

	/**
	 * A leading newline is dropped only when the document is empty, e.g. "\nhello" into an empty
	 * pane gives "hello".
	 */
	public synchronized void append(String s, AttributeSet as) {
		Document d = source.getDocument();
		boolean stripLeadingNL = (d.getLength() == 0);
		int start = (stripLeadingNL && s.startsWith("\n")) ? 1 : 0;
		insert(d.getLength(), s.substring(start), as);
	}

	public synchronized String safeGetText() {
		Document d = source.getDocument();
		try {
			String txt = d.getText(0, d.getLength());
			return txt;
		} catch (BadLocationException ble) {
			return null;
		}
	}

	/*
	 * Poke warning to the world
	 */
	void updateWarn(int sz) {
		WarningFrame.addWarn("Ouput for " + warnWho.get(), (sz > warnSize),
				" is getting big! (>" + warnSize + ")");
	}

	// Replace all text; only the last warnSize characters are kept
	public void safeSetText(String text, boolean... asError) {
		// The optional flag selects errorAttr; e.g. with warnSize 100 and 250 characters of text,
		// only characters 150 to 249 are kept.
		boolean error = asError.length > 0 && asError[0];
		AttributeSet aSet = error ? errorAttr : normalAttr;
		safeClearText();
		int sz = text.length();
		if (sz > warnSize) {
			text = text.substring(text.length() - warnSize);
		}
		safeInsertString(0, text, aSet);
	}

	public void addInErrorColor(String what) {
		// Red only, unlike append with the error flag, which also uses bold, italic and underline.
		append(what, errorColor);
	}

	boolean doInsertion(String s) {
		// Every case returns true, so the pane never performs its own insertion; empty and null
		// strings change nothing.
		if ("".equals(s)) {
			return true;
		}
		if (s == null) {
			return true;
		}

		if (hasSelection()) {
			replaceSelection(s);
		} else {
			int caret = source.getCaretPosition();
			safeInsertString(caret, s, normalAttr);
		}
		return true;
	}

	public synchronized void safeInsertString(int where, String what, AttributeSet attr) {
		Document d = source.getDocument();
		try {
			// Offsets past the end are clamped to the end; a negative offset throws and the insert
			// is silently dropped.
			if (where > d.getLength()) {
				where = d.getLength();
			}
			d.insertString(where, what, attr);
		} catch (javax.swing.text.BadLocationException e) {
		}
	}

	public synchronized String safeRemoveText(int where, int length) {
		Document d = source.getDocument();
		String rval = null;
		try {
			// The text is captured before the removal so kill commands can store it; null means
			// nothing was captured.
			String txt = safeGetText();
			if ((where < txt.length() - 1) || (where + length < txt.length())) {
				rval = txt.substring(where, where + length);
			}
			d.remove(where, length);
		} catch (javax.swing.text.BadLocationException e) {
		}
		return rval;
	}

	// Clear ourselves of all text in a safe manner
	public synchronized void safeClearText() {
		try {
			source.getDocument().remove(0, source.getDocument().getLength());
		} catch (javax.swing.text.BadLocationException e) {
		}
		// After the clear, the size warning is reset and the panel repainted.
		updateWarn(0);
		invalidate();
		GBL.paintThis(this);
	}

	public synchronized void clearErrors() {
		// Forgets all error ranges, resets the styling, then restyles with bracket pairing.
		errors.clear();
		StyledDocument doc = source.getStyledDocument();
		doc.setCharacterAttributes(0, doc.getLength(), normalAttr, true);
		showAttributes(true);
	}

	// attributes are applied later, after pending events
	synchronized void showAttributes(boolean doPairs) {
		MyExecuteLater.later("mismatched", () -> {
			if (doPairs) {
				pairPairs();
			}
			StyledDocument doc = source.getStyledDocument();
			// Each run resets the whole document to normalAttr and then lays the pair span and
			// every error range over it.
			doc.setCharacterAttributes(0, doc.getLength(), normalAttr, true);
			if (mismatchStart != -1) {
				doc.setCharacterAttributes(mismatchStart, mismatchEnd - mismatchStart, pairAttr,
						true);
			}
			for (Integer[] e : errors) {
				// errorAttr gets the pale background only while error ranges are styled, then is
				// set back to white for other uses such as append.
				StyleConstants.setBackground(errorAttr, pairColor);
				doc.setCharacterAttributes(e[0], e[1] - e[0], errorAttr, true);
				StyleConstants.setBackground(errorAttr, Color.WHITE);
			}
		});
	}

	public synchronized void showAsError(int where, int to) {
		// The pair span is not recomputed, so the current one stays.
		errors.add(new Integer[] { where, to });
		showAttributes(false);
	}

	public void addChangeListener(ChangeListener cl) {
		// Removing first keeps at most one copy of a listener.
		changeListeners.remove(cl); // just in case
		changeListeners.add(cl);
	}

	static String openers = "{[(";
	static String closers = "}])";
	int mismatchStart = -1;
	int mismatchEnd = -1;

	// position of the opener matching the closer at position, or -1
	int openingOf(int position) {
		if (position < 0) {
			return -1;
		}
		String text = safeGetText();
		if (position >= text.length()) {
			return -1;
		}
		String c = text.substring(position, position + 1);
		int what = closers.indexOf(c);
		if (what < 0) {
			return -1;
		}
		String right = closers.substring(what, what + 1);
		String left = openers.substring(what, what + 1);
		Crack cracked = new Crack(new String[] {}, 49L);
		ArrayList<Token> tokens = cracked.crack(text);
		Stack<Integer> stack = new Stack<>();
		for (Token tok : tokens) {
			if (tok.type != Token.Type.OPR) {
				continue;
			}
			if (left.equals(tok.gets())) {
				stack.push(tok.start);
			}
			if (tok.start == position) { // is this token of interest?
				return (stack.size() > 0) ? stack.pop() : -1;
			}
			if (right.equals(tok.gets())) {
				if (stack.size() > 0) {
					stack.pop();
				}
			}
		}
		return -1;
	}

	// highlight from the opener matching the closer just before the caret
	void pairPairs() {
		// The span runs from the matching opener to the caret, so it covers the closer just typed;
		// both ends are reset first so no stale span remains.
		if (!PreferencesMenu.dialogMatchParens.has()) {
			return;
		}
		int position = source.getCaretPosition();
		int start = openingOf(position - 1);
		mismatchEnd = -1;
		mismatchStart = -1;
		if (start >= 0) {
			mismatchStart = start;
			mismatchEnd = position;
		}
	}

	interface GetWho {
		String get();
	}

	/**
	 * Integer.MAX_VALUE means text is never truncated and the warning never trips.
	 */
	int warnSize = Integer.MAX_VALUE;
	GetWho warnWho = () -> "unknown";

	public void setWarnSize(GetWho who, int n) {
		warnWho = who;
		warnSize = n;
	}

	String known = "";

	/**
	 * Listeners fire only when the text differs from known; the reason string becomes the event
	 * source.
	 */
	synchronized void notifyListeners(String reason) {
		String tmp = safeGetText();
		if (tmp.equals(known)) {
			return;
		}

		known = tmp;
		for (ChangeListener cl : changeListeners) {
			cl.stateChanged(new ChangeEvent(reason));
		}
	}

	// Lines are counted on demand rather than maintained
	public int lineCount() {
		int rval = 1;
		String s = safeGetText();
		if (s.length() == 0) {
			rval = 0;
		}
		for (int i = 0; i < s.length(); i++) {
			rval += (s.charAt(i) == '\n') ? 1 : 0;
		}
		return rval;
	}

	public void setEditable(boolean yes) {
		source.setEditable(yes);
	}

	public boolean isEmpty() {
		return "".equals(safeGetText());
	}

	public boolean hasSelection() {
		if (source.getSelectionStart() != source.getSelectionEnd()) {
			return true;
		}
		return false;
	}

	public int getSelectionStart() {
		return source.getSelectionStart();
	}

	public int getSelectionEnd() {
		return source.getSelectionEnd();
	}

	public void replaceSelection(String s) {
		source.replaceSelection(s);
	}

	/**
	 * Must run when the panel is discarded; until then the global manager keeps the dispatcher,
	 * which holds this panel.
	 */
	public void whenDeleted() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removeKeyEventDispatcher(keyEventDispatcher);
	}

	/**
	 * Standalone demo: opens a dialog holding one titled panel.
	 */
	public static void main(String[] args) {
		JDialog dialog = new JDialog();
		dialog.add(new ScrolledDocument("foo"));
		dialog.setSize(200, 400);
		dialog.setVisible(true);
	}

}
