/*
 * Holds the circuit's ordered chain of elements as a Swing component, lays the elements out left
 * to right, and runs the multi-pass evaluation over them. The single list displayOrder is shared
 * by everything here. computeOrder derives the evaluation order from it, reversing the non-daemon
 * part when the display ends with the load. updatePaths blocks re-entry and hands off to
 * evalForWaveHarmonics, which runs updatePathsWorker once per harmonic that has a nonzero weight.
 * Insertion, removal, replacement and XML loading each edit displayOrder, then refresh labels and
 * colours through ensureSweeperLabels and rebuild the sweeper menu.
 */
package jalnobex;

import analyze.AnalyzeEnv;

import components.ComponentBase;
import components.ComponentGenerator;
import components.ComponentIsolate;
import components.ComponentLoad;
import components.ComponentRuse;
import components.ComponentZ;
import components.DriveExpression;
import components.SmithComponent;

import interp.BadEvaluationPhase;
import interp.BuiltIns;
import interp.EvalPhase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lists.ParamList;
import lists.RestartChangeListener;

import parameters.FormatDialog;

import params.SCSimpleParam;
import params.SmithTextInBox;

import evbeBex.EvbeBexEnv;

import misaNex.ABCD;
import misaNex.VI;
import misaNex.VIArray;

import universe.Universe;

import utilities.HasDropTarget;
import utilities.MyDropTargetListener;
import utilities.PNGSupport;
import utilities.S;
import utilities.Strokes;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XY;

