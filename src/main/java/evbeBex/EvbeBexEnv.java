/*
 * Keeps the program-wide plot state in static fields: the current plot items, recently retired
 * items held in a SoftList, write items, axis labels and change listeners. Items are looked up or
 * allocated by sweeper label, given a countdown that each expression evaluation lowers, and
 * dropped when it reaches zero. Clearing moves current items into the retired list with a
 * timestamp, so a later alloc of the same label can reuse them. Most changes to the current item
 * list end with changed(), which notifies every registered listener. Write items gather sweep
 * values and are written out once a trace sweep started by writeFiles finishes.
 */
package evbeBex;

import jalnobex.Complex;
import jalnobex.GBL;

import analyze.Driver;

import components.ComponentBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lists.SoftList;

import misaNex.VIArray;

import utilities.S;
import utilities.XMLLike;

public class EvbeBexEnv {
	
	/**
	 * Axis codes are distinct powers of two, and each one indexes axesLabels directly.
	 */
	static public final int OnY1 = 1;
	static public final int OnY2 = 2;
	static public final int SMITH = 4;
	static public final int OnSWR = 8;
	static public final int OnPWR = 16;
	static public final int  OnXY1 = 32;
	static public final int  OnXY2 = 64;
	public enum PlotCmd {
		UNDEFINED, PLOTCMD,
		RMSCMD,
		WAVECMD,PEAKCMD,TOTALPOWER,
		WRITE,LEGEND,CIRCLECMD,THROUGHCMD,
	};
	
	/**
	 * Indexed directly by axis code, up to OnXY2 (64).
	 */
	public static String[] axesLabels = new String[65];
	public static ArrayList<ChangeListener> changeListeners 
				= new  ArrayList<ChangeListener> ();
	
	public static ArrayList<EvbeBexItem> thePlotItems = new ArrayList<EvbeBexItem>();
	public static SoftList<EvbeBexItem> usedPlotItems = new SoftList<EvbeBexItem>();
	static public void clear() {
		usedPlotItems.clear();
	}
	/**
	 * An item is added once for each listed axis it matches, so a repeated axis code adds it
	 * twice; for example, axes (1,2) return the items on y1 or y2 in input order.
	 */
	static public ArrayList<EvbeBexItem> getUsingAxes(ArrayList<EvbeBexItem> input, int ...axes) {
		ArrayList<EvbeBexItem> rval = new ArrayList<EvbeBexItem>();
		for(EvbeBexItem pli: input)
			for(int i: axes) {
				if(pli.chosenAxis== i)
					rval.add(pli);
			}
		return rval;
	}
	
	static public void addChangeListener(ChangeListener cl) {
		// Removing first keeps one entry per listener, so adding the same listener twice still
		// gives one notification per change.
		removeChangeListener(cl);
		changeListeners.add(cl);
	}
	static public void removeChangeListener(ChangeListener cl) {
		changeListeners.remove(cl);
	}
	static public void changed() {
		for(ChangeListener cl: changeListeners) {
			// Each listener gets its own event whose source is a fixed string rather than an
			// object.
			cl.stateChanged(new ChangeEvent("EvbeBexEnv Changed"));
		}
	}
	
	static public void clearAxesLabels() {
		GBL.theSquareChart.clearProgrammaticBanners();
		for(int i=0; i < axesLabels.length; ++i)
			axesLabels[i] = null;
	}
	
	/**
	 * Current items are not dropped but stamped with the current time and moved to usedPlotItems,
	 * where alloc can reuse them and toXMLLike still saves them for two minutes.
	 */
	public static void clearEvbeBexItems() {
		theWriteItems.clear();
		clearAxesLabels();
		lastPlotWriteItem = null;
		for(EvbeBexItem cb: thePlotItems) {
			cb.usedTime = new Date().getTime();
			usedPlotItems.add(cb);
		}
		thePlotItems.clear();
		changed();
	}
	public static EvbeBexItem findItemIn(Iterable<EvbeBexItem> plis, String name) {
		for(EvbeBexItem cb: plis) {
			if(cb.getSweeperLabel().equals(name))
				return cb;
		}
		return null;
	}
	
	/**
	 * finds a current plot item by its sweeper label and renews its reference count
	 */
	public static EvbeBexItem findEvbeBexItem(String name) {
		EvbeBexItem pli = findItemIn(thePlotItems,name);
		if(pli != null) {
			pli.referenced = 5;
		}
		return pli;
	}
	
