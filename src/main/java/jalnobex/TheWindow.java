/*
 * Makes one full-window component the hub for mouse, keyboard and file-drop input. A press
 * hit-tests, in a fixed order, markers, sprites, sweep parameters, imports, the element menu, the
 * circuit board and the chart. The first item it picks up becomes a static "floater" that follows
 * the pointer until release. The release routes the floater to its owner: the circuit board, the
 * scatter gun, the marker list, the garbage can or the file chooser. A global key dispatcher sends
 * every key press through interceptKeyEvent, which adds undo, redo, rotate, flip, copy, cut, paste
 * and delete shortcuts and arrow-key tuning.
 */
package jalnobex;

import components.ComponentBase;
import components.SmithComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import myFileChooser.MyFileChooser;

import parameters.LineEditable;

import params.Extended;
import params.SCSimpleParam;
import params.SCSweepParam;
import params.SmithTextInBox;

import universe.Universe;

import utilities.FileUtilities;
import utilities.HasDropTarget;
import utilities.KeyEventHolder;
import utilities.L;
import utilities.MouseEventContainer;
import utilities.MyDropTargetListener;
import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.WarningFrame;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;

public class TheWindow extends JComponent implements HasDropTarget{
  /**
   * Static, so getFloater gives other classes the held item. Null means nothing is being dragged;
   * most press, drag and key paths test this before acting.
   */
  private static JComponent   newFloater = null;
  /**
   * Most recent mouse event; drops, key actions and file-chooser drags read their location and
   * source event from it.
   */
  MouseEventContainer         lastWME    = new MouseEventContainer();

  Sprite                    circuitMenuSprite;

  /**
   * Handlers kept as fields so the lambdas stay referenced while the mouse containers use them.
   */
  WeakMouseEventHandler forWindow;
  WeakMouseEventHandler forNotes;
  /**
   * View codes for setView; only chart, preferences, reporter and sweeper have cases there.
   */
  public final static int VIEWCHART    = 0;
  public final static int VIEWLIBRARY  = 1;
  public final static int VIEWSWEEPER  = 2;
  public final static int VIEWPREFERENCES  = 3;
  public final static int VIEWREPORTER  = 4;

  /**
   * public access to the floating component
   * @return   element which is being dragged around almost like a cursor
   */
  public static JComponent getFloater(){
    return newFloater;
  }

  /**
   * @param comp  Some JComponent to be "held" as though a mouse cursor were
   *        in it's center
   */
  public void setCursor(JComponent comp)  {
    // Only one floater at a time, so the previous one is released before the new one is taken.
    if (newFloater != null) clearCursor();
    newFloater = comp;
    if (comp instanceof ComponentBase)MyFileChooser.restoreOnTop();
    if (comp instanceof ComponentBase) ChartControl.setHighlightedComponent((ComponentBase) comp);
    if (comp instanceof ChartImports.Import) ChartControl.setHighlightedComponent((ChartImports.Import) comp);
    // The chart is never reparented; holding it only makes later drags and releases forward to it.
    if (comp == GBL.theChartControl) return;
    // Index 0 puts the floater first in the frame's child order, which Swing paints on top of the
    // other children.
    GBL.theFrame.add(comp, 0);
    comp.setBackground(GBL.theFrame.getBackground());
    GBL.paintThis(GBL.theFrame);
  }
  /**
   * clear the last "cursor" which is being dragged around
   */
  public void clearCursor(){
    // Sprites and the chart are not removed from the frame, since they are never added to it by
    // setCursor.
    if (newFloater == null) return;
    if (newFloater instanceof ComponentBase)
      GBL.theFrame.remove(newFloater);
    // The circuit menu and scatter gun floating positions are reset for every kind of floater.
    GBL.theCircuitMenu.setFloatingLocation(null, false);
    GBL.theScatterGun.setFloatingLocation(null, null);
    if (newFloater instanceof SCSweepParam) GBL.theFrame.remove(newFloater);
    if (newFloater instanceof ChartImports.Import) GBL.theFrame.remove(newFloater);
    if (newFloater instanceof Marker) GBL.theFrame.remove(newFloater);
    newFloater = null;
    GBL.paintThis(GBL.theFrame);
  }

