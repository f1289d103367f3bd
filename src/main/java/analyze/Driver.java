/*
 * Runs a parameter sweep of the circuit and afterwards computes final per-frequency trace paths.
 * initiate refuses reentry under runningLock, then init picks the active sweep params, scales
 * their point counts to the preference limit and starts looping. looping calls doStep for one
 * point at a time and reschedules itself through the event queue so the UI stays live. doStep
 * advances the param values like an odometer, with the last param changing fastest. doWrapUp
 * restores the starting values, clears running through runQueuedWork and then runs
 * computeFinalValues; running, thingsToDo and afterSweep are all guarded by runningLock.
 */
package analyze;

import jalnobex.ChartControl;
import jalnobex.ChartImports;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.Information;
import jalnobex.Marker;
import jalnobex.ParamsReport;
import jalnobex.PreferencesMenu;
import jalnobex.ScatterGun;

import components.ComponentBase;

import interp.BadEvaluationPhase;
import interp.EvalPhase;
import interp.ICode;
import interp.Syntax;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;

import lists.WeakList;

import renvaVex.RenvaVexDialog;

import nec2.FieldAccessTimer;
import nec2.NECRender;
import nec2.Task;
import nec2.Workforce;

import parameters.ParamValuePair;
import parameters.ValueOfPair;
import parameters.WeakActionListener;

import params.SCSimpleParam;
import params.SCTextParam;

import evbeBex.EvbeBexEnv;
import evbeBex.EvbeBexItem;

import spreadSheet.SpreadSheetDialog;

import misaNex.VI;
import misaNex.VIArray;

import utilities.FileUtilities;
import utilities.MyExecuteLater;
import utilities.ProgressWheel;
import utilities.S;
import utilities.WarningFrame;

/**
 * 
 * Driver runs through a parameter sweep -- and otherwise coordinates the analysis.
 * 
 * A different run is Driver.computeFinalValues() which computes trace paths for marker or single frequency calculations.
 * 
 * 
 */

public class Driver {
  /**
   * True from initiate until runQueuedWork; while it is set, new initiate calls are deferred and
   * abortAndExecute queues its work instead of running it.
   */
  static Boolean running = false;
  
  static final Object runningLock = new Object();
  
  /**
   * Counts down once per completed sweep in doWrapUp and is clamped at zero; stopLooping ends any
   * sweep once it reaches zero, so setSweepsAllowed(n) permits n more sweeps.
   */
  private static long sweepsAllowed = 1000000000000000L;
  
  static S myS = new S();
  
  /**
   * Milliseconds of stepping between progress updates and yields: 1000 at the start of each sweep,
   * 250 after the first yield.
   */
  static long progressPeriod = 1000;
  
  /** params sweept along by SpreadSheet */
  static ArrayList<SCSimpleParam> paramsToSweep;
  
  /**
   * Parallel to paramsToSweep by index; doWrapUp writes these values back so the sweep leaves
   * every param as it found it.
   */
  static ArrayList<Complex> paramValuesAtInit;
  
  /**
   * One pair per swept param, carried between doStep calls; a pair with no value tells doStep to
   * restart that param's sweep.
   */
  static ParamValuePair[] workingParamValuePairs;
  
  /**
   * Trace type given to initiate and passed to doStep for each in-sweep evaluation.
   */
  static int workingTrace;
  
  public static final String PRINTWARNING = "PRINT WARNING";
  
  /**
   * Drops what the previous sweep captured (item sweep paths, evbeBex items, ABCD list, chart axis
   * ranges) so the new sweep starts empty.
   */
  static void clearSweepCaptures() {
    if (GBL.theController == null)  return;
    for (ComponentBase item : GBL.theCircuitMenu.getComputeOrder())
      item.clearSweepPaths();
    EvbeBexEnv.clearEvbeBexItems();
    GBL.theCircuitMenu.clearABCDList();
    if (GBL.theSquareChart != null) 
      GBL.theSquareChart.clearAxesRanges();
   }
    
  /**
   * Product of the swept params' point counts; maxInSweep is the count actually run and is the
   * denominator of the progress fraction.
   */
  static double  totalInSweep = 1;
  static double  maxInSweep   = 1;
  
