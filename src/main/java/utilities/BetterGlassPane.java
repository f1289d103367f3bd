package utilities;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The frame's glass pane, visible but never in the way: it is never the target of the mouse, so
 * clicks, moves and the cursor all belong to the components below. It watches the mouse moves and
 * drags in its frame and hands each to the mouse voyer with the frame's content pane.
 */
public class BetterGlassPane extends JComponent {

	final JFrame frame;
	BiConsumer<Container, MouseEvent> mouseVoyer = null;

	public BetterGlassPane(JFrame frame) {
		this.frame = frame;
		// Not opaque, so the frame shows through while the pane stays visible.
		setOpaque(false);
		frame.setGlassPane(this);
		setVisible(true);
		// Listens beside the normal dispatch, so no event is consumed or redirected.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> relay((MouseEvent) e),
				AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	/**
	 * Given, for example, (c, e) -> MouseVoyer.voyer(c, e).
	 */
	public void setMouseVoyer(BiConsumer<Container, MouseEvent> mv) {
		mouseVoyer = mv;
	}

	/**
	 * No point is inside, so the glass pane is never found as the component under the mouse.
	 */
	@Override
	public boolean contains(int x, int y) {
		return false;
	}

	/**
	 * Called for mouse moves and drags in every window of the program; the cast holds because the
	 * listener asks only for motion events.
	 */
	void relay(MouseEvent e) {
		if (mouseVoyer == null)
			return;
		// The window test needs a component, so other sources are dropped.
		if (!(e.getSource() instanceof Component))
			return;
		Component source = (Component) e.getSource();
		// Moves over other windows (dialogs) are not this frame's.
		if (source != frame && SwingUtilities.getWindowAncestor(source) != frame)
			return;
		mouseVoyer.accept(frame.getContentPane(), e);
	}
}
