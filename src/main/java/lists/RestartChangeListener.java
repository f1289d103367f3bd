/*
 * Detects parameters that may have been read as stale data during a sweep. The shared observe
 * Observation holds the current epoch, component index and sequence, and advanceEpoch and
 * advanceComponentIndex move it forward. Each new Observation records that position, plus whether
 * the boolean stack is non-empty (known) and whether its top is false (ignore). maybeStale treats
 * an observation as stale when it was made in the current epoch by a lower component index; for
 * each one it may add a warning and may count a restart request, and continueP reports whether any
 * requests exist.
 */
package lists;

import jalnobex.CircuitMenu;
import jalnobex.PreferencesMenu;

import components.ComponentBase;

import java.util.ArrayList;
import java.util.Iterator;

import params.SCSimpleParam;

import utilities.S;
import utilities.WarningFrame;

public class RestartChangeListener 
{
  
  public static int restartRequests = 0;

  static Stack<Boolean> stack = new Stack<Boolean>();

  public static class Observers
  extends ArrayList<Observation>
  {
    /**
     * Before adding an Observation for the current position, drops those from earlier epochs.
     */
    public void add()
    {
      Iterator<Observation> itr = iterator();
      while(itr.hasNext())
      {
        Observation ob = itr.next();
        if(ob.epoch < observe.epoch) itr.remove();
      }
      add(new Observation());
    }
  }

  public static class Observation
  {
    long epoch =0;
    public int componentIndex = 0;
    int sequence = 0;
    boolean known = false;
    boolean ignore = false;
    public Observation(long e, int x, ComponentBase c, boolean k)
    {
      epoch = e;
      componentIndex = x;
      known = k;
    }
    public Observation()
    {
      epoch = observe.epoch;
      componentIndex = observe.componentIndex;
      known = watchersP();
      ignore = ignoreP();
      // Sequence numbers restart at 1 after each advanceEpoch.
      sequence = ++observe.sequence;
    }
  }

  static Observation observe = new Observation(0,0,null, false);

  public static void advanceEpoch()
  {
    ++observe.epoch;
    observe.componentIndex = 0;
    observe.sequence = 0;
  }
  
  public static void advanceComponentIndex()
  {
    ++observe.componentIndex;
  }

  public static boolean observing = false;

  public static final String StaleDataWarningString = "Potential stale data problem >>>";
  public static boolean maybeStale(SCSimpleParam sp)
  {
    if(!observing) return false;//avoid needless work
    boolean someone = false;
    for(Observation ob : sp.observers)
    {
      if( ob == null 
        || ob.epoch != observe.epoch
        || ob.componentIndex >= observe.componentIndex) continue;//not stale
      // A warning is raised either for an unknown observer when unexpected warnings are on, or for
      // any observer when all warnings are on; the ignore preference or the observer's own ignore
      // flag suppresses it.
      boolean doWarn = PreferencesMenu.staleDataWarnUnexpectedP() && !(ob.known);
      if(!doWarn) doWarn  = PreferencesMenu.staleDataWarnP();

      doWarn = doWarn && !PreferencesMenu.staleDataIgnoreP() && !(ob.ignore);
      if(doWarn)
      {
        String msg = "<unknown>";
        ComponentBase cb = CircuitMenu.getElement(ob.componentIndex);
        if(cb != null) msg = cb.getSweeperLabel()+"";
        msg+=" accessed "+sp.getPath();
        WarningFrame.addWarn(StaleDataWarningString, msg);
      }

      // A restart is requested only for observers that are not ignored, and for unknown ones only
      // when automatic restart is enabled.
      if(ob.ignore || (!ob.known && !PreferencesMenu.staleDataAutomaticP())) continue;
      ++restartRequests;
      someone = true;
    }
    return someone;
  }
  static S myS = new S();
  static long totalRestarts = 0;

  public static boolean continueP()
  {
    boolean rval =restartRequests != 0;
    return rval;
  }
  /**
   * Skipped entirely while stale data is ignored, so push and pop must be called under the same
   * preference setting.
   */
  public static void push(boolean ctch)
  {
    if(PreferencesMenu.staleDataIgnoreP()) return;
    stack.push(ctch);
  }
  public static void pop()
  {
    if(PreferencesMenu.staleDataIgnoreP()) return;
    stack.pop();
  }
  public static boolean watchersP() {return !stack.isEmpty();}
  public static boolean ignoreP() 
  {
    if(!stack.isEmpty() && !stack.tos()) return true;
    return false;
  }
  
}