  /**
   * Number of doStep calls so far in this sweep.
   */
  static int     progress; 
  /**
   * Runs inside initiate while runningLock is held and performs only the first batch of steps;
   * looping continues the rest from the event queue.
   */
  public static void init() {
    fat.start(); ICode.fat.start();
    
    executeSweepPrecursors();
    
    

    Driver.progressPeriod = 1000L;
    


    GBL.clearTotalErrors();
    GBL.theCircuitMenu.updatePaths(EvalPhase.startOfSweep, 0);
    Information.clearBySourceOrTag(null, null);
        
    // init for each item in Spread Sheet that is to be swept
    
      
    AnalyzeEnv.setSweeping(true);
    
    
    
    clearSweepCaptures();
    


    // A param with fewer than 2 points gets a warning and is left out of the sweep.
    paramsToSweep = new ArrayList<SCSimpleParam>();
    for (SCSimpleParam p : GBL.theScatterGun.getActiveSweepParams()) {
      int num = p.sweepParam.getNumPointsToSweep();
      WarningFrame.addWarn("Sweep Param " + p.getLabelText(), num <= 1, " Must have at last 2 values");
      if (num > 1) paramsToSweep.add(p);
    }
      
    paramValuesAtInit = new ArrayList<Complex>();
    for (SCSimpleParam p : paramsToSweep) {
      paramValuesAtInit.add(p.ascomplex(0));
      p.sweepParam.valueAtInitOfSweep = p.get(null);
    }
    
    
    /* Determine how many values to sweep. Sweep ScatterGun to cover, but don't cover more than preferences allow. */
    totalInSweep = 1.0;
    for (SCSimpleParam p : paramsToSweep) 
      totalInSweep *= p.sweepParam.getNumPointsToSweep();
    
    // With no swept params the product stays 1, so the sweep still evaluates a single point.
    if (totalInSweep == 0) return;
    
    maxInSweep = ScatterGun.inExtendedSweep() ? 
        PreferencesMenu.getExtendedSweepSize() : 
          PreferencesMenu.getNormalSweepSize()  ;
          
    // The preference limit is used only when the full grid exceeds it by at least 100 points;
    // otherwise the full grid is the target.
    maxInSweep = Math.max(1, maxInSweep);      
    if (totalInSweep < (maxInSweep + 100)) 
      maxInSweep = (int) totalInSweep;
    
    // The returned product can exceed the target, because every param keeps at least 2 points.
    maxInSweep = setNumPointsToSweep(paramsToSweep, maxInSweep);
   

    progress = 0;
    
    Driver.workingParamValuePairs = new ParamValuePair[paramsToSweep.size()];
    
    for (int i=0; i < workingParamValuePairs.length; i++)
      workingParamValuePairs[i] = new ParamValuePair(null, paramsToSweep.get(i), null);
    
    looping();
    return;
    
  } // end init
  
  /**
   * Returned as a double so large grids don't overflow int.
   */
  static double product(ArrayList<Integer> al) {
    double rval = 1;
    for (Integer e : al) 
      rval = rval * e;
    return rval;
  }
  
