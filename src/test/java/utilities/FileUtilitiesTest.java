package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
	void startingFlagTellsWhenTheLastStartNeverCleared(@TempDir Path home) {
		String oldHome = System.getProperty("user.home");
		try {
			System.setProperty("user.home", home.toString());
			assertTrue(SimNECLocale.ensureLocale(0, 0));
			assertTrue(FileUtilities.maintainStartingFlag(true));
			assertFalse(FileUtilities.maintainStartingFlag(true));
			FileUtilities.maintainStartingFlag(false);
			assertTrue(FileUtilities.maintainStartingFlag(true));
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
