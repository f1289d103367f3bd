/*
 * Keeps up to depth circuit images taken from the controller's save string, newest at index 0,
 * with cursor counting back from the newest; undo and redo move the cursor and restore that image
 * through Controller.restore. The mouse monitor takes new images on presses and at the start of
 * wheel gestures, the slider both mirrors and drives the cursor, and the buttons and slider do
 * nothing while another dialog is showing.
 */
package jalnobex;

import graphics.Slider;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;

import myFileChooser.MyFileChooser;

import parameters.Fitters;
import parameters.SmithButton;
import parameters.WeakActionListener;

import utilities.MouseEventContainer;
import utilities.Resizable;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.WarningFrame;
import utilities.XMLLike;

/**
 * Keeps a history of saved circuit images and lets the user step back and forth through it.
 */
public class Undo extends Resizable {
	/**
	 * Counts showing windows other than the warning frame, the file chooser and the main frame.
	 */
	public static ArrayList<Window> getVisibles() {
		var visibles  = new ArrayList<Window>();
		var windows = Window.getWindows();
		for (Window w:windows) {
			if (!w.isShowing()) continue;
			if (w == WarningFrame.getTheFrame()) continue;
			if (w == MyFileChooser.getMyFileChooser())continue;
			if (w == GBL.theFrame)continue;
			visibles.add(w);
		}
		return visibles;
	}
	public static void openDialogsToFront() {
		var visibles = getVisibles();
		for(Window w:visibles) {
			w.toFront();
		}
	}
	/**
	 * Whenever a dialog is open this returns true after the confirm prompt, whatever the user
	 * answers, so undo never runs then.
	 */
	static boolean suppressUndo() {
		var suppress = isDialogOpen();
		if( !suppress)
			return false;
		
		suppress = !GBL.confirmDialog("Can't undo with open dialogs\n    Close Dialogs and try again");
		return true;
	}
	public static boolean isDialogOpen() {
		var visibles = getVisibles();
		for(Window w:visibles) {
			w.toFront();
		}
		var suppress = visibles.size() != 0;
		return suppress;
	}
	public static boolean closeDialogs() {
		var visibles = getVisibles();
		for(Window w:visibles) {
			if (w instanceof SatelliteDialog) {
				((SatelliteDialog)w).setVisible(false);
				S.p("Closing SatteliteDialog:"+w.getName());
				continue;
			}
			S.p("closing a window:"+w.getName());
		}

		return true;
	}

	boolean debug = false;
	void dbg(String s) { if (debug) S.p(s); }
	
	int cursor = 0;
	int depth = 250;
	ArrayList<String>images = new ArrayList<String>();
	
	/**
	 * Compares by reference, element by element; an empty series never matches, so save() with no
	 * arguments always goes on to take an image.
	 */
	boolean sameSeries( Object ...series) {
		if (series.length == 0) return false;
		if (series.length != oldSeries.length) {
			dbg("lengths differ");
			return false;
		}
		for (int i=0; i<series.length; i++) {
			if (series[i] != oldSeries[i]) {
				dbg("different at "+i);
				return false;
			}
		}
		return true;
	}
	
	Object[] oldSeries = new Object[0];