  /**
   * Divides each size by the same factor, the n-th root of current/target; for example, 10 and 100
   * points with target 100 give stride sqrt(10), so sizes become 4 and 32.
   */
  static double setNumPointsToSweep(ArrayList<SCSimpleParam> original, double target) {
    ArrayList<Integer>         sizes  = new ArrayList<>();
    ArrayList<SCSimpleParam> sorted = new ArrayList<>();
    for (SCSimpleParam p : original) {
      sorted.add(p);
      sizes.add(Math.max(1, p.sweepParam.getNumPointsToSweep()));
    }
    
    double now = product(sizes);
    double stride = Math.exp(Math.log(now / target) / sizes.size());

    for (int i=0; i < sizes.size(); i++)
      sizes.set(i, (int) Math.max(1, (sizes.get(i) / stride)) + 1);
    
    // now, sort sizes and sorted   largest sizes first
    for (int i = 0; i < sorted.size() -1; i++)
      for (int j = i+1; j < sorted.size(); j++) 
        if (sizes.get(j) > sizes.get(i)) {
          // The swap keeps sorted paired with sizes, so each param keeps its own count while only
          // this local copy is reordered.
          int tmpSize = sizes.get(j);
          SCSimpleParam tmpSp = sorted.get(j);
          sizes.set(j, sizes.get(i));
          sorted.set(j, sorted.get(i));
          sizes.set(i, tmpSize);
          sorted.set(i, tmpSp);
        }
    
    // Repeatedly trims one point from each size, largest first, and stops at the first trim that
    // would drop the product below target; in the example, [32,4] becomes [31,4], product 124,
    // since 31*3=93 is under 100.
    shrink:
    for (;;) {
      boolean change = false;    // if all are 1, end this
      for (int i=0; i< sizes.size();i++) {
        int tmp = sizes.get(i) -1; // hypothesize this needs to be smaller
        if (tmp <= 1) continue;    // all done already
        sizes.set(i, tmp);         // try the next smaller
        if (product(sizes) < target) {       // if it's too small
          sizes.set(i, tmp+1);               // restore it to the correct value
          break shrink;
        } else
          change = true;           // it's OK
        
      }
      if (!change) break;
    }
    
    // Writes the reduced counts back to the params; sorted holds the same objects as
    // paramsToSweep.
    for (int i=0; i < sorted.size(); i++) {
      SCSimpleParam p = sorted.get(i);
      p.sweepParam.setNumPointsToSweep(sizes.get(i));
    }
    return product(sizes);
  }
  
  
  

  
  /**
   * Returns null or the result of later so the calls that stop or yield can be returned directly.
   */
  static Object looping() {
    long startTime = new Date().getTime();
    boolean takeABreak = false;
    for (;;)  {
      // An abort doesn't wrap up in this call; it schedules doWrapUp, which restores the params as
      // a normal finish does.
      if (stopLooping()) 
        return later("StopLoop", () -> doWrapUp());
      progress++;
      boolean more = doStep(workingParamValuePairs, paramsToSweep, workingTrace);
       
      if (!more) {
        doWrapUp();
        return null;
      }
      
      long now = new Date().getTime();
      // Yields to the event queue once more than progressPeriod ms have passed since the last
      // update, so long sweeps don't freeze the UI.
      takeABreak = (now - startTime) > progressPeriod ;
      if (takeABreak) {
          double frac = progress / maxInSweep;
          ProgressWheel.setFraction(0, frac) ;
          startTime = now;
          
          progressPeriod = 250;
      } 
      if (takeABreak) break;
    }

    return later("Continue", () -> looping());
  }


  /** used in looping to decide whether to do another sweep loop... */
  static boolean stopLooping() {
    synchronized(runningLock) {
      if (sweepsAllowed <= 0)        return true;
      // Work queued by abortAndExecute ends the sweep early, so that work can run from
      // runQueuedWork.
      if (thingsToDo.size() != 0)    return true;
    }
    if (ChartControl.isPendingUpdate()) return true;  // Stop and update
    if (Syntax.errorSomewhere != 0) return true; 
    return false;    
  }
  
  
  
  /** Build a set of ParamValuePair's holding the current value of each swept parameter
   * (or of the generator frequency when nothing is swept).
   */
  static ParamValuePair[] stampParamValuePairs() {
    ArrayList<SCSimpleParam> p2s = new ArrayList<>(paramsToSweep);
    // With nothing swept, the generator frequency is reported instead, so the array always has at
    // least one entry.
    if (p2s.size() == 0) {
      p2s.add(GBL.theGenerator.getMHzParam());
     }
    
    ParamValuePair[] pvps = new ParamValuePair[p2s.size()];
    for (int i=0; i < pvps.length; i++) {
      SCSimpleParam param = p2s.get(i);
      // Text params have no numeric value, so the generator frequency takes their place.
      if (param instanceof SCTextParam) 
        param = GBL.theGenerator.getMHzParam();
      
      ValueOfPair vop = new ValueOfPair(param.ascomplex(0), -1);
      
      pvps[i] = new ParamValuePair(null, param, vop);
    }
    setReportValues(pvps);
    return pvps;
  }
  
  static void setReportValues(ParamValuePair[] pvps) {
    // Reads one pvps entry per valuesAtCreation slot, so pvps must be at least that long.
    if (VI.valuesAtCreation == null) return;
    for (int i=0; i < VI.valuesAtCreation.length; i++)
      VI.valuesAtCreation[i] = pvps[i].param.ascomplex(Complex.NaN);
  }
  
