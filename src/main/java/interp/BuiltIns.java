package interp;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.Marker;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;
import jalnobex.TheSquareChart;

import bands.BandMenu;

import ccs.CCSUtils;

import components.BodyGraphic;
import components.ComponentBase;
import components.ComponentLoad;
import components.Isolator;

import dsp.DSPWrapper;

import elvatro.Compute;
import elvatro.Database;
import elvatro.Entry;

import evbeBex.EvbeBex;
import evbeBex.EvbeBexEnv;
import evbeBex.EvbeBexEnv.PlotCmd;
import evbeBex.PenColor;
import evbeBex.PenStroke;
import evbeBex.PlotPen;

import evsaZa.MyPrintStream;

import ixneVik.GenericSerialPort;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import lists.ComplexList;
import lists.ComplexListList;

import nec2.DisplayNotes;
import nec2.GroundSpec;
import nec2.NECRender;
import nec2.Task;

import obveDex.Netlist2;

import parameters.ValueOfPair;

import params.SCSelectParam;
import params.SCSimpleParam;

import splines.AnvilSpline;

import storage.Memory;
import storage.Storage;
import storage.StorageIndirect;

import utilities.FuzzyFind;
import utilities.SmallShapes;

/**
 * The language's table of built-in functions. Each entry names a routine, the spaces (bits of
 * Syntax.builtInSpace) it is visible in and the argument counts it accepts. A routine receives its
 * arguments unevaluated and evaluates them itself, so by-reference and lazily evaluated arguments
 * are possible. The table is built once; the static helpers below are called by the rest of the
 * program.
 */
public class BuiltIns {
	/**
	 * count of errors reported by the built-in routines
	 */
	public static int errorSomewhere = 0;

	/**
	 * Hatch tags accepted by a circle plot; a leading '-' hatches outside the circle.
	 */
	public static String[] fillTypes = { "/", "|", "\\", "=", "-/", "-|", "-\\", "-=" };

	/**
	 * Work done by a built-in: the arguments arrive unevaluated. A constant built-in is called with
	 * (null,null) while parsing.
	 */
	public interface Routine {
		Object routine(Environment e, SetGet[] args);
	}

	/**
	 * One entry of the table. The same name may appear more than once, with different argument
	 * counts.
	 */
	public static class BuiltInInstruction {
		public String name;
		public Routine routine;
		public ArrayList<String> keywords = new ArrayList<String>();
		int space;
		/**
		 * -1 allows the name without an argument list (and with none inside one).
		 */
		int minArgs;
		int maxArgs;

		BuiltInInstruction(String n, int sp, int min, int max, Routine r, String... kws) {
			name = n;
			space = sp;
			minArgs = min;
			maxArgs = max;
			routine = r;
			for (String k : kws)
				keywords.add(k);
		}

		public boolean hasKeyword(String k) {
			return keywords.contains(k);
		}

		boolean visibleIn(int sp) {
			return (space & sp) != 0;
		}

		boolean accepts(int argCount) {
			// A negative count means use without an argument list, which only a BARE entry
			// accepts.
			if (argCount < 0)
				return minArgs < 0;
			// A BARE entry also accepts 0 to maxArgs inside a list: Vary (BARE, 3) takes none to
			// three, Select (2, MANY) is never bare.
			return argCount >= Math.max(minArgs, 0) && argCount <= maxArgs;
		}
	}

	/**
	 * The values a plot built-in hands to EvbeBex.commonWrapper.
	 */
	public static class PlotArgs {
		public String axisName;
		public String axisLabel;
		public PlotPen plotPen;
		public String lineType;
		public Complex value1;
		public String tag;
		public Complex value;
	}

	// spaces, the bits of Syntax.builtInSpace
	static final int DRIVE = 1, NET = 2, PLOT = 4, GEN = 8, CLONEGEN = 0x10, SWEEP = 0x20, CLONELOAD = 0x40;
	static final int ALL = DRIVE | NET | PLOT | GEN | CLONEGEN | SWEEP | CLONELOAD;
	static final int NOTNET = ALL & ~NET;
	static final int PROG = GEN | NET;
	/**
	 * Used as minArgs only; see accepts.
	 */
	static final int BARE = -1;
	static final int MANY = Integer.MAX_VALUE;

	/**
	 * Markers stored among an entry's keywords, not names of built-ins.
	 */
	static final String ISCONSTANT = "<IsConstant>";
	static final String NECFUNCTION = "<NECFunction>";

	/**
	 * Must come before the static block, which fills it; static initializers run in textual order.
	 */
	static HashMap<String, ArrayList<BuiltInInstruction>> table = new HashMap<String, ArrayList<BuiltInInstruction>>();
	static BuiltIns theBuiltIns = new BuiltIns();

	public static BuiltIns getBuiltIns() {
		return theBuiltIns;
	}

	static void def(String name, int space, int min, int max, Routine r, String... keywords) {
		// A repeated name appends, and lookups take the first suitable entry, so the order of the
		// defs matters.
		ArrayList<BuiltInInstruction> lst = table.get(name);
		if (lst == null) {
			lst = new ArrayList<BuiltInInstruction>();
			table.put(name, lst);
		}
		lst.add(new BuiltInInstruction(name, space, min, max, r, keywords));
	}

	interface FOfC {
		Complex f(Complex z);
	}

	static void math(String name, FOfC f) {
		// Every math function is visible everywhere and takes exactly one number; anything else is
		// an error.
		def(name, ALL, 1, 1, (e, a) -> f.f(num(e, a[0])));
	}

	static final double LN10 = Math.log(10.0);

