package components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elvatro.Database;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.TestProgram;
import params.SCSimpleParam;
import params.SCTextParam;
import universe.Universe;
import utilities.XMLLike;

/**
 * Each palette element, dropped between the new circuit's 50 ohm Load and its Generator at 10 MHz,
 * gives the two-port or impedance of the textbook formula for the values typed into it.
 */
class ElementTypesTest {
	/**
	 * The angular frequency at the new circuit's 10 MHz, about 6.283e7 rad/s.
	 */
	static final double W = 2 * Math.PI * 10e6;

	@TempDir
	File dir;

	@BeforeEach
	void newCircuit() throws Exception {
		TestProgram.newCircuit();
	}

	/** Types text into the named parameter and presses Return (a list choice for a text one); false when refused. */
	static boolean type(ComponentBase cb, String name, String text) throws Exception {
		boolean ok = TestProgram.onEdt(() -> {
			SCSimpleParam p = cb.findParamByName(name);
			// A text parameter takes a list choice rather than field text, and it always reports
			// success here.
			if (p instanceof SCTextParam) {
				((SCTextParam) p).concludeListSelection(text);
				return true;
			}
			p.field.setText(text);
			// doAction reports whether the typed text was accepted;
			// badValuesUnitsAndLabelsAreRefused depends on this.
			return p.doAction(true);
		});
		// The circuit is recomputed by the repaint, so the values that callers read afterwards are
		// current.
		TestProgram.repaintChart();
		return ok;
	}

	static double value(ComponentBase cb, String name) throws Exception {
		return TestProgram.onEdt(() -> cb.findParamByName(name).asdouble(Double.NaN));
	}

	/** The impedance the generator side sees at the element. */
	static Complex zIn(ComponentBase cb) throws Exception {
		return TestProgram.onEdt(() -> cb.getImpedanceLookingIntoRight());
	}

	/** The series impedance (B) or the shunt impedance (1/C) of a one-element two-port. */
	static Complex elementZ(ComponentBase cb) throws Exception {
		// The ABCD matrix of a shunt element is [[1,0],[Y,1]], so its C inverted is the impedance;
		// a series element's B is its impedance.
		return TestProgram.onEdt(() -> cb.knownShunt() ? cb.abcd.c.inverse() : cb.abcd.b);
	}

	static ComponentBase load() throws Exception {
		return TestProgram.onEdt(() -> GBL.theCircuitMenu.findLoad());
	}

	static void rotate(ComponentBase cb) throws Exception {
		TestProgram.onEdt(() -> {
			cb.advanceRotation();
			// A rotation changes the element's subtype, and the circuit has to be rebuilt before
			// that subtype computes.
			Universe.queueBuild("test rotate");
			return null;
		});
		TestProgram.repaintChart();
	}

	static void assertZ(Complex expected, Complex actual, double tolerance) {
		assertEquals(expected.real(), actual.real(), tolerance, "real of " + actual);
		assertEquals(expected.imag(), actual.imag(), tolerance, "imag of " + actual);
	}

	static Complex parallel(Complex a, Complex b) {
		// The product over the sum of two impedances in parallel.
		return a.times(b).safeDiv(a.plus(b));
	}

	@Test
	void capacitorsAndInductorsHaveTheirReactanceAndQLoss() throws Exception {
		// xc = 1 / (6.283e7 * 100e-12) is about 159.15 ohm; xl = 6.283e7 * 1e-6 is about 62.83
		// ohm.
		double xc = 1 / (W * 100e-12), xl = W * 1e-6;
		// Loss from Q is taken as a series resistance X/Q: 159.15 / 50 is about 3.18 ohm for the
		// capacitor, and 62.83 / 100 is about 0.628 ohm for the inductor.
		Complex zc = new Complex(xc / 50, -xc), zl = new Complex(xl / 100, xl);
		int[] types = { SmithComponent.SERIES_CAP, SmithComponent.SHUNT_CAP, SmithComponent.SERIES_IND, SmithComponent.SHUNT_IND };
		for (int t : types) {
			// A new circuit for each type keeps exactly one element between the Load and the
			// Generator.
			TestProgram.newCircuit();
			ComponentBase cb = TestProgram.insertElement(t);
			boolean cap = t == SmithComponent.SERIES_CAP || t == SmithComponent.SHUNT_CAP;
			type(cb, cap ? "F" : "H", cap ? "100p" : "1u");
			type(cb, "Q", cap ? "50" : "100");
			Complex z = cap ? zc : zl;
			assertZ(z, elementZ(cb), 1e-6 * z.magnitude());
			// A shunt element sits in parallel with the 50 ohm Load; a series one adds to it.
			assertZ(cb.knownShunt() ? parallel(z, Complex.FIFTY) : z.plus(Complex.FIFTY), zIn(cb), 1e-6 * z.magnitude());
		}
	}

