/*
 * Builds Swing menus from nested Object arrays. The first element is the menu title, each later
 * String becomes an item wired to the listener, and each nested Object[] becomes a submenu built
 * the same way; other element types are skipped. Example: makeMenu(l, "File", "Open", new
 * Object[]{"Recent", "a"}) gives File with Open and a Recent submenu.
 */
package utilities;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MenuMaintenance {
    public static JMenu makeMenu(ActionListener listener, Object... args) {
        boolean first = true;
        // An empty argument list returns null.
        JMenu rval = null;
        for (Object arg : args) {
            if (first) {
                first = false;
                rval = new JMenu((String) args[0]);
            } else {
                if (arg instanceof String) {
                    JMenuItem item = new JMenuItem((String) arg);
                    item.addActionListener(listener);
                    rval.add(item);
                } else if (arg instanceof Object[]) {
                    JMenu tmp = makeMenu(listener, (Object[]) arg);
                    rval.add(tmp);
                }
            }
        }
        return rval;
    }

    public static JMenuBar makeMenuBar(ActionListener listener, Object... args) {
        JMenuBar menuBar = new JMenuBar();
        for (Object arg : args) {
            // Each argument must be an Object[] menu description; any other type fails the cast.
            JMenu tmp = makeMenu(listener, (Object[]) arg);
            menuBar.add(tmp);
        }
        return menuBar;
    }
}