	static {
		// ---- internal built-ins Syntax generates; their layouts are fixed by the parser
		def("<PlotCommand>", ALL, BARE, MANY, (e, a) -> EvbeBex.plotCommand(e, a));
		def("<WriteDataOrLegend>", ALL, BARE, MANY, (e, a) -> EvbeBex.writeDataOrLegend(e, a));
		def("<netlistStamp>", ALL, BARE, MANY, (e, a) -> netlistStamp(e, a));
		def("<computeZ>", ALL, BARE, MANY, (e, a) -> computeZ(e, a));
		def("<MHz>", ALL, BARE, MANY, (e, a) -> getOperatingMHz(e));
		def("<Zo>", ALL, BARE, MANY, (e, a) -> GBL.getOperatingZnaught());
		def("<elvatroLookup>", ALL, BARE, MANY, (e, a) -> elvatroLookup(e, a));
		def("<necInitBlock>", ALL, BARE, MANY, (e, a) -> {
			task(e, a[0]).init();
			return null;
		});
		def("<necGetYParams>", ALL, BARE, MANY, (e, a) -> necGetYParams(e, a));
		def("NECPoint", ALL, BARE, MANY, (e, a) -> necPoint(e, a));
		def("Complex", ALL, BARE, MANY, (e, a) -> makeComplex(e, a));
		def("BuildArray", ALL, BARE, MANY, (e, a) -> buildArray(e, a));
		def("<colonOperation>", ALL, BARE, MANY, (e, a) -> colonOperation(e, a));
		def("<exprSingleton>", ALL, BARE, MANY, (e, a) -> exprSingleton(e, a));
		// the dots flag is appended after the count is checked
		def("Vary", SWEEP, BARE, 3, (e, a) -> vary(e, a));
		def("<initSelectParam>", ALL, BARE, MANY, (e, a) -> {
			SetGet addr = ICode.getAddrOf(e, a[0], false);
			if (addr instanceof SCSelectParam)
				((SCSelectParam) addr).initOptions();
			return null;
		});
		def("<DragTune>", ALL, BARE, MANY, (e, a) -> dragTune(e, a));
		def("<autoDialect>", ALL, BARE, MANY, (e, a) -> autoDialect(e, a));
		def("<questionPrint>", ALL, BARE, MANY, (e, a) -> {
			ClassStruct cls = e.getInClass();
			// Outside a class this prints and returns null.
			Object v = (cls == null) ? null : cls.presentValue;
			stdout(e).println(ICode.stringify(e, v));
			return v;
		});
		def("pl", ALL, BARE, MANY, (e, a) -> print(stdout(e), e, a, true));
		def("pe", ALL, BARE, MANY, (e, a) -> print(stderr(e), e, a, false));
		def("el", ALL, BARE, MANY, (e, a) -> print(stderr(e), e, a, true));
		def("<getFileParamValue>", ALL, BARE, MANY, (e, a) -> {
			SetGet at = a[0];
			// Each later argument indexes into the element the previous one found, a[1] first.
			for (int i = 1; i < a.length; i++)
				at = ICode.findArrayElement(e, a[i], at);
			return at.get(e);
		});

		// ---- printing
		def("println", ALL, 0, MANY, (e, a) -> print(stdout(e), e, a, true));
		def("print", ALL, 0, MANY, (e, a) -> print(stdout(e), e, a, false));
		def("errorOut", ALL, 0, MANY, (e, a) -> print(stderr(e), e, a, false));
		def("errorOutln", ALL, 0, MANY, (e, a) -> print(stderr(e), e, a, true));

		// ---- general
		def("Poke", ALL, 2, 2, (e, a) -> poke(e, a));
		def("poke", ALL, 2, 2, (e, a) -> poke(e, a));
		def("SizeOf", ALL, 1, 1, (e, a) -> sizeOf(e, a));
		def("Select", ALL, 2, MANY, (e, a) -> {
			int i = integer(e, a[0]);
			// Only the chosen argument is evaluated: Select(1, x, y) gives y and never touches x.
			if (i < 0 || i >= a.length - 1)
				error(a[0], "Selection out of range:" + i);
			return a[i + 1].get(e);
		});
		def("Min", ALL, 1, MANY, (e, a) -> minOrMax(e, a, -1));
		def("Max", ALL, 1, MANY, (e, a) -> minOrMax(e, a, 1));
		// The current time in milliseconds, as the dictionary member millis.
		def("Time", ALL, BARE, 0, (e, a) -> Dictionary.createDictionary("millis", new Complex(System.currentTimeMillis())));
		def("_Stamp", ALL, 1, 1, (e, a) -> stamp(e, a));
		def("_ApplyV", ALL, 3, 3, (e, a) -> applyV(e, a));
		def("GetPreferences", ALL, 0, 0, (e, a) -> PreferencesMenu.getDictionary());
		def("SetReadOnly", ALL, 2, 2, (e, a) -> {
			SetGet addr = ICode.getAddrOf(e, a[0], false);
			// The address is found before the flag is evaluated.
			boolean ro = isTrue(a[1].get(e));
			addr.setReadOnly(ro);
			return new Complex(ro);
		});

		// ---- maths
		math("Real", z -> new Complex(z.real()));
		math("Imag", z -> new Complex(z.imag()));
		math("Conj", z -> z.conj());
		math("Exp", z -> z.exp());
		math("Ln", z -> z.log());
		math("Log10", z -> {
			Complex ln = z.log();
			// Both parts of ln z are divided by ln 10, so Log10(100) is 2.
			return new Complex(ln.real() / LN10, ln.imag() / LN10);
		});
		math("Abs", z -> new Complex(z.magnitude()));
		math("Mag", z -> new Complex(z.magnitude()));
		// Each part is truncated toward zero: -2.5 gives -2.
		math("Int", z -> new Complex(truncate(z.real()), truncate(z.imag())));
		// IndB is given |z|², not |z|.
		math("IndB", z -> new Complex(SCMath.indB(z.magnitude() * z.magnitude())));
		math("Sqrt", z -> z.sqrt());
		math("Sin", z -> z.sin());
		math("Cos", z -> z.cos());
		math("Tan", z -> z.tan());
		math("Sinh", z -> z.sinh());
		math("Cosh", z -> z.cosh());
		math("Tanh", z -> z.tanh());
		math("Asinh", z -> z.asinh());
		math("Acosh", z -> z.acosh());
		math("Atanh", z -> z.atanh());
		math("Asin", z -> asin(z));
		// A real in -1..1 uses Math.acos directly; anything else is pi/2 minus asin(z).
		math("Acos", z -> (z.imag() == 0 && Math.abs(z.real()) <= 1) ? new Complex(Math.acos(z.real()))
				: new Complex(Math.PI / 2).minus(asin(z)));
		// Atan gives the angle of z in radians (atan2 of its imaginary and real parts), not the arctangent of z
		math("Atan", z -> new Complex(z.radians()));
		// Arguments are y then x; only their real parts count.
		def("Atan2", ALL, 2, 2, (e, a) -> new Complex(Math.atan2(num(e, a[0]).real(), num(e, a[1]).real())));
		def("matrixSolve", ALL, 1, MANY, (e, a) -> CCSUtils.matrixSolve(e, a));
		// which picks the routine in dsp: 0 fft, 1 ifft, 2 magphz.
		def("fft", ALL, 5, 5, (e, a) -> dsp(e, a, 0));
		def("ifft", ALL, 5, 5, (e, a) -> dsp(e, a, 1));
		def("magphz", ALL, 5, 5, (e, a) -> dsp(e, a, 2));
		def("xdft", ALL, 2, 3, (e, a) -> xdft(e, a));
		def("Spline", ALL, 1, 2, (e, a) -> spline(e, a), "rectangular", "polar");

		// ---- F-block elements (not in netlists, where the names start element lines)
		def("T", NOTNET, 5, 10, (e, a) -> tLine(e, a));
		def("C", NOTNET, 1, 3, (e, a) -> lOrC(e, a, 'C'));
		def("L", NOTNET, 1, 3, (e, a) -> lOrC(e, a, 'L'));
		// Only the real part of the argument is used, as resistance here and as reactance in X.
		def("R", NOTNET, 1, 1, (e, a) -> new Complex(num(e, a[0]).real()));
		def("X", NOTNET, 1, 1, (e, a) -> new Complex(0, num(e, a[0]).real()));

		// ---- generator drives: the voltage across Zin
		def("useZo", DRIVE, BARE, 1, (e, a) -> drive(e, useZoWorker(GBL.getOperatingZnaught(), zin(e, a))
				.times(Math.sqrt(opt(e, a, 0, Complex.ONE).real()))));
		def("xMtch", DRIVE, BARE, 1, (e, a) -> drive(e, vToGetPowerInto(opt(e, a, 0, Complex.ONE), zin(e, a))));
		// outputZ([Zs[, W]]): W watts available from Zs, Zo when Zs is missing.
		def("outputZ", DRIVE, BARE, 2, (e, a) -> drive(e, useZoWorker(opt(e, a, 0, GBL.getOperatingZnaught()), zin(e, a))
				.times(Math.sqrt(opt(e, a, 1, Complex.ONE).real()))));
		def("Thev", DRIVE, BARE, 3, (e, a) -> thev(e, a));
		// The drive is set by the operating Zo, whatever Zin is.
		def("fixedV", DRIVE, BARE, 1, (e, a) -> drive(e, vToGetPowerInto(opt(e, a, 0, Complex.ONE), GBL.getOperatingZnaught())));
		def("forXfer", DRIVE, BARE, 0, (e, a) -> {
			Complex z = zin(e, a);
			// 2·Zin/(Zo+Zin), which is 1 when Zin equals Zo.
			return drive(e, Complex.TWO.times(z).safeDiv(GBL.getOperatingZnaught().plus(z)));
		});
		// The voltage itself, 1 when missing.
		def("absV", DRIVE, BARE, 1, (e, a) -> drive(e, opt(e, a, 0, Complex.ONE)));
		def("cloneGen", CLONEGEN, BARE, 0, (e, a) -> drive(e, GBL.theGenerator.executeClone(zin(e, a))));
		def("cloneLoad", CLONELOAD, BARE, 0, (e, a) -> cloneLoad(e, a));

		// ---- plots (plot expressions and the RUSE schematics' plot lines)
		def("Wave", NET | PLOT, 2, 6, (e, a) -> plot(e, a, PlotCmd.WAVECMD, "wave", "y1"));
		def("RMS", NET | PLOT, 2, 6, (e, a) -> plot(e, a, PlotCmd.RMSCMD, null, "y1"));
		def("Smith", NET | PLOT, 2, 5, (e, a) -> plot(e, a, PlotCmd.PLOTCMD, null, "Smith"));
		def("Power", NET | PLOT, 2, 5, (e, a) -> plot(e, a, PlotCmd.TOTALPOWER, null, "PWR"));
		def("Swr", NET | PLOT, 2, 2, (e, a) -> swr(e, a));
		// as PlotSelection writes it: a netlist would otherwise read "SWR(" as a switch line
		def("SWR", NET | PLOT, 2, 2, (e, a) -> swr(e, a));

		// ---- the rest of the program
		def("Beep", PROG, BARE, 0, (e, a) -> {
			Toolkit.getDefaultToolkit().beep();
			return null;
		});
		def("BodyGraphic", PROG, 1, MANY, (e, a) -> bodyGraphic(e, a), "line", "arc", "cap", "tLine", "ind", "res", "imp");
		def("AddNECDisplayNote", PROG, 2, MANY, (e, a) -> addNECDisplayNote(e, a));
		// NECFUNCTION is a marker; the other keywords are the ground type names.
		def("NECGround", PROG, 1, 3, (e, a) -> necGround(e, a), NECFUNCTION, "NONE", "SOMMERFELD", "PERFECT", "MININEC");
		def("ShowDialog", PROG, 2, MANY, (e, a) -> showDialog(e, a));
		def("Process", PROG, 1, 2, (e, a) -> process(e, a));
		def("SerialPort", PROG, 1, 1, (e, a) -> {
			try {
				return GenericSerialPort.open(string(e, a[0]), false);
			} catch (Exception ex) {
				return error(a[0], "Can't open port:" + ex.getMessage());
			}
		});

		// ---- dictionaries
		def("Conductivities", ALL, BARE, 0, (e, a) -> conductivities(), ISCONSTANT);
		def("Preferences", ALL, BARE, 0, (e, a) -> PreferencesMenu.getDictionary());
		def("SquareChart", ALL, BARE, 0, (e, a) -> TheSquareChart.asClass());
		// Two entries share the name: bare gives every band, two arguments look one up; the
		// argument count picks the entry.
		def("Bands", ALL, BARE, 0, (e, a) -> BandMenu.getAnArray());
		def("Bands", ALL, 2, 2, (e, a) -> BandMenu.getBandLineFor(string(e, a[0]), num(e, a[1]).real()));
		def("Markers", ALL, BARE, 0, (e, a) -> {
			AnArray rval = new AnArray();
			// Iterates a copy of the marker list; markers without a dictionary are left out.
			for (Marker m : new ArrayList<Marker>(Marker.getMarkers())) {
				Dictionary d = m.getDictionary();
				if (d != null)
					rval.append(d);
			}
			return rval;
		});
	}

