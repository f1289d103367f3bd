/*
 * Makes a button fire the given listener once per click and repeatedly while it is held. A change
 * listener starts the timer when the button model reports pressed and stops it otherwise; the
 * timer waits 750 ms, then fires every repeat milliseconds.
 */
package utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JButtonRepeater { 
	JButton which;
	Timer timer;
	ActionListener actionListener;
	public JButtonRepeater(JButton which, int delay, int repeat, ActionListener al) {
		this.which = which;
		actionListener = al;
		timer = new Timer( delay, c -> performAction());
		timer.setDelay(repeat);
		timer.setInitialDelay(750); 
		
		which.addActionListener( c -> performAction());
		which.addChangeListener( new ChangeListener() {
			public void stateChanged( ChangeEvent event ) {
				AbstractButton aButton = (AbstractButton)event.getSource();
				ButtonModel aModel = aButton.getModel();
				boolean pressed = aModel.isPressed();
				if ( pressed ) {
					timer.start();
				}
				else {
					timer.stop();
				}
			}
		} );
	}
	void performAction() {
		if (actionListener != null) {
			// Each call, whether from a click or a timer tick, sends an event whose source is the
			// button and whose command is Pressed.
			actionListener.actionPerformed(new ActionEvent(which, 0, "Pressed"));
		}
	}
}
