/*
 * Acts as a plot trace shaped like a circuit component: it has no ABCD or propagation of its own,
 * and it only holds a value set from outside plus the sweep of those values. setValue stores the
 * current point, and addToSweepPaths appends it and its power to the sweep lists. Items are kept
 * by label in EvbeBexEnv, ordered by label, saved and restored with their plotSmith/plotSquare
 * flags and colour, and exposed to expressions through a dictionary entry named by the label.
 */
package evbeBex;

import components.ComponentBase;
import components.SmithComponent;

import interp.Dictionary;

import java.awt.Color;
import java.util.Arrays;

import parameters.SmithButton;

import storage.Memory;
import storage.Storage;

import misaNex.VI;
import misaNex.VIArray;

import utilities.S;
import utilities.XMLLike;

public class EvbeBexItem extends ComponentBase implements Comparable<EvbeBexItem>
{
	public boolean isWave = false;
	public boolean isCircle = false;
	public int chosenAxis = EvbeBexEnv.OnY1;
	@Override
	public void addToSweepPaths() {
		// The power entry copies the tags of the current value as one object, so the power point
		// carries the same pen and other tags.
		viOutToRightScaledSweep.add(viOutToRightScaled);
		double pwr = getPowerData();
		powerLostSweep.add(new VI(pwr,1.,new Object[]{this.viOutToRightScaled.getTags()}));
	}
	@Override
	public void setRotationGroup() {
		;// does nothing here
	}
	@Override
	public boolean findInSweeps(Object obj) {
		if(viOutToRightScaledSweep.indexOf(obj)>=0)
			return true;
		if(this.powerLostSweep.indexOf(obj)>=0)
			return true;
		for(VIArray vp: itemPathTaken) {
			for(VI vi: vp) {
				if(vi == obj)
					return true;
				}
		}
		return false;
	}
	
	/**
	 * A null input gives an empty array rather than null.
	 */
	boolean[] arrayCopy(boolean[] before) {
		if(before == null)
			return new boolean[0];
		boolean[] rval = new boolean[before.length];
		for(int i=0; i < before.length; ++i)
			rval[i] = before[i];
		return rval;
	}

	public EvbeBexItem(int axes) {
		super(new SmithComponent(SmithComponent.FIRST_UNUSED));
		// Both plot buttons start with their X flag off; toXMLLike saves the flag inverted, so a
		// new item saves both as true.
		SmithButton bp = findButton("plotSquare");
		bp.setXFlag(false);
		bp = findButton("plotSmith");
		bp.setXFlag(false);
	}
	/**
	 * (re)initializes the item for use
	 * @param name - sweep label
	 * @param axes - the chosen axis
	 */
	public void initEvbeBexItem(String name, int axes) {
		this.chosenAxis = axes;
		setSweeperLabel(name);
		// Clearing both sweeps lets an item reused from the retired list start with no old points.
		viOutToRightScaledSweep.clear();
		powerLostSweep.clear();
	}
	@Override
	public void clearSweepPaths() {
		viOutToRightScaledSweep.clear();
		powerLostSweep.clear();
	}
	@Override
	public String toString() {
		String rval = "\""+getSweeperLabel()+"\"";
		rval += " axes:"+this.chosenAxis;
		rval += " with "+viOutToRightScaledSweep.size() +" points";
		return rval;
	}
	public String toXMLLike() {
		String rval = "";
		rval += XMLLike.encapsulate("sweeperLabel", XMLLike.escape(getSweeperLabel()));
		// Only the plotSmith and plotSquare buttons are saved; the value written is the inverse of
		// the X flag.
		for(SmithButton bp: buttonTree.values()) {
			String btnName = bp.getName();
			if(btnName.equalsIgnoreCase("plotSmith") || btnName.equalsIgnoreCase("plotSquare"))
				rval += XMLLike.encapsulate(bp.getName(),!bp.getXFlag());
		}
		if(getAlwaysColor() != null)
			rval += XMLLike.encapsulate("alwaysColor",""+getAlwaysColor().getRGB());
		rval =XMLLike.encapsulate("element", rval);
		rval += "\n\t";
		return rval;
	}
	@Override
	public boolean fromXMLLike(XMLLike xmlLike) {
		while(xmlLike.continueUntilEnd("element")) {
			String name = xmlLike.peekName();
			// The button is looked up from the peeked name before the entity is taken, because the
			// name decides which branch consumes the entity.
			SmithButton bp = buttonTree.get(name);
			if(xmlLike.takeEntityIf("sweeperLabel")) {
				String tmp = xmlLike.getEscapedTextString();
				setSweeperLabel(tmp);
				continue;
			}
			if(bp != null){
				xmlLike.takeEntityIf(name);
				// Reverses the inversion in toXMLLike: text "true" gives an X flag of false, and
				// any other text gives true.
				bp.setXFlag(!xmlLike.getEscapedTextString().equals("true"));
				continue;
			}
			if(name.equals("alwaysColor")) {
				xmlLike.takeEntityIf(name);
				int val = xmlLike.getInteger();
				setAlwaysColor(new Color(val));
				continue;
			}
			// Unknown entities are still consumed so that the loop moves on to the next one.
			xmlLike.takeEntityIf(name);
			System.out.println("Ignoring pli element:"+name);
		}
		return true;
	}

