/*
 * Shows one popup window: a title button, plus one button per visible entry when the target is a
 * non-empty dictionary. Hovering an entry opens a child page for it, so pages form a chain, each
 * with its Sentinel parent; enter, exit and click events are passed up that chain. A press records
 * the clicked button, and accumulateText walks down the chain to build a dotted path or a value.
 * Each window is sized to its buttons, placed beside the parent's hovered button, and scrolls by
 * mouse wheel when it is taller than the main frame allows.
 */
package debug;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import components.ComponentBase;

import interp.AnArray;
import interp.ClassStruct;
import interp.Dictionary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JWindow;

import parameters.SmithButton;

import params.SCFileSweepParam;
import params.SCProgParam;
import params.SCRuseParam;

import spreadSheet.SpreadSheetDialog;

import storage.Storage;

import utilities.MouseEventContainer;
import utilities.S;
import utilities.WeakMouseEventHandler;

public class SelectionPage implements Sentinel {
  static S myS = new S();
  
  JPanel selPanel;
  JPanel scrollPanel;
  /**
   * Vertical offset of selPanel inside scrollPanel; zero or negative, changed only by the wheel.
   */
  int scrollOffset;
  Window window;
  /**
   * Page for the entry currently hovered, or null; entered closes the old one before opening
   * another, so there is at most one.
   */
  SelectionPage child = null;
  Sentinel parent;
  /**
   * A Dictionary or a Storage; any other object is logged and the page shows only the given name.
   */
  Object target;
  /**
   * Null for Storage targets and empty dictionaries, so those pages have no entry buttons and open
   * no children.
   */
  Dictionary dict;
  String name;        // Name of this page. Always present
  Btn title;
  Btn clickedButton;   // Final selection ends up here.
  /**
   * Passed on to every child page, so once the chain turns left it keeps going left.
   */
  boolean goLeft=false;
  boolean isProgParam = false;
  boolean isRuseParam = false;
  boolean isFileSweepParam = false;
  Font font;
  /**
   * Last button sized in build; its height sets the wheel scroll step.
   */
  SmithButton example;

  // Builds a popup page for either a Dictionary or a single Storage value.
  
  public SelectionPage(Sentinel p, boolean leftward, String n, Object t) {
    name  = n;
    parent = p;
    dict = null;
    goLeft=leftward;
    target = t;
    build();
  }
  
