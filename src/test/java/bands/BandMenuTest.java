package bands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnobex.GBL;
import jalnobex.TestProgram;
import params.SCSimpleParam;

/**
 * The bands dialog: its S and L buttons write a band set to a file and read it back, programs
 * and the charts see the enabled bands, en/dis all and the ARRL preset reach them and a changed
 * set is saved in the circuit, and a file that is not a band set is refused.
 */
class BandMenuTest {
	/**
	 * JUnit gives each test a fresh directory and removes it afterwards, so the saved files never
	 * meet across tests.
	 */
	@TempDir
	File dir;

	/**
	 * BandMenu.self is one dialog shared by every test, so a change made here lasts until
	 * something resets it.
	 */
	static BandMenu bands() {
		return BandMenu.self;
	}

	/** Every line as shown: name, pattern, from, to, colour, enabled. */
	static List<String> lines() throws Exception {
		// The band lines are Swing state, so they are read on the event thread; each entry adds
		// the enable box to the line's own text.
		return TestProgram.onEdt(() -> {
			List<String> rval = new ArrayList<String>();
			for (BandLine line : bands().bandLines)
				rval.add(line + " " + line.enButton.isSelected());
			return rval;
		});
	}

	/** Answers the file chooser that the button opens with file. */
	static void click(parameters.SmithButton button, File file) throws Exception {
		// The answer is registered before the click, so it is ready when the chooser opens.
		TestProgram.chooseWhenShown(file.getPath());
		TestProgram.onEdt(() -> { button.doAction(); return null; });
	}

	/**
	 * Every test starts from a new circuit and the ARRL preset, so lines() compares against a
	 * known set.
	 */
	@BeforeEach
	void arrl() throws Exception {
		TestProgram.newCircuit();
		TestProgram.onEdt(() -> { bands().setToARRLButton.doAction(); return null; });
	}

	/**
	 * The dialog is shared, so the preset is put back for whatever test runs next.
	 */
	@AfterEach
	void backToArrl() throws Exception {
		arrl();
	}

	@Test
	void aBandSetSavedAndLoadedBackIsEqual() throws Exception {
		TestProgram.onEdt(() -> {
			// A zero press time makes the click happen at once instead of holding the event
			// thread.
			bands().bandLines[7].enButton.doClick(0);	// 20m off
			bands().bandLines[3].setColor(Color.ORANGE);
			bands().bandLines[4].tParam.execute("5.5");
			return null;
		});
		List<String> set = lines();
		// the charts shade the enabled bands of the swept parameter; programs see each line
		assertEquals(17, BandMenu.getMatchingBands("G.MHz").size());
		SCSimpleParam ohms = TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad().findParamByName("ohms"));
		// Bands[4].to was typed as 5.5 just above, so the Load's ohms come to 5.5 * 10 = 55.
		TestProgram.onEdt(() -> { ohms.update("=Bands[4].to*10", true); return null; });
		// The expression is evaluated after the update, so the test waits before reading the
		// value.
		TestProgram.settle();
		assertEquals(55, TestProgram.onEdt(() -> ohms.asComplex()).real(), 1e-9);

		File file = new File(dir, "bands.txt");
		click(bands().saveButton, file);
		assertTrue(file.exists());
		// The preset replaces the edited set, so equal lines after the load can only have come
		// from the file.
		TestProgram.onEdt(() -> { bands().setToARRLButton.doAction(); return null; });
		assertNotEquals(set, lines());
		click(bands().loadButton, file);
		assertEquals(set, lines());
		// A loaded band set names the dialog after its file.
		assertEquals(file.getPath(), bands().getTitle());
	}

	/** The Load's ohms as the circuit computed them from Bands[7].en (20m): 15 enabled, 5 disabled. */
	static double twentyMetresEnabled() throws Exception {
		SCSimpleParam ohms = TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad().findParamByName("ohms"));
		// The expression is written only on the first call; later calls recompute it after the
		// bands change. It is 10 * en + 5, so enabled gives 15 and disabled gives 5.
		if (!ohms.getSaveText().startsWith("="))
			TestProgram.onEdt(() -> { ohms.update("=Bands[7].en*10+5", true); return null; });
		// The circuit is recomputed by the repaint, so the impedance is read after it.
		TestProgram.repaintChart();
		return TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad().getImpedanceLookingIntoRight()).real();
	}

	@Test
	void enDisAllAndTheARRLPresetReachProgramsAndAChangedSetIsSavedInTheCircuit() throws Exception {
		assertEquals(15, twentyMetresEnabled(), 1e-9);
		assertFalse(BandMenu.toXMLLike().contains(BandLine.BANDLINE));	// the preset is not saved
		// the button enables all and then reads "dis"; a second press disables all
		TestProgram.onEdt(() -> { bands().allButton.doAction(); bands().allButton.doAction(); return null; });
		assertEquals(5, twentyMetresEnabled(), 1e-9);
		assertEquals(0, BandMenu.getMatchingBands("G.MHz").size());

		// The circuit description carries the changed band set, which the preset did not put into
		// it.
		File file = new File(dir, "bands.ssn");
		// The chooser answer is set before the menu opens it; chosen reports whether the chooser
		// took the answer.
		var chosen = TestProgram.chooseWhenShown(file.getPath());
		TestProgram.menu("file", "save circuit description");
		assertTrue(chosen.get());
		// The preset between save and load makes the later 5 come from the circuit file.
		TestProgram.onEdt(() -> { bands().setToARRLButton.doAction(); return null; });
		assertEquals(15, twentyMetresEnabled(), 1e-9);
		chosen = TestProgram.chooseWhenShown(file.getPath());
		TestProgram.menu("file", "load circuit description");
		assertTrue(chosen.get());
		assertEquals(5, twentyMetresEnabled(), 1e-9);
		assertEquals(0, BandMenu.getMatchingBands("G.MHz").size());
	}

	@Test
	void aFileThatIsNotABandSetIsRefused() throws Exception {
		List<String> set = lines();
		String title = bands().getTitle();
		File file = new File(dir, "notes.txt");
		// A text file that is not a band set; the lines and the title must stay as they were.
		Files.writeString(file.toPath(), "shopping list\n");
		click(bands().loadButton, file);
		assertEquals(set, lines());
		assertEquals(title, bands().getTitle());
	}
}
