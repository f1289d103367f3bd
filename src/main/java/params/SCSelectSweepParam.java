/*
 * Drives a sweep of an SCSelectParam through its options in list order, pushing each numeric
 * option into the parameter and restoring the original value at the end. initSweep must run first
 * to save the value and take the options; peekValue then hands out one value per call. The sweep
 * is active only when the parameter is listed and the button reads "y", and only option lists
 * whose first option is numeric can be listed. The range and the point count come from the current
 * options, not from stored from, to and point fields.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.ScatterGun;

import interfaces.Holder;

import interp.Dictionary;

import java.awt.Dimension;
import java.util.ArrayList;

import parameters.Fitters;
import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.ValueOfPair;
import parameters.WeakActionListener;

import storage.Storage;

import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

public class SCSelectSweepParam extends SCSweepParam {
	static final S myS = new S();
	boolean amActive = false;

	@Override
	public void setActiveFlag(boolean arg) {
		// Changing the flag discards any collected values; the button is rewritten only when its
		// text disagrees with the flag.
		valuesToSweep.clear();
		filteredValues.clear();
		if (arg != sweepButton.getValue().equalsIgnoreCase("y")) {
			String val = arg ? "y" : "n";
			sweepButton.setValue(val);
		}
	}

	@Override
	public boolean getActiveFlag() {
		// A "y" button counts only while the parameter is listed.
		String val = sweepButton.getValue();
		if (getListed() && val.equalsIgnoreCase("y"))
			return true;
		return false;
	}

	public SmithButton sweepButton = new SmithButton("y");
	public SmithLabel valuesVisual;

	@Override
	public void layOut() {
		// Lays out the values text, the name and the button in one grid row, then narrows the
		// values text to 98.5% of its width.
		Dimension grid = ScatterGun.getGrid();
		grid.height = 1;
		Fitters.placeAtInGrid(valuesVisual, 0, 0, grid, getSize(), 12.0, 1);
		Fitters.placeAtInGrid(nameLabel, 12, 0, grid, getSize(), 3.9, 1);
		Fitters.placeAtInGrid(sweepButton, 16, 0, grid, getSize(), 1.9, 1);
		valuesVisual.setSize((int) (.985 * valuesVisual.getWidth()), valuesVisual.getHeight());
		GBL.paintThis(this);
	}

	@Override
	public void setFrom(double from) {
		System.out.println("SCSelectSweepParam setFrom called!");
	}

	@Override
	public void setTo(double to) {
		System.out.println("SCSelectSweepParam setTo called!");
	}

	@Override
	public void setNumPoints(double numPoints) {
		System.out.println("SCSelectweepParam setnumPoints called!");
	}

	@Override
	public void whenDeleted() {
	}

	SCSelectParam sweeperFor() {
		SCSimpleParam sp = sweepFor();
		return (SCSelectParam) sp;
	}

	ArrayList<Object> getOptions() {
		// An exception or a null list from the owner gives an empty list, so callers always get a
		// list.
		ArrayList<Object> options = new ArrayList<>();
		try {
			options = sweeperFor().getOptions();
		} catch (Exception e) {
			PreferencesMenu.printStackTrace(e);
			options = null;
		}
		if (options == null)
			return new ArrayList<>();
		return options;

	}

	/**
	 * Stays null until setOptionsVisual first runs; null counts as not listable.
	 */
	Boolean canBeListed = null;

	@Override
	public boolean canBeListed() {
		if (canBeListed != null && canBeListed)
			return true;
		return false;
	}

	public void setOptionsVisual(ArrayList<Object> options) {
		Boolean oldCanBeListed = canBeListed;
		// Listable only when the first option parses as a number, for example [1, 2, 4] but not
		// ["low", "high"].
		canBeListed = (options.size() != 0) && (Complex.valueOf(options.get(0)) != null);
		String image = "";
		// Options are joined with single spaces, so [1, 2, 4] shows as "1 2 4".
		for (Object o : options)
			image += (image.length() != 0 ? " " : "") + o;
		valuesVisual.setDisplayValue(image);
		// The sweeper menu is rebuilt when listability changes, including the first change from
		// unset to a value.
		if (canBeListed != oldCanBeListed)
			GBL.theSweeperMenu.doRebuild();
		GBL.paintThis(valuesVisual);
	}

	SCSweepParam upperThis = this;
	String creationName;

	public SCSelectSweepParam(Holder h, String name) {
		super(h, "selectSweepParam");
		creationName = name;
		setActiveFlag(false);
		add(sweepButton);
		valuesVisual = new SmithLabel("valuesVisual", 0);
		add(valuesVisual);
		sweepButton.setF(true);
		sweepButton.addActionListener(sweepButtonAction);
	}

	/**
	 * Toggles the flag and then rereads it, since a parameter that is not listed still reads
	 * inactive after toggling on; a sweep that ends up active is made the exclusive one.
	 */
	WeakActionListener sweepButtonAction = (t, a) -> {
		boolean am = getActiveFlag();
		setActiveFlag(!am);
		am = getActiveFlag();
		if (am)
			GBL.theScatterGun.setExclusive(upperThis);
		GBL.updateChart("Select Sweep sweep button");
	};

	@Override
	public String toString() {
		String rval = "";
		rval += XMLLike.encapsulate("active", getActiveFlag());
		rval += XMLLike.encapsulate("listed", getListed());
		rval = XMLLike.encapsulate("sweepParam", rval);
		return rval;
	}

	@Override
	public void setDefaultRange() {

	}

	@Override
	public boolean fromXMLLike(XMLLike xmlLike) {
		// Reads back the active and listed entries that toString writes and skips others; active
		// goes through setActiveFlag, which clears collected values.
		while (xmlLike.continueUntilEnd("sweepParam")) {
			if (xmlLike.takeEntityIf("active")) {
				boolean active = "true".equalsIgnoreCase(xmlLike.getEscapedTextString());
				setActiveFlag(active);
			} else if (xmlLike.takeEntityIf("listed")) {
				setListed("true".equalsIgnoreCase(xmlLike.getEscapedTextString()));
			} else {
				xmlLike.discardEntity();
			}
		}
		return true;
	}

	@Override
	public void setVisible(boolean visible) {
		System.out.println("SWEEPER VISIBILITY!");
	}

	@Override
	public int getNumPointsToSweep() {
		return getOptions().size();
	}

	@Override
	public int getNumPointsSwept() {
		return sweptValues.size();
	}

	@Override
	public double getLeftVal() {
		// The first option's real part is the sweep start; no options give 1.0 and a non-numeric
		// option gives NaN, each with a warning.
		ArrayList<Object> options = getOptions();
		WarningFrame.addWarn("Primary Sweep Param:" + sweeperFor().getPath(),(options.size()==0), "No options available");
		if(options.size()==0)
			return 1.0;
		
		Complex c = Complex.valueOf(options.get(0));		
		WarningFrame.addWarn("Primary Sweep Param:" + sweeperFor().getPath(),(c==null), "Must be numeric");
		if(c==null)
			return Double.NaN;
		return c.real();
	}

	@Override
	public double getRightVal() {
		// Works like getLeftVal, but from the last option.
		ArrayList<Object> options = getOptions();
		WarningFrame.addWarn("Primary Sweep Param:" + sweeperFor().getPath(),(options.size()==0), "No options available");
		if(options.size()==0)
			return 1.0;
		
		Complex c = Complex.valueOf(options.get(options.size()-1));		
		WarningFrame.addWarn("Primary Sweep Param:" + sweeperFor().getPath(),(c==null), "Must be numeric");
		if(c==null)
			return Double.NaN;
		return c.real();		
	}

	@Override
	public SCSimpleParam seekFocus() {
		return null;
	}

	double oldOperatingMHz = 1.0;
	int numDataPoints;
	int index;

	@Override
	public int setNumPointsToSweep(int num) {
		// The requested count is ignored; the option count is the point count.
		return getOptions().size();
	}

	@Override
	public void clearWarnings() {

	}

	ArrayList<Object> valuesToSweep = new ArrayList<>();
	Object savedValue;

	@Override
	public void initSweep() {
		// Must come before peekValue: it saves the owner's value for restoring and restarts at the
		// first option.
		savedValue = sweeperFor().get(null);
		index = 0;
		valuesToSweep = getOptions();
	}

	@Override
	public ValueOfPair peekValue() {
		// Past the last option, the saved value is put back and null is returned. With options [1,
		// 2, 3], calls return 1, 2 and 3, then null.
		if (index >= valuesToSweep.size()) {
			sweeperFor().set(null, savedValue, true);
			return null;
		}
		Object v = valuesToSweep.get(index);
		Complex c = Complex.valueOf(v);
		// A non-numeric option returns null without advancing.
		if(c==null)
		  return null;
		ValueOfPair val = new ValueOfPair(c, -1);
		sweptValues.add(val);
		// override=true gets past SCSelectParam.set's refusal during an active sweep.
		sweeperFor().set(null, c, true);
		index++;
		return val;
	}

	@Override
	public Dictionary getSweepInfoOf() {
		// Only active and listed are writable. From, to and points are computed from the current
		// options on each read, and both value lists report the unfiltered options.
		Dictionary d = new Dictionary();
		d.add(Storage.makeDerived(null, "selection", e -> "file"));
		d.add(Storage.makeDerived(null, "active", e -> new Complex(getActiveFlag()), (e, v) -> setActiveFlag(e, v)));
		d.add(Storage.makeDerived(null, "listed", e -> new Complex(getListed()), (e, v) -> setListed(e, v)));
		d.add(Storage.makeDerived(null, "points", e -> new Complex(getNumPointsToSweep())));
		d.add(Storage.makeDerived(null, "from", e -> new Complex(getLeftVal())));
		d.add(Storage.makeDerived(null, "to", e -> new Complex(getRightVal())));
		d.add(Storage.makeDerived(null, "rawValuesToSweep", e -> getOptions()));
		d.add(Storage.makeDerived(null, "filteredValuesToSweep", e -> getOptions()));
		return d;
	}

	@Override
	boolean activeSweep() {
		if (getListed() && getActiveFlag())
			return true;
		return false;
	}

}
