package nec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;
import interp.SrcTag;
import jalnobex.CircuitMenu;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.MainMenu;
import jalnobex.PreferencesMenu;
import jalnobex.TestProgram;
import params.SCProgParam;
import utilities.StreamPump;
import utilities.XMLLike;

/**
 * NEC2 runs through the adapter over Debian's nec2c (stubs/nec2/nec2c-adapter): the circuit's
 * NEC2 block, the pattern, the -server mode, remote workers and the error paths. Skipped where
 * nec2c is not installed. The decks use %f, so the tests run in a '.'-decimal locale.
 */
class NEC2Test {
	static final File ADAPTER = new File("stubs/nec2/nec2c-adapter").getAbsoluteFile();

	/** A 0.475 m dipole along z at 300 MHz, fed in the middle, as cards. */
	static final String DECK = "CE dipole\nGW 1 11 0 0 -0.2375 0 0 0.2375 0.001\nGE 0\n"
			+ "EX 0 1 6 0 1.\nFR 0 1 0 0 300 1\nXQ\n";

	@TempDir
	Path tmp;

	@BeforeEach
	void engine() throws Exception {
		Assumptions.assumeTrue(new File("/usr/bin/nec2c").canExecute(), "nec2c is not installed");
		TestProgram.newCircuit();
		TestProgram.onEdt(() -> {
			NEC2PortalDialog.getInstance();
			NEC2PortalDialog.necCommand.update(ADAPTER.getPath(), false);
			NEC2PortalDialog.verifiedNECCommand = ADAPTER.getPath();
			return null;
		});
		Workforce.clearCaches();
	}

	@AfterEach
	void noServers() throws Exception {
		Workforce.processServerList("");
		TestProgram.onEdt(() -> {
			NEC2PortalDialog.getInstance().serversParam.update("", false);
			NEC2PortalDialog.serverPortParam.setVal(0);
			return null;
		});
	}

