/*
 * Holds a labeled source text and a list of Reporter callbacks; report passes each message to
 * every reporter in the order they were added.
 */
package interp;

import jalnobex.FileStuff;

import java.io.File;
import java.util.ArrayList;

import utilities.FileUtilities;

public class InputStream {
	String label;
	String str;
ArrayList<Reporter> reporters = new ArrayList<>();
	int index;
public void addReporter(Reporter r) {
	reporters.add(r);
}
public InputStream(String lbl,String s,Reporter r) {
	label = lbl;
	str = s;
	index = 0;
	// Only this constructor skips a null reporter; the other reporter-taking constructors add r as
	// given.
	if (r != null) reporters.add(r);
}
public InputStream(String s) {
	label = "Literal:" + s;
	str = s;
	index = 0;
} 
public InputStream(String s,Reporter r) {
	label = "Literal:" + s;
	str = s;
	index = 0;
	reporters.add(r);
} 
/**
 * The whole file is read into str at construction, with read errors handled in REPORT mode.
 */
public InputStream(File f,Reporter r) {
	label = "file:" + f.getPath();
	str = FileUtilities.readEntireFileToString(FileStuff.Errors.REPORT,f);
	index = 0;
	reporters.add(r);
}
/**
 * With no reporters, the message is dropped.
 */
public void report(Token t, String m) {
	for (Reporter reporter : reporters) {
		 reporter.report(t,m);
	}
}
public String getSource() {
	return str;
}
@Override
public String toString() {
	String rval = "InputStream Element" + label + ":" + str;
	return rval;
}
public interface Reporter { public void report(Token t, String m); }
}
