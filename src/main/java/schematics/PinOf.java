/*
 * Lets wires and pins alike report the ComponentPin they stand for.
 */
package schematics;

public interface PinOf
{
	public ComponentPin pinOf();
}
