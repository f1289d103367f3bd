/*
 * Builds an undecorated dialog over the main frame and centers it, with an optional three-column
 * grid built from the options list. A Storage becomes a label and an editable field whose verified
 * text is written back into it, "" becomes a blank cell, "\n" pads out the rest of the row, and
 * any other string becomes a button. A button hides the dialog and leaves its text in returnValue,
 * but only once every field verifies. Fields turn pink when edited, white when a number is
 * accepted and red when rejected.
 */
package interp;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import storage.Storage;

import utilities.S;

class InterpDialog extends JDialog {
	static S myS = new S();
	//
	// message boxes that are run by the interpreter
	//
	static Color defaultBackground = new Color(240, 240, 240);
	static Color borderColor = new Color(100, 100, 230);

	JPanel btnPanel;
	ArrayList<JTextField> textFields = new ArrayList<>();

	/**
	 * columns becomes 3 once options exist, and position counts the grid cells added so far, which
	 * row padding relies on.
	 */
	int columns = 1;
	int position = 0;

	/**
	 * Text of the button that closed the dialog; it stays null until a button is pressed.
	 */
	Object returnValue = null;
public InterpDialog(String t, String m, ArrayList<Object> options) {
	super(GBL.theFrame);
	setVisible(false);
	setUndecorated(true);
	setName(t);
	// Without options there are no buttons, and close requests are ignored.
	if (options == null) setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);		// user dont want no stinkin close box
	{	// size and style the dialog
		Font font = PreferencesMenu.getDialogFont();
		int sz = font.getSize();
		// Padding is half the font size, so a 12-point font gives 6 pixels on each side.
		Border titleInsets = BorderFactory.createEmptyBorder(sz/2,sz/2,sz/2,sz/2);
		Border lines = BorderFactory.createLineBorder(Color.black);
		CompoundBorder border = BorderFactory.createCompoundBorder(lines,titleInsets);
		JTextArea msg = new JTextArea(m);
		msg.setEditable(false);
		JLabel title = new JLabel(" " + t + " ",JLabel.CENTER);
		title.setBorder(border);
		msg.setBorder(border);
		msg.setFont(font);
		title.setFont(font);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(defaultBackground);
		panel.setOpaque(true);
		panel.setBorder(BorderFactory.createLineBorder(borderColor, 2, true));
		panel.add(title, BorderLayout.NORTH);
		panel.add(msg, BorderLayout.CENTER);
		btnPanel = buildSelectionPanel(options);
		if (btnPanel != null) panel.add(btnPanel, BorderLayout.SOUTH);
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, new JScrollPane(panel));
		// place the window
		pack();
		Dimension d = this.getPreferredSize();
		Dimension pd = GBL.theFrame.getSize();
		Point pp = GBL.theFrame.getLocation();
		// For a frame at x=100 with width 800 and a dialog 200 wide, x = 100 + 400 - 100 = 400.
		this.setLocation(pp.x + pd.width / 2 - d.width / 2, pp.y + pd.height / 2 - d.height / 2);
		this.setVisible(true);
		this.setModal(true);
		setModal(false);
	}
}
JPanel buildSelectionPanel(ArrayList<Object> options) {
	if (options == null) return null;
	columns = 3;
	GridLayout gManager = new GridLayout(0,columns,0,0);
	btnPanel = new JPanel(gManager);
	btnPanel.setBackground(defaultBackground);
	if (options.size() == 0) {
		// The empty case is passed to ICode.doThrow, and if that returns, an empty panel is used.
		ICode.doThrow((SetGet) null, "InterpDialog", "Internal error, empty option selection in ShowDialg");
		return btnPanel;
	}
	boolean sawCloseOption = false;
	for (Object obj : options) {
		if (obj instanceof Storage) {
			// Each field starts a new row and takes two cells; starting at 3 it ends at 5, which
			// is odd, so the row is padded to 6, while starting at 0 it ends at 2 with no padding.
			crlf();
			Storage st = (Storage) obj;
			String name = st.getKey();
			// The storage's current value must be non-null, because its text seeds the field.
			String value = st.get(null).toString();
			JLabel label = new JLabel(name + ":",JLabel.RIGHT);
			JTextField field = new JTextField(value,2);
			addColorizer(field);			// need to make the field change colors if current input is uncommitted
			field.setInputVerifier(new MyVerifier(st));
			textFields.add(field);
			position++;
			btnPanel.add(label);
			position++;
			btnPanel.add(field);
			if ((position & 1) != 0) crlf();
		} else if (obj instanceof String) {
			if ("".equals((String) obj)) {
				position++;
				btnPanel.add(new JLabel(""));
			} else if ("\n".equals((String) obj)) {
				crlf();
			} else {
				position++;
				// Any button counts as a way to close the dialog, so the window's close request is
				// disabled.
				sawCloseOption = true;
				JButton btn = new JButton((String) obj);
				btnPanel.add(btn);
				btn.addActionListener(e -> {
					// Verifying also writes each accepted value into its storage, so a button
					// press commits all fields.
					if (!verifyAll()) return;
					returnValue = e.getActionCommand();
					vanish();
				});
			}
		}
	}
	if (sawCloseOption) {
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	return btnPanel;
}
void vanish() {
	setVisible(false);
}
void crlf() {
	// Pads with blank labels until position is a multiple of columns; position 4 with 3 columns
	// adds 2 cells, and at a row start it adds nothing.
	while (position % columns != 0) {
		position++;
		btnPanel.add(new JLabel(""));
	}
}
void addColorizer(JTextField textField) {
	textField.getDocument().addDocumentListener(new DocumentListener() {
		@Override
		public void changedUpdate(DocumentEvent e) { notice(); }
		@Override
		public void removeUpdate(DocumentEvent e) { notice(); }
		@Override
		public void insertUpdate(DocumentEvent e) { notice(); }
		public void notice() {
			textField.setBackground(Color.PINK);
		}
	});
	textField.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Pressing Enter runs the verifier right away, committing or flagging the value.
			InputVerifier v = textField.getInputVerifier();
			v.verify(textField);
		}
	});
}
boolean verifyAll() {
	boolean none = true;
	// Does not stop at the first failure, so every bad field is marked red.
	for (JTextField tf : textFields) {
		InputVerifier v = tf.getInputVerifier();
		if (!v.verify(tf)) none = false;
	}
	return none;
}
class MyVerifier extends InputVerifier {
	Storage st;
	public MyVerifier(Storage s) {
		st = s;
	}
	@Override
	public boolean verify(JComponent input) {
		String str = ((JTextField) input).getText();
		// A Complex value accepts only text that Complex.valueOf parses to non-null, a String
		// value accepts any text without changing the background, and any other type is always
		// rejected.
		if (st.get(null) instanceof Complex) {
			Complex v = Complex.valueOf(str);
			if (v != null) {
				st.set(null, v);
				input.setBackground(Color.WHITE);
				return true;
			}
		} else if (st.get(null) instanceof String) {
			st.set(null, str);
			return true;
		}
		((JTextField) input).selectAll();
		input.setBackground(Color.RED);
		GBL.paintThis(input);
		return false;
	}
}
}
