/*
 * Represents one editable frequency band as a row of Swing widgets: an enable radio button, a name
 * box whose text color is the band's color, a pattern box, and real-valued from and to fields.
 * Edits to the pattern, from and to fields, and clicks on the enable button, each request a lazy
 * global update tagged with the line's name. The line is saved and restored as XML-like text
 * through toXMLLike and fromXML. It is exposed to the interpreter as a Dictionary whose en and
 * color entries are computed on read and applied on write.
 */
package bands;

import jalnobex.Complex;
import jalnobex.GBL;

import interp.BuiltIns;
import interp.Dictionary;
import interp.ICode;
import interp.Token;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import lists.SafeChangeListener;

import parameters.Fitters;

import params.SCParam;
import params.SmithTextInBox;

import evbeBex.PenColor;
import evbeBex.EvbeBex;

import storage.Memory;
import storage.Storage;

import utilities.MouseEventContainer;
import utilities.S;
import utilities.Strokes;
import utilities.WarningFrame;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;

public class BandLine extends JComponent
  {
  /**
   * Tag that wraps each line's saved text; BandMenu looks for it when reading lines back.
   */
  static final String BANDLINE="BandLine";
  static S myS = new S();
  SmithTextInBox nParam; // Name
  SmithTextInBox pParam; // Pattern
  /**
   * Color restored when the color chooser is cancelled; it stays null until something assigns it.
   */
  Color defaultColor = null;
  SCParam fParam;
  SCParam tParam;
  JRadioButton enButton = new JRadioButton();
  String        name;
  /**
   * Attached to the pattern, from and to fields but not to the name box; the supplier builds the
   * update's label only when it is asked for.
   */
  SafeChangeListener updated=new SafeChangeListener((e)->
    {GBL.lazyUpdate(() -> "BandLine:"+name);});
  public BandLine(String n, double f, double t)
    {
    name=n;
    nParam = new SmithTextInBox(this,"name", name, 0);
    nParam.setMargin(new Insets(1,1,1,1));
    nParam.setBorder(BorderFactory.createLineBorder(Color.black, Strokes.scaled(1)));
    // The pattern box starts out holding the same text as the name.
    pParam = new SmithTextInBox(this,"Ptrn", name, 0);
    pParam.setMargin(new Insets(1,1,1,1));
    pParam.setBorder(BorderFactory.createLineBorder(Color.black, Strokes.scaled(1)));
    // Each range field overrides willBeOK so that only purely real text is accepted, raising or
    // clearing a warning as a side effect.
    fParam = new SCParam(null, new Complex(f), "from", (e) -> null)
      {public boolean willBeOK(String s) {return purelyReal(s);}};
    tParam = new SCParam(null, new Complex(t),   "to", (e) -> null)
      {public boolean willBeOK(String s){return purelyReal(s);}};
    add(tParam);
    tParam.setRatio(0.999);
    tParam.formatNumChars=6;
    add(fParam);
    fParam.setRatio(0.999);
    tParam.formatNumChars=6;
    add(enButton);
    enButton.setVisible(true);
    enButton.setFocusable(false);
    enButton.addActionListener(action);
    enButton.setBackground(Color.white);
    pParam.addChangeListener(updated);
    fParam.addChangeListener(updated);
    tParam.addChangeListener(updated);
    this.addComponentListener
      (new ComponentAdapter()
        {
        public void componentResized(ComponentEvent e)
          {
          // One pixel less than the component size so that the right and bottom borders fall
          // inside it.
          Rectangle area=new Rectangle(0,0,
                                       BandLine.this.getWidth() -1,
                                       BandLine.this.getHeight()-1);
          // 14 columns by one row; columns 0, 1, 4, 7 and 10 match the header offsets BandMenu
          // uses in its own 14-wide grid, so each field sits under its label.
          Dimension grid=new Dimension(14, 1);
          Fitters.placeAtInGrid(enButton, 0, 0, grid, area, 1, 1);
          Fitters.placeAtInGrid(nParam,   1, 0, grid, area, 3, 1);
          Fitters.placeAtInGrid(pParam,   4, 0, grid, area, 3, 1);
          Fitters.placeAtInGrid(fParam,   7, 0, grid, area, 3, 1);
          Fitters.placeAtInGrid(tParam,  10, 0, grid, area, 3, 1);
          }});  // end of anon innerclass componentResized
    this.setVisible(true);
    this.setSize(1,1);
    // The band color is stored as the name box's foreground, and every color read in this class
    // takes it from there.
    this.setColor(Color.BLACK);
    // Routes mouse events on the name box to processMouseEvent.
    new MouseEventContainer(nParam, processMouseEvent);
    }
  
  ActionListener action = (e) ->
  {
  GBL.lazyUpdate(() -> "BandLine:" + name);
  };
  
  /**
   * Text that fails to parse (a null result) or has a nonzero imaginary part is rejected; the
   * warning is keyed per line, with !ok as its flag.
   */
  boolean purelyReal(String s)
    {
    Complex val=Complex.valueOf(s);
    boolean ok=val != null && val.imag()==0;
    WarningFrame.addWarn(("bandLine:"+name), !ok, "From and To must be purely real");
    return ok;
    }
  
  int getColorRGB()
    {
    int rval = nParam.getForeground().getRGB();
    return rval;
    }
  
  /**
   * Entries are written in a fixed order, and format entries only when a format dialog exists; the
   * reader dispatches on each entity's name, so it does not depend on that order.
   */
  public String toXMLLike()
    {
    String rval = "";
    rval += XMLLike.encapsulate("en"   , enButton.isSelected());
    rval += XMLLike.encapsEscaped("name", nParam.getText());
    rval += XMLLike.encapsEscaped("pPtrn", pParam.getText());
    rval += XMLLike.encapsulate("color", getColorRGB());
    rval += XMLLike.encapsulate("from", fParam.getSaveText());
    if(fParam.formatDialog!=null){rval += fParam.formatDialog.toXMLLike("fromFormat");}
    rval += XMLLike.encapsulate("to"  , tParam.getSaveText());
    if(tParam.formatDialog!=null){rval += tParam.formatDialog.toXMLLike("toFormat");}
    rval = XMLLike.encapsulate(BANDLINE, rval);
    return rval;
    }
  
  public void setColor(Color c)
    {
    nParam.setForeground(c);
    }
  
  /**
   * Takes a packed RGB int as written by toXMLLike; new Color(int) ignores the alpha bits, so the
   * result is opaque.
   */
  public void setColor(int c) {setColor(new Color(c));}
  public void fromXML(XMLLike xmlLike)
    {
    // Clearing first means a saved line without format entries ends up with none instead of
    // keeping the previous ones.
    tParam.formatDialog=null;
    fParam.formatDialog=null;
    while(xmlLike.continueUntilEnd(BANDLINE))
      {
      // The name is peeked before any take, so format entities can be recognised by name and
      // passed on to formatFromXMLLike without being taken here.
      String peekName=xmlLike.peekName();
      // Entities not named in this chain are discarded so the loop can move on to the next one.
      if(xmlLike.takeEntityIf("en"   ))
        {enButton.setSelected(xmlLike.getTrueFalse());} else
      if(xmlLike.takeEntityIf("name"   ))
        {nParam.setText(xmlLike.getEscapedTextString());} else
      if("fromFormat".equalsIgnoreCase(peekName))
        {fParam.formatFromXMLLike(xmlLike);}
      else
      if("toFormat"  .equalsIgnoreCase(peekName))
        {tParam.formatFromXMLLike(xmlLike);}
      else  
      if(xmlLike.takeEntityIf("pPtrn"   ))
        {pParam.setText(xmlLike.getEscapedTextString());} else
      if(xmlLike.takeEntityIf("color"))
        {setColor(xmlLike.getInteger());} else
      if(xmlLike.takeEntityIf("from"        ))
        { fParam.update(Complex.valueOf(xmlLike.getTextString()),false);} else
      if(xmlLike.takeEntityIf("to"         ))
        { tParam.update(Complex.valueOf(xmlLike.getTextString()),false);}
      else {xmlLike.discardEntity();}
      }
    }
  
  public void pickColor(JComponent host, XY where)
    {
    Color c = JColorChooser.showDialog(host, "Choose A color (Click 'cancel' to set to have SimNEC choose)", nParam.getForeground());
    // showDialog returns null on cancel, which falls back to the default color.
    if(c == null) {c = defaultColor;}
    setColor(c);
    GBL.paintThis(this);
    GBL.lazyUpdate(() -> "BandLine:" + name + " setting color");
    }
  
  WeakMouseEventHandler processMouseEvent
          = (mec) ->
  {
  // Only a press of the third mouse button opens the chooser, hosted on the main window.
  if(mec.pressedP() && mec.btn3P()) {pickColor(GBL.theWindow, new XY(0,0));}
  return false;
  };
  
  /**
   * A new dictionary is built on each call; the en and color entries are derived, so they read and
   * write the widgets' current state whenever they are accessed.
   */
  public Dictionary getDictionary()
    {Dictionary d=new Dictionary();
    d.add(Storage.makeDerived(null, "en", (e) -> new Complex(enButton.isSelected() ),
                              (e,v) -> {enButton.setSelected(BuiltIns.isTrue(v)); return v;}));
    d.add(nParam);
    d.add(pParam);
    // The setter reports an error through ICode.error when the value is not a Dictionary; a null
    // from parseColor leaves the color unchanged, and the value given is returned either way.
    d.add(Storage.makeDerived(null, "color",(e) -> colorDict(),
                              (e,v) -> {if(!(v instanceof Dictionary)){ICode.error(null,"Attempt to set "+name+" color to:"+v);};
                                PenColor c = EvbeBex.parseColor(e,null,(Dictionary)v);
                                if(c!=null)
                                  {setColor(c.getColor());}
                                return v;}));
    d.add(tParam); d.add(fParam);
    return d;
    }
  
  
  /**
   * getComponents fills the color's own components in the range 0 to 1, with alpha last; for
   * example, opaque black gives red 0, green 0, blue 0 and alpha 1.
   */
  Dictionary colorDict()
    {Color color = nParam.getForeground();
    float[] f=new float[4];
    color.getComponents(f);
    Dictionary rval = Dictionary.createDictionary
                         (new Storage[]{new Memory(new Token("red"),  new Complex(f[0]),true),
                                        new Memory(new Token("green"),new Complex(f[1]),true),
                                        new Memory(new Token("blue"), new Complex(f[2]),true),
                                        new Memory(new Token("alpha"),new Complex(f[3]),true)});
    return rval;
    }

  /**
   * Alpha is clamped, so 300 becomes 255 and -5 becomes 0; red, green and blue come from the name
   * box color.
   */
  public Color getColor(int alpha)
    {
    if(alpha<0){alpha =0;}
    if(alpha>255){alpha=255;}
    Color frm = nParam.getForeground();
    Color rval=new Color(frm.getRed(), frm.getGreen(), frm.getBlue(), alpha);
    return rval;
    }
  
  /**
   * Double.NaN is passed as the fallback value for asdouble.
   */
  public double getFrom()
    {return fParam.asdouble(Double.NaN);}
  public double getTo()
    {return tParam.asdouble(Double.NaN);}
  /**
   * Midpoint of the range, independent of order: from 14.0 and to 14.35 give 14.175.
   */
  public double center(){return (getFrom() + getTo())/2;}
  
  public String toString()
    {
    String rval = "";
    rval += nParam.getText();
    rval += " " + pParam.getText();
    rval += " " + fParam.asText();
    rval += " " + tParam.asText();
    // The color is printed at full alpha.
    rval += " " + getColor(255);
    return rval;
    }
  public void setSelected(boolean b){enButton.setSelected(b);}
}  // end of BandLine
//========================================================================
