/*
 * Pairs a display name or an SCSimpleParam with a ValueOfPair, which holds a Complex value and an
 * int type, and offers accessors that tolerate a missing value. nameOf uses the explicit name
 * first and falls back to the parameter's labels. The static helpers copy arrays of pairs, dump
 * them, search them by name, and build them from a loose argument list.
 */
package parameters;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import java.util.ArrayList;

import params.SCFileSweepParam;
import params.SCSimpleParam;

import utilities.S;

public class ParamValuePair {
public SCSimpleParam param;
public ValueOfPair value;
private String name;
public ParamValuePair(String n, SCSimpleParam p,ValueOfPair v) {
	name = n;
	value = v;
	param = p;
}
public ParamValuePair(ParamValuePair paramValuePair) {
	name = paramValuePair.name;
	param = paramValuePair.param;
	value = paramValuePair.value;
}
public ParamValuePair(String n,Complex v) {
	name = n;
	// Type -1 means no dot to hasDot, so pairs built this way report false.
	this.value = new ValueOfPair(v,-1);
}
public String toString() {
	return ""+nameOf()+"="+value;
}
public ValueOfPair vOfPOf() {
	return value;
}
public Complex valueOf() {
	if (value == null) return null;
	if (value.value == null) return null;
	return value.value;
}
public Double realOf() {
	if (value == null) return null;
	if (value.value == null) return null;
	return value.value.real();
}
public SCSimpleParam paramOf() {
	return param;
}
public int getNumChars() {
	// The preference setting applies only when no parameter is attached.
	int rval = PreferencesMenu.getNumParamChars();
	if (param != null)
		rval = param.getNumChars();
	return rval;
}
public String nameOf() {
	String rval = null;
	if (name != null) rval = name;
	else if (param != null) {
		rval = param.getLabelText();
		boolean isFileParam =  param.sweepParam != null &&
			param.sweepParam instanceof SCFileSweepParam;
		// File-sweep parameters and those labelled MHz report "MHz" before any sweep name label is
		// consulted; otherwise a sweep parameter's name label replaces the plain label.
		if (isFileParam || rval.equals("MHz"))
			return "MHz";
		if (param.sweepParam != null)
			rval = ""+param.sweepParam.getNameLabel().getValue();
	}
	return rval;
}
static S myS = new S();

public static void dump(ParamValuePair[] paramValuePairs) {
	S.p("");
	for (ParamValuePair pvp : paramValuePairs) {
		if (pvp == null) {
			S.p("PVP is null");
			continue;
		}
		if (pvp.value == null)
			S.p("PVP value null");
		S.p("  "+(pvp.param != null ? pvp.param.getLabelText() : pvp.nameOf())+":"+pvp.value);
	}
	
}
public static ParamValuePair[] copy(ParamValuePair[] pairs) {
	ParamValuePair rval[] = new ParamValuePair[pairs.length];
	for (int i = 0;i < pairs.length ; i++) {
		ParamValuePair p = pairs[i];
		// Each copy gets its own ValueOfPair clone, while the param object is shared.
		rval[i] = p.clone();
	}
	return rval;
}
public ParamValuePair clone() {
	ParamValuePair rval = new ParamValuePair(name,param,value.clone());
	return rval;
}
public boolean hasDot() {
	if (value == null) return false;
	if (value.getType() != -1)
		return true;
	return false;
}
public static ParamValuePair find(ParamValuePair[] pvps,String name) {
	for (ParamValuePair pvp: pvps) {
		// The first match wins; a name is compared against nameOf, so it can match a label rather
		// than an explicit name.
		if (name.equals(pvp.nameOf())) return pvp;
	}
	return null;
}

/**
 * Reads args in groups of an optional String, SCSimpleParam, Complex or Double, and Integer style,
 * in that order, making one pair per group. Example: ("f", 3.0, 2, "g") gives f=3 with style 2,
 * then g with a null value and style -1.
 */
public static ParamValuePair[] constructor(Object...args) {
	ArrayList<ParamValuePair> lst = new ArrayList<>();
	for (int i= 0 ; i < args.length; ) {
		int start = i;
		String name = null;
		SCSimpleParam param = null;
		Complex value = null;
		int style = -1;
		if (args[i] instanceof String) {
			name = (String)args[i++];
		}
		if (i < args.length)
		if (args[i] instanceof SCSimpleParam) {
			param = (SCSimpleParam)args[i++];
		}
		if (i < args.length)
		if (args[i] instanceof Complex) {
			value = (Complex)args[i++];
		}
		if (i < args.length)
		if (args[i] instanceof Double) {
			value = new Complex(((Double)args[i++]).doubleValue());
		}
		if (i < args.length)
		if (args[i] instanceof Integer) {
			 style = (Integer)args[i++];
		}
		ValueOfPair vOfP = new ValueOfPair(value,style);
		ParamValuePair pvp = new ParamValuePair(name,param,vOfP);
		lst.add(pvp);
		// An argument of no recognized type consumes nothing, so it is stepped over here, still
		// producing a pair whose fields are all null.
		if (i == start) i++;
	}
	ParamValuePair pvps[] = lst.toArray(new ParamValuePair[0]);
	return pvps;
}
}
