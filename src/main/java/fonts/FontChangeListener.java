/*
 * Callback given the new Font and the object registered alongside the listener.
 */
package fonts;

import java.awt.Font;

public interface FontChangeListener {
	public void fontChanged(Font f, Object arg);
}
