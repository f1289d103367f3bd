package utilities;

import fileArchive.Element;
import fileArchive.FileArchive;

import java.io.File;

/**
 * Watches one file for its holder, which polls it and acts on the answer:
 * <ul>
 * <li>"Nop": nothing new.</li>
 * <li>"Reload": the file has changed, or has (re)appeared, since it was last seen.</li>
 * <li>"Gone": the file has disappeared, or is missing and the file archive can't restore it.
 * Said once; the polls after it answer "Nop" until the file is back.</li>
 * <li>"recover": the file was missing when watching began, and the archive has restored it to its
 * own path; the next poll answers "Reload".</li>
 * <li>"substitute": as "recover", but the own path could not be written, so the archive has
 * restored it elsewhere; findAlternate tells where.</li>
 * </ul>
 * Only a file missing from the start, as when a circuit refers to a file this machine lacks, is
 * restored from the archive; a file that disappears while watched is "Gone".
 */
public class FileReloadState {

	final String fileName;
	boolean existed;
	long lastModified;
	boolean goneSaid = false;
	boolean recoveryTried = false;
	String alternate = null;

	public FileReloadState(String fileName) {
		this.fileName = fileName;
		File f = new File(fileName);
		existed = f.exists();
		// With existed false, the first poll that finds the file answers Reload, whatever its
		// time.
		lastModified = existed ? f.lastModified() : 0;
	}

	public String getFileName() {
		return fileName;
	}

	public String poll() {
		File f = new File(fileName);
		if (f.exists()) {
			long modified = f.lastModified();
			// Any change of the modification time, earlier as well as later, counts as a change.
			if (existed && modified == lastModified)
				return "Nop";
			// Reappearing resets goneSaid, so a later disappearance is reported again.
			existed = true;
			goneSaid = false;
			lastModified = modified;
			return "Reload";
		}
		if (!existed && !recoveryTried) {
			// only once: contains may wait for the archive's compression
			recoveryTried = true;
			Element archived = FileArchive.contains(fileName);
			if (archived != null) {
				// After recover the file exists while existed is still false, so the next poll
				// answers Reload.
				if (archived.recoverTo(fileName))
					return "recover";
				if (findAlternate(false) != null)
					return "substitute";
			}
		}
		existed = false;
		if (goneSaid)
			return "Nop";
		goneSaid = true;
		return "Gone";
	}

	/**
	 * The path of a copy restored from the archive into the folder "recovered" of the locale
	 * directory, under the file's own name; null when the archive lacks the file or the copy
	 * fails. Every caller passes ask false: no one is asked.
	 */
	public String findAlternate(boolean ask) {
		// A copy is restored at most once; later calls reuse its path.
		if (alternate != null)
			return alternate;
		Element archived = FileArchive.contains(fileName);
		if (archived == null)
			return null;
		String dir = SimNECLocale.getLocalePathTo("recovered");
		if (dir == null)
			return null;
		// the name alone, also from a path written on another system
		String name = fileName.substring(Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/')) + 1);
		String alt = dir + File.separator + name;
		// The recovered folder is made on first use.
		new File(dir).mkdirs();
		if (!archived.recoverTo(alt))
			return null;
		alternate = alt;
		return alt;
	}
}