  /**
   * Load up paramsToSweep according to position 
   * Advance the sweep param to the next value
   * 
   *      
   * @param pvps
   * @return true if there are more
   */
  static boolean doStep(ParamValuePair[] pvps, ArrayList<SCSimpleParam> p2s, int traceType) {



    // Stale-data mode stays on across all steps and is turned off in doWrapUp or in initiate's
    // error path.
    PreferencesMenu.startStaleDataMode();
    ParamValuePair[] copyOfParamValuePairs = new ParamValuePair[p2s.size()];
    for (int i = 0; i < pvps.length; i++) {
      SCSimpleParam param = p2s.get(i);
      // First call, or a param that ran out in the previous step: restart its sweep and take its
      // first value.
      if (pvps[i].valueOf() == null) {
        param.sweepParam.initSweep();
        ValueOfPair vop = param.sweepParam.peekValue();
        pvps[i] = new ParamValuePair(null, param, vop);
      }
      copyOfParamValuePairs[i] = pvps[i];

    }
    // Evaluation reads these statics, so they must be set before updatePaths runs.
    VI.paramValuePairsToStamp = copyOfParamValuePairs;
    VI.valuesAtCreation = new Object[pvps.length];
    try {
      AnalyzeEnv.setIsASweepPoint(true);
      fat.decrement();
      GBL.theCircuitMenu.updatePaths(EvalPhase.inSweep, traceType); // value may change redundantly

      setReportValues(pvps);
    } finally {
      AnalyzeEnv.setIsASweepPoint(false);
    }
    
    // Advance param value
    ValueOfPair vop = null;
    int i;
    // Odometer advance: the last param takes its next value; if it has none (null), the next param
    // to the left advances as well, and the null pair is restarted on the next call.
    for (i = p2s.size() - 1; i >= 0; i--) {
      SCSimpleParam param = p2s.get(i);
      vop = param.sweepParam.peekValue();
      pvps[i] = new ParamValuePair(null, param, vop);

      // if there is no failure to be cribbing from the next value, them we
      // are done. All the next values have been retrieved and so this
      // sweep of the outermost state is done.
      if (vop != null) break;
    }

    // A negative index means even the first param ran out, so the whole grid is done.
    return (i >= 0);
  }
  
  
  

  
  /**
   * for each item in computeOrder, tell it how much space is needed.
   * 
   * @param items
   * @param length
   */
  static void setPathLengths(ArrayList<ComponentBase> items, int length) {
    // Each item gets one path slot per frequency, each starting as a VIArray built from {0}.
    for (ComponentBase item : items) {
      item.itemPathTaken = new VIArray[length];
      for (int i=0; i < length; i++)
        item.itemPathTaken[i] = new VIArray(new int[]{0});
    }
    
    ChartImports.setOperatingPointsSize();
  }
  
  /**
   * called by computeFinalValues
   */
  static void tracePathForEachFrequency() {
    Complex[] frequencies = GBL.theGenerator.getFrequencyArray();
    setPathLengths(GBL.theCircuitMenu.getComputeOrder(), frequencies.length); // N.B. must allocate large enough array of path segments
    setPathLengths(EvbeBexEnv.getEvbeBexItemsAsCBs(), frequencies.length);
    
    double old = GBL.theGenerator.getOperatingMHz(); // Save reading
    for (int index=0; index< frequencies.length; index++) {
      // Selects which path slot the items record into for this frequency.
      ComponentBase.itemPathIndex = index;
      double freq = frequencies[index].real();
      GBL.theGenerator.setOperatingMHz(freq);
      VI.valuesAtCreation = new Object[paramsToSweep.size()];
      VI.paramValuePairsToStamp = stampParamValuePairs();
      GBL.theCircuitMenu.updatePaths(EvalPhase.finalValue, 0);
      GBL.theCircuitMenu.updatePaths(EvalPhase._tracePath_, ComponentBase.TRACEITEMPATHn);  // tells which array (TRACEITEMPATH2, for example, of item  itemPath[2]
      for (EvbeBexItem item: EvbeBexEnv.getEvbeBexItems())
        item.setPath();
      
      ChartImports.recordOperatingPoints();
    }
    GBL.theGenerator.setOperatingMHz(old);          // Restore reading
    old = GBL.theGenerator.getOperatingMHz();
  }
  /**
   * Clears body graphics, records trace paths at every generator frequency, then rebuilds the
   * params report and the round chart information from those paths.
   */
  public static void computeFinalValues() {
    GBL.theCircuitMenu.clearBodyGraphics();
    tracePathForEachFrequency();
    ParamsReport.generateParamsReportScreenContents();
    GBL.theRoundChart.generateInformation();
  }
  
