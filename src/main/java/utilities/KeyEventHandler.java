package utilities;

/** interface to enable keyboard handling in an event driven way */
public interface KeyEventHandler {
	/**
	 * pass press typed or release
	 * @param keh
	 */
	public void keyEventHandler(KeyEventHolder keh);
}
