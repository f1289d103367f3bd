package utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class BubbleSortTest {

	@Test
	void laterPassesKeepEarlierKeysAsTieBreakers() {
		Object[] a = {"b2", "a2", "b1", "a1", "c0"};
		// first by number, then by letter: the letter decides, the number breaks its ties
		BubbleSort.sortInPlace(a, (x, y) -> ((String) x).charAt(1) > ((String) y).charAt(1));
		BubbleSort.sortInPlace(a, (x, y) -> ((String) x).charAt(0) > ((String) y).charAt(0));
		assertArrayEquals(new Object[] {"a1", "a2", "b1", "b2", "c0"}, a);
	}
}
