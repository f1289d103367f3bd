/*
 * Covers the program's start paths, quit and session restore, and the menus and keys of the main
 * window. Most tests use the program already started in the test JVM through TestProgram, reading
 * and setting Swing state on the event thread. The command-line and autosave tests instead launch
 * a separate JVM on a temporary user.home, whose output goes to run.log in that home. Session
 * tests share the locale's lastCircuit file and the starting flag, so they set or clear the flag
 * before restoring. Tests that change shared state, such as the running menu or the frame's
 * bounds, put it back in a finally block.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;
import components.SmithComponent;
import nec2.NECSource;
import params.SCSimpleParam;
import utilities.FileUtilities;
import utilities.KeyEventHolder;
import utilities.SimNECLocale;
import utilities.XY;

/**
 * The start (no argument, a file argument, the print-and-exit options), the crash-recovery
 * prompt, the autosave and quit, and the SimNEC, running, notes and help menus and the main
 * window's keys.
 */
class StartTest {

	@TempDir
	Path tmp;

	/** The program's main with the dialogs silenced, as TestProgram starts it. */
	static class QuietStart {
		public static void main(String[] args) {
			// The locale is set up and warnings are silenced before main runs, so the child starts
			// with its paths in place and no dialog waits for an answer.
			SimNECLocale.ensureLocale(SimNEC.newVMajor, SimNEC.newVMinor);
			GBL.noWarnings = true;
			SimNEC.main(args);
		}
	}

	/**
	 * Builds java.class.path plus the URLs of every URLClassLoader from this class's loader up to
	 * the top, so a child JVM finds the test and library classes even when the launcher loaded
	 * them itself.
	 */
	static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		// the JUnit console launcher loads the classes through a class loader of its own
		for (ClassLoader l = StartTest.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (java.net.URL u : ((URLClassLoader) l).getURLs())
					cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
		return cp.toString();
	}

