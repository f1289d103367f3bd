/*
 * A one-shot Swing timer used as a debouncer: each restart postpones its single firing by the full
 * delay.
 */
package evsaZa;

import java.awt.event.ActionListener;

import javax.swing.Timer;

public class LowPass extends Timer {
    public LowPass(int millis,ActionListener al) {
        super(millis,al);
        setRepeats(false);
    }
    public void kick() {
        super.restart();
    }
}
