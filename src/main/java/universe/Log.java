/*
 * Static logging front that hands every call to one shared Logger, whose level is read from the
 * preferences setting through a supplier; logException needs an instance.
 */
package universe;

import jalnobex.PreferencesMenu;

import utilities.Logger;

public class Log {

    static Logger logger = new Logger("universeLogFile", () -> (int)PreferencesMenu.universeLogLevel.getVal());

    public static void p(int ll,Object...objects) {
        logger.p(ll, objects);
    }
    public static void dangle(int ll, Object...objects) {
        logger.dangle(ll, objects);
    }
    public void logException(Throwable t) {
        logger.logException(t);
    }
}