public class CircuitMenu extends JComponent
                         implements SmithTextInBox.MasterBackground, HasDropTarget
{
  /**
   * Modes for findSelected. REMOVE focuses the hit element and removes it. FIND returns even a
   * non-removable hit. KEEP returns only a removable hit and leaves it in place.
   */
  public enum FindAction { REMOVE, KEEP, FIND };

  // tag colors assigned to the circuit elements, cycling from the right end.
    public static final Color[] theColorWheel = new Color[] {
      Color.BLUE,
      new Color(0,175,0),
      Color.MAGENTA,
      new Color(0x21, 0xbe, 0xff), // light blue
      Color.RED,
      Color.DARK_GRAY,
    };

  /**
   * Overwritten on every paintComponent call with that call's graphics context.
   */
  Graphics2D g2;
  public interface ExecuteInPhaseInterface { public Object exec(); }

  /**
   * Each helper builds and returns a new list, so callers can iterate the result while
   * displayOrder itself is edited or replaced. The helpers lock the list they are called on.
   */
  class ItemList extends ArrayList<ComponentBase>
  {
    /**
     * Keeps the leading run of daemons in place and reverses everything after it, e.g. [D1, D2, A,
     * B, C] becomes [D1, D2, C, B, A]. A daemon that appears after the first non-daemon is
     * reversed along with the rest.
     */
    public synchronized ItemList reverseDisplay()
    {
      ItemList rval = new ItemList();
      int i;
      // When this loop exits, i is the index of the first non-daemon element, and the second loop
      // walks from the end down to that index.
      for (i=0; i<size() && ComponentBase.isDaemon(get(i)); ++i) { rval.add(get(i)); }
      for (int j=size()-1; j>=i; --j) { rval.add(get(j)); }
      return rval;
    }

    public synchronized ItemList reverse()
    {
      ItemList rval = new ItemList();
      for (ComponentBase cb:this) { rval.add(0,cb); }
      return rval;
    }

    public synchronized ItemList copy()
    {
      ItemList rval = new ItemList();
      for (ComponentBase cb:this) { rval.add(cb); }
      return rval;
    }

    /**
     * Throws on an empty list, so callers such as displayIsReversed check the size first.
     */
    public ComponentBase lastElement() { return get(size()-1); }
  }

  ArrayList<ComponentListener> listeners = new ArrayList<ComponentListener>();
  /**
   * Static, so it is shared by all instances. The constructor sets it to (-1,-1), doInsert parks
   * it at MAX_VALUE, and dropToTarget sets it to null. Each of these stops paintComponent from
   * opening a gap.
   */
  static Point floatingLocation; // location on screen where mouse is
  boolean floatIsDaemon = false; // is floating element a daemon
  /**
   * Written by paintComponent from the element under the floating point, then consumed and reset
   * to -1 by doInsert.
   */
  int newInsertIndex = -1;       // computed insertion location

  /**
   * Multipliers applied to the pitch and height in resize. They are set by setSpriteLocation and
   * getScale, and written back out by toString.
   */
  double scaleW = 1;
  double scaleH = 1;

  int workingWidth;
  int workingHeight;

  ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
  /**
   * On-screen order, which may run generator-first or load-first. ensureDisplayOrder flips it
   * whenever its direction disagrees with GBL.displayReversed.
   */
  ItemList displayOrder = new ItemList();

  /**
   * Returns the first non-null focus target, searching in display order.
   */
  public SCSimpleParam seekFocus()
  { SCSimpleParam rval = null;
    for (ComponentBase item : displayOrder)
    { rval = item.seekFocus(); if (rval != null) { break; }
    }
    return rval;
  }

  /**
   * For a valid order that ends with the load, the reversed list runs load-first and
   * generator-last, the same as an unreversed order. Either branch returns a fresh list.
   */
  public synchronized ItemList computeOrder()
  { if (displayIsReversed()) { return displayOrder.reverseDisplay(); }
    return displayOrder.copy();
  }

  /**
   * Isolators and the load mark where a drag-tune parameter search stops.
   */
  boolean isEndPoint(ComponentBase cb)
  { boolean atEnd = cb.isIsolator() || cb.isType(SmithComponent.LOAD);
    return atEnd;
  }

  /**
   * Walks the computed order from the generator end and drops elements until the drag-tune
   * component is at the front; if it is never found, the empty list is returned. It then collects
   * parameters from up to depth elements that have any, stopping at the first end point. For
   * example, with depth 2 and [X (2 params), Y (none), Z (1 param), Load], the result holds X's
   * and Z's three parameters.
   */
  public ParamList gatherUpDragTuneParams(boolean setRanges)
  { ParamList rval = new ParamList();
    int depth = GBL.thePreferencesMenu.getDragTuneDepth();
    ArrayList<ComponentBase> items = computeOrder().reverse();
    if (items.size() == 0) { return rval; }
    while(true)
    {
      if (items.get(0) == GBL.theRoundChart.dragTuneComponent)
      { break; // did find component 
      }
      else { items.remove(0); }
      if (items.size() == 0) { return rval; } // didn't find component.
    }
    // start searching here.
    if (items.get(0) instanceof ComponentGenerator) 
    { items.remove(0);
    }
    // When the starting element is itself an isolator or the load, only its own parameters are
    // returned and depth is not used.
    if (isEndPoint(items.get(0)))
    { return items.get(0).getDragTuneParameters();
    }
    // The loop begins with the drag-tune component itself, or with the element after a skipped
    // generator.
    for (ComponentBase scn : items)
    { if (depth <= 0) { break; }
      if (isEndPoint(scn)) { break; }
      ParamList params = scn.getDragTuneParameters();
      if (params == null || params.size() == 0) { continue; }
      --depth;
      for (SCSimpleParam param : params) { rval.add(param); }
    }

    // tune param ranges
    if (setRanges)
    { for (SCSimpleParam sp : rval) { sp.setDragTuneRange(); }
    }
    return rval;
  }

  /**
   * One array is appended per sweep point in updatePathsWorker when traceSweepP holds, and the
   * list grows until clearABCDList is called.
   */
  public ArrayList<Complex[]> abcdList = new ArrayList<Complex[]>(50);
  public ArrayList<Complex[]> getABCDList() { return abcdList; }
  public void clearABCDList() { abcdList.clear(); }
  
  public void featuresChanged()
  { for (ComponentBase cb : computeOrder()) { cb.featuresChanged(); }
  }
  
  /**
   * Collects only the real part of each element's frequencies, in compute order, and skips
   * elements that return null.
   */
  public ArrayList<Double> getXMatchFrequencies()
  { ArrayList<Double> rval = new ArrayList<Double>();
    for (ComponentBase cb : computeOrder())
    { ArrayList<Complex> some = cb.getXMatchFrequencies();
      if (some != null)
      { for (Complex num : some)
        { rval.add(num.real());
        }
      }
    }
    return rval;
  }
  
  /**
   * Steps the generator frequency through old*index from the highest harmonic index down to 1;
   * index 0 is never evaluated. For example, old = 10 with four weights gives 30, 20 and 10. The
   * fundamental is evaluated last and at the original frequency, so its results are the ones left
   * in place.
   */
  void evalForWaveHarmonics(EvalPhase phz, int t)
  { Complex[] frequencies = ComponentGenerator.harmonicWeights;
    double old = GBL.theGenerator.getOperatingMHz();
    boolean updatedMHz = false;
    for (int index=frequencies.length-1; index>0; --index)
    { if (frequencies[index] == null) { frequencies[index] = Complex.ZERO; }
      // The frequency is set even for skipped harmonics; the later passes overwrite it.
      double freq = old * index;
      updatedMHz = updatedMHz || (freq != old);
      GBL.theGenerator.setOperatingMHz(freq);
      if (index >= 2 && ! frequencies[index].notZero()) continue;

      // Static, so every component sees which harmonic is currently being evaluated.
      ComponentBase.harmonicIndex = index;
      // The fundamental uses the caller's phase and trace value. Other harmonics use the
      // _harmonic_ phase with trace 0.
      if (index == 1)
      { // go ahead and do the wave form that matches the external freq.
        GBL.theCircuitMenu.updatePathsWorker(phz, t);
        GBL.theGenerator.evalWaveDirectives();
      }
      else if (! frequencies[index].isZero())
      { GBL.theCircuitMenu.updatePathsWorker(EvalPhase._harmonic_, 0);
        GBL.theGenerator.evalWaveDirectives();
      }
    }
    if (updatedMHz) { GBL.theGenerator.setOperatingMHz(old); }
  }
  
  static class UpdatePathRunnable implements Runnable
  { EvalPhase phz; int trc;
    public UpdatePathRunnable(EvalPhase p, int t) { phz=p; trc=t; }
    public void run(){ GBL.theCircuitMenu.updatePaths(phz, trc); }
  }
  /**
   * On the AWT thread this calls updatePaths directly; any other thread blocks until the AWT
   * thread has run it. On the blocking path, an exception thrown inside updatePaths arrives
   * wrapped in InvocationTargetException and is printed rather than rethrown.
   */
  public static void safeUpdatePaths(EvalPhase phz, int trc) throws BadEvaluationPhase
  { try
    { Thread ct = Thread.currentThread();
      if (ct.equals(SimNEC.awtThread))
      { GBL.theCircuitMenu.updatePaths(phz, trc); }
      else
      { SwingUtilities.invokeAndWait(new UpdatePathRunnable(phz, trc));;
      }
    }
    catch(InvocationTargetException e) { e.printStackTrace(); }
    catch(InterruptedException e) { /* NOP */ }
    catch(BadEvaluationPhase be)
    { throw be;
    }
  }

  /**
   * Discards any RuntimeException the evaluation throws.
   */
  public static void tolerantUpdatePaths(EvalPhase phz, int trc)
  { try
    { GBL.theCircuitMenu.updatePaths(phz, trc);
    }
    catch (RuntimeException e) { } // ignore
  }

  /**
   * Static, so a single flag guards evaluation across all instances. getAndSet claims it
   * atomically.
   */
  static AtomicBoolean running = new AtomicBoolean(false);
  public void updatePaths(EvalPhase phz, int t)  
  {
    try
    { boolean was = running.getAndSet(true);
      if (was)
      { throw new BadEvaluationPhase("Can't re-enter evaluation"); }
      // X-matches are tuned before any harmonic is evaluated.
      GBL.theChartControl.tuneXMatches();
      evalForWaveHarmonics(phz, t);
    }
    catch(BadEvaluationPhase be)
    { throw be;
    }
    catch(RuntimeException e)
    { PreferencesMenu.printStackTrace(e);
      // Any other runtime failure is logged and shown as a warning instead of being propagated.
      WarningFrame.addWarn("Uncaught Exception During sweep", e.getMessage());
    }
    finally
    { running.set(false);    }
  }

  /**
   * Runs one full evaluation at the current generator frequency. Rightward propagation is repeated
   * while restarts are requested, then come generator scaling, leftward propagation, load scaling,
   * the final per-element evaluation, and finally tracing, plotting and sweep capture.
   */
  public void updatePathsWorker(EvalPhase phz, int t)
  {
    if (PreferencesMenu.watchUpdatePaths.has())
    {
      S.p("UpdatePaths:" + phz + " starting with sweepPhz:" 
                         + AnalyzeEnv.getSweepPhase() 
                         + " and evalPhz:" 
                         + AnalyzeEnv.getEvalPhase());
    }
    try
    {
      // Evaluation stops once more than 100 errors have accumulated; the finally block still
      // resets both phases.
      if (GBL.totalErrors() > 100) { return; } 
      EvalPhase sweepPhase = phz;
      AnalyzeEnv.setSweepPhase(phz);
      ItemList lst = computeOrder();
  
      VI tmpVI = new VI(Complex.ZERO, Complex.ZERO);
  
      AnalyzeEnv.setEvalPhase(EvalPhase.startOfEval);
      int totalRestartsRequested = 0;
      // Each pass starts from the VI left by the previous pass and feeds every element's propRight
      // result to the next element. The counter rises before each pass, so at most 51 passes run
      // before the warning breaks the loop.
      while (true)
      { RestartChangeListener.advanceEpoch();
        RestartChangeListener.restartRequests = 0;
        ++totalRestartsRequested;
        try
        { RestartChangeListener.observing = true;
          for (ComponentBase cb : lst)
          { tmpVI=cb.propRight(tmpVI);
            RestartChangeListener.advanceComponentIndex();
        } }
        finally
        { RestartChangeListener.observing = false;
        }
        if (totalRestartsRequested > 50)
        { WarningFrame.addWarn("Too many restarts...", "(" + totalRestartsRequested + ")");
          break;
        }
        if (! RestartChangeListener.continueP()) break;
      }
  
      //------------------------------------------ scale to external generator
      Complex scale = Complex.ONE;
      scale = Complex.ONE;
      AnalyzeEnv.setEvalPhase(EvalPhase._scaleToGeneratorVoltage_);
      // Runs from the generator end back toward the start, threading a scale factor that begins at
      // ONE through each element.
      for (int i=lst.size()-1; i>=0; --i)
      { scale = lst.get(i).scaleToGeneratorVoltage(scale);
      }
  
      //--------------------------------------------------- combine leftProp
      AnalyzeEnv.setEvalPhase(EvalPhase._evalToPropLeft_);
      // Two chains run from the generator end, both starting at NaN. Each element receives the
      // previous element's propLeft and propLeftInv results.
      tmpVI = VI.NaN;
      VI invPair = VI.NaN;
      for (int i=lst.size()-1; i>=0; --i)
      { ComponentBase cb = lst.get(i);
        tmpVI = cb.propLeft(tmpVI);
        invPair = cb.propLeftInv(invPair);
      }
  
      //------------------------------------- scale for load voltage
      AnalyzeEnv.setEvalPhase(EvalPhase._evalToScaleToLoadVoltages_);
      // Load-voltage scaling runs forward from the start of the list, beginning with NaN.
      scale = Complex.NaN;
      for (ComponentBase cb : lst)
      { scale = cb.scaleToLoadVoltage(scale);
      }
      AnalyzeEnv.setEvalPhase(EvalPhase.endOfEval);
      // Runs only after all scaling is done, so each element evaluates with its final scaled
      // values.
      for (ComponentBase cb : lst)
      { cb.evalWithScaledVoltages();
      }
  
      // The inCircuit phase skips tracing, plotting and sweep-path collection.
      if (sweepPhase != EvalPhase.inCircuit)
      { //*************************************************************************
        AnalyzeEnv.setEvalPhase(EvalPhase._evalForTracePath_);
  
        // lastPathABCD is refreshed only on a traced item. The EvbeBex items are traced along with
        // the circuit elements.
        if (ComponentBase.traceItemP(t))
        { lastPathABCD = getABCD(lst);
  
          for (ComponentBase cb : lst) { cb.tracePath(); }
          for (ComponentBase cb : EvbeBexEnv.getEvbeBexItems())
          { cb.tracePath();
          }
        }
        AnalyzeEnv.setEvalPhase(EvalPhase._evalForPlot_);
        if (! ComponentBase.plotEvalP(t)
          && sweepPhase != EvalPhase._silentEval_)
        { GBL.theGenerator.evalForPlotData();
        }
  
        //-------------------------------- sweep paths
        if (ComponentBase.traceSweepP(t))
        { for (ComponentBase cb : lst)
          { cb.addToSweepPaths();
        } }
      }
  
      // This is outside the inCircuit guard, so a sweep ABCD is recorded in every phase whenever
      // traceSweepP holds.
      if (ComponentBase.traceSweepP(t))
      { ABCD soFar = getABCD(lst);
        abcdList.add(soFar.asArrayOfComplex());
      }
    }
    finally
    { AnalyzeEnv.setSweepPhase(EvalPhase._silentEval_);
      AnalyzeEnv.setEvalPhase(EvalPhase._silentEval_);
    }
  }
  /**
   * Registered with Periodic by the constructor. It polls every element in compute order on each
   * tick.
   */
  private ChangeListener watcher = new  ChangeListener()
  { public void stateChanged(ChangeEvent e)
    { for (ComponentBase cb : computeOrder()) { cb.poll(); }
    }
  };

  ABCD lastPathABCD = new ABCD();
  public ABCD getLastPathABCD() { return lastPathABCD; }
  
  //----------------------------------- compute ABCD for components
  public ABCD getABCD(ItemList lst)
  { ABCD soFar = new ABCD();
    for (ComponentBase cb : lst)
    { int scType = cb.getType();
      if (scType == SmithComponent.DAEMON 
        || scType == SmithComponent.LOAD) continue;
      else if (scType == SmithComponent.GENERATOR 
             || scType == SmithComponent.ISOLATE_Z 
             || scType == SmithComponent.ISOLATE_Zalt) return soFar;
      soFar = soFar.cascade(cb.abcd);
    }
    return soFar;
  }

  //---------------------------------------- computeDragTuneValue
  public Complex computeDragTuneValue()
  { updatePaths(EvalPhase._dragTuning_,ComponentBase.NOTRACEn);
    ComponentBase cb = GBL.theRoundChart.getDragTuneComponent();
    return cb.getImpedanceLookingIntoRight();
  }

  //--------------------------------------------------- add
  public Component add(ComponentBase cb) { return super.add(cb); }

//////////////////////////////////////////////////////////////////////////
// add clean up and do safety checking
  public void addToDisplayOrder(ComponentBase cc)
  { add(cc);
    displayOrder.add(cc);
    ensureSweeperLabels();
    labelsOK();
  }

//------------------------------------------------- doInsert
  // cc is inserted at the index computed from the floating location
  public boolean doInsert(ComponentBase cc)
  { boolean rval = false;
    cc.featuresChanged();
    if (newInsertIndex == -1)
    { newInsertIndex = cc.getRestoreIndex(); }
    if (newInsertIndex >= 0)
    { ensureUniqueName(cc);
      displayOrder.add(newInsertIndex, cc);
      ensureSweeperLabels();
      add(cc);
      newInsertIndex = -1;
      cc.setRestoreIndex(-1);
      resize();
      GBL.updateChart("Circuit Menu doInsert");
      ScreenImage.layOut();
      int w = workingWidth;
      // A narrow element is sized to its button width plus 4 pixels rather than to the full pitch.
      if (cc.isNarrow) { w = cc.narrowBtn.getWidth()+4; }
      cc.setSize(Math.max(10,w), workingHeight);
      GBL.theSweeperMenu.doRebuild();
      rval = true;
    }
    // Parking the float at MAX_VALUE means no element contains it, so the next paint reports no
    // slot.
    setFloatingLocation(new Point(Integer.MAX_VALUE, Integer.MAX_VALUE), false);
    GBL.theSweeperMenu.doRebuild();
    labelsOK();
    Universe.queueBuild("CircuitMenu.insert");
    makeAllConsistent();
    return rval;
  }

  /// add a sequence number to element to make it
  /// disjunct from all other elements.
  //
  void ensureUniqueName(ComponentBase cb)
  { String nm = cb.getSweeperLabel();
    String base = nm;

    while (base.length() > 0
         && base.substring(base.length()-1).matches("[0-9]"))
    { base = base.substring(0,base.length()-1);
    }
    if (base.length() == 0) { base = "tmp"; }
    int n = 1;
    boolean hit;

    if (cb.equals("?")) return;
    // test nm and see if it is in list.
    while(true)
    { hit = false;
      for (ComponentBase item : displayOrder)
      { hit = hit | item.getSweeperLabel().equals(nm);
        if (hit) break;
      }
      if (hit) { nm = base + (n++); }
      if (! hit) break;
    }
    cb.setSweeperLabel(nm);
  }

  /**
   * Sends a synthetic resize event to listeners added through addListener; these are separate from
   * the component's own Swing listeners.
   */
  public void notifyListeners()
  { for (ComponentListener cl : listeners)
    { cl.componentResized(new ComponentEvent(this, ComponentEvent.COMPONENT_RESIZED)); }
  }

  // width used by the sequence, in units of full-width elements.
  //
  double circuitWidthUnits()
  { double effectiveUnits = 0.0;
    for (ComponentBase cb : displayOrder)
    { if (cb.isNarrow) { effectiveUnits += 1.0 / ComponentBase.resizeRatio; }
      else { effectiveUnits += 1.0; }
    }
    return effectiveUnits;
  }
  static S myS = new S();
  //----------------------------------- resize
  //
  public void resize()
  { ensureDisplayOrder();
    workingHeight = (int)(getSize().height * scaleH);
    // The height is divided by 3 in integer arithmetic before scaleW is applied.
    workingWidth = (int)((double)(getSize().height/3)*scaleW);
    // if all the items can't fit then shrink each item
    workingWidth = (int)Math.min((double)workingWidth,
                                 (double)getSize().width/Math.max(circuitWidthUnits(), 1.0));
    int xloc = 0;
    for (ComponentBase item : displayOrder)
    { int w = workingWidth;
      if (item.isNarrow) { w = w / 5; }
      w = Math.max(w, 10);
      item.setSize(w, workingHeight);
      item.setLocation(xloc,0);
      xloc += w;
    }
    GBL.paintThis(this);
    notifyListeners();
  }

  //----------------------------------- Constructor
  public CircuitMenu()
  { super();
    setName("CircuitMenu");
    floatingLocation = new Point(-1, -1);
    displayOrder = new ItemList();
    GBL.theCircuitMenu = this; // the first Load and Generator hand their drops to this menu
    initializeCircuit();
    new MyDropTargetListener(this, this); // a drop in the gap it opens lands here
    addComponentListener(
          new ComponentAdapter()
            { public void componentResized(ComponentEvent e)
              { resize();
              }
            });
    // From here on, every Periodic tick polls all elements.
    Periodic.add(watcher);
  }

  @Override
  public boolean dropToTarget(MyDropTargetListener dtl)
  { String str = dtl.getDelivery();
    setFloatingLocation(null, false); // the gap the drag opened closes; the insert index stays
    if (FileStuff.getExtension(str).equalsIgnoreCase("ss"))
    { GBL.theController.doLoad(str);
    }
    else if (FileStuff.getExtension(str).equalsIgnoreCase("ssx"))
    { GBL.theController.doLoad(str);
    }
    else if (FileStuff.getExtension(str).equalsIgnoreCase("ssn"))
    { GBL.theController.doLoad(str);
    }
    else { return GBL.theWindow.dropToTarget(dtl); }
    return true;
  }

  XY reportLowerRight = new XY(1,1);
  String badCircuitOrderMessage="CIRCUIT: element can't be before load";
  
  /**
   * The order is valid only with exactly one load and one generator and every other non-daemon
   * element between them. [L, A, G] passes. [A, L, G] fails because A precedes both ends. [L, G,
   * A] fails because both ends have already been seen at A.
   */
  boolean isValidDisplayOrder()
  { int loads = 0;
    int generators = 0;
    WarningFrame.addWarn(badCircuitOrderMessage);
    for (ComponentBase cb : displayOrder)
    { if (cb.isType(SmithComponent.LOAD)) { ++loads; continue; }
      if (cb.isType(SmithComponent.GENERATOR)) { ++generators; continue; } 
      if (cb.isDaemon() ) continue;
      if (generators + loads != 1) 
      { WarningFrame.addWarn(badCircuitOrderMessage, "\n    " + cb.getSweeperLabel() + "   Can't be before load");
        return false;  
      }
    }
    if (loads == 1 && generators == 1) return true;
    return false; 
  }
  
  /**
   * An invalid order falls back to the global preference. Otherwise an empty list is not reversed,
   * and the direction is decided by whether the last element is the generator or the load.
   */
  boolean displayIsReversed()
  { if (! isValidDisplayOrder()) { return GBL.displayReversed; }
    if (displayOrder.size() == 0) return false;
    if (displayOrder.lastElement().isType(SmithComponent.GENERATOR)) { return false; }
    if (displayOrder.lastElement().isType(SmithComponent.LOAD)) { return true; }
    S.e("BAD DISPLAY LIST FORMAT IN CIRCUITMENU");
    return GBL.displayReversed;
  }

  /**
   * Called at the start of resize and paint, so the layout always follows GBL.displayReversed.
   * This locks the menu, not the list.
   */
  public synchronized void ensureDisplayOrder()
  { if (displayIsReversed() != GBL.displayReversed)
    { displayOrder = displayOrder.reverseDisplay();
    }
  }

//------------------------------------------- paintComponent
  public void paintComponent(Graphics g)
  { Integer insertPoint = null;
    ensureDisplayOrder();
    g2 = (Graphics2D)g;
    Strokes.set(g2,Strokes.basic(1));

    g2.setBackground(PreferencesMenu.getBackgroundColor());
    XY newLowerRight = new XY(0,0);
    int xLoc = 0;
    for (ComponentBase item : displayOrder)
    { item.setLocation(xLoc,0);
      // The first element can be pushed aside only for a floating daemon, so nothing else can be
      // dropped ahead of it.
      boolean placeOK = item != displayOrder.get(0) || floatIsDaemon;
      if (item.isInside(floatingLocation) && placeOK)
      { insertPoint = displayOrder.indexOf(item);
        xLoc += workingWidth;
        item.setLocation(xLoc,0);
      }
      xLoc += item.getWidth();
      newLowerRight = new XY(xLoc,item.getHeight());
    }
    newInsertIndex = insertPoint != null ? (int) insertPoint : -1; // -1: no slot under the float

    newLowerRight = newLowerRight.plus(this.getLocationOnScreen());
    if (! newLowerRight.equals(reportLowerRight) && GBL.theChartControl != null)
    { reportLowerRight = newLowerRight;
      GBL.theChartControl.checkChartSize();
    }
  }
  ///////////////////////////////////////////////////////////
  public XY getCircuitLowerRightLOS() { return reportLowerRight; }

//------------------------------------- findSelected ------
  public ComponentBase findSelected(final Point locationOnScreen, FindAction action)
  { if (! isVisible()) return null;
    for (ComponentBase cc : displayOrder)
    { if (cc.isInside(locationOnScreen))
      { if (action.equals(FindAction.REMOVE)) { cc.componentGetFocus(); }
        if (! cc.isRemovable())
        { setHighlighted(null);
          if (action == FindAction.FIND) { return cc; }
          return null;
        }
        cc.setRestoreIndex(displayOrder.indexOf(cc));
        if (action == FindAction.REMOVE) { return removeComponent(cc); }
        return cc;
    } }
    return null;
  }

  /**
   * Detaches the element from the list and the Swing children without calling whenDeleted, so it
   * stays intact for reinsertion.
   */
  public ComponentBase removeComponent(ComponentBase cc)
  { displayOrder.remove(cc);
    remove(cc);
    ensureSweeperLabels();
    GBL.updateChart("circuit element select");
    Universe.queueBuild("CircuitMenu.remove");
    return cc;
  }

  /**
   * Acts on the first highlighted element only. A value of -1 removes it if removable, 1 returns a
   * copy made from its creator, and any other value returns the element itself. Iterating over a
   * copy keeps the removal from disturbing the loop.
   */
  public ComponentBase highlightedAction(int what)
  { for (ComponentBase cb : displayOrder.copy())
    { if (cb.getHighlighted())
      { if (what == -1 && cb.isRemovable())
        { removeComponent(cb);
        }
        if (what == 1)
        { cb = cb.makeCopy(cb.creator);
        }
        return cb;
    } }
    return null;
  }

  /**
   * Passing null or a far-off point closes the gap at the next paint.
   */
  public void setFloatingLocation(Point p, boolean isD)
  { floatingLocation = p;
    floatIsDaemon = isD;
  }

  @Override
  public String toString()
  { String rval = "";
    for (ComponentBase item : computeOrder())
    { rval += item.toString();
    }
    String scaleStr = XMLLike.encapsulate("w",scaleW);
    scaleStr += XMLLike.encapsulate("h",scaleH);
    rval += XMLLike.encapsulate("scale", scaleStr);
    return XMLLike.encapsulate("CIRCUIT",rval);
  }

  /**
   * clearCircuit creates these placeholders. fromXMLLike compares identities against them to
   * detect a file that supplied no load or generator.
   */
  ComponentGenerator dummyGenerator = null;
  ComponentBase dummyLoad = null;
  ComponentBase theLoad = dummyLoad;

  /**
   * Any open format dialog is closed first. Each element is detached and told it was deleted. The
   * list is left empty, with fresh placeholder load and generator objects that are not yet in it.
   */
  public void clearCircuit()
  { if (FormatDialog.runningDialog != null) 
    { FormatDialog.runningDialog.performDoneAction();
    }
    for (ComponentBase item : displayOrder)
    { remove(item);
      item.whenDeleted();
    }
    displayOrder.clear();
    theLoad = dummyLoad = new ComponentLoad();
    GBL.theGenerator = dummyGenerator = new ComponentGenerator();
  }

  /**
   * Builds the default two-element circuit, with the load first and then the generator.
   */
  public void initializeCircuit()
  { for (ComponentBase cb : displayOrder)
    { cb.deletionCleanup(); }
    clearCircuit();
    addToDisplayOrder(theLoad);
    addToDisplayOrder(GBL.theGenerator);
    GBL.theSweeperMenu.doRebuild();
  }

  // finds the DriveExpressions of the Z and Isolate components
  // and marks each one as affected by the load.
  public void updateIsolateDrives()
  { DriveExpression driveExpression = null;
    for (ComponentBase cb : computeOrder())
    {
      if (cb.isType(SmithComponent.ISOLATE_Z))
      { ComponentZ cz = (ComponentZ)cb;
        driveExpression = cz.getDriveExpression();
      }
      else if (cb.isType(SmithComponent.ISOLATE_Zalt))
      { ComponentIsolate ci = (ComponentIsolate)cb;
        driveExpression = ci.getDriveExpression();
      }
      if (driveExpression == null) continue;
      driveExpression.setLoadAffectsDrive();
    }
  }

  /**
   * Reads w and h entries until the scale element ends; any other entry raises through
   * xmlLike.exception.
   */
  public void getScale(XMLLike xmlLike)
  { while (xmlLike.continueUntilEnd("scale"))
    { if (xmlLike.takeEntityIf("w"))
      { scaleW = xmlLike.getDouble(); }
      else if (xmlLike.takeEntityIf("h"))
      { scaleH = xmlLike.getDouble(); }
      else
      { xmlLike.exception("Expected scale declaration");
  } } }

  /**
   * Loaded elements are appended in file order. A loaded load or generator replaces the current
   * one as a Swing child and as the global reference. If either is missing after parsing, a dialog
   * is shown and the default circuit is rebuilt. Always returns true.
   */
  public boolean fromXMLLike(XMLLike xmlLike)
  { clearCircuit();
    while (xmlLike.continueUntilEnd("CIRCUIT"))
    { if (xmlLike.takeTagIf("element"))
      { ComponentBase cb = SmithComponent.fromXMLLike(xmlLike);
        if (cb != null && cb.isType(SmithComponent.LOAD)) { remove(theLoad); theLoad = cb; }
        if (cb instanceof ComponentGenerator)
        { remove(GBL.theGenerator);
          GBL.theGenerator = (ComponentGenerator)cb;
        }
        if (cb != null) { addToDisplayOrder(cb); }
        else { xmlLike.flushToEndOf("element"); } // an unknown type: the rest of its element is skipped
      }
      else if (xmlLike.takeTagIf("scale"))
      { getScale(xmlLike); }
      else { xmlLike.exception("Expected element or scale"); }
    }
    if (GBL.theGenerator == dummyGenerator || theLoad == dummyLoad)
    { GBL.doDialog("NEW: THIS ISN'T A CIRCUIT FILE OR IT IS CORRUPTED\nUsing Default Circuit Elmements");
      initializeCircuit();
    }
    for (ComponentBase cb : computeOrder())
    { cb.makeConsistent(); }
    ensureSweeperLabels();
    GBL.theSweeperMenu.doRebuild();
    GBL.updateChart("CircuitMenu fromXML");
    resize();
    return true;
  }

  Color captureColor = null;
  /**
   * Temporarily widens the menu to one full pitch per element plus 2 pixels and sets a white
   * background through inheritBackground, then restores the width and the normal background.
   */
  public BufferedImage captureImage()
  { captureColor = Color.WHITE;
    int oldWidth = getWidth();
    setSize(workingWidth*displayOrder.size()+2, getHeight());
    BufferedImage bi = PNGSupport.captureImage(GBL.theCircuitMenu);
    setSize(oldWidth, getHeight());
    captureColor = null;
    return bi;
  }

  /**
   * The handle sits one pitch to the right of the menu's origin and a third of the working height
   * down.
   */
  public Point getSpriteLocation()
  { XY xy = new XY(getLocation()).add(workingWidth, workingHeight/3);
    return xy.asPoint();
  }
  /**
   * Inverts the sprite position into scaleW by dividing the x offset by height/3. For example, a
   * height of 90 and an offset of 45 give scaleW 1.5.
   */
  public void setSpriteLocation(Point p)
  { XY xy = new XY(p).sub(getLocation());
    double scaleW = xy.x / (getHeight()/3.0);
    double scaleH = xy.y / (getHeight()/3.0);
    this.scaleW = scaleW;
    this.scaleH = Math.min(1,scaleH);
    this.scaleH = 1;
    resize();
  }
  public void addListener(ComponentListener listener)
  { listeners.add(listener); }
  public Dimension getWorkingSize()
  { return new Dimension(workingWidth,workingHeight);
  }

  /**
   * Returns the first exact label match, or null.
   */
  public ComponentBase findComponentByLabel(String name)
  { for (ComponentBase cb : displayOrder)
    { String tmp = cb.getSweeperLabel();
      if (tmp.equals(name)) return cb;
    }
    return null;
  }

  /**
   * Pool of single-character labels; G and L are absent, and allocSweeperLabel also marks them
   * used up front.
   */
  String labels = "ABCDEFHIJKMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  /**
   * Joins all assigned labels into one string and returns the first pool character found nowhere
   * in it, so characters inside multi-character labels count as used too. For example, labels A
   * and B1 give "LGAB1", which returns C. Returns "?" once the pool is exhausted.
   */
  public String allocSweeperLabel()
  { String used = "LG";
    for (ComponentBase cb : displayOrder)
    { if (! cb.getSweeperLabel().equals("?"))
      { used += cb.getSweeperLabel();
    } }
    for (int j=0; j<labels.length(); ++j)
    { int x = used.indexOf(labels.charAt(j));
      if (x < 0) return labels.substring(j,j+1);
    }
    return "?";
  }

  /**
   * Colours are assigned from the right end: the rightmost element gets the first wheel colour,
   * and the wheel repeats after six elements. Elements labelled "?" are given labels in this same
   * right-to-left order.
   */
  public void ensureSweeperLabels()
  { int index = 0;
    for (int i=displayOrder.size()-1; i>=0; --i)
    { ComponentBase cb = displayOrder.get(i);
      cb.setTagColor(theColorWheel[index]);
      String tmp = cb.getSweeperLabel();
      if (tmp.equals("?")) { cb.setSweeperLabel(allocSweeperLabel()); }
      index = (index + 1) % theColorWheel.length;
    }
    if (GBL.theChartControl != null) { GBL.theChartControl.updatePlotMenu(); } 
  }

  /**
   * Expects exactly "label.param" with one dot; anything else returns null.
   */
  public SCSimpleParam findSCParamByName(String name)
  { if (name == null) return null;
    String[] parts = name.split("\\.");
    if (parts.length != 2) return null;
    ComponentBase cb = findComponentByLabel(parts[0]);
    if (cb == null) return null;
    return cb.findParamByName(parts[1]);
  }

  public ParamList findSweepParams()
  { ParamList rval = new ParamList();
    for (ComponentBase comp : displayOrder)
    { ParamList params = comp.findSweepParams();
      for (SCSimpleParam p : params) { rval.add(p); }
    }
    return rval;
  }

  public void addChangeListener(ChangeListener who) { changeListeners.add(who); }
  public void notifyChangeListeners()
  { for (ChangeListener listener : changeListeners) { listener.stateChanged(new ChangeEvent(this)); }
  }

  /**
   * Both getters return fresh lists, so callers can iterate them without holding the lock.
   */
  public synchronized ArrayList<ComponentBase> getComputeOrder() { return computeOrder(); }
  public synchronized ArrayList<ComponentBase> getDisplayOrder() { return displayOrder.copy(); }
  public int getPitch() { return workingWidth; }

  public void makeAllConsistent()
  { for (ComponentBase comp : computeOrder())
    { comp.makeConsistent();
    }
    GBL.theSweeperMenu.doRebuild();
  }
  /**
   * The import goes to the first element under the point; false is returned when no element is
   * hit.
   */
  public boolean dropImport(XY locationOnScreen, ChartImports.Import imp)
  { for (ComponentBase comp : displayOrder)
    { if (locationOnScreen.isInside(comp))
      { return comp.deliverImport(imp.fileName);
      }
    }
    return false;
  }
  /**
   * Clears every highlight, then sets the given one; null leaves nothing highlighted.
   */
  public void setHighlighted(ComponentBase comp)
  { for (ComponentBase cb : displayOrder)
    { cb.setHighlighted(false);
    }
    if (comp != null) { comp.setHighlighted(true); }
  }
  /**
   * Only non-removable elements lose their highlight here.
   */
  public void dimMomentaryHighlight()
  { for (ComponentBase cb : displayOrder)
    { if (! cb.isRemovable())
      { cb.setHighlighted(false);
  } } }
  public ComponentBase getLoadComponent() { return theLoad; }
  public void afterLoadingCircuit()
  { for (ComponentBase cb : computeOrder()) { cb.afterLoadingCircuit(); }
  }
  public void recolor() { ensureSweeperLabels(); }
  /**
   * The new element takes the old one's label and list slot. The old one is only detached, without
   * whenDeleted. A missing element prints a message and changes nothing.
   */
  public void replace(ComponentBase what, ComponentBase with)
  { int index = displayOrder.indexOf(what);
    if (index < 0) { System.out.println("couldn't find item to replace:"+what);
                     return; }
    String label = what.getSweeperLabel();
    with.setSweeperLabel(label);
    displayOrder.set(index,with);
    remove(what);
    add(with);
    resize();
    ensureSweeperLabels();
  }

  /**
   * Rejects a built-in constant name, a duplicate, or a name that is not a letter followed by
   * letters and digits. It warns and returns false at the first failure; on success it refreshes
   * labels and colours.
   */
  public boolean labelsOK()
  { boolean warn=false;
    for (int i=0; i<displayOrder.size(); ++i)
    { String n1 = displayOrder.get(i).getSweeperLabel();
      warn = warn || BuiltIns.isBuiltinConstant(n1);
      for (int j=i+1; j<displayOrder.size(); ++j)
      { String n2 = displayOrder.get(j).getSweeperLabel();
        warn = warn || n1.equals(n2);
        warn |=  ! n1.matches("[a-zA-Z][a-zA-Z0-9]*");
        WarningFrame.addWarn("ERROR: Circuit Element Name ", warn,
                             "\n    "+n1+" is an illegal name"
                             +"\n    ( or is used twice)");
        if (warn == true) return false;
    } }
    ensureSweeperLabels();
    return true;
  }

  /**
   * White while captureImage is running; otherwise the preference colour.
   */
  public Color inheritBackground()
  { if (captureColor != null) return captureColor;
    return PreferencesMenu.getBackgroundColor();
  }

  /**
   * Multiplies the element count by the first element's width minus one; an empty circuit gives 1.
   */
  public int getVisibleWidth()
  { if (displayOrder == null) S.p("displayOrder null");
    if (displayOrder.size()==0) return 1;
    Object foo = displayOrder.get(0);
    if (foo == null) S.p("first element is null");
    return displayOrder.size() * (displayOrder.get(0).getWidth()-1);
  }

  public ComponentBase findLoad()
  { for (ComponentBase cb : computeOrder())
    { if (cb.isType(SmithComponent.LOAD)) return cb;
    }
    return null;
  }
  public void periodicallyIfInCircuit() { }

  public void clearBodyGraphics()
  { for (ComponentBase cb : getDisplayOrder())
    { cb.getSmithComponent().initBodyGraphics();
    }
  }

  public Object findEndOfPath() 
  { return null; 
  }
  
  /**
   * Takes the last element before the first isolator or generator in compute order and returns its
   * scaled sweep output array.
   */
  public VIArray findEndOfPathForS1P() 
  { ComponentBase lastComponent = null;
    for (ComponentBase cb : getComputeOrder())
    { if (cb.isType(SmithComponent.ISOLATE_Z) || cb.isType(SmithComponent.ISOLATE_Zalt) || cb instanceof ComponentGenerator) break;
      lastComponent = cb;
    }
    return lastComponent.viOutToRightScaledSweep;
  }

  /**
   * True when any ComponentRuse element reports usingNEC.
   */
  public boolean neededForNEC()
  { for (ComponentBase cb : getComputeOrder())
    { if (cb instanceof ComponentRuse)
      { if (((ComponentRuse)cb).usingNEC()) return true;
    } }
    return false;
  }

  ///////////////////////////////////////////////////////////////
  //                 getElement
  ///////////////////////////////////////////////////////////////
  public static ComponentBase getElement(int n)
  { if (GBL.theCircuitMenu == null) return null;
    ItemList lst = GBL.theCircuitMenu.computeOrder();
    if (n < 0 || n >= lst.size()) return null;
    return lst.get(n);
  }
}