  /**
   * Keeps the circuit-menu drag sprite at the spot the circuit menu reports whenever that menu is
   * resized.
   */
  public void circuitMenuChanged() {
    Point spriteAt = GBL.theCircuitMenu.getSpriteLocation();
    circuitMenuSprite.setLocation(spriteAt);
  }
  public TheWindow() {
    setName("theWindow");
    // The floater is static, so a new window starts with nothing held even if an earlier one held
    // something.
    newFloater = null;
    GBL.theCircuitMenu.addListener(new ComponentAdapter(){
      public void componentResized(ComponentEvent e) {
        circuitMenuChanged();
      }
    }
                            );
    // Every key event in the application passes through here first; a true result from
    // interceptKeyEvent consumes it.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher(){
      public boolean dispatchKeyEvent(KeyEvent e) {
        return interceptKeyEvent(new KeyEventHolder(e,e.getID()));
      }
    }
                                    );

    // Both handlers return false and route their events into the same processMouseEvent dispatch.
    forWindow = (MouseEventContainer meh)->{
      processMouseEvent(meh);
      return false;
    };

    circuitMenuSprite       = new Sprite(20,20);
    add(circuitMenuSprite);

    add(GBL.controlPanelSprite);


    forNotes = (MouseEventContainer meh)->{
      processMouseEvent(meh);
      return false;
    };
    // The notes panel and this window are each paired with a handler here; the notes events also
    // reach processMouseEvent.
    MouseEventContainer mec = new MouseEventContainer(GBL.theNotes,forNotes);
    mec    = new MouseEventContainer(this,forWindow);
    MyDropTargetListener dropListener = new MyDropTargetListener(this,this);
        // Hovering a held circuit component over the file-chooser icon starts the drag to the
        // chooser; dropping onto the icon only reveals the chooser.
        KindleIcon.setHoverTriggerHandler((Void)->kindleHoverFired());
    KindleIcon.setDropTriggerHandler((ActionEvent e)->kindleDropTargetFired());

  }
  void kindleDropTargetFired(){
    MyFileChooser.reveal(null);
  }
  void kindleHoverFired(){
    if (newFloater instanceof ComponentBase ) doInitiateDragToFileChooser();
  }
  /**
   * Fills the whole area with the preferences background colour, because the children do not cover
   * all of it.
   */
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setColor(PreferencesMenu.getBackgroundColor());
    g2.fillRect(0,0,getWidth(),getHeight());
  }
  /**
   * Sets visibility for each panel in the chosen view. Codes without a case, VIEWLIBRARY among
   * them, reach default and change nothing. In the chart and sweeper views the controller follows
   * MainMenu.showController, and the sweeper view rebuilds its menu before showing it.
   */
  public void setView(int view) {
    boolean controllerVisible = MainMenu.showController();
      switch (view) {

      case VIEWCHART:
        GBL.theChartControl.setVisible(true);
        GBL.theController.setVisible(controllerVisible);
        ElementMenu.singleton().setVisible(true);
        GBL.theCircuitMenu.setVisible(true);
        GBL.theSweeperMenu.setVisible(false);
        GBL.theScatterGun.setVisible(true);

        GBL.controlPanelSprite.setVisible(true);

        circuitMenuSprite.setVisible(true);

        Extended.setVisibility(true);
        break;

      case VIEWPREFERENCES:
        GBL.theChartControl.setVisible(false);
        GBL.theController.setVisible(false);
        ElementMenu.singleton().setVisible(false);
        GBL.theCircuitMenu.setVisible(false);
        GBL.theSweeperMenu.setVisible(false);
        GBL.theScatterGun.setVisible(false);
        GBL.controlPanelSprite.setVisible(false);
        circuitMenuSprite.setVisible(false);
        break;
      case VIEWREPORTER:
        GBL.theChartControl.setVisible(false);
        GBL.theController.setVisible(false);
        ElementMenu.singleton().setVisible(false);
        GBL.theCircuitMenu.setVisible(true);
        GBL.theSweeperMenu.setVisible(false);
        GBL.theScatterGun.setVisible(false);
        GBL.controlPanelSprite.setVisible(false);
        circuitMenuSprite.setVisible(true);
        break;

      case VIEWSWEEPER:
        GBL.theSweeperMenu.doRebuild();
        GBL.theChartControl.setVisible(false);
        GBL.theController.setVisible(controllerVisible);
        ElementMenu.singleton().setVisible(true);
        GBL.theCircuitMenu.setVisible(true);
        GBL.theSweeperMenu.setVisible(true);

        GBL.theScatterGun.setVisible(true);
        GBL.controlPanelSprite.setVisible(true);

        Extended.setVisibility(false);
        circuitMenuSprite.setVisible(false);
        break;

      default:
        break;
      }
  }
  /**
   * Moves the floater to a point in window coordinates, branching on its type. The chart gets the
   * raw last event instead of a position. Sprites update the layout, and proxy sprites work in
   * screen coordinates. Every branch except the import one returns early or ends the method, so an
   * import falls through into the later checks.
   */
  public void locateFloatingComponent(XY locationInWindow) {
    if (newFloater == GBL.theChartControl) {
      GBL.theChartControl.forwardMouseEvent(lastWME);
      return;
    }
    if (newFloater instanceof Sprite ) {
      Sprite sprite = (Sprite) newFloater;
      if (sprite == circuitMenuSprite) {
        GBL.theCircuitMenu.setSpriteLocation(locationInWindow);
        ScreenImage.setCircuitSpriteLocation(locationInWindow);
        ScreenImage.layOut();
      } else if (sprite == GBL.controlPanelSprite) {
        ScreenImage.setControlPanelSpriteLocation(locationInWindow);
        ScreenImage.layOut();
      }
      return;
    }
    if (newFloater instanceof ProxySprite) {
      ProxySprite sprite = (ProxySprite) newFloater;
      // ProxySprite expects screen coordinates, so the window's screen origin is added.
      sprite.floatToLocationOnScreen(locationInWindow.plus(GBL.theWindow.getLocationOnScreen()));
      return;
    }
    if (newFloater instanceof ChartImports.Import) {
      GBL.lazyUpdate(()->"newFloater is import");
      ((ChartImports.Import) newFloater).setLocation(locationInWindow.x,locationInWindow.y);
    }

    if (newFloater instanceof SCSweepParam) {
      SCSweepParam swpr = (SCSweepParam) newFloater;
      GBL.theScatterGun.setFloatingLocation(swpr,
                                            locationInWindow);
      GBL.lazyUpdate(()->"Window sweepParam newFloater");
      return;
    }
    if (newFloater instanceof Marker) {
      GBL.theChartControl.setFloatingLocation((Marker) newFloater,locationInWindow);
      return;
    } else if (newFloater instanceof ComponentBase) {
      ComponentBase cb = (ComponentBase) newFloater;
      // The pointer is kept near the component's middle. For example, a 40-pixel-wide component at
      // pointer (100,80) is placed at (80,60).
      cb.setLocation(locationInWindow.x-cb.getWidth()/2,locationInWindow.y-cb.getWidth()/2);
      XY locationOnScreen = locationInWindow.plus(getLocationOnScreen());
      // The circuit menu gets screen coordinates and the daemon flag so it can preview where the
      // drop would land.
      GBL.theCircuitMenu.setFloatingLocation(locationOnScreen,isDaemon());
    } else {
      GBL.theCircuitMenu.setFloatingLocation(null,false);
    }
  }


  /**
   * Delegates to ComponentBase.isDaemon for the current floater.
   */
  boolean isDaemon() {
    return ComponentBase.isDaemon(newFloater);
  }

  /**
   * Component under a press or right-click, later passed as the drag source to
   * MyFileChooser.initiateDrag.
   */
  JComponent  clickedComponent = null;
  boolean     vanishOnDrop;

  /**
   * Right-press over a board component: highlights it and opens the context menu at the press
   * point, converted to circuit-menu coordinates.
   */
  public void processMouseBtn3InCircuit(XY locationOnScreen, ComponentBase cc) {
    if (cc == null) return;
    clickedComponent = cc;
    ChartControl.setHighlightedComponent(cc);

    JComponent base = GBL.theCircuitMenu;
    rightClick(base,locationOnScreen.minus(base.getLocationOnScreen()),cc);
  }
  /**
   * Handles a press by hit-testing in order. The hits that do not test for an existing floater can
   * replace an earlier pick, because setCursor releases it. From the element menu on, each step
   * runs only if nothing is held yet. Finally the floater is moved under the pointer and painted.
   */
  public void processMousePressed(MouseEventContainer meh) {

    clickedComponent = null;

    XY locationOnScreen  = lastWME.getLocationInThis(null);

    requestFocusInWindow();

    // A press while something is already floating does not pick up anything else; the release will
    // drop it.
    if (newFloater != null) return;
    /*
     * search for a Marker either its "control" icon or the "note" for printing
     */
    JComponent markerNotesSprite = Marker.findSelectableCorner(locationOnScreen);
    if (markerNotesSprite != null) setCursor(markerNotesSprite);
    /*
     * Look for the "drag sprite" for the circuit menu
     */
    if (circuitMenuSprite.findSelected(locationOnScreen)) {
      setCursor(circuitMenuSprite);
    }
    /*
     * Look for the "drag sprite" for the control panel
     */
    if (GBL.controlPanelSprite.findSelected(locationOnScreen)) {
      setCursor(GBL.controlPanelSprite);
    }
    if (GBL.theScatterGun.isVisible()) {
      SCSimpleParam param = GBL.theScatterGun.findSelected(locationOnScreen,true);
      if (param != null) setCursor(param.sweepParam);

    }
    if (GBL.theImports.isVisible()) {
      // A right press on an import opens the colour chooser and returns without picking it up. A
      // left press toggles its slash and then holds it.
      ChartImports.Import imp = GBL.theImports.findSelected(locationOnScreen,!meh.btn3P());

      if (imp != null) {
        if (meh.btn3P()) {
          pickColorForImport(imp);
          GBL.paintThis(this);
          return;
        }
        imp.setSlash(!imp.slashedP());

        setCursor(imp);

      }
    }
    /*
     * Check for a Marker placed on the graph
     */
    if (GBL.theChartControl != null) {
      Marker marker = GBL.theChartControl.checkMarkerButton(locationOnScreen);
      if (marker == null) marker = Marker.findSelected(locationOnScreen);
      if (marker != null) {
        // A right press on a marker flips its style before it is held.
        if (meh.btn3P()) {
          marker.flipStyle();
        }
        setCursor(marker);
        GBL.paintThis(GBL.theChartControl);
      }
    }
    /*
     * check for a slider in the sweeper menu
     */
    if (GBL.theSweeperMenu.isVisible()) {
      SCSimpleParam swpr = GBL.theSweeperMenu.findSelected(locationOnScreen);
      if (swpr != null) {
        GBL.theScatterGun.formatFloater(swpr);
        setCursor(swpr.sweepParam);
        swpr.sweepParam.setDefaultRange();
        GBL.paintThis(swpr);
      }
      // Any press while the sweeper menu is visible switches back to the chart view, whether or
      // not a slider was taken.
      setView(VIEWCHART);
    }
    /*
     * check for an element picked from the element menu
     */
    if (newFloater == null ) {
      JComponent found = ElementMenu.singleton().findSelected(locationOnScreen);
      ComponentBase cc = null;
      if (found instanceof ComponentBase) {
        ComponentBase cb = (ComponentBase) found;
        clickedComponent = cb.getSmithComponent();
        // Menu items are templates, so a FROMMENU copy is held and the menu item itself stays put.
        cc = ((ComponentBase) found).makeCopy(ComponentBase.Creator.FROMMENU);
      } else if (found instanceof SmithComponent) {
        SmithComponent sc = (SmithComponent) found;
        clickedComponent = sc;
        cc = SmithComponent.specialize((SmithComponent) found);
      }
      if (cc != null) {

        Dimension wSize = GBL.theCircuitMenu.getWorkingSize();
        // New parts take the circuit menu's working size so they match the parts already on the
        // board.
        cc.setSize(wSize);
        setCursor(cc);
      }
    }
    /*
     * check for icon to switch to complete component library view
     */
    if (newFloater == null && ElementMenu.singleton().menuLibraryIcon.into(locationOnScreen)) {
      setView(VIEWLIBRARY);
    }
    // Clicking the file-chooser icon with nothing held reveals the chooser with the "*" filter.
    if (newFloater == null && locationOnScreen.isInside(ElementMenu.singleton().menuKindleIcon)) {
      MyFileChooser.reveal("*");
    }
    /*
     * See if the user has clicked on a component in the menu/board
     * if so just pick it up
     */
    if (newFloater == null) {
      // The REMOVE action lifts the part off the board so it can be moved and dropped again.
      ComponentBase cc = GBL.theCircuitMenu.findSelected(locationOnScreen,CircuitMenu.FindAction.REMOVE);
      if (cc != null) {
        clickedComponent = cc;
        setCursor(cc);
      }
    }
    /*
     * See if the user has clicked on the chart
     */
    if (newFloater == null && GBL.theChartControl != null) {
      // Holding the chart makes subsequent drag and release events forward to it through
      // locateFloatingComponent and processMouseReleased.
      if (XY.isInside(GBL.theChartControl,locationOnScreen)) {
        setCursor(GBL.theChartControl);
      }
    }
    locateFloatingComponent(lastWME.getLocationInThis(this));

    if (newFloater != null) GBL.paintThis(newFloater);

    // A press outside the chart, circuit menu and scatter gun clears the highlight.
    if (!locationOnScreen.isInside(GBL.theChartControl) &&
        !locationOnScreen.isInside(GBL.theCircuitMenu) &&
        !locationOnScreen.isInside(GBL.theScatterGun)) ChartControl.setHighlightedComponent(null);
  }

  public void pickColorForImport(ChartImports.Import host) {
    // showDialog returns null on cancel; both a cancel and an unchanged colour leave the import as
    // it was.
    Color chosenColor = JColorChooser.showDialog(host,"Choose A color",host.getColor());
    if (chosenColor == null) return;
    if (chosenColor.equals(host.getColor())) return;
    host.setPreferredColor(chosenColor);
    host.setColor(chosenColor);

    GBL.paintThis(GBL.theFrame);
  }
  /**
   * Tests the garbage-can icon; each hit also counts toward the delete tip in remindDelete.
   */
  public boolean intoGC(Point locationOnScreen) {
    boolean rval = ElementMenu.singleton().garbageCanIcon.into(locationOnScreen);
    if (rval) remindDelete();
    return rval;
  }
  public void processMouseReleased() {
    XY locationOnScreen     = lastWME.getLocationInThis(null);

    // The floater is captured and cleared before the drop logic, so the dropped item is out of the
    // frame before its owner takes it.
    JComponent thingToInsert = newFloater;
    clearCursor();

    // Imports: the garbage can removes their markers; otherwise a successful drop on the board
    // also removes their markers, and a failed one returns the import to the chart imports. The
    // early return skips the sweeper rebuild below.
    if (thingToInsert instanceof ChartImports.Import) {

      ChartImports.Import imp = (ChartImports.Import) thingToInsert;
      if (!intoGC(locationOnScreen)) {
        if (GBL.theCircuitMenu.dropImport(locationOnScreen,imp)) {
          Marker.removeMarkersAttachedTo(imp.fileName);
        } else {
          GBL.theImports.droppedOutsideGarbageCan(imp);
          GBL.theSquareChart.updatePlotMenu();
        }
      } else {
        Marker.removeMarkersAttachedTo(imp.fileName);
      }
      return;
    }
    if (thingToInsert instanceof ProxySprite) {
      ((ProxySprite) thingToInsert).released();
    }

    // A marker is kept only if it is not dropped on the garbage can or a marker button, and is
    // re-added only if it is attached. The marker set is marked dirty in every case.
    if (thingToInsert instanceof Marker) {

      if (!intoGC(locationOnScreen) &&
          GBL.theChartControl.checkMarkerButton(locationOnScreen) == null
          ) {

        Marker marker = (Marker) thingToInsert;
        if (marker.attached != null) Marker.addMarker(marker);
        marker.getFocus();
      }
      Marker.setMarkersDirty("the Window");
    }

    if (thingToInsert  instanceof ComponentBase) {
      ComponentBase cb = (ComponentBase) thingToInsert;
      // Dropping on the file-chooser icon shows this error, yet the part still goes on to be
      // inserted or deleted below.
      if (KindleIcon.into(locationOnScreen)) {

        GBL.doDialog("ERROR: Can't drop item directly in File Chooser ICON\n  Hover and wait for File Chooser, then place in File Chooser");
      }

      if (ElementMenu.singleton().menuLibraryIcon.into(locationOnScreen)) {

        ScreenImage.layOut();
        GBL.lazyUpdate(()->"Window release in library");
        GBL.theCircuitMenu.doInsert(cb);
      } else {
        if (intoGC(locationOnScreen)) {
          deleteComponent(cb);
        } else {
          GBL.theCircuitMenu.doInsert(cb);
        }
      }
    } else if (thingToInsert  instanceof SCSweepParam) {

      // A sweep parameter dropped on the garbage can is inserted as null.
      if (intoGC(locationOnScreen)) thingToInsert = null;

      GBL.theScatterGun.doInsert(locationOnScreen,thingToInsert);
      GBL.theScatterGun.unStickNeeded();
      ScreenImage.layOut();
    } else if (thingToInsert  ==  GBL.theChartControl) {
      // Releasing a held chart forwards the release event to it.
      GBL.theChartControl.forwardMouseEvent(lastWME);
    }
    GBL.theSweeperMenu.doRebuild();
    GBL.paintThis(this);
    SatelliteDialog.orderFrames();

  }

  /**
   * Runs the component's own cleanup, drops markers tied to its sweeper label, then rebuilds the
   * sweeper menu and layout so the component no longer appears there.
   */
  public void deleteComponent(ComponentBase cb){
    cb.deletionCleanup();
    Marker.removeMarkersAttachedTo(cb.getSweeperLabel());
    GBL.lazyUpdate(()->"Window release into GC");
    GBL.theSweeperMenu.doRebuild();
    ScreenImage.layOut();
  }
  ArrayList<Long> remindTimes = new ArrayList<Long>();

  boolean neverRemindMe = false;
  /**
   * Shows the ctrl-click tip when three garbage-can drops fall within 6000 ms. For example, drops
   * at 0, 2000 and 5000 ms give a difference of 5000 and show it. An answer of 1 sets
   * neverRemindMe, which suppresses all later tips.
   */
  public void     remindDelete() {
    Date date = new Date();
    long time = date.getTime();
    remindTimes.add(time);
    if (!neverRemindMe && remindTimes.size() >= 3) {
      Long oldTime = remindTimes.get(remindTimes.size()-3);
      Long diff = time - oldTime;
      if (diff < 6000) {
        int answer = FileUtilities.makeChoice(-1,
                                              "TIP !",
                                              "You can hold down\n'control' and left-click the\nmouse to delete things", 
                                              "Ok","Never Remind Me");
        neverRemindMe = (answer == 1);
      }
    }
    // Trims the history to its newest 9 times, so the list never grows past 10 entries.
    while(remindTimes.size() >= 10) {
      remindTimes.remove(0);
    }
  }
  String encapsString = "GLOBALWINDOW";
  /**
   * Writes the flag only when set, so an absent entry means the default of false.
   */
  public String toString() {
    String rval = "";

    if (neverRemindMe) {
      rval += XMLLike.encapsulate("neverRemindMeOfDelete",neverRemindMe);
    }
    return XMLLike.encapsulate(encapsString,rval);
  }
  /**
   * Reads entries until the closing GLOBALWINDOW tag and discards unknown ones. The flag is only
   * ever set to true here, never cleared.
   */
  public void fromXMLLike(XMLLike xmlLike) {
    while(xmlLike.continueUntilEnd(encapsString)) {
      if (xmlLike.takeEntityIf("neverRemindMeOfDelete")) {
        neverRemindMe = true;
        continue;
      }
      xmlLike.discardEntity();
    }
  }

  /**
   * Components that were copied or cut, most recent last;
   * repeated pastes cycle back through them.
   */
  ArrayList<JComponent> copyOrCutStack = new ArrayList<JComponent>();
  /**
   * Offset back from the newest stack entry for the next paste; 0 means the newest.
   */
  int copyOrCutStackPointer = 0;

  void save() {
    Controller.queueSave();
  }
  static S myS = new S();
  /**
   * Acts only on key presses. Returning false lets the key reach its normal target, and true
   * consumes it. Keys go to the notes panel, a focused edit line or a focused text field before
   * any shortcut here. Arrow keys tune a focused controller parameter, and alt-letter chords run
   * the editing actions.
   */
  public boolean interceptKeyEvent(KeyEventHolder keh) {
    if (PreferencesMenu.logKeyboardEvents.has()) {
      L.p("Keyboard Event",keh);
    }
    if (!keh.pressedP()) return false;
    Component           focusOwner = GBL.theFrame.getFocusOwner();
    LineEditable        foundParam      = GBL.theController.findFocused();

    if(focusOwner == null) return false;
    // Typing in the notes panel must not trigger shortcuts.
    if(GBL.theNotes.hasFocus()) return false;
    boolean inText = SCSimpleParam.focused != null || SmithTextInBox.focused != null;

    // Alt-w reports the current focus owner to stderr and to the warning frame.
    if (keh.isAlt('w'))  {
      S.p("foundParan",inText,foundParam);
      String rpt = focusOwner.getName()+"  "+focusOwner;
      rpt = rpt.replaceAll(",","\n\t");
      System.err.println("WARNING REPORT FOCUS OWNER:"+rpt);
      WarningFrame.addWarn("FOCUS HOLDER","NAME IS LONG! CUT AND PASTE\n"+rpt);
    }
    // Plain 'r' rotates a held component; it is not consumed and may still fall through to later
    // checks.
    if (keh.isChar('r') && newFloater != null) {
      if (newFloater instanceof ComponentBase)  ((ComponentBase) newFloater).advanceRotation();
    }
    if (keh.isChar('\r') || keh.isChar('\n')) Controller.queueSave();

    if (keh.isChar((char) KeyEvent.VK_ESCAPE)) {
      clearCursor();
      ChartControl.setHighlightedComponent(null);
      return true;
    }

    /*
     * Control is changing a focused parameter
     */

    if (foundParam == ScreenImage.theEditLine) {
      return false;
    } else                                     if (foundParam != null) {
      // The step scale depends on shift and on ctrl or meta; up and down tune by one step of 0.01
      // times that scale.
      double controlScale = GBL.thePreferencesMenu.getControlScale(keh.shiftP(),keh.ctrlP() || keh.metaP());
      if (keh.isKeyCode(KeyEvent.VK_DOWN)) {
        save();
        foundParam.doTune(-1,0.01,controlScale);
        return true;
      } else if (keh.isKeyCode(KeyEvent.VK_UP)) {
        foundParam.doTune(1,0.01,controlScale);
        save();
        return true;
      }
    }
    // When this window has focus, the chart gets the key before the shortcuts.
    if (focusOwner == this) {
      if (GBL.theChartControl.interceptKeyEvent(keh,lastWME)) return true;
    }
    // Shortcuts are skipped while a text parameter is focused, so letters typed there are not
    // taken as commands.
    if (inText)
            return false;

    if (keh.isAlt('z')) {

      GBL.theUndo.doUnDo();
    } else if (keh.isAlt('y')) {
      GBL.theUndo.doReDo();
    } else if (keh.isAlt('r')) {
      save();
      rotateAction();
    } else if (keh.isAlt('f')) {
      save();
      flipAction();
    } else if (keh.isAlt('c')) {
      copyAction();
    } else if (keh.isAlt('v')) {
      save();
      return pasteAction();
    } else if (keh.isAlt('x')) {
      save();
      return cutAction();
    } else if (keh.isAlt('d')) {
      save();

      deleteAction();

    } else if (keh.isChar((char) KeyEvent.VK_BACK_SPACE) || keh.isChar((char) KeyEvent.VK_DELETE)) {
      // Backspace or delete acts only when something is held; otherwise the key passes through.
      if (newFloater == null) return false;
      ChartControl.highlightedAction(-1);
      clearCursor();
    } else {
      return false;
    }
    while(copyOrCutStack.size() > 10) copyOrCutStack.remove(0);
    return true;
  }

  /**
   * Does nothing unless a target element exists, then calls highlightedAction(-1) for the
   * highlighted element.
   */
  void deleteAction() {
    ComponentBase cb = getTargetCircuitElement();
    if (cb == null) return;
    ChartControl.highlightedAction(-1);
  }
  /**
   * Pushes the target onto the stack, restarts the paste cycle at the newest entry, then deletes
   * it; returns false when there is no target.
   */
  boolean cutAction() {
    ComponentBase cb = getTargetCircuitElement();
    if (cb == null) return false;
    copyOrCutStack.add(cb);
    copyOrCutStackPointer = 0;
    deleteAction();
    return true;
  }
  /**
   * A paste with nothing held starts from the newest entry. Pressing paste again while the pasted
   * copy floats replaces it with the next older one. With three entries the indices run 2, 1, 0,
   * then wrap to 2. Components and imports are copied, so the stack entries themselves are never
   * placed.
   */
  boolean pasteAction() {
    if (copyOrCutStack.size() == 0) return false;
    if (newFloater == null) copyOrCutStackPointer = 0;
    JComponent tmp = copyOrCutStack.get(copyOrCutStack.size()-1-copyOrCutStackPointer);

    if (tmp instanceof ComponentBase) {
      tmp = ((ComponentBase) tmp).makeCopy(ComponentBase.Creator.CLONE);
    } else if (tmp instanceof ChartImports.Import) {
      tmp = ((ChartImports.Import) tmp).clone();
    }
    setCursor(tmp);
    copyOrCutStackPointer = (1+copyOrCutStackPointer) % copyOrCutStack.size();
    locateFloatingComponent(lastWME.getLocationInThis(this));
    return true;
  }
  /**
   * Try to apply a "do something" to the circuit element
   * the user is considered to want to operate on in this arrangement of events
   * by looking at several aspects of the state of things
   *
   * @return a Component which can be acted upon in some way
   */
  ComponentBase getTargetCircuitElement() {
    ComponentBase rval = null;
    // A held component always wins over anything under the pointer.
    if (newFloater instanceof ComponentBase) {
      return (ComponentBase) newFloater;
    }
    JComponent highlighted = ChartControl.highlightedAction(0);

    // KEEP looks up the part under the last pointer position; only a removable one is chosen
    // before the highlighted one.
    ComponentBase cb = GBL.theCircuitMenu.findSelected(lastME.getLocationInThis(),CircuitMenu.FindAction.KEEP);
    if (cb != null && cb.isRemovable()) {
      ChartControl.setHighlightedComponent(cb);
      rval = cb;
    } else if (highlighted instanceof ComponentBase) {
      rval = ((ComponentBase) highlighted);
    }
    if (rval instanceof ComponentBase) ChartControl.setHighlightedComponent(rval);
    return rval;
  }
  /**
   * Rotates the part under the last pointer position and queues a rebuild of the circuit.
   */
  void rotateAction() {
    ComponentBase cb = GBL.theCircuitMenu.findSelected(lastME.getLocationInThis(),CircuitMenu.FindAction.FIND);
    if (cb == null) return;
    cb.advanceRotation();
    Universe.queueBuild("Window.rotateAction");
  }
  void flipAction() {
    ComponentBase cb = GBL.theCircuitMenu.findSelected(lastME.getLocationInThis(),CircuitMenu.FindAction.FIND);
    if (cb == null) return;
    // setFlipped(null) reports the current flip state; a null result means nothing is changed and
    // no rebuild is queued.
    Boolean flipped = cb.setFlipped(null);
    if (flipped == null) return;
    cb.setFlipped(!flipped);
    Universe.queueBuild("Window.flipAction");
  }
  /**
   * Pushes the target onto the stack and restarts the paste cycle at the newest entry.
   */
  void copyAction() {
    ComponentBase cb = getTargetCircuitElement();
    if (cb == null) return;
    copyOrCutStack.add(cb);
    copyOrCutStackPointer = 0;
  }
  /**
   * Ctrl+left-click delete: tries imports, markers, the scatter gun and the board in turn. Each
   * later step runs only if nothing was found earlier. A marker found here stops the search
   * without further action, and a board part is removed through deleteComponent.
   */
  public void processDeletePressed() {
    Object obj = null;
    if (obj == null && GBL.theImports.isVisible()) {
      obj = GBL.theImports.findSelected(lastWME.getLocationInThis(null),true);
      ChartImports.Import imp = (ChartImports.Import) obj;
      if (imp != null) {
        Marker.removeMarkersAttachedTo(imp.fileName);
      }
    }
    if (obj == null && GBL.theChartControl != null) {
      obj = Marker.findSelected(lastWME.getLocationInThis(null));
    }
    if (obj == null && GBL.theScatterGun.isVisible()) {
      obj = GBL.theScatterGun.findSelected(lastWME.getLocationInThis(null),true);
      // Inserting null at the click point is the scatter gun's removal path, the same one a
      // garbage-can drop uses.
      GBL.theScatterGun.doInsert(lastWME.getLocationInThis(null),null);
      GBL.theScatterGun.unStickNeeded();
    }
    if (obj == null && GBL.theCircuitMenu.isVisible()) {
      obj = GBL.theCircuitMenu.findSelected(lastWME.getLocationInThis(),CircuitMenu.FindAction.REMOVE);
      if (obj != null) {
        deleteComponent((ComponentBase) obj);
      }
    }
    ScreenImage.layOut();
  }

  /**
   * Wheel events are forwarded only when the pointer is over the chart.
   */
  public void processWheel(MouseEventContainer meh) {
    XY los = meh.getLocationInThis(null);
    if(los.isInside(GBL.theChartControl)) {
      GBL.theChartControl.forwardMouseEvent(meh);
    }
  }

  MouseEventContainer lastME = null;
  /**
   * Records the event for later key and drop actions, then dispatches in priority order: wheel,
   * ctrl+left delete, right press on a board part, other presses, release, drag.
   */
  public void processMouseEvent(MouseEventContainer meh) {
    // A click ends any attached edit line before other handling.
    if (meh.clickedP()) {
      ScreenImage.uncoupleEditLine();
    }
    lastME		= meh;
    lastWME = meh;

    if (meh.movedP()) {
      locateFloatingComponent(lastWME.getLocationInThis(this));
    }
                // Looked up before dispatch so the right-press branch knows whether a board part
                // is under the pointer.
                ComponentBase tmpCB = GBL.theCircuitMenu.findSelected(meh.getLocationInThis(),CircuitMenu.FindAction.FIND);
    if (meh.wheelP()) {
      processWheel(meh);
    } else if (meh.ctrlP() && meh.pressedP() && meh.btn1P() ) {
      processDeletePressed();
    } else if (meh.pressedP() && meh.btn3P() && tmpCB != null) {
      processMouseBtn3InCircuit(meh.getLocationInThis(),tmpCB);
    } else if (meh.pressedP()) {
      processMousePressed(meh);
    } else if (meh.releasedP()) {
      processMouseReleased();
    } else if (meh.draggedP()) {
      if (newFloater instanceof  ComponentBase) {
        boolean intoMyFileChooserWindow = false;
        intoMyFileChooserWindow = MyFileChooser.isInside(meh.getLocationInThis());
        boolean outsideWindow = lastWME.getLocationInThis().isWellOutside(this);
        // Dragging a held component well outside the window, or into the file chooser, switches to
        // a file drag.
        if (outsideWindow || intoMyFileChooserWindow) {
          doInitiateDragToFileChooser();
          return;
        }
      }
      locateFloatingComponent(lastWME.getLocationInThis(this));
      GBL.paintThis(this);
    }
  }
  /**
   * Starts a drag of the held component to the file chooser. The original goes back onto the
   * board, and a TOFILE copy is written to a temporary .ssce file behind a version header. The
   * chooser hides when the drag ends, and a deferred task reveals it filtered to *.ssce.
   */
  void doInitiateDragToFileChooser(){
    ComponentBase cb = (ComponentBase) newFloater;
        ComponentBase newCb = cb.makeCopy(ComponentBase.Creator.TOFILE);
        String str = newCb.toString();
        clearCursor();
    GBL.theCircuitMenu.doInsert(cb);
    String descriptor = cb.getCharacteristics();
    str = (VersionControl.toXMLLike()) + str;
    File file = FileUtilities.writeEntireTempFile(descriptor,".ssce",str);
    MyFileChooser.initiateDrag(lastWME.event, clickedComponent, newCb, file,(Void)->MyFileChooser.vanish("windowInitiatedDrag"));
    MyExecuteLater.later("TheWindow_initiateDrag",()->MyFileChooser.reveal("*.ssce"));
  }

  /**
   * Entries starting with "^" depend on the selected part, "color" and "<cancel>" always appear,
   * and the listener below dispatches on these prefixes.
   */
  String[] rightOptions     = {"<cancel>","^r rotate","^f flipHorizontal","^x cut","^v paste","^c copy","^d delete","color"};
  ComponentBase colorChoiceTarget;
  void rightClick(JComponent host,XY where,ComponentBase selected) {
    JPopupMenu rightMenu = new JPopupMenu("");
    // Kept so pickColor acts on the right-clicked part after the menu closes.
    colorChoiceTarget = selected;

    loop : for(String op:rightOptions) {
      JMenuItem mi;
      if ("^r".equals(op.substring(0,2))) {
        // Rotate needs a rotation group, flip needs a non-null flip state, and the other "^"
        // entries need a removable part.
        if (selected.rotGroup == null) continue loop;
      } else if (op.startsWith("^f")) {
        if (selected.setFlipped(null) == null) continue loop;
      } else if ("^".equals(op.substring(0,1))) {
        if (!selected.getRemovable()) continue loop;
      }
      mi = new JMenuItem(op);
      mi.setFont(PreferencesMenu.getDialogFont());
      rightMenu.add(mi);
      mi.addActionListener(c->{
        String cmd = c.getActionCommand();
        if (cmd.startsWith("^r")) rotateAction();
        if (cmd.startsWith("^f")) flipAction();
        if (cmd.startsWith("^x")) cutAction();
        if (cmd.startsWith("^c")) copyAction();
         if (cmd.startsWith("^d")) deleteAction();
        if (cmd.startsWith("^v")) pasteAction();
        if (cmd.equals("color")) {
          pickColor(host,where);
        }
        if(cmd.equals("<cancel>"))  ChartControl.setHighlightedComponent(null);
      });
    }
    JMenuItem mi;
    // The part's own options follow the shared ones and are handled by its own listener.
    for(String s:selected.getRightClickOptions()){

      mi = new JMenuItem(s);
      mi.setFont(PreferencesMenu.getDialogFont());
      mi.addActionListener(selected.getRightClickActionListener());
      rightMenu.add(mi);
    }
    rightMenu.show(host,where.x,where.y);
  }
  class ColorOption extends JMenuItem {
        Color color;

        public ColorOption(Color clr) {
      color = clr;
        }

        public String toString() {
      return "color:" +  color;
  }
  }
  /**
   * Delegates to the part chosen by the last right-click.
   */
  void pickColor(JComponent host,XY where) {
    ComponentBase cb = colorChoiceTarget;
    cb.pickColor(host,where);

  }

  /**
   * Accepts a dropped file. A .ssce name is loaded as a component, and when that fails the method
   * returns at once. Other names are tried as a Z block. The result is copied, sized and inserted,
   * with a dialog when the insert fails. Repaint, focus and bringing the frame to the front run
   * later. The method always returns false.
   */
  public boolean dropToTarget(MyDropTargetListener dtl) {
    String str	= dtl.getDelivery();
    ComponentBase cb = null;
    if (str.matches(".*\\.ssce")) {
      cb = FileStuff.filenameToComponent(str);
      if (cb == null) return false;
    }

    if (cb == null) cb = FileStuff.filenameToZBlock(str);

    if(cb == null) {
        WarningFrame.addWarn("DON'T RECOGNIZE DRAG FILE FORMAT",str);
       return false;
     }
    cb = cb.makeCopy(ComponentBase.Creator.FROMFILE);
    cb.setSize(GBL.theCircuitMenu.getWorkingSize());

    if (!GBL.theCircuitMenu.doInsert(cb)) {
        GBL.doDialog("WARNING: item dropped outside circuit or\n\tFile Chooser... it has been discarded");
      }
      ChartControl.setHighlightedComponent(cb);
    MyExecuteLater.later("TheWindow_dropToTarget",()->{
        GBL.paintThis(GBL.theCircuitMenu);
        requestFocusInWindow();
       GBL.theFrame.toFront();
      }
    );
    return false;
  }

}
