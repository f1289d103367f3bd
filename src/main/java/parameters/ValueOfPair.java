/*
 * Pairs a Complex value with an int type that picks how the value is drawn. STROKE (-1) means a
 * line stroke, and any other type indexes SmallShapes.shapeNames, which toString uses to label the
 * value.
 */
package parameters;

import jalnobex.Complex;

import utilities.S;
import utilities.SmallShapes;

public class ValueOfPair {
	static S myS = new S();
	static public final int STROKE = -1;
	public Complex value;
	public boolean startColonColon = false;
	public boolean endColonColon = false;
	private int type;
	public ValueOfPair(Complex v, int t){
		value = v;
		type = t;
	}
	@Override
	public String toString(){
		String rval = value.fullPrecisionString();
		switch(type){
			case STROKE:
				rval += " lineStroke";
				break;
			default:
				// Any type other than -1 must be a valid index into shapeNames.
				rval += " "+SmallShapes.shapeNames[type];
				break;
		}
		return rval;
	}
	/**
	 * The copy shares the same Complex reference and type, and its colon flags start false.
	 */
	public ValueOfPair clone(){
		return new ValueOfPair(value,type);
	}
	public int getType(){
		return type;
	}
}
