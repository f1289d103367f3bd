/*
 * Tests the file chooser singleton by calling its methods and clicking its buttons on the EDT. The
 * features covered are listing and sorting a temp folder, filtering, path navigation, the recents
 * panel, creating, renaming, deleting, zipping and unzipping, preview, drag images, dropped-file
 * import, loading while pinned, and its preferences state. show types the filter and then rebuilds
 * the listing; listed and entry read the NavObj entries of the navigation panel by file name.
 * Dialogs are answered by TestProgram futures that are registered before the action that opens
 * them. The sort and view switches and the filter persist in the chooser, so plain resets them
 * after every test.
 */
package myFileChooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.ComponentBase;
import components.SmithComponent;

import jalnobex.GBL;
import jalnobex.MainMenu;
import jalnobex.TestProgram;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utilities.XMLLike;

/**
 * The file chooser behind every load and save, run through its own handlers.
 */
class MyFileChooserTest {

	@TempDir
	Path tmp;

	/**
	 * The shared chooser instance, fetched again before each test after the program is started.
	 */
	MyFileChooser fc;

	@BeforeEach
	void start() throws Exception {
		TestProgram.start();
		fc = MyFileChooser.getMyFileChooser();
	}

	/** The sort and view switches and the filter are the chooser's lasting state: leave them plain. */
	@AfterEach
	void plain() throws Exception {
		TestProgram.onEdt(() -> {
			// Unchecks every navigation switch, sorting and show-all alike, so each test starts
			// from the plain name order.
			for (JCheckBox b : MyFileChooser.getNavButtons())
				b.setSelected(false);
			fc.filterField.setText("*");
			return null;
		});
		// Lets the rebuilds triggered by these changes finish before the next test begins.
		TestProgram.settle();
	}

	/** Shows dir with the filter typed in the ext field. */
	void show(Path dir, String filter) throws Exception {
		// The filter is set in its own task and settled, so a rebuild the field change might start
		// finishes before the explicit rebuild below.
		TestProgram.onEdt(() -> {
			fc.filterField.setText(filter);
			return null;
		});
		TestProgram.settle();
		TestProgram.onEdt(() -> {
			fc.rebuild(dir.toString(), null);
			return null;
		});
	}

