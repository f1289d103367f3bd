package utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder to a .zip beside it and unzips a .zip into a folder beside it. The two are
 * inverses: the entries of a zipped folder are named relative to that folder.
 */
public class ZipSupport {

	/**
	 * X.zip is extracted into the folder X beside it; existing files there are replaced.
	 */
	public static void unzipCommand(File zip) throws IOException {
		String name = zip.getName();
		// The suffix is matched in any case: "Data.ZIP" extracts into "Data".
		if (name.toLowerCase().endsWith(".zip"))
			name = name.substring(0, name.length() - 4);
		Path root = new File(zip.getAbsoluteFile().getParentFile(), name).toPath().normalize();
		Files.createDirectories(root);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				Path target = root.resolve(entry.getName()).normalize();
				// A name such as "../x" or an absolute path would land outside root after
				// normalizing; the unzip stops there, leaving the earlier entries written.
				if (!target.startsWith(root))
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parents are made too, since an archive need not list its folders as entries.
					Files.createDirectories(target.getParent());
					// Copies only the current entry: the stream ends at that entry's end.
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Writes dir.zip beside dir, holding everything under dir. False when dir is not a folder.
	 */
	public static boolean zipCommand(File dir) throws IOException {
		if (!dir.isDirectory())
			return false;
		Path root = dir.getAbsoluteFile().toPath().normalize();
		// An existing dir.zip is overwritten.
		File zip = new File(root.toFile().getParentFile(), root.toFile().getName() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				Stream<Path> walk = Files.walk(root)) {
			// Sorted, so each folder's entry comes before the entries inside it.
			for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
				if (p.equals(root))
					continue;
				// Entry names use '/' whatever the platform separator; a folder's name ends in
				// '/'.
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(p)) {
					out.putNextEntry(new ZipEntry(name + "/"));
				} else {
					out.putNextEntry(new ZipEntry(name));
					Files.copy(p, out);
				}
				out.closeEntry();
			}
		}
		return true;
	}
}
