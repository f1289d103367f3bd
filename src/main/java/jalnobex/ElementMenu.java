/*
 * Shows a grid of component buttons with the fixed menu rows from SmithComponent.elementMenu
 * first, followed by rows of components loaded from library files. getLibraryItems scans the
 * configured libraries for .ssce files and compares their modification times with the previous
 * scan. A Swing timer runs check every second, which rebuilds and relays the menu only when that
 * scan reports a change. buildMenu fills items and the child list together, and resize and
 * findSelected both walk items row by row. items therefore has to stay in step with the children
 * added.
 */
package jalnobex;

import components.ComponentBase;
import components.SmithComponent;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.Timer;

import parameters.Fitters;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.Strokes;
import utilities.XY;

public class ElementMenu extends JComponent {
	int								elementWidth	= 1;
	int								elementHeight	= 1;
	LibraryIcon						menuLibraryIcon	= new LibraryIcon();
	GarbageCan						garbageCanIcon	= new GarbageCan();
	KindleIcon						menuKindleIcon	= new KindleIcon();
	/**
	 * Holds one list per grid row. Library rows contain ComponentBase objects, and their
	 * SmithComponent is what gets added as a child and placed.
	 */
	ArrayList<ArrayList<JComponent>>	items			= new ArrayList<ArrayList<JComponent>>();
	int								maxColumns		= 0;
	final static S					myS				= new S();

	void check() {
		boolean changed = getLibraryItems();
		if (changed) {
			buildMenu();
			ScreenImage.layOut();
			MyExecuteLater.later("ElementMenu", () -> resize());
		}
	}

	/**
	 * Maps each .ssce path from the latest scan to its lastModified time, and is replaced whole on
	 * every scan.
	 */
	HashMap<String, Long>		files			= new HashMap<String, Long>();
	/**
	 * Holds the parsed component for each path and keeps entries across scans. buildMenu only
	 * shows the paths that are still present in files.
	 */
	HashMap<String, ComponentBase>		componentBases	= new HashMap<String, ComponentBase>();

	ArrayList<String>			libraries		= new ArrayList<String>();

	static ElementMenu only = null;

	public static ElementMenu singleton() {
		if (only == null) {
			only = new ElementMenu();
		}
		return only;
	}

	public void setLibraries(ArrayList<String> libs) {
		libraries = libs;
	}

	void addFile(String n) {
	}

	/**
	 * A library entry is either a directory, scanned one level deep for .ssce files, or a single
	 * .ssce path; anything else is ignored. A path counts as changed when it is new (previous is
	 * null) or its timestamp differs and it parses. A file that fails to parse is still recorded
	 * in files, so it is not retried until its timestamp moves again. A path that disappears also
	 * sets changed.
	 */
	public boolean getLibraryItems() {
		boolean changed = false;
		HashMap<String, Long> newWorkingSet = new HashMap<String, Long>();
		for (String libName : libraries) {
			File lib = new File(libName);
			if (lib.isDirectory()) {
				File[] listed = lib.listFiles();
				// listFiles returns null on an I/O error, so an empty array stands in and the
				// directory contributes nothing.
				for (File f : listed != null ? listed : new File[0]) {
					addFile(f.getPath());
					String n = f.getPath();
					if ("ssce".equals(FileStuff.getExtension(n))) {
						newWorkingSet.put(n, f.lastModified());
					}
				}
			} else if ("ssce".equals(FileStuff.getExtension(libName))) {
				addFile(libName);
				newWorkingSet.put(libName, lib.lastModified());
			}
		}
		for (String n : newWorkingSet.keySet()) {
			Long previous = files.get(n);
			Long modified = newWorkingSet.get(n);
			if (!modified.equals(previous)) {
				ComponentBase cb = FileStuff.filenameToComponent(n);
				if (cb != null) {
					cb.getSmithComponent().libraryFileName = n;
					changed = true;
					componentBases.put(n, cb);
				}
			}
		}
		for (String oldName : files.keySet().toArray(new String[0])) {
			if (newWorkingSet.get(oldName) == null) {
				changed = true;
			}
		}
		files = newWorkingSet;
		return changed;
	}

