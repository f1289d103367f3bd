/*
 * Value cell read and written through an Environment, with a numeric view and a read-only flag
 * whose setter does nothing by default. A Complex counts as true when nonzero, any other non-null
 * value as true.
 */
package interp;

import jalnobex.Complex;

import storage.GetSrcTag;

public interface SetGet extends GetSrcTag,RWControl {
	public Object set(Environment e,Object arg);
	public Object get(Environment e);
	public Complex n(Environment e);
	public boolean getReadOnly();
	
	default void setReadOnly(boolean ro) {}
	
	/** Sets the value without an environment.
	 */
	default void jam(Object v) {
		set(null,v);
	}
	default boolean isTrue(Environment e) {
		Object obj = get(e);
		if (obj instanceof Complex) {
			return ((Complex)obj).notZero();
		} else if (obj!=null) {
			return true;
		} else {
			return false;
		}
	}
}
