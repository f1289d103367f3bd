/*
 * Stacks every ParamListImage in a static list, top to bottom in list order, inside the one
 * Extended instance. carve rebuilds the children from that list, adding each image's label above
 * it, and places them on a one-column grid of text lines. setSize calls carve, so each resize lays
 * the stack out again. The static self is the last instance constructed, and getInstance and
 * setVisibility need it to exist.
 */
package params;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;

import parameters.Fitters;

public class Extended extends JComponent {
	//shows all images in a single JComponent as a vertical stack
	//of all lines. top to bottom order given by the order in images.
	static Extended self;
	static ArrayList<ParamListImage> images = new ArrayList<>();//in this list order
	public Extended(){
		setName("Extended Paramlist");
		self=this;
	}
	public static Extended getInstance(){
		return self;
	}
	public static void setVisibility(boolean yes) {
		getInstance().setVisible(yes);
	}
	/**
	 * Removing first keeps an image from appearing twice and moves an existing one to the bottom
	 * of the stack.
	 */
	public static void ensure(ParamListImage image) {
		images.remove(image);
		images.add(image);
	}
	public static void remove(ParamListImage image) {
		if(images!=null)
			images.remove(image);
	}
	public static void clear(){
		images.clear();
	}

	/**
	 * Counts visible lines across all images, so images that have components but show nothing
	 * still count as empty.
	 */
	public static boolean isEmpty(){
		int sum = 0;
		for(ParamListImage image:images)
			sum += image.getNumLines();
		if(sum == 0)
			return true;
		return false;
	}
	
	public void paintComponent(Graphics g){
		super.paintComponent(g);
	}
	
	public static void carve() {
		if(self==null)
			return;
		// Children are dropped and re-added each time, so the component order follows the current
		// order of images.
		self.removeAll();
		int needLines = 0;
		for(ParamListImage image:images){
			int tmp = image.getNumLines();
			if(tmp==0)
				continue;
			needLines+=tmp;
			// A label costs one extra grid row, but only for images that have lines.
			if(image.label!=null)
				needLines++;
			if(image.label!=null)
				self.add(image.label);
			self.add(image);
		} //now needLines is the number of lines to display.
		if(needLines>0){
			// The grid never has fewer rows than fit the current height. For example, a height of
			// 240 with a 12-point font gives 20 rows, so 6 needed lines still sit on a 20-row grid
			// and keep their line height.
			int defaultLines = self.getHeight()/PreferencesMenu.getDialogFont().getSize();
			Dimension grid = new Dimension(1,Math.max(needLines,defaultLines));
			Rectangle area = new Rectangle(new Point(0,0),self.getSize());
			int cursor = 0;
			for(ParamListImage image:images){
				int lines = image.getNumLines();
				image.setLayoutGrid(new Dimension(1,lines));
				if(image.label!=null && lines>0)
					Fitters.placeAtInGrid(image.label, 0.0, cursor++, grid, area, 1.0, 1);
				Fitters.placeAtInGrid(image, 0.0, cursor, grid, area, 1.0, lines);
				cursor += lines;
				// setLayoutGrid above gives each image exactly one column of its own line count
				// before it lays out its params.
				image.layOut(false);
			}
		}
		GBL.paintThis(self);
	}
	public void setSize(Dimension d){
		setSize(d.width,d.height);
	}

	public void setSize(int w, int h){
		super.setSize(w, h);
		carve();
	}
}
