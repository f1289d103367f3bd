/*
 * Keeps this label in step with a text component. When auto is set, each document change copies
 * the component's text into the label's value. Each paint hands the component's font to
 * pickNewFont and installs the result on that component. The label's own drawing runs only while
 * getB() is true.
 */
package parameters;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import utilities.S;
import utilities.Strokes;

public class SmithAutoFont extends SmithLabel implements DocumentListener {

  JTextComponent mirrorOf;
  
  Font fontForMirror;
	@Override
	public void paintResizable(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		if (mirrorOf==null) {
			return;
		}
		// The check compares object identity, so setFont on the component runs only when
		// pickNewFont returns a different Font object.
		Font newFont = pickNewFont(mirrorOf.getFont(),g2);
		if (newFont != mirrorOf.getFont()) {
			mirrorOf.setFont(newFont);
		}
		
		
		g2.setStroke(Strokes.basic(1));
		if (getB()) {
			super.paintResizable(g2);
		}
	}
	
	static S myS = new S();
	
	public SmithAutoFont(
			String tag,
			String val,
			JTextComponent what,
			boolean auto,
			int align
			) {
		super(tag,align);
		setValue(val);
		mirrorOf = what;
		// Without auto the label keeps val until setValue is called directly.
		if (auto) what.getDocument().addDocumentListener(this);
	}
	
	public void setValue(String val) {
		super.setValue(val);
	}
	
	@Override
	public void changedUpdate(DocumentEvent arg0) {
		setValue(mirrorOf.getText());
		
	}
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		setValue(mirrorOf.getText());
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) {
		setValue(mirrorOf.getText());
	}

	

}
