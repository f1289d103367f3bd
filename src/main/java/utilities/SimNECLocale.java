/*
 * Builds file paths under a per-version folder, home/.SimNEC/major/minor, for preferences, the
 * last circuit, a crash log and other named files. ensureLocale must run first; until it succeeds,
 * locale is null and the getters return null or fall back to the home folder. E.g.
 * ensureLocale(17, 3) with home /home/u gives /home/u/.SimNEC/17/3.
 */
package utilities;

import java.io.File;

import javax.swing.JOptionPane;

//simnecLocale - establishes a uniform way of knowing where files are stored


public
class SimNECLocale {

	static int major, minor;
	static String userHome;
	static File locale;

	// call once
	public static boolean
	ensureLocale(int maj, int min) {
		major = maj;
		minor = min;
		getUserHome();

		locale = new File(getLocaleDirectoryName());
		// The mkdirs result is not checked; the isDirectory test below covers a failed create or a
		// plain file at that path.
		if (!locale.exists())
			locale.mkdirs();

		if (!locale.isDirectory()) {
			localeError("Can't find or create "+ locale.getPath());
			locale = null;
			return false;
		}
		return true;
	}


	public static String
	getLocaleDirectoryName() {
		getUserHome();
		String rval = userHome
				+File.separator+".SimNEC"
				+File.separator+major
				+File.separator+minor;
		return rval;
	}

	public static String
	inSimNECRoot (String name) {
		if (locale == null)
			return getUserHome() + File.separator + name;
		String rval = userHome
				+File.separator+".SimNEC"
				+File.separator+name;
		return rval;
	}

	public static String
	getLocalePathTo(String name) {
		if (locale == null)
			return null;
		String rval = userHome
				+File.separator+".SimNEC"
				+File.separator+major
				+File.separator+minor
				+File.separator+name;
		return rval;
	}

	static String preferencesFileName = null;

	public static String
	getPreferencesFileName() {
		// Kept after the first non-null result, so a later ensureLocale call does not change it.
		if (preferencesFileName != null)
			return preferencesFileName;
		if (locale == null)
			return null;
		preferencesFileName = locale.getPath()+File.separator+"preferences";
		return preferencesFileName;
	}

	static String lastCircuitFileName = null;

	public static String
	getLastCircuitFileName() {
		if (lastCircuitFileName != null)
			return lastCircuitFileName;
		if (locale == null)
			return null;
		lastCircuitFileName =
				locale.getPath()+File.separator+"lastCircuit.ssn";
		return lastCircuitFileName;
	}

	public static String
	getCrashFileName() {
		if (locale == null)
			return null;
		String rval = locale.getPath()+File.separator+"crash_log";
		return rval;
	}

	public static boolean
	localeError(String message) {
		JOptionPane.showMessageDialog(null, message,
				"", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public static String
	getUserHome() {
		// Rereads user.home on every call and refreshes the shared userHome.
		userHome = System.getProperty("user.home");
		return userHome;
	}

	public static void
	main (String[] args) {
		ensureLocale(17, 3);
		System.out.println(getPreferencesFileName());
		System.out.println(getLastCircuitFileName());
	}

	public static String
	getDefaultLoadStoreName () {
		return getUserHome()+File.separator+"SimNECCircuit.ssn";
	}

	public static String
	defaultHidden(String name) {
		if (locale == null)
			return getUserHome()+File.separator+name;
		String rval = locale.getPath()+File.separator+name;
		return rval;
	}

	public static String
	dontLoadLastCircuit (String startIn) {
		// With locale unset, getLastCircuitFileName is null, so startIn comes back as is.
		if (startIn.equals(getLastCircuitFileName()))
			return getDefaultLoadStoreName();
		return startIn;
	}
}
