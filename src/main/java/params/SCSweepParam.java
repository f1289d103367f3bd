/*
 * Gives the shared base for a sweep that steps a parameter owned by a Holder, usually an
 * SCSimpleParam, through a series of values. Subclasses supply the active flag, the point counts
 * and initSweep, and this class keeps the swept and filtered value lists, the range and a saved
 * value. saveVal takes the holding parameter's value and restoreVal puts it back, so the two are
 * called around a sweep. A change to the listed state makes the sweeper menu rebuild, and the
 * scripting entry points at the end change the flags only when the value really differs.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import interfaces.Holder;

import interp.AnArray;
import interp.BuiltIns;
import interp.Dictionary;
import interp.Environment;

import java.awt.Point;
import java.util.ArrayList;

import parameters.SmithLabel;
import parameters.ValueOfPair;

import utilities.Resizable;
import utilities.S;
import utilities.XMLLike;

public abstract class SCSweepParam extends Resizable implements Holder {
	
    public SmithLabel nameLabel;
    Holder holder = null;

    /**
     * Its value is set from outside this class. It carries a note about where the sweep came from.
     */
    public Object valueAtInitOfSweep;
	// a way to pass along bit about where we came from (functionSweeps)
		
	@Override
    public Holder getHolder() {
        return holder;
    }

    @Override
    public void setHolder(Holder h) {
    	holder = h;
    }
    
	
    private boolean amListed = false;
    
    public boolean canBeListed() {
    	return true;
    }
    
    /**
     * Counts as listed only when the flag is set and canBeListed allows it. A subclass that
     * returns false from canBeListed is never listed.
     */
    public boolean getListed() {
    	if(amListed) {
    		if(canBeListed()) {
    			return true;
    		}
    	}
		return false;
	}
	
	public void setListed(boolean foo) {
		// Returns early when nothing changes, which keeps the menu from rebuilding for no reason.
		if(foo == amListed) { return; }
		amListed = foo;
		GBL.theSweeperMenu.doRebuild();
	}
	
	public void enableSweep(boolean en) {
		setActiveFlag(en);
		// Enabling a sweep also lists it, but disabling it leaves the listed state as it is.
		if(en) { setListed(true);}
	}
		
	public abstract void setDefaultRange();
	
	
public SmithLabel getNameLabel() {
  return nameLabel;
}

  
public void setFrom(double from) { System.out.println("SCSweepParam setFrom Called!"); }
public void setTo(double to) { System.out.println("SCSweepParam setTo Called!"); }
public void setNumPoints(double numPoints) { System.out.println("SCSweepParam setnumPoints Called!"); }

public SCSweepParam(Holder h,String name) {
  super(name);
  holder = h;
    
  // The label is added as a child here, and setLocationAsFloater positions the panel around it.
  nameLabel = new SmithLabel(name,0);
  add(nameLabel);
  nameLabel.setF(false);
  nameLabel.setB(true);
  nameLabel.setXFlag(false);
}

public String toString() { System.out.println("SCSweepParam toString! shouldn't get called, ComputedSweep or FileSweep should"); return "";}

public boolean fromXMLLike(XMLLike xmlLike) {System.out.println("SCSweepParam fromXMLLike");return true;}

@Override
public void setVisible(boolean visible) {
  System.out.println("SCSweepParam setVisibility Called!");
}

public void setSweepButtonName(String name) {nameLabel.setValue(name);}
/**
 * Moves the panel so that the centre of the name label falls on the given point. For example, a
 * label at (10,4) of size 40x12 and a point of (200,100) give a location of (170,90).
 */
public void setLocationAsFloater(Point locationInWindow) {
	
	Point nameLoc = nameLabel.getLocation();
	setLocation(locationInWindow.x-(nameLoc.x+nameLabel.getWidth()/2), locationInWindow.y-(nameLoc.y+nameLabel.getHeight()/2) );
	
}



abstract boolean activeSweep();
public abstract boolean getActiveFlag();
public abstract void setActiveFlag(boolean active);
public double getLeftVal() { System.out.println("SCSweepParam getLeftVal Called!");return 1.0; }
public double getRightVal() { System.out.println("SCSweepParam getRightVal Called!");return 2.0; }
public SCSimpleParam seekFocus() { System.out.println("SCSweepParam seekFocus Called!");return null; }
public void featuresChanged(){}
static S myS = new S();
Complex keptSweepVal = Complex.ONE;
public void saveVal() {
	// Keeps the value the holding parameter had before the sweep so that restoreVal can put it
	// back without callbacks.
	keptSweepVal = findHoldingParam().ascomplex(0);

}
public void restoreVal() {
	findHoldingParam().update(keptSweepVal, false);
}
ArrayList<ValueOfPair> valuesToSweep = new ArrayList<ValueOfPair>();
ArrayList<ValueOfPair> sweptValues = new ArrayList<ValueOfPair>();
ArrayList<ValueOfPair> filteredValues = new ArrayList<ValueOfPair>();
protected double rangeLowest;
protected double rangeHighest;


