/*
 * A bubble that copies a text component's text and in turn sets that component's size. Each paint
 * adopts the component's font, measures the bubble's text with pickNewDimension and gives the
 * component that size if it differs, then paints the bubble. Document events copy the text, shrink
 * the bubble and ask for a repaint.
 */
package parameters;

import jalnobex.GBL;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class SmithAutoSize extends SmithBubble implements DocumentListener {
	JTextComponent mirrorOf;

	Font fontForMirror;
	@Override
	public void paintResizable(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		if (mirrorOf==null) {
			return;
		}
		// Measuring with the component's own font makes the size handed back to it match how it
		// renders the same text.
		if (theFont != mirrorOf.getFont()) {
			theFont = mirrorOf.getFont();
		}
		Dimension dim = pickNewDimension(g2);
		if (!dim.equals(mirrorOf.getSize())) {
			mirrorOf.setSize(dim);
		}
		super.paintResizable(g2);
	}




	@Override public void setSize(Dimension d) {
		setSize(d.width,d.height);
	}


	@Override public void setSize(int w,int h) {
		
	
		
		super.setSize(w,h);
		
	}


	public SmithAutoSize(
			String tag,
			String val,
			JTextComponent what,
			boolean auto,
			int align
			) {
		super(tag,align);
		setValue(val);
		mirrorOf = what;
		if (auto) what.getDocument().addDocumentListener(this);
	}

	public void setValue(String val) {
		super.setValue(val);
	}

	@Override
	public void changedUpdate(DocumentEvent arg0) {
		setValue(mirrorOf.getText());
		// A 1x1 size can never equal what pickNewDimension returns, since width is at least twice
		// the font size. So the bubble's paint schedules a resize to fit the new text.
		setSize(1,1);
		GBL.paintThis(this);
	}
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		setValue(mirrorOf.getText());
		setSize(1,1);
		GBL.paintThis(this);
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) {
		setValue(mirrorOf.getText());
		setSize(1,1);
		GBL.paintThis(this);
	}





}
