package params;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import jalnobex.GBL;
import jalnobex.TestProgram;
import parameters.ValueOfPair;

class SweepExpressionTest {

	@Test
	void sweepExprGivesItsPoints() throws Exception {
		TestProgram.newCircuit();
		SCComputedSweepParam sweep = (SCComputedSweepParam) GBL.theGenerator.getMHzParam().sweepParam;
		// The type field is found by its current text "lin" and set to "expr" before the sweep is
		// switched on.
		TestProgram.onEdt(() -> {
			// the type menu's choice, then the sweep switched on
			for (SCSimpleParam p : sweep.getParams())
				if (p instanceof SCTextParam && "lin".equals(((SCTextParam) p).getFieldText()))
					((SCTextParam) p).concludeSimpleTextDialog("expr");
			sweep.setActiveFlag(true);
			return null;
		});
		TestProgram.settle();
		// a range, then a single value (a value needs no ';', and one with ';' is a plain statement)
		TestProgram.typeProgram(sweep.eParam, "2:5:1,\n7\n");
		// "2:5:1" gives 2, 3, 4 and 5 from 2 to 5 in steps of 1, and 7 adds a fifth point. They
		// are compared in order as text.
		ArrayList<Double> points = TestProgram.whenSettled(() -> {
			ArrayList<Double> mhz = new ArrayList<Double>();
			for (ValueOfPair v : sweep.valuesToSweep)
				mhz.add(v.value.real());
			return mhz;
		});
		assertEquals("[2.0, 3.0, 4.0, 5.0, 7.0]", "" + points);
	}
}
