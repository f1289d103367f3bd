package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import params.SCSimpleParam;
import storage.Storage;

/**
 * Preferences: a change made in the dialog reaches the code that reads it, is written to
 * ~/.SimNEC/2/1/preferences and read back from there at the next start; programs see the
 * preferences and a value a preference refuses does not get in.
 */
class PreferencesMenuTest {

	/**
	 * Must match the switch's label exactly, including the factory note.
	 */
	static final String SWR_LINES = "show_SWR_Lines_on_Square_Chart (factory on)";

	/** Clicks the switch in the dialog's internal-switches pop-up, as the user does. */
	static void clickSwitch(String label) throws Exception {
		// Opens the pop-up, clicks the box in whichever showing window holds it, and disposes that
		// window. All of this happens in one EDT task.
		TestProgram.onEdt(() -> {
			PreferencesMenu.self.switchesButton.doAction();
			for (Window w : Window.getWindows()) {
				AbstractButton box = w.isShowing() ? TestProgram.button(w, label) : null;
				if (box != null) {
					box.doClick(0);
					w.dispose();
				}
			}
			return null;
		});
	}

	@Test
	void aChangeReachesItsReadersAndComesBackFromThePreferencesFile() throws Exception {
		TestProgram.newCircuit();
		PreferencesMenu p = PreferencesMenu.self;
		try {
			// each click on the units field steps to the next unit: ft, mtrs, in, cm, mm; the
			// loss default is converted, so a new line gets the same loss per foot in every unit
			for (String unit : new String[] { "mtrs", "in", "cm", "mm" }) {
				// Starting from ft, four steps reach mm.
				TestProgram.onEdt(() -> PreferencesMenu.units.checkAndAction(false));
				assertEquals(unit, PreferencesMenu.getPreferredLengthUnits());
				assertEquals(0.5, p.getInitialLossPerFoot(), 1e-9, unit);
			}
			clickSwitch(SWR_LINES);
			assertFalse(p.showSWRLinesOnSquare());

			// the session's periodic save writes the preferences file
			TestProgram.onEdt(() -> { SimNEC.saveSessionAbsolute(false); return null; });
			// These changes stay in memory only. The read-back below must bring back mm and the
			// switch off from the file written above.
			TestProgram.onEdt(() -> {
				PreferencesMenu.units.update("ft", false);
				p.switched.cb("+" + SWR_LINES);
				return null;
			});

			// as at the next start (its release notes answered)
			TestProgram.clickWhenShown("I know all this");
			assertTrue(TestProgram.onEdt(() -> PreferencesMenu.initPreferences()));
			assertEquals("mm", PreferencesMenu.getPreferredLengthUnits());
			assertEquals(0.5, p.getInitialLossPerFoot(), 1e-9);
			assertFalse(p.showSWRLinesOnSquare());
		} finally {
			TestProgram.onEdt(() -> {
				if (!"ft".equals(PreferencesMenu.getPreferredLengthUnits()))
					PreferencesMenu.units.checkAndAction(false);
				p.switched.cb("+" + SWR_LINES);
				// Saved again so the file holds the factory state for later starts.
				SimNEC.saveSessionAbsolute(false);
				return null;
			});
		}
	}

	@Test
	void aUnitPickedStraightFromTheListKeepsTheLossPerFoot() throws Exception {
		TestProgram.newCircuit();
		PreferencesMenu p = PreferencesMenu.self;
		assertEquals("ft", PreferencesMenu.getPreferredLengthUnits());
		try {
			// what choosing a unit in the units field's option list does
			for (String unit : new String[] { "mm", "ft" }) {
				// true: a choice from the list, as against a step.
				TestProgram.onEdt(() -> { PreferencesMenu.units.update(unit, true); return null; });
				assertEquals(0.5, p.getInitialLossPerFoot(), 1e-9, unit);
			}
		} finally {
			TestProgram.onEdt(() -> {
				if (!"ft".equals(PreferencesMenu.getPreferredLengthUnits()))
					PreferencesMenu.units.update("ft", true);
				// Put back in case a unit change moved it.
				p.initialTLineLoss.setVal(0.5);
				return null;
			});
		}
	}

	@Test
	void programsReadPreferencesAndABadValueIsRefused() throws Exception {
		TestProgram.newCircuit();
		SCSimpleParam ohms = TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad().findParamByName("ohms"));
		// The load reads 20 ohms only if the Q preference is 2000: 2000/100.
		TestProgram.onEdt(() -> { ohms.update("=Preferences.Initial_Capacitor_Q/100", true); return null; });
		TestProgram.settle();
		assertEquals(20, TestProgram.onEdt(() -> ohms.asComplex()).real(), 1e-9);

		// what a program's assignment to Preferences.<name> does
		Storage units = PreferencesMenu.getDictionary().get("units");
		Storage normal = PreferencesMenu.getDictionary().get("NormalSweepSize");
		Storage extended = PreferencesMenu.getDictionary().get("ExtendedSweepSize");
		assertNotNull(normal);
		// not one of the units
		assertThrows(RuntimeException.class, () -> TestProgram.onEdt(() -> units.set(null, "yards")));
		// a normal sweep must stay below the extended one, which programs may not set
		assertThrows(RuntimeException.class, () -> TestProgram.onEdt(() -> normal.set(null, new Complex(1e6))));
		assertThrows(RuntimeException.class, () -> TestProgram.onEdt(() -> extended.set(null, new Complex(5))));
		assertEquals("ft", PreferencesMenu.getPreferredLengthUnits());
		assertEquals(10000, PreferencesMenu.getNormalSweepSize());
		assertEquals(100000, PreferencesMenu.getExtendedSweepSize());
	}
}