	// ====================================================================== table lookups

	/**
	 * The instruction named t visible in space, whatever its argument count.
	 */
	public static BuiltInInstruction isBuiltIn(int space, Token t) {
		ArrayList<BuiltInInstruction> lst = table.get(t.gets());
		if (lst == null)
			return null;
		// The first entry visible in the space wins, whatever its argument count.
		for (BuiltInInstruction bi : lst)
			if (bi.visibleIn(space))
				return bi;
		return null;
	}

	/**
	 * A built-in in any space; such names can't be parameters.
	 */
	public static boolean isBuiltIn(Token t) {
		return table.get(t.gets()) != null;
	}

	/**
	 * Names a built-in constant (folded while parsing), not allowed as an element label.
	 */
	public static boolean isBuiltinConstant(String name) {
		ArrayList<BuiltInInstruction> lst = table.get(name);
		if (lst == null)
			return false;
		for (BuiltInInstruction bi : lst)
			if (bi.hasKeyword(ISCONSTANT))
				return true;
		return false;
	}

	/**
	 * The instruction named t, visible in space, that takes argCount arguments; -1 asks for use
	 * without an argument list.
	 */
	public BuiltInInstruction argCountOK(int space, Token t, int argCount) {
		ArrayList<BuiltInInstruction> lst = table.get(t.gets());
		if (lst == null)
			return null;
		// Entries are tried in the order they were defined.
		for (BuiltInInstruction bi : lst)
			if (bi.visibleIn(space) && bi.accepts(argCount))
				return bi;
		return null;
	}

	/**
	 * The closest candidates as a hint, or null.
	 */
	public String fuzzyMatch(String what, ArrayList<String> candidates) {
		// An empty candidate list gives null without calling FuzzyFind.
		if (candidates == null || candidates.size() == 0)
			return null;
		ArrayList<FuzzyFind.Result> rslts = FuzzyFind.fuzzyFind(candidates.toArray(new String[0]), what);
		return FuzzyFind.rank(rslts, what);
	}

	/**
	 * The EvalPhase named name, null for an unknown name, and for a null name the list of legal
	 * names.
	 */
	public static Object isAnEvalPhase(String name) {
		if (name == null) {
			// Each name is preceded by a space.
			String rval = "";
			for (EvalPhase phz : EvalPhase.values())
				rval += " " + phz;
			return rval;
		}
		for (EvalPhase phz : EvalPhase.values())
			if (phz.name().equals(name))
				return phz;
		return null;
	}

	/**
	 * Clears the state built-ins keep from one build to the next.
	 */
	public static void reset() {
		// Each shared list is cleared under its own lock, the lock showDialog and process also
		// take.
		synchronized (ICode.pointsToExecute) {
			ICode.pointsToExecute.clear();
		}
		EvbeBexEnv.lastPlotWriteItem = null;
		synchronized (dialogs) {
			for (InterpDialog d : dialogs)
				vanish(d);
			dialogs.clear();
		}
		// Only processes that have started are sent "kill"; every one is dropped from the list.
		synchronized (processes) {
			for (AnvilProcess p : processes)
				if (p.process != null)
					p.setStatus("kill");
			processes.clear();
		}
	}

	// ====================================================================== helpers for the tree

	/**
	 * null, "no", zero and false are false; anything else is true.
	 */
	public static boolean isTrue(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		// Everything but Boolean is left to ICode.anyKindOfYes.
		return ICode.anyKindOfYes(v);
	}

	/**
	 * Always throws; the return type lets callers write return error(...) where a value is
	 * expected.
	 */
	static Storage error(Object src, String msg) {
		errorSomewhere++;
		throw new InterpException(src, msg);
	}

	static MyPrintStream findStream(Environment e, String name) {
		if (e == null)
			return null;
		Storage st = e.findStorageFor(name);
		if (st == null)
			return null;
		// Read with no environment.
		Object v = st.get(null);
		if (v instanceof MyPrintStream)
			return (MyPrintStream) v;
		return null;
	}

