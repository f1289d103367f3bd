package utilities;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * Holds one key event and its kind. Registered on a component, it hands each event to a handler as
 * a new holder.
 */
public class KeyEventHolder implements KeyListener {
	public final int VK_LEFT = KeyEvent.VK_LEFT;
	public final int VK_UP = KeyEvent.VK_UP;
	public final int VK_RIGHT = KeyEvent.VK_RIGHT;
	public final int VK_DOWN = KeyEvent.VK_DOWN;
	/**
	 * Shared by all instances and bumped only by initIt, so toString shows the total count, not
	 * this holder's number.
	 */
	public static int counter = 0;
	public KeyEvent event;
	public int type; // KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED)
	
	public KeyEventHolder(KeyEvent e, int t) {
		initIt(e,t);
	}
	public void initIt(KeyEvent e, int t) {
		counter++;
		event = e;
		type = t;
	}
	/** use this form if no one is live time registered to accept the changes */
	public KeyEventHolder() {
		// With no event every predicate answers false and getKeyChar gives 0.
		initIt(null,0);
	}
	KeyEventHandler handler = null;	
	JComponent hostingComponent;

	/**
	 * use this form if you intend this to be registered and the events handles immediately. don't forget to call remove().
	 * @param whatToWatch
	 * @param h
	 */
	public KeyEventHolder(JComponent whatToWatch, KeyEventHandler h) {
		hostingComponent = whatToWatch;
		// Stays registered until remove() is called; this holder's own event stays null.
		whatToWatch.addKeyListener(this);
		handler = h;
	}
	public void remove() {
		if (hostingComponent != null) hostingComponent.removeKeyListener(this);
	}
	public void deliver(KeyEvent e, int t) {
		// A fresh holder per event, so a handler may keep or consume it without touching later
		// ones.
		KeyEventHolder keh = new KeyEventHolder(e,t);
		if (handler != null) handler.keyEventHandler(keh);
	}
	/** consumes the event by clearing its type, so it is no longer pressed, released or typed */
	public void consume() {
		// 0 matches none of the KEY_ type constants, so pressedP, releasedP and typedP all turn
		// false.
		type = 0;
	}
	public boolean altP() {
		if (event == null) return false;
		if ((event.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) return true;
		return false;
	}
	public boolean shiftP() {
		if (event == null) return false;
		if ((event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) return true;
		return false;
	}
	public boolean ctrlP() {
		if (event == null) return false;
		if ((event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) return true;
		return false;
	}
	public boolean metaP() {
		if (event == null) return false;
		if ((event.getModifiersEx() & KeyEvent.META_DOWN_MASK) != 0) return true;
		return false;
	}
	public boolean pressedP() {
		if (event == null) return false;
		if (type == KeyEvent.KEY_PRESSED) return true;
		return false;
	}
	public boolean releasedP() {
		if (event == null) return false;
		if (type == KeyEvent.KEY_RELEASED) return true;
		return false;
	}
	public boolean typedP() {
		if (event == null) return false;
		if (type == KeyEvent.KEY_TYPED) return true;
		return false;
	}
	/** get the char of the event -- pressing command modifiers, will prevent this from working as expected.
	 * 
	 * @return zero if there is no event
	 */
	public char getKeyChar() {
		if (event == null) return 0;
		return event.getKeyChar();
	}
	public boolean isCtrl(char ch) {
		// Masking to 5 bits gives the control character a typed ctrl key carries: 'c' (0x63)
		// becomes 0x03, as does 'C'. The ctrl modifier itself is not checked.
		boolean rval =  (getKeyChar() == (ch & 0x1f));
		return rval;
	}
	public boolean isMeta(char ch) {
		boolean rval =  (getKeyChar() == ch && metaP());
		return rval;
	}
	/** test metaP and ctrlP keys together
	 * @param c
	 * @return
	 */
	public boolean metaOrCtrl(char c) {
		if (isCtrl(c) || isMeta(c)) return true;
		return false;
	}
	public String toString() {
		String rval ="";
		rval += "KeyEventHolder sn:" + counter;
		// Unlike the predicates, this method, isChar, isKeyCode and isText need a non-null event.
		char ch = event.getKeyChar();
		rval += " keyCode:" + event.getKeyCode();
		if (' ' <= ch && ch < 0x7f) {
			rval += "  '" + ch + "'" + " decimal:" + (int)ch; // keyChar is a char, 
		} else {
			rval += " decimal:" + (int)ch; // keyChar is a char, 
		}	
		rval += " keyText:" + KeyEvent.getKeyText(event.getKeyCode());

		if (pressedP()) rval += " pressed";
		if (releasedP()) rval += " released";
		if (typedP()) rval += " typed";
		if (ctrlP()) rval += " ctrl";
		if (shiftP()) rval += " shift";
		if (altP()) rval += " altP";
		if (metaP()) rval += " meta";
		return rval;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		deliver(e,KeyEvent.KEY_TYPED);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		deliver(e,KeyEvent.KEY_PRESSED);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		deliver(e,KeyEvent.KEY_RELEASED);
	}

	public boolean isChar(char ch) {
		if (event.getKeyChar() == ch) return true;
		return false;
	}
	
	public boolean isKeyCode(int ...which) {
		for (int tmp : which) {
			if (event.getKeyCode() == tmp) return true;
		}
		return false;
	}

	public boolean isAlt(int ch) {
		// True when ch matches as either isMeta or isCtrl.
		if (!isMeta((char)ch) && !isCtrl((char)ch)) return false;
		return true;
	}

	public boolean isText(String s) {
		// Compares with the platform's key text, ignoring case.
		return KeyEvent.getKeyText(event.getKeyCode()).equalsIgnoreCase(s);
	}

}
