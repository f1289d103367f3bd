/*
 * Single-method callback that receives an event's source along with the ActionEvent.
 */
package parameters;

import java.awt.event.ActionEvent;

public interface WeakActionListener {

	void weakActionPerformed(Object source, ActionEvent event);
	
}
