/*
 * Declares the operations an editable line must provide: mouse-wheel handling, tuning by a sign
 * between two bounds, setting a tune from text, a tune type, its text component and colour, input
 * verification and action handling.
 */
package parameters;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import utilities.MouseEventContainer;

public interface LineEditable {
	void processMouseWheel(MouseEventContainer e);
	boolean doTune(int sign, double from, double to);
	boolean setTune(String tune);
	void setTuneType(int type);
	int getTuneType();
	Color getBackground();
	JTextComponent getTextComponent();
	boolean toVerify(JComponent input);
	void onActionPerformed(ActionEvent e);
}