	/**
	 * Runs main in a child java from the same java.home. user.home and an en-US locale are fixed
	 * so the paths and printed text are known in advance. Both stdout and stderr go to run.log in
	 * home, which is created first.
	 */
	static Process launch(Path home, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-Duser.language=en", "-Duser.country=US", "-cp", classPath(), main));
		cmd.addAll(List.of(args));
		Files.createDirectories(home);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("run.log").toFile()).start();
	}

	/**
	 * A file in the child's versioned locale directory under home.
	 */
	static File locale(Path home, String name) {
		return home.resolve(".SimNEC/2/1").resolve(name).toFile();
	}

	/**
	 * Starts the program on its own home with the arguments and waits (at most 90 s) until the
	 * idle tick has autosaved the session and the preferences, and two ticks more; then ends it.
	 * Returns the session file's text.
	 */
	static String startAndAutosave(Path home, String... args) throws Exception {
		File session = locale(home, "lastCircuit.ssn"), prefs = locale(home, "preferences");
		// The preferences file's old modification time, or 0 when it is absent, lets the loop tell
		// a fresh write from a seeded file.
		long seeded = prefs.exists() ? prefs.lastModified() : 0;
		Process p = launch(home, QuietStart.class.getName(), args);
		try {
			long end = System.currentTimeMillis() + 90000;
			// Polls every 200 ms until the session exists and the preferences are newer, the child
			// has died, or 90 s have passed.
			while (!(session.exists() && prefs.lastModified() > seeded) && p.isAlive() && System.currentTimeMillis() < end)
				Thread.sleep(200);
			Thread.sleep(2500); // two more ticks: what the start queued after it has run by then
			// The child must still be alive; if it is not, its log becomes the failure message.
			assertTrue(p.isAlive(), Files.readString(home.resolve("run.log")));
			return Files.readString(session.toPath());
		} finally {
			// destroy comes first, and destroyForcibly only if the child has not ended 10 s later,
			// so no JVM outlives the test.
			p.destroy();
			if (!p.waitFor(10, TimeUnit.SECONDS))
				p.destroyForcibly();
		}
	}

	static SCSimpleParam param(String name) throws Exception {
		return TestProgram.onEdt(() -> GBL.theCircuitMenu.findSCParamByName(name));
	}

	static void setZo(double zo) throws Exception {
		SCSimpleParam p = param("G.Zo");
		// settle follows the update, so the new Zo has reached the circuit before zo reads it.
		TestProgram.onEdt(() -> { p.update(zo, true); return null; });
		TestProgram.settle();
	}

	static double zo() throws Exception {
		SCSimpleParam p = param("G.Zo");
		return TestProgram.onEdt(() -> p.getNumericValue().real());
	}

	static void saveSession() throws Exception {
		TestProgram.onEdt(() -> { SimNEC.saveSessionAbsolute(true); return null; });
	}

	static void restoreSession() throws Exception {
		TestProgram.onEdt(() -> { GBL.theController.doRestoreSession(); return null; });
		TestProgram.settle();
	}

	/** help › recent Changes answered "I know all this": every release note counts as read. */
	static void allNotesRead() throws Exception {
		// The answer is set up before the menu opens the notes dialog, and read.get() confirms the
		// dialog was shown and answered.
		var read = TestProgram.clickWhenShown("I know all this");
		TestProgram.menu("help", "recent Changes");
		assertTrue(read.get());
	}

	@Test
	void startShowsTheCircuitAndChartsAndInstallsTheExamples() throws Exception {
		TestProgram.start();
		// TestProgram.start must have installed both the libraries folder and the binary folder of
		// the examples.
		assertTrue(new File(TestProgram.localeDir(), "Examples/libraries").isDirectory());
		assertTrue(new File(TestProgram.localeDir(), "Examples/nec2c.jalnobex/bin").isDirectory());
		assertTrue(GBL.theFrame.isShowing());
		List<String> menus = TestProgram.onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < GBL.theJMenuBar.getMenuCount(); i++)
				names.add(GBL.theJMenuBar.getMenu(i).getText());
			return names;
		});
		// Only the first seven menus are compared, because the notes and running menus come after
		// them.
		assertEquals(List.of("SimNEC", "file", "libraries", "saveImages", "captures", "view", "help"), menus.subList(0, 7));
		assertTrue(ElementMenu.singleton().isShowing());
		assertTrue(GBL.theRoundChart.isShowing());
		assertTrue(GBL.theSquareChart.isShowing());
		// A new circuit holds the Load and the Generator.
		TestProgram.newCircuit();
		assertEquals(2, TestProgram.onEdt(() -> GBL.theCircuitMenu.getDisplayOrder().size()));
	}

	@Test
	void commandLineOptionsPrintAndExitAndTwoArgumentsPrintTheUsage() throws Exception {
		Path home = tmp.resolve("home");
		// Each option prints one line and exits. The child's log, stripped, must equal the
		// expected text.
		String[][] cases = { { "-version", "2.1" }, { "-workspace", "SimNEC2p1" },
				{ "-ExamplesPath", home + "/.SimNEC/2/1/Examples" }, { "-completeVersion", "2p1d6" } };
		for (String[] c : cases) {
			Process p = launch(home, SimNEC.class.getName(), c[0]);
			assertEquals(0, p.waitFor(), c[0]); // System.exit ends the run
			assertEquals(c[1], Files.readString(home.resolve("run.log")).strip(), c[0]);
		}
		// Two arguments: main prints the usage and returns. A JVM of its own would end only once
		// AWT has seen its event queue idle for a second, which the program's one-second timers
		// (the Periodic tick, the imports' poll) put off for a random while, so main runs here.
		java.io.PrintStream out = System.out;
		// System.out and both uncaught-exception handlers are saved before main runs here and put
		// back in finally, so later tests keep the test JVM's output and handlers.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		utilities.MyUncaughtExceptionHandler programHandler = GBL.theUncaughtExceptionHandler;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			SimNEC.main(new String[] { "a.ssn", "b.ssn" });
		} finally {
			System.setOut(out);
			Thread.setDefaultUncaughtExceptionHandler(handler);
			GBL.theUncaughtExceptionHandler = programHandler;
		}
		// For two file arguments, the single usage line is all that is printed.
		assertEquals("USAGE: java -jar SimNEC-2.1.jar [fileName]", printed.toString().strip());
	}

	@Test
	void aFileArgumentIsSweptOrLoadedOrFallsBackToTheSessionWhichTheIdleTickSaves() throws Exception {
		File s1p = tmp.resolve("ant.s1p").toFile();
		// A three-point Touchstone one-port file in MHz, with S parameters in real-imaginary form
		// on 50 ohms.
		Files.writeString(s1p.toPath(), "# MHz S RI R 50\n7.0 0.3 0.2\n7.2 0.1 0.0\n7.4 0.3 -0.2\n");
		String session = startAndAutosave(tmp.resolve("home1"), s1p.getPath());
		// The session must show that the file argument became an active sweep parameter named
		// file.
		assertTrue(session.contains("<n>file</n><v>" + s1p.getPath() + "</v><sweepParam><active>true</active>"), session);

		TestProgram.newCircuit();
		setZo(33);
		File circuit = tmp.resolve("zo33.ssn").toFile();
		// The circuit with Zo 33 is saved to the file that the second run is started with.
		TestProgram.onEdt(() -> Controller.saveToFile(circuit.getPath(), GBL.theController.getSaveString(false, true), true));
		session = startAndAutosave(tmp.resolve("home2"), circuit.getPath());
		assertTrue(session.contains("<v>33</v>"), session);
		// The second run also records the circuit's path in its preferences.
		assertTrue(Files.readString(locale(tmp.resolve("home2"), "preferences").toPath()).contains(circuit.getPath()));

		// neither: the last session (here that of the run before) comes back
		File neither = tmp.resolve("notes.txt").toFile();
		Files.writeString(neither.toPath(), "neither impedances nor a circuit\n");
		// With the preferences and the starting flag deleted, the third start looks like one after
		// a clean run, so it takes the session of the run before.
		locale(tmp.resolve("home2"), "preferences").delete();
		locale(tmp.resolve("home2"), "startingFlag").delete(); // as after a clean run
		session = startAndAutosave(tmp.resolve("home2"), neither.getPath());
		// The text file is neither a circuit nor impedances, so the run keeps the previous
		// session's Zo of 33.
		assertTrue(session.contains("<v>33</v>"), session);
	}

	@Test
	void anUncleanRunOffersToContinueOrToClearTheHistory() throws Exception {
		TestProgram.newCircuit();
		setZo(33);
		// The session is saved with Zo 33; each answer is then tried from a new circuit whose Zo
		// is 50.
		saveSession();
		for (String answer : new String[] { "clear history", "Continue" }) {
			TestProgram.newCircuit();
			var asked = TestProgram.clickWhenShown(answer);
			TestProgram.onEdt(() -> {
				FileUtilities.maintainStartingFlag(true); // a start that never finished a sweep
				GBL.theController.doRestoreSession();
				return null;
			});
			assertTrue(asked.get());
			TestProgram.settle();
			// clear history leaves the new circuit's Zo of 50, while Continue restores the saved
			// 33.
			assertEquals(answer.equals("Continue") ? 33 : 50, zo(), 1e-9, answer);
		}
	}

	@Test
	void quitAsksToSaveAChangedCircuitAndWritesTheSessionTheNextStartRestores() throws Exception {
		TestProgram.newCircuit();
		File named = tmp.resolve("named.ssn").toFile();
		File session = new File(SimNECLocale.getLastCircuitFileName());
		TestProgram.onEdt(() -> {
			Controller.saveToFile(named.getPath(), GBL.theController.getSaveString(false, true), true);
			SimNEC.newSetLastOpenName(named.getPath());
			// wereChangesMade marks the circuit as changed, so closing has to ask about saving it.
			GBL.theController.wereChangesMade(true, false);
			return null;
		});
		setZo(44);
		assertEquals(44, zo(), 1e-9);
		// The session file is deleted, so finding 44 in it later proves the close attempt wrote
		// it.
		session.delete();
		try {
			// "abort" keeps the program, from the close box and from the menu alike
			var asked = TestProgram.clickWhenShown("abort");
			TestProgram.onEdt(() -> {
				GBL.theFrame.dispatchEvent(new WindowEvent(GBL.theFrame, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			assertTrue(asked.get());
			assertTrue(Files.readString(session.toPath()).contains("<v>44</v>"));
			asked = TestProgram.clickWhenShown("abort");
			TestProgram.menu("SimNEC", "quit SimNEC");
			assertTrue(asked.get());
			assertTrue(GBL.theFrame.isShowing());
			// The named file still lacks 44, so abort neither quits nor saves the circuit under
			// its name.
			assertFalse(Files.readString(named.toPath()).contains("<v>44</v>"));
		} finally {
			// A new circuit in finally sets Zo back to 50 for the restore check and for later
			// tests.
			TestProgram.newCircuit();
		}
		assertEquals(50, zo(), 1e-9);
		// The starting flag is cleared, so restoring goes ahead without the unclean-run prompt.
		TestProgram.onEdt(() -> FileUtilities.maintainStartingFlag(false));
		restoreSession();
		assertEquals(44, zo(), 1e-9);
	}

	@Test
	void programMenuShowsAboutAndPreferencesAndHandsMailAndWebSiteToTheDesktop() throws Exception {
		TestProgram.start();
		var about = TestProgram.messageWhenShown("OK");
		TestProgram.menu("SimNEC", "About SimNEC");
		assertTrue(about.get().contains("version:2p1d6"), about.get());
		TestProgram.menu("SimNEC", "preferences");
		assertTrue(TestProgram.onEdt(() -> PreferencesMenu.dialog.isVisible()));
		TestProgram.onEdt(() -> { PreferencesMenu.dialog.setVisible(false); return null; });

		// The rest runs only where browsing is unsupported, so no real mail program or browser
		// opens and a failure message is expected instead.
		assumeFalse(Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		TestProgram.menu("SimNEC", "send mail to xx1aa");
		// Warnings are switched on only for the website item, so its failure message shows, and
		// switched off again in finally.
		GBL.noWarnings = false;
		try {
			var said = TestProgram.messageWhenShown("OK");
			TestProgram.menu("SimNEC", "visit Website");
			assertTrue(said.get().startsWith("Couldn't open 'http"), said.get());
		} finally {
			GBL.noWarnings = true;
		}
	}

	@Test
	void runningMenuStopsRunsOnceAndItsStateComesBackAtTheNextStart() throws Exception {
		TestProgram.newCircuit();
		JMenu running = MainMenu.runningMenu;
		try {
			TestProgram.menu("running", "stop");
			// Once stopped, the menu's title reads stopped and the once item shows; once, abort
			// and the queue-clearing item all leave it stopped.
			assertEquals("stopped", running.getText());
			assertTrue(MainMenu.onceMenuItem.isVisible());
			TestProgram.menu("stopped", "once");
			TestProgram.menu("stopped", "abort");
			TestProgram.menu("stopped", "clear NEC Queue");
			assertEquals("stopped", running.getText());

			allNotesRead();
			Path home = tmp.resolve("home");
			File prefs = locale(home, "preferences");
			prefs.getParentFile().mkdirs();
			// The preferences file is written from the current menus, stop included, and dated 0,
			// so the child's newer write can be detected.
			TestProgram.onEdt(() -> Controller.saveToFile(prefs.getPath(), GBL.thePreferencesMenu.toXMLLike(), true));
			prefs.setLastModified(0);
			startAndAutosave(home);
			String saved = Files.readString(prefs.toPath());
			// The child's own autosave keeps the stopped state it read when it started.
			assertTrue(saved.contains("<runningMenuItem>stop</runningMenuItem>"), saved);
		} finally {
			// run puts the normal state back; the title and the once item are checked after the
			// finally block.
			TestProgram.menu("stopped", "run");
		}
		assertEquals("running", running.getText());
		assertFalse(MainMenu.onceMenuItem.isVisible());
	}

	@Test
	void notesMenuShowsHidesAndRecoversTheNotesWhoseFirstLineTitlesTheMenu() throws Exception {
		TestProgram.newCircuit();
		TestProgram.menu("notes", "show Notes Block");
		assertTrue(GBL.theNotes.isVisible());
		TestProgram.onEdt(() -> { GBL.theNotes.evsaZa.replaceSelection("Dipole for 40m\nfed with coax"); return null; });
		// The wait and settle give the typed text time to reach the circuit before the save string
		// is read.
		Thread.sleep(600);
		TestProgram.settle();
		assertTrue(TestProgram.onEdt(() -> GBL.theController.getSaveString(false, false)).contains("<text>Dipole for 40m\nfed with coax</text>"));
		// The menu is now titled by the note's first line.
		TestProgram.menu("note: Dipole for 40m", "hide Notes Block");
		assertFalse(GBL.theNotes.isVisible());
		TestProgram.menu("note: Dipole for 40m", "recover Notes Block!");
		assertTrue(GBL.theNotes.isVisible());
		// Recovering puts the notes at an offset of (50, 50).
		assertEquals(new Point(50, 50), TestProgram.onEdt(() -> GBL.theNotes.getSatelliteOffset()));
		TestProgram.newCircuit();
		// A new circuit hides the notes and resets the item's text, and the notes menu stays last
		// in the menu bar.
		assertFalse(GBL.theNotes.isVisible());
		assertEquals("show Notes Block", MainMenu.notesBoxMenuItem.getText());
		assertEquals("notes", GBL.theJMenuBar.getMenu(GBL.theJMenuBar.getMenuCount() - 1).getText());
	}

	@Test
	void helpMenuShowsTheNotesAndResetsTheWindowAndChartAndForgetsMarkersAndCaches() throws Exception {
		TestProgram.newCircuit();
		allNotesRead();
		assertTrue(TestProgram.onEdt(() -> GBL.thePreferencesMenu.toXMLLike()).contains("<NECDisplayGlitches/>"));

		Rectangle was = GBL.theFrame.getBounds();
		try {
			TestProgram.menu("help", "reset Screen Size and Loc");
			XY at = PreferencesMenu.getPinnedScreenLocation(), size = PreferencesMenu.getPinnedScreenSize();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			assertEquals(new Point(at.x, at.y), GBL.theFrame.getLocation());
			// The frame goes to the pinned location, its size clipped to the screen. For example,
			// the width is the smaller of the pinned width and the screen width minus x.
			assertEquals(new Dimension(Math.min(size.x, screen.width - at.x), Math.min(size.y, screen.height - at.y)), GBL.theFrame.getSize());
		} finally {
			// The frame's original bounds are put back whatever happens.
			TestProgram.onEdt(() -> { GBL.theFrame.setBounds(was); return null; });
		}
		TestProgram.onEdt(() -> { GBL.theRoundChart.zoom = 3; return null; });
		TestProgram.menu("help", "reset Smith Chart Size");
		assertEquals(1.0, GBL.theRoundChart.zoom);

		// A marker is added straight to the list, so forget markers has one to clear.
		TestProgram.onEdt(() -> Marker.markers.add(new Marker()));
		TestProgram.menu("help", "forget markers");
		assertTrue(Marker.getMarkers().isEmpty());
		// A dummy entry lets the test see the cache emptied by the menu item.
		NECSource.segmentationCache.put("deck", new Object[0]);
		TestProgram.menu("help", "clear NEC2 Cache");
		assertNull(NECSource.segmentationCache.get("deck"));
		// Run only to show that the item completes; nothing is checked after it.
		TestProgram.menu("help", "clear CCS Cache");
	}

	@Test
	void standardsLoadAValuesFileSavedInTheCircuitAndRevertToTheDefaults() throws Exception {
		TestProgram.newCircuit();
		File values = tmp.resolve("resistors.txt").toFile();
		// Text after // is dropped, and both spaces and commas separate values, giving 10, 22, 47,
		// 100 and 220.
		Files.writeString(values.toPath(), "// my stock\n10 22 47 // E3\n100, 220\n");
		var chosen = TestProgram.chooseWhenShown(values.getPath());
		TestProgram.menu("help", "standards", "resistors");
		assertTrue(chosen.get());
		StandardValues std = GBL.theStandards;
		assertEquals(List.of("10", "22", "47", "100", "220"), std.resistors.working);
		assertTrue(TestProgram.onEdt(() -> GBL.theController.getSaveString(false, false)).contains("<resistors>" + values.getPath() + "</resistors>"));
		// The Close item, named with the file's path, brings back the defaults and the plain menu
		// text.
		TestProgram.menu("help", "standards", "Close :" + values.getPath());
		assertEquals(std.resistors.defaults, std.resistors.working);
		assertEquals("resistors", std.resistors.menuItem.getText());
	}

	/** A key press as the key dispatcher that TheWindow registers hands it on. */
	static void key(int code, char ch, int modifiers) throws Exception {
		// The key goes straight to interceptKeyEvent, so it arrives whichever component holds the
		// focus.
		TestProgram.onEdt(() -> GBL.theWindow.interceptKeyEvent(new KeyEventHolder(
				new KeyEvent(GBL.theWindow, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, ch), KeyEvent.KEY_PRESSED)));
		TestProgram.settle();
	}

	/**
	 * Ctrl with a letter, as the keyboard delivers it: the key char is the control character. (The
	 * code's "Alt" shortcuts answer to Ctrl or Meta: KeyEventHolder.isAlt.)
	 */
	static void ctrl(char letter) throws Exception {
		// letter & 0x1f gives the control character; for example, 'r' (0x72) becomes 0x12.
		key(KeyEvent.getExtendedKeyCodeForChar(letter), (char) (letter & 0x1f), InputEvent.CTRL_DOWN_MASK);
	}

	static List<Integer> types() throws Exception {
		return TestProgram.onEdt(() -> {
			List<Integer> t = new ArrayList<>();
			for (ComponentBase cb : GBL.theCircuitMenu.getDisplayOrder())
				t.add(cb.getType());
			return t;
		});
	}

	@Test
	void minimisingTheWindowHidesTheOpenDialogs() throws Exception {
		TestProgram.newCircuit();
		TestProgram.menu("view", "bands menu");
		// The same test for a showing bands window is used before and after the minimise event.
		java.util.function.Predicate<java.awt.Window> isBands = w -> w instanceof bands.BandMenu && w.isShowing();
		assertTrue(TestProgram.onEdt(() -> List.of(java.awt.Window.getWindows()).stream().anyMatch(isBands)));
		TestProgram.onEdt(() -> {
			// WINDOW_ICONIFIED is dispatched straight to the frame rather than coming from a real
			// minimise.
			GBL.theFrame.dispatchEvent(new WindowEvent(GBL.theFrame, WindowEvent.WINDOW_ICONIFIED));
			return null;
		});
		TestProgram.settle();
		assertFalse(TestProgram.onEdt(() -> List.of(java.awt.Window.getWindows()).stream().anyMatch(isBands)));
	}

	@Test
	void mainWindowKeysRotateUndoRedoCopyPasteDropAndDelete() throws Exception {
		TestProgram.newCircuit();
		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		TestProgram.onEdt(() -> {
			GBL.theFrame.toFront();
			GBL.theWindow.requestFocus();
			// The pointer is moved over the capacitor's picture, 20 pixels below its top, so an
			// element lies under it for the keys that follow.
			Point p = javax.swing.SwingUtilities.convertPoint(cap, cap.getWidth() / 2, 20, GBL.theWindow); // on its picture
			GBL.theWindow.dispatchEvent(new MouseEvent(GBL.theWindow, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false));
			return null;
		});
		TestProgram.settle();
		// Waits up to 5 s, in steps of 100 ms, for the frame to have a focus owner.
		for (int i = 0; i < 50 && GBL.theFrame.getFocusOwner() == null; i++)
			Thread.sleep(100);
		assertTrue(GBL.theFrame.getFocusOwner() != null);
		key(KeyEvent.VK_ENTER, '\n', 0); // the undo snapshot
		List<Integer> series = types();
		ctrl('r');
		List<Integer> rotated = types();
		// Ctrl R turns the series capacitor into a shunt one; Ctrl Z goes back to the series types
		// and Ctrl Y forward again.
		assertTrue(rotated.contains(SmithComponent.SHUNT_CAP), rotated.toString());
		ctrl('z');
		assertEquals(series, types());
		ctrl('y');
		assertEquals(rotated, types());
		ctrl('c');
		ctrl('v');
		// Copy and then paste leave a floating element, which Escape drops.
		assertTrue(TheWindow.getFloater() instanceof ComponentBase);
		key(KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE, 0);
		assertNull(TheWindow.getFloater());
		// Ctrl D deletes the capacitor, leaving the load and the generator.
		ctrl('d');
		assertEquals(2, types().size());
	}

	@Test
	void anUnreadablePreferencesFileIsReportedAndTheStartGoesOn() throws Exception {
		TestProgram.start();
		File prefs = tmp.resolve("preferences").toFile();
		Files.writeString(prefs.toPath(), "written half way when the power went\n");
		// initPreferences returns false on the unreadable file instead of throwing, so the start
		// can go on.
		assertFalse(TestProgram.onEdt(() -> PreferencesMenu.initPreferences(prefs.getPath())));
	}

	@Test
	void aSessionFileThatIsNotACircuitLeavesTheCircuitAsItIs() throws Exception {
		File session = new File(SimNECLocale.getLastCircuitFileName());
		try {
			// Both plain text and well-formed XML of another kind are tried as the session file.
			for (String text : new String[] { "not a circuit at all\n", "<?xml version=\"1.0\"?>\n<RECIPE><flour/></RECIPE>\n" }) {
				TestProgram.newCircuit();
				setZo(33);
				Files.writeString(session.toPath(), text);
				// The flag is cleared first, so the restore reads the file without the unclean-run
				// prompt.
				TestProgram.onEdt(() -> FileUtilities.maintainStartingFlag(false));
				restoreSession();
				// Zo and both elements stay as they were.
				assertEquals(33, zo(), 1e-9);
				assertEquals(2, types().size());
			}
		} finally {
			// The bad session file is deleted, so later restores do not read it.
			session.delete();
		}
	}
}
