package utilities;

import jalnobex.GBL;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import parameters.SmithAutoFont;
import parameters.SmithButton;
import parameters.WeakActionListener;

/**
 * When checking a text for correctness of a string, the verifier needs to return the position to show as erroneous.
 * If the verification succeeds, it should return null.
 *
 */
// NB a ProcessSelection decides, per pressed button, whether the dialog ends or stays open.
public class TextDialog extends Resizable {

  public interface ProcessSelection {
    // return TRUE to end the dialog
    boolean shouldTerminate(TextDialog parent, String button);
  }
  public interface CheckConclude {
    boolean shouldConclude(ActionEvent ae);
  }
  public interface Verifier {
    // return the Integer position of the problem string, or anything else (e.g. null) if the response verified.
    // verify is allowed to have side effects, but that has to be OK.
    Object verify(String entered);
  }
  public TextDialog() {
    super( "dummyTextDialog");
  }

  ArrayList<SmithButton> optionButtons = new ArrayList<>();
  SmithButton doneButton = new SmithButton("done");
  SmithButton cancelButton = new SmithButton("cancel");
  JTextPane textPane;
    SmithAutoFont textMirror;
  SatelliteDialog dialogFrame;
  SimpleAttributeSet errorAttr;
  String dialogTitle="<unnamed>";
  // these variables control the optional re-setting of the default size and location between
  // editing sessions.