	@Test
	void stubsAndLineFollowTheLosslessLineFormulas() throws Exception {
		// cot 30 degrees is sqrt(3), so an open stub is -j86.6 ohm and a shorted stub is j28.87
		// ohm on a 50 ohm line.
		double cot30 = 1 / Math.tan(Math.PI / 6);
		int[] stubs = { SmithComponent.SERIES_TLINE_OPEN, SmithComponent.SHUNT_TLINE_OPEN,
				SmithComponent.SERIES_TLINE_SHORTED, SmithComponent.SHUNT_TLINE_SHORTED };
		for (int t : stubs) {
			TestProgram.newCircuit();
			ComponentBase cb = TestProgram.insertElement(t);
			// /100f is set to 0 so the stubs follow the lossless formulas.
			type(cb, "/100f", "0");
			type(cb, "~deg", "30");
			boolean open = t == SmithComponent.SERIES_TLINE_OPEN || t == SmithComponent.SHUNT_TLINE_OPEN;
			assertZ(new Complex(0, open ? -50 * cot30 : 50 / cot30), elementZ(cb), 1e-6);
		}
		TestProgram.newCircuit();
		ComponentBase line = TestProgram.insertElement(SmithComponent.SERIES_TLINE);
		type(line, "/100f", "0");
		type(line, "~deg", "90");
		type(load(), "ohms", "100");
		// a quarter wave of 50 ohm line turns 100 ohm into 50^2/100; it is VFnom times λ/4 long
		assertZ(new Complex(25, 0), zIn(line), 1e-6);
		// 983.5710564304461 / 10 / 4 is about 24.59 ft for each unit of VFnom.
		assertEquals(value(line, "VFnom") * 983.5710564304461 / 10 / 4, value(line, "ft"), 1e-6);
		// a change of the line's length units converts its length, so the line stays as long
		double ft = value(line, "ft");
		ComponentTLine tl = (ComponentTLine) line;
		TestProgram.onEdt(() -> { tl.unitsParam.concludeListSelection("mtrs"); return null; });
		// 1 ft is 0.3048 m and 304.8 mm.
		assertEquals(ft * 0.3048, value(line, "mtrs"), 1e-9);
		TestProgram.onEdt(() -> { tl.unitsParam.concludeListSelection("mm"); return null; });
		TestProgram.repaintChart();
		// The length is read under whatever units the line now uses.
		assertEquals(ft * 304.8, value(line, tl.usingUnits()), 1e-6);
		assertEquals("mm", tl.usingUnits());
		// The impedance still matches after both unit changes, so the line's electrical length was
		// kept.
		assertZ(new Complex(25, 0), zIn(line), 1e-6);
	}

	/** dB lost in the element between its load side and its generator side. */
	static double lossDB(ComponentBase cb) throws Exception {
		// The real power Re(V * conj(I)) on each side, as a ratio in dB.
		return TestProgram.onEdt(() -> 10 * Math.log10(cb.viOutToRight.v.times(cb.viOutToRight.i.conj()).real()
				/ cb.viInFromLeft.v.times(cb.viInFromLeft.i.conj()).real()));
	}

