/*
 * Turns mouse presses on a painted label into ActionEvents sent to weakly held listeners.
 * mouseEventHandler updates the ScreenImage equation on enter and exit and passes every event to
 * the registered mouse listeners. A button-1 press, or a button-3 press when that is enabled,
 * records the event's modifiers and calls deliverActionEvents. With repeat on, a Swing Timer keeps
 * delivering events while the button is held, and a release stops it. setValue stores the working
 * value and derives the shown text from it, by cutting a long path to its file name or by keeping
 * a parenthesized part.
 */
package parameters;

import jalnobex.ScreenImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;

import javax.swing.Timer;

import lists.WeakList;

import utilities.MouseEventContainer;
import utilities.MouseEventHandler;
import utilities.S;
import utilities.WeakMouseEventHandler;

public class SmithButton extends SmithLabel implements WeakMouseEventHandler {

	private boolean doRepeat = false;
	private boolean enableBtn3 = false;
	SmithButton thisButton;
	
	int numChars = 100;
	public void setNumChars(int n) {
		numChars = n;
		layOut();
	}

	@Override
	public void setColor(Color c) {
		// Forces alpha to 255, so the text and slash colors set through the superclass are fully
		// opaque whatever alpha the caller passed.
		Color tmp = new Color(c.getRed(), c.getGreen(), c.getBlue(), 255);
		super.setColor(tmp);
	}

	public boolean doTrimToParened = false;
	public void trimToParened() {
		if (!doTrimToParened) {
			return;
		}
		// Reads the working value, not displayValue, so when enabled this replaces whatever
		// trimFileName produced.
		String str = getWorkingValue();
		int lParen = str.indexOf("(");
		int rParen = str.indexOf(")", lParen);
		if (lParen < 0) lParen = 0;
		if (rParen < 0) {
			rParen = str.length();
		}
		else {
			rParen++;	// include closing paren
		}
		// Keeps the first "(" through the next ")" inclusive, e.g. "Load (S11) now" shows
		// "(S11)". A missing "(" starts at 0 and a missing ")" runs to the end.
		String shortForm = str.substring(lParen,rParen);
		displayValue = shortForm;
		layOut();
	}

	public void setEnableBtn3(boolean v) {
		enableBtn3 = v;
	}

	public boolean doTrimToFileName = true;
	/**
	 * A path is shortened only when it is longer than numChars (100 by default), contains a
	 * separator and does not end with one. For example, a 120-character path ending in
	 * "/report.txt" shows "report.txt", while a path ending in "/" is kept whole.
	 */
	public void trimFileName() {
		String str = getWorkingValue();

		if (doTrimToFileName) {
			if (str.length() > numChars) {
				int i = str.lastIndexOf(System.getProperty("file.separator"));
				if (i >= 0) {
					if (i<str.length()-1) {
						str = str.substring(i+1);
					}
				}
			}
		}
		displayValue = str;
		layOut();
	}	

	public void setValue(String str) {
		// The working value must be stored first because both trims read it, and trimToParened
		// runs last so its result wins when it is enabled.
		setWorkingValue(str);
		trimFileName();
		trimToParened();

		layOut();
		jalnobex.GBL.paintThis(this);
	}
	public SmithButton(String name) {
		this(name, true);
	}
	public SmithButton(String name, boolean ttfn) {
		super(name, CENTER);

		// Set before the first trim so that the constructor's own trimming honors the flag.
		doTrimToFileName = ttfn;
		trimFileName();
		trimToParened();
		setB(true);
		setF(true);
		new MouseEventContainer(this, this);
		
		int delay = 1000;
		repeater = new Timer(delay, (c) -> {
			S.p("timer triggered");
			deliverActionEvents();
		});
		// This replaces the 1000 passed above: the first repeat comes 500 ms after start and later
		// ones every 100 ms.
		repeater.setDelay(100);
		repeater.setInitialDelay(500);

		thisButton = this;
	}

	
	WeakList<WeakMouseEventHandler> mouseEventListeners = new WeakList<WeakMouseEventHandler>();
	public void addMouseEventListener(WeakMouseEventHandler hndlr) {
		// Removing before adding keeps each handler in the list at most once, so re-registering
		// does not double the deliveries.
		mouseEventListeners.remove(hndlr); // in case already listening
		mouseEventListeners.add(hndlr);
	}
	
