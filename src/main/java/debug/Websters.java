/*
 * A button that opens a SelectionPage chain over the universe root dictionary, less two entries,
 * after a 500 ms hover or on a click. As the root Sentinel it starts a 1000 ms deadman timer when
 * the pointer leaves, stops it when the pointer enters the button or any page, and closes the
 * whole chain when it fires. A click with a page open collects the selection, puts it on the
 * system clipboard and inserts it into the widget that had focus when the popup opened, if that
 * widget accepts insertions.
 */
package debug;

import interp.Dictionary;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import parameters.SmithButton;

import universe.Universe;

import utilities.FocusForum;
import utilities.MouseEventContainer;
import utilities.S;
import utilities.WeakMouseEventHandler;

public class Websters extends SmithButton implements Sentinel {
  /**
   * Captured when the popup opens, not when the click happens.
   */
  AcceptsInsertions whoOnEntry = null;
  
  SelectionPage child;
  Timer timer = null;
  Timer deadman = null;
  
  static S myS = new S();

  WeakMouseEventHandler mouseEventHandler;
    
  void popup() {
    Object who = FocusForum.whoHasFocus();
    if (who instanceof AcceptsInsertions) {
      whoOnEntry = (AcceptsInsertions) who;
    }
    else {
      whoOnEntry = null;
    }
    
    Dictionary root =  Universe.getRoot();
    if (root != null) {
      Dictionary dict = new Dictionary(root);
      dict.remove("renvaVex");
      dict.remove("PlotItems");
      child = new SelectionPage(this, false, "root", dict);
    }
    // Stops a pending hover timer so a click-opened popup is not followed by a second one.
    timer.stop();
  }
  
  
  public Websters(String name) {
    super(name);
    setB(false);
    setF(false);
        
    mouseEventHandler = (meh) -> {
      if (meh.movedP()) return true;
      if (meh.enteredP()) {
        entered(name);
      }
      else if (meh.exitedP()) {
        exited(name);
      }
      else if (meh.pressedP() && meh.btn1P()) {
        clicked(name);
      }
      return false;
    };
    
    timer = new Timer(500, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        popup();
      }
    });
    timer.setRepeats(false);
    deadman = new Timer(1000, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        poof();
      }
    });
    timer.setRepeats(false);

    this.addMouseEventListener(mouseEventHandler);
  }

  /**
   * With a chain already open it closes and reopens it at once; otherwise it waits 500 ms. Either
   * way the close countdown stops.
   */
  void entered(String n) {
    if (child != null) {
      child.poof();
      child = null;
      popup();
    }
    else {
      timer.start();
    }
    deadman.stop();
  }
  
  void exited(String n) {
    deadman.restart();
  }
  
  /**
   * A first click opens the chain; a click while it is open takes the selection and closes it.
   */
  void clicked(String nanme) {
    if (child != null) {
      processPath();
      child.poof();
      child = null;
    }
    else {
      popup();
    }
  }
  
  /**
   * Called only while a child page is open, so a selection is always produced.
   */
  void processPath() {
    Selection selection = null;
    if (child != null) {
      selection = child.accumulateText();
    }
    writeToClipboard(selection.text, null);
    if (whoOnEntry != null) {
      whoOnEntry.insertion(selection.text);
    }
  }
  
  @Override
  public void childEntered() {
    deadman.stop();
  }

  @Override
  public void childExited() {
    deadman.restart();
  }

  @Override
  public void childClicked(MouseEventContainer meh) {
    clicked("websters");
  }
  
  @Override
  public Rectangle extent() {
    return new Rectangle(getLocationOnScreen(), getSize());
  }

  void poof() {
    deadman.stop();
    if (child != null) {
      child.poof();
    }
    child = null;
  }
  
  /**
   * Replaces the system clipboard contents with s as plain text; owner may be null.
   */
  public static void writeToClipboard(String s, ClipboardOwner owner) {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable transferable = new StringSelection(s);
    clipboard.setContents(transferable, owner);
  }
  
}
