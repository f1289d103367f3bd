/*
 * Drives the view menu against the series RLC circuit that SweepTest loads, and checks what each
 * report or layout switch shows. Each test starts from a new circuit in fresh. It opens a menu
 * item through TestProgram and reads the resulting Swing state on the event thread. Tests that
 * open a dialog hide it again in a finally block, so later tests do not find it showing.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;

/**
 * The view menu's reports and layout switches (VW2, VW3, VW5, VW6), on SweepTest's series RLC
 * load.
 */
class ReportsTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void fresh() throws Exception {
		TestProgram.newCircuit();
	}

	@Test
	void parameterReportListsTheParametersAndFollowsTheSweep() throws Exception {
		SweepTest.loadRlc(tmp, "<v>1001</v>", "<v>11</v>");
		ComponentBase lc1 = SweepTest.element("LC1");
		TestProgram.menu("view", "show Parameter Report");
		try {
			assertTrue(TestProgram.onEdt(() -> ParamsReport.dialog.isShowing()));
			String text = TestProgram.onEdt(() -> ParamsReport.report.getText());
			// The report lists each element under its label, with values indented four spaces in
			// engineering notation. Reading the text again only after settleSweep checks that the
			// report follows an edit of Qc rather than keeping the old value.
			assertTrue(text.contains("LC1\n    F = 318.3p\n    H = 795.8n\n"), text);
			TestProgram.onEdt(() -> lc1.findParamByName("Qc").execute("150"));
			TestProgram.settleSweep();
			text = TestProgram.onEdt(() -> ParamsReport.report.getText());
			assertTrue(text.contains("    Qc = 150\n"), text);
		} finally {
			TestProgram.onEdt(() -> {
				ParamsReport.dialog.setVisible(false);
				return null;
			});
		}
	}

	@Test
	void extraInfoReportShowsABandwidthForEachSwrValue() throws Exception {
		SweepTest.loadRlc(tmp);
		TestProgram.menu("view", "show Extra Info Report");
		try {
			// Both conditions must hold: the report window is showing and already has a width
			// above zero.
			assertTrue(TestProgram.onEdt(() -> GBL.extraInformation.isShowing() && GBL.extraInformation.getWidth() > 0));
			// SWR 3 where |X| = 57.7: from 5.774 MHz to past the sweep's end
			TestProgram.onEdt(() -> GBL.theRoundChart.swrParam.execute("2 3"));
			TestProgram.settleSweep();
			ArrayList<String> lines = TestProgram.onEdt(() -> {
				ArrayList<String> rval = new ArrayList<>();
				for (Information.Line line : Information.lines)
					rval.add(line.text + line.tag);
				return rval;
			});
			// Each entry is a line's text followed by its tag. SWR 2 means |Γ| = 1/3, reached
			// where |X| = 35.36 ohms, so f/10 - 10/f = ±0.707 gives f = 7.07 and 14.14 MHz. The
			// SWR 3 band is cut at the sweep's 15.00 MHz end, so its width is 15.00 - 5.780 =
			// 9.22.
			assertEquals("[G: SWR<2.00 Δ7.06 7.080 14.14 MHz, G: SWR<3.00 Δ9.22 5.780 15.00 MHz]", lines.toString());
		} finally {
			TestProgram.onEdt(() -> {
				ExtraInfoReport.dialog.setVisible(false);
				return null;
			});
		}
	}

	@Test
	void tuningControllerShowsAndHides() throws Exception {
		// The test starts from whichever state the controller is in and toggles twice, so it
		// leaves the visibility as it found it. The menu text to click depends on that state.
		boolean was = TestProgram.onEdt(() -> GBL.theController.isVisible());
		TestProgram.menu("view", was ? "hide tuning Controller" : "show tuning Controller");
		assertEquals(!was, TestProgram.onEdt(() -> GBL.theController.isVisible()));
		TestProgram.menu("view", was ? "show tuning Controller" : "hide tuning Controller");
		assertEquals(was, TestProgram.onEdt(() -> GBL.theController.isVisible()));
	}

	@Test
	void backwardCircuitPutsTheGeneratorOnTheLeft() throws Exception {
		SweepTest.loadRlc(tmp);
		ComponentBase g = SweepTest.element("G");
		ComponentBase load = SweepTest.element("L");
		// Both the flag and the real x positions are checked, so the switch is shown to move the
		// pictures and not only to set a flag.
		assertFalse(GBL.displayReversed);
		assertTrue(TestProgram.onEdt(() -> load.getX() < g.getX()));
		TestProgram.menu("view", "backward circuit");
		try {
			assertTrue(GBL.displayReversed);
			assertTrue(TestProgram.onEdt(() -> g.getX() < load.getX()));
		} finally {
			// Put back in finally, so a failed assertion does not leave the circuit drawn backward
			// for later tests.
			TestProgram.menu("view", "traditional circuit");
		}
		assertTrue(TestProgram.onEdt(() -> load.getX() < g.getX()));
	}
}
