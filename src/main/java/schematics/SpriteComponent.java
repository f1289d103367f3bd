/*
 * Schematic component that passes its schematic and the value 21 to SComponent.
 */
package schematics;

public class SpriteComponent extends SComponent{
	public SpriteComponent(Schematic sch) {
		super(sch,21);
		}
	}
