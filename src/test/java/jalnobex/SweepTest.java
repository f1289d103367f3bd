package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;

import misaNex.VI;
import misaNex.VIArray;

import params.SCComputedSweepParam;
import params.SCSimpleParam;
import params.SCTextParam;

import parameters.SmithLabel;

import utilities.WarningFrame;

/**
 * Sweeps (SW1-SW6) of a series RLC load: the load's 50 ohms behind a lossless series L-C resonant
 * at 10 MHz with 50 ohms of reactance in each part, so X = 50 (f/10 - 10/f) and SWR 2 is reached
 * where |X| = 50/sqrt2, at 7.071 and 14.142 MHz.
 */
class SweepTest {

	@TempDir
	Path tmp;

	@BeforeEach
	@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a hung event thread fails each test, not the run
	void fresh() throws Exception {
		// Every test starts from a new circuit, whatever the one before left behind.
		TestProgram.newCircuit();
	}

	/**
	 * Loads rlc.ssn (G.MHz swept 5..15 MHz in 1001 points, an SWR circle at 2), each pair of
	 * replacements applied to its text, through the file menu's load; waits for the sweep and
	 * returns the generator.
	 */
	static ComponentBase loadRlc(Path dir, String... replacements) throws Exception {
		String text;
		try (InputStream in = SweepTest.class.getResourceAsStream("rlc.ssn")) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Replacements go in pairs, and an odd count throws ArrayIndexOutOfBoundsException. Each
		// pair replaces every occurrence in the text that the pairs before it left.
		for (int i = 0; i < replacements.length; i += 2)
			text = text.replace(replacements[i], replacements[i + 1]);
		File f = dir.resolve("rlc.ssn").toFile();
		Files.writeString(f.toPath(), text);
		// Loading reports false when the file is not taken.
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(f.getPath())));
		TestProgram.settleSweep();
		return element("G");
	}

	static ComponentBase element(String label) throws Exception {
		return TestProgram.onEdt(() -> GBL.theCircuitMenu.findComponentByLabel(label));
	}

	/** A field of the sweep line of parameter param of cb: points, from, to, log or doSweep. */
	static SCSimpleParam sweepField(ComponentBase cb, String param, String field) throws Exception {
		return TestProgram.onEdt(() -> {
			for (SCSimpleParam p : ((SCComputedSweepParam) cb.findParamByName(param).sweepParam).getParams())
				if (p.getLabelText().equals(field))
					return p;
			// This names the field when the sweep line has none of that label.
			throw new IllegalArgumentException(field);
		});
	}

	/** Types text into a field as the user does, and waits for the sweep that follows. */
	static void type(SCSimpleParam field, String text) throws Exception {
		TestProgram.onEdt(() -> field.execute(text));
		TestProgram.settleSweep();
	}

	/** Picks an option of a list field as the user does, and waits for the sweep that follows. */
	static void choose(SCSimpleParam field, String option) throws Exception {
		TestProgram.onEdt(() -> {
			((SCTextParam) field).concludeListSelection(option);
			return null;
		});
		TestProgram.settleSweep();
	}

	static double swr(VI vi) {
		return SCMath.swr(vi.getZ()).real();
	}

	/** The primary swept values of the points of cb's sweep. */
	static ArrayList<Double> sweptValues(ComponentBase cb) throws Exception {
		return TestProgram.onEdt(() -> {
			ArrayList<Double> rval = new ArrayList<>();
			for (VI vi : cb.viOutToRightScaledSweep)
				rval.add(TheSquareChart.primeOf(vi));
			return rval;
		});
	}

	/** The text of the warnings window. */
	static String warnings() throws Exception {
		TestProgram.settle();
		return TestProgram.onEdt(() -> {
			for (Component c : ((javax.swing.JDialog) WarningFrame.getTheFrame()).getContentPane().getComponents())
				if (c instanceof SmithLabel)
					return ((SmithLabel) c).getValue();
			// Without a label the text is empty.
			return "";
		});
	}

	@Test
	void sweepOfTheRlcLoadFindsTheMatchAndTheSwr2Band() throws Exception {
		ComponentBase g = loadRlc(tmp);
		TestProgram.onEdt(() -> {
			VIArray sweep = g.viOutToRightScaledSweep;
			// 1001 points over 5..15 MHz are 0.01 MHz apart, so index i is at 5 + i/100 MHz.
			assertEquals(1001, sweep.size());
			VI best = sweep.get(0);
			for (VI vi : sweep)
				if (swr(vi) < swr(best))
					best = vi;
			assertEquals(10.0, TheSquareChart.primeOf(best), 1e-9);
			assertEquals(1.0, swr(best), 1e-4);
			// at 12 MHz X = 50 (1.2 - 1/1.2) = 18.33, |gamma| = 18.33/|100+j18.33|, SWR 1.440
			VI at12 = sweep.get(700);
			assertEquals(12.0, TheSquareChart.primeOf(at12), 1e-9);
			assertEquals(1.440, swr(at12), 1e-3);
			// the 10 kHz points inside 7.071..14.142 MHz run from 7.08 to 14.14
			ArrayList<String> lines = new ArrayList<>();
			for (Information.Line line : Information.lines)
				lines.add(line.text + line.tag);
			// Δ is the band's width: 14.14 - 7.08 = 7.06.
			assertTrue(lines.contains("G: SWR<2.00 Δ7.06 7.080 14.14 MHz"), lines.toString());
			return null;
		});
	}

	@Test
	void logStepsGoByRatioAndThroughZeroFallBackToLinearWithAWarning() throws Exception {
		// Three points, so a log sweep of 1..100 steps by a ratio of 10.
		ComponentBase g = loadRlc(tmp, "<v>1001</v>", "<v>3</v>");
		choose(sweepField(g, "MHz", "log"), "log");
		type(sweepField(g, "MHz", "from"), "1");
		type(sweepField(g, "MHz", "to"), "100");
		// Values are rounded to 1e-9, since powers of 10 come out a few ulps off.
		assertEquals(java.util.List.of(1.0, 10.0, 100.0), sweptValues(g).stream().map(v -> (double) Math.round(v * 1e9) / 1e9).toList());
		assertFalse(warnings().contains("log steps of G.MHz"));

		type(sweepField(g, "MHz", "from"), "-100");
		// -100..100 crosses zero, so the sweep falls back to linear steps of 100.
		assertEquals(java.util.List.of(-100.0, 0.0, 100.0), sweptValues(g));
		assertTrue(warnings().contains("log steps of G.MHz"), warnings());
	}

	@Test
	void fromEqualToWarnsAndSweepsTheOneValue() throws Exception {
		ComponentBase g = loadRlc(tmp, "<v>1001</v>", "<v>11</v>");
		type(sweepField(g, "MHz", "to"), "5");
		assertTrue(warnings().contains("SWEEP:G.MHz from and to"), warnings());
		ArrayList<Double> values = sweptValues(g);
		assertEquals(11, values.size());
		// All 11 points hold the one value 5.
		assertTrue(values.stream().allMatch(v -> v == 5.0), values.toString());
		// the square chart's sweep axis still spans a width
		TestProgram.onEdt(() -> {
			GBL.theSquareChart.fitHorizontalAxis();
			// The axis is widened to 5..6 rather than left at zero width.
			assertEquals(5.0, GBL.theSquareChart.hLo);
			assertEquals(6.0, GBL.theSquareChart.hHi);
			return null;
		});
	}

	/**
	 * A generator named with 45 letters: the from = to warning names it in a line longer than the
	 * window's 40-character break and still shows (a hung redraw would hold the event thread).
	 */
	@Test
	@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void aWarningWithAWordLongerThanALineStillShows() throws Exception {
		// "Generator" has 9 letters, and with 36 x's the name has 45.
		String name = "Generator" + "x".repeat(36);
		// The sweeper's label and every G.MHz reference are renamed together.
		loadRlc(tmp, "<v>1001</v>", "<v>11</v>", "<sweeperLabel>G<", "<sweeperLabel>" + name + "<", "G.MHz", name + ".MHz");
		type(sweepField(element(name), "MHz", "to"), "5");
		// Spaces and line breaks the window inserts are dropped before matching.
		String shown = warnings().replace("\n", "").replace(" ", "");
		assertTrue(shown.contains("SWEEP:" + name + ".MHzfromandtoarethesame"), shown);
	}

	@Test
	void exprSweepsItsValuesAndABadOneLeavesOnlyTheOperatingPoint() throws Exception {
		ComponentBase g = loadRlc(tmp);
		choose(sweepField(g, "MHz", "log"), "expr");
		params.SCProgParam expr = (params.SCProgParam) sweepField(g, "MHz", "expr");
		// The range 5 to 15 in steps of 0.5 gives (15 - 5) / 0.5 + 1 = 21 values, the last being
		// 15.
		TestProgram.typeProgram(expr, "5:15:0.5");
		TestProgram.settleSweep();
		ArrayList<Double> values = sweptValues(g);
		assertEquals(21, values.size(), values.toString());
		assertEquals(15.0, values.get(20), 1e-9);
		assertFalse(warnings().contains("Sweep Param MHz"));

		TestProgram.typeProgram(expr, "5:15:0"); // a zero step
		TestProgram.settleSweep();
		assertTrue(warnings().contains("Must have at last 2 values"), warnings());
		// Only the operating point is left.
		assertEquals(1, sweptValues(g).size());
	}

	@Test
	void pickedParameterSweepsWithTheFirstAndTheExtendedSweepTakesAllItsPoints() throws Exception {
		ComponentBase g = loadRlc(tmp);
		ScatterGun gun = GBL.theScatterGun;
		// name opens the sweeper view; LC1.F is dragged into the sweep panel below G.MHz
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, gun.nameButton, 3, 3, MouseEvent.BUTTON1_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, gun.nameButton, 3, 3, MouseEvent.BUTTON1_DOWN_MASK);
		SweeperMenu.Choice choice = TestProgram.onEdt(() -> {
			for (SweeperMenu.Choice c : GBL.theSweeperMenu.choices)
				if (c.getValue().equals("LC1.F"))
					return c;
			throw new AssertionError("no LC1.F in the sweeper menu");
		});
		int lineHeight = TestProgram.onEdt(() -> gun.nameButton.getHeight());
		// The drop lands half way down the third line, 2.5 line heights from the top, below G.MHz.
		TestProgram.drag(choice, 5, 5, gun, 5, 2 * lineHeight + lineHeight / 2, MouseEvent.BUTTON1_DOWN_MASK);
		assertEquals("[MHz, F]", TestProgram.onEdt(() -> gun.getDisplayedSweepParams().stream().map(p -> p.getLabelText()).toList().toString()));

		ComponentBase lc1 = element("LC1");
		type(sweepField(lc1, "F", "points"), "50");
		choose(sweepField(lc1, "F", "doSweep"), "y");
		// 1001 x 50 points are cut to the normal size, 10000, keeping G.MHz first (outer)
		int normal = TestProgram.onEdt(() -> g.viOutToRightScaledSweep.size());
		// 1001 × 50 = 50050 points are cut to about 10000. The range allows for rounding of the
		// cut.
		assertTrue(normal >= 10000 && normal < 10500, "" + normal);
		ArrayList<Double> values = sweptValues(g);
		// G.MHz is outer, so neighbouring points share its value while F steps.
		assertEquals(values.get(0), values.get(1));

		TestProgram.onEdt(() -> {
			ScatterGun.sweepButton.doAction();
			return null;
		});
		TestProgram.settleSweep();
		// The extended sweep takes all 1001 × 50 points.
		assertEquals(50050, (int) TestProgram.onEdt(() -> g.viOutToRightScaledSweep.size()));
	}

	@Test
	void sweepLineDroppedInTheGarbageCanLeavesTheSweep() throws Exception {
		ComponentBase g = loadRlc(tmp);
		SmithLabel name = TestProgram.onEdt(() -> g.findParamByName("MHz").sweepParam.getNameLabel());
		// The sweep line is dragged by its name label onto the can.
		TestProgram.drag(name, 3, 3, ElementMenu.singleton().garbageCanIcon, 5, 5, MouseEvent.BUTTON1_DOWN_MASK);
		TestProgram.settleSweep();
		assertEquals(0, (int) TestProgram.onEdt(() -> GBL.theScatterGun.getDisplayedSweepParams().size()));
		// with nothing swept, the sweep holds the one operating point, 50 ohms at resonance
		TestProgram.onEdt(() -> {
			assertEquals(1, g.viOutToRightScaledSweep.size());
			assertEquals(50.0, g.viOutToRightScaledSweep.get(0).getZ().real(), 1e-3);
			return null;
		});
	}

	@Test
	void fileSweepStepsThroughTheFilesPoints() throws Exception {
		File s1p = tmp.resolve("z.s1p").toFile();
		Files.writeString(s1p.toPath(), "# MHz Z RI R 50\n5 0.5 0\n10 1 0.2\n15 2 -0.4\n");
		// The load's file gets its own active sweep line ahead of G.MHz in the scatter gun, and
		// G.MHz stops sweeping.
		ComponentBase g = loadRlc(tmp, "<p><n>file</n><v>&lt;none&gt;</v></p>",
				"<p><n>file</n><v>" + s1p.getPath() + "</v><sweepParam><active>true</active><listed>true</listed></sweepParam></p>",
				"<n>G.MHz</n></SCATTERGUN>", "<n>L.file</n><n>G.MHz</n></SCATTERGUN>",
				"<n>doSweep</n><v>y</v>", "<n>doSweep</n><v>n</v>");
		TestProgram.onEdt(() -> {
			VIArray sweep = g.viOutToRightScaledSweep;
			assertEquals(3, sweep.size());
			// Touchstone Z data are per R (50); the L-C adds X = 50 (f/10 - 10/f)
			assertEquals(5.0, TheSquareChart.primeOf(sweep.get(0)));
			// At 5 MHz, 0.5 × 50 = 25, and X = 0 × 50 + 50 (0.5 - 2) = -75.
			assertEquals(25.0, sweep.get(0).getZ().real(), 1e-3);
			assertEquals(-75.0, sweep.get(0).getZ().imag(), 1e-3);
			assertEquals(10.0, TheSquareChart.primeOf(sweep.get(1)));
			assertEquals(50.0, sweep.get(1).getZ().real(), 1e-3);
			// At 10 MHz the L-C adds nothing, so the reactance is 0.2 × 50 = 10.
			assertEquals(10.0, sweep.get(1).getZ().imag(), 1e-3);
			return null;
		});
	}

	@Test
	void multiValuedFrequencyTracesAPathForEachValue() throws Exception {
		ComponentBase g = loadRlc(tmp, "<n>MHz</n><v>10</v>", "<n>MHz</n><v>7 10 14</v>");
		TestProgram.onEdt(() -> {
			assertEquals(3, g.itemPathTaken.length);
			// X = 50 (f/10 - 10/f)
			assertEquals(-36.429, g.itemPathTaken[0].last().getZ().imag(), 1e-3);
			assertEquals(0.0, g.itemPathTaken[1].last().getZ().imag(), 1e-3);
			assertEquals(34.286, g.itemPathTaken[2].last().getZ().imag(), 1e-3);
			return null;
		});
	}
}
