/*
 * Marker subtype of MouseEventHandler that adds no methods.
 */
package utilities;

public interface WeakMouseEventHandler extends MouseEventHandler {
}
