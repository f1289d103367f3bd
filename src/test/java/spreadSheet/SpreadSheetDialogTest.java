package spreadSheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnobex.GBL;
import jalnobex.TestProgram;
import params.SCSimpleParam;

/**
 * The spreadsheet: cells hold values or expressions that recompute when a cell changes, cells and
 * axes are named for programs (SS.name, SS.row.column, SS.asArray), the cells are saved in the
 * circuit and a new circuit clears them.
 */
class SpreadSheetDialogTest {
	@TempDir
	File dir;

	@BeforeEach
	void newCircuit() throws Exception {
		// A new circuit clears the cells, so each test starts from an empty sheet.
		TestProgram.newCircuit();
	}

	/** The cell named like "b3". */
	static SCSimpleParam cell(String name) {
		SpreadSheetDialog ss = SpreadSheetDialog.getInstance();
		// "b3" gives params[2][1]: the row is the digits after the letter minus 1, and the column
		// is the letter minus 'a'. Only one lowercase letter is read as the column.
		return ss.params[Integer.parseInt(name.substring(1)) - 1][name.charAt(0) - 'a'];
	}

	/** Types text into the cell, presses Return and leaves it. */
	static void type(String name, String text) throws Exception {
		TestProgram.onEdt(() -> {
			SCSimpleParam p = cell(name);
			p.field.setText(text);
			// doAction(true) stands for Return, and focusLost(null) for leaving the cell.
			p.doAction(true);
			p.focusLost(null);
			return null;
		});
		TestProgram.settle();
	}

	static double value(SCSimpleParam p) throws Exception {
		return TestProgram.onEdt(() -> p.asComplex()).real();
	}

	/** The Load's resistance given by a program expression. */
	static double program(String expression) throws Exception {
		SCSimpleParam ohms = TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad().findParamByName("ohms"));
		// The leading "=" makes the text an expression, so ohms recomputes when the cells it reads
		// change.
		TestProgram.onEdt(() -> { ohms.update("=" + expression, true); return null; });
		TestProgram.settle();
		return value(ohms);
	}

	@Test
	void cellExpressionsAndProgramsReadingThemByNameGiveTheValues() throws Exception {
		type("a1", "3");
		type("b1", "=a1*2");
		type("c1", "=\"::x\"");		// names b1, on its left
		type("a2", "=\"pwr:\"");		// row 2 and column a are the axis pwr
		type("b3", "=\"gain:\"");		// row 3 and column b are the axis gain
		type("b2", "42");
		assertEquals(6, value(cell("b1")), 1e-9);
		// x names b1 = 3*2 = 6, and 6 + 1 = 7.
		assertEquals(7, program("SS.x+1"), 1e-9);
		assertEquals(42, program("SS.pwr.gain"), 1e-9);
		// The array spans a1..b2, so [0][1] is b1 = 6.
		assertEquals(6, program("SS.asArray(SS.a1,SS.b2)[0][1]"), 1e-9);

		// a change recomputes the cells and the program that read them
		type("a1", "5");
		assertEquals(10, value(cell("b1")), 1e-9);
		// ohms still holds the last program, asArray(...)[0][1], that is b1 = 5*2 = 10.
		assertEquals(10, value(GBL.theCircuitMenu.findLoad().findParamByName("ohms")), 1e-9);

		File file = new File(dir, "sheet.ssn");
		var chosen = TestProgram.chooseWhenShown(file.getPath());
		TestProgram.menu("file", "save circuit description");
		assertTrue(chosen.get());
		TestProgram.newCircuit();
		assertEquals("", cell("b1").getSaveText());
		chosen = TestProgram.chooseWhenShown(file.getPath());
		TestProgram.menu("file", "load circuit description");
		assertTrue(chosen.get());
		assertEquals("=a1*2", cell("b1").getSaveText());
		assertEquals(10, value(cell("b1")), 1e-9);
	}

	@Test
	void aCellExpressionWithAnErrorShowsBad() throws Exception {
		type("a1", "3");
		type("a3", "=a1+");
		// A cell whose expression fails reads as NaN and shows an overlay starting "BAD".
		assertTrue(Double.isNaN(value(cell("a3"))));
		assertTrue(cell("a3").field.getOverlay().startsWith("BAD"), cell("a3").field.getOverlay());
	}
}