	/**
	 * An item already current under this name is removed and then added again at the end, so the
	 * list never holds it twice. Otherwise a retired item with the name is taken back from
	 * usedPlotItems, and a new item is built only when neither exists. Either way the item is
	 * reinitialized, its count is set to 5, and listeners are notified.
	 */
	public static EvbeBexItem alloc(String name, int axes) {
		EvbeBexItem pli = findEvbeBexItem(name);
		if(pli != null) {
			System.out.println("EvbeBexEnv should not have found:"+pli);
			thePlotItems.remove(pli);
			changed();			
		}
		if (pli == null) {
			pli = findItemIn(usedPlotItems, name);
			if(pli != null)
				usedPlotItems.remove(pli);
			if(pli == null)
				pli = new EvbeBexItem(axes);
		}
		thePlotItems.add(pli);
		pli.initEvbeBexItem(name,axes);
		pli.referenced = 5;
		changed();
		return pli;
	}
	static public void dump() {
		System.out.println("EvbeBexItems:");
		for(ComponentBase cb: thePlotItems) {
			EvbeBexItem pli = (EvbeBexItem)cb;
			System.out.println("\t pli:"+pli);
		}
	}
	/**
	 * Saves the current items plus retired items used less than 120000 ms (2*60*1000) ago, sorted
	 * by sweeper label, inside one PLOTENVIRONMENT wrapper.
	 */
	static public String toXMLLike() {
		String rval = "";
		long now = new Date().getTime();
		ArrayList<EvbeBexItem> state = new ArrayList<EvbeBexItem>(thePlotItems);
		for(EvbeBexItem pli : usedPlotItems) {
			if(now-pli.usedTime < 2*60*1000)
				state.add(pli);
		}
		Collections.sort(state);
		for(EvbeBexItem pli : state) {
			rval += pli.toXMLLike();
		}
		rval = XMLLike.encapsulate("PLOTENVIRONMENT", rval);
		return rval;
	}
	/**
	 * Both lists are emptied first, so the loaded state replaces everything. Each element tag gets
	 * an item through alloc, which then reads its own sweeperLabel, button flags and colour; other
	 * entities are discarded.
	 */
	static public boolean  fromXMLLike(XMLLike xmlLike) {
		usedPlotItems.clear();
		thePlotItems.clear();
		while(xmlLike.continueUntilEnd("PLOTENVIRONMENT")) {
			if(xmlLike.takeTagIf("element")) {				
				EvbeBexItem pli = alloc("name", 0);
				pli.fromXMLLike(xmlLike);
			} else
				xmlLike.discardEntity();
		}
		return true;
	}
	static Color[] theColorWheel = {
		Color.BLUE,Color.MAGENTA, Color.RED,
		Color.ORANGE, Color.GREEN,	Color.BLACK
		};
	static public ArrayList<ComponentBase> getEvbeBexItemsAsCBs() {
		ArrayList<ComponentBase> rslt = new ArrayList<ComponentBase>();
		for(EvbeBexItem pli : thePlotItems) {
			rslt.add(pli);
		}
		return rslt;
	}
	/**
	 * Recolours the items in list order from the six-colour wheel each time it is called, so item
	 * 0 is blue and item 6 is blue again.
	 */
	static public ArrayList<EvbeBexItem> getEvbeBexItems() {
		int iColor = 0;
		for(EvbeBexItem pli: thePlotItems) {
			Color newColor = theColorWheel[iColor];
			pli.setTagColor(newColor);
			iColor = (iColor+1) % theColorWheel.length;
		}
		return thePlotItems;
	}
	/**
	 * true if the label is accepted for the axis (generic, newly set or the same as before),
	 * false if the axis already carries a different label
	 */
	static public boolean setAxisLabel(int axis, String name) {
		// Generic names are accepted without being stored, so they never block a later specific
		// label. For example, the first "Smith" on axis 4 is stored, a second "Smith" returns
		// true, and "X" afterwards returns false.
		if(axis > axesLabels.length)
			S.p("woops!");
		if(name == null)
			return true;
		if(axis == 1 && name.equals("y1"))
			return true;
		if(axis == 2 && name.equals("y2"))
			return true;
		if(axis == 2 && name.equals("xy1"))
			return true;
		if(axis == 2 && name.equals("xy2"))
			return true;
		if(axesLabels[axis] == null) {
			axesLabels[axis] = name;
			return true;
		}
		if(name.equals(axesLabels[axis]))
				return true;
		return false;
	}
	/**
	 * default label for an axis, null if there is none
	 */
	static public String getGenericAxisLabel(int axisNum) {
		if(axisNum == 1)
			return "y1";
		if(axisNum == 2)
			return "y2";
		if(axisNum == SMITH)
			return "Smith";
		if(axisNum == OnPWR)
			return "PWR";
		if(axisNum == OnSWR)
			return "SWR";
		return null;
	}
	/**
	 * the set label of the axis, otherwise its generic label
	 */
	static public String getAxisLabel(int axisNum) {
		String rval = axesLabels[axisNum];
		if(rval == null)
			rval = getGenericAxisLabel(axisNum);
		return rval;
	}
		static public void dimMomentaryHighlight() {
			setHighlighted(null);
		}
		/**
		 * Every current and retired item is dimmed before the given one is lit, so at most one
		 * item shows a highlight; passing null dims them all.
		 */
		static public void setHighlighted(EvbeBexItem pli) {
			for(EvbeBexItem item: thePlotItems)
				item.setHighlighted(false);
			for(EvbeBexItem item: usedPlotItems)
				item.setHighlighted(false);
			if(pli!=null)
				pli.setHighlighted(true);
		}
		
