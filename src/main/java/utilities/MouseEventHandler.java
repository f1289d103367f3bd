package utilities;

/**
 * <p>
 * define a mouseEventHandler Implement this interface to create event handlers to use
 * {@link GhostDropManager.GDropTarget#addAndForgetEvent(MouseEventHandler, String)
 * }
 *
 */

public interface MouseEventHandler {

	/**
	 * mouse event handler
	 * 
	 * @param meh
	 * 
	 * @return // return true if you consume and no other handler should see this
	 */
	public abstract boolean mouseEventHandler(MouseEventContainer meh);

}