// Shorten the ArrayList by skipping values
void filter(ArrayList<ValueOfPair> vals,double increment) {
	filteredValues.clear();
	if(vals == null) { return;}
	double  index = 0;
	int tmp = 0;
	// Steps a fractional index and rounds it on each pass. With increment 2.5 and 6 values, the
	// indexes are 0, 3 (2.5 rounds up) and 5, and 7.5 rounds to 8, which ends the loop.
	for(index = 0;(int)Math.round(index)<vals.size();index+=increment) {
		tmp = (int)Math.round(index); 
		filteredValues.add(vals.get(tmp));
	}
}

public AnArray makeValuesArray(ArrayList<ValueOfPair> vals) {
	AnArray rval = new AnArray();
	for(ValueOfPair vOfP:vals) {
		// Only the real part is kept, and each value becomes a one-element row of the array.
		double v = vOfP.value.real();
		rval.add(new Object[] {new Complex(v)});
	}
	return rval;
}



abstract void clearWarnings();
public abstract void initSweep();
public abstract int getNumPointsSwept();
public abstract int getNumPointsToSweep();
public abstract int setNumPointsToSweep(int count);

public ValueOfPair peekValue() {
	System.out.println("SCSweepParam peekValue Called!");return null;
}
public ArrayList<ValueOfPair> getSweptValues() {
	return sweptValues;
}
public boolean amUsing() {
	System.out.println("sweepParam default amUsing is called");
	return false;
}
/**
 * 
 * @param i index, wrapped around the number of swept values
 * @return the i'th swept value
 */
public ValueOfPair getSweptValue(int i) {
	// An empty list gives a placeholder of zero paired with -1 instead of an exception.
	if(sweptValues == null) { return new ValueOfPair(Complex.ZERO,-1); }
	if(sweptValues.size() == 0) { return new ValueOfPair(Complex.ZERO,-1); }
	// Wraps around, so with 4 swept values an index of 6 returns element 2.
	i = i % sweptValues.size();
	ValueOfPair val = sweptValues.get(i);
	
	return val;
}

public String getReportString(Object reporterArg,Object requestor) {
	String iAm = getNameLabel().getValue();
	// Only a Double argument gets a report, written in engineering notation as "value=name".
	if(! (reporterArg instanceof Double)) {
		return "ILLEGAL reporterArg "+reporterArg+ " to "+iAm;
	}
	return d2e(((Double)reporterArg))+"="+iAm;
}

double[] getRange() {
	// A forced range takes priority over the stored low and high values.
	if(forcedRange != null) { return forcedRange; }
	return new double[] {rangeLowest,rangeHighest};
}
public void setRange(double low,double high) {
	rangeLowest = low;
	rangeHighest = high;
}
double[] forcedRange = null;
public void forceRange(double from, double to) { forcedRange = new double[] {from,to}; }
public void setRange() {
	if(forcedRange != null) { 
		rangeLowest = forcedRange[0];
		rangeHighest = forcedRange[1];
	}
	else {
		// In linear tune mode the range is opened to plus and minus 1e15. Otherwise it spans a
		// decade each side of the current value, so 50 gives 5 to 500.
		if(findHoldingParam().linearTuneMode()) {
			// 'infinity' plus/minus
			rangeLowest = -1e15;
			rangeHighest = 1e15;
		} else {
			rangeLowest = findHoldingParam().asdouble(0)/10; 
			rangeHighest = findHoldingParam().asdouble(0)*10;
		}
	}
}
String d2e(double val) { return SCMath.doubleToEng(val); }
public double getFrom() {System.out.println("SCSweepParam 'getFrom' called"); return 0; }
public double getTo() { System.out.println("SCSweepParam 'getTo' called");    return 0; }



public SCSimpleParam sweepFor() {
	// The holder is cast without a check, so this works only when the sweep belongs to an
	// SCSimpleParam.
	return (SCSimpleParam) holder;
}


public void whenDeleted() {
	GBL.theScatterGun.remove(this);
}


public Dictionary getSweepInfoOf() {	return null;}

Object setActiveFlag(Environment e, Object v) {
	// Script values are read as truth values, and the setter is called only when the state
	// changes. The new state is returned.
	boolean b = BuiltIns.isTrue(v);
	boolean was = getActiveFlag();
	if(b != was) {setActiveFlag(b); }
		return b;
}


Object setListed(Environment e, Object v) {
	boolean b = BuiltIns.isTrue(v);
	boolean was = getListed();
	// This is reached only when the listed state changes, and setListed itself skips a call with
	// no change.
	if(b != was) {setListed(b); GBL.theSweeperMenu.doRebuild(); }
		return b;
}	


}