	/**
	 * The output pane of the program in e, else standard output as it is now.
	 */
	static MyPrintStream stdout(Environment e) {
		MyPrintStream rval = findStream(e, "stdout");
		if (rval != null)
			return rval;
		// A new stream on every call, wrapping System.out as it is at that moment.
		return new MyPrintStream("stdout", System.out, null);
	}

	/**
	 * The error pane of the program in e, else standard error as it is now.
	 */
	public static MyPrintStream stderr(Environment e) {
		MyPrintStream rval = findStream(e, "stderr");
		if (rval != null)
			return rval;
		return new MyPrintStream("stderr", System.err, null);
	}

	/**
	 * A number MHz visible in e, else the generator's frequency.
	 */
	public static Complex getOperatingMHz(Environment e) {
		if (e != null) {
			// Only a number counts; a MHz of another kind falls back to the generator.
			Object v = e.findValueFor("MHz", (Object) null);
			if (v instanceof Complex)
				return (Complex) v;
		}
		return new Complex(GBL.getOperatingMHz());
	}

	/**
	 * arg's value, which must be a whole real number.
	 */
	public static Complex mustBeInteger(Environment e, SetGet arg, String msg) {
		Object v = arg.get(e);
		if (!(v instanceof Complex))
			ICode.error(arg, msg);
		Complex c = (Complex) v;
		// An imaginary part or a fractional real is rejected: 3 passes, 3.5 and 3+1j do not.
		if (c.imag() != 0 || c.real() != Math.rint(c.real()))
			ICode.error(arg, msg);
		return c;
	}

	/**
	 * Runs the final code of cs with its read-only Zin standing for zin; the result if a number,
	 * else NaN.
	 */
	public static Complex executeFinalsWithZinSet(ClassStruct cs, Complex zin) {
		if (cs == null)
			return Complex.NaN;
		Dictionary holder = null;
		Storage old = null;
		// Walks down the chain to the first dictionary holding Zin, visible or hidden; holder is
		// where it was found.
		for (Dictionary d = cs; d != null && old == null; d = d.down) {
			old = d.get("Zin");
			holder = d;
			if (old == null && d instanceof ClassStruct) {
				old = ((ClassStruct) d).hiddenMembers.get("Zin");
				holder = ((ClassStruct) d).hiddenMembers;
			}
		}
		Object rval;
		try {
			// With no Zin anywhere the finals run unchanged.
			if (old == null) {
				rval = cs.executeFinals();
			} else {
				// The swap is done under holder's lock, and finally puts the original back even
				// when the finals throw.
				synchronized (holder) {
					Storage tmp = new Memory("Zin", zin, true);
					holder.replace(old, tmp);
					try {
						rval = cs.executeFinals();
					} finally {
						holder.replace(tmp, old);
					}
				}
			}
		} catch (InterpException ie) {
			// already reported at its source by the statement that failed
			return Complex.NaN;
		}
		if (rval instanceof Complex)
			return (Complex) rval;
		return Complex.NaN;
	}

	/**
	 * The voltage across z that dissipates power: |V|² = P·|z|²/Re z.
	 */
	public static Complex vToGetPowerInto(Complex power, Complex z) {
		double m = z.magnitude();
		// From P = |V|²·Re z/|z|²; for example P = 1 into 50 ohms gives about 7.07 V.
		return new Complex(Math.sqrt(power.real() * m * m / z.real()));
	}

	/**
	 * The voltage across zl from a source zs with one watt available.
	 */
	public static Complex useZoWorker(Complex zs, Complex zl) {
		// 2·sqrt(Re zs) is the source voltage that puts one watt into a matched load; zl/(zs+zl)
		// divides it. With zs = zl = 50 that is 14.14 V times 0.5, 7.07 V. The drives multiply by
		// sqrt(watts), since power goes as voltage squared.
		double v1watt = Math.sqrt(zs.real()) * 2.0;
		return zl.safeDiv(zs.plus(zl)).times(v1watt);
	}

	/**
	 * Index in SmallShapes.shapeNames of the first String tag naming a shape, else -1.
	 */
	public static int hasDotTypeTag(ArrayList<Object> tags) {
		if (tags == null)
			return -1;
		for (Object o : tags) {
			if (!(o instanceof String))
				continue;
			int i = SmallShapes.getIndexOf((String) o);
			if (i >= 0)
				return i;
		}
		return -1;
	}

	public static Complex[] arrayElementsToComplexArray(AnArray a) {
		return toComplexArray(a);
	}

	public static Complex[] arrayElementsToComplexArray(ArrayList<Complex> a) {
		return toComplexArray(a);
	}

	/**
	 * Flattens nested arrays row first; every element must be a number.
	 */
	static Complex[] toComplexArray(Object a) {
		Object[] flat = AnvilUtils.rowFirstVector(a, a);
		Complex[] rval = new Complex[flat.length];
		for (int i = 0; i < flat.length; i++) {
			if (!(flat[i] instanceof Complex))
				error(a, "This isn't a number:" + flat[i]);
			rval[i] = (Complex) flat[i];
		}
		return rval;
	}

	/**
	 * One AnArray of tokens per line; tokens that read as numbers become numbers.
	 */
	public static AnArray tokenizeLines(ArrayList<String> lines, String regex) {
		AnArray rval = new AnArray();
		for (String line : lines) {
			AnArray tokens = new AnArray();
			for (String tok : line.split(regex)) {
				// split leaves an empty token when a line starts with a separator; it is skipped.
				if (tok.length() == 0)
					continue;
				Object val = tok;
				try {
					// Whatever Double.parseDouble accepts becomes a number, "NaN" and "Infinity"
					// included; other tokens stay strings.
					val = new Complex(Double.parseDouble(tok));
				} catch (NumberFormatException nfe) {
				}
				tokens.append(val);
			}
			rval.append(tokens);
		}
		return rval;
	}

	/**
	 * The inverse of tokenizeLines: each element is a line, an array's tokens joined by separator
	 * (a space when null).
	 */
	public static ArrayList<String> untokenizeLines(AnArray a, String separator) {
		if (separator == null)
			separator = " ";
		ArrayList<String> rval = new ArrayList<String>();
		for (Storage st : a) {
			Object line = st.get(null);
			// A line that is not an array is written as a single token.
			if (line instanceof AnArray) {
				String s = "";
				String prefix = "";
				for (Storage tok : (AnArray) line) {
					s += prefix + tokenString(tok.get(null));
					prefix = separator;
				}
				rval.add(s);
			} else
				rval.add(tokenString(line));
		}
		return rval;
	}

	static String tokenString(Object tok) {
		if (tok instanceof Complex)
			return ((Complex) tok).fullPrecisionString();
		return "" + tok;
	}

	// ====================================================================== argument helpers

	static Complex num(Environment e, SetGet a) {
		Object v = a.get(e);
		if (!(v instanceof Complex))
			error(a, "Expected a number, got:" + ICode.showQuotes(v));
		return (Complex) v;
	}

	static int integer(Environment e, SetGet a) {
		return (int) mustBeInteger(e, a, "Expected an integer").real();
	}

	static String string(Environment e, SetGet a) {
		Object v = a.get(e);
		if (!(v instanceof String))
			error(a, "Expected a string, got:" + ICode.showQuotes(v));
		return (String) v;
	}

	/**
	 * Argument i as a number; missing or empty gives dflt.
	 */
	static Complex opt(Environment e, SetGet[] a, int i, Complex dflt) {
		if (a == null || i >= a.length)
			return dflt;
		Object v = a[i].get(e);
		// A null value counts as missing.
		if (v == null)
			return dflt;
		if (!(v instanceof Complex))
			error(a[i], "Expected a number, got:" + ICode.showQuotes(v));
		return (Complex) v;
	}

