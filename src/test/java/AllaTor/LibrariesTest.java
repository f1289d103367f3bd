/*
 * Tests of the libraries menu, driven through TestProgram as a user would drive it. Each test
 * starts from a new circuit with no library elements in the palette, adds libraries through the
 * file chooser and menu, and toggles their checks. Because the palette follows the checked
 * libraries through a watch rather than at once, the asserts poll it with waitForPalette until it
 * reaches the expected state.
 */
package AllaTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.SmithComponent;

import jalnobex.ElementMenu;
import jalnobex.MainMenu;
import jalnobex.SimNEC;
import jalnobex.TestProgram;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utilities.SimNECLocale;

/**
 * The libraries menu: libraries of .ssce elements that join the palette while checked.
 */
class LibrariesTest {

	/**
	 * JUnit gives each test a fresh temp folder, so copied element files and saved circuits never
	 * carry over between tests.
	 */
	@TempDir
	Path tmp;

	@BeforeEach
	void fresh() throws Exception {
		// this version's locale folder, whose Examples hold the default library
		SimNECLocale.ensureLocale(SimNEC.newVMajor, SimNEC.newVMinor);
		TestProgram.newCircuit();
		// Waiting for an empty palette keeps a library left checked by an earlier test out of this
		// test's asserts.
		waitForPalette(List::isEmpty);
	}

	/** A copy of an element file the program wrote (a 318.3 pF series capacitor). */
	static File ssce(Path dir, String name) throws IOException {
		Files.createDirectories(dir);
		// Files.copy without options refuses an existing target, so each name can be copied only
		// once per folder.
		try (InputStream in = LibrariesTest.class.getResourceAsStream("/myFileChooser/cap.ssce")) {
			Path p = dir.resolve(name);
			Files.copy(in, p);
			return p.toFile();
		}
	}

	/** The files of the library elements the palette shows, sorted. */
	static List<String> palette() throws Exception {
		return TestProgram.onEdt(() -> {
			List<String> files = new ArrayList<>();
			for (Component c : ElementMenu.singleton().getComponents())
				if (c instanceof SmithComponent && ((SmithComponent) c).libraryFileName != null)
					files.add(((SmithComponent) c).libraryFileName);
			// Sorting makes the result comparable with List.of regardless of palette order; in the
			// watch test a.ssce sorts before b.ssce.
			Collections.sort(files);
			return files;
		});
	}

	/** The palette once ok holds (its watch ticks each second), or as it is after 10 s. */
	static List<String> waitForPalette(Predicate<List<String>> ok) throws Exception {
		// Polls every 100 ms; returning the last state instead of failing lets the caller's
		// assertEquals show what the palette held.
		long end = System.currentTimeMillis() + 10000;
		List<String> now = palette();
		while (!ok.test(now) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			now = palette();
		}
		return now;
	}

	static void add(File library) throws Exception {
		// The chooser answer is set up before the menu command opens the chooser, and its result
		// is asserted afterwards.
		var chosen = TestProgram.chooseWhenShown(library.getPath());
		TestProgram.menu("libraries", "add");
		assertTrue(chosen.get());
	}

	static void toggle(File library) throws Exception {
		JMenuItem item = TestProgram.menuItem("libraries", library.getPath());
		TestProgram.onEdt(() -> {
			item.doClick(0);
			return null;
		});
	}

	@Test
	void addedElementFileIsCheckedAndJoinsThePalette() throws Exception {
		File cap = ssce(tmp, "cap.ssce");
		add(cap);
		assertTrue(TestProgram.menuItem("libraries", cap.getPath()).isSelected());
		// A single element file added as a library is itself the palette entry.
		assertEquals(List.of(cap.getPath()), waitForPalette(l -> !l.isEmpty()));
		// new circuit empties the menu, and the palette follows
		TestProgram.newCircuit();
		assertEquals(List.of(), waitForPalette(List::isEmpty));
	}

	@Test
	void defaultLibraryIsListedUncheckedAfterLoadingASampleAndCheckingItAddsItsElement() throws Exception {
		File examples = new File(MainMenu.getPathToExamples());
		// Needs at least one .ssn file among the examples, and at least one entry in their
		// libraries folder.
		File sample = examples.listFiles((d, n) -> n.endsWith(".ssn"))[0];
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(sample.getPath())));
		TestProgram.settle();
		File library = new File(examples, "libraries").listFiles()[0];
		assertFalse(TestProgram.menuItem("libraries", library.getPath()).isSelected());
		// Listed but unchecked, the default library adds nothing to the palette.
		assertEquals(List.of(), palette());
		toggle(library);
		List<String> shown = waitForPalette(l -> !l.isEmpty());
		assertEquals(1, shown.size());
		// startsWith, because the palette entry is an element file inside that library.
		assertTrue(shown.get(0).startsWith(library.getPath()), shown.toString());
	}

	@Test
	void forgetDropsUncheckedLibrariesButTheDefaultsStay() throws Exception {
		File folder = tmp.resolve("mine").toFile();
		ssce(folder.toPath(), "cap.ssce");
		add(folder);
		// The added folder starts checked, so this toggle unchecks it and gives forget something
		// to drop.
		toggle(folder);
		assertEquals(List.of(), waitForPalette(List::isEmpty));
		TestProgram.menu("libraries", "forget UNCHECKED items");
		// menuItem throws IllegalArgumentException when no item has that name; this is how absence
		// is asserted.
		assertThrows(IllegalArgumentException.class, () -> TestProgram.menuItem("libraries", folder.getPath()));
		File library = new File(MainMenu.getPathToExamples(), "libraries").listFiles()[0];
		assertFalse(TestProgram.menuItem("libraries", library.getPath()).isSelected());
	}

	@Test
	void watchFollowsTheElementFilesOfACheckedLibrary() throws Exception {
		Path folder = tmp.resolve("watched");
		File first = ssce(folder, "a.ssce");
		add(folder.toFile());
		// A folder library shows one palette entry per .ssce file inside it, and the waits cover
		// the watch noticing an added and a deleted file.
		assertEquals(List.of(first.getPath()), waitForPalette(l -> l.size() == 1));
		File second = ssce(folder, "b.ssce");
		assertEquals(List.of(first.getPath(), second.getPath()), waitForPalette(l -> l.size() == 2));
		assertTrue(first.delete());
		assertEquals(List.of(second.getPath()), waitForPalette(l -> l.size() == 1));
	}

	@Test
	void savedCircuitBringsBackItsLibrariesWithTheirChecksWhileTheyExist() throws Exception {
		File kept = ssce(tmp, "kept.ssce");
		// gone is the folder that holds the copy, not the file.
		File gone = ssce(tmp.resolve("gone"), "cap.ssce").getParentFile();
		add(kept);
		add(gone);
		// kept becomes unchecked while gone stays checked, so the reload tests both the saved
		// check and existence.
		toggle(kept);
		File circuit = tmp.resolve("withLibraries.ssn").toFile();
		var chosen = TestProgram.chooseWhenShown(circuit.getPath());
		TestProgram.menu("file", "save circuit description");
		assertTrue(chosen.get());
		TestProgram.newCircuit();
		// Deleting the folder after saving makes this library missing at load, so it must not come
		// back.
		assertTrue(new File(gone, "cap.ssce").delete() && gone.delete());
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(circuit.getPath())));
		TestProgram.settle();
		assertFalse(TestProgram.menuItem("libraries", kept.getPath()).isSelected());
		assertThrows(IllegalArgumentException.class, () -> TestProgram.menuItem("libraries", gone.getPath()));
	}
}
