/*
 * Declares callbacks for a hover beginning and ending.
 */
package utilities;

public interface HoverInformer {
	public void hoverEntered();
	public void hoverExited();
}
