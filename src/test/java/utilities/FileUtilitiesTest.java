package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FileUtilitiesTest {

	@Test
	void bumpsTheLastNumberOfTheNameKeepingWidthAndExtension() {
		assertEquals("x4.png", FileUtilities.incrementFileName("x3.png"));
		// digits of the folders stay; 09 becomes 10, 099 would become 100
		assertEquals("/d/2023/chart10.pdf", FileUtilities.incrementFileName("/d/2023/chart09.pdf"));
	}

	@Test
	void nameWithoutDigitsGetsAOne() {
		assertEquals("chart1.png", FileUtilities.incrementFileName("chart.png"));
	}

	@Test
	void startingFlagTellsWhenTheLastStartNeverCleared() {
		assertTrue(SimNECLocale.ensureLocale(jalnobex.SimNEC.newVMajor, jalnobex.SimNEC.newVMinor));
		FileUtilities.maintainStartingFlag(false);
		assertTrue(FileUtilities.maintainStartingFlag(true));
		assertFalse(FileUtilities.maintainStartingFlag(true));
		FileUtilities.maintainStartingFlag(false);
	}
}
