/*
 * Wraps a key dispatcher in a weak reference and registers itself with the current
 * KeyboardFocusManager on construction. Events are forwarded while the handler is still reachable;
 * on the first event after the handler is collected, the wrapper unregisters itself and returns
 * false.
 */
package utilities;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;

public class WeakKeyEventDispatcher implements KeyEventDispatcher {
	WeakReference<KeyEventDispatcher> handler=new WeakReference<KeyEventDispatcher>(null);
	String note;
	public boolean dispatchKeyEvent(KeyEvent e) {
		KeyEventDispatcher tmp=handler.get();
		if(tmp!=null)return tmp.dispatchKeyEvent(e);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		return false;
	}
	public WeakKeyEventDispatcher(String note,KeyEventDispatcher h) {
		this.note=note;
		handler=new WeakReference<KeyEventDispatcher>(h);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}
}
