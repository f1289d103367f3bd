package utilities;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A pop-up list of choices, placed by the component it is for. Built for its side effect: the
 * constructor shows it and the callback gets the answers.
 * <ul>
 * <li>BASIC: a modal list, wrapped into columns. A click on an option closes it and calls
 * cb(option); closing it any other way calls cb(null).</li>
 * <li>BUTTONS: a non-modal panel with a check box per option. An option reads "+name" (on) or
 * "-name" (off); each click calls cb("+name") or cb("-name") with the new state.</li>
 * </ul>
 */
public class BigSelection {

	public interface Callback {
		void cb(String s);
	}

	public enum Style {
		BASIC, BUTTONS
	}

	JDialog dialog;
	Callback callback;
	/**
	 * BASIC answers once, whether by a click or by closing.
	 */
	boolean answered = false;

	public BigSelection(String title, Component near, String[] options, String current,
			Callback cb, Style style) {
		callback = cb;
		Font font = PreferencesMenu.getDialogFont();
		// The owner is near itself when it is a window, else the window holding it; with neither,
		// the main frame.
		Window owner = (near instanceof Window) ? (Window) near
				: (near != null) ? SwingUtilities.getWindowAncestor(near) : null;
		if (owner == null)
			owner = GBL.theFrame;
		dialog = new JDialog(owner);
		dialog.setTitle(title);
		dialog.setLayout(new BorderLayout());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		if (style == Style.BUTTONS)
			buildButtons(options, font);
		else
			buildList(options, current, font);
		dialog.pack();
		// No bigger than the main window's contents, less a margin, as the old list was.
		if (GBL.theFrame != null) {
			Dimension max = GBL.theFrame.getContentPane().getSize();
			Dimension size = dialog.getSize();
			// A content pane of 40 pixels or less, as before the frame is laid out, leaves the
			// packed size.
			if (max.width > 40 && max.height > 40)
				dialog.setSize(Math.min(size.width, max.width - 40),
						Math.min(size.height, max.height - 40));
		}
		dialog.setLocationRelativeTo(near);
		dialog.setModal(style == Style.BASIC);
		// When modal, this returns only once the dialog is closed.
		dialog.setVisible(true);
	}

	void buildList(String[] options, String current, Font font) {
		JList<String> list = new JList<>(options);
		list.setFont(font);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setLayoutOrientation(JList.VERTICAL_WRAP);
		// About sqrt(3n) rows: 30 options make 3 columns of 10, 300 make 10 columns of 30; fewer
		// rows when the main window is lower than that.
		int rows = (int) Math.ceil(Math.sqrt(3.0 * options.length));
		if (GBL.theFrame != null && options.length > 0) {
			// The first option's height stands for all; guarded by options.length > 0, since an
			// empty list has no cell 0.
			int cell = list.getCellBounds(0, 0).height;
			// Rows that fit in the main window less 100 pixels: a 700-pixel content pane and
			// 20-pixel cells give 30.
			int fit = (GBL.theFrame.getContentPane().getHeight() - 100) / Math.max(1, cell);
			if (fit > 0)
				rows = Math.min(rows, fit);
		}
		// At least one row, even for an empty list.
		list.setVisibleRowCount(Math.max(1, rows));
		if (current != null)
			list.setSelectedValue(current, true);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = list.locationToIndex(e.getPoint());
				// a click past the last cell gives the nearest one, or -1 for an empty list
				if (index < 0 || !list.getCellBounds(index, index).contains(e.getPoint()))
					return;
				answer(options[index]);
			}
		});
		// windowClosed also follows the dispose in answer; answered keeps it from calling back a
		// second time with null.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				answer(null);
			}
		});
		dialog.add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/**
	 * The first answer wins; the dialog is gone before the callback runs.
	 */
	void answer(String s) {
		if (answered)
			return;
		answered = true;
		dialog.dispose();
		callback.cb(s);
	}

	/**
	 * Nothing is called on closing: only clicks answer.
	 */
	void buildButtons(String[] options, Font font) {
		// Columns grow as sqrt(n/4): 16 options give 2 columns of 8, 100 give 5 of 20; GridLayout
		// with 0 rows adds rows as needed.
		int columns = Math.max(1, (int) Math.ceil(Math.sqrt(options.length / 4.0)));
		JPanel panel = new JPanel(new GridLayout(0, columns));
		for (String option : options) {
			boolean on = option.startsWith("+");
			// A name without a leading + or - is kept whole and starts off.
			String name = (on || option.startsWith("-")) ? option.substring(1) : option;
			JCheckBox box = new JCheckBox(name, on);
			box.setFont(font);
			// The answer carries the state after the click, not the option as given.
			box.addActionListener(e -> callback.cb((box.isSelected() ? "+" : "-") + name));
			panel.add(box);
		}
		dialog.add(new JScrollPane(panel), BorderLayout.CENTER);
	}
}