	/**
	 * Each child is cast to NavObj, so a panel holding any other kind of component makes this
	 * throw.
	 */
	static List<String> names(JPanel panel) throws Exception {
		return TestProgram.onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (Component c : panel.getComponents())
				names.add(((NavObj) c).file.getName());
			return names;
		});
	}

	List<String> listed() throws Exception {
		return names(fc.navigationPanel);
	}

	/**
	 * Returns the first entry with that exact name; an absent name throws IllegalArgumentException
	 * from inside the EDT task.
	 */
	NavObj entry(String name) throws Exception {
		return TestProgram.onEdt(() -> {
			for (Component c : fc.navigationPanel.getComponents())
				if (((NavObj) c).file.getName().equals(name))
					return (NavObj) c;
			throw new IllegalArgumentException(name + " not listed");
		});
	}

	/**
	 * Selects each box and then settles, so the listing is already re-sorted when the caller reads
	 * it.
	 */
	void check(JCheckBox... boxes) throws Exception {
		TestProgram.onEdt(() -> {
			for (JCheckBox b : boxes)
				b.setSelected(true);
			return null;
		});
		TestProgram.settle();
	}

	/**
	 * Creates missing parent folders and writes the file's own name as content only when the file
	 * is new. The time is given in seconds, so touch(p, 1000) sets 1,000,000 ms.
	 */
	static File touch(Path p, long secs) throws IOException {
		Files.createDirectories(p.getParent());
		if (!Files.exists(p))
			Files.writeString(p, p.getFileName().toString());
		p.toFile().setLastModified(secs * 1000);
		return p.toFile();
	}

	/**
	 * Files.copy is called without REPLACE_EXISTING, so the target must not exist yet.
	 */
	static File ssce(Path p) throws IOException {
		Files.createDirectories(p.getParent());
		try (InputStream in = MyFileChooserTest.class.getResourceAsStream("cap.ssce")) {
			Files.copy(in, p);
		}
		return p.toFile();
	}

	@Test
	void sortPassesRunInTurnSoTheLastCheckedKeyDecidesAndEarlierOnesBreakItsTies() throws Exception {
		touch(tmp.resolve("a.txt"), 1000);
		touch(tmp.resolve("b.txt"), 3000);
		touch(tmp.resolve("c.dat"), 3000);
		Files.createDirectories(tmp.resolve("d"));
		Files.createDirectories(tmp.resolve("e.zip"));
		// 2000_000 ms is 2000 s, on the same scale as the seconds passed to touch.
		tmp.resolve("d").toFile().setLastModified(2000_000);
		tmp.resolve("e.zip").toFile().setLastModified(3000_000);
		show(tmp, "*");
		assertEquals(List.of("a.txt", "b.txt", "c.dat", "d", "e.zip"), listed());
		check(MyFileChooser.navSortExtensionButton);
		// The extension pass puts d (no extension) first, then dat, txt and zip; a.txt and b.txt
		// share an extension and keep their earlier name order.
		assertEquals(List.of("d", "c.dat", "a.txt", "b.txt", "e.zip"), listed());
		check(MyFileChooser.navSortTimeButton);
		// Newest first: c.dat, b.txt and e.zip are all at 3000 s and keep the extension order,
		// then d at 2000 s and a.txt at 1000 s.
		assertEquals(List.of("c.dat", "b.txt", "e.zip", "d", "a.txt"), listed());
		check(MyFileChooser.navSortFolderButton);
		assertEquals(List.of("e.zip", "c.dat", "b.txt", "d", "a.txt"), listed());
		check(MyFileChooser.navAltButton);
		assertEquals(List.of("a.txt", "d", "b.txt", "c.dat", "e.zip"), listed());
	}

	@Test
	void numbersInNamesSortByValueWhateverTheirLeadingZeros() throws Exception {
		for (String n : new String[] { "run10.txt", "run009.txt", "run8.txt" })
			touch(tmp.resolve(n), 1000);
		show(tmp, "*");
		// Digit runs compare by value, so 8 < 009 < 10 even though "009" sorts first as text.
		assertEquals(List.of("run8.txt", "run009.txt", "run10.txt"), listed());
	}

	@Test
	void filterSparesFoldersAndHiddenNamesShowOnlyWhenAsked() throws Exception {
		for (String n : new String[] { ".secret.ssn", "#draft.ssn", "x.ssn", "y.txt" })
			touch(tmp.resolve(n), 1000);
		Files.createDirectories(tmp.resolve("sub"));
		show(tmp, "*.ssn");
		// The *.ssn filter still lists the folder sub, while names starting with '.' or '#' stay
		// hidden until show-all is checked.
		assertEquals(List.of("sub", "x.ssn"), listed());
		check(MyFileChooser.navShowAllButton);
		assertEquals(List.of("#draft.ssn", ".secret.ssn", "sub", "x.ssn"), listed());
	}

	@Test
	void pathButtonGoesUpPointingAtTheFolderLeftAndRootListsTheTopFolders() throws Exception {
		Files.createDirectories(tmp.resolve("a/b"));
		show(tmp.resolve("a/b"), "*");
		// The last path part is the current folder b, so the one before it is a.
		MyFileChooser.PathPart a = MyFileChooser.pathParts.get(MyFileChooser.pathParts.size() - 2);
		assertEquals("a", a.getText());
		TestProgram.onEdt(() -> {
			a.doClick(0);
			return null;
		});
		assertEquals(tmp.resolve("a").toString(), MyFileChooser.getWorkingPath());
		// After going up, the folder just left is the highlighted entry.
		assertEquals("b", TestProgram.onEdt(() -> fc.findHighlighted(fc.navigationPanel).file.getName()));
		TestProgram.onEdt(() -> {
			fc.rootButton.doClick(0);
			return null;
		});
		assertEquals("", MyFileChooser.getWorkingPath());
		// The root listing must include the first element of the temp folder's path.
		assertTrue(listed().contains(tmp.getName(0).toString()), listed().toString());
	}

	@Test
	void recentsStartWithExamplesThenNewestAndForgetDropsOneOrAll() throws Exception {
		File a = tmp.resolve("a").toFile(), b = tmp.resolve("b").toFile();
		a.mkdir();
		b.mkdir();
		String examples = new File(MainMenu.getPathToExamples()).getName();
		TestProgram.onEdt(() -> {
			// a is added twice and a path that doesn't exist is added once, yet only the examples
			// folder, a and b appear, each once.
			fc.clearFavorites();
			fc.updateFavorites(a);
			fc.updateFavorites(b);
			fc.updateFavorites(a);
			fc.updateFavorites(tmp.resolve("gone").toString());
			return null;
		});
		assertEquals(List.of(examples, "a", "b"), names(fc.favPanel));
		// Index 2 is b, as the assertion just above shows.
		NavObj recentB = (NavObj) fc.favPanel.getComponent(2);
		TestProgram.onEdt(() -> {
			fc.executeForget(recentB, false);
			return null;
		});
		assertEquals(List.of(examples, "a"), names(fc.favPanel));
		TestProgram.onEdt(() -> {
			fc.executeForget(recentB, true);
			return null;
		});
		assertEquals(List.of(examples), names(fc.favPanel));
	}

	@Test
	void newFolderRenameKeepingTheExtensionAndDeleteWithItsContents() throws Exception {
		touch(tmp.resolve("a.txt"), 1000);
		touch(tmp.resolve("old/inside.txt"), 1000);
		show(tmp, "*");
		// The answer is registered before createNewFolder, so it is waiting when the name prompt
		// opens; get() blocks until the prompt is answered.
		var named = TestProgram.typeWhenShown("made");
		TestProgram.onEdt(() -> {
			fc.createNewFolder();
			return null;
		});
		assertTrue(named.get() && tmp.resolve("made").toFile().isDirectory());
		NavObj a = entry("a.txt");
		// Typing only "b" gives b.txt, because the rename keeps the extension.
		var renamed = TestProgram.typeWhenShown("b");
		TestProgram.onEdt(() -> {
			fc.executeRename(a);
			return null;
		});
		assertTrue(renamed.get());
		assertEquals(Set.of("b.txt", "made", "old"), Set.copyOf(List.of(tmp.toFile().list())));
		// a link inside to another folder is removed; that folder's contents stay
		File kept = touch(tmp.resolve("kept/keep.txt"), 1000);
		Files.createSymbolicLink(tmp.resolve("old/link"), tmp.resolve("kept"));
		NavObj old = entry("old");
		// Answers the delete confirmation; without it, executeDelete would wait on the dialog.
		var yes = TestProgram.clickWhenShown("Yes");
		TestProgram.onEdt(() -> {
			fc.executeDelete(old);
			return null;
		});
		assertTrue(yes.get());
		assertFalse(tmp.resolve("old").toFile().exists());
		assertTrue(kept.exists(), "the linked folder was emptied");
	}

	@Test
	void zipThenUnzipGivesTheFolderBackAndOnlyFoldersZip() throws Exception {
		Files.createDirectories(tmp.resolve("proj/sub"));
		Files.writeString(tmp.resolve("proj/x.txt"), "ex");
		Files.writeString(tmp.resolve("proj/sub/y.txt"), "why");
		show(tmp, "*");
		NavObj proj = entry("proj");
		TestProgram.onEdt(() -> {
			fc.executeZip(proj);
			return null;
		});
		assertEquals(List.of("proj", "proj.zip"), listed());
		// recursiveDelete returns null on success, as this assertion relies on.
		assertTrue(MyFileChooser.recursiveDelete(tmp.resolve("proj").toFile()) == null);
		// The listing is rebuilt, because the folder was removed outside the chooser.
		show(tmp, "*");
		NavObj zip = entry("proj.zip");
		TestProgram.onEdt(() -> {
			fc.executeUnzip(zip);
			return null;
		});
		assertEquals("ex", Files.readString(tmp.resolve("proj/x.txt")));
		assertEquals("why", Files.readString(tmp.resolve("proj/sub/y.txt")));
		NavObj file = entry("proj.zip");
		// Zipping a plain file shows a warning instead, and no proj.zip.zip may appear.
		var warned = TestProgram.clickWhenShown("OK");
		TestProgram.onEdt(() -> {
			fc.executeZip(file);
			return null;
		});
		assertTrue(warned.get());
		assertFalse(tmp.resolve("proj.zip.zip").toFile().exists());
	}

	@Test
	void highlightedPdfMakesAButtonOpenItInsteadOfRunningItsCommand() throws Exception {
		touch(tmp.resolve("manual.pdf"), 1000);
		show(tmp, "*");
		NavObj pdf = entry("manual.pdf");
		var prompt = TestProgram.clickWhenShown("Cancel");
		TestProgram.onEdt(() -> {
			// The save buttons are put up so that the "new folder" button exists to be clicked
			// while the PDF is highlighted.
			fc.rebuildButtonsPanel(MyFileChooser.saveButtons);
			fc.highlight(pdf);
			button("new folder").doClick(0);
			return null;
		});
		// new folder would have asked for a name
		assertFalse(prompt.isDone());
		// No prompt came, so the unused future is completed to end the wait.
		prompt.complete(false);
	}

	/**
	 * Looks up the button by its exact text in the current buttons panel and throws if none
	 * matches; callers run it inside an EDT task.
	 */
	JButton button(String label) {
		for (Component c : fc.newButtonsPanel.getComponents())
			if (c instanceof JButton && label.equals(((JButton) c).getText()))
				return (JButton) c;
		throw new IllegalArgumentException(label);
	}

	@Test
	void previewShowsTheHighlightedElementFileAndFollowsItsChanges() throws Exception {
		File cap = ssce(tmp.resolve("cap.ssce"));
		touch(tmp.resolve("note.txt"), 1000);
		show(tmp, "*");
		NavObj capEntry = entry("cap.ssce"), note = entry("note.txt");
		ComponentBase shown = TestProgram.onEdt(() -> {
			fc.highlight(capEntry);
			return fc.previewWrapper.getCB();
		});
		assertTrue(SwingUtilities.isDescendingFrom(fc.previewWrapper, fc));
		assertEquals(SmithComponent.SERIES_CAP, shown.getSmithComponent().getType());
		// The element in the resource is a series capacitor whose characteristics show 318.
		assertTrue(shown.getCharacteristics().contains("318"), shown.getCharacteristics());
		Files.writeString(cap.toPath(), Files.readString(cap.toPath()).replace("318.3p", "100p"));
		// The modification time is moved 5 s later before watchPreview, along with the new
		// content.
		cap.setLastModified(cap.lastModified() + 5000);
		ComponentBase changed = TestProgram.onEdt(() -> {
			fc.watchPreview();
			return fc.previewWrapper.getCB();
		});
		assertTrue(changed.getCharacteristics().contains("100p"), changed.getCharacteristics());
		// A non-element file leaves the preview with no component.
		assertNull(TestProgram.onEdt(() -> {
			fc.highlight(note);
			return fc.previewWrapper.getCB();
		}));
	}

	@Test
	void droppedFileIsCopiedInUnderTheConfirmedNameAndKeepingAnExistingNameReplacesIt() throws Exception {
		File dropped = ssce(tmp.resolve("from/cap.ssce"));
		Path into = tmp.resolve("into");
		Files.createDirectories(into);
		Files.writeString(into.resolve("lib.ssce"), "old");
		show(into, "*");
		// The first answer names the copy; the second keeps that name when told it exists, which
		// replaces the old lib.ssce.
		var saving = TestProgram.typeWhenShown("lib.ssce");
		var exists = TestProgram.typeWhenShown("lib.ssce");
		TestProgram.onEdt(() -> {
			fc.importDroppedFile(dropped.getPath());
			return null;
		});
		assertTrue(saving.get() && exists.get());
		assertEquals(Files.readString(dropped.toPath()), Files.readString(into.resolve("lib.ssce")));
		// The imported file ends up highlighted in the listing.
		assertEquals("lib.ssce", TestProgram.onEdt(() -> fc.findHighlighted(fc.navigationPanel).file.getName()));
	}

	@Test
	void aFileOfTheWorkingFolderDroppedOnItselfUnderItsOwnNameIsKept() throws Exception {
		File lib = touch(tmp.resolve("lib.ssce"), 1000);
		show(tmp, "*");
		var saving = TestProgram.typeWhenShown("lib.ssce");
		var exists = TestProgram.typeWhenShown("lib.ssce");
		// answers the copy's failure warning, if one comes, so the drop ends; it starts once both
		// prompts are answered, so it can't take either of them
		var warned = saving.thenCombine(exists, (a, b) -> TestProgram.clickWhenShown("OK"));
		TestProgram.onEdt(() -> {
			fc.importDroppedFile(lib.getPath());
			return null;
		});
		assertTrue(saving.get() && exists.get());
		// Completes the inner warning future in case no warning came, so nothing is left waiting.
		warned.get().complete(false);
		assertTrue(lib.exists(), "the dropped file is lost");
		// The content is still what touch wrote, so the drop did not empty or overwrite the file.
		assertEquals("lib.ssce", Files.readString(lib.toPath()));
	}

	@Test
	void dragImageOfAnElementFileIsTheElementItself() throws Exception {
		ssce(tmp.resolve("cap.ssce"));
		show(tmp, "*");
		NavObj cap = entry("cap.ssce");
		BufferedImage image = TestProgram.onEdt(() -> MyFileChooser.makeNavDragImage(cap));
		// An element file's drag image is 50 x 150 pixels.
		assertEquals(50, image.getWidth());
		assertEquals(150, image.getHeight());
	}

	@Test
	void loadCircuitWhilePinnedLoadsTheHighlightedCircuitAndTheChooserStays() throws Exception {
		TestProgram.newCircuit();
		TestProgram.insertElement(SmithComponent.SERIES_CAP);
		File circuit = tmp.resolve("withCap.ssn").toFile();
		// Answers the save dialog opened by the menu with the circuit's path.
		var chosen = TestProgram.chooseWhenShown(circuit.getPath());
		TestProgram.menu("file", "save circuit description");
		assertTrue(chosen.get());
		TestProgram.newCircuit();
		try {
			TestProgram.onEdt(() -> {
				MyFileChooser.setPinned(true);
				// The pinned buttons panel offers loadCircuit, and the rebuild names the saved
				// circuit so that it is the highlighted entry.
				fc.rebuildButtonsPanel(MyFileChooser.buttonsWhilePinned);
				fc.rebuild(tmp.toString(), circuit.getName());
				button("loadCircuit").doClick(0);
				return null;
			});
			TestProgram.settle();
			// Three entries in the display order show that the saved circuit was loaded over the
			// new one.
			assertEquals(3, TestProgram.onEdt(() -> GBL.theCircuitMenu.getDisplayOrder().size()));
			assertTrue(TestProgram.onEdt(() -> fc.isVisible()));
		} finally {
			// The chooser is unpinned and removed even if the assertions fail, so later tests
			// don't find it open.
			TestProgram.onEdt(() -> {
				MyFileChooser.setPinned(false);
				MyFileChooser.vanish("test");
				return null;
			});
			TestProgram.settle();
		}
	}

	@Test
	void stateWrittenToThePreferencesComesBack() throws Exception {
		File dir = tmp.resolve("work").toFile();
		dir.mkdir();
		show(dir.toPath(), "*");
		// Time sorting and show-all are checked together, and the two y's in the restored "ynnyn"
		// string must come from them.
		check(MyFileChooser.navSortTimeButton, MyFileChooser.navShowAllButton);
		TestProgram.onEdt(() -> {
			fc.updateFavorites(dir);
			return null;
		});
		String saved = TestProgram.onEdt(() -> MyFileChooser.toXMLLike());
		// plain() is called directly here to clear the switches and filter before restoring.
		plain();
		TestProgram.onEdt(() -> {
			fc.clearFavorites();
			// Favorites and the working folder are moved away first, so that the restored values
			// can only come from the saved text.
			fc.rebuild(tmp.toString(), null);
			fc.rebuildFavorites();
			return null;
		});
		TestProgram.onEdt(() -> {
			XMLLike xml = new XMLLike(saved);
			// Opens the FILECHOOSER tag that toXMLLike wrote before fromXMLLike reads the rest.
			xml.takeTagIf("FILECHOOSER");
			MyFileChooser.fromXMLLike(xml);
			return null;
		});
		TestProgram.settle();
		assertEquals("ynnyn", MyFileChooser.navButtonString());
		assertEquals(dir.getPath(), MyFileChooser.getWorkingPath());
		assertTrue(names(fc.favPanel).contains("work"));
	}
}
