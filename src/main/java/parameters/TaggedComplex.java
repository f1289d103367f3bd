/*
 * A Complex number that carries arbitrary tag objects; addTag keeps each tag only once, judged by
 * equals through the list's indexOf.
 */
package parameters;

import jalnobex.Complex;

import java.util.ArrayList;

public class TaggedComplex extends Complex {
	public TaggedComplex(boolean b){
		super(b);
	}

	public TaggedComplex(double a, double b){
		super(a,b);
	}
	public TaggedComplex(double a){
		super(a);
	}
	ArrayList<Object> tags = new ArrayList<>();
	public void addTag(Object tag){
		if(hasTag(tag))
			return;
		else
			tags.add(tag);
	}
	public boolean hasTag(Object tag){
		int x = tags.indexOf(tag);
		if(x>=0)
			return true;
		return false;
	}
}
