package components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnobex.CircuitMenu;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.TestProgram;

/**
 * Each program-based element computes its result from the program typed into its editor. The
 * circuit is the new circuit's 50 ohm Load and Generator at 10 MHz.
 */
class ProgramElementsTest {

	@BeforeEach
	void newCircuit() throws Exception {
		TestProgram.newCircuit();
	}

	static Complex zLookingRight(ComponentBase cb) throws Exception {
		return TestProgram.whenSettled(() -> cb.getImpedanceLookingIntoRight());
	}

	@Test
	void fBlockEquSetsTheImpedance() throws Exception {
		ComponentFunc f = (ComponentFunc) TestProgram.insertElement(SmithComponent.FUNCTION);
		TestProgram.typeProgram(f.eParam, "//series 25 and 5 ohm reactance\nZin + 25 + j 5\n");
		Complex z = zLookingRight(f);
		assertEquals(75, z.real(), 1e-6);
		assertEquals(5, z.imag(), 1e-6);
	}

	@Test
	void fBlockProgramCallsTheTransformsAndSplines() throws Exception {
		ComponentFunc f = (ComponentFunc) TestProgram.insertElement(SmithComponent.FUNCTION);
		// four points of 2 transform to 8 in bin 0 and come back; a natural spline through
		// (-1, 0.5), (0, 0), (3, 3) is 0.375 at 1, and one of x^2 with its end slopes 0 and 4 is 0.25 at 0.5
		TestProgram.typeProgram(f.eParam, "//fft and splines\ndcl d = {2, 0, 2, 0, 2, 0, 2, 0};\n"
				+ "fft(d, 0, 8, 0, 8);\ndcl f0 = d[0];\nifft(d, 0, 8, 0, 8);\n"
				+ "dcl s = Spline(\"rectangular\", {{-1, 0.5}, {0, 0}, {3, 3}});\n"
				+ "dcl q = Spline(\"rectangular\", {{0, 0}, {1, 1}, {2, 4}});\nq.startSlope = {0};\nq.endSlope = {4};\n"
				+ "Zin + f0 + 10 * d[2] + j * (s[1][0] + 10 * q[0.5][0])\n");
		Complex z = zLookingRight(f);
		assertEquals(50 + 8 + 10 * 2, z.real(), 1e-9);
		assertEquals(0.375 + 10 * 0.25, z.imag(), 1e-9);
	}

	@Test
	void nBlockNetlistGivesItsTwoPort() throws Exception {
		ComponentNBlock n = (ComponentNBlock) TestProgram.insertElement(SmithComponent.NETWORK);
		// P1 faces the load: a series 25 ohm, then a shunt 100 ohm at P2, (50 + 25) || 100
		TestProgram.typeProgram(n.eParam, "//name\nP1 w1 gnd;\nP2 w2 gnd;\nR0 25 w1 w2;\nR1 100 w2 gnd;\n");
		assertEquals(75.0 * 100 / 175, zLookingRight(n).real(), 1e-6);
	}

	@Test
	void nBlockVccsAddsToTheConductanceAtItsNodes() throws Exception {
		ComponentNBlock n = (ComponentNBlock) TestProgram.insertElement(SmithComponent.NETWORK);
		// a vccs drives g * v(k, l) into its first node: across w2 and controlled by w2 it is a
		// conductance of -g beside R1's, so the shunt at P2 is 1 / (1/100 - 0.005) = 200 ohm
		TestProgram.typeProgram(n.eParam,
				"//name\nP1 w1 gnd;\nP2 w2 gnd;\nR0 25 w1 w2;\nR1 100 w2 gnd;\nvccs1 w2 gnd w2 gnd 0.005;\n");
		assertEquals(75.0 * 200 / 275, zLookingRight(n).real(), 1e-6);
	}

	@Test
	void generatorDriveExpressionSetsTheDrive() throws Exception {
		ComponentGenerator g = GBL.theGenerator;
		TestProgram.typeProgram(g.driveExpression.eParam, "absV(3)");
		assertEquals(3, loadVolts(), 1e-6);
	}

	static double loadVolts() throws Exception {
		return TestProgram.whenSettled(() -> CircuitMenu.getElement(0).safeVIInFromLeftScaled().v.magnitude());
	}

