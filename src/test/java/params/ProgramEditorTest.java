/*
 * Saves a function element's program through its save button and loads a new one through its load
 * button. Each button press runs on the event thread, and a file choice is registered beforehand
 * to answer its chooser. The saved file must equal the field text. The loaded program must replace
 * the text and take effect in the element's impedance.
 */
package params;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;
import components.SmithComponent;
import jalnobex.TestProgram;
import parameters.SmithButton;

/** The program editor's S and L buttons: the source goes to a text file and comes back as an edit. */
class ProgramEditorTest {
	@TempDir
	Path tmp;

	@Test
	void saveWritesTheSourceAndLoadReplacesAndRunsIt() throws Exception {
		TestProgram.newCircuit();
		ComponentBase f = TestProgram.insertElement(SmithComponent.FUNCTION);
		// Takes the first program parameter found in the element's list, or null if there is none.
		SCProgParam prog = TestProgram.onEdt(() -> {
			for (SCSimpleParam p : f.getParamList())
				if (p instanceof SCProgParam)
					return (SCProgParam) p;
			return null;
		});
		File saved = tmp.resolve("saved.txt").toFile();
		// Registered before the press so the chooser opened during doAction gets this path; chosen
		// reports whether it did.
		var chosen = TestProgram.chooseWhenShown(saved.getPath());
		TestProgram.onEdt(() -> {
			((SmithButton) prog.loadSave.getSaveComponent()).doAction();
			return null;
		});
		assertTrue(chosen.get());
		assertEquals(TestProgram.onEdt(() -> prog.getFieldText()), Files.readString(saved.toPath()));

		File program = tmp.resolve("tripled.txt").toFile();
		// Zin * 3 triples the impedance looking in, so with the 50 ohm load the real part checked
		// below is 150.
		Files.writeString(program.toPath(), "//from a file\nZin * 3\n");
		chosen = TestProgram.chooseWhenShown(program.getPath());
		TestProgram.onEdt(() -> {
			((SmithButton) prog.loadSave.getLoadComponent()).doAction();
			return null;
		});
		assertTrue(chosen.get());
		assertEquals("//from a file\nZin * 3\n", TestProgram.onEdt(() -> prog.getFieldText()));
		// the new circuit's load is 50 ohm
		assertEquals(150, TestProgram.whenSettled(() -> f.getImpedanceLookingIntoRight().real()), 1e-6);
	}
}
