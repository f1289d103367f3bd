/*
 * Accumulates the text of any number of objects, optionally joined by single spaces.
 */
package utilities;

public class MyStringBuilder {
	
	public enum Infix{INFIX,NOINFIX}
	
	Infix infix;
	StringBuilder bldr = new StringBuilder();
	
	public MyStringBuilder(Infix infix) {
		this.infix = infix;
		
	}
	public void append(Object ...in) {

		boolean doInfix = false;
		// The space goes before every item but the first, so separate append calls are never
		// joined by one.
		for (Object i : in) {
			if(doInfix)
				bldr.append(" ");
			bldr.append(i.toString());
			doInfix = (this.infix == Infix.INFIX);
		}
		
	}
	public void appendln(Object ...in) {
		this.append(in);
		this.append("\n");
	}
	
	@Override
	public String toString() {
		return this.bldr.toString();
	}
}
