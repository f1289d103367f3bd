/*
 * Walks a component tree depth-first, calling the visitor on each component before its children.
 * The walk stops as soon as a visit returns true.
 */
package utilities;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenu;
import javax.swing.MenuElement;

public class TourGuides {
	public interface Visit{
		public boolean visit(Component v);//return true if you can stop!!!
	}
	public static boolean  visitComponentAndChildren(Component comp,Visit v) {
		if(comp==null)return false;
		boolean done=v.visit(comp);
		if((!done)&&comp instanceof Container) {
		    for (Component c : ((Container) comp).getComponents()) {
		    	done=visitComponentAndChildren(c,v);
				if(done)break;
		    }
		}
		// A JMenu's popup items are not among its container children, so they are reached through
		// getSubElements; the flag returned is that of the last sub-element visited.
		if((!done)&&comp instanceof JMenu) {
			for(MenuElement me:((JMenu) comp).getSubElements()) {
				done=visitComponentAndChildren(me.getComponent(),v);
			}
		}
	    return done;
	}

}
