package utilities;

import jalnobex.SimNEC;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

/**
 * On macOS a file opened from the Finder reaches the program as an open-file request, not as an
 * argument. Built once, early in main, so a request that comes with the launch is seen: the first
 * file's path goes to SimNEC.appleOpenFile, which main then takes as the file to open.
 */
public class AppleOpenFileClass {

	/**
	 * Built once, so only one handler is set; a later instance would replace it.
	 */
	public AppleOpenFileClass() {
		// Without desktop support there are no such requests to catch.
		if (!Desktop.isDesktopSupported())
			return;
		Desktop desktop = Desktop.getDesktop();
		if (!desktop.isSupported(Desktop.Action.APP_OPEN_FILE))
			return;
		// Only the first file of a request is kept, and a later request overwrites it; a null or
		// empty list leaves appleOpenFile as it was.
		desktop.setOpenFileHandler(e -> {
			List<File> files = e.getFiles();
			if (files != null && !files.isEmpty())
				SimNEC.appleOpenFile = files.get(0).getPath();
		});
	}
}
