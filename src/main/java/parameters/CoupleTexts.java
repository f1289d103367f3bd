/*
 * Listens to textA's document and sends every insertion, removal and attribute change to
 * textAChanged; textB is stored, but no listener is attached to it.
 */
package parameters;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class CoupleTexts {
	JTextComponent textA;
	JTextComponent textB;

	void textAChanged() {
	}

	void textBChanged() {
	}

	public CoupleTexts(JTextComponent initialA, JTextComponent initialB) {
		textA = initialA;
		textB = initialB;
		// An edit to the text fires insertUpdate or removeUpdate, and changedUpdate fires for
		// attribute changes.
		textA.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				textAChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textAChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				textAChanged();
			}
		});
	}

}