		static 	public void startingPlotExpressionEvaluation() {
			// Nothing is reset unless writes are enabled, and writeFiles enables them only for the
			// length of its sweep.
			if(!EvbeBex.enableWrites) return;
			for(PlotWriteItem pwi: theWriteItems) {
				pwi.exprs.clear();
				pwi.banners.clear();
			}
		}


		static ArrayList<PlotWriteItem> theWriteItems = new ArrayList<PlotWriteItem>();
		/**
		 * Write items are matched by exact name, so repeated names across evaluations reuse one
		 * item and keep its collected values.
		 */
		static public PlotWriteItem findOrAllocWriteItem(String name) {
			PlotWriteItem pwi = findPlotWriteItem(name);
			if(pwi != null)
				return pwi;
			pwi = new PlotWriteItem(name);
			theWriteItems.add(pwi);
			return pwi;
		}
		public static PlotWriteItem findPlotWriteItem(String name) {
			for(PlotWriteItem pli: theWriteItems) {
				if(name.equals(pli.name))
					return pli;
			}
			return null;
		}
	
	public static PlotWriteItem lastPlotWriteItem = null;
	public static void addToSweepPaths(){
		for(EvbeBexItem pli: EvbeBexEnv.thePlotItems)
			pli.addToSweepPaths();
		for(PlotWriteItem pwi: EvbeBexEnv.theWriteItems ) {
			pwi.addToSweepPaths();		
		}
	}
	static public void clearSweepPaths() {
		for(PlotWriteItem pwi: EvbeBexEnv.theWriteItems ) {
			pwi.clear();	
		}
	}
	/**
	 * without plot writes: writes Z seen by the generator and power at the load
	 */
	static PlotWriteItem defaultPWI = null;
	static void writeDefaultInfo() {
		boolean rslt = GBL.confirmDialog("NO PLOT WRITES\n\t write Z as seen by Generator\n\t and power deliverd to L?");
		if(!rslt)
			return;
		// The item and its three expressions are built once and reused; its collected values are
		// cleared before each write.
		if(defaultPWI == null) {
			defaultPWI = new PlotWriteItem("SimNEC");
			defaultPWI.exprs.add("Real(G.Z)");
			defaultPWI.exprs.add("Imag(G.Z)");
			defaultPWI.exprs.add("L.P");
		}
		VIArray gvi = GBL.theGenerator.viOutToRightScaledSweep;
		VIArray lvi = 
				GBL.theCircuitMenu.getLoadComponent().viOutToRightScaledSweep;
		defaultPWI.clear();
		String fmt = defaultPWI.axisFormat;
		// The axis format is repeated three times with spaces between, one field each for the real
		// part of Z, the imaginary part of Z and the load power.
		fmt += " "+fmt+" "+fmt;
		// Generator point i is paired with load point i, so the load sweep must have at least as
		// many points as the generator sweep.
		for(int i=0; i < gvi.size(); ++i) {
			Complex z = gvi.get(i).getZ();
			double p = lvi.get(i).watts();
			S.p("writing default data?");
			defaultPWI.newAValue = String.format(fmt,
					z.real(),z.imag(),p);
			defaultPWI.addToSweepPaths();
		}
		defaultPWI.doWriteFile();
	}
	static S myS = new S();
		public static void  writeFiles() {
			// Writes are switched on and every write item is cleared before the sweep, so only
			// values from this sweep reach the files.
			EvbeBex.enableWrites = true;
			for(PlotWriteItem pwi: theWriteItems)
				pwi.clear();
			// The callback turns writes off again, then writes each write item, or offers the
			// default generator/load file when none exist.
			Driver.initiate(ComponentBase.TRACESWEEPn, () -> {
				EvbeBex.enableWrites = false;
				if(theWriteItems.size() == 0) {
					writeDefaultInfo();
				} else {
					for(PlotWriteItem pwi: theWriteItems)
						pwi.doWriteFile();
				}
			});
		}

		static public void startingExpressionEval() {
			// The loop runs over a copy so that items can be removed from thePlotItems while
			// iterating.
			for(EvbeBexItem ci: new ArrayList<EvbeBexItem>(thePlotItems)) {
				// An item not renewed by findEvbeBexItem since its count was last set drops by
				// one per evaluation and is removed when it reaches zero.
				if(--ci.referenced == 0)
					thePlotItems.remove(ci);
			}
			clearAxesLabels();
			for(PlotWriteItem pwi: theWriteItems) {
				pwi.exprs.clear();
				pwi.banners.clear();
			}
		}

}