  /**
   * Restore parameters to their pre-sweep values and finish the sweep.
   */
  static void doWrapUp() {
    // Stale-data mode ends before anything else so the restore and endOfSweep evaluation use live
    // data.
    PreferencesMenu.endStaleDataMode();
    
    for (int i=0; i < paramsToSweep.size(); i++) {
      SCSimpleParam p = paramsToSweep.get(i);
      p.update(paramValuesAtInit.get(i), false);
    }
    
    AnalyzeEnv.setSweeping(false);

    GBL.theCircuitMenu.updatePaths(EvalPhase.endOfSweep, 0);

    ProgressWheel.setFraction(0, 1) ;
    
    // Clamped so repeated wrap-ups never leave the count negative.
    sweepsAllowed--;
    if (sweepsAllowed < 0) sweepsAllowed = 0;
    
    GBL.theChartControl.updatePlotMenu();

    later("MaintainStartingFlag", () -> FileUtilities.maintainStartingFlag(false));
    
    ScatterGun.sweepComplete();
    
    WarningFrame.addWarn(PRINTWARNING);


    
    // Clears running before the final computation, so queued and afterSweep work, including a
    // deferred initiate, runs first.
    runQueuedWork();
    
    // Reads the counter without resetting it; initiate resets it. With cache misses the chart is
    // asked to update instead of running the silent evaluation and repaint.
    int cacheMisses = Task.cacheMisses.getAndAdd(0);
    if (cacheMisses != 0) {
      GBL.updateChart("CacheMiss") ; 
    } else {
      ICode.executeDeferred();
      GBL.theCircuitMenu.updatePaths(EvalPhase._silentEval_, 0) ;
      Marker.setMarkersDirty("Driver end of sweep");
      GBL.paintThis(GBL.theFrame);
    }
    
    fat.start();
    computeFinalValues();
    SpreadSheetDialog.safeAnneal("FinalizeCircuitEval");
    return;
  }
  
  
  /**
   * Zero-argument callback used for deferred and queued work.
   */
  public interface RunStub {
    
    void runStub();
  }
  
  /**
   * Runs foo later through MyExecuteLater under a tag prefixed with "Driver_later+".
   */
  static Object later(String which, RunStub foo) {
      MyExecuteLater.later("Driver_later+" + which, () -> foo.runStub());
    return null;
  }
  
  static int enqueueCount = 0;
  
  public static int getEnqueueCount() {
    return Driver.enqueueCount;
  }
  
  public static long startTime = 0;
  public static boolean queueWasRunningAtStart;
  
  /**
   * Polls Workforce every 100 ms for at most 2000 ms; queueWasRunningAtStart records whether work
   * was still pending when waiting stopped.
   */
  static void waitForQueue() {
    // The following is a rare HACK.
    // check to see if previous graphic has finished and if not wait for completion
    // before initiating new request.
    queueWasRunningAtStart = !Workforce.isEmpty();
    long start = System.currentTimeMillis();
    
    while (!(Workforce.isEmpty())) {
      long now = System.currentTimeMillis();
      if ((now - start) >= 2000) break;
      MyExecuteLater.safeSleep(100);
    }
    queueWasRunningAtStart = !Workforce.isEmpty();
  }
  
