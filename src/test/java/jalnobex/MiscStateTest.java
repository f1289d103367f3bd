package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import utilities.XMLLike;

class MiscStateTest {
	/**
	 * Reads the section the way Controller.restore does, then returns the name of what follows.
	 */
	static String readSectionThenPeek(String saved) {
		XMLLike xmlLike = new XMLLike(saved + "<NEXT>1</NEXT>");
		assertTrue(xmlLike.takeTagIf(MiscState.wrapper));
		MiscState.fromXMLLike(xmlLike);
		return xmlLike.peekName();
	}

	@Test
	void emptySectionRoundTripsAndLeavesTheNextSection() {
		assertEquals("NEXT", readSectionThenPeek(MiscState.toXMLLike()));
	}

	@Test
	void unknownEntitiesInsideTheSectionAreDiscarded() {
		String saved = "<" + MiscState.wrapper + "><unknown>1</unknown><other/></" + MiscState.wrapper + ">";
		assertEquals("NEXT", readSectionThenPeek(saved));
	}
}