	static double truncate(double d) {
		return d < 0 ? Math.ceil(d) : Math.floor(d);
	}

	static Complex asin(Complex z) {
		// A real in -1..1 keeps a real result; elsewhere the complex formula applies.
		if (z.imag() == 0 && Math.abs(z.real()) <= 1)
			return new Complex(Math.asin(z.real()));
		// -j ln(jz + sqrt(1 - z²))
		Complex root = Complex.ONE.minus(z.times(z)).sqrt();
		return Complex.J.times(z).plus(root).log().times(Complex.MINUSJ);
	}

	/**
	 * The element whose program runs in e.
	 */
	static ComponentBase hostComponent(Environment e) {
		// The nearest class down the stack that belongs to an element.
		for (Dictionary d = e.stack; d != null; d = d.down)
			if (d instanceof ClassStruct && ((ClassStruct) d).componentBase != null)
				return ((ClassStruct) d).componentBase;
		return null;
	}

	static Task task(Environment e, SetGet a) {
		Object t = a.get(e);
		if (!(t instanceof Task))
			error(a, "INTERNAL ERROR expected NEC task:" + t);
		return (Task) t;
	}

	// ====================================================================== routines

	static Object print(MyPrintStream out, Environment e, SetGet[] a, boolean newLine) {
		String s = "";
		String prefix = "";
		Object last = null;
		// A bare call has no arguments and prints an empty line; the value returned is the last
		// argument's, or null.
		if (a != null)
			for (SetGet arg : a) {
				last = arg.get(e);
				s += prefix + ICode.stringify(e, last);
				prefix = " ";
			}
		if (newLine)
			out.println(s);
		else
			out.print(s);
		return last;
	}

	static Object poke(Environment e, SetGet[] a) {
		// The address is taken before the value is evaluated.
		SetGet target = ICode.getAddrOf(e, a[0], true);
		Object v = a[1].get(e);
		target.set(e, v);
		return v;
	}

	static Object sizeOf(Environment e, SetGet[] a) {
		Object v = a[0].get(e);
		if (v instanceof String)
			return new Complex(((String) v).length());
		if (v instanceof AnArray)
			return new Complex(((AnArray) v).size());
		if (v instanceof ArrayList)
			return new Complex(((ArrayList<?>) v).size());
		// Numbers and every other kind are errors.
		return error(a[0], "Can't take the size of:" + ICode.showQuotes(v));
	}

	static Object minOrMax(Environment e, SetGet[] a, int sign) {
		Complex rval = num(e, a[0]);
		for (int i = 1; i < a.length; i++) {
			Complex c = num(e, a[i]);
			// sign -1 keeps the smaller and 1 the larger; ties keep the earlier argument.
			if (c.compareTo(rval) * sign > 0)
				rval = c;
		}
		return rval;
	}

	static Object stamp(Environment e, SetGet[] a) {
		Object v = a[0].get(e);
		if (!(v instanceof ClassStruct))
			error(a[0], "Expected a class to stamp");
		ClassStruct cls = (ClassStruct) v;
		// Stamped in a fresh environment rooted at the class, not the caller's.
		cls.stamp(new Environment(cls));
		return cls;
	}

	static Object applyV(Environment e, SetGet[] a) {
		Object v = a[0].get(e);
		Complex v1 = num(e, a[1]);
		Complex v2 = num(e, a[2]);
		// A netlist gives applyV's result; a class gives itself back.
		if (v instanceof Netlist2)
			return ((Netlist2) v).applyV(v1, v2);
		if (v instanceof ClassStruct) {
			((ClassStruct) v).applyV(v1, v2);
			return v;
		}
		return error(a[0], "Expected a netlist or a class");
	}

	/**
	 * Stamps the element a[0] with the values of the rest. A database entry gives its six values;
	 * arrays are flattened row first.
	 */
	static Object netlistStamp(Environment e, SetGet[] a) {
		Object el = a[0].get(e);
		if (!(el instanceof Netlist2.ElementStructure))
			error(a[0], "INTERNAL ERROR not a netlist element:" + el);
		ArrayList<Object> values = new ArrayList<Object>();
		for (int i = 1; i < a.length; i++) {
			Object v = a[i].get(e);
			// An entry adds six values in the order of T's long layout: vf, Zo, k0, k1, k2, name.
			if (v instanceof Entry) {
				Entry en = (Entry) v;
				values.add(new Complex(en.nomVF));
				values.add(new Complex(en.nomZo));
				values.add(new Complex(en.k0));
				values.add(new Complex(en.k1));
				values.add(new Complex(en.k2));
				values.add(en.name);
			} else if (v instanceof AnArray || v instanceof ArrayList)
				values.add(toComplexArray(v));
			else
				values.add(v);
		}
		((Netlist2.ElementStructure) el).stamp(values.toArray());
		return null;
	}

	/**
	 * Impedance of a netlist R, L or C: letter, value, q, frequency of q (0: operating).
	 */
	static Object computeZ(Environment e, SetGet[] a) {
		// Anything not starting with R goes to reactance, where every letter but L is taken as a
		// capacitor.
		String letter = "" + a[0].get(e);
		Complex val = num(e, a[1]);
		if (letter.startsWith("R"))
			return val;
		return reactance(e, letter.charAt(0), val, num(e, a[2]).real(), num(e, a[3]).real());
	}

	static Complex reactance(Environment e, char which, Complex val, double q, double f) {
		double opMHz = getOperatingMHz(e).real();
		// A frequency of 0 means the operating frequency.
		if (f == 0)
			f = opMHz;
		if (which == 'L')
			return SCMath.indImpedance(val, f, q, opMHz);
		return SCMath.capImpedance(val, f, q, opMHz);
	}

	/**
	 * C(farads[,q[,MHz of q]]) and L(henries[,q[,MHz of q]]).
	 */
	static Object lOrC(Environment e, SetGet[] a, char which) {
		Complex val = num(e, a[0]);
		// Missing q and frequency of q default to 0.
		return reactance(e, which, val, opt(e, a, 1, Complex.ZERO).real(), opt(e, a, 2, Complex.ZERO).real());
	}

	/**
	 * The database entry named by a string, or the one whose velocity factor is closest to a
	 * number.
	 */
	static Object elvatroLookup(Environment e, SetGet[] a) {
		Object v = a[0].get(e);
		if (v instanceof String) {
			Entry en = Database.findBestMatch((String) v);
			if (en == null)
				error(a[0], "Couldn't find anything close in database:" + v);
			return en;
		}
		if (!(v instanceof Complex))
			error(a[0], "Expected a cable name or a velocity factor");
		double vf = ((Complex) v).real();
		Entry best = null;
		for (String name : Database.newGetOptions()) {
			Entry en = Database.find(name);
			// Ties keep the first entry found; names find can't resolve are skipped.
			if (en != null && (best == null || Math.abs(en.nomVF - vf) < Math.abs(best.nomVF - vf)))
				best = en;
		}
		if (best == null)
			error(a[0], "Empty cable database");
		return best;
	}

