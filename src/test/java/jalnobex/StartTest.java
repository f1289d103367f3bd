package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startShowsTheCircuitAndChartsAndInstallsTheExamples() throws Exception {
		TestProgram.start();
		assertTrue(new File(TestProgram.localeDir(), "Examples/libraries").isDirectory());
		assertTrue(new File(TestProgram.localeDir(), "Examples/nec2c.jalnobex/bin").isDirectory());
		assertTrue(GBL.theFrame.isShowing());
		assertTrue(GBL.theRoundChart.isShowing());
		assertTrue(GBL.theSquareChart.isShowing());
		// A new circuit holds the Load and the Generator.
		TestProgram.newCircuit();
		assertEquals(2, TestProgram.onEdt(() -> GBL.theCircuitMenu.getDisplayOrder().size()));
	}
}
