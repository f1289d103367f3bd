/*
 * An excitation point placed a percentage of the way along a wire, exposed as a Dictionary whose
 * entries are lambdas evaluated on each lookup. Voltage, current, impedance, power and gain are
 * derived from drivenVoltage, the totalCurrent wire's per-segment currents and an optional
 * FieldStore, so they follow later updates to those. Sources order and compare equal by wire, then
 * percent; SourceList compares whole lists and wraps them for the interpreter. The user name comes
 * from the storage key passed to setReferrer.
 */
package nec2;

import jalnobex.Complex;

import interp.AnArray;
import interp.Dictionary;
import interp.NeedsReferrer;

import java.util.ArrayList;

import storage.Memory;
import storage.Storage;

import utilities.S;
import utilities.XYZ;

public class Source extends Dictionary implements Comparable<Source>,NeedsReferrer {
	Object port;
	Wire wire, totalCurrent;
	XYZ inSpace;
	double percent;
	private String uName;
	public Execute.SourceCurrents sourceCurrents;
	private FieldStore fieldStore;
	public void setFieldStore(FieldStore fs) { fieldStore = fs; }
	FieldStore getFieldStore() { return(fieldStore); }
	static class SourceList  extends ArrayList<Source> implements Comparable<SourceList>{
		public SourceList() { }
		public SourceList(SourceList wl) { super(wl); }
		@Override
		public int compareTo(SourceList o) {
			if (o == null)
				throw new NullPointerException();
			return (Utils.compareArrayLists(this, o));
		}
		public AnArray asAnArray() {
			AnArray rval = new AnArray();
			for(Source source:this)
				rval.add(new Storage[] {new Memory("e",source)});
			return(rval);
		}
	}
	/**
	 * Class-wide counter; the first source gets uniqueID 1.
	 */
	static int unique = 0;
	public int uniqueID;
	Task inTask;
	public String getUserName() {
		if(uName == null) return("<unkn>");
		return(uName);
	}
	public Complex drivenVoltage = Complex.ONE;
	/**
	 * Returns ONE until totalCurrent is set; otherwise indexes seg-1 because drive segments are
	 * numbered from 1.
	 */
	Complex getCurrent() {
		if(totalCurrent == null) return Complex.ONE;
		int seg = driveSegment();
		Complex y = totalCurrent.currents.get(seg-1);
		return(y);
	}
	public double power() {
		// Returns 1.0 when sourceCurrents is unset, even if totalCurrent is already set.
		if(sourceCurrents == null) return(1.0);
		Complex v = drivenVoltage;
		Complex y = getCurrent();
		double pwr = v.dot(y);
		return(pwr);
	}
	public int driveSegment() {
		// Maps percent onto segments 1 to numSegments: with 21 segments, 50% gives round(20*0.5)+1
		// = 11, 0% gives 1, 100% gives 21.
		return((int) Math.round((wire.numSegments-1)*(percent/100.0))+1);
	}
	public String toString() {
		String rval = "source:"+uName+percent+"%"+" "+inSpace+" "+wire;
		return(rval);
	}
	static S myS = new S();
	public Source(Task task,Object portObj,Wire w,double pct) {
		uniqueID = ++unique;
		inTask = task;
		// Entries are lambdas, so lookups see the current state rather than a copy taken here.
		add("name",            (e)->{return(getUserName());});
		port = portObj;	add("port",  portObj);
		wire = w;		add("wire",  w);
		percent = pct;	add("at",    new Complex(pct));
		add("__userName",      (e)->{return(getUserName());});
		
		add("currents",        (e)->{return(sourceCurrents);});
		
		add("v",               (e)->{return(drivenVoltage);});
		add("i",               (e)->{return(getCurrent()); });
		// Impedance is voltage over the drive-segment current, divided with safeDiv.
		add("z",               (e)->{return(drivenVoltage.safeDiv(getCurrent()));});
		add("p",               (e)->{return(new Complex(power()));});
		add("APG",             (e)->{return(getAPG());});
	}
	Complex getAPG() {
		if(fieldStore != null)
			return(new Complex(fieldStore.APG));
		// NaN marks a source with no field store attached.
		return(Complex.NaN);
	}

	public boolean equals(Object o) {
		if(!(o instanceof Source))
			return(false);
		// Equality rests on compareTo, so uniqueID, port and name play no part.
		if(this.compareTo((Source) o) == 0)
			return(true);
		else 
			return(false);
	}
	@Override
	public int compareTo(Source o) {
		if(o == null) throw new NullPointerException();
		int soFar = wire.compareTo(o.wire);
		if(soFar == 0)
			soFar = Double.valueOf(percent).compareTo(Double.valueOf(o.percent));
		return(soFar);
	}
	@Override
	public int hashCode() {
		int rval = Double.valueOf(percent).hashCode();
		if(wire != null)
			rval = 19 * rval + wire.hashCode();
		return(rval);
	}
	@Override
	public void setReferrer(Storage st) {
		if(st != null)
			uName = st.getKey();	
	}
}
