/*
 * Shows a matrix of complex values as a grid of SmithLabels in a non-focusable Swing window, and
 * keeps the window's location and size across closing and reopening. makeFrame creates the JFrame
 * lazily and wires the close, move and resize listeners. closing saves the geometry and drops the
 * frame, so the next showMatrix or setVisible(true) builds a new frame at the same place.
 * showMatrix replaces the old labels with one label per cell plus an optional name column, shows
 * the frame, and lays the labels out through resized. toString writes the saved geometry as nested
 * XMLLike tags.
 */
package linearAlgebra;

import jalnobex.Complex;
import jalnobex.SCMath;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingConstants;

import parameters.SmithLabel;

import utilities.XMLLike;

/**
 * This class holds a frame that displays a number matrix
 */
public class MatrixFrame {
	String name;
	Point location = new Point(200,200);
	Dimension size = new Dimension(400,400);
	/**
	 * Null whenever no window exists, both before the first makeFrame and after closing.
	 */
	JFrame matrixFrame = null;
	SmithLabel labels[][];
	
	public void makeFrame() {
		if (matrixFrame == null) {
			matrixFrame = new JFrame("Matrix Internals");
		}
		matrixFrame.setFocusableWindowState(false);
		matrixFrame.setFocusable(false);
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	// Clamps the saved position so that the top-left corner stays at least 50 pixels inside
    	// the screen.
    	location.x=Math.min(location.x, screenSize.width-50);
    	location.y=Math.min(location.y, screenSize.height-50);
    	matrixFrame.setSize(size);
    	matrixFrame.setLocation(location);
    	
		// makeFrame reuses an existing frame, so each call on a live frame adds another set of
		// listeners to it.
		matrixFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { closing(); }			
		});
		matrixFrame.addComponentListener(new ComponentListener() {				
			public void componentShown(ComponentEvent e) {	}			
			public void componentResized(ComponentEvent e) { resized(); }				
			public void componentMoved(ComponentEvent e) { moved(); }				
			public void componentHidden(ComponentEvent e) {	}		
		});
    	setVisible(false);
	}
	/**
	 * make a new matrix frame 
	 * @param n, name 
	 * @param nextTo, the frame it should be next to
	 */
	public MatrixFrame(String n, JFrame nextTo) {
		// Places the window flush against the right edge of nextTo and aligns their tops. nextTo
		// must be showing on screen for getLocationOnScreen to succeed.
		int x = nextTo.getLocationOnScreen().x + nextTo.getWidth();
		int y = nextTo.getLocationOnScreen().y;
		location = new Point(x,y);
		name=n;
	}
	SmithLabel testLabel = new SmithLabel("test",SwingConstants.CENTER);
	public void moved() {
		// Stores the content pane's screen position, while closing stores the frame's position.
		location = matrixFrame.getContentPane().getLocationOnScreen();
	}
	public void resized() {
		size = matrixFrame.getContentPane().getSize();
		// Returns early when no matrix has been shown yet.
		if (labels==null || labels.length == 0)
			return;
		int cellHeight = size.height/labels.length;
		// if we have names the width is 1 cell longer
		int cellWidth = size.width/(labels[0].length+2);
		for(int row=0;row<labels.length;row++) {
			for(int col=0;col<labels[row].length;col++) {
				SmithLabel sl = labels[row][col];
				if (col == labels[row].length-1) { // the name
					sl.setSize(cellWidth*3, cellHeight);
				} else {
					sl.setSize(cellWidth, cellHeight);
				}
				sl.setLocation(col*cellWidth, row*cellHeight);
			}
		}
	}
	public void closing() {
		// Geometry is saved before the frame is dropped, so makeFrame can restore it.
		location = matrixFrame.getLocation();
		size = matrixFrame.getSize();
		matrixFrame = null;		
	}

	public void showMatrix(String names[], Complex matrix[][]) {
		if (matrixFrame == null) {
			makeFrame();
		}
		if (matrix == null)
			return;
		// Removes the previous grid before a matrix of a different size is built.
		if (labels != null) {
			for (SmithLabel[] row:labels) {
				for (SmithLabel sl:row) {
					matrixFrame.remove(sl);
				}
			}
		}
		// find the maximum column and row
		final int rows = matrix.length;
		// The matrix must have at least one row. When names are given, names needs at least one
		// entry per row.
		final int cols = matrix[0].length;		
		final int namesWidth = names == null ? 0:1;
		
		labels = new SmithLabel[rows][cols+namesWidth];
		matrixFrame.add(testLabel);
		for(int row=0;row<rows;row++) {
			for(int col=0;col<cols;col++) {
				labels[row][col] = new SmithLabel(""+format(matrix[row][col]),SwingConstants.LEFT);
				labels[row][col].setB(true);
				matrixFrame.add(labels[row][col]);
			}
			if (namesWidth != 0) {
				labels[row][cols] = new SmithLabel(" "+names[row], SwingConstants.CENTER);
				matrixFrame.add(labels[row][cols]);
			}
		}
		setVisible(true);
		// Runs after the frame is shown, so the content pane has its real size for the layout.
		resized();
	}
	public void close() {
		// Posts a closing event instead of calling closing directly, so the window listener
		// handles it on the event queue.
		WindowEvent wev = new WindowEvent(matrixFrame, WindowEvent.WINDOW_CLOSING);
		java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
	}	
	
	public void open() {
		makeFrame();
	}
	
	public boolean isVisible() {
		if (matrixFrame == null)
			return false;
		return matrixFrame.isVisible();
	}
	
	public void setVisible(boolean visibility) {
		if (matrixFrame == null && visibility)
			makeFrame();

		// Toggles visibility only on a change. A null frame with false does nothing.
		if (visibility != isVisible())
			matrixFrame.setVisible(visibility);
	}

	public String toString() {
		String rval = "";
		rval += XMLLike.encapsulate("x", location.x);
		rval += XMLLike.encapsulate("y", location.y);
		rval += XMLLike.encapsulate("w", size.width);
		rval += XMLLike.encapsulate("h", size.height);		
		return XMLLike.encapsulate("MatrixFrame",rval);
	}
	/**
	 * format a complex number, the real and imaginary parts
	 * on separate lines when both are non zero
	 */
	String format(Complex c) {
		// Produces the real text, a newline, then the imaginary text. For example, 3-2j yields the
		// text of 3 over "-j" and the text of 2. A positive imaginary part gets "+" only when the
		// real part is non-zero. A zero imaginary part returns just the real text, and this also
		// covers 0.
		String rString = SCMath.doubleToEng(c.real(),5);
		String iString = "j"+SCMath.doubleToEng(Math.abs(c.imag()),5);
		if (c.imag()<0) {
			iString = "-"+iString;
		} else {
			if (c.real() != 0)
				iString = "+"+iString;
		}
		if (c.imag() == 0)
			return rString;
		if (c.real() == 0)
			return iString;
		return rString+"\n"+iString;
	}
}
