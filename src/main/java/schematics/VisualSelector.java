/*
 * Predicate used by the recursive searches and VisualList.select.
 */
package schematics;

public interface VisualSelector {
	boolean select(Object a);
	
	
	}