	/**
	 * The impedance seen into a line terminated by Zl. Layouts (from the parser): Zl, length,
	 * units, type, then vf, Zo, loss/100, loss frequency ("simplified"), or vf, Zo, k0, k1, k2,
	 * name, or a database entry ("k0k1k2").
	 */
	static Object tLine(Environment e, SetGet[] a) {
		Complex zl = num(e, a[0]);
		double len = num(e, a[1]).real();
		String units = string(e, a[2]);
		// Feet per chosen unit; the length and the simplified loss are both converted with it.
		double feetPerUnit = PreferencesMenu.convertLength(1.0, units, "feet");
		double MHz = getOperatingMHz(e).real();
		double vf, zo, k0, k1, k2;
		// The argument count picks the layout: 8 simplified, 10 the k0/k1/k2 form, 5 a database
		// entry; any other count is an error.
		if (a.length == 8) {
			vf = num(e, a[4]).real();
			zo = num(e, a[5]).real();
			double loss = num(e, a[6]).real();
			double lossFreq = num(e, a[7]).real();
			if (lossFreq == 0)
				lossFreq = MHz;
			k0 = 0;
			// The loss given at lossFreq goes into k1 as loss/sqrt(f) per foot: 1.0 at 100 MHz, in
			// feet, gives 0.1.
			k1 = loss / Math.sqrt(lossFreq) / feetPerUnit;
			k2 = 0;
		} else if (a.length == 10) {
			vf = num(e, a[4]).real();
			zo = num(e, a[5]).real();
			k0 = num(e, a[6]).real();
			k1 = num(e, a[7]).real();
			k2 = num(e, a[8]).real();
		} else if (a.length == 5) {
			Object v = a[4].get(e);
			if (!(v instanceof Entry))
				error(a[4], "Expected a cable");
			Entry en = (Entry) v;
			vf = en.nomVF;
			zo = en.nomZo;
			k0 = en.k0;
			k1 = en.k1;
			k2 = en.k2;
		} else
			return error(a[0], "Bad transmission line arguments");
		Compute compute = new Compute();
		compute.computeInternals(MHz, zo, vf, k0, k1, k2);
		return SCMath.tLineImpedanceXform(compute.getZo(), compute.getGamma(), len * feetPerUnit, zl);
	}

	static Object necGetYParams(Environment e, SetGet[] a) {
		Task t = task(e, a[0]);
		try {
			return t.getYParams(e);
		} catch (InterpException | ICode.ThrowInstruction ie) {
			throw ie;
		} catch (Exception ex) {
			return error(a[0], "NEC2 failed:" + ex.getMessage());
		}
	}

	static Object necPoint(Environment e, SetGet[] a) {
		try {
			ComplexList rval = new ComplexList(a[0].get(e));
			// Exactly three values, no more.
			if (rval.size() != 3)
				error(a[0], "A point needs x, y and z");
			return rval;
		} catch (BadValue bv) {
			return error(a[0], "Bad point:" + bv.getMessage());
		}
	}

	static Object makeComplex(Environment e, SetGet[] a) {
		Complex re = num(e, a[0]);
		// Complex(re) is re itself; Complex(re, im) is re + j·im, so Complex(1, 2) is 1+2j.
		if (a.length < 2)
			return re;
		return re.plus(num(e, a[1]).times(Complex.J));
	}

	/**
	 * BuildArray(init, dims...): nested arrays whose cells each hold a copy of init.
	 */
	static Object buildArray(Environment e, SetGet[] a) {
		Object init = a[0].get(e);
		int[] dims = new int[a.length - 1];
		// Dimensions are taken as absolute values: -3 gives 3.
		for (int i = 0; i < dims.length; i++)
			dims[i] = (int) Math.abs(num(e, a[i + 1]).asLong());
		return buildArray(init, dims, 0);
	}

	static Object buildArray(Object init, int[] dims, int at) {
		// Every cell gets its own clone, so cells never share init; with no dimensions the result
		// is one clone.
		if (at >= dims.length)
			return ICode.myClone(init);
		AnArray rval = new AnArray();
		for (int i = 0; i < dims[at]; i++)
			rval.append(buildArray(init, dims, at + 1));
		return rval;
	}

	// ---- sweep expressions: values go to the hidden __ValuesForExpr

	@SuppressWarnings("unchecked")
	static ArrayList<ValueOfPair> valuesForExpr(Environment e, SetGet where) {
		Object v = e.findValueFor(Syntax.VALUESFOREXPR, (Object) null);
		if (!(v instanceof ArrayList))
			error(where, "Only allowed in sweep expressions");
		return (ArrayList<ValueOfPair>) v;
	}

	static void addValue(ArrayList<ValueOfPair> to, Complex v, boolean dots) {
		// Dots use style 0, lines ValueOfPair.STROKE.
		to.add(new ValueOfPair(v, dots ? 0 : ValueOfPair.STROKE));
	}

	/**
	 * dots, logStep, start, end, step: start to end by step, or by a factor with logStep.
	 */
	static Object colonOperation(Environment e, SetGet[] a) {
		boolean dots = isTrue(a[0].get(e));
		boolean log = isTrue(a[1].get(e));
		double start = num(e, a[2]).real();
		double end = num(e, a[3]).real();
		double step = num(e, a[4]).real();
		double count;
		if (log) {
			if (step <= 0 || step == 1 || start == 0 || end / start <= 0)
				error(a[4], "Log steps need a positive factor other than 1 and ends of one sign");
			// For example 1 to 16 by factor 2 gives count 4, so five values 1, 2, 4, 8, 16.
			count = Math.log(end / start) / Math.log(step);
		} else {
			if (step == 0)
				error(a[4], "Step can't be zero");
			count = (end - start) / step;
		}
		// The 1e-9 slack absorbs rounding: 0 to 0.3 by 0.1 gives count 2.9999999999999996, yet
		// four values including the end.
		if (count < -1e-9)
			error(a[4], "Step goes the wrong way");
		int n = (int) Math.floor(count + 1e-9) + 1;
		ArrayList<ValueOfPair> to = valuesForExpr(e, a[2]);
		// Each value is computed from start, so error does not build up step by step.
		for (int i = 0; i < n; i++)
			addValue(to, new Complex(log ? start * Math.pow(step, i) : start + i * step), dots);
		return null;
	}

	static Object exprSingleton(Environment e, SetGet[] a) {
		boolean dots = isTrue(a[0].get(e));
		Object v = a[1].get(e);
		ArrayList<ValueOfPair> to = valuesForExpr(e, a[1]);
		if (v instanceof AnArray || v instanceof ArrayList) {
			for (Complex c : toComplexArray(v))
				addValue(to, c, dots);
		} else if (v instanceof Complex)
			addValue(to, (Complex) v, dots);
		else
			error(a[1], "Expected a number to sweep:" + ICode.showQuotes(v));
		return v;
	}

	/**
	 * Vary([from, to[, points]], dots): evenly spaced values; missing ones come from the sweep's own
	 * from, to and points.
	 */
	static Object vary(Environment e, SetGet[] a) {
		// The last argument is the dots flag the parser appends; n counts only the user's
		// arguments.
		boolean dots = isTrue(a[a.length - 1].get(e));
		int n = a.length - 1;
		Dictionary info = null;
		if (n < 3) {
			Storage st = e.findStorageFor(Syntax.PARAMFOREXPR);
			Object p = (st instanceof StorageIndirect) ? ((StorageIndirect) st).getPointer() : null;
			if (p instanceof SCSimpleParam && ((SCSimpleParam) p).sweepParam != null)
				info = ((SCSimpleParam) p).sweepParam.getSweepInfoOf();
			if (info == null)
				error(a[a.length - 1], "Vary needs from, to and points here");
		}
		// info is set whenever n < 3, so the fallbacks below always have it.
		double from = (n > 0) ? num(e, a[0]).real() : info.get("from").n(null).real();
		double to = (n > 1) ? num(e, a[1]).real() : info.get("to").n(null).real();
		int points = (n > 2) ? integer(e, a[2]) : (int) Math.round(info.get("points").n(null).real());
		// At least two points, so points - 1 is never zero and both ends are always included: 0 to
		// 10 with 3 points gives 0, 5, 10.
		if (points < 2)
			points = 2;
		ArrayList<ValueOfPair> values = valuesForExpr(e, a[a.length - 1]);
		// A user writing from, to and points never reaches info.
		for (int i = 0; i < points; i++)
			addValue(values, new Complex(from + (to - from) * i / (points - 1)), dots);
		return null;
	}

