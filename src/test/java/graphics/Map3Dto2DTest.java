package graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

import utilities.XY;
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
		map.rotateAboutX(Math.PI / 2);
		assertAt(37, 251, map.mapPoint(new XYZ(37, 251, 0)));
	}

	@Test
	void threeDPointIsScaledAboutTheWindowMiddleWithZUpAndTurns() {
		Map3Dto2D map = new Map3Dto2D(2);
		map.setScale(10);
		map.setWindowOrigin(new Dimension(200, 100));
		XYZ p = new XYZ(1, 2, 3);
		assertAt(110, 20, map.mapPoint(p));
		// a quarter spin about z brings the point's y to the right (near side to the left)
		map.updatePhiAndTheta(0, Math.PI / 2);
		assertAt(120, 20, map.mapPoint(p));
		// then looking down z: the spun point (2,-1,3) shows x right, y down
		map.rotateAboutX(Math.PI / 2);
		assertAt(120, 40, map.mapPoint(p));
	}

	@Test
	void zoomKeepsThePointUnderThePointerAndPanMovesWithIt() {
		Map3Dto2D map = new Map3Dto2D(2);
		map.setScale(10);
		map.setWindowOrigin(new Dimension(200, 100));
		XYZ p = new XYZ(3, 0, -1);
		assertAt(130, 60, map.mapPoint(p));
		map.zoom(new XY(130, 60), 1.0);
		assertEquals(5, map.getScale(), 1e-12);
		assertAt(130, 60, map.mapPoint(p));
		assertAt(115, 55, map.mapPoint(new XYZ(0, 0, 0)));
		map.moveInObjectSpace(new XY(140, 70), new XY(130, 60));
		assertAt(140, 70, map.mapPoint(p));
	}
}
