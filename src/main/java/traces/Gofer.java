/*
 * Pairs an axis name with a function that extracts one complex value from a VI, defaulting to NaN.
 */
package traces;

import jalnobex.Complex;

import misaNex.VI;

public class Gofer
{
	private String axis = "Z";
	public Fetch fetch = vi -> { return Complex.NaN; };
	
	public Gofer(String axisName, Fetch fetcher)
	{
		axis = axisName;
		fetch = fetcher;
	}
	
	public String getAxis()
		{ return axis; }
	
	public static interface Fetch
		{
		public abstract Complex fetch(VI vi);
		}
	}
