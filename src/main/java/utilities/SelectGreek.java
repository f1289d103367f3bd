/*
 * Shows a dialog with a grid of text cells, one row per inner list with blank cells padding short
 * rows, under a field that takes a character as hex. Clicking a cell, pressing Enter on a marked
 * cell, or pressing Enter on valid hex ends the choice through finalValue. finalValue strips the
 * cell padding, removes the key dispatcher, disposes the dialog and hands the text to the
 * Callback. Closing the window hands over null instead. With a Callback the dialog is modal, so
 * the constructor blocks until the choice ends and returnValue can be read right after it.
 */
package utilities;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// displays a choice of arrayList<Arraylist<String>> as a grid of selectable options.
// Stops all processing until the user clicks or cancels
// deliver() is called either with no value or the user selection.

public class SelectGreek {

	ArrayList<ArrayList<String>> choices = new ArrayList<ArrayList<String>>();
	int width = 1;
	int height = 1;
	Font font;
	JPanel selectionPanel;
	JScrollPane selectionScrollPane;
	JPanel wholePanel;
	JDialog dialog;
	/**
	 * Last non-blank cell added by addOptions; its height sizes the dialog and the scroll step.
	 */
	Line lastLine = new Line("");
	/**
	 * Text last picked, or null after a cancel; set by finalValue before delivery.
	 */
	public String returnValue = null;
	JTextField unicode = new JTextField();
	KeyEventDispatcher keyDispatcher;
	/**
	 * getCursor treats any cell that is not white as the cursor, so this colour marks it.
	 */
	Color selected = new Color(51,175,255);
	Color lighted = new Color(102,255,255);
	Callback deliver;

	// for extracting aspects of cursor controls
	Pattern parser = Pattern.compile("^([+-]?)(.+)");
	Matcher matcher;

	boolean parseState(String s) {
		matcher = parser.matcher(s);
		return matcher.matches();
	}

	// rewrites the +/- state prefix of the button name and delivers it
	ActionListener buttonListener = e -> {
		JRadioButton btn = (JRadioButton) e.getSource();
		String str = btn.getName();
		if (parseState(str))
			str = matcher.group(2);
		str = ((btn.isSelected() ? "+" : "-") + str);
		btn.setName(str);
		if (deliver != null)
			deliver.deliver(str);
	};

	/**
	 * One grid cell, named with its own text; only non-blank cells react to clicks.
	 */
	class Line extends JPanel {
		JLabel lbl = null;
		Line self = this;

		public Line (String s) {
			super(new BorderLayout());
			setName(s);
			setBackground(Color.WHITE);
			lbl = new JLabel(s, SwingConstants.CENTER);
			add(lbl, BorderLayout.CENTER);
			if (!s.equals(""))
				addMouseListener(new MouseListener() {
					// A click delivers this cell's text at once, then whitens every cell and marks
					// this one.
					public void mouseClicked(MouseEvent e) {
						selectionPanel.requestFocusInWindow();
						finalValue(self);
						whiteout();
						select(self);
					}
					public void mousePressed(MouseEvent e) {}
					public void mouseReleased(MouseEvent e) {}
					public void mouseEntered(MouseEvent e) {}
					public void mouseExited(MouseEvent e) {}
				});
		}
		public String getText() {
			return lbl.getText();
		}
		public void setText(String s) {
			lbl.setText(s);
		}

	}

	public interface Callback {
		public void deliver(String value);
	}

