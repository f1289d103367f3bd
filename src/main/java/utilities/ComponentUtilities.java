/*
 * Applies a callback to every window the AWT runtime lists, either to each window alone or, depth
 * first, to each window and every component inside it.
 */
package utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

public class ComponentUtilities {


	public interface WindowF {
		public void f(Window w);
	}
	
	public static void allWindows(WindowF f) {
		for (Window w: Window.getWindows())
			f.f(w);
	}
	
	public interface ComponentF {
		public void f(Component c);
	}
	
	/**
	 * Works in pre-order, so a container is passed to the callback before its children.
	 */
	static void allComponentsWorker(Component c,ComponentF f) {
		f.f(c);
		if (c instanceof Container) {
			for (Component scn: ((Container) c).getComponents()) {
				allComponentsWorker(scn, f);
			}
			return;
		}
	}
	
	public static void allComponents(ComponentF f) {
		for (Window w: Window.getWindows())
			allComponentsWorker(w,f);
	}
}
