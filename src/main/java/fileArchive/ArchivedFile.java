/*
 * A FileReader that FileArchive.open returns, opened from a path string or from a File's path.
 */
package fileArchive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class ArchivedFile extends FileReader {

	public ArchivedFile(String pathname) throws FileNotFoundException {
		super(pathname);
	}

	public ArchivedFile(File f) throws FileNotFoundException {
		super(f.getPath());
	}

}
