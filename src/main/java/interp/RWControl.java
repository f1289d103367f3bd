/*
 * Getter and setter pair for a read-only flag.
 */
package interp;

public interface RWControl {
	
	boolean getReadOnly();
	void setReadOnly(boolean ro);

}
