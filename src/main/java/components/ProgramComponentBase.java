/*
 * Wraps one program-source parameter in a parameter list and compiles it in two phases through the
 * interpreter, then lets callers run methods of the compiled class. buildSymbolTable must run
 * before initializeClass, because initialization works from the symbolsStruct that the first phase
 * stores. A "sourceChanged" action from the parameter clears both cached structs and queues a
 * rebuild. invokeMethod and eval do nothing until initialization has produced runnableStruct.
 * Saved form wraps the parameter list text in a PROGRAMCOMPONENT tag.
 */
package components;

import jalnobex.PreferencesMenu;

import interfaces.FOfInt;

import interp.ClassStruct;
import interp.Compilable;
import interp.Dictionary;
import interp.Environment;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;

import params.SCParamList;
import params.SCProgParam;

import storage.Storage;

import misaNex.VI;

import universe.Universe;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.XMLLike;

public class ProgramComponentBase extends ComponentBase implements Compilable {
  /**
   * Shared by every instance: rises before each invokeMethod call and falls in finally, so a
   * thrown call does not leave it raised.
   */
  public static AtomicInteger active = new AtomicInteger(0);
  
  public SCProgParam eParam;
  /**
   * Parameter list of the enclosing container; derivedMembers adds its storages to this class's
   * members.
   */
  SCParamList outerParams;
  
  /**
   * Passes a fresh SmithComponent to the base, not sc; eParam and outerParams stay null on this
   * path.
   */
  public ProgramComponentBase(SmithComponent sc) {
    super(new SmithComponent(SmithComponent.FIRST_UNUSED));
  }
  
  public void setColumns(FOfInt setExtraRows, int r) {
    theParamList.getPrimaryImage().setColumns(setExtraRows, 6);
  }
  
  public ProgramComponentBase(JFrame in, String name, String initSource, SCParamList containerParams) {
    super(new SmithComponent(SmithComponent.FIRST_UNUSED));
    // Clears children added by the base constructor so the parameter list image becomes the only
    // child.
    this.removeAll();
    
    this.setName(name);    
    theParamList = new SCParamList(this, true);
    this.theParamList.getPrimaryImage().setName("programComponent:" + getName());
    this.add(theParamList.getPrimaryImage());
    
    long whatsOK = 131072L;
    eParam = new SCProgParam(whatsOK, theParamList, new String [] {}, initSource, "equ", new String [] {});
    // The listener reacts only to "sourceChanged" commands; see eParamChanged.
    eParam.init(in, this, e -> {eParamChanged(e);});
    theParamList.addParam(eParam);
    outerParams = containerParams;
  }
  
  static S myS = new S();
  
  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
  }
  
  public int getNumParams() {
    // Counts the child widgets of the primary image, not the entries of the list.
    int num = theParamList.getPrimaryImage().getComponents().length;
    return num;
  }
  
  @Override
  public void doLayout() {
    // Layout is manual: the parameter image fills this component from the origin.
    theParamList.getPrimaryImage().setSize(this.getSize());
    theParamList.getPrimaryImage().setLocation(0, 0);
  }
  
  @Override
  public void setSize(Dimension d) {
    // Routes through the int overload so both size setters end in the same code.
    setSize(d.width, d.height);
  }
  
  @Override
  public void setSize(int w, int h) {
    super.setSize(w,  h);
  }
  
  @Override
  public String getSweeperLabel() {
    return getName();
  }
  
  @Override
  public String viReport() {
    return null;
  }
  
  @Override
  public void generateABCD() {
  }
  
  @Override
  public void setRotationGroup() {
  }
  
  @Override
  public VI propRight(VI in) {
    return null;
  }
  
  @Override
  public void derivedMembers(Dictionary members) {
    for (Storage st:outerParams.params) {
      members.add(st);
    }
  }
  
  /**
   * runnableStruct comes from initializeClass and symbolsStruct from buildSymbolTable; a source
   * change clears both.
   */
  ClassStruct runnableStruct = null;
  ClassStruct symbolsStruct = null;
  
  
  void eParamChanged(ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd.equals("sourceChanged")) {
      runnableStruct = null;
      symbolsStruct = null;
      rebuild();
    }
  }
  
  @Override
  public ClassStruct buildSymbolTable(Environment e) {
    // Drops the initialized class so nothing runs against it while the new symbol table waits for
    // initialization.
    runnableStruct = null;
    symbolsStruct = eParam.buildSymbolTable(e);
    return symbolsStruct;
  }
  
  Environment environmentWhenInitFailed = null;
  
  @Override
  public ClassStruct initializeClass(Environment e) {
    runnableStruct = null;
    environmentWhenInitFailed = null;
    try {
      // With no symbol table yet, runnableStruct stays null and null is returned.
      if (symbolsStruct != null) {
        runnableStruct = symbolsStruct.initialize();
      }
      eParam.clearErrors();
    }
    catch (Exception ex) {
      // Kept so eval can retry initialization with the same environment.
      environmentWhenInitFailed = e;
      PreferencesMenu.printStackTrace(ex, "Failure during init of ProgramComponent:" + getName());
      throw ex;
    }
    return runnableStruct;
  }
  
  public static String keyword = "PROGRAMCOMPONENT";
  
  public String toXMLLike() {
    String rval = "";
    rval += XMLLike.encapsulate("parameters", theParamList.toString());
    return XMLLike.encapsulate(keyword, rval);
  }
  
  @Override
  public  boolean fromXMLLike(XMLLike xmlLike) {
    if (xmlLike.takeTagIf(keyword) == false) return false;
    while (xmlLike.continueUntilEnd(keyword)) {
      if (xmlLike.takeTagIf("parameters")) {
        theParamList.fromXMLLike(xmlLike, "parameters");
      }
      else {
        xmlLike.discardEntity();
      }
    }
    return true;
  }
  
  // Runs the named method of the compiled program, if it exists, and waits for the result.
  public Object invokeMethod(String name, Object... args) {
    if (runnableStruct == null) return null;
    try {
      active.getAndAdd(1);
      Object rval = null;
      // The result is returned only once callAndWait has run the call; an exception is logged and
      // the method returns null.
      rval = MyExecuteLater.callAndWait( () -> runnableStruct.invokeIfExists(name, args));
      return rval;
    }
    catch (Exception e) {
      PreferencesMenu.printStackTrace(e);
    }
    finally {
      active.getAndAdd(-1);
    }
    return null;
  }

  /**
   * A retry only happens when a failure was recorded while runnableStruct is still set; the retry
   * resets runnableStruct and may throw, hence the second null check.
   */
  public void eval() {
    if (runnableStruct == null) return;
    if (environmentWhenInitFailed != null) {
      initializeClass(environmentWhenInitFailed);
    }
    if (runnableStruct == null) return;
    runnableStruct.executeFinals();
  }
    
  /**
   * Queuing returns at once, so eParamChanged does not wait for the build.
   */
  public void rebuild() {
    // rebuild all of the source after a change to any of the components source.
    Universe.queueBuild("ProgParam.listener");
  }
}
