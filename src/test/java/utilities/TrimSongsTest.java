/*
 * Checks that TrimSongs, given a "01 Song.m4a" and a "Song.m4a" in the same folder, deletes only
 * the numbered copy.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrimSongsTest {

	@Test
	void ofTwoCopiesTheNumberedNameGoesAndTheCleanNameStays(@TempDir Path tmp) throws IOException {
		File numbered = Files.createFile(tmp.resolve("01 Song.m4a")).toFile();
		File clean = Files.createFile(tmp.resolve("Song.m4a")).toFile();
		// tunes is static, so it is cleared first; otherwise files read by an earlier run would
		// also be pruned.
		TrimSongs.tunes.clear();
		TrimSongs.readContents(tmp.toFile());
		TrimSongs.prune();
		assertFalse(numbered.exists());
		assertTrue(clean.exists());
	}
}
