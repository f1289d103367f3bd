/*
 * Shows one toggle button per plotted item, with a caption label, and reports which items are
 * switched on. rebuild takes each item's button via findButton(keyName), hides the buttons of
 * excluded types, registers this menu for their clicks and then calls layOut. A click flips the
 * button's X flag, where a set flag means off, and sends one "PlotMenu" event to the single
 * listener. getPlotItems returns the items whose buttons are unflagged and visible. plotMenuGroup
 * gives a group of menus a shared height that sets each label's width on its next layout.
 */
package jalnobex;

import components.ComponentBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.WeakActionListener;

import evbeBex.EvbeBexItem;

import utilities.S;

//only used for active/inactive plot selections.
class PlotSelectionMenu extends JComponent implements WeakActionListener {
	

	/**
	 * Kept in item order by rebuild; a button whose X flag is set counts as inactive.
	 */
	ArrayList<SmithButton> buttons = new ArrayList<SmithButton>();
	ActionListener theActionListener = null;
	SmithLabel label;
	int numLines = 1;
	String keyName = "";

	
	/**
	 * Counts buttons with a clear X flag, hidden ones included; e.g. three buttons with one
	 * flagged gives 2.
	 */
	public  int getActiveCount() {
		int rval = 0;
		for(SmithButton btn: buttons) {
			if (!btn.getXFlag()) rval++;
		}
		return rval;
	}
	
	public boolean anyActive() {
		if (getActiveCount()>0) return true;
		return false;
	}
	
