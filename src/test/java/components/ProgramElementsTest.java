package components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jalnobex.CircuitMenu;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.TestProgram;

/**
 * Each program-based element computes its result from the program typed into its editor. The
 * circuit is the new circuit's 50 ohm Load and Generator at 10 MHz.
 */
class ProgramElementsTest {

	@BeforeEach
	void newCircuit() throws Exception {
		TestProgram.newCircuit();
	}

	static Complex zLookingRight(ComponentBase cb) throws Exception {
		return TestProgram.whenSettled(() -> cb.getImpedanceLookingIntoRight());
	}

	@Test
	void fBlockEquSetsTheImpedance() throws Exception {
		ComponentFunc f = (ComponentFunc) TestProgram.insertElement(SmithComponent.FUNCTION);
		TestProgram.typeProgram(f.eParam, "//series 25 and 5 ohm reactance\nZin + 25 + j 5\n");
		Complex z = zLookingRight(f);
		assertEquals(75, z.real(), 1e-6);
		assertEquals(5, z.imag(), 1e-6);
	}

	@Test
	void nBlockNetlistGivesItsTwoPort() throws Exception {
		ComponentNBlock n = (ComponentNBlock) TestProgram.insertElement(SmithComponent.NETWORK);
		// P1 faces the load: a series 25 ohm, then a shunt 100 ohm at P2, (50 + 25) || 100
		TestProgram.typeProgram(n.eParam, "//name\nP1 w1 gnd;\nP2 w2 gnd;\nR0 25 w1 w2;\nR1 100 w2 gnd;\n");
		assertEquals(75.0 * 100 / 175, zLookingRight(n).real(), 1e-6);
	}

	@Test
	void generatorDriveExpressionSetsTheDrive() throws Exception {
		ComponentGenerator g = GBL.theGenerator;
		TestProgram.typeProgram(g.driveExpression.eParam, "absV(3)");
		assertEquals(3, TestProgram.whenSettled(() -> CircuitMenu.getElement(0).safeVIInFromLeftScaled().v.magnitude()), 1e-6);
	}
}