	public void buildMenu() {
		// Detaches the reused icons and the old components before the grid is rebuilt.
		removeAll();
		this.items = new ArrayList<ArrayList<JComponent>>();
		for (int i = 0; i < SmithComponent.elementMenu.length; i++) {
			int rowLength = SmithComponent.elementMenu[i].length;
			maxColumns = Math.max(maxColumns, rowLength);
			ArrayList<JComponent> row = new ArrayList<JComponent>();
			this.items.add(row);
			for (int j = 0; j < SmithComponent.elementMenu[i].length; j++) {
				int itemNum = SmithComponent.elementMenu[i][j];
				JComponent comp;
				if (itemNum == SmithComponent.KINDLE) {
					comp = menuKindleIcon;
					// The kindle icon is shown and the library icon hidden each time the menu is
					// built.
					menuKindleIcon.setVisible(true);
				} else if (itemNum == SmithComponent.LIBRARY) {
					comp = menuLibraryIcon;
					menuLibraryIcon.setVisible(false);
				} else if (itemNum == SmithComponent.GARBAGE_CAN) {
					comp = garbageCanIcon;
				} else {
					comp = new SmithComponent(itemNum);
				}
				row.add(comp);
				add(comp);
			}
		}

		// library components fill extra rows as wide as the last menu row
		int width = items.get(items.size() - 1).size();
		ArrayList<JComponent> row = null;
		int ptr = 0;
		// For example, with a last menu row 4 wide and 6 library components, ptr cycles
		// 0,1,2,3,0,1. This starts new rows at the first and fifth component, giving rows of 4 and
		// 2.
		for (String n : files.keySet()) {
			ComponentBase cb = componentBases.get(n);
			if (cb == null) {
				continue;
			}
			if ((ptr % width) == 0) {
				row = new ArrayList<JComponent>();
				items.add(row);
			}
			ptr = (ptr + 1) % width;
			row.add(cb);
			add(cb.getSmithComponent());
		}
		resize();
	}

	boolean	toggle	= false;
	Timer	monitor;

	public void resize() {
		int lineWidth = Strokes.scaled(1);
		// The grid is counted in cells, maxColumns wide by one row per items entry. The area is
		// shrunk by one scaled line width so the outer border stays visible.
		Dimension grid = new Dimension(maxColumns, items.size());
		Dimension area = new Dimension(getWidth() - lineWidth, getHeight() - lineWidth);
		elementHeight = getHeight() / items.size();
		elementWidth = getWidth() / maxColumns;
		for (int i = 0; i < items.size(); i++) {
			for (int j = 0; j < items.get(i).size(); j++) {
				JComponent comp = items.get(i).get(j);
				if (comp instanceof ComponentBase) {
					// Library entries are placed through their SmithComponent, because that is the
					// child buildMenu added.
					comp = ((ComponentBase) comp).getSmithComponent();
				}
				Fitters.placeAtInGrid(comp, j, i, grid, area, 1., 1);
			}
		}
	}

	public ElementMenu() {
		setLayout(null);
		getLibraryItems();
		buildMenu();
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resize();
			}
		});
		// polls the library files for changes
		monitor = new Timer(100, e -> check());
		monitor.setDelay(1000);
		monitor.start();
	}

	/**
	 * Returns the first hit in row order, or null when the menu is hidden or nothing matches. Menu
	 * SmithComponents whose type is FIRST_UNUSED or higher are never returned.
	 */
	public JComponent findSelected(XY locationOnScreen) {
		if (!isVisible()) {
			return null;
		}
		for (int i = 0; i < items.size(); i++) {
			for (int j = 0; j < items.get(i).size(); j++) {
				JComponent item = items.get(i).get(j);
				if (item instanceof ComponentBase) {
					ComponentBase cb = (ComponentBase) item;
					if (cb.isInside(locationOnScreen)) {
						return cb;
					}
				}
				if (item instanceof SmithComponent) {
					SmithComponent sc = (SmithComponent) item;
					if (sc.isInside(locationOnScreen)) {
						if (sc.getType() < SmithComponent.FIRST_UNUSED) {
							return sc;
						}
					}
				}
			}
		}
		return null;
	}
}