  /**
   * Picks the page name from the target before building: a Complex that equals Complex(i), with i
   * its real part truncated, shows as i (a value built as Complex(3) shows "3"), while 2.5 goes
   * through complexToEng. Always returns true.
   */
  boolean build() {
    if (target instanceof Dictionary) {
      dict = (Dictionary) target;
      if (dict.size() == 0) {
        name = "{}";
        dict = null;
      }
    }
    else if (target instanceof Storage) {
      isProgParam = target instanceof SCProgParam;
      isRuseParam = target instanceof SCRuseParam;
      Object val = ((Storage)target).get(null);
      // Placeholder text; each branch below replaces it.
      name = "" + val;
      if (val != null) {
        isFileSweepParam = val instanceof SCFileSweepParam;
        if (isFileSweepParam) {
          name = ((SCFileSweepParam) val).getFileName();
        }
        else if (val instanceof Complex) {
          Complex c = (Complex) val;
          int i = (int) c.real();
          if (c.equals(new Complex(i))) {
            name = "" + i;
          }
          else {
            name = SCMath.complexToEng(c, 5, 5);
          }
        }
        else {
          name = val.toString();
        }
      }
      else {
        name = "<null>";
      }
    }
    else {
      S.e("SelectionPage what?", target);
    }

    font = PreferencesMenu.getDialogFont();
    // Shrinks the dialog font to 90%, truncated: size 14 gives 12.
    int fontHeight = (int) (font.getSize() * .9);
    font = font.deriveFont((float) fontHeight);
    
    selPanel = new JPanel();
    selPanel.setFocusable(false);
    // Null layout: buttons are positioned by hand below.
    selPanel.setLayout(null);
    selPanel.setVisible(true);
    selPanel.setName(name);
    
    scrollPanel = new JPanel();
    scrollPanel.setLayout(null);
    scrollPanel.add(selPanel);
    scrollOffset = 0;
    scrollPanel.setName("scrollFor:" + name);
    
    window = new JWindow();
    window.setBackground(Color.WHITE);
    window.add(scrollPanel, BorderLayout.CENTER);
    window.setName(name);
    
    int width=0;
    title = new Btn(font, name, !isRuseParam); 
    title.setLocation(0,0);
    if (isProgParam) {
      title.setJustification(2);
    }
    if (isRuseParam) {
      title.setJustification(2);
    }
    
    selPanel.add(title);;
    // Width is at least five font heights, e.g. 60 pixels for fontHeight 12, and grows to the
    // widest button.
    width = Math.max(fontHeight*5, title.getWidth());
    
    if (dict != null) {
      for (Storage st:dict) {
        String key = st.getKey();
        
        // Keys starting with an underscore are hidden, except _NECBLOCK.
        if (key.startsWith("_")) {
          if (key.equals("_NECBLOCK") == false) {
            continue;
          }
        }
        
        // Special case. ignore our fake components.
        Object tmp = st.get(null);
        if (tmp instanceof ClassStruct) {
          ComponentBase cb = ((ClassStruct)tmp).componentBase;
          if (cb instanceof SpreadSheetDialog.FakeCB) {
            continue;
          }
        }

        Btn btn = new Btn(font, key);
        width = Math.max(width, btn.getWidth());
        selPanel.add(btn);
      }
    }
    // Size all of the buttons to a common width and stack them vertically
    Component[] comps = selPanel.getComponents();
    // The title is a SmithButton too, so it gets the same width and sits at the top; yloc ends as
    // the sum of all button heights.
    int xloc=0;
    int yloc=0;
    for (Component comp:comps) {
      if (comp instanceof SmithButton) {
        example = (SmithButton) comp;
        ((SmithButton)comp).setSize(width, example.getHeight());
        ((SmithButton)comp).setLocation(xloc, yloc);
        yloc += ((SmithButton)comp).getHeight();
      }
    }
    // set the size of the selPanel, which is the container of the buttons
    // set the size of the scrollPanel, which allows scrolling of the selPanel
    // set the size of the window, which contains the scrollPanel and ultimately goes on the screen.
    int windowHeight = 0;
    
    windowHeight = yloc;
    
    scrollPanel.setSize(width, yloc);
    selPanel.setSize(width, yloc);
    window.setSize(width, windowHeight);
    
    selPanel.setLocation(0,0);
    scrollPanel.setLocation(0,0);
    
    // Must run after the panel sizes are set, since it reads selPanel's height and may shrink
    // scrollPanel and the window to fit.
    Point at = placeWindowOnScreen();
    window.setLocation(at);
    window.setVisible(true);
    
    return true;
  }
  
  Btn inside = null;
  
  /**
   * Records the hovered button for extent, tells the parent chain, and replaces any open child;
   * arrays are shown as dictionaries, other values as a single-value page.
   */
  void entered(Btn btn) {
    String name = btn.name;
    inside = btn;
    parent.childEntered();
    if (child != null) {
      child.poof();
      child = null;
    }
    if (dict != null) {
      Storage st = dict.get(name);
      if (st != null) {
        Object val = st.get(null);
        if (val instanceof AnArray) {
          val = ((AnArray) val).convertToDictionary();
        }
        if (val instanceof Dictionary) {
          child = new SelectionPage(this, goLeft, name, (Dictionary)val);
        }
        else if (st instanceof Storage) {
          child = new SelectionPage(this, goLeft, name, st);
        }
      }
    }
  }
  
  void exited(String name) {
    parent.childExited();
  }
  
  void clicked(MouseEventContainer meh, String nane) {
    parent.childClicked(meh);
  }
  
  // The button on the screen.
  class Btn extends SmithButton {
    
    String name;    // key of this entry in the page's dictionary
    
    public Btn(Font font, String n) {
      this(font, n, true);
    }
      
    public Btn(Font font, String n, boolean ttfn) {
      super(n, ttfn);
      name=n;
      JTextPane lbl = new JTextPane();
      lbl.setFont(font);
      lbl.setText(name);
      Dimension bounds = lbl.getPreferredSize();
      this.setSize(bounds);
      addMouseEventListener(processMouseEvent);
    }
    