	public void save(Object ...series) {
		if ( sameSeries(series)) return;
		oldSeries = series;

		if (GBL.theController == null) 
			return;
		var image = GBL.theController.getSaveString(false,false);
		// An image equal to the one at the cursor adds no entry, so a click after an undo keeps
		// the redo.
		if (images.size() != 0 &&
				image.equals(images.get(cursor))) {
			dbg("duplicate suppressed");
				return;
		}
		dbg("saving image (count:"+images.size()+")");
		
		// This prefix scan only feeds the debug log.
		if (images.size() >0) {
			int upto = 0;
			String previous = images.get(0);
			while (upto < image.length() && upto < previous.length()
					&& image.charAt(upto) == previous.charAt(upto)) upto++;
			dbg("same upto"+image.substring(0, upto));
		}
		
		// Older entries stay, even those past the cursor: [C,B,A] at cursor 1 plus a new D gives
		// [D,C,B,A] at cursor 0.
		images.add(0, image);
		cursor = 0;
		while (images.size() > depth) 
			images.remove(images.size()-1);
		updateFraction();
	}
	public void doUnDo() {
		dbg("undo cursor:"+cursor);
		// Saves the present state first so redo can reach it: [B,A] plus an unsaved state X
		// becomes [X,B,A], and cursor 1 restores B.
		if ( cursor == 0) save();
		cursor++;
		restoreImage();
	}
	public void doReDo() {
		dbg("redo cursor:"+cursor);
		cursor--;
		restoreImage();
	}
	void restoreImage() {
		dbg("restore "+cursor+" of size():"+images.size());
		if (images.size() == 0) return;
		if (GBL.theController == null) return;
		// Clamps the cursor into the list, so undo or redo past either end just restores the end
		// image again.
		if (cursor < 0) cursor = 0;
		if (cursor >= images.size()) {
			cursor = images.size()-1;
		}
		dbg("restoring image:"+cursor);
		var image = images.get(cursor);
		Controller.restore(new XMLLike(image));
		updateFraction();
	}
	
	WeakActionListener leftAction = (t,e)-> { if (!suppressUndo()) doUnDo(); };	
	WeakActionListener rightAction = (t,e)-> { if (!suppressUndo()) doReDo(); };
	
	SmithButton leftButton = new SmithButton("unDo");
	SmithButton rightButton = new SmithButton("reDo");

	Slider slider = new Slider("undo slider");
	Dimension area;
	public  Undo() {
		super("undo menu");
		new MouseEventContainer().setNSA((e)->monitor(e));
		add(leftButton);
		leftButton.addActionListener(leftAction);
		add(rightButton);
		rightButton.addActionListener(rightAction);
		add(slider);
		slider.addChangeListener((e)->{
			if (!suppressUndo()) sliderChange(e);
		});
		layOut();
	}
	void sliderChange(ChangeEvent e) {
		dbg("slider change\n");
		if (images.size() <3) return;
		// Fraction 1 maps to the newest image; with 10 images and fraction 0.75 the index is
		// round(2.5) = 3, and fraction 0 gives 10, which the next check rejects.
		int newIndex = (int) Math.round((1-slider.getFraction())*images.size());
		dbg("new Index:"+newIndex);
		if ( newIndex <0 || images.size() <= newIndex) return;
		cursor = newIndex;
		restoreImage();
	}
	public void updateFraction() {
		// Inverse of sliderChange: cursor 0 gives 1, and with 10 images cursor 3 gives 0.7.
		double f =  1.-((double)cursor)/images.size();
		slider.setFraction(f);
	}
	/**
	 * Left button in column 0, slider across columns 1 to 6, right button in column 7.
	 */
	Dimension grid = new Dimension( 8,1);
	@Override
	public void layOut() {
		area =getSize();
		Fitters.placeAtInGrid(leftButton, 0, 0, grid, area, 1., 1);
		Fitters.placeAtInGrid(slider, 1, 0, grid, area, grid.width-2, 1);
		Fitters.placeAtInGrid(rightButton, grid.width-1, 0, grid, area, 1., 1);
	}
	
	MouseEventContainer wheelStart = new MouseEventContainer();
	boolean monitor(MouseEventContainer meh ) {
		if ( meh.getLocationInThis().isInside(this)) return false;
		// Saves once at the start of a wheel gesture, remembered in wheelStart, instead of on
		// every wheel event.
		if ( meh.wheelP()&& ! wheelStart.wheelP()) {
			dbg("wheelP save");
			save();
			wheelStart = meh;
		}
		if (meh.movedP()) {
			double distance = meh.getLocationInThis().distanceTo(wheelStart.getLocationInThis());
			// Moving more than 20 from where the wheel gesture began ends it, so the next wheel
			// event saves again.
			if (distance > 20) 
				wheelStart = new MouseEventContainer();
			dbg("moved save");
			return false;
		}
		if(  meh.pressedP()) {
			dbg("pressedP save");
			save();
		}
		return false;
	}	
}
