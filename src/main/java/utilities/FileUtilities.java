package utilities;

import fileArchive.ArchivedFile;
import fileArchive.FileArchive;
import jalnobex.FileStuff;
import jalnobex.GBL;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Static helpers for whole-file reads and writes, temp copies and the plain choice dialogs.
 */
public class FileUtilities {

	/**
	 * Reads through FileArchive.open, so a file read with REPORT is registered for the archive.
	 * An empty file gives "". A file that can't be read gives null, with a dialog only for
	 * REPORT.
	 */
	public static String readEntireFileToString(FileStuff.Errors report, File f) {
		try (ArchivedFile in = FileArchive.open(report, f)) {
			if (in == null) {
				// FileArchive refuses empty files; they are readable, just empty.
				if (f.isFile() && f.canRead() && f.length() == 0)
					return "";
				FileStuff.doDialog(report, "Can't read file:" + f.getPath());
				return null;
			}
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				sb.append(buf, 0, n);
			return sb.toString();
		} catch (IOException e) {
			FileStuff.doDialog(report, "Can't read file:" + f.getPath() + "\n" + e.getMessage());
			return null;
		}
	}

	/**
	 * One entry per line, without the line ends; null when the file can't be read.
	 */
	public static ArrayList<String> readEntireFileToStringArrayList(FileStuff.Errors report, File f) {
		String all = readEntireFileToString(report, f);
		if (all == null)
			return null;
		ArrayList<String> rval = new ArrayList<>();
		// readLine splits on \n, \r or \r\n, and a final line end adds no empty entry: "a\nb\n"
		// gives [a, b].
		try (BufferedReader br = new BufferedReader(new StringReader(all))) {
			String line;
			while ((line = br.readLine()) != null)
				rval.add(line);
		} catch (IOException e) {
			// a StringReader does not fail
		}
		return rval;
	}