	@Test
	void lineModelsGiveTheirLossImpedanceAndVelocity() throws Exception {
		ComponentBase line = TestProgram.insertElement(SmithComponent.SERIES_TLINE);
		type(line, "Mdl", "k0k1k2");
		type(line, "ft", "100");
		type(line, "k1", "1");
		// k1 is dB/100ft per sqrt(MHz): 100 ft at 10 MHz lose about sqrt(10) dB (a little less, as
		// the skin effect's internal reactance raises the line's impedance)
		assertEquals(Math.sqrt(10), lossDB(line), 0.15);
		type(line, "k1", "0");
		type(line, "k2", "0.1");
		// k2 is dB/100ft per MHz
		assertEquals(1, lossDB(line), 0.02);

		// a database cable brings its own Zo, VF and k's
		String lmr400 = Database.findBestMatch("LMR-400").name;
		type(line, "Mdl", lmr400);
		assertEquals(0.85, value(line, "VFnom"), 1e-9);
		assertEquals(0.124805, value(line, "k1"), 1e-9);

		// the cross-section models come near the coax and twin-lead formulas
		type(line, "Mdl", "bimetal");
		// The coax formula 60 / sqrt(1.511) * ln(0.155 / 0.05556) is 48.81 * 1.026, about 50.1
		// ohm; the VF is about 0.814.
		assertEquals(60 / Math.sqrt(1.511) * Math.log(0.155 / 0.05556), value(line, "effZ"), 1.0);
		assertEquals(1 / Math.sqrt(1.511), value(line, "effVF"), 0.01);
		type(line, "Mdl", "ccsCoax");
		type(line, "VFnom", "0.66");
		// 60 * 0.66 * 1.026 is about 40.6 ohm.
		assertEquals(60 * 0.66 * Math.log(0.155 / 0.05556), value(line, "effZ"), 1.0);
		type(line, "Mdl", "twinlead");
		// 120 * 0.66 * ln(27.0) is about 261 ohm, with a wider tolerance of 5 ohm.
		assertEquals(120 * 0.66 * Math.log(2 * 0.75 / 0.05556), value(line, "effZ"), 5.0);
	}

	@Test
	void tLineDBFileAddsItsCablesAndABadLineIsRefused() throws Exception {
		SCTextParam db = GBL.thePreferencesMenu.tLineDatabaseParam;
		File good = new File(dir, "cables.txt");
		Files.writeString(good.toPath(), "// my cables\n\"Test Line\" 75, 0.8, 0, 0, 0\n"
				+ "// overwrite\n\"Times      (LMR-400)\" 50, 0.7, 0, 0.2, 0\n");
		// The built-in cable as it appears in the model list.
		String lmr400 = "Times      (LMR-400) (50.0 ohm)";
		File bad = new File(dir, "bad.txt");
		// Unlike the good file, this line has no quoted name and no commas.
		Files.writeString(bad.toPath(), "Bad Line 75 0.8 0 0 0\n");
		try {
			TestProgram.onEdt(() -> { db.update(good.getPath(), true); return null; });
			ComponentBase line = TestProgram.insertElement(SmithComponent.SERIES_TLINE);
			type(line, "Mdl", "(Test Line) (75.0 ohm)");
			type(line, "~deg", "90");
			type(load(), "ohms", "100");
			// A quarter wave of 75 ohm line turns 100 ohm into 75^2 / 100 = 56.25 ohm.
			assertZ(new Complex(75 * 75 / 100.0, 0), zIn(line), 1e-6);
			// 0.8 * 24.59 is about 19.67 ft.
			assertEquals(0.8 * 983.5710564304461 / 10 / 4, value(line, "ft"), 1e-6);
			// an entry after "// overwrite" replaces the built-in cable of its name
			type(line, "Mdl", lmr400);
			assertEquals(0.7, value(line, "VFnom"), 1e-9);
			assertEquals(0.2, value(line, "k1"), 1e-9);

			TestProgram.onEdt(() -> { db.update(bad.getPath(), true); return null; });
			assertNull(Database.find("(Test Line) (75.0 ohm)"));
			assertNull(Database.findBestMatch("Bad Line"));
			// with the file refused the built-in cable is found under its own name again
			type(line, "Mdl", "simplified");
			type(line, "Mdl", lmr400);
			assertEquals(0.124805, value(line, "k1"), 1e-9);
		} finally {
			TestProgram.onEdt(() -> { db.update("<none>", true); return null; });
		}
	}

