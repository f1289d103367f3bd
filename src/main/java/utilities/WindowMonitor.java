/*
 * Logs a window's lifecycle and focus changes. When enabled, the monitor registers itself as the
 * window's WindowListener and also adds a separate focus listener. Every callback passes a message
 * with the window's name and the event to S.p.
 */
package utilities;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class WindowMonitor implements WindowListener {

	Window w;
	
	public WindowMonitor(Window window,boolean enable ) {
		// When disabled, no listener is registered and w stays null, so the window never calls
		// back into this instance.
		if(!enable) return;
		w = window;
		w.addWindowListener(this);
		// WindowListener does not carry focus gain and loss, so an adapter is registered as the
		// WindowFocusListener for those two events.
		w.addWindowFocusListener(new WindowAdapter() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
				S.p("window gained focus:" + w.getName());

			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				S.p("window lost focus:" + w.getName());

			}

		});

	}

	@Override
	public void windowOpened(WindowEvent e) {
		S.p("window " + w.getName() + " opened:" + e);

	}

	@Override
	public void windowClosing(WindowEvent e) {
		S.p("window " + w.getName() + " closing:" + e);

	}

	@Override
	public void windowClosed(WindowEvent e) {
		S.p("window " + w.getName() + " Closed:" + e);

	}

	@Override
	public void windowIconified(WindowEvent e) {
		S.p("window " + w.getName() + " Iconified:" + e);

	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		S.p("window " + w.getName() + " Deiconified:" + e);

	}

	@Override
	public void windowActivated(WindowEvent e) {
		S.p("window " + w.getName() + " Activated:" + e);

	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		S.p("window " + w.getName() + " Deactivated:" + e);

	}

}
