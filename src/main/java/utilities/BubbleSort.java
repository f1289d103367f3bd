package utilities;

/**
 * A stable in-place sort driven by a swap predicate instead of a comparator. Only adjacent
 * elements are exchanged, and only when the predicate holds, so elements it does not order keep
 * their earlier relative order: sorting by one key after another leaves the earlier keys as
 * tie-breakers.
 */
public class BubbleSort {

	public interface Swap {
		/**
		 * True when a must come after b.
		 */
		boolean swap(Object a, Object b);
	}

	public static void sortInPlace(Object[] array, Swap shouldSwap) {
		// Each pass carries an element to position end, so the next pass stops one earlier; arrays
		// of 0 or 1 elements skip the loop.
		for (int end = array.length - 1; end > 0; end--) {
			boolean swapped = false;
			for (int i = 0; i < end; i++) {
				if (shouldSwap.swap(array[i], array[i + 1])) {
					Object tmp = array[i];
					array[i] = array[i + 1];
					array[i + 1] = tmp;
					swapped = true;
				}
			}
			// a pass without a swap means the rest is in order
			if (!swapped)
				return;
		}
	}
}
