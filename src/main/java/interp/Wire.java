/*
 * Token subtype built by copying an existing token.
 */
package interp;

public class Wire extends Token {
	public Wire(Token t) {
		super(t);
	}
}
