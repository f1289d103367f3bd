package nec2;

import jalnobex.PreferencesMenu;

import utilities.Logger;

// wrapper class so I don't need to copy this into every class.
class Log {
	/**
	 * The level comes from a supplier and is 0 whenever the nec2Log preference is off.
	 */
	static Logger logger = new Logger("necLogFile",()-> { 
		if (!PreferencesMenu.nec2Log.has()) { return 0; }
		return NEC2PortalDialog.getNECLogLevel(); 
	});
	public static void p(int level,Object... args) {
		logger.p(level,args);
	}
	public static void dangle(int level,Object... args) {
		logger.dangle(level, args);
	}
	public void logException(Throwable aThrowable) {
		logger.logException(aThrowable);
	}
}