  /** If they are set != null these control the size/location of the next invocation */
  public Dimension sizedTo = null;
  /** - or lack of  -  modified by calling back from dialog's resize */
  public Dimension defaultSize;
  /**
   *  If they are set != null these control the location of the next invocation
   *  - or lack of  -  revised by  adding the relative shift in the dialog position
   *  back into this relative location.
   */
  public XY relativeLocatedTo=null;
  public XY relativeDefaultLocation;
  // polls the text for changes while the dialog is up
  Timer monitor;
  public boolean noCancelNoDone = false;
  /**
   * noCancelNoDone is always false while the constructor runs, so done and cancel are always added
   * here and wired to optionChosenEvent.
   */
  public TextDialog(String name,boolean neverMind) {
    super( name);
    textPane=new JTextPane();
    textPane.setMargin(new Insets(0,0,0,0));
    textPane.setBorder(null);
    textMirror=
      new SmithAutoFont( "MirrorFor"+name,"", textPane,true,/*maxshift*/4);
    add( textMirror);
    add( textPane);
    if (!noCancelNoDone ) {
      add( doneButton);
      doneButton.addActionListener( optionChosenEvent);
      add( cancelButton);
      cancelButton.addActionListener( optionChosenEvent);
    }
    errorAttr=new SimpleAttributeSet();
    StyleConstants.setForeground(errorAttr, Color.RED);
    StyleConstants.setItalic(errorAttr, true);
    StyleConstants.setBold(errorAttr, true);
    StyleConstants.setUnderline(errorAttr, true);
    // check the text for changes every 100 ms
    ActionListener taskPerformer= new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        textChanged();
      }
    };
    // A Swing Timer fires on the event thread, so textChanged runs there every 100 ms while the
    // monitor is started.
    monitor= new Timer(100, taskPerformer);
    monitor.setDelay(100);
    monitor.setInitialDelay(100);
    layOut();
  }

  Verifier verifier=null;

  /**
   * Stepping the caret back one place and then forward again makes the pane scroll the caret into
   * view. At position 0 there is nothing to step back to.
   */
  public void bringCaretToView( JTextPane tp) {
    if ( tp==null) return;
    int at=tp.getCaretPosition();
    if (at==0) return;
    tp.setCaretPosition( at-1);
    tp.validate();
    tp.setCaretPosition(at);
    tp.validate();
  }
  /**
   * Returns null only if the document rejects the range 0..length.
   */
  public String safeGetText() {
    Document d=textPane.getDocument();
    try {
      return d.getText(0,d.getLength());
    } catch (BadLocationException e) {}
    return null;
  }
  String oldText ="";
  public void textChanged() {
    // this can be called from a timer or by caller.
    String newText=safeGetText();
    // filter calls when nothing has changed
    if (!oldText.equals( newText)) {
      Object tmp=null;
      // The caret is saved first because clearErrors and showAsError rewrite the text, which moves
      // the caret.
      int caretAt=textPane.getCaretPosition();
      clearErrors();
      if (verifier != null) {
        tmp=verifier.verify(newText);
        // Only an Integer result marks an error; any other result, null included, leaves the text
        // unstyled.
        if (tmp instanceof Integer) {
          showAsError((int) tmp);
        }
      }
      textPane.setCaretPosition( caretAt);
      // The restyling above leaves the characters unchanged, so the next tick sees equal text and
      // does not verify again.
      oldText = newText;
    }
  }
  public void safeSetText(String txt) {
    safeClearText();
    safeInsertString(0,txt,null);
  }
  public void safeInsertString(int where,String what,AttributeSet attr) {
    Document d=textPane.getDocument();
    try {if (where > d.getLength()) where = d.getLength();
      d.insertString(where, what, attr);
    } catch (BadLocationException e) {
      // this is now implausible, as the position is clamped to the document length before the call..
    }
  }
  public void safeClearText() {
    try {
      int length = textPane.getDocument().getLength();
      if (length!=0) textPane.getDocument().remove(0,length);
    } catch (BadLocationException e) {
    }
    invalidate();
    GBL.paintThis(this);
  }
  /**
   * Inserts an unstyled copy in front and then deletes the old one. For example "abc" becomes
   * "abcabc", and remove(3,3) leaves "abc" with no attributes.
   */
  public void clearErrors() {
    String s=safeGetText();
    // insert new copy over same region
    int len=s.length();
    safeInsertString( 0, s, null);
    // remove old copy
    safeRemoveText(len, len);
  }
  /**
   * where must lie within 0..text length, or substring throws; the one-argument version checks
   * this. For example, with text "hello", where=2 and str of length 10, len=3. "llo" is inserted
   * at 2 to give "hellollo", and remove(5,3) leaves "hello" with the last three characters styled.
   */
  public void showAsError(int where,String str) {
    String text=safeGetText();
    int len= Math.min(str.length(),text.length()-where);
    // show string
    safeInsertString(where, text.substring(where,where+len), errorAttr);
    // remove old copy
    safeRemoveText(where+len,len);
  }
  public void showAsError(int where) {
    String text=safeGetText();
    // Out-of-range positions are ignored, and everything from where to the end is marked.
    if (where < 0) return;
    if (where >= text.length()) return;
    String str= text.substring(where);
    showAsError(where, str);
  }
  public void safeRemoveText(int where,int length) {
    Document d=textPane.getDocument();
    try {
      d.remove(where, length);
    } catch (BadLocationException e) {}
  }

  @Override
  public void paintResizable(Graphics g) {
    Graphics2D g2=(Graphics2D)g;
    g2.setStroke(Strokes.basic(3));
    g2.setColor(Color.black);
    g2.drawRect(0,0,getWidth()-1,getHeight()-1);
    g2.drawLine(0,0,getWidth(),getHeight());
    g2.setColor(Color.white);
    g2.fillRect(1,1,getWidth()-2,getHeight()-2);
  }
  int margin=4;
  @Override
  public void layOut() {
    super.layOut();
    int height=getHeight();
    int width=getWidth();
    int btnHeight=20;
    // There are at least two columns, so done and cancel each get half the width even without
    // option buttons. For example, width 208 with margin 4 gives xPitch=(208-8)/2=100.
    int numButtonsWide=Math.max( 2, optionButtons.size());
    int xPitch=(width-2*margin)/numButtonsWide;
    int yPitch=btnHeight+2;
    if (!noCancelNoDone ) {
      doneButton.setLocation(width - margin - xPitch, height - btnHeight - margin);
      doneButton.setSize(xPitch - margin, yPitch - margin);
      cancelButton.setLocation( margin, height - btnHeight - margin);
      cancelButton.setSize(xPitch - 2, yPitch - margin);
      for (int i = 0; i < optionButtons.size(); i++) {
        // Option buttons sit in a row above the done/cancel row.
        optionButtons.get(i).setLocation( margin + i * xPitch, height - 2 * btnHeight - margin);
        optionButtons.get(i).setSize(xPitch - 2, btnHeight - 2);
      }
    } else btnHeight=0;
    // so cursor appears inside
    textPane.setLocation(margin/2,margin/2);
    textPane.setSize( width-margin,height-2*btnHeight-margin-margin);
      textMirror.setSize( width-margin,height-2*btnHeight-margin-margin);
  }
  // default: every button ends the dialog
  ProcessSelection processSelection=new ProcessSelection() {
    @Override
    public boolean shouldTerminate(TextDialog parent, String button) { return true;}};
  Window insideArg;

  /**
   * Shared by done, cancel and every option button; the event's action command decides what
   * happens.
   */
  WeakActionListener optionChosenEvent= (t, e)->optionChosen(e);
  public void optionChosen(ActionEvent e) {
    String terminatingCommand=e.getActionCommand();
    // special case --- cancel => restore to enter state.
    if (terminatingCommand.equals("cancel")) {
      // The text is restored before processSelection is asked, so cancel reverts the text even
      // when the dialog stays open.
      safeSetText(valueAtPopup);
    }
    if ( processSelection.shouldTerminate( this,terminatingCommand)) {
      // The monitor is stopped before dispose so textChanged no longer polls a closed dialog.
      monitor.stop();
      // this terminates the dialog
      dialogFrame.dispose();
      // A null dialogFrame marks the dialog as closed; popUp and dialogAborted test for it.
      dialogFrame = null;
    }
  }

  /** Cancels the dialog if it is open, as if the "cancel" button had been pressed.
   * Called when the dialog window is closed, or when it must be dismissed from outside.
   */
  public void dialogAborted() {
    if (dialogFrame != null)
      optionChosen(new ActionEvent( this,5, "cancel"));
  }
  public String getText() { return safeGetText();}
  // this calls the one with more args.
  public boolean popUp(Window arg) {
    // This flag makes layOut skip both button rows, and it stays set for every later pop up of
    // this instance.
    noCancelNoDone =true;
    return popUp(arg,null,null,null,null);
  }
  String valueAtPopup=null;

  /** pop up this as a dialog, inside the argument Window - except that if a dialog is already open
   * for it, it is just brought to the front.
   * @param inside the window this is arranged inside.
   * @param b the preset value - if null, don't preset
   * @param verf a function to verify the value in the dialog when the text changes.
   *             - is allowed to have side effects
   * @param oz the names for the additional option buttons.
   * @param process a function that is called to decide whether the pressed button ends the dialog.
   *                 "done" and "cancel" buttons are always present, are not added from outside.
   * @return true
   */
  public boolean popUp(Window inside, String b, Verifier verf, ArrayList<String> oz, ProcessSelection process) {
    // This is recorded before the early return, so cancel restores b even when this call only
    // brings an open dialog to the front.
    valueAtPopup=b;
    if (oz == null) oz=new ArrayList<>();
    // if the dialog is already popped up -- just bring it to the front
    if ( dialogFrame != null) {
      dialogFrame.toFront();
      return true;
    }
    insideArg=inside;
    Dimension size=new Dimension(100,200);
    Point location;
    if (inside != null) {
      // The offset is a quarter of the inside window's size, which centres the dialog. For
      // example, an 800x600 window gives a 400x300 dialog at offset 200,150.
      size=new Dimension( inside.getSize().width/2, inside.getSize().height/2);
      location=inside.getLocation();
    } else location=new Point(100,200);
    XY relatively=new XY( size.width/2, size.height/2);
    // if the arg size or location have been preset, use it
    defaultSize=size;
    if ( sizedTo != null) size=sizedTo;
    relativeDefaultLocation=new XY( size.width/2, size.height/2);
    if ( relativeLocatedTo != null) relatively=relativeLocatedTo;
    // now show this in a dialog.
    dialogFrame=new SatelliteDialog(inside,dialogTitle);
    dialogFrame.addComponentListener( new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // store the size
        Dimension tmp=dialogFrame.getSize();
        if ( !tmp.equals(defaultSize)) {
          sizedTo=tmp;
          TextDialog.this.setSize(dialogFrame.getContentPane().getSize());
        }
        dialogFrame.ensureSatelliteDialog();
      }
      @Override
      public void componentMoved(ComponentEvent e) {
        XY tmp=new XY( dialogFrame.getLocationOnScreen());
        // The offset is measured from the inside window's location at pop-up time, which matches
        // how the dialog was placed.
        relativeLocatedTo=tmp.minus(location);
        dialogFrame.ensureSatelliteDialog();

      }});
    dialogFrame.addWindowListener( new WindowAdapter() {
      @Override
      public void windowClosing( WindowEvent e) {
        dialogAborted();
      }});

    dialogFrame.setLayout(null);
    dialogFrame.setLocation( relatively.add( location));
    dialogFrame.setSize( size);
    // The dialog is shown before the content pane height is read below, so that height reflects
    // the realized dialog.
    dialogFrame.setVisible(true);
    dialogFrame.add(this);
    if (process !=null) this.processSelection =process;
    verifier =verf;
    // Resetting oldText makes the first timer tick verify the preset text even if it equals the
    // previous session's text.
    oldText ="";
    if (b != null) safeSetText(b);
    monitor.start();
    int height=dialogFrame.getContentPane().getHeight();
    size=new Dimension( size.width,height);
    setSize( size);
    setLocation(0,0);
    // clear all components and install just those required
    removeAll();
    add(textPane);
    add(textMirror);
    add(doneButton);
    add(cancelButton);
    optionButtons.clear();
    for (String opt : oz) {
      SmithButton btn=new SmithButton(opt);
      btn.addActionListener(optionChosenEvent );
      add( btn);
      optionButtons.add(btn);
    }
    GBL.paintThis(dialogFrame);
    layOut();
    setVisible(true);
    textPane.requestFocus();
    dialogFrame.ensureSatelliteDialog();
    return true;
  }
  /** presets the location of the dialog for the next pop up.
   *
   * @param x - relative location of dialog, x
   * @param y - relative location of dialog, y
   */
  public void presetLocation(int x, int y) {
    relativeLocatedTo=new XY( x, y);
  }
  public void presetSize(int w, int h) {
    // ignore very small sizes
    if (w >10 && h >10) sizedTo=new Dimension( w, h);
  }

  public void whenDeleted() {
    if (dialogFrame != null) {
      // This goes through the windowClosing listener, so it behaves like pressing cancel.
      dialogFrame.dispatchEvent( new WindowEvent( dialogFrame, WindowEvent.WINDOW_CLOSING));
    }
  }
  public void setDialogTitle(String name) {
    dialogTitle=name;
    if ( dialogFrame!=null) {
      dialogFrame.setTitle( name);
      dialogFrame.setName( name);
    }
  }
}
