/*
 * Drives the ZALSANEX dialog against a measuring server run as a separate Java process, started
 * once for the whole class. Each test starts a new circuit, opens the dialog from the View menu
 * and waits until it reports Connected. Afterwards the dialog's modes are put back and it is reset
 * and hidden, so no test sees another's state. A sweep is judged by reading the Touchstone file
 * the dialog writes and comparing each row with S-parameters computed here from the same 10 ohm, 1
 * uH, 100 pF series impedance.
 */
package zalsanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalnobex.TestProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * View > ZALSANEX Connect against the measuring-server stand-in (stubs/vna/ZalsanexServerStub.java,
 * a series 10 ohm, 1 uH, 100 pF between the ports): connect, sweep once, continuously and two-sided,
 * a saved circuit that connects again, and a server that never answers.
 */
class DialogTest {

	static Process server;
	static int port;

	@TempDir
	Path tmp;
	Dialog d;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the server pick free ports; merging stderr into stdout means a startup error
		// becomes the first line read below.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/vna/ZalsanexServerStub.java", "--port", "0")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// Only the first line is read; null, from a process that exited silently, becomes "" so
		// the match fails and the exception shows it.
		Matcher m = Pattern.compile("^listening 127\\.0\\.0\\.1:(\\d+)").matcher(line == null ? "" : line);
		if (!m.find()) throw new IOException("stand-in did not start: " + line);
		port = Integer.parseInt(m.group(1));
	}

	@AfterAll
	static void stopStandIn() {
		// server stays null if starting the process threw.
		if (server != null) server.destroy();
	}

	@BeforeEach
	void open() throws Exception {
		TestProgram.newCircuit();
		TestProgram.menu("view", "ZALSANEX Connect");
		// d is read after the menu has shown the dialog, then connected to the server's reported
		// port.
		d = Dialog.self;
		connect(port);
	}

	@AfterEach
	void close() throws Exception {
		TestProgram.onEdt(() -> {
			d.modeParam.update(Dialog.ONCE, true);
			d.symmetricParam.update(Dialog.REFLECTION, true);
			// Puts back the settings some tests change, to one-shot and symmetric-reflection mode,
			// before the reset.
			d.forward = null; // a two-sided run left half done is not carried into the next test
			d.reset("test done");
			d.setVisible(false);
			return null;
		});
	}

	/**
	 * Polls c every 50 ms; the assertion fails the test once ms milliseconds have passed, and an
	 * exception from c ends the wait at once.
	 */
	static void waitFor(Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/** Types the port and presses return, which connects again. */
	void typePort(int p) throws Exception {
		TestProgram.onEdt(() -> {
			d.portParam.field.setText("" + p);
			d.portParam.doAction(false);
			return null;
		});
	}

	void connect(int p) throws Exception {
		typePort(p);
		// Polled from the EDT for up to 15 s; GO must be visible once connected.
		waitFor(() -> TestProgram.onEdt(() -> "Connected".equals(d.cmdStatus.getValue())), 15000);
		assertTrue(TestProgram.onEdt(() -> d.goButton.isVisible()));
	}

	/** The file button: picks f in the chooser. */
	void chooseFile(File f) throws Exception {
		var chosen = TestProgram.chooseWhenShown(f.getPath());
		// Queued with invokeLater so this thread stays free to wait on chosen while the chooser is
		// open.
		SwingUtilities.invokeLater(() -> d.fileNameParam.invocation(null));
		assertTrue(chosen.get());
		// The file name shows up only after the chooser closes, so it is polled.
		waitFor(() -> TestProgram.onEdt(() -> f.getPath().equals(d.fileNameParam.asText())), 30000);
	}

	double count() throws Exception {
		// Tests compare this before and after GO to tell when a sweep has finished.
		return TestProgram.onEdt(() -> d.countParam.asdouble(0));
	}

	void go() throws Exception {
		TestProgram.onEdt(() -> { d.go(); return null; });
	}

	/** Z of the load at f: 10 + j(wL - 1/wC). */
	static double[] z(double f) {
		// At 1 MHz: w is about 6.283e6, wL about 6.28 and 1/wC about 1591.5, so Z is about 10 -
		// j1585.3; the imaginary part crosses zero near 15.9 MHz.
		double w = 2 * Math.PI * f;
		return new double[] { 10, w * 1e-6 - 1 / (w * 100e-12) };
	}

	/** a/b for complex a and b. */
	static double[] div(double[] a, double[] b) {
		// Multiplies a by b's conjugate and divides by |b|²; a zero b gives NaN.
		double d2 = b[0] * b[0] + b[1] * b[1];
		return new double[] { (a[0] * b[0] + a[1] * b[1]) / d2, (a[1] * b[0] - a[0] * b[1]) / d2 };
	}

	/** Rows (Hz, re, im, ...) of a Touchstone file, checked against S11 = Z/(Z+100) and, for an .s2p, S21 = 100/(Z+100). */
	static void assertMatchesLoad(File f, boolean twoPort) throws IOException {
		List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath()))
			if (!line.startsWith("#") && !line.startsWith("!") && !line.isBlank())
				rows.add(Arrays.stream(line.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray());
		// 30 rows is the server's default point count; comment, option and blank lines were
		// skipped.
		assertEquals(30, rows.size());
		for (double[] row : rows) {
			// 100 is the two 50 ohm port references in series with Z.
			double[] z = z(row[0]), den = { z[0] + 100, z[1] };
			double[] s11 = div(z, den), s21 = div(new double[] { 100, 0 }, den);
			// An .s2p row holds Hz and four complex pairs in Touchstone order S11, S21, S12, S22;
			// only the first two pairs are checked.
			assertEquals(twoPort ? 9 : 3, row.length);
			assertEquals(s11[0], row[1], 1e-6);
			assertEquals(s11[1], row[2], 1e-6);
			if (twoPort) {
				assertEquals(s21[0], row[3], 1e-6);
				assertEquals(s21[1], row[4], 1e-6);
			}
		}
	}

	@Test
	void sweepOnceWritesTheLoad() throws Exception {
		File f = tmp.resolve("once.s1p").toFile();
		chooseFile(f);
		double before = count();
		go();
		waitFor(() -> count() == before + 1, 30000);
		assertMatchesLoad(f, false);
		assertEquals("Success", TestProgram.onEdt(() -> d.dataStatus.getValue()));
	}

	@Test
	void continuousSweepsUntilStopped() throws Exception {
		File f = tmp.resolve("cont.s1p").toFile();
		chooseFile(f);
		TestProgram.onEdt(() -> { d.modeParam.update(Dialog.CONTINUOUS, true); return null; });
		double before = count();
		go();
		// Three sweeps prove it repeats; the second GO stops it.
		waitFor(() -> count() >= before + 3, 30000);
		go();
		// One second lets a sweep already under way finish before the count must stop changing.
		Thread.sleep(1000);
		double stopped = count();
		Thread.sleep(1500);
		assertEquals(stopped, count());
		assertMatchesLoad(f, false);
	}

	@Test
	void twoSidedSweepAsksToReverseThenWritesS2p() throws Exception {
		TestProgram.onEdt(() -> { d.symmetricParam.update(Dialog.NOTSYMMETRIC, true); return null; });
		File f = tmp.resolve("both.s2p").toFile();
		chooseFile(f);
		double before = count();
		go();
		waitFor(() -> TestProgram.onEdt(() -> "Reverse Device and hit GO".equals(d.dataStatus.getValue())), 30000);
		// The first GO measures one side only and writes nothing until the device is reversed.
		assertFalse(f.exists());
		go();
		waitFor(() -> count() == before + 1, 30000);
		assertMatchesLoad(f, true);
	}

	/** A symmetric device is measured one way only: one GO writes the .s2p, with no call to reverse it. */
	@Test
	void symmetricSweepWritesS2pWithoutReversing() throws Exception {
		TestProgram.onEdt(() -> { d.symmetricParam.update(Dialog.SYMMETRIC, true); return null; });
		File f = tmp.resolve("sym.s2p").toFile();
		chooseFile(f);
		double before = count();
		go();
		// Waiting for either outcome makes a request to reverse fail at the Success check at once
		// instead of timing out.
		waitFor(() -> count() == before + 1 || TestProgram.onEdt(() -> d.dataStatus.getValue().startsWith("Reverse")), 30000);
		assertEquals("Success", TestProgram.onEdt(() -> d.dataStatus.getValue()));
		assertMatchesLoad(f, true);
	}

	/** The host and port are sections of a saved circuit; after loading, showing the dialog connects to them. */
	@Test
	void aSavedCircuitConnectsAgain() throws Exception {
		File saved = tmp.resolve("zal.ssn").toFile();
		var chosen = TestProgram.chooseWhenShown(saved.getPath());
		TestProgram.menu("file", "save circuit description");
		assertTrue(chosen.get());
		assertTrue(Files.readString(saved.toPath()).contains("<value>" + port + "</value>"));

		// Another port is set before reloading, so reconnecting shows that the port came from the
		// loaded file.
		TestProgram.onEdt(() -> { d.portParam.update("55555"); d.reset("test"); d.setVisible(false); return null; });
		chosen = TestProgram.chooseWhenShown(saved.getPath());
		TestProgram.menu("file", "load circuit description");
		assertTrue(chosen.get());
		TestProgram.menu("view", "ZALSANEX Connect");
		waitFor(() -> TestProgram.onEdt(() -> "Connected".equals(d.cmdStatus.getValue())), 15000);
	}

	@Test
	void aServerThatNeverAnswersTimesOut() throws Exception {
		// The operating system accepts the connection into the socket's backlog, but nothing ever
		// replies, so the dialog must report a read timeout and keep GO hidden.
		try (ServerSocket silent = new ServerSocket(0)) {
			typePort(silent.getLocalPort());
			waitFor(() -> TestProgram.onEdt(() -> d.cmdStatus.getValue().contains("Read Timeout")), 20000);
			assertFalse(TestProgram.onEdt(() -> d.goButton.isVisible()));
		}
	}
}
