/*
 * Drives the running program through its file menu and its load entry point to check several
 * things: circuits survive a save and load, a new circuit drops notes, imports and archived files,
 * and preferences, files from newer versions, data files gone since the save and files that are no
 * circuit are handled as the dialogs and the resulting state show. The BeforeEach hook starts
 * every test from a new circuit. Sameness of circuits is judged by comparing the controller's save
 * strings, read on the event thread. TestProgram waiters that answer a dialog or a file chooser
 * are armed before the menu action that shows it, since the action blocks until the dialog is
 * answered.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fileArchive.FileArchive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * New, save and load circuits: every section, preferences, the file archive.
 */
class CircuitFileTest {

	/**
	 * JUnit hands each test its own temporary folder, so saved circuits and written data files
	 * never reach another test.
	 */
	@TempDir
	Path tmp;

	@BeforeEach
	void fresh() throws Exception {
		// Resets to the default circuit so a circuit, import or notes text left by an earlier test
		// cannot change this test's state strings.
		TestProgram.newCircuit();
	}

	static String state() throws Exception {
		// Read on the event thread; two equal strings are what the tests here take to mean two
		// equal circuits.
		return TestProgram.onEdt(() -> GBL.theController.getSaveString(false, false));
	}

	/** A one-port of 50+j25 ohms from 1 to 30 MHz, in the folder data. */
	File dataFile() throws Exception {
		// The Z-format Touchstone lines are normalised to the 50 ohm reference, so 1 and 0.5 give
		// 50 ohms real and 25 ohms imaginary at both frequencies.
		File f = tmp.resolve("data").resolve("ant.s1p").toFile();
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "# MHz Z RI R 50\n1 1 0.5\n30 1 0.5\n");
		return f;
	}

	static void save(File to, String item) throws Exception {
		// The waiter is armed first because the menu action shows the chooser; it completes true
		// once it has entered the path.
		var chosen = TestProgram.chooseWhenShown(to.getPath());
		TestProgram.menu("file", item);
		assertTrue(chosen.get());
	}

	/** The sweep circuit with a trace imported from a data file and notes written. */
	void loadSweepWithAnImportAndNotes() throws Exception {
		FileMenuTest.loadSweepCircuit(tmp);
		File data = dataFile();
		TestProgram.onEdt(() -> {
			// Done on the event thread, as GUI state is changed; the import is what later puts the
			// data file into the file archive.
			ChartImports.ensureImport(data.getPath());
			GBL.theNotes.setText("antenna notes");
			return null;
		});
		// Lets queued event-thread work finish so the state read next includes the import and the
		// notes.
		TestProgram.settle();
	}

	@Test
	void savedCircuitLoadsBackWithItsSectionsAndTheArchive() throws Exception {
		loadSweepWithAnImportAndNotes();
		// The snapshot must hold the notes and the import, or the equality after reloading would
		// not show that those sections survive.
		String before = state();
		assertTrue(before.contains("antenna notes") && before.contains("ant.s1p"), before);

		File saved = tmp.resolve("saved.ssn").toFile();
		save(saved, "save circuit description");
		String text = Files.readString(saved.toPath());
		// The saved text starts with the XML declaration and holds the root element, the
		// version-control entry and an archive entry carrying the compressed data file.
		assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n") && text.contains("<SimNEC1p0>"), text);
		assertTrue(text.contains("<XMLVersionControl>SimNEC:2.1"), text);
		assertTrue(text.contains("<FILEARCHIVE>") && text.contains("ant.s1p</name>") && text.contains("<compressed>"), text);
		// A plain save leaves preferences out; only the "along with Preferences" item writes that
		// section, as the preferences test checks.
		assertFalse(text.contains("<PREFERENCES>"));

		TestProgram.newCircuit();
		// The new circuit must differ from the snapshot, or the final equality would prove nothing
		// about loading.
		assertNotEquals(before, state());
		var chosen = TestProgram.chooseWhenShown(saved.getPath());
		TestProgram.menu("file", "load circuit description");
		assertTrue(chosen.get());
		TestProgram.settle();
		assertEquals(before, state());
	}

	@Test
	void newCircuitLeavesLoadAndGeneratorOnly() throws Exception {
		loadSweepWithAnImportAndNotes();
		// The archive holds the imported file before the reset, so its absence afterwards shows
		// the reset cleared it.
		assertTrue(FileArchive.toXMLLike().contains("ant.s1p"));
		TestProgram.newCircuit();
		// Two elements are the load and the generator, the same pair the default circuit check at
		// the end of the last test expects.
		assertEquals(2, GBL.theCircuitMenu.getDisplayOrder().size());
		assertTrue(ChartImports.imports.isEmpty());
		assertEquals("", GBL.theNotes.getText());
		assertFalse(FileArchive.toXMLLike().contains("ant.s1p"));
	}

	static double reference() throws Exception {
		return TestProgram.onEdt(() -> GBL.thePreferencesMenu.touchstoneReference.getVal());
	}

	static void setReference(double r) throws Exception {
		TestProgram.onEdt(() -> { GBL.thePreferencesMenu.touchstoneReference.setVal(r); return null; });
	}

	@Test
	void savingWithPreferencesIsRefusedWhileADialogIsOpenAndAsksOnLoad() throws Exception {
		File saved = tmp.resolve("withPrefs.ssn").toFile();
		// With the notes block showing, saving with preferences is refused: an OK notice appears
		// and no chooser opens.
		TestProgram.menu("notes", "show Notes Block");
		var notice = TestProgram.clickWhenShown("OK");
		var chosen = TestProgram.chooseWhenShown(saved.getPath());
		TestProgram.menu("file", "save circuit (along with Preferences)");
		assertTrue(notice.get());
		assertFalse(chosen.isDone());
		// The unused chooser waiter is cancelled so it cannot answer the chooser opened by the
		// next save.
		chosen.cancel(true);
		TestProgram.menu("notes", "hide Notes Block");
		assertFalse(saved.exists());

		// Saved with 33 in the file; each load below starts from 44, so "no" keeps 44 and "yes"
		// takes 33 from the file.
		setReference(33);
		save(saved, "save circuit (along with Preferences)");
		assertTrue(Files.readString(saved.toPath()).contains("<PREFERENCES>"));
		try {
			for (String answer : new String[] { "no", "yes" }) {
				setReference(44);
				var asked = TestProgram.clickWhenShown(answer);
				// loaded preferences offer the release notes not yet dismissed
				var notes = TestProgram.clickWhenShown("I know all this");
				TestProgram.onEdt(() -> MainMenu.executeLoadOf(saved.getPath()));
				assertTrue(asked.get());
				// Cancelled in case the release-notes dialog did not show, so this waiter cannot
				// click into a later dialog.
				notes.cancel(true);
				assertEquals(answer.equals("yes") ? 33 : 44, reference(), 1e-9);
			}
		} finally {
			// Done in finally so the reference set here does not stay for the tests that follow.
			setReference(0);
		}
	}

	@Test
	void aFileFromANewerVersionAsksBeforeLoading() throws Exception {
		File newer = FileMenuTest.loadSweepCircuit(tmp);
		// Rewrites the version tag the file carries to a higher one so that loading it triggers
		// the question.
		Files.writeString(newer.toPath(), Files.readString(newer.toPath()).replace("SimNEC:2.1d6", "SimNEC:9.0"));
		TestProgram.newCircuit();
		String before = state();
		// "Abort" makes the load return false and leaves the state as before; "Proceed" returns
		// true and replaces it.
		for (String answer : new String[] { "Abort", "Proceed" }) {
			var asked = TestProgram.clickWhenShown(answer);
			boolean loaded = TestProgram.onEdt(() -> MainMenu.executeLoadOf(newer.getPath()));
			assertTrue(asked.get());
			assertEquals(answer.equals("Proceed"), loaded);
			TestProgram.settle();
			assertEquals(answer.equals("Abort"), before.equals(state()));
		}
	}

	@Test
	void aDataFileGoneSinceTheSaveComesBackFromTheArchive() throws Exception {
		File data = dataFile();
		File circuit = FileMenuTest.loadSweepCircuit(tmp);
		// The edit makes the load take its value from the data file, whose 50+j25 ohms the
		// assertion after loading expects.
		Files.writeString(circuit.toPath(), Files.readString(circuit.toPath())
				.replace("<sweeperLabel>L</sweeperLabel>", "<sweeperLabel>L</sweeperLabel><fromFile><rotationCount>2</rotationCount></fromFile>")
				.replace("<n>file</n><v>&lt;none&gt;</v>", "<n>file</n><v>" + data.getPath() + "</v>"));
		TestProgram.onEdt(() -> MainMenu.executeLoadOf(circuit.getPath()));
		TestProgram.settle();
		Complex z = TestProgram.onEdt(() -> ((components.ComponentLoad) GBL.theCircuitMenu.getLoadComponent()).getValue());
		FileMenuTest.assertZ(50, 25, z);
		File saved = tmp.resolve("archived.ssn").toFile();
		save(saved, "save circuit description");

		// With the data file deleted, loading the saved circuit recreates it from the archive; the
		// poll waits up to 50 times 100 ms.
		data.delete();
		TestProgram.newCircuit();
		TestProgram.onEdt(() -> MainMenu.executeLoadOf(saved.getPath()));
		for (int i = 0; i < 50 && !data.exists(); i++)
			Thread.sleep(100);
		assertTrue(data.exists());
		Thread.sleep(1500); // the poll after "recover" reloads
		TestProgram.settle();
		FileMenuTest.assertZ(50, 25, TestProgram.onEdt(() -> ((components.ComponentLoad) GBL.theCircuitMenu.getLoadComponent()).getValue()));
	}

	@Test
	void aFileThatIsNoCircuitLeavesTheCircuitAsItWasAndAnUnknownElementIsSkipped() throws Exception {
		File sweep = FileMenuTest.loadSweepCircuit(tmp);
		String before = state();
		File text = tmp.resolve("notes.ssn").toFile();
		Files.writeString(text.toPath(), "just some notes\n");
		File empty = tmp.resolve("empty.ssn").toFile();
		Files.writeString(empty.toPath(), "");
		File other = tmp.resolve("other.ssn").toFile();
		Files.writeString(other.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SomethingElse><a>1</a></SomethingElse>");
		// Plain text, an empty file, XML with another root and a path that does not exist each
		// make the load return false and leave the circuit as it was.
		for (File f : new File[] { text, empty, other, tmp.resolve("missing.ssn").toFile() }) {
			assertFalse(TestProgram.onEdt(() -> MainMenu.executeLoadOf(f.getPath())), f.getName());
			TestProgram.settle();
			assertEquals(before, state(), f.getName());
		}

		// an element of a type the program doesn't know is left out, and the others load
		String unknown = "<element><type>NOSUCHTYPE</type><p><n>ohms</n><v>abc</v></p></element>";
		String circuit = Files.readString(sweep.toPath());
		File mixed = tmp.resolve("mixed.ssn").toFile();
		// The unknown element goes in front of the series element; the load still succeeds and the
		// state equals the plain sweep circuit.
		Files.writeString(mixed.toPath(), circuit.replace("<element><type>SERIES_Z", unknown + "<element><type>SERIES_Z"));
		TestProgram.newCircuit();
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(mixed.getPath())));
		TestProgram.settle();
		assertEquals(before, state());
		// with no Load and Generator left, the program says so and goes on with the default circuit
		File alone = tmp.resolve("alone.ssn").toFile();
		// Replaces the whole circuit section with the unknown element alone, so nothing loadable
		// is left.
		Files.writeString(alone.toPath(), circuit.replaceAll("(?s)<CIRCUIT>.*</CIRCUIT>", "<CIRCUIT>" + unknown + "</CIRCUIT>"));
		// Warnings are switched on so the message dialog shows; the finally block switches them
		// off again as the other tests expect.
		GBL.noWarnings = false;
		try {
			var said = TestProgram.messageWhenShown("OK");
			assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(alone.getPath())));
			assertTrue(said.get().startsWith("NEW: THIS ISN'T A CIRCUIT FILE OR IT IS CORRUPTED"), said.get());
		} finally {
			GBL.noWarnings = true;
		}
		TestProgram.settle();
		// After the message the circuit falls back to exactly the load and the generator, in that
		// order.
		assertEquals(java.util.List.of(GBL.theCircuitMenu.getLoadComponent(), GBL.theGenerator),
				TestProgram.onEdt(() -> GBL.theCircuitMenu.getDisplayOrder()));
	}
}
