package renvaVex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalnobex.GBL;
import jalnobex.TestProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * View > renvaVex Connect against the serial VNA stand-in (stubs/vna/SerialVnaStub.java, model 1):
 * choose the port, measure once and repeatedly, calibrate and reload the .nvCal, the script hooks,
 * a probe nobody answers, and the dialog kept in a saved circuit.
 */
class RenvaVexDialogTest {

	/** A stand-in started as the user would, from the project folder; its load changes through stdin. */
	static class StandIn implements AutoCloseable {
		final Process process;
		final BufferedReader out;
		final PrintWriter in;
		final int port;

		StandIn(String file, String... args) throws IOException {
			List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/vna/" + file));
			cmd.addAll(Arrays.asList(args));
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			in = new PrintWriter(process.getOutputStream(), true);
			String line = out.readLine();
			Matcher m = Pattern.compile("^listening 127\\.0\\.0\\.1:(\\d+)").matcher(line == null ? "" : line);
			if (!m.find()) throw new IOException("stand-in did not start: " + line);
			port = Integer.parseInt(m.group(1));
		}

		void dut(String cmd) throws IOException {
			in.println(cmd);
			String ack = out.readLine();
			if (ack == null || !ack.startsWith("dut ")) throw new IOException(cmd + ": " + ack);
		}

		public void close() { process.destroy(); }
	}

	static StandIn vna;
	static final String DUT = "rlc 10 1e-6 100e-12 series";

	@TempDir
	Path tmp;
	RenvaVexDialog d;

	@BeforeAll
	static void startStandIn() throws Exception {
		vna = new StandIn("SerialVnaStub.java", "--port", "0");
	}

	@AfterAll
	static void stopStandIn() {
		if (vna != null) vna.close();
	}

	@BeforeEach
	void open() throws Exception {
		TestProgram.newCircuit();
		vna.dut(DUT);
		vna.dut("delay 0");
		TestProgram.menu("view", "renvaVex Connect");
		d = RenvaVexDialog.self;
		assertNotNull(d);
		TestProgram.onEdt(() -> { // 1 to 30 MHz, reflection, no calibration, ideal standards
			d.fromParam.update(1, true);
			d.toParam.update(30, true);
			d.stepParam.update(1, true);
			d.symmetricParam.update(RenvaVexDialog.REFLECTION, true);
			d.tsWriteMode.update(RenvaVexDialog.REUSE, true);
			for (params.SCParam p : List.of(d.standardsDialog.openOffset, d.standardsDialog.shortOffset,
					d.standardsDialog.loadOffset, d.standardsDialog.thruOffset, d.standardsDialog.loadC))
				p.update(0, true);
			d.standardsDialog.loadR.update(50, true);
			d.setCalFileName(d.NONE);
			d.readCalibrationFile(d.NONE);
			return null;
		});
		assertTrue(TestProgram.onEdt(() -> d.isVisible()));
	}

	@AfterEach
	void close() throws Exception {
		TestProgram.onEdt(() -> {
			d.modeParam.update(d.ONCE, true);
			d.standardsDialog.setVisible(false);
			d.setVisible(false);
			return null;
		});
	}

	/** S11 of the stand-in's series R, L, C between two 50 ohm ports: Z/(Z+100). */
	static double[] s11(double f) {
		double w = 2 * Math.PI * f, x = w * 1e-6 - 1 / (w * 100e-12), r = 10;
		double dr = r + 100, d2 = dr * dr + x * x;
		return new double[] { (r * dr + x * x) / d2, (x * dr - r * x) / d2 };
	}

