/*
 * Keeps a shared list of Element entries, looked up by bare file name, so that files read through
 * open are kept in compressed form and can be saved to and restored from XML-like text. open
 * checks that the file is readable, registers the path unless reporting is SILENT, and returns a
 * reader. Registration happens only when the archive preference is on.
 */
package fileArchive;

import jalnobex.FileStuff;
import jalnobex.PreferencesMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

import utilities.S;
import utilities.XMLLike;

public class FileArchive {
	static ArrayList<Element> theFiles = new ArrayList<>();

	public static final String XMLTAG ="FILEARCHIVE";

	/**
	 * Returns the text after the last backslash, or after the last slash if there is no backslash.
	 * For example, "C:\data\a.txt" gives "a.txt" and "dir/" gives "".
	 */
	static String nameInDir(String s) {
		int lastSep = s.lastIndexOf("\\");
		if (lastSep<0) lastSep = s.lastIndexOf("/");
		if (lastSep<0) return s;
		if (lastSep==s.length()) return "";
		return s.substring(lastSep+1);
	}
	
	public synchronized static void fromXMLLike(XMLLike xmlLike) {
		while (xmlLike.continueUntilEnd(XMLTAG)) {
			if (xmlLike.takeTagIf("element")) {
				theFiles.add(new Element(xmlLike));
			} else xmlLike.discardEntity();
		}
	}

	public synchronized static String toXMLLike() {
		String rval="";
		for (Element e : theFiles) {
			rval+=e.toXMLLike();
		}
		rval = XMLLike.encapsulate(XMLTAG,rval);
		return rval;
	}

	/**
	 * A file passes only if it exists, is readable, is a regular file and is not empty; a failure
	 * to read its attributes also fails it.
	 */
	static boolean okToReadFileNamed(String n) {
        boolean rval = true;
		File file = new File(n);
        Path path = file.toPath();
		try {
			BasicFileAttributes attr = 
					Files.readAttributes(path, BasicFileAttributes.class);
			if (!attr.isRegularFile()) rval = false;
			if (attr.size()==0) rval=false;
		} catch (IOException e) {
			rval=false;
		}
		if (!file.exists()) return false;
		if (!file.canRead()) rval =false;
		return rval;
	}

	/**
	 * Matches by bare file name only, so "x/a.txt" and "y/a.txt" share one entry, and the first
	 * match wins.
	 */
	static synchronized Element find(String name) {
		String n1 = nameInDir(name);
		for (Element e : theFiles) 
			if (n1.equals(nameInDir(e.name))) {
			return e;
		}
		return null;
	}
	
	/**
	 * contains may drop an entry whose compression has not finished, and a fresh Element then
	 * restarts compression. Either way the entry is marked used, so it will be saved.
	 */
	static void registerFile(String name) {
		if (!PreferencesMenu.enableFileArchive.has()) return;
		if (!okToReadFileNamed(name)) return;
		Element found = contains(name);
		if (found==null) { 
			found = new Element(name);
			theFiles.add(found);
		}
		found.used = true;
	}

	static S myS = new S();
	public static ArchivedFile open(FileStuff.Errors report, File f) throws FileNotFoundException {
		return open(report, f.getPath());
	}
	public static ArchivedFile open(FileStuff.Errors report, String name) throws FileNotFoundException {
		if (okToReadFileNamed(name)) {
			if (report!=FileStuff.Errors.SILENT) FileArchive.registerFile(name);
			return new ArchivedFile(name);
		}
		return null;
	}

	/**
	 * Returns an entry only if its compression finished and is non-empty; any other entry found
	 * is dropped from the list.
	 */
	public synchronized static Element contains(String path) {
		Element found= find(path);
		if (found!=null) {
			boolean ok = found.waitFor();
			if (ok && found.compression!=null && 
					!found.compression.equals("")
					) {
				return found;
			}
			else synchronized(found.pending) {
				theFiles.remove(found);
			}
		}
		return null;
	}
	public static void poke(String n) {
		Element found= find(n);
		if (found!=null) {
			found.used = true;
		}
	}

	public synchronized static void clear() {
		theFiles.clear();
	}

}
