/*
 * Holds the source token; toString gives its text.
 */
package interp;

public class SrcTag {
	Token src;
	
	public SrcTag(Token s) {
		src = s; 
	}
	
	public Token get() {
		return src;
	}
	
	@Override
	public String toString() {
		return src.gets();
	}

}