	static Object dragTune(Environment e, SetGet[] a) {
		ComponentBase cb = hostComponent(e);
		if (cb == null)
			return null;
		for (SetGet arg : a) {
			String name = "" + arg.get(e);
			Storage st = e.findStorageFor(name);
			if (!(st instanceof SCSimpleParam))
				error(arg, "Not a parameter:" + name);
			// A parameter is added once, however often it is named.
			if (!cb.compiledDragTuneParameters.contains(st))
				cb.compiledDragTuneParameters.add((SCSimpleParam) st);
		}
		return null;
	}

	/**
	 * A Dictionary of the given locations, so {a, b} .= list assigns them in order.
	 */
	static Object autoDialect(Environment e, SetGet[] a) {
		Dictionary rval = new Dictionary();
		for (SetGet arg : a) {
			SetGet addr = ICode.getAddrOf(e, arg, true);
			String name = ICode.getSourceOf(e, arg);
			Token tok = (arg.getSrcTag() != null) ? arg.getSrcTag().get() : new Token(name);
			rval.add(new StorageIndirect(tok, name, addr));
		}
		return rval;
	}

	// ---- generator drives

	static Complex zin(Environment e, SetGet[] a) {
		Object v = e.findValueFor("Zin", (Object) null);
		// The error points at the first argument when there is one.
		if (!(v instanceof Complex))
			error(a != null && a.length > 0 ? a[0] : null, "No Zin available for the drive");
		return (Complex) v;
	}

	static Complex drive(Environment e, Complex v) {
		ClassStruct cls = e.getInClass();
		// Records that the class drives the circuit.
		if (cls != null)
			cls.usedGenerator = true;
		return v;
	}

	/**
	 * Thev([Z[,V[,W]]]): V behind Z, or W watts available from Z when V is absent.
	 */
	static Object thev(Environment e, SetGet[] a) {
		Complex z = opt(e, a, 0, GBL.getOperatingZnaught());
		Complex v = opt(e, a, 1, null);
		Complex zl = zin(e, a);
		// With V given it is divided between Z and Zin; otherwise W watts available from Z, 1 by
		// default.
		if (v != null)
			return drive(e, v.times(zl).safeDiv(z.plus(zl)));
		return drive(e, useZoWorker(z, zl).times(Math.sqrt(opt(e, a, 2, Complex.ONE).real())));
	}

	static Object cloneLoad(Environment e, SetGet[] a) {
		ComponentBase cb = hostComponent(e);
		// Only allowed inside an isolating element.
		if (!(cb instanceof Isolator))
			return error(null, "cloneLoad needs an isolating element");
		// the isolator terminates its right side with a copy of the circuit's Load (as "L.Z" in EXPR)
		return new Complex(((Isolator) cb).cloning(((ComponentLoad) GBL.theCircuitMenu.findLoad()).getValue()));
	}

	// ---- plots

	/**
	 * (tag, value[, axis label[, axis]][, color][, stroke]) through EvbeBex.commonWrapper.
	 */
	static Object plot(Environment e, SetGet[] a, PlotCmd cmd, String lineType, String axis) {
		PlotArgs args = new PlotArgs();
		args.tag = string(e, a[0]);
		args.value = num(e, a[1]);
		args.lineType = lineType;
		args.axisName = axis;
		PenColor color = null;
		PenStroke stroke = null;
		int strings = 0;
		for (int i = 2; i < a.length; i++) {
			Object v = a[i].get(e);
			// The first string is the axis label, the second the axis name; the first dictionary
			// is the color, the first array the stroke. Anything beyond those is an error.
			if (v instanceof String && strings == 0) {
				args.axisLabel = (String) v;
				strings++;
			} else if (v instanceof String && strings == 1) {
				args.axisName = (String) v;
				strings++;
			} else if (v instanceof Dictionary && color == null)
				color = EvbeBex.parseColor(e, a[i], (Dictionary) v);
			else if (v instanceof AnArray && stroke == null)
				stroke = EvbeBex.parseStroke(e, a[i], (AnArray) v);
			else
				error(a[i], "Unrecognized argument to plot:" + ICode.showQuotes(v));
		}
		// With neither a color nor a stroke no pen is made.
		if (color != null || stroke != null)
			args.plotPen = new PlotPen(args.tag, color, stroke);
		EvbeBex.commonWrapper(cmd, args);
		// The plotted value is returned, so a plot can sit inside an expression.
		return args.value;
	}

	static Object swr(Environment e, SetGet[] a) {
		Complex v = num(e, a[1]);
		EvbeBex.SWR(string(e, a[0]), v);
		return v;
	}

	// ---- the rest of the program

	/**
	 * Adds a drawing command to the element's body; the end point of a part, else null.
	 */
	static Object bodyGraphic(Environment e, SetGet[] a) {
		ComponentBase cb = hostComponent(e);
		if (cb == null)
			return error(a[0], "BodyGraphic needs a circuit element");
		String cmd = ICode.stringify(e, a[0].get(e));
		LinkedList<Double> nums = new LinkedList<Double>();
		for (int i = 1; i < a.length; i++)
			nums.add(num(e, a[i]).real());
		int need;
		try {
			// A command name that is no CMD takes _STRING_'s count.
			need = BodyGraphic.CMD.valueOf(cmd).getNumArgs();
		} catch (IllegalArgumentException ia) {
			need = BodyGraphic.CMD._STRING_.getNumArgs();
		}
		// A negative count asks for at least -need values, and an even number of them; otherwise
		// at least need values.
		if (need < 0 ? (nums.size() < -need || nums.size() % 2 != 0) : nums.size() < need)
			error(a[0], "Wrong number of values for " + cmd);
		BodyGraphic bg = new BodyGraphic(cmd, nums);
		cb.getSmithComponent().getBodyGraphics().add(bg);
		GBL.paintThis(cb);
		return bg.getEndPoint();
	}

	static Object addNECDisplayNote(Environment e, SetGet[] a) {
		String name = ICode.stringify(e, a[0].get(e));
		Color color = Color.BLACK;
		Object c = a[1].get(e);
		// A null color keeps black.
		if (c instanceof Dictionary)
			color = EvbeBex.parseColor(e, a[1], (Dictionary) c).getColor();
		else if (c != null)
			error(a[1], "Expected a color dictionary");
		String[] notes = new String[a.length - 2];
		for (int i = 2; i < a.length; i++)
			notes[i - 2] = ICode.stringify(e, a[i].get(e));
		NECRender.addNotes(new DisplayNotes(name, color, notes));
		return null;
	}

	static Object necGround(Environment e, SetGet[] a) {
		Object t = e.findValueFor(Syntax.NECBLOCK, (Object) null);
		if (!(t instanceof Task))
			return error(a[0], "NECGround needs a NEC2 element");
		GroundSpec.Type type = null;
		String name = ICode.stringify(e, a[0].get(e));
		// Names match ignoring case.
		for (GroundSpec.Type scn : GroundSpec.Type.values())
			if (scn.name().equalsIgnoreCase(name))
				type = scn;
		if (type == null)
			error(a[0], "Expected NONE, SOMMERFELD, PERFECT or MININEC");
		GroundSpec gs = new GroundSpec();
		// NONE keeps the default GroundSpec; the other types take the two optional values with
		// their defaults.
		if (type != GroundSpec.Type.NONE)
			gs = new GroundSpec(opt(e, a, 1, new Complex(.005)).real(), opt(e, a, 2, new Complex(13)).real(), type);
		((Task) t).setGround(gs);
		return null;
	}

