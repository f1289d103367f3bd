/*
 * Builds and arranges the main window's Swing components and keeps the shared single-line editor
 * and the hover equation label. carve creates the edit line and several menus and panels, adds
 * them to the frame, sets doneInstantiating, then calls layOut, which places everything from the
 * content size, the dialog font size and the two stored controller fractions. All shared state is
 * static: theEditLine, the fractions, lastCarveSize, and the equation text with its one-shot
 * timer. setEquation and clearEquation drive that timer, which writes a shortened equation into
 * equationLabel. fromXML and saveString read and write a SCREENSIZE block holding frame geometry,
 * the fractions and the controller visibility flag.
 */
package jalnobex;

import debug.Websters;

import fonts.FontChangeListener;
import fonts.FontUtils;
import fonts.MyFonts;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import parameters.Fitters;
import parameters.LineEditable;
import parameters.SmithAutoFont;
import parameters.SmithLabel;

import params.Extended;

import utilities.MouseEventContainer;
import utilities.MyExecuteLater;
import utilities.ProgressWheel;
import utilities.S;
import utilities.Strokes;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;

/**
 * Its constructor registers the instance for font changes and stores it in factory; each carve
 * call makes a new instance because EditLine, an inner class, needs an enclosing object.
 */
public class ScreenImage implements FontChangeListener {
  static Websters websters = new Websters("?");
  static ProgressWheel progressWheel = new ProgressWheel();
  static Extended extended;
  /**
   * hoverEntered is overridden with an empty body, so hovering this label does nothing here.
   */
  static SmithLabel equationLabel = new SmithLabel("<>",2) {
    @Override
	  public void hoverEntered() {
    }
  };

  public interface ToVerify {
    boolean verify(JComponent input);
  }

  public interface OnAction {
    void actionPerformed(ActionEvent e);
  }

  /**
   * A single text field that edits whichever LineEditable is coupled to it. Each LineEditable
   * method forwards to editable, and when nothing is coupled it returns true or 0, or does
   * nothing.
   */
  public class EditLine extends JTextField implements LineEditable,FontChangeListener {
    LineEditable editable = null;
    SmithAutoFont editLineMirror = new SmithAutoFont("editLine.TextMirror","",this,true,2);
    WeakMouseEventHandler mouseWheelEventHandler;