	@Test
	void trapsCombineTheirPartsAndTheLockKeepsResonance() throws Exception {
		// the new trap resonates at 10 MHz: 50 ohm reactances, Ql 200, Qc 2000
		Complex zl = new Complex(50 / 200.0, 50), zc = new Complex(50 / 2000.0, -50);
		int[] types = { SmithComponent.SERIES_PARALLEL_TRAP, SmithComponent.SHUNT_PARALLEL_TRAP,
				SmithComponent.SERIES_SERIES_TRAP, SmithComponent.SHUNT_SERIES_TRAP };
		for (int t : types) {
			TestProgram.newCircuit();
			ComponentBase trap = TestProgram.insertElement(t);
			boolean parallel = t == SmithComponent.SERIES_PARALLEL_TRAP || t == SmithComponent.SHUNT_PARALLEL_TRAP;
			// The parallel trap comes to about 2500 / 0.275, about 9091 ohm; the series trap is
			// the sum, about 0.275 ohm.
			Complex z = parallel ? parallel(zl, zc) : zl.plus(zc);
			assertZ(z, elementZ(trap), 1e-3 * z.magnitude());
			// the series L and C carry the line current in a series trap, the shunt branch's in a shunt one
			if (t == SmithComponent.SERIES_SERIES_TRAP || t == SmithComponent.SHUNT_SERIES_TRAP) {
				Complex i = TestProgram.onEdt(() -> ((ComponentTrap) trap).indi());
				Complex expected = TestProgram.onEdt(() -> t == SmithComponent.SERIES_SERIES_TRAP ? trap.viOutToRightScaled.i
						: trap.viOutToRightScaled.v.safeDiv(trap.abcd.c.inverse()));
				// This guard stops two zero currents from passing the comparison.
				assertTrue(expected.magnitude() > 0, "no current in " + trap);
				assertZ(expected, i, 1e-6 * expected.magnitude());
			}
		}
		// with the frequency locked a new C brings an L that keeps 10 MHz, Q-corrected or not
		ComponentBase trap = TestProgram.insertElement(SmithComponent.SERIES_PARALLEL_TRAP);
		type(trap, "F", "100p");
		// The Q-corrected L*C is scaled back by (1 + 1/Ql^2) / (1 + 1/Qc^2) with Ql 200 and Qc
		// 2000.
		double lc = value(trap, "H") * 100e-12 * (1 + 1 / 200.0 / 200) / (1 + 1 / 2000.0 / 2000);
		// 1 / W^2 is about 2.533e-16.
		assertEquals(1 / W / W, lc, 1e-6 / W / W);
		// The preference is shared by all tests, so the finally block restores it.
		PreferencesMenu.betterTrapWithLowQ.set(null, "FALSE");
		try {
			type(trap, "F", "200p");
			// Without the Q correction, L*C is exactly 1 / W^2, so 200p brings about 1.267 uH.
			assertEquals(1 / W / W, value(trap, "H") * 200e-12, 1e-6 / W / W);
			assertEquals(10, value(trap, "MHz"), 1e-6);
		} finally {
			PreferencesMenu.betterTrapWithLowQ.set(null, "TRUE");
		}
	}

