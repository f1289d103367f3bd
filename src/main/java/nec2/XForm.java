/*
 * Length units with factors to and from meters, found by full unit name ignoring case; an unknown
 * name gives null.
 */
package nec2;

public class XForm {
	double toMeters, fromMeters;
	String units;
	String abbrev;
	static XForm xForms[] = new XForm[] {
			new XForm("meters", "m", 1. ),
			new XForm("feet", "ft", 0.3048 ),
			new XForm("mm", "mm", 0.001 ),
			new XForm("inches", "in",0.0254),
		};
	public XForm (String units, String abbrev, double scale){
		toMeters = scale;
		// Reciprocal of the scale, e.g. feet: 1/0.3048 ≈ 3.281.
		fromMeters = 1/scale;
		this.units = units;
		this.abbrev = abbrev;
	}
	public static XForm find(String name) {
		for ( XForm xForm : xForms)
			if ( name.equalsIgnoreCase(xForm.units) )
				return xForm;
		return null;
	}
}
