/*
 * Serves as a static registry of application-wide objects (frame, menus, chart control, generator,
 * undo, clipboard, charts) plus helpers that route through them. Eagerly initialised fields are
 * created in declaration order when GBL is first touched. The null ones must be assigned before
 * any helper that dereferences them runs. Chart updates flow through updateChart, which skips work
 * while loading, suspended or before chart control exists. Error state is spread across three
 * counters that are summed and reset together.
 */
package jalnobex;

import analyze.AnalyzeEnv;

import components.ComponentGenerator;

import interfaces.MakeMessage;

import interp.BuiltIns;
import interp.EvalPhase;
import interp.ICode;
import interp.Syntax;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import utilities.ClipboardSupport;
import utilities.FileUtilities;
import utilities.MyUncaughtExceptionHandler;
import utilities.S;
import utilities.Splash;
import utilities.WarningFrame;

public class GBL {
	public static double ceFPS = 983571056.43045;

	public static boolean displayReversed = false;
	public static boolean computeWithNegatives = false;

	static public JMenuBar theJMenuBar = null;
	static public Undo theUndo = new Undo();
	static public MyUncaughtExceptionHandler theUncaughtExceptionHandler;
	static public MainMenu theMainMenu = new MainMenu();
	static public JFrame theFrame = null;
	static public CircuitMenu theCircuitMenu = null;
	static public ChartControl theChartControl = null;
	static public ChartImports theImports;

	static public TheWindow theWindow = null;
	static public Controller theController = null;
	static public ComponentGenerator theGenerator = null;
	static public PreferencesMenu thePreferencesMenu = new PreferencesMenu("PreferencesMenu");
	static public StandardValues theStandards = null;
	static public boolean doneInstantiating = false;
	static public ScatterGun theScatterGun = null;
	static public SweeperMenu theSweeperMenu = new SweeperMenu();
	static public GlobalNotes theNotes = null;
	static public Information extraInformation = new Information("informationPane");
	static public Sprite controlPanelSprite = new Sprite(-1, -1);
	static public Splash theSplash = new Splash();
	static public boolean noWarnings= false;
	static public String defaultLocale;
	static public int tLineTraceSteps = 20 ; 
	/**
	 * This requires theGenerator to be set; unlike the impedance getters below, it has no
	 * fallback.
	 */
	static public double getOperatingMHz() {
		return theGenerator.getOperatingMHz();
	}

	static public void setOperatingMHz(double val, String who) {
		theGenerator.setOperatingMHz(val);
	}

	public static Periodic thePeriodic = new Periodic();

	/**
	 * Falls back to 50+0j until a generator exists, so impedance lookups work during start-up.
	 */
	static public Complex getOperatingZnaught() {
		if (theGenerator != null) {
			return theGenerator.getOperatingZnaught();
		}
		return new Complex(50., 0.);
	}

	public static Complex getSmithCenterImpedance() {
		if (theGenerator != null) {
			return theGenerator.getSmithCenterImpedance();
		}
		return Complex.FIFTY;
	}

	static public Complex getSWRandGammaReference() {
		if (theGenerator != null) {
			return theGenerator.getSWRandGammaReference();
		}
		return new Complex(50., 0.);
	}

	static public ClipboardSupport theClipboard = new ClipboardSupport();

	/**
	 * The result is angular frequency in rad/s, with MHz converted to Hz. For example, 1 MHz gives
	 * 2π·1e6 ≈ 6.283e6.
	 */
	static public double getOpOmega() {
		return 2. * Math.PI * theGenerator.getOperatingMHz() * 1.e6;
	}

	public static void doDialog(String name) {
		FileStuff.doDialog(FileStuff.Errors.REPORT, name);
	}

	public static boolean confirmDialog(String n) {
		return FileUtilities.confirmDialog(n);
	}

	public static boolean verifyFocused() {
		return theController.verifyFocused();
	}

	static public TheRoundChart theRoundChart = new TheRoundChart();
	static public TheSquareChart theSquareChart = new TheSquareChart();

	static public int updateKey = 0;
	static public boolean suspendAutoUpdate = false;

	/**
	 * Nothing happens without chart control, while a load is in progress, or while suspended. The
	 * debug log comes before the suspend check, so suspended requests are still logged. Each
	 * accepted request increments updateKey and clears range warnings and report screens before
	 * the chart redraws.
	 */
	public static void updateChart(MakeMessage mm) {
		if (theChartControl == null) {
			return;
		}
		if (AnalyzeEnv.getLoading()) {
			return;
		}
		if (PreferencesMenu.debugUpdate.has()) {
			System.out.println("updateChart by :" + mm.f());
		}
		if (suspendAutoUpdate) {
			System.out.println("suspended");
			return;
		}

		updateKey++;
		WarningFrame.clearRangeWarnings();
		theChartControl.clearReportScreens();
		if (theChartControl != null) {
			theChartControl.updateChart(mm);
		}
	}

	public static void updateChart(String whom) {
		// Wraps the fixed string in a MakeMessage whose f() returns it.
		updateChart(() -> {
			return whom;
		});

	}

	static int count = 0;

	/**
	 * A null container is ignored. With repaint debugging on, the request is logged, and the
	 * object itself is printed when it has no name.
	 */
	static public void paintThis(Container comp) {
		if (comp == null) {
			return;
		}

		if (PreferencesMenu.debugRepaint.has()) {
			System.out.println("Repaint request for:" + comp.getName());
			if (comp.getName() == null) {
				System.out.println("GBL.paintThis " + comp);
			}
		}
		comp.repaint();
	}

	/**
	 * Calls updateChart at once; nothing is queued or coalesced.
	 */
	public static void lazyUpdate(MakeMessage mm) {
		updateChart(mm);
	}

	static S myS = new S();

	/**
	 * Sums the error counters kept by Syntax, ICode and BuiltIns; zero means no component has
	 * recorded an error.
	 */
	public static int totalErrors() {
		int rval = Syntax.errorSomewhere + ICode.errorSomewhere + BuiltIns.errorSomewhere;
		return rval;
	}

	public static void clearTotalErrors() {
		// Both evaluation and sweep phases are set to silent before the counters are zeroed.
		AnalyzeEnv.setEvalPhase(EvalPhase._silentEval_);
		AnalyzeEnv.setSweepPhase(EvalPhase._silentEval_);

		Syntax.errorSomewhere = 0;
		ICode.errorSomewhere = 0;
		BuiltIns.errorSomewhere = 0;
	}
}
