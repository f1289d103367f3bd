package graphics;

/**
 * A point in spherical coordinates, in GMath's convention: thetaDeg from the +z axis, phiDeg from
 * the +x axis toward +y, radius the length.
 */
public class Polar {
	/**
	 * Both angles are in degrees.
	 */
	public double thetaDeg;
	public double phiDeg;
	public double radius;
}