    /**
     * Wheel scrolling runs before the move check; moves return true and go no further.
     */
    WeakMouseEventHandler processMouseEvent = (meh) -> {
      if (meh.wheelP()) SelectionPage.this.processWheel(meh);
      if (meh.movedP()) return true;
      
      if (meh.enteredP()) {
        SelectionPage.this.entered(this);
      }
      else if (meh.exitedP()) {
        SelectionPage.this.exited(name);
      }
      else if (meh.pressedP() && meh.btn1P()) {
        SelectionPage.this.clickedButton = this;
        SelectionPage.this.clicked(meh, name);
      }
      return false;
    };
    
  }
  
  /**
   * Steps by half a button height per wheel unit: with 20-pixel buttons and an amount of 1, an
   * offset of 0 becomes -10. Steps that would push the panel below the top, or lift its bottom
   * above the scroll area's bottom, are dropped.
   */
  void processWheel(MouseEventContainer mec) {
    if (mec.wheelP() == false) return;
    if (mec.wheelAmount() == 0) return;
    // Scroll by half a button height per wheel step.
    int count = mec.wheelAmount();
    int newY = scrollOffset - count * example.getHeight()/2;
    if (newY > 0) {
      return;
    }
    if (newY + selPanel.getHeight() < scrollPanel.getHeight()) {
      return;
    }
    scrollOffset = newY;
    selPanel.setLocation(selPanel.getX(), scrollOffset);
    GBL.paintThis(window);
  }
  
  /**
   * Disposes descendants before its own window, closing the rest of the chain.
   */
  public void poof() {
    if (child != null) {
      child.poof();
    }
    window.dispose();
  }
  
  // A page under us was entered; pass the message up.
  @Override
  public void childEntered() {
    parent.childEntered();
  }

  @Override
  public void childExited() {
    parent.childExited();
  }

  @Override
  public void childClicked(MouseEventContainer meh) {
    parent.childClicked(meh);
  }
  
  @Override
  public Rectangle extent() {
    // Called by child pages while placing themselves; they exist only after entered has set
    // inside.
    return new Rectangle(inside.getLocationOnScreen(), inside.getSize());
  }
  
  int bottomMargin = 5;
  int topMargin = 25;
  int fudge = 10;
  
  /**
   * The screen rectangle is the main frame's bounds. With a frame 800 high, maxHeight is
   * 800-5-25-10 = 760 and a taller panel gets a 770-pixel scroll area. The window lines up with
   * the parent's hovered button but is raised so its bottom stays 5 pixels above the frame's
   * bottom; it goes right of the parent unless that passes the frame's right edge.
   */
  Point placeWindowOnScreen() {
    Point rval = new Point();
    Rectangle parentExtent = parent.extent();
    Rectangle screen = new Rectangle(GBL.theFrame.getLocationOnScreen(), GBL.theFrame.getSize());
    int maxHeight = screen.height - bottomMargin - topMargin - fudge;
    if (selPanel.getHeight() < maxHeight) {
      scrollPanel.setSize(selPanel.getSize());
      scrollOffset = 0;
      selPanel.setLocation(0, scrollOffset);
    }
    else {
      scrollPanel.setSize(selPanel.getWidth(), maxHeight+fudge);
      window.setSize(scrollPanel.getSize());
      selPanel.setLocation(0, scrollOffset);
    }
    window.setSize(scrollPanel.getSize());
    int screenY = screen.y + screen.height - scrollPanel.getHeight() - bottomMargin;    
    rval.y = Math.min(parentExtent.y, screenY);
    rval.x = parentExtent.x + parentExtent.width;
    if (rval.x + scrollPanel.getWidth() > screen.getX() + screen.getWidth()) {
      goLeft = true;
    }
    if (goLeft) {
      rval.x = parentExtent.x - scrollPanel.getWidth();
    }
    return rval;
  }
  
  /**
   * Searches down the chain for the page holding the click; each page then prepends its name. A
   * click on entry v inside page "a" under the root page gives "a.v", then "root.a.v"; a click on
   * a dictionary title yields just the page path, a value title its value alone.
   */
  public Selection accumulateText() {
    Selection more;
    if (clickedButton == null) {
      more = child == null ? new Selection("", Selection.Type.NONE) : child.accumulateText();
    }
    else {
      if (clickedButton == title) {
        more = dict != null ? new Selection("", Selection.Type.ELEMENT) : new Selection(clickedButton.getValue(), Selection.Type.VALUE);
      }
      else {
        more = new Selection(clickedButton.getValue(), Selection.Type.ELEMENT);
      }
    }
    more.prepend(name);
    return more;
  }
}