	/** Loads test resource name (a circuit) and waits for its NEC2 runs and sweep. */
	void load(String name) throws Exception {
		File f = tmp.resolve(name).toFile();
		try (InputStream in = NEC2Test.class.getResourceAsStream(name)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(f.getPath())));
		TestProgram.settle();
	}

	static Complex feed() throws Exception {
		// the N block's port, looking from the generator toward the antenna (the Load is 1 Gohm)
		return TestProgram.onEdt(() -> CircuitMenu.getElement(1).getImpedanceLookingIntoRight());
	}

	/** A task whose deck is cards, as NECSource writes them, for the engine alone. */
	static Task task(String cards) {
		Task t = new Task((SrcTag) null);
		t.necSource = cards;
		return t;
	}

	@Test
	void dipoleInAnNBlockHasAFeedNear73Ohms() throws Exception {
		load("dipole.ssn");
		Complex z = feed();
		assertEquals(73, z.real(), 3, "R of " + z);
		assertEquals(0, z.imag(), 5, "X of " + z);
	}

	@Test
	void patternMaximumOfATwoElementBeamPointsAwayFromItsReflector() throws Exception {
		load("dipole.ssn");
		ComponentBase n = TestProgram.onEdt(() -> CircuitMenu.getElement(1));
		// the dipole laid along x, with a longer passive wire behind it at y = -0.15 m: the beam
		// points along +y (azimuth 90) in the horizon, about 5.6 dBi (nec2c's own pattern table)
		TestProgram.typeProgram((SCProgParam) n.getParamList().get(0), "P1 w1 gnd;\nP2 w1 gnd;\nNECUnits meters;\n"
				+ "NEC2\nGW 1 21 -0.2375 0 0 0.2375 0 0 0.001\nGW 2 21 -0.26 -0.15 0 0.26 -0.15 0 0.001\n"
				+ "EX 0 1 11 0 1.\nNECEND\n");
		NECRender r = NECRender.ensureSelf();
		assertEquals(90, TestProgram.onEdt(() -> r.maxParamList.get("az").asdouble(Double.NaN)), 1e-9);
		assertEquals(0, TestProgram.onEdt(() -> r.maxParamList.get("ele").asdouble(Double.NaN)), 1e-9);
		assertEquals(5.6, TestProgram.onEdt(() -> r.maxParamList.get("dBi").asdouble(Double.NaN)), 0.3);
		// the side lobe, asked twice, is the same and is not the maximum; the shown task is emptied
		// when the block is next evaluated, so the pattern is taken from the engine's stored run
		Fields field = TestProgram.onEdt(() -> {
			Task done = Workforce.cache.get(r.lastTask.necSource);
			Fields.computeTotalField(done);
			return done.field;
		});
		String max = TestProgram.onEdt(() -> direction(field.getMaxFieldPoint()));
		String first = TestProgram.onEdt(() -> direction(field.maxSideLobe()));
		assertNotEquals(max, first);
		assertEquals(first, TestProgram.onEdt(() -> direction(field.maxSideLobe())));
	}

	static String direction(Fields.FieldPoint p) {
		return p.phi + "/" + p.ele;
	}

	@Test
	void necDisplayReportsTheDipoleBroadsideAndItsImagesMenuWritesAPng() throws Exception {
		load("dipole.ssn");
		TestProgram.menu("view", "NEC2 Display");
		NECDisplay nd = NECRender.ensureSelf().nd;
		String lastImage = GBL.thePreferencesMenu.getLastImageFileName();
		try {
			assertTrue(TestProgram.onEdt(() -> nd.isShowing()));
			// the half-wave dipole along z: the maximum is broadside (elevation 0) at about 2.15 dBi,
			// and the half-power points lie 39 degrees above and below it (a 78 degree beam)
			NECRender r = NECRender.ensureSelf();
			assertEquals(0, TestProgram.onEdt(() -> r.maxParamList.get("ele").asdouble(Double.NaN)), 1e-9);
			assertEquals(2.15, TestProgram.onEdt(() -> r.maxParamList.get("dBi").asdouble(Double.NaN)), 0.1);
			assertEquals(-39, TestProgram.onEdt(() -> r.beamList.get("minEle").asdouble(Double.NaN)), 1);
			assertEquals(39, TestProgram.onEdt(() -> r.beamList.get("maxEle").asdouble(Double.NaN)), 1);

			// images > drawing on white to file, named .png (the saved format is pdf, so the chooser
			// asks whether to go on with that extension)
			File png = tmp.resolve("display.png").toFile();
			var chosen = TestProgram.chooseWhenShown(png.getPath());
			var goOn = TestProgram.clickWhenShown("Yes");
			JMenuItem item = TestProgram.onEdt(() -> (JMenuItem) ((JMenu) nd.menuBar.getComponent(1)).getMenuComponent(1));
			assertEquals(MenuBar.fillCanvasImage, item.getText());
			TestProgram.onEdt(() -> {
				item.doClick(0);
				return null;
			});
			assertTrue(chosen.get(30, TimeUnit.SECONDS) && goOn.get(30, TimeUnit.SECONDS));
			BufferedImage image = ImageIO.read(png);
			assertEquals((int) TestProgram.onEdt(() -> nd.canvas.getWidth()), image.getWidth());
			// the pattern's surface is filled red near the maximum
			int red = 0;
			for (int x = 0; x < image.getWidth(); x++)
				for (int y = 0; y < image.getHeight(); y++) {
					Color c = new Color(image.getRGB(x, y));
					if (c.getRed() > 100 && c.getGreen() < 60 && c.getBlue() < 60)
						red++;
				}
			assertTrue(red > 1000, red + " red pixels");
		} finally {
			TestProgram.onEdt(() -> {
				nd.setVisible(false);
				GBL.thePreferencesMenu.setLastImageFileName(lastImage);
				return null;
			});
		}
	}

	static Process server;
	static int serverPort;
	static AtomicInteger served = new AtomicInteger();

	/**
	 * A second instance, started as a user does with "-server PORT", in its own home whose
	 * examples hold the adapter (the server finds it with seekNECCommandIfNone).
	 */
	static synchronized int serverInstance() throws Exception {
		if (server != null)
			return serverPort;
		Path home = Files.createTempDirectory("nec2server");
		Path bin = home.resolve(".SimNEC/2/1/Examples/nec2c.jalnobex/bin");
		Files.createDirectories(bin);
		Files.copy(ADAPTER.toPath(), bin.resolve("nec2c-adapter"));
		try (ServerSocket free = new ServerSocket(0)) {
			serverPort = free.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-Duser.language=en", "-Duser.country=US",
				"-cp", classPath(), "jalnobex.SimNEC", "-server", "" + serverPort);
		pb.redirectErrorStream(true);
		server = pb.start();
		Thread out = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = br.readLine()) != null;)
					if (line.startsWith("Staring Server!"))
						served.incrementAndGet();
			} catch (Exception e) {
			}
		});
		out.setDaemon(true);
		out.start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", serverPort)) {
				s.getOutputStream().write("\n".getBytes());
				break;
			} catch (java.net.ConnectException e) {
				assertTrue(server.isAlive() && System.currentTimeMillis() < end, "-server did not listen");
				Thread.sleep(200);
			}
		}
		return serverPort;
	}

	/** This JVM's class path, with the launcher's own class loader's where it has one. */
	static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (NEC2Test.class.getClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) NEC2Test.class.getClassLoader()).getURLs())
				cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
		return cp.toString();
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			if (!server.waitFor(5, TimeUnit.SECONDS))
				server.destroyForcibly();
			server = null;
		}
	}

	@Test
	void serverModeRelaysADeckEndingInABlankLine() throws Exception {
		int port = serverInstance();
		StringBuilder back = new StringBuilder();
		try (Socket s = new Socket("127.0.0.1", port);
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
			s.setSoTimeout(30000);
			out.println(DECK);
			for (String line; (line = in.readLine()) != null;)
				back.append(line).append('\n');
		}
		assertTrue(back.indexOf("ANTENNA INPUT PARAMETERS") > 0, back.toString());
		assertTrue(back.indexOf("7.1908E+01  7.3844E-01") > 0, back.toString());
	}

	@Test
	void sweepDecksGoToAListedServer() throws Exception {
		int port = serverInstance();
		int before = served.get();
		TestProgram.onEdt(() -> {
			NEC2PortalDialog.getInstance().serversParam.update("127.0.0.1:" + port, true);
			return null;
		});
		load("dipole.ssn");
		// the five sweep points, each a deck the other instance ran (the generator's own point runs here)
		long end = System.currentTimeMillis() + 10000;
		while (served.get() - before < 5 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		while (!Workforce.enqueued.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(5, served.get() - before);
		// and each came back with its answer
		assertTrue(Workforce.isEmpty() && Workforce.enqueued.isEmpty());
		assertEquals(73, feed().real(), 3);
	}

	@Test
	void portalFieldsComeBackFromThePreferencesAndListTheServersAgain() throws Exception {
		String saved = TestProgram.onEdt(() -> {
			NEC2PortalDialog.getInstance().serversParam.update("127.0.0.1:16703 #off\n127.0.0.1", true);
			NEC2PortalDialog.serverPortParam.setVal(16702);
			return NEC2PortalDialog.toXMLLike();
		});
		TestProgram.onEdt(() -> {
			NEC2PortalDialog.getInstance().serversParam.update("", true);
			NEC2PortalDialog.serverPortParam.setVal(0);
			return NEC2PortalDialog.fromXMLLike(new XMLLike(saved));
		});
		assertEquals(16702, NEC2PortalDialog.getServerPort());
		assertEquals(ADAPTER.getPath(), NEC2PortalDialog.necCommand.asText());
		// the list is handed to the workforce again; a host without a port takes the server port
		assertEquals(2, Workforce.serverHosts.size());
		assertEquals(16703, Workforce.serverHosts.get(0).port);
		assertEquals(16702, Workforce.serverHosts.get(1).port);
	}

	@Test
	void aPumpClosedAtOnceStillWritesAllItWasGiven() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder sent = new StringBuilder();
		try (StreamPump pump = new StreamPump(out)) {
			for (int i = 0; i < 1000; i++) {
				pump.print(DECK);
				sent.append(DECK);
			}
		}
		assertEquals(sent.length(), out.size(), "characters written");
		assertEquals(sent.toString(), out.toString());
	}

	@Test
	void clearCacheAndQueueMenus() throws Exception {
		Task t = task(DECK);
		assertTrue(Workforce.eval(t));
		assertNotNull(Workforce.cache.get(DECK));
		TestProgram.menu("help", "clear NEC2 Cache");
		assertNull(Workforce.cache.get(DECK));

		Workforce.enqueued.put(DECK, DECK);
		Workforce.queue.put(task(DECK));
		TestProgram.menu("running", "clear NEC Queue");
		assertTrue(Workforce.isEmpty());
		assertTrue(Workforce.enqueued.isEmpty());
	}

	@Test
	void aCommandThatIsNoEngineIsABadNecCommand() throws Exception {
		File notNec = tmp.resolve("notnec").toFile();
		Files.writeString(notNec.toPath(), "#!/bin/sh\necho hello\n");
		assertTrue(notNec.setExecutable(true));
		GBL.noWarnings = false;
		try {
			var chosen = TestProgram.chooseWhenShown(notNec.getPath());
			var message = TestProgram.messageWhenShown("OK");
			SwingUtilities.invokeLater(() -> NEC2PortalDialog.necCommand.checkAndAction(false));
			assertTrue(chosen.get(30, TimeUnit.SECONDS));
			String m = message.get(30, TimeUnit.SECONDS);
			assertNotNull(m);
			assertTrue(m.startsWith("BAD NEC COMMAND\nCan't confirm version"), m);
		} finally {
			GBL.noWarnings = true;
		}
		TestProgram.settle();
		TestProgram.onEdt(() -> {
			NEC2PortalDialog.necCommand.update(ADAPTER.getPath(), true);
			return null;
		});
	}

	@Test
	void aDeckTheEngineRejectsIsANECExceptionAndTheNextDeckStillRuns() throws Exception {
		boolean daemon = PreferencesMenu.nec2UseDaemon.base;
		try {
			for (boolean useDaemon : new boolean[] { true, false }) {
				PreferencesMenu.nec2UseDaemon.base = useDaemon;
				Workforce.clearCaches();
				// no wire has tag 2
				assertThrows(NECException.class, () -> Workforce.eval(task(DECK.replace("EX 0 1", "EX 0 2"))));
				Task good = task(DECK);
				assertTrue(Workforce.eval(good));
				assertEquals(1, good.yParams.size(), "daemon " + useDaemon);
			}
		} finally {
			PreferencesMenu.nec2UseDaemon.base = daemon;
		}
	}
}
