/*
 * Tests how FileReloadState.poll reacts to a watched file that changes, disappears, comes back or
 * can only be restored from FileArchive. The helper archiveAndDelete stores a file's compressed
 * contents under its path and then removes it, so later polls must fall back on the archive.
 * FileArchive is static and shared, so it is emptied after each test.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fileArchive.FileArchive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileReloadStateTest {

	@TempDir
	Path tmp;

	@AfterEach
	void emptyTheArchive() {
		// The archive is static, so without this an entry stored by one test would still be found
		// by a later test.
		FileArchive.clear();
	}

	/** Puts the file into the archive as a restored circuit would, then deletes it. */
	static void archiveAndDelete(File f) throws IOException {
		// The path is escaped because names such as take&#1.s1p would otherwise break the XML-like
		// markup.
		String element = XMLLike.encapsulate("element",
				XMLLike.encapsEscaped("name", f.getPath())
				+ XMLLike.encapsEscaped("compressed", ZipStrings.compress(f)));
		XMLLike xml = new XMLLike(XMLLike.encapsulate(FileArchive.XMLTAG, element));
		// The outer archive tag is taken off before fromXMLLike reads the element inside it.
		xml.takeTagIf(FileArchive.XMLTAG);
		FileArchive.fromXMLLike(xml);
		f.delete();
	}

	@Test
	void answersChangesAndDisappearance() throws IOException {
		File f = tmp.resolve("z1.s1p").toFile();
		Files.writeString(f.toPath(), "1");
		FileReloadState state = new FileReloadState(f.getPath());
		assertEquals("Nop", state.poll());
		// Moving the timestamp forward five seconds counts as a change without touching the
		// contents.
		f.setLastModified(f.lastModified() + 5000);
		assertEquals("Reload", state.poll());
		assertEquals("Nop", state.poll());
		f.delete();
		assertEquals("Gone", state.poll());
		assertEquals("Nop", state.poll()); // said once
		Files.writeString(f.toPath(), "2");
		assertEquals("Reload", state.poll());
	}

	@Test
	void whenItsFolderIsGoneTheArchiveCopyIsSubstituted() throws IOException {
		String oldHome = System.getProperty("user.home");
		try {
			// user.home points into the temporary folder while locale setup runs, and the finally
			// block puts it back.
			System.setProperty("user.home", tmp.resolve("home").toString());
			SimNECLocale.ensureLocale(0, 0);
			Path dir = Files.createDirectories(tmp.resolve("elsewhere"));
			File f = dir.resolve("z3.s1p").toFile();
			Files.writeString(f.toPath(), "7");
			archiveAndDelete(f);
			// With the folder itself gone, poll answers "substitute" rather than "recover", and
			// findAlternate gives another path holding the archived text.
			Files.delete(dir);
			FileReloadState state = new FileReloadState(f.getPath());
			assertEquals("substitute", state.poll());
			assertEquals("7", Files.readString(Path.of(state.findAlternate(false))));
		} finally {
			System.setProperty("user.home", oldHome);
			SimNECLocale.ensureLocale(jalnobex.SimNEC.newVMajor, jalnobex.SimNEC.newVMinor);
		}
	}

	@Test
	void aDeletedFileIsRecoveredFromTheArchiveUnderItsOwnName() throws IOException {
		File f = tmp.resolve("take&#1.s1p").toFile();
		Files.writeString(f.toPath(), "5");
		archiveAndDelete(f);
		FileReloadState state = new FileReloadState(f.getPath());
		assertEquals("recover", state.poll());
		assertEquals("5", Files.readString(f.toPath()));
	}

	@Test
	void aRecoveredFileKeepsItsBytesAbove127() throws IOException {
		// a header with a UTF-8 e-acute, then the Latin-1 bytes for micro and y-umlaut
		byte[] bytes = { '!', ' ', 'Z', (byte) 0xC3, (byte) 0xA9, ' ', (byte) 0xB5, (byte) 0xFF, '\n', '5', '\n' };
		File f = tmp.resolve("z4.s1p").toFile();
		Files.write(f.toPath(), bytes);
		archiveAndDelete(f);
		FileReloadState state = new FileReloadState(f.getPath());
		assertEquals("recover", state.poll());
		// The bytes are compared, not text, so any change to the bytes above 127 makes the test
		// fail.
		assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
	}

	@Test
	void compressedTextComesBackAsItWasEvenWhenEmpty() throws IOException {
		String text = "Zin = 50 \u03a9, \u00b15 %";
		assertEquals(text, ZipStrings.decompress(ZipStrings.compress(text)));
		// The empty string must survive compress and decompress unchanged.
		assertEquals("", ZipStrings.decompress(ZipStrings.compress("")));
	}

	@Test
	void aMissingFileTheArchiveLacksIsGone() {
		// The archive is empty here, so poll has nothing to restore from and answers "Gone".
		FileReloadState state = new FileReloadState(tmp.resolve("never.s1p").toString());
		assertEquals("Gone", state.poll());
	}
}