	/**
	 * Overwrites any file of that name. False when the write failed.
	 */
	public static boolean writeEntireFile(String name, String contents) {
		try {
			FileStuff.writeEntireFile(name, contents);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean writeEntireFile(File f, String contents) {
		return writeEntireFile(f.getPath(), contents);
	}

	/**
	 * The trailer is written right after the contents, with nothing added between them.
	 */
	public static boolean writeEntireFile(String name, String contents, String trailer) {
		return writeEntireFile(name, contents + trailer);
	}

	/**
	 * Each entry becomes one line, ended by a newline.
	 */
	public static boolean writeEntireFile(String name, ArrayList<String> lines) {
		// An empty list writes an empty file; ["a", "b"] gives "a\nb\n".
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append('\n');
		return writeEntireFile(name, sb.toString());
	}

	/**
	 * The file is named exactly baseName+ext, in a fresh temp folder of its own, because its name
	 * shows when it is dragged into the file chooser. Null when it can't be written.
	 */
	public static File writeEntireTempFile(String baseName, String ext, String contents) {
		try {
			File file = newTempFile(baseName + ext);
			if (!writeEntireFile(file, contents))
				return null;
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Both the folder and the file go when the program ends; the folder is registered first,
	 * since deleteOnExit works in reverse order.
	 */
	static File newTempFile(String name) throws IOException {
		File dir = Files.createTempDirectory("SimNEC").toFile();
		dir.deleteOnExit();
		File file = new File(dir, name);
		file.deleteOnExit();
		return file;
	}

	/**
	 * The lazy prefix makes group 2 the last run of digits and group 3 the non-digits after it:
	 * "a1b22c" gives "a1b", "22", "c".
	 */
	static Pattern lastNumber = Pattern.compile("^(.*?)(\\d+)(\\D*)$");

	/**
	 * Bumps the last number of the file name, keeping its width and the extension: "x3.png" gives
	 * "x4.png", "x09.png" gives "x10.png". Digits in the folders are left alone. A name without
	 * digits gets a 1 before its extension: "chart.png" gives "chart1.png".
	 */
	public static String incrementFileName(String name) {
		// Both '/' and the platform separator, so a path written with either splits into folder
		// and name.
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
		String dir = name.substring(0, sep + 1);
		String file = name.substring(sep + 1);
		String ext = "";
		int dot = file.lastIndexOf('.');
		// dot > 0 keeps a leading dot as part of the name: ".x" has no extension and gives ".x1".
		if (dot > 0) {
			ext = file.substring(dot);
			file = file.substring(0, dot);
		}
		Matcher m = lastNumber.matcher(file);
		if (!m.matches())
			return dir + file + "1" + ext;
		String digits = m.group(2);
		// BigInteger, so a digit run too long for a long still counts up; "99" gives "100",
		// growing past its width.
		String bumped = new BigInteger(digits).add(BigInteger.ONE).toString();
		// Leading zeros restore the width: "007" bumps to "8" and pads back to "008".
		while (bumped.length() < digits.length())
			bumped = "0" + bumped;
		return dir + m.group(1) + bumped + m.group(3) + ext;
	}

	/**
	 * The 0-based index of the option picked, or dflt when the dialog is closed without a choice.
	 * A valid dflt is also the option that starts selected.
	 */
	public static int makeChoice(int dflt, String title, String message, String... options) {
		// An out-of-range dflt starts with no option selected, yet is still what closing answers.
		Object initial = (dflt >= 0 && dflt < options.length) ? options[dflt] : null;
		int n = JOptionPane.showOptionDialog(GBL.theFrame, message, title,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,     // do not use a custom Icon
				options,  // the titles of buttons
				initial); // default button title
		// Closing the dialog gives CLOSED_OPTION, which is -1.
		if (n < 0)
			return dflt;
		return n;
	}

	/**
	 * The text of the option picked. Never null: closing the dialog answers the last option (the
	 * "no" of a yes/no question).
	 */
	public static String selectOption(String title, String message, String... options) {
		// Needs at least one option, since closing answers the last index.
		int n = makeChoice(options.length - 1, title, message, options);
		return options[n];
	}

	/**
	 * OK/Cancel; true only for OK.
	 */
	public static boolean confirmDialog(String msg) {
		int n = JOptionPane.showConfirmDialog(GBL.theFrame, msg, "",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// Closing the dialog gives CLOSED_OPTION, so it counts as Cancel.
		return n == JOptionPane.OK_OPTION;
	}

	public static void getOK(String msg) {
		JOptionPane.showMessageDialog(GBL.theFrame, msg, "", JOptionPane.INFORMATION_MESSAGE);
	}

	static final String STARTING_FLAG = "startingFlag";

	/**
	 * The flag file in the locale directory is set at start and cleared after each completed
	 * sweep. With true it is set, and the answer is false when it was already set, that is when
	 * the last run did not get through a sweep after its start. With false it is cleared.
	 * Without a locale directory, or when the flag can't be written, the answer is true.
	 */
	public static Boolean maintainStartingFlag(boolean starting) {
		String path = SimNECLocale.getLocalePathTo(STARTING_FLAG);
		if (path == null)
			return true;
		File flag = new File(path);
		if (!starting) {
			// A missing flag is no error, so the result of delete is not needed.
			flag.delete();
			return true;
		}
		try {
			// false when the flag was already there
			return flag.createNewFile();
		} catch (IOException e) {
			return true; // the flag can't be kept, so nothing is known about the last run
		}
	}

	/**
	 * Copies a bundled resource to a temp file that keeps the resource's name and extension, so
	 * the desktop picks the right application for it. Null on failure.
	 */
	public static File copyToTemp(URL url) {
		if (url == null)
			return null;
		String name = url.getPath();
		// The last segment of the URL path: ".../icons/a%20b.png" gives "a b.png".
		name = name.substring(name.lastIndexOf('/') + 1);
		// "+" is literal in a path, so it is kept from turning into a space.
		name = URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
		try {
			File file = newTempFile(name);
			try (InputStream input = url.openStream()) {
				Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Replaces any existing file at to.
	 */
	public static void copyFileToFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

}