	WeakList<WeakActionListener>actionListeners = new WeakList<WeakActionListener>();
	public void addActionListener(WeakActionListener al) {
		actionListeners.remove(al); // in case already listening
		
		actionListeners.add(al);
	}
	public void removeActionListener(WeakActionListener al) {
		actionListeners.remove(al);
	}
	public void doAction() {
		// Clears the modifiers so that a programmatic action does not carry the keys of an earlier
		// mouse press.
		modifiers=0;
		deliverActionEvents();
	}
	public void deliverActionEvents() {
		// Every event has id 1, the working value as its command and the last recorded modifiers,
		// and each listener is called with null as its first argument.
		ActionEvent ae = new ActionEvent(this, 1, getWorkingValue(), modifiers);
		for (WeakActionListener al : actionListeners) {
			al.weakActionPerformed(null, ae);
		}
	}
	public void setRepeat(boolean val) {
		doRepeat = val;
	}

	java.util.ArrayList<String> options = new java.util.ArrayList<String>();
	String optionValue;
	public void addOption(String ...opts) {
		// The current value seeds optionValue, but the first option ever added overwrites it. For
		// example, addOption("a","b","c") leaves "a", and getNextOption then returns "b", "c", "a"
		// in turn.
		if (optionValue == null) {
			optionValue = getValue();
		}
		for (String p : opts) {
			if (options.size() == 0) {
				optionValue = p;
			}
			options.add(p);
		}
	}
	public String getNextOption() {
		if (options.size() == 0) {
			return "";
		}
		int i = options.indexOf(optionValue);
		// An unknown optionValue, such as one given to setOptionValue, gives -1 here, and the
		// modulo below then wraps to index 0.
		if (i == -1) {
			System.out.println("OptionValueInvalid:"+optionValue);
		}
		i = (i+1)%options.size();
		optionValue = options.get(i);
		return optionValue;
	}
	public void setOptionValue(String option) {
		optionValue = option;
	}
	public String getOptionValue() {
		return optionValue;
	}
	static S myS = new S();
	Timer repeater;

	int modifiers = 0;
	@Override
	public boolean mouseEventHandler(MouseEventContainer meh) {
		if (meh.enteredP()) {
			// The key includes the value so that the exit branch clears the same entry that
			// entering set.
			ScreenImage.setEquation("SmithButton:"+getValue()
			,getValue());
		}
		if (meh.exitedP()) {
			ScreenImage.clearEquation("SmithButton:"+getValue());
		}
		// The listeners see every event before this button acts on it, and the method always
		// returns false.
		for (MouseEventHandler hndlr : mouseEventListeners) {
			hndlr.mouseEventHandler(meh);
		}
		if (meh.btn1P() && meh.pressedP()) {
			modifiers = meh.getModifiersEx();
			deliverActionEvents();
			if (doRepeat) {
				repeater.start();
			}
		}
		if (meh.btn3P() && enableBtn3 && meh.pressedP()) {
			modifiers = meh.getModifiersEx();
			deliverActionEvents();
		}
		// Any release while repeating stops the timer and clears the modifiers.
		if (meh.releasedP() && repeater.isRunning()) {
			repeater.stop();
			modifiers = 0;
		}
		return false;
	}
	@Override
	public String toString() {
		return "SmithButton:"+getValue();
	}
	
	@Override
	public Dimension getPreferredSize() {
		Font f = this.getFont();
		FontMetrics metrics = this.getFontMetrics(f);
		// Size depends only on the font: 1.5 times its point size tall and ten "A" widths wide,
		// whatever the text.
		int height = (int)((1.5)*f.getSize());
		int width = 10*metrics.stringWidth("A");
		return new Dimension(width, height);
	}
}