  public static void initiate(int t, RunStub ... suffix) {
    // startTime is reset only when the previous run had no cache misses, so a retry after misses
    // keeps the earlier start time.
    int cacheMisses = Task.cacheMisses.getAndSet(0);
    if (cacheMisses == 0)
      startTime  = System.currentTimeMillis();

    RenvaVexDialog.eval();
    
    SpreadSheetDialog.safeAnneal("BeginCircuitEval");
    NECRender.clearLines();
    
    ICode.fat.start(); 
    fat.start();
    workingTrace = t;
    
    try {
      
      synchronized(runningLock) {
        // A call made while a sweep runs is queued to retry with the same trace and suffix once
        // that sweep finishes.
        if (running) {
          S.e("reenterent analyzsis");
          afterSweep.add(() -> initiate(t, suffix));
          return;
        }
        running = true;
        // Suffix stubs run after this sweep finishes, from runQueuedWork.
        for (RunStub rs : suffix)
          afterSweep.add(rs);
        init();
      }
    } catch ( BadEvaluationPhase be) {
      // Undoes the sweep flags set so far and clears running through runQueuedWork, so later
      // sweeps can start.
      WarningFrame.addWarn("Bad Evaluation Phase", " (SomeWhere)");
      PreferencesMenu.endStaleDataMode();
      AnalyzeEnv.setSweeping(false);
      runQueuedWork();
    }
  }

  /** Ends the sweep: running goes false, then the queued work and the afterSweep work run. */
  static void runQueuedWork() {
    // Each list is copied and cleared under the lock but run outside it, so stubs that queue more
    // work or start a new sweep don't change the list being iterated; thingsToDo runs before
    // afterSweep.
    ArrayList<RunStub> things;
    synchronized(runningLock) {
      things = new ArrayList<RunStub>(thingsToDo);
      thingsToDo.clear();
      running = false;
    }
    
    for (RunStub thing : things) 
      thing.runStub();
    
    /* execute 'afterSweep lambda expressions' */
    synchronized(runningLock) {
      things = new ArrayList<RunStub>(afterSweep);
      afterSweep.clear();
    }
    
    for (RunStub thing : things) 
      thing.runStub();
  }

  public static FieldAccessTimer fat = new FieldAccessTimer();

  /**
   * Painting is allowed only while no sweep is running.
   */
  public static boolean isPaintingOK() {
    synchronized (runningLock) {
      return !running;  
    }
    
  }

  public static void setSweepsAllowed(long v) {sweepsAllowed = v;}
  public static long getSweepsAllowed() {return sweepsAllowed  ;}

  /**
   * Work deferred by abortAndExecute; while it is non-empty, stopLooping ends the current sweep.
   */
  static ArrayList<RunStub> thingsToDo = new ArrayList<RunStub>() ;

  /**
   * With no sweep running the work runs at once, still holding runningLock; otherwise it is queued
   * once, re-adding it moves it to the end, and its presence makes the sweep stop at the next
   * step.
   */
  public static void abortAndExecute(RunStub whatToDo) {
    synchronized (runningLock) {
      if (!running)
        whatToDo.runStub();
      else {
        thingsToDo.remove(whatToDo);
        thingsToDo.add(whatToDo);
      }
    }
  }
  
  /** for debugging */
  public static void dumpCurrentEvent() {
    S.p("current event", EventQueue.getCurrentEvent());
  }

  /** for debugging -- do not invoke unless you want to hang */
  public static void dumpEventQueue(boolean all) {
    EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
    if (!all) 
      S.p("peek event queue", q.peekEvent());
    else
      for (;;) {
        try {
          AWTEvent awte = q.getNextEvent();
          S.p("awt", awte);
        } catch (InterruptedException e) {
        } 
      }
  }

  public static boolean amSweeping() {
    return running; 
  }
  
  /**
   * Listeners are held weakly and added only once each.
   */
  static WeakList<WeakActionListener> beforeSweep = new WeakList<>();

  public static void addStartOfSweepActionListener(WeakActionListener a) { beforeSweep.addUnique(a); }

  /**
   * Called first in init, before any sweep state changes; the event's source is the listener list
   * itself.
   */
  public static void executeSweepPrecursors() {
    ActionEvent evnt = new ActionEvent(beforeSweep, 0, "Starting Sweep");
    for (WeakActionListener a : beforeSweep) 
      a.weakActionPerformed("Starting Sweep", evnt);
  }
  
  /**
   * Runs after thingsToDo in runQueuedWork; filled by initiate with suffix stubs and deferred
   * reentrant calls.
   */
  static ArrayList<RunStub> afterSweep = new ArrayList<>();

 
}