	@Test
	void multiResonantFormsPutTheirOpenAndShortWhereTyped() throws Exception {
		ComponentBase lcl = TestProgram.insertElement(SmithComponent.SERIES_LCL);
		type(lcl, "oMHz", "12");
		double la = value(lcl, "Ha"), ca = value(lcl, "Fa"), lb = value(lcl, "Hb");
		// Lb in series with the La||Ca tank, inductors with Q 200
		Complex zla = new Complex(W * la / 200, W * la), zca = new Complex(0, -1 / (W * ca));
		assertZ(new Complex(W * lb / 200, W * lb).plus(parallel(zla, zca)), elementZ(lcl), 1e-3);
		// The open is checked to within 1 Hz of 12 MHz.
		assertEquals(12e6, 1 / (2 * Math.PI * Math.sqrt(la * ca)), 1);
		// the short stays at 14.14 MHz: w^2 = (La+Lb)/(La Lb Ca)
		assertEquals(2 * Math.PI * 14.142135e6, Math.sqrt((la + lb) / (la * lb * ca)), 2 * Math.PI * 100);

		// with only the open locked, and with nothing locked, a typed open frequency is where the A tank resonates
		type(lcl, "shrtFreq", "unLocked");
		type(lcl, "oMHz", "8");
		assertEquals(8e6, 1 / (2 * Math.PI * Math.sqrt(value(lcl, "Ha") * value(lcl, "Fa"))), 1);
		assertEquals(8, value(lcl, "oMHz"), 1e-6);
		type(lcl, "opnFreq", "unLocked");
		type(lcl, "oMHz", "9");
		assertEquals(9e6, 1 / (2 * Math.PI * Math.sqrt(value(lcl, "Ha") * value(lcl, "Fa"))), 1);

		// the LCC form: 1/(La (Ca+Cb)) is the short
		TestProgram.newCircuit();
		ComponentBase lcc = TestProgram.insertElement(SmithComponent.SERIES_LCC);
		type(lcc, "sMHz", "7");
		double w7 = 2 * Math.PI * 7e6;
		assertEquals(1, w7 * w7 * value(lcc, "Ha") * (value(lcc, "Fa") + value(lcc, "Fb")), 1e-6);
	}

	@Test
	void isolateTerminatesWithEachSubtype() throws Exception {
		File s1p = new File(dir, "z.s1p");
		// Gamma is j0.5 at both 5 and 15 MHz, so 10 MHz gives the same value: 50(1 + j0.5) / (1 -
		// j0.5) = 30 + j40.
		Files.writeString(s1p.toPath(), "# MHz S RI R 50\n5 0 0.5\n15 0 0.5\n");
		ComponentBase iso = TestProgram.insertElement(SmithComponent.ISOLATE_Zalt);
		type(load(), "ohms", "100");
		// ORIGINAL: cloneGen;cloneLoad terminates with a copy of the Load
		assertZ(new Complex(100, 0), zIn(iso), 1e-6);
		// Each rotate steps to the next subtype, in the order shown by these comments.
		rotate(iso); // RandX
		type(iso, "ohms", "75");
		type(iso, "johms", "-5");
		assertZ(new Complex(75, -5), zIn(iso), 1e-6);
		rotate(iso); // FILE: Γ = j0.5 is 30+j40
		type(iso, "file", s1p.getPath());
		assertZ(new Complex(30, 40), zIn(iso), 1e-6);
		rotate(iso); // EXPR: L.Z
		assertZ(new Complex(100, 0), zIn(iso), 1e-6);
	}

	@Test
	void impedanceBlocksTakeOhmsOrAFile() throws Exception {
		File s1p = new File(dir, "z.s1p");
		Files.writeString(s1p.toPath(), "# MHz S RI R 50\n5 0 0.5\n15 0 0.5\n");
		ComponentBase series = TestProgram.insertElement(SmithComponent.SERIES_Z);
		type(series, "ohms", "10");
		type(series, "johms", "20");
		// The series 10 + j20 adds to the 50 ohm Load.
		assertZ(new Complex(60, 20), zIn(series), 1e-9);
		TestProgram.newCircuit();
		ComponentBase shunt = TestProgram.insertElement(SmithComponent.SHUNT_Z);
		type(shunt, "file", s1p.getPath());
		assertZ(parallel(new Complex(30, 40), Complex.FIFTY), zIn(shunt), 1e-6);
	}

	@Test
	void transformerModelsTransformByTheTurnsRatioSquared() throws Exception {
		ComponentBase x = TestProgram.insertElement(SmithComponent.TRANSFORMER2);
		type(x, "Hr", "100u");
		type(x, "Hl", "400u");
		// coupled, k=1: 50 || jwHl seen through 2:1
		Complex coupled = parallel(Complex.FIFTY, new Complex(0, W * 400e-6)).times(0.25);
		assertZ(coupled, zIn(x), 0.05);
		type(x, "Mdl", "simplified");
		type(x, "N", "2");
		assertZ(coupled, zIn(x), 0.05);
		type(x, "Mdl", "auto");
		assertZ(new Complex(12.5, 0), zIn(x), 0.05);
		// with loose coupling the switched auto model, chosen in the preferences, is the resistor one
		// (whose 1 Mohm routing resistors across the upper winding add a fifth of an ohm here)
		type(x, "k", "0.9");
		Complex resistorAuto = zIn(x);
		PreferencesMenu.useSwitchedAutoTransformer.set(null, "TRUE");
		try {
			// Switching to coupled and back rebuilds the auto model with the preference on.
			type(x, "Mdl", "coupled");
			type(x, "Mdl", "auto");
			// The 0.5 ohm tolerance covers the fifth of an ohm added by the routing resistors.
			assertZ(resistorAuto, zIn(x), 0.5);
		} finally {
			PreferencesMenu.useSwitchedAutoTransformer.set(null, "FALSE");
		}
		type(x, "Mdl", "ideal");
		assertZ(new Complex(12.5, 0), zIn(x), 1e-3);
	}

