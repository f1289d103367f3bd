/*
 * Each instance takes the next value from a shared atomic counter, starting at 1.
 */
package utilities;

import java.util.concurrent.atomic.AtomicLong;

public class UniqueLong {
	static AtomicLong seed=new AtomicLong(0);
	public long value;
	public UniqueLong() {
		value=seed.addAndGet(1);
	}
	@Override
	public String toString() {
		return value+"";
	}
}
