/*
 * Checks which lines Information.clearBySourceOrTag removes from two sources carrying two tags.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class InformationTest {
	/** The lines left after clearBySourceOrTag(source, tag) on two RoundChart lines and one SquareChart line. */
	static List<String> leftAfterClearing(String source, String tag) {
		// The line list is static and shared, so it is emptied first and every call starts from
		// the same three lines.
		Information.lines.clear();
		Information.addLine("RoundChart", "a", " MHz");
		Information.addLine("RoundChart", "b", " kHz");
		Information.addLine("SquareChart", "c", " MHz");
		Information.clearBySourceOrTag(source, tag);
		return Information.lines.stream().map(line -> line.text).collect(Collectors.toList());
	}

	@Test
	void clearingTakesTheLinesOfTheSourceWithTheTagOrEveryTagOrEverything() {
		// A null tag clears every line of the source, a tag clears only the lines that match it,
		// and two nulls clear all.
		assertEquals(List.of("c"), leftAfterClearing("RoundChart", null));
		assertEquals(List.of("b", "c"), leftAfterClearing("RoundChart", " MHz"));
		assertEquals(List.of(), leftAfterClearing(null, null));
	}
}
