/*
 * Checks that incrementFileName adds one to the last number in a path's file name.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FileUtilitiesTest {

	@Test
	void bumpsTheLastNumberOfTheNameKeepingWidthAndExtension() {
		// Keeps the extension and the digit count.
		assertEquals("x4.png", FileUtilities.incrementFileName("x3.png"));
		// digits of the folders stay; 09 becomes 10, 099 would become 100
		assertEquals("/d/2023/chart10.pdf", FileUtilities.incrementFileName("/d/2023/chart09.pdf"));
	}
}
