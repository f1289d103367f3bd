/*
 * Provides a resizable notes box: an editable text pane over a SmithAutoFont mirror, both placed
 * inside a margin. Every document edit, and every text load from the saved form, calls the
 * registered change listeners. toString writes position, size, visibility and escaped text as a
 * NOTESBOX entity, and fromXMLLike reads it back. resizableScale multiplies position and size by
 * the given factors and moves the box back to (10,10) if it ends up off the window.
 */
package jalnobex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import parameters.SmithAutoFont;

import utilities.Resizable;
import utilities.Strokes;
import utilities.XMLLike;

public class ResizableNote extends  Resizable implements DocumentListener {
   JEditorPane textPane;
   SmithAutoFont textMirror;

	public ResizableNote(String name) {
		super(name);
		textPane = new JEditorPane();
		textPane.setMargin(new Insets(0, 0, 0, 0));
		textPane.setBorder(null);

		// The mirror is given the text pane and is sized to the same area in layOut.
		textMirror = new SmithAutoFont(name + ".TextMirror","",textPane,true,SwingConstants.RIGHT);
		// Hooks every insert, remove or attribute change in the document to the change listeners.
		textPane.getDocument().addDocumentListener(this);

		this.add(textMirror);
		this.add(textPane);

	}
	
	@Override
	public void paintResizable(Graphics g) {
		Graphics2D g2 =(Graphics2D) g;
		g2.drawLine(0, 0, getWidth(), getHeight());
		g2.setColor(Color.white);
		g2.fillRect(1, 1, getWidth()-2, getHeight()-2);
		g2.setColor(Color.black);
		Strokes.drawBorder(g2,this,3);
	}
	
	private int margin = 10;
	
	@Override
	public void layOut() {
		super.layOut();
		
		//place children
		textPane.setLocation(getMargin()/2,getMargin()/2); //leave margin
		textPane.setSize(this.getWidth() - getMargin(), this.getHeight() - getMargin());
		
		//update autoscale
		textMirror.setSize(this.getWidth() - getMargin(), this.getHeight() - getMargin());
		textMirror.layOut();

	}
	/**
	 * Position and size default to 10 for any missing entity, and unknown entities are discarded.
	 * The box stays hidden in the menu unless a "visible" entity is present, whatever its value.
	 * Returns true.
	 */
	public boolean fromXMLLike(XMLLike xmlLike) {
		double newX = 10.0, newY = 10.0, newW = 10.0, newH = 10.0;
		MainMenu.notesBoxVisible(false);

		while (xmlLike.continueUntilEnd("NOTESBOX")) {
			if (xmlLike.takeEntityIf("visible")) {
				MainMenu.notesBoxVisible(true);
				this.setVisible(true);
			} else if (xmlLike.takeEntityIf("x")) {
				newX = xmlLike.getDouble();
			} else if (xmlLike.takeEntityIf("y")) {
				newY = xmlLike.getDouble();
			} else if (xmlLike.takeEntityIf("width")) {
				newW = xmlLike.getDouble();
			} else if (xmlLike.takeEntityIf("height")) {
				newH = xmlLike.getDouble();
			} else if (xmlLike.takeEntityIf("text")) {
				String txt = xmlLike.getEscapedTextString();
				textPane.setText(txt);

				notifyChangeListeners();
			} else {
				xmlLike.discardEntity();
			}
		}
		// Values are truncated to ints.
		setLocation((int) newX, (int) newY);
		setSize((int) newW, (int) newH);

		return true;
	}
	
	@Override
	public String toString() {
		String rval = "";
		// Visibility is written before the fields and again after the text. The reader only checks
		// that the entity is present.
		if (this.isVisible()) {
			rval += XMLLike.encapsulate("visible","");
		}
		rval +=XMLLike.encapsulate("x",getX())+
				XMLLike.encapsulate("y",getY())+
				XMLLike.encapsulate("width",getWidth())+
				XMLLike.encapsulate("height",getHeight());
		String txt = textPane.getText();
		// Escaped so the note text cannot be read as entity markup; getEscapedTextString reverses
		// this on load.
		txt = XMLLike.escape(txt);//before I put it into entity...
		rval += XMLLike.encapsulate("text",txt);
		
		if (this.isVisible()) {
			rval += XMLLike.encapsulate("visible",true);
		}
		rval = XMLLike.encapsulate("NOTESBOX",rval);
		return rval;
	}
	
	//interface to Resizable.
	public  void resizableScale(double inX,double inY) {
		// Scales about the origin; e.g. factor 2 moves x=100 to 200 and widens 50 to 100.
		setLocation((int)Math.round(inX*this.getX()),(int)Math.round(inY*this.getY()));
		setSize((int)Math.round(inX * this.getWidth()),(int)Math.round(inY * this.getHeight()));
		//move back into the window if it ended up outside
		if ((this.getX()<0) ||
				this.getX()>GBL.theWindow.getWidth() -10 ||
				this.getY()<0 ||
				this.getY() > GBL.theWindow.getHeight() -10 ) {
			// Only the top-left corner is tested, with a 10-pixel allowance on the right and
			// bottom edges.
			setLocation(10,10);
		}
		// Repaints the parent so the old area is redrawn.
		GBL.paintThis(this.getParent());//so it doesn't leave garbage.

	}
	
	public void clear() {
		textPane.setText("");
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		notifyChangeListeners();
		
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		notifyChangeListeners();
		
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		notifyChangeListeners();
	}
	
	public void setText(String s) {
		textPane.setText(s);
	}
	public String getText() {
		return textPane.getText();
	}
	
	public int getMargin() {
		return margin;
	}
	public void setMargin(int m) {
		margin = m;
	}
	
	//simplified change listener communication - one type.
	ArrayList<ChangeListener> changeListeners  = new ArrayList<ChangeListener> ();
	/**
	 * No duplicate check: a listener added twice is called twice.
	 */
	public void addChangeListener(ChangeListener cl) {
		changeListeners.add(cl);
	}
	
	/**
	 * Calls listeners in the order they were added, each with a new ChangeEvent whose source is a
	 * string.
	 */
	public void notifyChangeListeners() {
		for(ChangeListener cl:changeListeners) {
			cl.stateChanged(new ChangeEvent("notes change"));
		}
	}

}
