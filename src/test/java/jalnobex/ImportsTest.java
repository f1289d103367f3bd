/*
 * Drives the running program through its menus, file choosers and mouse to check Smith chart
 * traces and the Load's file parameter from end to end. Each test starts from a new circuit and
 * writes its data files into a JUnit temporary directory. Program state is read through
 * TestProgram.onEdt, and TestProgram.settle follows each action so that queued event work
 * finishes. Traces are added through file > add trace, with the chooser's answer armed beforehand.
 * Anything the program does later, such as reloads or showing a label, is polled with waitFor
 * rather than assumed.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentLoad;

import params.SCFileSweepParam;

import utilities.XY;

/**
 * Traces on the Smith chart: file > add trace, its reload when the file changes, the label's
 * mouse actions, and file > save trace; the Load's file and its sweep.
 */
class ImportsTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void fresh() throws Exception {
		TestProgram.newCircuit();
	}

	/** A one-port of r+jx ohms from 1 to 30 MHz. */
	File s1p(String name, double r, double x) throws Exception {
		File f = tmp.resolve(name).toFile();
		// Values are divided by 50 because the option line declares normalised Z on R 50; 100+j50,
		// for example, is written as 2.0 1.0. The equal rows at 1 and 30 MHz make any lookup at 10
		// MHz give the written impedance.
		Files.writeString(f.toPath(), "# MHz Z RI R 50\n1 " + r / 50 + " " + x / 50 + "\n30 " + r / 50 + " " + x / 50 + "\n");
		return f;
	}

	static ChartImports.Import addTrace(File f) throws Exception {
		// Armed before the menu is used, so it is waiting when the chooser appears.
		var chosen = TestProgram.chooseWhenShown(f.getPath());
		TestProgram.menu("file", "add trace");
		assertTrue(chosen.get());
		TestProgram.settle();
		// the label shows with the chart's next paint (here no window moves to cause one)
		TestProgram.onEdt(() -> { GBL.paintThis(GBL.theFrame); return null; });
		waitFor(() -> TestProgram.onEdt(() -> GBL.theImports.isShowing()));
		// Looks the import up by the file's absolute path.
		return TestProgram.onEdt(() -> GBL.theImports.findImportByName(f.getAbsolutePath()));
	}

	static Complex zAt10(ChartImports.Import imp) throws Exception {
		return TestProgram.onEdt(() -> GBL.theImports.getImpedancesOf(imp).findImpedance(10, Impedances.Mode.LimitNoWarn).getZ());
	}

	/** Waits at most 10 s for done. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// 100 polls 100 ms apart make the 10 s. The call after the loop lets the assertion see the
		// final state.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}

	@Test
	void anAddedTraceFollowsItsFile() throws Exception {
		File f = s1p("ant.s1p", 100, 50);
		ChartImports.Import imp = addTrace(f);
		assertNotNull(imp);
		FileMenuTest.assertZ(100, 50, zAt10(imp));
		File changed = s1p("new.s1p", 25, 0);
		// Sets the replacement's modification time 5 s past the original's, so the file at f's
		// path reads as changed after the move.
		changed.setLastModified(f.lastModified() + 5000);
		Files.move(changed.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Polls until the reload gives 25 ohms at 10 MHz. Exact equality holds because 25/50 = 0.5
		// is written, and read back, exactly.
		waitFor(() -> zAt10(imp).real() == 25);
		f.delete();
		// Deleting the file is expected to drop its trace, leaving ChartImports.imports empty.
		waitFor(() -> TestProgram.onEdt(() -> ChartImports.imports.isEmpty()));
	}

	static Point middleOf(Component c) throws Exception {
		return TestProgram.onEdt(() -> {
			Point p = c.getLocationOnScreen();
			// Moves from the on-screen corner to the centre; integer halving rounds down on odd
			// sizes.
			p.translate(c.getWidth() / 2, c.getHeight() / 2);
			return p;
		});
	}

	/** Presses the left button at from, moves to to as a user drags, and releases. */
	static void drag(Point from, Point to) throws Exception {
		Robot robot = new Robot();
		robot.mouseMove(from.x, from.y);
		robot.delay(200);
		// The pauses let the press register before any motion. Ten evenly spaced moves, each at
		// i/10 of the way with integer division, imitate a user's drag, and from == to makes the
		// whole thing a click.
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(500);
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
			robot.delay(30);
		}
		robot.delay(200);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(300);
		TestProgram.settle();
	}

	@Test
	void theLabelCrossesOutGoesToTheCanOrIntoTheLoad() throws Exception {
		File f = s1p("ant.s1p", 100, 50);
		ChartImports.Import imp = addTrace(f);
		// a click crosses it out and leaves it in place
		drag(middleOf(imp), middleOf(imp));
		assertTrue(imp.slashedP());
		assertEquals(1, ChartImports.imports.size());
		// the right button offers a colour
		var colour = TestProgram.clickWhenShown("Cancel");
		Point at = middleOf(imp);
		Robot robot = new Robot();
		robot.mouseMove(at.x, at.y);
		// The Robot sends a real right-button press, so the label's popup handling runs as it does
		// for a user.
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		assertTrue(colour.get());
		TestProgram.settle();
		// into the garbage can: gone
		drag(middleOf(imp), middleOf(ElementMenu.singleton().garbageCanIcon));
		assertTrue(ChartImports.imports.isEmpty());
		// onto the load: its file
		ChartImports.Import again = addTrace(f);
		ComponentLoad load = (ComponentLoad) GBL.theCircuitMenu.getLoadComponent();
		// Dropping the label on the Load empties the trace list and gives the Load the file's path
		// and impedance.
		drag(middleOf(again), middleOf(load));
		assertTrue(ChartImports.imports.isEmpty());
		assertEquals(f.getAbsolutePath(), TestProgram.onEdt(() -> load.findParamByName("file").asText()));
		FileMenuTest.assertZ(100, 50, TestProgram.onEdt(() -> load.getValue()));
	}

	@Test
	void aClickedSweepIsSavedAsATraceThatReadsBack() throws Exception {
		// a series 1 uH instead of the 50 ohm, so the generator's sweep spreads away from its path end;
		// the chart shows sweeps and paths
		File circuit = FileMenuTest.loadSweepCircuit(tmp);
		// Swaps the series 50 ohm element for a series 1 uH inductor and sets the round chart to
		// show both. The strings must match the saved circuit exactly, or replace leaves the text
		// unchanged.
		Files.writeString(circuit.toPath(), Files.readString(circuit.toPath()).replace(
				"<type>SERIES_Z</type><sweeperLabel>Z</sweeperLabel>\n<p><n>ohms</n><v>50</v></p><p><n>johms</n><v>0</v></p>",
				"<type>SERIES_IND</type><sweeperLabel>I</sweeperLabel>\n<p><n>H</n><v>1u</v></p>")
				.replace("<SimNECLibraries/>", "<SimNECLibraries/><ROUNDCHART><displayMode>Both</displayMode></ROUNDCHART>"));
		TestProgram.onEdt(() -> MainMenu.executeLoadOf(circuit.getPath()));
		// Paints the frame once and settles before the generator's sweep is read.
		TestProgram.onEdt(() -> { GBL.paintThis(GBL.theFrame); return null; });
		TestProgram.settle();
		misaNex.VIArray sweep = GBL.theGenerator.viOutToRightScaledSweep;
		assertEquals(5, sweep.size());
		TestProgram.menu("file", "save trace");
		// Converts the last sweep point to gamma on a 50 ohm reference, then to chart pixels, and
		// offsets those from the chart image's screen position to get the point to click.
		Point at = TestProgram.onEdt(() -> {
			Point p = GBL.theRoundChart.chartImage.getLocationOnScreen();
			XY xy = GBL.theRoundChart.xlateP(SCMath.gamma(sweep.get(4).getZ(), new Complex(50)));
			p.translate((int) xy.x, (int) xy.y);
			return p;
		});
		File trace = tmp.resolve("G.ssTrc").toFile();
		// Arms the save chooser with G.ssTrc before the click that starts the save.
		var chosen = TestProgram.chooseWhenShown(trace.getPath());
		drag(at, at);
		assertTrue(chosen.get());
		TestProgram.settle();
		Impedances read = FileStuff.readImpedancesFile(FileStuff.Errors.REPORT, trace.getPath());
		assertEquals(5, read.getPath().size());
		Complex z = sweep.get(2).getZ();
		// Index 2 of the five sweep points is expected at 12 MHz, so the saved trace must give
		// that point's impedance there.
		FileMenuTest.assertZ(z.real(), z.imag(), read.findImpedance(12, Impedances.Mode.LimitNoWarn).getZ());
	}

	/** The sweep circuit with the Load's file set to data and listed in the sweeper, its sweep clicked on. */
	SCFileSweepParam loadsFileSwept(File data) throws Exception {
		File circuit = FileMenuTest.loadSweepCircuit(tmp);
		// Writes the file path into the Load's file parameter, attaches a listed but inactive
		// sweepParam to it, and names L.file in the SCATTERGUN list. Clicking the sweep button
		// then makes the sweep active.
		Files.writeString(circuit.toPath(), Files.readString(circuit.toPath())
				.replace("<n>file</n><v>&lt;none&gt;</v>", "<n>file</n><v>" + data.getPath()
						+ "</v><sweepParam><active>false</active><listed>true</listed></sweepParam>")
				.replace("<SCATTERGUN>", "<SCATTERGUN><n>L.file</n>"));
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(circuit.getPath())));
		TestProgram.settle();
		SCFileSweepParam file = TestProgram.onEdt(
				() -> (SCFileSweepParam) GBL.theCircuitMenu.getLoadComponent().findParamByName("file").sweepParam);
		click(file.sweepButton);
		assertTrue(TestProgram.onEdt(() -> file.getActiveFlag()));
		return file;
	}

	static void click(Component c) throws Exception {
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, c, 3, 3, MouseEvent.BUTTON1_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, c, 3, 3, MouseEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	void clearingTheLoadsFileEndsItsSweepAndDropsTheFilesData() throws Exception {
		// a series 25 ohm as a two-port
		File s2p = tmp.resolve("series.s2p").toFile();
		// S11 = 0.2 and S21 = 0.8 on 50 ohms fit a series z of 0.5: z/(z+2) = 0.5/2.5 = 0.2 and
		// 2/(z+2) = 0.8, which is 25 ohms.
		String row = " 0.2 0 0.8 0 0.8 0 0.2 0\n";
		Files.writeString(s2p.toPath(), "# MHz S RI R 50\n1" + row + "30" + row);
		SCFileSweepParam file = loadsFileSwept(s2p);
		// Before clearing, the sweep is in use and the two-port's scatterings and file data are
		// loaded.
		assertTrue(TestProgram.onEdt(() -> file.amUsing() && file.scatterings != null && !file.getFileData().isEmpty()));
		click(file.clrButton);
		TestProgram.onEdt(() -> {
			assertEquals("<none>", file.sweepFor().asText());
			assertFalse(file.getActiveFlag());
			assertFalse(file.amUsing());
			assertNull(file.scatterings);
			assertTrue(file.getFileData().isEmpty());
			return null;
		});
	}

	/** Drops the file on c as the desktop does: c's drop target takes the path. */
	static void dropOn(Component c, File f) throws Exception {
		TestProgram.onEdt(() -> {
			// Hands the path straight to c's drop target on the event thread instead of making a
			// real desktop drag.
			CircuitEditingTest.dropTargetOf(c).deliver(f.getPath());
			return null;
		});
		TestProgram.settle();
	}

	@Test
	void aFileThatIsNotThereShowsTheLoadsFileYellow() throws Exception {
		SCFileSweepParam file = loadsFileSwept(s1p("ant.s1p", 100, 50));
		// White is expected for an existing file. Dropping a path with no file behind it still
		// sets the text, but turns the field yellow.
		assertEquals(Color.WHITE, TestProgram.onEdt(() -> file.getColor()));
		File missing = tmp.resolve("gone.s1p").toFile();
		dropOn(file.sweepFor(), missing);
		assertEquals(missing.getPath(), TestProgram.onEdt(() -> file.sweepFor().asText()));
		assertEquals(Color.YELLOW, TestProgram.onEdt(() -> file.getColor()));
	}
}
