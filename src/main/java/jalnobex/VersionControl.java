/*
 * Writes a version header entity named XMLVersionControl into saved data and, on load, checks it
 * against this build's major and minor version, with abortP asking whether to stop when the check
 * reports anything but all OK.
 */
package jalnobex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import utilities.XMLLike;

public class VersionControl {
	static final String ALLOK = "All OK";
	static final String WRITTENBYNEWERVERSION = "Written By Newer Version";
	static final String BADLYFORMED = "Badly Formed XML Version";
	static final String HEADER = "XMLVersionControl";
			
	
	/**
	 * Matches name:major.minor followed by any suffix, captured as the build text.
	 */
	static Pattern pattern = Pattern.compile("(.+):(\\d+)\\.(\\d+)(.*)");

	public static String fromXMLLike(XMLLike xmlLike) {
		if ( xmlLike.takeEntityIf(HEADER)) {
			String str = xmlLike.getTextString();
			Matcher m = pattern.matcher(str);
			if (m.matches()) {
				String pkg = m.group(1);
				int major = Integer.valueOf(m.group(2));
				int minor = Integer.valueOf(m.group(3));
				String build = m.group(4);
				boolean bad = false;
				bad = bad || ! pkg.equals("SimNEC");
				// Another package or a higher version is refused: with this build at 3.2, versions
				// 3.5 and 4.0 count as newer, while 3.1 does not.
				bad = bad || major > SimNEC.newVMajor;
				bad = bad || major == SimNEC.newVMajor && minor > SimNEC.newVMinor;
				if (bad) {
					return WRITTENBYNEWERVERSION+"\n"
							+"( "+pkg+":"+major+"."+minor+build+" )";
				}
				return ALLOK;
			}
			return BADLYFORMED;
		}
		// No header gives null, which abortP treats as nothing to warn about.
		return null;
	}
	public static String toXMLLike() {
		String rval = "";
			rval += "SimNEC:"+SimNEC.newVMajor+"."+SimNEC.newVMinor+SimNEC.newVType;
		return XMLLike.encapsulate(HEADER,rval);
	}
	
	
	
	
	public static boolean abortP( String  str) {
		if (str == null) return false;
		if (ALLOK.equals(str))return false;
		Object[] options = { "Abort", "Proceed" };
		int n = JOptionPane.showOptionDialog(null, str, "WARNING !",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,     // don't use a custom Icon
				options,  // the titles of buttons
				options[0]); // default button title
		// Only the Abort button returns true; Proceed or closing the dialog gives false.
		if (n == 0) return true;
		return false;

	}
	public static void main(String[] args) {
		VersionControl.abortP("This is a test");
	}

}
