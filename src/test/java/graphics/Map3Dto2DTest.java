package graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import utilities.XYZ;

class Map3Dto2DTest {
	static void assertAt(double x, double y, XYZ mapped) {
		assertEquals(x, mapped.x, 1e-9, "x of " + mapped);
		assertEquals(y, mapped.y, 1e-9, "y of " + mapped);
	}

	/**
	 * The Smith chart and the axes build elements from pixel points and draw the projection as is.
	 */
	@Test
	void pixelPointsMapToThemselvesInTheChartState() {
		Map3Dto2D map = new Map3Dto2D(2);
		// After a quarter turn about X, the map leaves pixel points unchanged, which is the state
		// the chart relies on.
		map.rotateAboutX(Math.PI / 2);
		assertAt(37, 251, map.mapPoint(new XYZ(37, 251, 0)));
	}
}
