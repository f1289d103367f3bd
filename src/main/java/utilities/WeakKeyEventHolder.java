/*
 * Forwards key events from a watched component to a handler that is held only through a
 * WeakReference, so watching does not keep that handler alive; once it has been collected, the
 * next event calls remove on the KeyEventHolder instead.
 */
package utilities;

import java.lang.ref.WeakReference;

import javax.swing.JComponent;

public class WeakKeyEventHolder extends JComponent {
	WeakReference<KeyEventHandler> handler=new WeakReference<KeyEventHandler>(null);

	public WeakKeyEventHolder(JComponent whatToWatch, KeyEventHandler h) {
		handler=new WeakReference<KeyEventHandler>(h);
		me = new KeyEventHandler() {
			@Override
			public void keyEventHandler(KeyEventHolder ke) {
				KeyEventHandler keh=handler.get();
				if(keh!=null) {
					keh.keyEventHandler(ke);
				}
				else {
					// the real handler was collected, so stop listening
					S.p("remove weak key listener");
					mykec.remove();
				}
			}
		};
		mykec=new KeyEventHolder(whatToWatch,me);
	}
	/**
	 * This field keeps the forwarding handler reachable for as long as this holder is reachable.
	 */
	KeyEventHandler me;
	KeyEventHolder mykec;
}
