/*
 * Tests the square chart (the rectangular chart alternative to the round one) on SweepTest's
 * series RLC load. The tests cover swapping the square chart in with a click and reading SWR and
 * delivered power by pressing at pixels taken from the chart's own axes. They also cover saving
 * and restoring the SWR axis with the circuit, the labels of a logarithmic SWR axis, laying out
 * the sweep axis at once on a swap, and a program setting an axis banner. Tests that switch
 * charts, axis scales or the power unit switch them back, because those settings live in globals
 * that outlast a test.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;

import utilities.KeyEventHolder;

/**
 * The square chart (CH1, CH15) on SweepTest's series RLC load swept 5..15 MHz in 101 points: at f
 * MHz the generator sees 50 + j50 (f/10 - 10/f) ohms.
 */
class TheSquareChartTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void fresh() throws Exception {
		// A new circuit before each test, so no elements or chart choice from an earlier test
		// carry in.
		TestProgram.newCircuit();
	}

	static TheSquareChart sq() {
		return GBL.theSquareChart;
	}

	/** Presses and releases at (x, y) of the chart's plot area. */
	static void press(double x, double y) throws Exception {
		// The axis mappings give doubles, so the point is rounded to the nearest pixel; press and
		// release go to the plot canvas, not the chart's outer component.
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, sq().theCanvas, (int) Math.round(x), (int) Math.round(y), MouseEvent.BUTTON1_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, sq().theCanvas, (int) Math.round(x), (int) Math.round(y), MouseEvent.BUTTON1_DOWN_MASK);
		// Waits for the sweep and redraw that the press starts, so the report sheet holds the new
		// readout before anyone reads it.
		TestProgram.settleSweep();
	}

	@Test
	void swappedInItDrawsTheSwrAndPowerTracesThroughTheHandValues() throws Exception {
		SweepTest.loadRlc(tmp, "<v>1001</v>", "<v>101</v>");
		// a click on the small chart swaps the charts
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, sq(), 5, 5, MouseEvent.BUTTON1_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, sq(), 5, 5, MouseEvent.BUTTON1_DOWN_MASK);
		TestProgram.settleSweep();
		// The click landed on the small chart, so the round chart must now be the one not shown.
		assertFalse(ChartControl.showingRound());

		// at 12 MHz X = 50 (1.2 - 1/1.2) = 18.33: |gamma| = 18.33/|100+j18.33| = 0.1803, SWR 1.440
		double x12 = TestProgram.onEdt(() -> (double) sq().xPixel(12));
		double y = TestProgram.onEdt(() -> sq().swrAxis.yFromValue(1.440));
		press(x12, y);
		ArrayList<String> report = SmithChartTest.lines(sq().reportSheet);
		// Only the first two report lines are compared; the full report is the failure message.
		assertEquals("[12.00 MHz, SWR=1.440]", report.subList(0, 2).toString(), report.toString());

		// the power reaching the load through LC1, 1 - |gamma|^2 of 1 W, in the preference's mW
		ComponentBase lc1 = SweepTest.element("LC1");
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, lc1.findButton(ComponentBase.SHOWINPGAINSTRING), 2, 2, MouseEvent.BUTTON1_DOWN_MASK);
		// The finally block puts the power unit back to W and the round chart back in front even
		// when an assertion fails.
		try {
			TestProgram.onEdt(() -> {
				PreferencesMenu.powerUnit.concludeListSelection("mW");
				return null;
			});
			TestProgram.settleSweep();
			TestProgram.onEdt(() -> {
				// The power axis is refitted after the unit change, so that the mW value below
				// lies inside its range.
				sq().fitAxes(); // as a double click does
				return null;
			});
			// |gamma|^2 = 0.1803^2 = 0.0325, so 1 W delivers 1000 * 0.9675 = 967.5 mW.
			double yP = TestProgram.onEdt(() -> sq().pwrAxis.yFromValue(1000 * (1 - 0.1803 * 0.1803)));
			press(x12, yP);
			report = SmithChartTest.lines(sq().reportSheet);
			assertEquals("[12.00 MHz, 967.5 mW]", report.toString());
		} finally {
			TestProgram.onEdt(() -> {
				PreferencesMenu.powerUnit.concludeListSelection("W");
				GBL.theChartControl.selectRound(true);
				return null;
			});
		}
	}

	@Test
	void squareChartSectionIsSavedAndRestoredWithTheCircuit() throws Exception {
		SweepTest.loadRlc(tmp);
		// the SWR axis made logarithmic and rescaled by the arrow keys
		TestProgram.onEdt(() -> {
			sq().swrAxis.setLogarithmic(true);
			// An up-arrow press built by hand and passed straight to the axis's key handler; no
			// real key reaches the frame.
			KeyEvent up = new KeyEvent(GBL.theFrame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
			sq().swrAxis.keyEventHandler(new KeyEventHolder(up, KeyEvent.KEY_PRESSED));
			return null;
		});
		// The axis's string form stands for what the circuit file stores; "setUseLogs" in it shows
		// that the log setting is included.
		String axis = TestProgram.onEdt(() -> sq().swrAxis.toString());
		assertTrue(axis.contains("setUseLogs"), axis);
		File saved = tmp.resolve("square.ssn").toFile();
		TestProgram.onEdt(() -> Controller.saveToFile(saved.getPath(), GBL.theController.getSaveString(false, true), true));

		TestProgram.onEdt(() -> {
			// The axis is changed after saving, so a match after loading can only come from the
			// file; the next assertion proves the change shows in the string.
			sq().swrAxis.setLogarithmic(false);
			return null;
		});
		assertNotEquals(axis, TestProgram.onEdt(() -> sq().swrAxis.toString()));
		TestProgram.newCircuit();
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(saved.getPath())));
		TestProgram.settleSweep();
		// An identical string means both the log scale and the key rescale came back.
		assertEquals(axis, TestProgram.onEdt(() -> sq().swrAxis.toString()));
	}

	@Test
	void logarithmicSwrAxisLabelsItsValues() throws Exception {
		SweepTest.loadRlc(tmp);
		ArrayList<String> labels = TestProgram.onEdt(() -> {
			GBL.theChartControl.selectRound(false);
			sq().swrAxis.setLogarithmic(true);
			// resized() lays the tic labels out at once, so they can be read in this same task.
			sq().swrAxis.resized();
			ArrayList<String> rval = new ArrayList<>();
			// Every SmithLabel child except the axis's first component is gathered.
			for (java.awt.Component c : sq().swrAxis.getComponents())
				if (c instanceof parameters.SmithLabel && c != sq().swrAxis.getComponent(0))
					rval.add(((parameters.SmithLabel) c).getValue());
			// The axis and chart are restored inside the task, so a failing assertion below can't
			// leave them changed.
			sq().swrAxis.setLogarithmic(false);
			GBL.theChartControl.selectRound(true);
			return rval;
		});
		// the tics are exponents (SWR 1 is 0), labelled with the SWR values just above 1
		assertFalse(labels.isEmpty());
		// Each label must parse as a number strictly between 1 and 2.
		assertTrue(labels.stream().allMatch(l -> Double.parseDouble(l) > 1 && Double.parseDouble(l) < 2), labels.toString());
	}

	@Test
	void swappedInItsSweepAxisIsLaidOutAtOnceForACapture() throws Exception {
		SweepTest.loadRlc(tmp);
		// The round chart starts in front, so the selectRound(false) below is a real swap.
		assertTrue(ChartControl.showingRound());
		// captureSWR swaps the charts and paints in the same turn, before any resize event
		int[] widthAndLastGridLine = TestProgram.onEdt(() -> {
			// The swap and the grid read share one EDT task, so no queued resize event can run
			// between them.
			GBL.theChartControl.selectRound(false);
			ArrayList<Integer> grid = sq().hAxis.getGridLines();
			return new int[] { sq().theCanvas.getWidth(), grid.get(grid.size() - 1) };
		});
		// The last grid line must lie past the middle of the canvas, which shows the axis was laid
		// out across the canvas's current width.
		assertTrue(widthAndLastGridLine[1] > widthAndLastGridLine[0] / 2, widthAndLastGridLine[0] + " " + widthAndLastGridLine[1]);
		TestProgram.onEdt(() -> {
			GBL.theChartControl.selectRound(true);
			return null;
		});
	}

	@Test
	void programSetsTheBannerOfAnAxis() throws Exception {
		ComponentBase g = SweepTest.loadRlc(tmp, "<v>1001</v>", "<v>11</v>");
		// The program assigns the y1 banner and then plots; the sweep it starts runs the
		// assignment.
		TestProgram.typeProgram((params.SCProgParam) g.findParamByName("Plt"), "SquareChart.y1.banner = 'volts'; plot 3 y1;");
		TestProgram.settleSweep();
		// The banner is compared after trimming whitespace from both ends.
		assertEquals("volts", TestProgram.onEdt(() -> sq().y1.getBanner().trim()));
	}
}