	static ArrayList<InterpDialog> dialogs = new ArrayList<InterpDialog>();

	static void vanish(InterpDialog d) {
		// Hiding and disposing are done later on the event thread.
		SwingUtilities.invokeLater(() -> {
			d.vanish();
			d.dispose();
		});
	}

	/**
	 * ShowDialog(title, message, options...): strings are buttons ("" a gap, "\n" a new row), a
	 * dictionary's entries are edited in fields. Waits for a button unless called on the event
	 * thread, and returns its text.
	 */
	static Object showDialog(Environment e, SetGet[] a) {
		String title = ICode.stringify(e, a[0].get(e));
		String msg = ICode.stringify(e, a[1].get(e));
		ArrayList<Object> options = null;
		boolean hasButton = false;
		for (int i = 2; i < a.length; i++) {
			if (options == null)
				options = new ArrayList<Object>();
			Object v = a[i].get(e);
			if (v instanceof Dictionary) {
				for (Storage st : (Dictionary) v)
					options.add(st);
			} else {
				String s = (v instanceof String) ? (String) v : ICode.stringify(e, v);
				// "" and "\n" only lay out the buttons; without a real button nobody waits.
				hasButton |= !s.equals("") && !s.equals("\n");
				options.add(s);
			}
		}
		synchronized (dialogs) {
			// A dialog with the same title is replaced; iterating a copy allows removing from the
			// list.
			for (InterpDialog d : new ArrayList<InterpDialog>(dialogs))
				if (title.equals(d.getName())) {
					vanish(d);
					dialogs.remove(d);
				}
		}
		InterpDialog dialog = new InterpDialog(title, msg, options);
		synchronized (dialogs) {
			dialogs.add(dialog);
		}
		// Waiting on the event thread would block the dialog it waits for, so null comes back at
		// once.
		if (!hasButton || SwingUtilities.isEventDispatchThread())
			return null;
		try {
			// Polls every 50 ms until the dialog hides; an interrupt gives null.
			while (dialog.isVisible())
				Thread.sleep(50);
		} catch (InterruptedException ie) {
			return null;
		}
		return dialog.returnValue;
	}

	static ArrayList<AnvilProcess> processes = new ArrayList<AnvilProcess>();

	/**
	 * Process(command[, input lines]): the running process as a dictionary of status, ins, outs and
	 * errs.
	 */
	static Object process(Environment e, SetGet[] a) {
		String cmd = string(e, a[0]);
		ArrayList<String> input = new ArrayList<String>();
		if (a.length > 1) {
			Object v = a[1].get(e);
			if (v instanceof AnArray)
				input = untokenizeLines((AnArray) v, null);
			else if (v instanceof String)
				input.add((String) v);
			else if (v != null)
				error(a[1], "Expected lines of input");
		}
		AnvilProcess p = new AnvilProcess(cmd, input);
		synchronized (processes) {
			// Kept so reset can kill it.
			processes.add(p);
		}
		return p.dict;
	}

	/**
	 * Spline(type[, elements]): elements are {key, values...} rows.
	 */
	static Object spline(Environment e, SetGet[] a) {
		String type = string(e, a[0]);
		ComplexListList rows = null;
		if (a.length > 1) {
			try {
				rows = new ComplexListList(a[1].get(e));
			} catch (BadValue bv) {
				error(a[1], "Spline elements must be arrays of numbers:" + bv.getMessage());
			}
		}
		// With one argument the hook is the type argument itself.
		SetGet hook = a[a.length - 1];
		AnvilSpline rval = new AnvilSpline(hook, type, rows);
		SrcTag st = hook.getSrcTag();
		rval.setReferrer(new Memory(st != null ? st.get() : new Token("Spline"), rval));
		return rval;
	}

	/**
	 * fft, ifft, magphz(mem, tOff, tSize, fOff, fSize) on an array of reals, written back in place.
	 */
	static Object dsp(Environment e, SetGet[] a, int which) {
		Object m = a[0].get(e);
		if (!(m instanceof AnArray))
			error(a[0], "Expected an array of numbers");
		AnArray mem = (AnArray) m;
		int tOff = integer(e, a[1]);
		int tSize = integer(e, a[2]);
		int fOff = integer(e, a[3]);
		int fSize = integer(e, a[4]);
		// Offsets and the frequency size must not be negative, and the frequency window is no
		// longer than the time window.
		if (tOff < 0 || fOff < 0 || fSize < 0 || fSize > tSize)
			error(a[2], "Bad offsets or sizes");
		// Long enough for both windows and the whole array; cells past the end and non-numbers
		// read as 0.
		double[] d = new double[Math.max(mem.size(), Math.max(tOff + tSize, fOff + fSize))];
		for (int i = 0; i < mem.size(); i++) {
			Object v = mem.get(i).get(null);
			if (v instanceof Complex)
				d[i] = ((Complex) v).real();
		}
		double[] r;
		if (which == 0)
			r = DSPWrapper.fft(d, tOff, tSize, fOff, fSize);
		else if (which == 1)
			r = DSPWrapper.ifft(d, tOff, tSize, fOff, fSize);
		else
			r = DSPWrapper.magphz(d, tOff, tSize, fOff, fSize);
		// The array is padded with zeros so the whole time window exists before it is written
		// back.
		while (mem.size() < tOff + tSize)
			mem.append(Complex.ZERO);
		// Only the time window of d goes back into mem; the routine's result is returned as a new
		// array.
		for (int x = 0; x < tSize; x++)
			mem.get(tOff + x).set(null, new Complex(d[tOff + x]));
		AnArray rval = new AnArray();
		for (double v : r)
			rval.append(new Complex(v));
		return rval;
	}

	/**
	 * xdft(values, forward[, window coefficients]).
	 */
	static Object xdft(Environment e, SetGet[] a) {
		Object in = a[0].get(e);
		boolean forward = isTrue(a[1].get(e));
		double[] window = new double[0];
		if (a.length > 2) {
			Complex[] w = toComplexArray(a[2].get(e));
			// An empty window is allowed; one or two coefficients are rejected.
			if (w.length != 0 && w.length < 3)
				error(a[2], "A window needs three coefficients");
			window = new double[w.length];
			for (int i = 0; i < w.length; i++)
				window[i] = w[i].real();
		}
		ArrayList<Complex> rval;
		if (in instanceof AnArray)
			rval = DSPWrapper.xdft((AnArray) in, forward, window);
		else if (in instanceof ArrayList)
			rval = DSPWrapper.xdft(new ArrayList<Complex>(java.util.Arrays.asList(toComplexArray(in))), forward, window);
		else
			return error(a[0], "Expected an array of numbers");
		return AnvilUtils.toAnArray(rval);
	}

	/**
	 * Conductivity in S/m of metals used for antennas.
	 */
	static Dictionary conductivities() {
		return Dictionary.createDictionary(
				"silver", new Complex(6.30e7),
				"copper", new Complex(5.96e7),
				"gold", new Complex(4.10e7),
				"aluminum", new Complex(3.77e7),
				"brass", new Complex(1.5e7),
				"zinc", new Complex(1.69e7),
				"nickel", new Complex(1.43e7),
				"iron", new Complex(1.00e7),
				"tin", new Complex(9.17e6),
				"steel", new Complex(6.99e6),
				"stainless", new Complex(1.45e6));
	}
}