	@Test
	void lNetworkMatcherMatchesInEachMode() throws Exception {
		ComponentBase m = TestProgram.insertElement(SmithComponent.XMATCH);
		type(load(), "ohms", "100");
		assertZ(Complex.FIFTY, zIn(m), 1e-6);
		type(m, "pass", "high");
		type(load(), "johms", "-30");
		assertZ(Complex.FIFTY, zIn(m), 1e-6);
		type(m, "R", "25");
		assertZ(new Complex(25, 0), zIn(m), 1e-6);
		type(m, "mode", "matchDrive");
		assertZ(Complex.FIFTY, zIn(m), 1e-6);
		// manual: the typed C and L in the chosen order, here low pass with the shunt C at the load
		type(m, "mode", "manual");
		type(m, "pass", "low");
		type(m, "shunt", "shunt");
		// The expected value below treats C and L as lossless, which a Q of 0 gives here.
		type(m, "Qc", "0");
		type(m, "Ql", "0");
		type(m, "F", "100p");
		type(m, "H", "1u");
		// The Load 100 - j30 in parallel with -j159.15, then j62.83 in series.
		Complex expected = parallel(new Complex(100, -30), new Complex(0, -1 / (W * 100e-12))).plus(new Complex(0, W * 1e-6));
		assertZ(expected, zIn(m), 1e-3);
	}

	@Test
	void programBlocksComputeFromTheirDefaultAndTypedPrograms() throws Exception {
		type(load(), "ohms", "100");
		ComponentBase f = TestProgram.insertElement(SmithComponent.FUNCTION);
		ComponentBase n = TestProgram.insertElement(SmithComponent.NETWORK);
		ComponentBase r = TestProgram.insertElement(SmithComponent.USE_BLOCK);
		ComponentBase d = TestProgram.insertElement(SmithComponent.DAEMON);
		// All four blocks are computed before any of them is read.
		TestProgram.repaintChart();
		// the defaults pass the load through
		for (ComponentBase cb : new ComponentBase[] { f, n, r, d })
			assertZ(new Complex(100, 0), zIn(cb), 0.01);

		// a RUSE schematic with a 50 ohm resistor from the through net to ground
		String schematic = "<Schematic><STextBlock><root/><x>470</x><y>4</y><w>191</w><h>259</h><text>//name</text></STextBlock>"
				+ "<SComponent><type>P1</type><loc>P1</loc><x>25</x><y>76</y><pin>_net3</pin><pin>_net6</pin><value>none</value></SComponent>"
				+ "<SComponent><type>P2</type><loc>P2</loc><x>356</x><y>76</y><pin>_net3</pin><pin>_net5</pin><value>none</value></SComponent>"
				+ "<SComponent><type>Resistor</type><loc>R1</loc><x>200</x><y>150</y><pin>_net3</pin><pin>_net6</pin><value>50</value></SComponent>"
				+ "<SComponent><type>LABEL</type><loc>_Label1</loc><x>25</x><y>123</y><pin>_net6</pin><value>gnd</value></SComponent>"
				+ "<SComponent><type>LABEL</type><loc>_Label0</loc><x>356</x><y>123</y><pin>_net5</pin><value>gnd</value></SComponent>"
				+ "</Schematic>";
		TestProgram.onEdt(() -> {
			((ComponentRuse) r).eParam.fromXMLLike(new XMLLike(schematic));
			// The new schematic takes effect only after a rebuild.
			Universe.queueBuild("test schematic");
			return null;
		});
		TestProgram.repaintChart();
		assertZ(parallel(new Complex(100, 0), Complex.FIFTY), zIn(r), 1e-6);

		// a D block sets another element's parameter
		ComponentBase z = TestProgram.insertElement(SmithComponent.SERIES_Z);
		// The D block names the other element by its label, so renaming z would break the program.
		TestProgram.typeProgram(((ComponentFunc) d).eParam, z.getSweeperLabel() + ".ohms = 25;");
		TestProgram.repaintChart();
		assertEquals(25, value(z, "ohms"), 1e-9);
	}

