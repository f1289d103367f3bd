/*
 * Holds a named, colored list of notes; the varargs constructor copies the items, while the list
 * constructor keeps the caller's list.
 */
package nec2;

import java.awt.Color;
import java.util.LinkedList;

public class DisplayNotes {
	
	Color color = Color.BLACK;
	String name;
	
	LinkedList<String> notes = new LinkedList<String>();
	
	public DisplayNotes( String n, Color c, String... lst) {
		color = c;
		name = n;
		for( String s: lst) {
			notes.add(s);
		}
	}
	
	public DisplayNotes( String n, Color c, LinkedList<String> lst) {
		color = c;
		name = n;
		notes=lst;
	}

}