	/**
	 * layOut divides by lines, so it must be at least 1; layout is redone on each resize.
	 */
	public PlotSelectionMenu(String labelName,String key,int lines) {
		keyName = key;
		setName("PlotSParamMenu:" + labelName + key);
		numLines = lines;
		addComponentListener(new  ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				layOut();
			}
		});
		label = new SmithLabel(labelName+":",SwingConstants.RIGHT);
		
	}
	
	/**
	 * Measured in characters, with one extra per name for the gap; e.g. "S11" and "S21" give
	 * 4+4=8.
	 */
	public int totalNamesWidth() {
		int w = 0;
		for(SmithButton b:buttons) {
			w += b.getValue().length()+1;
		}
		return w;
	}
	
	
	 static S myS = new S();
	/**
	 * Rows are numLines equal slices of the height. The label is twice as wide as a row, or twice
	 * commonHeight once that is set. Buttons take widths in proportion to their name lengths.
	 */
	public void layOut() {
		int w = totalNamesWidth();
		int labelHeight = getHeight()/numLines;
		int labelWidth = 2*labelHeight;
		if (commonHeight != 0) labelWidth = 2*commonHeight;
		label.setSize(labelWidth,labelHeight);

		int vspacer = numLines>1?1:0;
		vspacer = 0;
		
		ArrayList<SmithButton> onThisLine = new ArrayList<SmithButton>();
		int onLine = 0;
		int charsOnThisLine = 0;
		int charsPerLine = w / numLines;
		// This is integer division. If a single row would give more than half a row height per
		// character, every button goes on the last row. E.g. width 242, label 40, w=8, one line:
		// 200/10=20 > 10.
		double pitch = (getWidth()-2-labelWidth)/(w+1+numLines);
		if (pitch>labelHeight/2) {
			onLine = numLines-1;;
			charsPerLine = w+1;
		}
		label.setLocation(0, labelHeight * onLine);
		for(int i = 0;i<buttons.size();i++) {
			SmithButton btn = buttons.get(i);
			onThisLine.add(btn);
			charsOnThisLine += (btn.getValue().length()+1);
			// A row ends after the button that pushes it past charsPerLine, so that button stays
			// on the row. The last button ends the row too.
			if (i == buttons.size()-1 || charsOnThisLine > charsPerLine) {
				double x = labelWidth;
				//full width
				pitch = (getWidth()-2-labelWidth)/(charsOnThisLine);
				//at most half label height.
				pitch = Math.min(pitch, labelHeight/2);
				for(SmithButton b:onThisLine) {
					b.setLocation((int) Math.round(x), onLine*labelHeight);
					int tmp = b.getValue().length()+1;
					// Each button's width is its name length plus one, times the row's pitch; x
					// advances by the same amount.
					int deltaX = (int) Math.round(tmp * pitch);
					b.setSize(deltaX,labelHeight-vspacer);
					x += deltaX;	
				}
				onLine++;
				charsOnThisLine = 0;
				onThisLine.clear();
			}
		}

	}
	
	/**
	 * Works on a copy, so the trimming below leaves the caller's list alone.
	 */
	public void rebuild(ArrayList<ComponentBase> lst,int ... notComponentTypes) {
		ArrayList<ComponentBase> items = new ArrayList<ComponentBase>(lst);
		buttons.clear();
		this.removeAll();
		boolean not;
		SmithButton btn;
		this.add(label);
		
		// Only leading and trailing daemon items are dropped; daemons in the middle keep their
		// buttons.
		while (items.size()>0 && items.get(0).isDaemon()) {
			items.remove(0);
		}
		while (items.size()>0 && items.get(items.size()-1).isDaemon()) {
			items.remove(items.size()-1);
		}
		
		for(ComponentBase item: items) {
			not = false;
			// The button is hidden if the item's type equals any excluded type. It still takes its
			// share of width in layOut.
			for(int scn = 0;scn<notComponentTypes.length;scn++) {
				not = not || (item.getType() == notComponentTypes[scn]);
			}
			btn = item.findButton(this.keyName);
			buttons.add(btn);
			this.add(btn);
			btn.addActionListener(this);
			btn.setVisible(!not);

		}
		layOut();
		// The label is shown only when at least one item is left after trimming.
		label.setVisible(items.size() == 0?false:true);
	}
	
	int counter = 0;
	@Override
	public void weakActionPerformed(Object owner, ActionEvent e) {
		Object src = e.getSource();
		if (src instanceof  SmithButton) {
			SmithButton btn = (SmithButton)src;
			btn.setXFlag(!btn.getXFlag());
			if(theActionListener!=null)  theActionListener.actionPerformed(new ActionEvent(this,1,"PlotMenu"));
		}
	
	}
	
	public void setActionListener(ActionListener cl) {
		theActionListener = cl;
	}
	
	/**
	 * A null list gives an empty list. Items with no button for keyName are skipped.
	 */
	public ArrayList<ComponentBase> getPlotItems(ArrayList<ComponentBase> items) {
		if(items == null ) return new ArrayList<ComponentBase>();
		ArrayList<ComponentBase> rval = new ArrayList<ComponentBase>();
		SmithButton btn;
		for(ComponentBase item:items) {
			btn = item.findButton(keyName);
			if (btn == null) continue;
			if(btn.getXFlag()==false && btn.isVisible()) {
				rval.add(item);
			}
		}
		
		return rval;
	}
	
	/**
	 * Adds an item once for each listed axis it matches, so passing the same axis twice adds it
	 * twice.
	 */
	public ArrayList<ComponentBase> getAxesItems(ArrayList<EvbeBexItem> evbeBexItems,int ... axes) {
		
		ArrayList<ComponentBase> items = new ArrayList<ComponentBase>() ;
		for(EvbeBexItem pli:evbeBexItems) {
			for(int axis:axes) {
				if (pli.chosenAxis == axis) items.add(pli);
			}
		}
		return items;
	}
	
	
	/**
	 * Widens the element type and rebuilds with no excluded types.
	 */
	public void rebuild(ArrayList<EvbeBexItem> evbeBexItems) {
		ArrayList<ComponentBase> items = new ArrayList<ComponentBase> ();
		for(EvbeBexItem pli:evbeBexItems) {
			items.add(pli);
		}
		this.rebuild(items);
	}

	
	/**
	 * Skips setValue when the text is unchanged.
	 */
	public void setLabel(String lbl) {
		if (lbl.equals(label.getValue())) return;
		label.setValue(lbl);
		
	}

	
	int commonHeight = 0;
	void setCommonHeight(int h) {
		commonHeight = h;
	}
	/**
	 * Uses the smallest height in the group. It sets no layout itself, so the new width applies on
	 * each menu's next layOut; with no menus it does nothing.
	 */
	public static void plotMenuGroup(PlotSelectionMenu ... menus) {
		int minHeight = Integer.MAX_VALUE;
		for(PlotSelectionMenu menu:menus) {
			minHeight = Math.min(minHeight, menu.getHeight());
		}
		for(PlotSelectionMenu menu:menus) {
			menu.setCommonHeight(minHeight);
			
		}
	}
}
