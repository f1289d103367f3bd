package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InformationTest {
	@BeforeEach
	void addLines() {
		Information.lines.clear();
		Information.addLine("RoundChart", "a", " MHz");
		Information.addLine("RoundChart", "b", " kHz");
		Information.addLine("SquareChart", "c", " MHz");
	}

	static List<String> texts() {
		return Information.lines.stream().map(line -> line.text).collect(Collectors.toList());
	}

	@Test
	void aSourceWithNullTagClearsEveryLineOfThatSourceOnly() {
		Information.clearBySourceOrTag("RoundChart", null);
		assertEquals(List.of("c"), texts());
	}

	@Test
	void aSourceAndATagClearOnlyLinesMatchingBoth() {
		Information.clearBySourceOrTag("RoundChart", " MHz");
		assertEquals(List.of("b", "c"), texts());
	}

	@Test
	void nullSourceAndNullTagClearEverything() {
		Information.clearBySourceOrTag(null, null);
		assertEquals(List.of(), texts());
	}
}
