package graphics;

import javax.swing.JComponent;

import utilities.MouseEventContainer;
import utilities.WeakMouseEventHandler;

/**
 * The corner cell of a GraphicDialog that the dialog hands its mouse events; the dialog does the
 * turning itself, so this one only passes them on.
 */
@SuppressWarnings("serial")
public class TrackBall extends JComponent implements WeakMouseEventHandler {

	public TrackBall(String name) {
		setName(name);
	}

	/**
	 * Never consumes the event.
	 */
	@Override
	public boolean mouseEventHandler(MouseEventContainer m) {
		// Returning false lets the event go on to the dialog, which does the turning.
		return false;
	}
}
