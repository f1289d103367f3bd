package utilities;

import jalnobex.Feature;
import jalnobex.PreferencesMenu;

import java.io.PrintStream;

/** L for log. Sort of like System.out.println(). logging is enabled by the preferences menu */
public class L {
	/**
	 * The supplier gives 0 while the logging preference is off and 10000 while it is on.
	 */
	static Logger logger = new Logger("log", () -> { return !PreferencesMenu.enableLogging.has() ? 0 : 10000;});
	static PrintStream outStream = null;

	public static void dangle(Object ...args){
		logger.dangle(0,args);
	}
	public static void p(Object ...args){
		logger.p(0,args);
	}
	public static void p(Feature feature, Object ...args){
		if (!feature.has()) return;
		// args goes on as the array itself, not wrapped as one element.
		p(args);
	}
}
