/*
 * Lets an object react to a release at the point los.
 */
package schematics;

import utilities.XY;

public interface OnRelease
{
	public void onReleaseLOS(XY los);
}
