/*
 * Checks what the program takes from resources packed with it: the examples archive unpacked for a
 * new user, the help PDF copied out to a temporary file, and the bundled samples zip saved through
 * a file chooser. Each test first starts the program through TestProgram. The first test points
 * user.home at a temporary directory and afterwards restores both it and the locale.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utilities.FileUtilities;
import utilities.SimNECLocale;

/**
 * What the program loads from the jar: the samples zip and the help documents.
 */
class ResourcesTest {

	@Test
	void firstStartOfANewUserUnpacksTheSamplesIntoExamples(@TempDir Path home) throws Exception {
		TestProgram.start();
		String oldHome = System.getProperty("user.home");
		try {
			System.setProperty("user.home", home.toString());
			// ensureLocale runs after user.home has moved, so the examples and temp paths checked
			// below are resolved under the temporary home.
			assertTrue(SimNECLocale.ensureLocale(SimNEC.newVMajor, SimNEC.newVMinor));
			assertTrue(MainMenu.installExamples());
			File examples = new File(MainMenu.getPathToExamples());
			assertTrue(new File(examples, "nec2c.jalnobex/bin").isDirectory());
			File[] libraries = new File(examples, "libraries").listFiles();
			// Exactly one library directory holding exactly one .ssce element file is expected,
			// and filenameToComponent must be able to turn that file into a component.
			assertEquals(1, libraries.length);
			File[] elements = libraries[0].listFiles((d, n) -> n.endsWith(".ssce"));
			assertEquals(1, elements.length);
			assertNotNull(FileStuff.filenameToComponent(elements[0].getPath()));
			assertTrue(examples.list((d, n) -> n.endsWith(".ssn")).length > 0);
			// the unpacking leaves nothing behind
			assertFalse(new File(SimNECLocale.getLocalePathTo("temp")).exists());
			assertFalse(new File(SimNECLocale.getLocalePathTo("temp.zip")).exists());
		} finally {
			// The property goes back first and ensureLocale runs again, so later tests resolve
			// their locale paths under the real home.
			System.setProperty("user.home", oldHome);
			SimNECLocale.ensureLocale(SimNEC.newVMajor, SimNEC.newVMinor);
		}
	}

	@Test
	void helpDocumentIsAReadablePdfCopiedToATempFile() throws Exception {
		TestProgram.start();
		TestProgram.menuItem("help", "SimNEC Manual");
		File copy = FileUtilities.copyToTemp(MainMenu.getResourceFile("SimNECManual.pdf"));
		assertEquals("SimNECManual.pdf", copy.getName());
		PdfReader reader = new PdfReader(copy.getPath());
		// The manual shipped for the tests is a single page whose text contains its title, read
		// back through the PDF library's reader and text extractor.
		assertEquals(1, reader.getNumberOfPages());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("SimNEC Manual"));
		reader.close();
	}

	@Test
	void fetchSamplesSavesACopyOfTheBundledZip(@TempDir Path tmp) throws Exception {
		TestProgram.start();
		File to = tmp.resolve("mySamples.zip").toFile();
		// The chooser's answer is set up before the menu item is clicked; chosen.get() afterwards
		// confirms the chooser appeared and took this path.
		var chosen = TestProgram.chooseWhenShown(to.getPath());
		TestProgram.menu("help", "fetch SimSmith Samples.zip");
		assertTrue(chosen.get());
		try (InputStream in = MainMenu.getResourceFile("SimSmithSamples.zip").openStream()) {
			// Byte-for-byte equality with the resource read straight from the jar shows that the
			// saved file is an unchanged copy.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(to.toPath()));
		}
	}
}
