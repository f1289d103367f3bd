/*
 * Untyped function that maps one Object to another Object.
 */
package interfaces;

public interface FOfO2O {
	public Object f(Object o);
}
