/*
 * Holds the analysis run's mode flags in one shared static NewAnalyzeState, read and written
 * through static getters and setters, and derives from them whether now is a plot time, a sweep
 * point or a time when painting is allowed.
 */
package analyze;

import jalnobex.PreferencesMenu;

import interp.EvalPhase;
import interp.ICode;

import utilities.S;

public class AnalyzeEnv {
	/**
	 * Starts in silent evaluation, not sweeping and loading, until the setters change it.
	 */
	public static class NewAnalyzeState {
		EvalPhase evalPhase = EvalPhase._silentEval_;
		EvalPhase sweepPhase = EvalPhase._silentEval_;
		boolean printPhase = false;
		boolean sweeping = false;
		boolean isASweepPoint = false;
		boolean loading = true;
		boolean tuning = false;
	}
	static String sweepingKey = "";
	static NewAnalyzeState state = new NewAnalyzeState();
	static long counter = 0;
	/**
	 * True when the eval phase is _evalForPlot_ or endOfEval; any other phase returns false at the
	 * second test.
	 */
	public static boolean isAPlotTime() {
		if(  state.evalPhase == EvalPhase._evalForPlot_) return true;
		if(  state.evalPhase != EvalPhase.endOfEval) return false;
		if (state.evalPhase == EvalPhase.inSweep) return true;
		return true;
	}
	/**
	 * A point counts as a sweep point when its own flag is set or ICode.isInInCircuitWith is set.
	 */
	public static boolean getIsASweepPoint() { boolean rslt =  state.isASweepPoint || ICode.isInInCircuitWith; return rslt; }
	public static void setIsASweepPoint(boolean b) { state.isASweepPoint = b;}
	public static void setEvalPhase(EvalPhase to) { state.evalPhase = to; }
	public static void setSweepPhase(EvalPhase to) { state.sweepPhase = to; }
	public static void setPrintPhase( boolean to) { state.printPhase = to;}
	public static void setSweeping(boolean to) { state.sweeping = to; }
	public static void setLoading( boolean to) { state.loading = to;}
	public static void setTuning(boolean val) { state.tuning = val; }
	
	
	public static EvalPhase getEvalPhase() { return state.evalPhase; }
	public static EvalPhase getSweepPhase() { return state.sweepPhase; }
	public static boolean getPrintPhase() { return state.printPhase; }
	public static boolean getSweeping() { return state.sweeping; }
	public static boolean getLoading() { return state.loading; }
	public static boolean getTuning() { return state.tuning; }
	static S myS = new S();
	public static boolean paintOK() {
		// With the suppressRepaint preference on, painting is held off for as long as a sweep
		// runs.
		if ( PreferencesMenu.suppressRepaint.has())
			return !state.sweeping;
		return true;
	}
	public static String getSweepingKey() {
		return sweepingKey;
	}
	public static void setSweepingKey(String s) {
		sweepingKey = s;
	}
}