	/** The rows (Hz, re, im, ...) of a Touchstone file; none while it is missing or half written. */
	static List<double[]> rows(File f) {
		List<double[]> rval = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(f.toPath())) {
				if (line.startsWith("#") || line.startsWith("!") || line.isBlank()) continue;
				rval.add(Arrays.stream(line.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray());
			}
		} catch (IOException | RuntimeException e) {
			return new ArrayList<>();
		}
		return rval;
	}

	static void assertMatchesLoad(File f) {
		List<double[]> rows = rows(f);
		assertEquals(30, rows.size());
		for (double[] row : rows) {
			double[] want = s11(row[0]);
			assertEquals(want[0], row[1], 1e-5, "re S11 at " + row[0]);
			assertEquals(want[1], row[2], 1e-5, "im S11 at " + row[0]);
		}
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/** Picks a name from the port list as the user's choice in its popup does. */
	void choosePort(String name) throws Exception {
		TestProgram.onEdt(() -> { d.serialPortParam.update(name, true); return null; });
		TestProgram.settle();
	}

	/** The file button: picks f in the chooser. */
	void chooseTouchstoneFile(File f) throws Exception {
		var chosen = TestProgram.chooseWhenShown(f.getPath());
		SwingUtilities.invokeLater(() -> d.tfnButtonClicked());
		assertTrue(chosen.get());
		waitFor(() -> TestProgram.onEdt(() -> f.getPath().equals(d.touchstoneFileName)));
	}

	/** Go in mode once; returns when the file is written and go is back. */
	void measureOnce(File f) throws Exception {
		f.delete();
		TestProgram.onEdt(() -> { d.goAction(); return null; });
		waitFor(() -> f.exists() && TestProgram.onEdt(() -> d.goIs(d.GO)));
		TestProgram.settle();
	}

	void connect(int port) throws Exception {
		choosePort("127.0.0.1:" + port);
		assertEquals("Ready", RenvaVexDialog.blinkLabel.getValue());
		assertEquals("renvaVex version:1.0-sim", d.getTitle());
	}

	@Test
	void measureOnceWritesTheLoadAndShowsItAsATrace() throws Exception {
		connect(vna.port);
		File f = tmp.resolve("dut.s1p").toFile();
		chooseTouchstoneFile(f);
		measureOnce(f);
		assertMatchesLoad(f);
		assertNotNull(TestProgram.onEdt(() -> GBL.theImports.findImportByName(f.getPath())));
	}

	@Test
	void measureRepeatedlyFollowsTheLoadUntilStopped() throws Exception {
		connect(vna.port);
		File f = tmp.resolve("live.s1p").toFile();
		chooseTouchstoneFile(f);
		TestProgram.onEdt(() -> { d.modeParam.update(d.REPEATEDLY, true); d.goAction(); return null; });
		waitFor(() -> rows(f).size() == 30);
		vna.dut("rlc 100 0 0 series"); // 150 ohms: S11 0.5 at every frequency
		waitFor(() -> { List<double[]> r = rows(f); return r.size() == 30 && Math.abs(r.get(29)[1] - 0.5) < 1e-6; });
		TestProgram.onEdt(() -> { d.goAction(); return null; });
		waitFor(() -> TestProgram.onEdt(() -> d.goIs(d.GO)));
		Thread.sleep(1000);
		long stopped = f.lastModified();
		Thread.sleep(1500);
		assertEquals(stopped, f.lastModified());
	}

	/**
	 * A 200 ps cable before every standard and the load; the open standard has 1000 ps of its own
	 * and the load standard is 50 ohms across 100 pF, set in the standards before doCal. The
	 * calibrated load is the load itself, and so it is again after the .nvCal is reloaded;
	 * uncalibrated it is not.
	 */
	@Test
	void calibrationRemovesTheCableAndRoundTripsThroughTheNvCal() throws Exception {
		connect(vna.port);
		File f = tmp.resolve("cal.s1p").toFile(), cal = tmp.resolve("fixture.nvCal").toFile();
		chooseTouchstoneFile(f);
		TestProgram.onEdt(() -> {
			d.standardsDialog.openOffset.update(1000, true);
			d.standardsDialog.loadC.update(100e3, true);
			return null;
		});
		var answers = List.of(
				TestProgram.answerWhenShown("connect open", "OK", () -> dut("delay 1200", "open")),
				TestProgram.answerWhenShown("connect short", "OK", () -> dut("delay 200", "short")),
				TestProgram.answerWhenShown("connect Reference Load\nand terminate port2", "OK", () -> dut("rlc 0 0 100e-12 shunt")),
				TestProgram.answerWhenShown("connect through", "OK", () -> dut("thru")));
		var saved = TestProgram.chooseWhenShown(cal.getPath());
		TestProgram.onEdt(() -> { d.doCalClicked(); return null; });
		for (var a : answers) assertTrue(a.get());
		assertTrue(saved.get());
		waitFor(() -> cal.exists() && TestProgram.onEdt(() -> cal.getPath().equals(d.calFileName)));
		assertTrue(Files.readString(cal.toPath()).contains("\nosltT 1000 0 0 0\n"));
		vna.dut(DUT);
		measureOnce(f);
		assertMatchesLoad(f);

		var none = TestProgram.chooseWhenShown("<none>");
		d.cfnButtonClicked();
		assertTrue(none.get());
		measureOnce(f);
		double[] row = rows(f).get(29), want = s11(row[0]);
		assertTrue(Math.hypot(row[1] - want[0], row[2] - want[1]) > 0.01, "the cable shows uncalibrated");

		var reload = TestProgram.chooseWhenShown(cal.getPath());
		d.cfnButtonClicked();
		assertTrue(reload.get());
		measureOnce(f);
		assertMatchesLoad(f);
	}

	/** Every row of a two-port file reads as a thru: S11 0, S21 1, S12 1, S22 0. */
	static void assertThru(File f) {
		List<double[]> rows = rows(f);
		assertEquals(30, rows.size());
		for (double[] row : rows)
			assertArrayEquals(new double[] { 0, 0, 1, 0, 1, 0, 0, 0 }, Arrays.copyOfRange(row, 1, 9), 1e-5, "at " + row[0]);
	}

	/**
	 * A thru reads as a thru with no calibration. Then a calibration whose load step sees 150 ohms
	 * (S11 0.5) while the standard is 50 ohms across 100 pF: the user cancels saving it, and the
	 * chooser stays closed; with the unsaved calibration the thru still reads as a thru, the open
	 * as 1, and the 150 ohms as the load standard.
	 */
	@Test
	void aCalibrationAgainstAMismatchedLoadCorrectsAndNeedNotBeSaved() throws Exception {
		connect(vna.port);
		File two = tmp.resolve("dut.s2p").toFile(), one = tmp.resolve("dut.s1p").toFile();
		TestProgram.onEdt(() -> { d.symmetricParam.update(RenvaVexDialog.SYMMETRIC, true); return null; });
		chooseTouchstoneFile(two);
		vna.dut("thru");
		measureOnce(two);
		assertThru(two);

		double pF = 100;
		TestProgram.onEdt(() -> { d.standardsDialog.loadC.update(pF * 1000, true); return null; });
		var answers = List.of(
				TestProgram.answerWhenShown("connect open", "OK", () -> dut("open")),
				TestProgram.answerWhenShown("connect short", "OK", () -> dut("short")),
				TestProgram.answerWhenShown("connect Reference Load\nand terminate port2", "OK", () -> dut("rlc 100 0 0 series")),
				TestProgram.answerWhenShown("connect through", "OK", () -> dut("thru")));
		var cancelled = TestProgram.chooseWhenShown(null);
		TestProgram.onEdt(() -> { d.doCalClicked(); return null; });
		for (var a : answers) assertTrue(a.get());
		assertTrue(cancelled.get());
		TestProgram.settle();
		boolean again = TestProgram.onEdt(() -> myFileChooser.MyFileChooser.getMyFileChooser().isShowing());
		if (again) TestProgram.chooseWhenShown(tmp.resolve("out.nvCal").toString()).get(); // lets the program go on
		assertFalse(again, "the save chooser came back after cancel");
		assertEquals(d.UNWRITTEN, TestProgram.onEdt(() -> d.cfnButton.getDisplayValue()));
		measureOnce(two);
		assertThru(two);

		TestProgram.onEdt(() -> { d.symmetricParam.update(RenvaVexDialog.REFLECTION, true); return null; });
		vna.dut("open");
		measureOnce(one);
		assertEquals(30, rows(one).size());
		for (double[] row : rows(one)) assertArrayEquals(new double[] { 1, 0 }, Arrays.copyOfRange(row, 1, 3), 1e-5, "open at " + row[0]);
		vna.dut("rlc 100 0 0 series");
		measureOnce(one);
		assertEquals(30, rows(one).size());
		for (double[] row : rows(one)) { // 50 ohms across C: -jx/(2+jx), x = 50 w C
			double x = 50 * 2 * Math.PI * row[0] * pF * 1e-12, d2 = 4 + x * x;
			assertArrayEquals(new double[] { -x * x / d2, -2 * x / d2 }, Arrays.copyOfRange(row, 1, 3), 1e-5, "load at " + row[0]);
		}
	}

	static void dut(String... cmds) {
		try {
			for (String c : cmds) vna.dut(c);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The script: networkPortName heads the port list, go() runs at each measurement, and an
	 * open() that returns 1 stands for a fixture that set itself, so doCal's first prompt is the
	 * short.
	 */
	@Test
	void scriptHooksOfferTheNetworkPortAndSkipPrompts() throws Exception {
		String src = d.makeSource().replace("//String networkPortName = 'renvaVex.local:8888';",
				"String networkPortName = '127.0.0.1:" + vna.port + "';").replace("dcl open() {return false;}", "dcl open() {return 1;}");
		params.SCProgParam program = RenvaVexDialog.renvaVexComponentBase.eParam;
		try {
			TestProgram.typeProgram(program, src);
			Object[] ports = TestProgram.onEdt(() -> d.getPortOptions.get());
			assertEquals("127.0.0.1:" + vna.port, ports[0]);
			connect(vna.port);
			File f = tmp.resolve("hook.s1p").toFile();
			chooseTouchstoneFile(f);
			Callable<Double> runs = () -> TestProgram.onEdt(() -> RenvaVexDialog.renvaVexComponentBase.findParamByName("runs").asdouble(0));
			double before = runs.call();
			measureOnce(f);
			assertEquals(before + 1, runs.call());

			var first = TestProgram.messageWhenShown("Abort");
			TestProgram.onEdt(() -> { d.doCalClicked(); return null; });
			assertEquals("connect short", first.get());
			waitFor(() -> TestProgram.onEdt(() -> "Do Cal Aborted".equals(RenvaVexDialog.blinkLabel.getValue())));
		} finally {
			TestProgram.typeProgram(program, d.makeSource());
		}
	}

	/** The binary device (model 2) answers only the second probe; it offers once and repeatedly. */
	@Test
	void aModel2DeviceIsFoundAndMeasured() throws Exception {
		try (StandIn binary = new StandIn("SerialVnaStub.java", "--model", "2", "--port", "0", "--dut", DUT)) {
			choosePort("127.0.0.1:" + binary.port);
			assertEquals("renvaVex2 version:1", d.getTitle());
			assertEquals(List.of(d.ONCE, d.REPEATEDLY), Arrays.asList(d.getModeOptions.get()));
			File f = tmp.resolve("model2.s1p").toFile();
			chooseTouchstoneFile(f);
			measureOnce(f);
			assertMatchesLoad(f);
			choosePort("<none>");
		}
	}

	/** A port refused once (nothing listening yet) connects when chosen again after the device is up. */
	@Test
	void aPortThatRefusedIsTriedAgainWhenChosenAgain() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		choosePort("127.0.0.1:" + port);
		assertEquals(0, d.model);
		assertTrue(d.isRed(d.serialPortParam.field));
		try (StandIn late = new StandIn("SerialVnaStub.java", "--port", "" + port, "--dut", DUT)) {
			connect(port);
			assertFalse(d.isRed(d.serialPortParam.field));
			File f = tmp.resolve("late.s1p").toFile();
			chooseTouchstoneFile(f);
			measureOnce(f);
			assertMatchesLoad(f);
			choosePort("<none>");
		}
	}

	@Test
	void aPortNobodyAnswersLeavesNoConnection() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			choosePort("127.0.0.1:" + silent.getLocalPort());
			assertEquals(0, d.model);
			assertEquals("Connection Failed", RenvaVexDialog.blinkLabel.getValue());
			TestProgram.onEdt(() -> { d.goAction(); return null; });
			assertEquals("No Connection", RenvaVexDialog.blinkLabel.getValue());
		}
	}

	/** The serial route: a pty linked into /dev (socat, root) is listed by jSerialComm and measured. */
	@Test
	void aSerialPortMeasuresTheLoad() throws Exception {
		boolean socat = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).anyMatch(p -> new File(p, "socat").canExecute());
		Assumptions.assumeTrue(socat && Files.isWritable(Path.of("/dev")), "needs socat and root");
		try (StandIn serial = new StandIn("SerialVnaStub.java", "--port", "0", "--pty", "/dev/ttyVNAtest", "--dut", DUT)) {
			List<Object> ports = Arrays.asList(TestProgram.onEdt(() -> d.getPortOptions.get()));
			assertTrue(ports.contains("Pseudo-Terminal Device") || ports.contains("ttyVNAtest"), ports.toString());
			choosePort("ttyVNAtest");
			assertEquals("renvaVex version:1.0-sim", d.getTitle());
			File f = tmp.resolve("serial.s1p").toFile();
			chooseTouchstoneFile(f);
			measureOnce(f);
			assertMatchesLoad(f);
			choosePort("<none>");
		}
	}

	/** The dialog is a section of a saved circuit and comes back when it loads. */
	@Test
	void aSavedCircuitKeepsTheDialog() throws Exception {
		connect(vna.port);
		TestProgram.onEdt(() -> {
			d.fromParam.update(2, true);
			d.standardsDialog.loadR.update(45, true);
			return null;
		});
		File saved = tmp.resolve("vna.ssn").toFile();
		var chosen = TestProgram.chooseWhenShown(saved.getPath());
		TestProgram.menu("file", "save circuit description");
		assertTrue(chosen.get());
		assertTrue(Files.readString(saved.toPath()).contains("<renvaVex>"));

		TestProgram.onEdt(() -> {
			d.fromParam.update(1, true);
			d.standardsDialog.loadR.update(50, true);
			d.serialPortParam.update("<none>", true);
			return null;
		});
		chosen = TestProgram.chooseWhenShown(saved.getPath());
		TestProgram.menu("file", "load circuit description");
		assertTrue(chosen.get());
		TestProgram.settle();
		assertEquals(2.0, d.fromParam.asdouble(0));
		assertEquals(45.0, d.standardsDialog.loadR.asdouble(0));
		assertEquals("127.0.0.1:" + vna.port, d.serialPortParam.asText());
	}
}
