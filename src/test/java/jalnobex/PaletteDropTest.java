package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;

import org.junit.jupiter.api.Test;

import components.ComponentBase;
import components.SmithComponent;

/**
 * A palette element dragged over the strip opens a gap at the element under it and is inserted
 * there on release (TheWindow: setFloatingLocation while dragging, CircuitMenu.doInsert on release).
 */
class PaletteDropTest {

	/** Floats a new element of the type over the middle of the circuit's element at index, then releases it. */
	static boolean dropOver(int type, int index) throws Exception {
		return TestProgram.onEdt(() -> {
			CircuitMenu cm = GBL.theCircuitMenu;
			// specialize gives the element class that goes with the type
			ComponentBase cc = SmithComponent.specialize(new SmithComponent(type));
			ComponentBase under = cm.displayOrder.get(index);
			Point p = under.getSmithComponent().getLocationOnScreen();
			p.translate(under.getSmithComponent().getWidth() / 2, under.getSmithComponent().getHeight() / 2);
			// the second argument tells whether the floating element is a daemon, the only kind
			// allowed before the first element
			cm.setFloatingLocation(p, ComponentBase.isDaemon(cc));
			// painted at once within this same call, before doInsert reads where the gap is
			cm.paintImmediately(0, 0, cm.getWidth(), cm.getHeight());
			return cm.doInsert(cc);
		});
	}

	@Test
	void onlyADaemonGoesInFrontOfTheFirstElement() throws Exception {
		TestProgram.newCircuit();
		int first = TestProgram.onEdt(() -> GBL.theCircuitMenu.displayOrder.size());
		// over the first element an ordinary element is refused
		assertFalse(dropOver(SmithComponent.SERIES_CAP, 0));
		assertTrue(dropOver(SmithComponent.SERIES_CAP, 1));
		assertTrue(dropOver(SmithComponent.DAEMON, 0));
		TestProgram.settle();
		// two of the three drops were taken
		assertEquals(first + 2, (int) TestProgram.onEdt(() -> GBL.theCircuitMenu.displayOrder.size()));
		assertTrue(TestProgram.onEdt(() -> GBL.theCircuitMenu.displayOrder.get(0).isDaemon()));
		assertTrue(TestProgram.onEdt(() -> GBL.theCircuitMenu.isValidDisplayOrder()));
	}
}
