package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipSupportTest {

	@Test
	void zipThenUnzipGivesTheFolderBack(@TempDir Path tmp) throws IOException {
		Path dir = tmp.resolve("Designs");
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("a.txt"), "alpha");
		Files.writeString(dir.resolve("sub/b.txt"), "beta");

		assertTrue(ZipSupport.zipCommand(dir.toFile()));
		File zip = tmp.resolve("Designs.zip").toFile();
		assertTrue(zip.isFile());
		deleteTree(dir);

		ZipSupport.unzipCommand(zip);
		assertEquals("alpha", Files.readString(dir.resolve("a.txt")));
		assertEquals("beta", Files.readString(dir.resolve("sub/b.txt")));
	}

	static void deleteTree(Path p) throws IOException {
		try (var walk = Files.walk(p)) {
			walk.sorted((x, y) -> y.compareTo(x)).forEach(q -> q.toFile().delete());
		}
	}
}