	@Test
	void scatteringBlockTakesValuesOrAFileInEachDirection() throws Exception {
		ComponentBase s = TestProgram.insertElement(SmithComponent.SCATTERING);
		// a 50 ohm series resistor: s11 = s22 = 1/3, s21 = s12 = 2/3
		type(s, "s11r", "0.333333333333");
		type(s, "s22r", "0.333333333333");
		type(s, "s21r", "0.666666666667");
		type(s, "s12r", "0.666666666667");
		assertZ(new Complex(100, 0), zIn(s), 1e-6);
		type(s, "dir", "-(2<>1)");
		// The negated form takes the series 50 ohm away: 50 - 50 = 0.
		assertZ(Complex.ZERO, zIn(s), 1e-6);
		// with s22 = 0 the port facing the load matters: 2<>1 puts port 2 at the load
		type(s, "s22r", "0");
		type(s, "dir", "2 <> 1");
		assertZ(new Complex(100, 0), zIn(s), 1e-6);
		type(s, "dir", "1 <> 2");
		assertZ(Complex.FIFTY, zIn(s), 1e-6);
		// the negated form undoes the block: 1<>2 turns 200 into 100, so -(1<>2) turns 100 into 200
		type(s, "dir", "-(1<>2)");
		type(load(), "ohms", "100");
		assertZ(new Complex(200, 0), zIn(s), 1e-6);

		TestProgram.newCircuit();
		File s2p = new File(dir, "s.s2p");
		// In the Touchstone order s11, s21, s12, s22, this file has s22 = 0, as in the typed case,
		// so the two directions again give 100 and 50.
		Files.writeString(s2p.toPath(), "# MHz S RI R 50\n5 0.333333333333 0 0.666666666667 0 0.666666666667 0 0 0\n"
				+ "15 0.333333333333 0 0.666666666667 0 0.666666666667 0 0 0\n");
		ComponentBase f = TestProgram.insertElement(SmithComponent.SCATTERING);
		type(f, "file", s2p.getPath());
		assertZ(new Complex(100, 0), zIn(f), 1e-6);
		type(f, "dir", "1 <> 2");
		assertZ(Complex.FIFTY, zIn(f), 1e-6);
	}

	@Test
	void badValuesUnitsAndLabelsAreRefused() throws Exception {
		ComponentBase c = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		// Both refused values leave the default capacitor, whose reactance is 50 ohm: about 318.3
		// pF.
		assertFalse(type(c, "F", "10 zz"));
		assertFalse(type(c, "F", "1q"));
		assertEquals(1 / W / 50, value(c, "F"), 1e-13);
		ComponentBase z = TestProgram.insertElement(SmithComponent.SERIES_Z);
		assertFalse(type(z, "johms", "20k"));
		assertTrue(type(z, "johms", "9k"));
		// an element name must be letters and digits, start with a letter and not be a builtin constant
		for (String bad : new String[] { "9C", "C-1", "Conductivities", z.getSweeperLabel() })
			assertFalse(TestProgram.onEdt(() -> {
				// The last candidate is the other element's own label, so a duplicate name is
				// refused as well.
				c.sweepLabel.setText(bad);
				return GBL.theCircuitMenu.labelsOK();
			}), bad);
		assertTrue(TestProgram.onEdt(() -> {
			// The valid name is accepted, so the refusals came from the names; it also leaves c
			// with a usable label.
			c.sweepLabel.setText("Cx2");
			return GBL.theCircuitMenu.labelsOK();
		}));
	}
}