    public EditLine(String text, int columns) {
      super(text, columns);
      setMargin(new Insets(0, 0, 0, 0));
      setBorder(BorderFactory.createLineBorder(Color.BLACK, Strokes.scaled(1)));
      // Returning false keeps focus in the field, so focus can leave only when no editable is
      // coupled or the coupled one accepts the input.
      setInputVerifier(new InputVerifier() {
        @Override
        public boolean verify(JComponent input) {
          if (editable != null && !editable.toVerify(input))
            return false;
          return true;
        }
      });
      addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (editable != null)
            editable.onActionPerformed(e);
        }
      });
      addFocusListener(new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
          // The event's text names its cause, so focus that arrives by keyboard traversal
          // uncouples the line, as any focus loss does below; indexOf must be above 0, so a match
          // at position 0 would not count.
          String str = e.toString();
          int check = str.indexOf("TRAVERSAL");
          if (check > 0)
            uncoupleEditLine();
        }

        @Override
        public void focusLost(FocusEvent e) {
          uncoupleEditLine();
        }
      });

      setName("EditLine");

      // Kept in a field so the handler object stays referenced for as long as this EditLine
      // exists.
      mouseWheelEventHandler =  (meh) -> {
        processMouseWheel(meh);
        return false;
      };

      new MouseEventContainer(this,mouseWheelEventHandler);

      FontUtils.addFontChangeListener(this,null);

    }

    /**
     * Sharing the Document means typing here changes the coupled component's text directly.
     * Passing null hides the field but leaves the last document attached.
     */
    public void setEditable(LineEditable edt) {
      editable = edt;
      if (edt != null) {
        setDocument(edt.getTextComponent().getDocument());
        setBackground(edt.getBackground());
      }
      setVisible(edt != null);
    }

    public boolean amBeingEdited(LineEditable le) {
      if (le == editable)
        return true;
      return false;
    }

    public void processMouseWheel(MouseEventContainer meh) {
      // Wheel events are forwarded only while this field holds focus.
      if (editable != null && isFocusOwner()) {
        editable.processMouseWheel(meh);
      }
    }

    public boolean doTune(int clicks, double clickScale, double controlScale) {
      if (editable != null && !editable.doTune(clicks, clickScale, controlScale))
        return false;
      return true;
    }

    public boolean setTune(String to) {
      S.p("settune:" + to);
      if (editable != null && !editable.setTune(to))
        return false;
      return true;
    }

    public void setTuneType(int type) {
      if (editable != null)
        editable.setTuneType(type);
    }

    /**
     * Returns 0 when nothing is coupled.
     */
    public int getTuneType() {
      if (editable != null)
        return editable.getTuneType();
      else
        return 0;
    }

    public JTextComponent getTextComponent() {
      return this;
    }

    public boolean toVerify(JComponent input) {
      if (editable != null && !editable.toVerify(input))
        return false;
      return true;
    }

    public void onActionPerformed(ActionEvent e) {
      if (editable != null)
        editable.onActionPerformed(e);
    }

    @Override
    public void fontChanged(Font f,Object arg) {
      // The font passed in is ignored; the size comes from the field's height, so a height of 20
      // asks MyFonts.scale for 16.
      setFont(MyFonts.scale(getHeight() - 4));
      validate();
    }
  } // Editline

  public static EditLine theEditLine = null;
  /**
   * layOut multiplies these by the content size to find the control panel corner; with 1000x800
   * the defaults give (250,400).
   */
  static double controllerFractionX = 0.25; // 0..1 x's position in window
  static double controllerFractionY = 0.5;  // 0..1 y's position in window
  /**
   * Set by layOut to the frame size and by fromXML to the size it applies.
   */
  public static Dimension lastCarveSize = null;
  static ScreenImage factory;
  static Timer hoverTimer;

  /**
   * Toggles the global direction flag, then refreshes the display order, plot menu, circuit menu,
   * every open window and the chart, in that order.
   */
  public static void reverseDirection() {
    GBL.displayReversed = !GBL.displayReversed;
    GBL.theCircuitMenu.ensureDisplayOrder();

    if (GBL.theChartControl != null)
      GBL.theChartControl.updatePlotMenu();
    if (GBL.theCircuitMenu != null)
      GBL.paintThis(GBL.theCircuitMenu);

    // Repaint all windows now that the direction is reversed:
    for (Window window : Window.getWindows())
      GBL.paintThis(window);

    GBL.updateChart("reversing image");
  }

  @Override
  public void fontChanged(Font f,Object arg) {
    FontUtils.refont(f,GBL.theJMenuBar,GBL.theFrame,GBL.theCircuitMenu, GBL.theFrame.getContentPane());
  }

  public ScreenImage() {
    factory = this;
    FontUtils.addFontChangeListener(factory, null);
  }

  /**
   * The sizes and locations set here are provisional; layOut replaces them once doneInstantiating
   * is true.
   */
  public static void carve(Container frame) {
    int width = frame.getWidth();
    int height = frame.getHeight();

    theEditLine = (new ScreenImage()).new EditLine("editable text",2);

    // These screen arrangements are inter-dependent,
    // but generally left-to-right, top-to-bottom.

    extended = Extended.getInstance();
    ElementMenu.singleton().setSize(width, height / 2);
    ElementMenu.singleton().setLocation(0, 0);

    GBL.theCircuitMenu = new CircuitMenu();
    GBL.theCircuitMenu.setSize(width, height / 2);
    GBL.theCircuitMenu.setLocation(0, height / 2);

    GBL.theChartControl = new ChartControl();
    GBL.theChartControl.setSize(width, height / 2);
    GBL.theChartControl.setLocation(0, 0);

    GBL.theSweeperMenu.setSize(100, 100);
    GBL.theSweeperMenu.setLocation(0, 0);
    GBL.theSweeperMenu.setVisible(false);

    GBL.theController = new Controller();
    GBL.theController.setSize(width / 4, height / 4);
    GBL.theController.setLocation(10, 10);

    GBL.theWindow = new TheWindow();
    GBL.theWindow.setSize(width, height / 2);
    GBL.theWindow.setLocation(0, 0);

    // In a Swing container a lower index paints on top, so the progress wheel added first lies
    // above everything and theWindow added last lies beneath all the others.
    frame.add(progressWheel);
    frame.add(GBL.theSweeperMenu);
    frame.add(GBL.theController);
    frame.add(GBL.theScatterGun);
    frame.add(GBL.theCircuitMenu);
    frame.add(websters);
    frame.add(theEditLine);
    frame.add(equationLabel);
    equationLabel.setValue("");
    equationLabel.setName("equationLabel");

    frame.add(ElementMenu.singleton());
    frame.add(GBL.theChartControl);
    frame.add(extended);
    frame.add(GBL.theWindow);

    progressWheel.setVisible(true);
    progressWheel.setSize(50,50);

    frame.setVisible(true);

    GBL.updateChart("ScreenImage carve");
    // Must be set before layOut, which returns at once while it is false.
    GBL.doneInstantiating = true;
    layOut();
    GBL.paintThis(frame);

    // Shows a shortened form of the hovered equation after a short delay
    hoverTimer = new Timer(500,new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Newlines become visible escapes and every "view:" is removed before the prefix is added
        // back once. Text longer than 105 characters keeps its first and last 50 around " ... ",
        // so 200 characters shrink to 105.
        String tmp = equation.replace("\n", "\\n");
        tmp = tmp.replace("\r", "\\r");
        tmp = tmp.replace("view:", "");

        final int part = 50;

        if (tmp.length() > part*2+5) {
          tmp = tmp.substring(0,part) + " ... " + tmp.substring(tmp.length() - part);
        }
        equationLabel.setValue("view:" + tmp);
      }
    });
    // One-shot: each start fires a single update 500 ms later.
    hoverTimer.setRepeats(false);
  }

  static String equation = "";
  public static Object equationSource = null;
  /**
   * Repeated calls from the current source are ignored until clearEquation resets it, so a hover
   * does not restart the timer on every call. Before carve builds the timer, the source is
   * recorded but nothing else happens. Synchronized with clearEquation over the shared equation
   * fields.
   */
  public static synchronized void setEquation(Object src,String what) {

    if (equationSource != null) {
      if (src == equationSource)
        return;
    }

    // While the edit line is visible, the label gets empty text instead of the equation.
    if (theEditLine != null && theEditLine.isShowing())
      what = "";

    equationSource = src;

    if (hoverTimer == null)
      return;

    // A leading "//" is dropped, so "//a+b" is shown as "a+b".
    if (what.startsWith("//"))
      what = what.substring(2);

    equation = what;
    hoverTimer.start();
  }

  /**
   * Clears the label at once and stops the timer, so a pending delayed update cannot refill it.
   */
  public static synchronized void clearEquation(String who) {
    equationSource = null;
    if (hoverTimer == null)
      return;
    equation = "";
    equationLabel.setValue(equation);
    GBL.paintThis(equationLabel);
    hoverTimer.stop();
  }

  /**
   * Also used as the height of the top band that holds websters, the edit line and the equation
   * label.
   */
  public static int circuitMenuYPosition = 20;
  public static int circuitMenuBottomSpace = 5;
  /**
   * Scale applied in setCircuitSpriteLocation when turning a circuit sprite position into
   * controllerFractionY.
   */
  public static double multipleToSprite = 1;
  JPanel equationPanel = new JPanel(new FlowLayout());

  public static void layOut() {
    if (!GBL.doneInstantiating)
      return;
    // With a dialog font size of 16 the top band becomes 20 pixels and dirSize 32, the width
    // reserved at the left for websters.
    if (GBL.thePreferencesMenu == null)
      circuitMenuYPosition = 20;
    else
      circuitMenuYPosition = (int)(PreferencesMenu.getDialogFontSize() * 1.25);
    int dirSize = PreferencesMenu.getDialogFontSize() * 2;

    Container content = GBL.theFrame.getContentPane();

    int contentWidth = content.getSize().width;
    int contentHeight = content.getSize().height;
    int cSlots = GBL.theController.getNeededLines();
    boolean controllerVisible = MainMenu.showController();
    GBL.theController.setVisible(controllerVisible);
    if (!controllerVisible)
      cSlots = 0;

    int sSlots = ScatterGun.getNeededLines();
    // The left column is divided into rows: the controller's lines (0 when hidden), the scatter
    // gun's lines, and three per element menu item; 4, 2 and 3 items give 15 rows.
    int mSlots = ElementMenu.singleton().items.size() * 3;
    Dimension cGrid = new Dimension(1, cSlots + sSlots + mSlots); // total lines in grid arrangement
    Point cpUpperRight =
        new Point((int) (contentWidth * controllerFractionX), (int) (contentHeight * controllerFractionY));
    GBL.controlPanelSprite.setLocation(cpUpperRight.x + 4, cpUpperRight.y);

    GBL.theChartControl.checkChartSize();

    // Arrange the menus:
    Rectangle cArea = new Rectangle(2, cpUpperRight.y,cpUpperRight.x,contentHeight-cpUpperRight.y-2);
    if (GBL.theController.isVisible()) {
      Fitters.placeAtInGrid(GBL.theController, 0, 0, cGrid, cArea, 1, cSlots);
    }
    Fitters.placeAtInGrid(GBL.theScatterGun, 0, cSlots, cGrid, cArea, 1, sSlots);
    Fitters.placeAtInGrid(ElementMenu.singleton(), 0, cSlots + sSlots, cGrid, cArea, 1, mSlots);

    // The sweeper menu fills the area right of and below the control panel corner.
    GBL.theSweeperMenu.setLocation(cpUpperRight.x, cpUpperRight.y);
    GBL.theSweeperMenu.setSize(contentWidth - cpUpperRight.x, contentHeight - cpUpperRight.y);

    GBL.theCircuitMenu.setLocation(2, circuitMenuYPosition);
    // The circuit menu takes the height above the column minus the top band and bottom space, e.g.
    // 800-398-20-5 = 377.
    GBL.theCircuitMenu.setSize(contentWidth - 15, contentHeight - cArea.height - circuitMenuYPosition - circuitMenuBottomSpace);

    websters.setLocation(1,0);
    progressWheel.setLocation(GBL.theChartControl.getX()-progressWheel.getWidth() - 2,contentHeight/2-progressWheel.getHeight()/2);
    theEditLine.setLocation(dirSize,0);
    websters.setSize(dirSize - 1,circuitMenuYPosition - 1);
    progressWheel.setSize(50,50);

    // The extended panel is a third of the chart control's width, sits just left of it at the
    // corner's y, and is hidden when Extended has nothing to show.
    final int cmnW = GBL.theChartControl.getWidth() / 3;
    final int cmnH = ElementMenu.singleton().getHeight();
    final int cmnY = cpUpperRight.y;
    final int cmnX = GBL.theChartControl.getX() - cmnW;
    extended.setSize(cmnW - 4,cmnH);
    extended.setLocation(cmnX,cmnY);
    extended.setVisible(!Extended.isEmpty());

    GBL.theWindow.setLocation(0, 0);
    GBL.theWindow.setSize(contentWidth, contentHeight);

    // The equation label and the edit line share one spot right of websters, ending 10 pixels
    // short of the chart control; the edit line starts hidden and setEditable shows it.
    equationLabel.setLocation(dirSize ,0);
    equationLabel.setSize(GBL.theChartControl.getX()-equationLabel.getX()-10,circuitMenuYPosition - 1);

    theEditLine.setSize(GBL.theChartControl.getX()-theEditLine.getX()-10,circuitMenuYPosition - 1);
    theEditLine.setVisible(false);

    if (GBL.theChartControl != null)
      GBL.theChartControl.adjustChart(true);

    lastCarveSize = GBL.theFrame.getSize();
    // Extended's own layout and the repaint are deferred through MyExecuteLater.
    MyExecuteLater.later("ScreenImage_layout",  () -> {
      Extended.carve();
      GBL.paintThis(GBL.theFrame);
    }
        );
  }

  /**
   * Reads the SCREENSIZE block. When incoming size and location are not used, every entry is
   * discarded, including the fractions and the controller flag. A pinned size and location, when
   * set, wins over the incoming values. Location is applied only if both x and y were read, since
   * Integer.MAX_VALUE marks a missing value. layOut is not called here.
   */
  public static void fromXML(XMLLike xmlLike) {
    int newWidth = GBL.theFrame.getWidth();
    int newHeight = GBL.theFrame.getHeight();
    int xLoc = Integer.MAX_VALUE;
    int yLoc = Integer.MAX_VALUE;
    while (xmlLike.continueUntilEnd("SCREENSIZE")) {
      if (!GBL.thePreferencesMenu.getUseIncomingSizeLocation()) {
        xmlLike.discardEntity();
      } else if (xmlLike.takeEntityIf("x"))
        xLoc = (int)xmlLike.getDouble();
      else if (xmlLike.takeEntityIf("y"))
        yLoc = (int)xmlLike.getDouble();
      else if (xmlLike.takeEntityIf("width"))
        newWidth = (int)xmlLike.getDouble();
      else if (xmlLike.takeEntityIf("height"))
        newHeight = (int)xmlLike.getDouble();
      else if (xmlLike.takeEntityIf("controllerFractionX"))
        controllerFractionX = Double.valueOf(xmlLike.getEscapedTextString());
      else if (xmlLike.takeEntityIf("controllerFractionY"))
        controllerFractionY = Double.valueOf(xmlLike.getEscapedTextString());
      else if (xmlLike.takeEntityIf("showController"))
        MainMenu.setShowController(xmlLike.getTrueFalse());
      else
        xmlLike.discardEntity();
    }

    if (GBL.thePreferencesMenu.getPinnedSizeLocation()) {
      Dimension newSize = PreferencesMenu.getPinnedScreenSize().asDimension();
      Point newLocation = PreferencesMenu.getPinnedScreenLocation();
      lastCarveSize = newSize;
      GBL.theFrame.setLocation(newLocation);
      GBL.theFrame.setSize(lastCarveSize);
    } else if (GBL.thePreferencesMenu.getUseIncomingSizeLocation()) {
      lastCarveSize = new Dimension(newWidth, newHeight);
      if (xLoc != Integer.MAX_VALUE && yLoc != Integer.MAX_VALUE)
        GBL.theFrame.setLocation(xLoc,yLoc);
      GBL.theFrame.setSize(lastCarveSize);
    }

    GBL.theFrame.invalidate();
    GBL.paintThis(GBL.theFrame);
    return;
  }

  /**
   * Writes the same tags that fromXML reads, so a saved block can be read back.
   */
  public static String saveString() {
    String rval = "";
    rval += XMLLike.encapsulate("x", GBL.theFrame.getX());
    rval += XMLLike.encapsulate("y", GBL.theFrame.getY());
    rval += XMLLike.encapsulate("width", GBL.theFrame.getWidth());
    rval += XMLLike.encapsulate("height", GBL.theFrame.getHeight());
    rval += XMLLike.encapsulate("controllerFractionX", controllerFractionX);
    rval += XMLLike.encapsulate("controllerFractionY", controllerFractionY);
    rval += XMLLike.encapsulate("showController", MainMenu.showController());
    return XMLLike.encapsulate("SCREENSIZE", rval);
  }

  /**
   * Restores the default fractions; checkChartSize is then called to act on them.
   */
  public static void resetControlPanelSpriteLocation() {
    controllerFractionX = 0.25;
    controllerFractionY = 0.5;
    GBL.theChartControl.checkChartSize();
  }

  public static void setControlPanelSpriteLocation(Point locationInWindow) {
    // Fractions are relative to theWindow's size, so a point (300,200) in a 1200x800 window gives
    // 0.25 and 0.25.
    controllerFractionX = (double) locationInWindow.x / GBL.theWindow.getWidth();
    controllerFractionY = (double) locationInWindow.y / GBL.theWindow.getHeight();
    GBL.theChartControl.checkChartSize();
  }

  public static void setCircuitSpriteLocation(Point locationInWindow) {
    // The drop below the top band is tripled: with y=50 and a band of 20, the bottom is 20+30*3 =
    // 110, and with a scale of 1 and a height of 800 the fraction becomes 0.1375.
    int bottomOfCircuitMenu = circuitMenuYPosition + (locationInWindow.y-circuitMenuYPosition)*3;
    controllerFractionY = (bottomOfCircuitMenu * multipleToSprite) / GBL.theWindow.getHeight();
  }



  static S myS = new S();

  /**
   * Does nothing before carve. After coupling, the string "EditLine" becomes the equation source
   * and empty text is queued, so the label later shows only the "view:" prefix.
   */
  public static void coupleEditLine(LineEditable edt) {
    if (theEditLine == null)
      return;
    theEditLine.setEditable(edt);
    setEquation("EditLine","");
  }

  public static void uncoupleEditLine() {
    if (theEditLine == null)
      return;
    // While the background is Color.PINK (compared by reference, as set through
    // setEditLineBackground), the line stays coupled.
    if (theEditLine.getBackground() != Color.PINK)
      theEditLine.setEditable(null);
  }

  public static void setEditLineBackground(Color c) {
    if (theEditLine == null)
      return;
    theEditLine.setBackground(c);
  }

  /**
   * Expects carve to have run, since theEditLine is used without a null check; returns the edit
   * line only while it holds focus.
   */
  public static LineEditable seekFocus() {
    if (theEditLine.hasFocus())
      return theEditLine;
    return null;
  }

  /**
   * Returns false before carve has created the edit line.
   */
  public static boolean amBeingEdited(LineEditable le) {
    if (theEditLine == null)
      return false;
    return theEditLine.amBeingEdited(le);
  }
}
