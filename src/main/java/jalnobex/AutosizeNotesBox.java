/*
 * A resizable, bordered notes editor that pairs a JEditorPane with a SmithAutoFont built over that
 * pane, and saves to and restores from an XMLLike record holding position, size and text. Every
 * change to the pane's document is passed on to the registered ChangeListeners, so observers learn
 * of both typed edits and loaded text. layOut keeps the pane and the mirror inset by the margin,
 * and resizableScale keeps the box reachable inside the main window.
 */
package jalnobex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import parameters.SmithAutoFont;

import utilities.Resizable;
import utilities.S;
import utilities.Strokes;
import utilities.XMLLike;

/**
 * Shown boxed scrollable text Must implement fromXMLLike, toString
 */
public class AutosizeNotesBox extends Resizable  implements DocumentListener {

	/**
	 * Its document reports edits to this object through the three DocumentListener methods below,
	 * which forward each one to notifyChangeListeners.
	 */
	JEditorPane textPane;
	SmithAutoFont textMirror;
	
	public static String encapsulationString = "AUTOSIZENOTESBOX";

	public 	AutosizeNotesBox(String name)
	{
		super(name);

		textPane = new JEditorPane();
		textPane.setMargin(new Insets(0,0,0,0));
		textPane.setBorder(null);
		
		// Built over textPane with the arguments true and 4, added before the pane, and resized
		// with it in layOut.
		textMirror = new SmithAutoFont(
				name + ".TextMirror", "",
				textPane, true, 4);
		
		// Because this listener is on the document, setText, clear and loading from a record all
		// fire remove and insert events, not just typing.
		textPane.getDocument().addDocumentListener(this);
		
		add(textMirror);

		add(textPane);
	}
	
	/**
	 * Fills the box white inside a one-pixel edge, then draws a one-pixel black border with
	 * Strokes.
	 */
	public void paintResizable(Graphics g) 
	{
		Graphics2D g2 = (Graphics2D) g;

		g2.drawLine(0,0,getWidth(), getHeight());
		
		
		g2.setColor(Color.white);
		g2.fillRect(1,1,getWidth()-2, getHeight()-2);

		g2.setColor(Color.black);
		
		Strokes.drawBorder(g2, this, 1);
	}

	
	/**
	 * Total inset in pixels, split evenly between opposite sides: with margin 10, a 200x100 box
	 * puts the pane at (5,5) with size 190x90.
	 */
	private int margin = 10;
	@Override
	public void layOut()
	{
		super.layOut();
		
		textPane.setLocation(getMargin()/2,getMargin()/2);
		textPane.setSize(getWidth()-getMargin(), getHeight()-getMargin());
	
		textMirror.setSize(getWidth()-getMargin(),getHeight()-getMargin());
		textMirror.layOut();
	}
	

	/**
	 * Reads entities until the closing AUTOSIZENOTESBOX tag and discards unknown ones; any missing
	 * coordinate keeps its default of 10, doubles are truncated to int when applied, and the
	 * result is always true.
	 */
	public boolean fromXMLLike(XMLLike xmlLike) {
		double newX = 10, newY=10, newW = 10, newH = 10;
		MainMenu.notesBoxVisible(false);
		while (xmlLike.continueUntilEnd(encapsulationString))
		{
			if (xmlLike.takeEntityIf("x"))
			{
				newX = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("y"))
			{
				newY = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("width"))
			{
				newW = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("height"))
			{
				newH = xmlLike.getDouble();
				continue;
			}
			if (xmlLike.takeEntityIf("text"))
			{
				String txt = xmlLike.getEscapedTextString();
				textPane.setText(txt);
				// setText has already fired document events; the listeners are also told directly
				// once the loaded text is in place.
				notifyChangeListeners();
				continue;
			}
			xmlLike.discardEntity();
		}
		
		setLocation((int) newX, (int)newY);
		setSize((int)newW, (int)newH);
		return true;
	}

	
	/**
	 * Emits x, y, width, height and the escaped text inside AUTOSIZENOTESBOX, the same entities
	 * fromXMLLike reads back.
	 */
	@Override
	public String toString() {
		String rval = "";
		
		rval += XMLLike.encapsulate("x",getX());
		rval += XMLLike.encapsulate("y",getY());
		rval += XMLLike.encapsulate("width",getWidth());
		rval += XMLLike.encapsulate("height",getHeight());
		
		String txt = XMLLike.escape(textPane.getText());
		rval += XMLLike.encapsulate("text",txt);
		
		rval = XMLLike.encapsulate(encapsulationString, rval);				
		return rval;
	
	}

	

	/**
	 * Scales position and size by the factors with rounding, for example x 100 with inX 1.5
	 * becomes 150; a box left off the window, or within 10 pixels of its right or bottom edge, is
	 * moved to (10,10).
	 */
	public void resizableScale(double inX, double inY) 
	{
		setLocation((int) Math.round(inX*getX()), (int) Math.round(inY*getY()));
		setSize((int)Math.round(inX*getWidth()),(int) Math.round(inY*getHeight()));
		
		// notes could get lost
		if ((getX() < 0) || (getX() > GBL.theWindow.getWidth()-10) ||
				(getY() < 0) || (getY() > GBL.theWindow.getHeight()-10))
			setLocation(10,10);
		
		GBL.paintThis(getParent());
	}

	public void clear() {
		textPane.setText("");
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		notifyChangeListeners();
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		notifyChangeListeners();
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		notifyChangeListeners();
	}
	
	
	// API
	public void setText(String s)
	{
		textPane.setText(s);
	}
	public String getText()
	{
		return textPane.getText();
	}
	
	public int getMargin() {
		return margin;
	}

	public void setMargin(int m) {
		margin = m;
	}

	/**
	 * Listeners are called in the order added, and each receives its own new ChangeEvent; a
	 * listener added twice is called twice.
	 */
	ArrayList<ChangeListener>changeListeners = new ArrayList<ChangeListener>();
	public void addChangeListener(ChangeListener cl)
	{
		this.changeListeners.add(cl);
	}
	public void notifyChangeListeners()
	{
		for(ChangeListener cl:changeListeners)
		{
			cl.stateChanged(new ChangeEvent("notes change"));
		}
		
	}

	/**
	 * Only logs the given screen location; the box itself is not moved.
	 */
	public void moveSpriteOnScreen(Point los) {
		myS.p("AutosizeNotesBox location",los);		
	}

	static S myS = new S();

}