	@Override
	public void setHighlighted(boolean on) {
		for(SmithButton bp: buttonTree.values()) {
			bp.setHighlighted(on);
		}
	}
	@Override
	public void tracePath() {
		// Only an index inside itemPathTaken is written, and that path is replaced by a single
		// point, the current value.
		if(itemPathIndex < itemPathTaken.length) {
			itemPathTaken[itemPathIndex].clear();
			itemPathTaken[itemPathIndex].add(viOutToRightScaled);
		}
		return;
	}
	public long usedTime;
	/**
	 * Counted down per evaluation by EvbeBexEnv.startingExpressionEval and reset to 5 on lookup.
	 */
	public long referenced;//  if zero then remove
	@Override
	public int compareTo(EvbeBexItem other) {
		String me = this.getSweeperLabel();
		String him = other.getSweeperLabel();
		return me.compareTo(him);
	}
	@Override
	public VI propRight(VI in) {
		// does nothing
		return null;
	}
	@Override
	public void generateABCD() {
	}
	static S myS = new S();
	public void setValue(EvbeBexEnv.PlotCmd cmd, VI vi) {
		this.viOutToRightScaled = vi;
		// Grows the array to just fit the index; earlier entries are kept when it is replaced.
		if(this.harmonicIndex >= harmonicValues.length)
			harmonicValues = Arrays.copyOf(harmonicValues, harmonicIndex+1);
		harmonicValues[harmonicIndex] = vi;
		// Both flags are recomputed from the command on every call, so a later plain PLOTCMD
		// clears them.
		isWave = cmd == EvbeBexEnv.PlotCmd.WAVECMD;
		isCircle = cmd == EvbeBexEnv.PlotCmd.CIRCLECMD;
	}
	public void justSetValue(VI vi) {
		this.viOutToRightScaled = vi;
	}
	@Override
	public double getPowerData() {
		// NaN marks that no value has been set yet, and that NaN is what addToSweepPaths records.
		if(viOutToRightScaled == null)
			return Double.NaN;
		double pwr = viOutToRightScaled.watts();
		return pwr;
	}

	public void setVIOutToRightScaledSweep(VIArray path) {
		 this.viOutToRightScaledSweep = path;
		
	}

	public void setPath() {
		if(itemPathIndex < itemPathTaken.length) {
			itemPathTaken[itemPathIndex].clear();
			itemPathTaken[itemPathIndex].add(viOutToRightScaled);
		}
		return;
	}

	@Override
	public String viReport() {
		return null;
	}
	public  boolean wasShunt() {
		return false;
	}
	@Override
	public EvbeBexItem asPLI() {
		return this;
	}

	public Dictionary getDictionary() {
		Dictionary rval = new Dictionary();
		Dictionary contents = new Dictionary();
		// The lambda reads viOutToRightScaled when the value is evaluated, not when the dictionary
		// is built, so it follows later setValue calls.
		contents.add(Storage.makeDerived(null, "val", (e)->{return viOutToRightScaled.v;}));
		rval.add( new Memory(getSweeperLabel(), contents));
		return rval;
	}
}