	/** The showing button labelled text, in any window. */
	static parameters.SmithButton showingButton(String text) throws Exception {
		return TestProgram.onEdt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				parameters.SmithButton b = w.isShowing()
						? TestProgram.find(w, parameters.SmithButton.class, c -> text.equals(c.getValue()))
						: null;
				if (b != null)
					return b;
			}
			return null;
		});
	}

	@Test
	void generatorDriveSwitchedFromUseZoToThevKeepsItsAvailablePower() throws Exception {
		DriveExpression drive = GBL.theGenerator.driveExpression;
		TestProgram.typeProgram(drive.eParam, "useZo(100)");
		double v = Math.sqrt(100 * 50); // 100 W from 50 ohm into the 50 ohm Load
		assertEquals(v, loadVolts(), 1e-6);
		press(drive.eParam.button); // opens its editor, with the drive options
		parameters.SmithButton thev = showingButton("Thev");
		try {
			press(thev);
			assertEquals("Thev(z,null,100)", drive.getText());
			// the new parameter z is the source impedance: at 50 ohm the Load again takes 100 W
			params.SCSimpleParam z = (params.SCSimpleParam) GBL.theGenerator.theParamList.get("z");
			TestProgram.onEdt(() -> { z.field.setText("50"); z.field.postActionEvent(); return null; });
			assertEquals(v, loadVolts(), 1e-6);
		} finally {
			TestProgram.onEdt(() -> { javax.swing.SwingUtilities.getWindowAncestor(thev).setVisible(false); return null; });
		}
	}

	/** The lines that file > write plot results files writes to out for the plot program. */
	static java.util.List<String> writtenLines(File out) throws Exception {
		var chosen = TestProgram.chooseWhenShown(out.getPath());
		TestProgram.menu("file", "write plot results files");
		assertTrue(chosen.get());
		TestProgram.settle();
		return Files.readAllLines(out.toPath());
	}

	@Test
	void writeFormatsTheNumbersAfterAStringWithThatString(@TempDir Path tmp) throws Exception {
		params.SCProgParam plt = GBL.theGenerator.plotExpression.eParam;
		try {
			TestProgram.typeProgram(plt, "//Plots\nlegend 'two.dat' 'x';\nwrite '%.0f' 7 ' and %.1f MHz' G.MHz;\n");
			TestProgram.settleSweep();
			assertEquals("7 and 10.0 MHz", writtenLines(tmp.resolve("two.dat").toFile()).get(1).trim());
		} finally {
			TestProgram.typeProgram(plt, "//Plots");
		}
	}

	/** A press of a program's button or selection, as SmithButton delivers a click. */
	static void press(parameters.SmithButton b) throws Exception {
		TestProgram.onEdt(() -> { b.doAction(); return null; });
		TestProgram.settle();
	}

	@Test
	void fBlockButtonAndSelectionShowInTheElementAndSetItsImpedance() throws Exception {
		ComponentFunc f = (ComponentFunc) TestProgram.insertElement(SmithComponent.FUNCTION);
		TestProgram.typeProgram(f.eParam,
				"//series r*s\nButton more() { r = r + 10; }\nSelectOneOf {1 3} s;\nOnChange(s) seen = s;\nZin + r*s\n");
		assertEquals(50, zLookingRight(f).real(), 1e-6);
		press(((params.SCButtonParam) f.theParamList.get("more")).field);
		assertEquals("10", f.theParamList.get("r").asText());
		assertEquals(60, zLookingRight(f).real(), 1e-6);
		press(((params.SCSelectParam) f.theParamList.get("s")).field); // two options: a press toggles
		assertEquals(80, zLookingRight(f).real(), 1e-6);
		// the handler reads the new selection
		assertEquals(3, f.theParamList.get("seen").getNumericValue().real(), 1e-9);
	}

	@Test
	void plotExpressionTraceReachesTheChartAndWriteItsFile(@TempDir Path tmp) throws Exception {
		params.SCProgParam plt = GBL.theGenerator.plotExpression.eParam;
		try {
			TestProgram.typeProgram(plt, "//Plots\nlegend 'ab.dat' 'seven MHz';\nwrite '%g %g' 7 G.MHz;\nplot 'rr' 7 y2;\n");
			TestProgram.settleSweep();
			assertTrue(TestProgram.onEdt(() -> evbeBex.EvbeBexEnv.thePlotItems.stream()
					.anyMatch(it -> it.getSweeperLabel().endsWith("}rr") && it.chosenAxis == evbeBex.EvbeBexEnv.OnY2)));
			var lines = writtenLines(tmp.resolve("ab.dat").toFile());
			assertEquals("seven MHz", lines.get(0));
			String[] row = lines.get(1).trim().split("\\s+");
			assertEquals(7, Double.parseDouble(row[0]), 1e-9);
			assertEquals(10, Double.parseDouble(row[1]), 1e-9);
		} finally {
			TestProgram.typeProgram(plt, "//Plots");
		}
	}
}
