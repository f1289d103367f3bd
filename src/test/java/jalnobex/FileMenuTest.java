/*
 * Loads a fixed sweep circuit from a test resource and drives file-menu items against it, then
 * checks the files written: Touchstone one-port files in S, Y and Z, two-port files in S and Y and
 * under a decimal-comma locale, plot result files, and the refusal to write Touchstone data
 * without a frequency sweep. It also checks the Linux launcher call used to open a circuit in a
 * new window. Each file is read back through FileStuff, so the writer and the reader are tested
 * together. CircuitFileTest reuses loadSweepCircuit and assertZ. Choosers and confirmations are
 * answered by TestProgram waiters armed before the menu item that shows them.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file menu: write Touchstone files, plot result files, save and load circuits.
 */
class FileMenuTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void fresh() throws Exception {
		TestProgram.newCircuit();
	}

	/**
	 * Loads the test circuit: Load 100+j50 ohms, series Z 50 ohms, G.MHz swept 10..14 in 5 points,
	 * Zo 50; the generator sees 150+j50.
	 */
	static File loadSweepCircuit(Path dir) throws Exception {
		// The resource is copied into dir so tests can edit the circuit text and load the edited
		// file.
		File f = dir.resolve("sweep.ssn").toFile();
		try (InputStream in = FileMenuTest.class.getResourceAsStream("sweep.ssn")) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(f.getPath())));
		TestProgram.settle();
		return f;
	}

	static void assertZ(double r, double x, Complex z) {
		// A tolerance of 1e-3 ohms absorbs rounding in the written digits.
		assertEquals(r, z.real(), 1e-3, "R of " + z);
		assertEquals(x, z.imag(), 1e-3, "X of " + z);
	}

	@Test
	void s1pInEachFormatReadsBackAsTheLoad() throws Exception {
		loadSweepCircuit(tmp);
		// Whatever the format, reading back converts to impedance, so 12 MHz must give the 150+j50
		// the generator sees; the points are 10, 11, 12, 13 and 14 MHz.
		for (String fmt : new String[] { "S", "Y", "Z" }) {
			TestProgram.onEdt(() -> {
				GBL.thePreferencesMenu.touchstoneFormat.update(fmt, false);
				GBL.thePreferencesMenu.touchstoneReference.setVal(75.0);
				return null;
			});
			File out = tmp.resolve("load" + fmt + ".s1p").toFile();
			var chosen = TestProgram.chooseWhenShown(out.getPath());
			TestProgram.menu("file", "write Touchstone .s1p file");
			assertTrue(chosen.get());
			TestProgram.settle();
			String text = Files.readString(out.toPath());
			// The header shows the chosen format and the 75 ohm reference set just before.
			assertTrue(text.startsWith("# MHz " + fmt + " RI R 75.0\n"), text);
			ScatteringParameters sp = FileStuff.readTouchstoneFile(FileStuff.Errors.SILENT, out.getPath());
			assertEquals(5, sp.getImpedances().getSize(), text);
			assertZ(150, 50, sp.getImpedances().findImpedance(12.0, Impedances.Mode.LimitNoWarn).getZ());
		}
	}

	@Test
	void s2pHoldsTheSeriesElementInSOrY() throws Exception {
		loadSweepCircuit(tmp);
		// a series 50 ohm: S11 = Z/(Z+2R), S21 = 2R/(Z+2R); Y and Z are written against 1 ohm
		// the last case writes under a locale with a decimal comma (the Locale= preference); the
		// file keeps decimal points
		Object[][] cases = { { "S", 50.0, "50.0000", 1 / 3.0, 2 / 3.0, null }, { "Y", 1.0, "1.00000", 50 / 52.0, 2 / 52.0, null },
				{ "S", 50.0, "50.0000", 1 / 3.0, 2 / 3.0, "de_DE" } };
		// With R of 50: S11 = 50/150 = 1/3 and S21 = 100/150 = 2/3; in Y against 1 ohm: 50/52 and
		// 2/52.
		for (Object[] c : cases) {
			String fmt = (String) c[0];
			TestProgram.onEdt(() -> {
				GBL.thePreferencesMenu.touchstoneFormat.update(fmt, false);
				GBL.thePreferencesMenu.touchstoneReference.setVal(50.0);
				return null;
			});
			// The locale suffix keeps the decimal-comma case from overwriting the first S file.
			File out = tmp.resolve("twoPort" + fmt + (c[5] == null ? "" : c[5]) + ".s2p").toFile();
			java.util.Locale locale = java.util.Locale.getDefault();
			// The default and FORMAT locales are saved so the finally block can restore both
			// whatever setLocale changed.
			java.util.Locale format = java.util.Locale.getDefault(java.util.Locale.Category.FORMAT);
			try {
				if (c[5] != null)
					SimNEC.setLocale((String) c[5]);
				var chosen = TestProgram.chooseWhenShown(out.getPath());
				TestProgram.menu("file", "write Standard Touchstone  .s2p file");
				assertTrue(chosen.get());
				TestProgram.settle();
			} finally {
				java.util.Locale.setDefault(locale);
				java.util.Locale.setDefault(java.util.Locale.Category.FORMAT, format);
			}
			String text = Files.readString(out.toPath());
			assertTrue(text.startsWith("# MHz " + fmt + " RI R " + c[2] + "\n"), text);
			// this program reads a decimal comma, other Touchstone readers do not
			assertFalse(text.contains(","), text);
			ScatteringParameters sp = FileStuff.readTouchstoneFile(FileStuff.Errors.SILENT, out.getPath());
			// The series element is symmetric, so S12 is expected to equal S21.
			misaNex.SPRM at12 = sp.findScattering(12.0);
			assertZ((double) c[3], 0, at12.s11);
			assertZ((double) c[4], 0, at12.s21);
			assertZ((double) c[4], 0, at12.s12);
		}
	}

	@Test
	void plotFilesWithoutWriteItemsOfferGeneratorZAndLoadPower() throws Exception {
		loadSweepCircuit(tmp);
		File out = tmp.resolve("default.dat").toFile();
		// A confirmation comes before the chooser, so both waiters are armed first and both must
		// complete.
		var confirmed = TestProgram.clickWhenShown("OK");
		var chosen = TestProgram.chooseWhenShown(out.getPath());
		TestProgram.menu("file", "write plot results files");
		assertTrue(confirmed.get());
		assertTrue(chosen.get());
		TestProgram.settle();
		var lines = Files.readAllLines(out.toPath());
		// One header line plus one row for each of the five sweep points; row index 3 is therefore
		// the 12 MHz point.
		assertEquals(6, lines.size(), String.join("\n", lines));
		assertEquals(java.util.List.of("#", "MHz", "Real(G.Z)", "Imag(G.Z)", "L.P"),
				java.util.List.of(lines.get(0).split("\\s+")));
		String[] row = lines.get(3).trim().split("\\s+");
		assertEquals(12, Double.parseDouble(row[0]), 1e-9);
		assertEquals(150, Double.parseDouble(row[1]), 1e-3);
		assertEquals(50, Double.parseDouble(row[2]), 1e-3);
		assertTrue(Double.parseDouble(row[3]) > 0);
	}

	@Test
	void touchstoneWritesNeedAFrequencySweep() throws Exception {
		// none enabled: no chooser, no file
		File out = tmp.resolve("none.s1p").toFile();
		var chosen = TestProgram.chooseWhenShown(out.getPath());
		TestProgram.menu("file", "write Touchstone .s1p file");
		TestProgram.menu("file", "write Standard Touchstone  .s2p file");
		// The default circuit has no sweep enabled, so neither item opens a chooser; the waiter is
		// cancelled so it cannot answer a later one.
		assertFalse(chosen.isDone());
		chosen.cancel(true);
		assertFalse(out.exists());
		// a sweep of L.ohms instead of G.MHz: the file gets no data
		File circuit = loadSweepCircuit(tmp);
		// Turns off the frequency sweep, adds a three-point sweep of the load's ohms from 90 to
		// 110, and names that parameter in the SCATTERGUN entry.
		String text = Files.readString(circuit.toPath())
				.replace("<n>doSweep</n><v>y</v>", "<n>doSweep</n><v>n</v>")
				.replace("<p><n>ohms</n><v>100</v></p>",
						"<p><n>ohms</n><v>100</v><sweepParam><name>L.ohms</name><listed>true</listed><p><n>points</n><v>3</v></p>"
						+ "<p><n>from</n><v>90</v></p><p><n>to</n><v>110</v></p><p><n>log</n><v>lin</v></p><p><n>doSweep</n><v>y</v></p></sweepParam></p>")
				.replace("<SCATTERGUN><n>G.MHz</n>", "<SCATTERGUN><n>L.ohms</n>");
		Files.writeString(circuit.toPath(), text);
		TestProgram.onEdt(() -> MainMenu.executeLoadOf(circuit.getPath()));
		TestProgram.settle();
		File ohms = tmp.resolve("ohms.s1p").toFile();
		chosen = TestProgram.chooseWhenShown(ohms.getPath());
		TestProgram.menu("file", "write Touchstone .s1p file");
		assertTrue(chosen.get());
		TestProgram.settle();
		// The chooser still opens and a file is written, but with no frequency data the reader
		// returns null.
		assertEquals(null, FileStuff.readImpedancesFile(FileStuff.Errors.SILENT, ohms.getPath()));
	}

	@Test
	void loadInNewWindowRunsTheLinuxLauncherOnTheFile() throws Exception {
		// a stand-in for the installed launcher, at the path the code names: it records its arguments
		File launcher = new File(SimNEC.getUserHome(), "SimNEC/SimNEC");
		File args = tmp.resolve("args").toFile();
		launcher.getParentFile().mkdirs();
		// The script writes each argument on its own line into args, so a path with a space must
		// arrive as one single line.
		Files.writeString(launcher.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + args.getPath() + "\n");
		launcher.setExecutable(true);
		try {
			assertTrue(MainMenu.canSpawnLinux());
			String circuit = tmp.resolve("my circuit.ssn").toString();
			MainMenu.spawnLinuxInstance(circuit);
			// The loop waits up to 50 times 100 ms for the file to appear, then 200 ms more so the
			// script can finish writing.
			for (int i = 0; i < 50 && !args.exists(); i++)
				Thread.sleep(100);
			Thread.sleep(200);
			assertEquals(java.util.List.of(circuit), Files.readAllLines(args.toPath()));
		} finally {
			launcher.delete();
			// The folder's delete succeeds only if it is empty once the script is gone.
			launcher.getParentFile().delete();
		}
	}
}