	/**
	 * Casts each grid child to Line, so the grid must hold only Line cells, in row-major order.
	 */
	Line[] getLines() {
		Component[] comps = selectionPanel.getComponents();
		Line[] lines = new Line[comps.length];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (Line) comps[i];
		}
		return lines;
	}

	void select(Line line) {
		line.setBackground(selected);
	}

	void light(Line line) {
		line.setBackground(lighted);
	}

	// return the current cursor position if any is set.
	//if set, and clear is true, clear it.
	int getCursor(boolean clear) {
		Line[] lines = getLines();
		for (int i=0; i<lines.length; i++) {
			// The first non-white cell is the cursor; e.g. with cell 2 of 0..4 marked it returns
			// 2, and -1 when all are white.
			if (!lines[i].getBackground().equals(Color.WHITE)) {
				if (clear)
					lines[i].setBackground(Color.WHITE);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds width cells per row in row-major order so GridLayout lines them up; a missing entry
	 * becomes a blank cell, and each real entry gets one space on each side, e.g. " α ".
	 */
	void addOptions() {
		for (int row=0; row<choices.size(); row++) {
			for (int col=0; col<width; col++) {
				String str = "";
				if (col < choices.get(row).size())
					str = " " + choices.get(row).get(col) + " ";
				Line line = new Line(str);
				if (!str.equals(""))
					lastLine = line;
				line.setOpaque(true);
				selectionPanel.add(line);
				line.lbl.setFont(font);
			}
		}
	}

	/**
	 * Detaches the focus-manager dispatcher, which otherwise keeps seeing every key event in the
	 * application.
	 */
	void cleanup() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
		.removeKeyEventDispatcher(keyDispatcher);
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	void finalValue(Line line) {
		// The regex removes one space from each end, so " β " yields "β"; a null line keeps the
		// earlier returnValue.
		if (line != null)
			returnValue = line.getText().replaceAll("^ (.*) $", "$1");
		// A cell reading <cancel> counts as a cancel and delivers null.
		if (returnValue.equals("<cancel>"))
			returnValue = null;
		cleanup();
		deliver.deliver(returnValue);
	}

	void whiteout() {
		for (Line line : getLines())
			line.setBackground(Color.WHITE);
	}

	/**
	 * If a cell is marked, it is cleared and marked again; focus goes back to the grid.
	 */
	ActionListener crActionListener = e -> {
		int at = getCursor(true);
		if (at >= 0)
			select(getLines()[at]);
		selectionPanel.requestFocusInWindow();
	};

	static S myS = new S();

	public SelectGreek(Point los, String title, Component parent, ArrayList<ArrayList<String>> opts, Callback d) {
		deliver = d;  // a deliver means a modal
		if (d == null)
			S.e("BigSelection Expected a delivery mechanism");
		font = PreferencesMenu.getDialogFont();
		selectionScrollPane = new JScrollPane();
		selectionPanel = new JPanel();
		choices = opts;
		height = choices.size();
		width = 1;
		for (ArrayList<String>scn : choices)
			width = Math.max(width, scn.size());
		selectionPanel.setLayout(new GridLayout(height, width));
		selectionPanel.setBackground(Color.WHITE);
		selectionPanel.setFont(font);

		// After a resize the marked cell, if any, is found, every cell whitened and that cell
		// marked again.
		selectionPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				int at = getCursor(true);
				if (at >= 0) {
					whiteout();
					select(getLines()[at]);
				}
			}
		});

		addOptions(); //adds options to panels, but does not assemble panels

		selectionScrollPane = new JScrollPane(selectionPanel);
		selectionScrollPane.setFont(font);

		JPanel unicodePanel = new JPanel(new BorderLayout());
		unicodePanel.add(new JLabel("hex unicode:", SwingConstants.RIGHT), BorderLayout.WEST);
		unicodePanel.add(unicode, BorderLayout.CENTER);
		unicode.setFont(font);
		unicode.addActionListener(crActionListener);

		wholePanel = new JPanel(new BorderLayout());
		wholePanel.setBackground(Color.WHITE);
		wholePanel.add(selectionScrollPane, BorderLayout.CENTER);
		wholePanel.add(unicodePanel, BorderLayout.NORTH);
		wholePanel.setFont(font);

		//set up and add the contents
		dialog = new JDialog () {
			@Override
			public Dimension getPreferredSize() {
				// Width stays as packed; height is rows plus 4 cell heights, e.g. 3 rows of
				// 20-pixel cells give 140.
				Dimension spr = super.getPreferredSize();
				Dimension p = new Dimension(spr.width,
						(height+4) * lastLine.getPreferredSize().height);
				return p;
			}
		};

		if (title != null)
			dialog.setTitle(title);

		dialog.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				if (dialog != null)
					dialog.toFront();
			}
			public void componentShown(ComponentEvent e) {
				if (dialog != null)
					dialog.toFront();
			}
		});
		dialog.addWindowListener(new WindowAdapter() {
			// Closing by the window frame delivers null, like a cancel.
			public void windowClosing(WindowEvent we) {
				cleanup();
				deliver.deliver(null);
			}

			public void windowClosed(WindowEvent we) {
				dialog.dispose();
			}
		});
		dialog.add(wholePanel);

		// While installed, every key event in the application passes through interceptKeyEvent; a
		// true result consumes it.
		keyDispatcher = new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				boolean rval = interceptKeyEvent(new KeyEventHolder(e, e.getID()));
				return rval;
			}
		};

		rebuild();

		dialog.pack();

		dialog.setLocation(los);

		// must handle parents being on a second screen
		if (parent != null) {
			placeOnScreen(parent);
			if (parent instanceof Window)
				((Window) parent).addComponentListener(new ComponentAdapter() {
					public void componentHidden(ComponentEvent ce) {
						if (dialog != null)
							dialog.dispose();
					}
				});
		}

		try {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addKeyEventDispatcher(keyDispatcher);

			// While modal, setVisible returns only after cleanup hides the dialog; modality is
			// then dropped.
			dialog.setModal(deliver != null);
			dialog.setVisible(true);
			selectionPanel.requestFocusInWindow();
			dialog.setModal(false);
		} finally {
			// With no Callback the dialog is not modal, so setVisible returns at once and cleanup
			// disposes it right away.
			if (deliver == null)
				cleanup();
		}
	}

	int bottomMargin = 100;  // space kept free at the bottom of the screen

	void placeOnScreen(Component parent) {
		// Puts the dialog at the parent's right edge, on the screen that most covers the parent.
		// If that passes within 10 pixels of the screen's right edge it moves to the left side; it
		// is raised to keep bottomMargin free. E.g. on a 1920-wide screen, a parent at x 1700, 200
		// wide, with a 300-wide dialog gives tooFarRight 2200-1920+10=290, so x becomes
		// 1700-300-10=1390.
		Rectangle parentExtent = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
		Point at = new Point(parentExtent.x+parentExtent.width, parentExtent.y);
		Rectangle dialogExtent = new Rectangle(at, dialog.getSize());
		// find the screen which most covers parent
		GraphicsDevice device = SatelliteDialog.findBestScreen(parentExtent);
		Rectangle deviceExtent = device.getDefaultConfiguration().getBounds();
		// dialog is to the right of parent unless that throws it off screen.
		int tooFarRight = dialogExtent.x + dialogExtent.width - (deviceExtent.x + deviceExtent.width) + 10;
		if (tooFarRight > 0)
			dialogExtent.x = parentExtent.x - dialogExtent.width - 10;
		//if dialog is too low, just move it up
		int tooFarDown = dialogExtent.y + dialogExtent.height - (deviceExtent.y + deviceExtent.height) + bottomMargin;
		// E.g. a 300-high dialog at y 900 on a 1080-high screen gives 1200-1080+100=220, moving it
		// to y 680.
		if (tooFarDown > 0)
			dialogExtent.y -= tooFarDown;
		dialog.setLocation(dialogExtent.getLocation());
	}

	boolean interceptKeyEvent(KeyEventHolder keh) {
		// Only Enter is acted on, and only when pressedP holds; other keys pass through.
		if (keh.isKeyCode(KeyEvent.VK_ENTER)) {
			if (!keh.pressedP())
				return false;
			if (unicode.hasFocus()) {  //handle unicode heX
				try {
					// Read as base 16 and cast to char, keeping the low 16 bits; e.g. 3a9 gives
					// 937. Bad text shows ? and lets the key go on.
					int val = Integer.parseInt(unicode.getText(), 16);
					Line line = new Line(String.valueOf((char) val));
					finalValue(line);
					return true;
				} catch (NumberFormatException e) {
					unicode.setText("?");
					return false;
				}
			}
			int at = getCursor(true);  //otherwise handle selection
			if (at >= 0)
				finalValue(getLines()[at]);
		}
		return false;
	}

	void rebuild() {
		selectionPanel.validate();
		selectionScrollPane.validate();
		GBL.paintThis(selectionScrollPane);
		wholePanel.validate();
		// One scroll step equals one label height.
		selectionScrollPane.getVerticalScrollBar().
		setUnitIncrement(lastLine.lbl.getPreferredSize().height);
	}

	public static String selectGreek(Point los) {
		// Offers Greek capitals, Greek lower case and two symbols as three rows; the no-op
		// Callback makes the dialog modal, so this returns the picked text or null.
		ArrayList<String> uppercase = new ArrayList<String>();
		for (char ch='Α'; ch<='Ω'; ch++)
			uppercase.add(String.valueOf(ch));
		ArrayList<String> special = new ArrayList<String>();
		special.add("∠");
		special.add("°");
		ArrayList<String> lowercase = new ArrayList<String>();
		for (char ch='α'; ch<='ω'; ch++)
			lowercase.add (String.valueOf(ch));
		ArrayList<ArrayList<String>> options = new ArrayList<ArrayList<String>> ();
		options.add(uppercase);
		options.add(lowercase);
		options.add(special);
		SelectGreek rval = new SelectGreek(los, "test sequence", null, options, s->{});
		return rval.returnValue;
	}

	public static void main(String[] args) {
		String val = selectGreek(new Point(100, 100));
		S.p("val", val);
	}
}
