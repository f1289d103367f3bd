/*
 * Holds one netlist element: a type character, an identifier, its complex values and the names of
 * the nodes it connects, with a readable toString for logging.
 */
package obveDex;

import jalnobex.Complex;

public class Element
{
	char type = '?';
	String ident = "NoTypeYet";
	Complex[] values;
	String[] nodes; 
	public Element(char t, String n, Complex[] vals, String ... ns)
	{
		ident = n;
		type = t;
		values = vals;
		nodes = ns;
	}
	public String toString()
	{
		String rval = new StringBuilder("Element: ").append(type).append(" ").append(ident).append(" vals{").toString();
		for (Complex val : values)
			rval = new StringBuilder(rval).append(val).toString();
		rval = new StringBuilder(rval).append("} ").toString();
		for (String n : nodes)	
			rval = new StringBuilder(rval).append(" ").append(n).toString();
			
		return rval;
	}

}
