/*
 * A Resizable that draws one or more lines of text, with an optional fill, middle line and border,
 * and sizes itself to fit that text. pickNewDimension measures each line and records line widths
 * and a baseline shift. paintResizable compares the result with the current size and, when they
 * differ, skips drawing and queues a resize instead. setValue sets both the working and the
 * displayed text, while setText and setDisplayValue change only what is shown.
 */
package parameters;

import jalnobex.GBL;

import fonts.MyFonts;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.LineMetrics;

import javax.swing.JComponent;

import utilities.MyExecuteLater;
import utilities.Resizable;
import utilities.Strokes;
import utilities.XY;

public class SmithBubble extends Resizable {

  /*
   *  this is a bubble-like object that can display text.
   *  
   */

  ///////////////////////////////////////////////////////== variables ==
  
  Graphics2D g2;
  
  /**
   * Text that is measured and drawn; each '\n' starts another line.
   */
  String displayValue = "";
  int justification = 0;      /* zero is centered, anything else is left justified */
  Color textColor = Color.black;
  /**
   * Returned by getValue and toString.
   */
  String workingValue;
  Color fillColor = Color.white;

  Dimension knownDimension = new Dimension(0,0);
  /**
   * Added around the measured text and used by computeOffset when placing each line.
   */
  Insets insets=new Insets(2,2,2,2);
  Font theFont = MyFonts.scale(15);

  /**
   * Used as the stroke for the whole paint, as the border width, and to centre the middle line.
   */
  private int borderStrokeWidth = 1;

  private boolean doFflag = false;

  public boolean doB = false;

  private boolean doX = false;

  private boolean autoB = false;

  ///////////////////////////////////////////////////////== methods ==
  
  
  // smithBubble should NEVER have a "size" of zero; causes all kinds of problems...
  
  public void layOut() {
  }


  public void setFont(Font font) {
    theFont = font;
  }

  public void setFontSize(int size) {
    setFont(MyFonts.scale(size));
  }

  /**
   * Baseline shift for single-line text. pickNewDimension recomputes it, and multi-line painting
   * overwrites it with the negative descent.
   */
  private int vOff = 1;

  /**
   * Pixel width of each line from the last pickNewDimension call; computeOffset indexes it, so the
   * text must be measured before lines are placed.
   */
  private int lineWidths[] = new int [0];

  /**
   * Example: font size 15 and the single line "ab", 14 wide and 18 high, give width max(30,14)=30
   * and height max(15,18)=18. With 2-pixel insets that becomes 34x22. Height is the tallest line
   * times the number of parts.
   */
  public Dimension pickNewDimension(Graphics graphics) {
    String [] parts = displayValue.split("\n");
    FontMetrics metrics = getFontMetrics(theFont);
    int newHeight = theFont.getSize();
    int newWidth = newHeight*2;
    lineWidths = new int [parts.length];
    for (int p=0;p<parts.length;p++) {
      String part  = parts[p];
      Rectangle bounds = metrics.getStringBounds(part,graphics).getBounds();
      lineWidths[p] = bounds.width;
      newWidth = Math.max(newWidth, bounds.width);
      newHeight = Math.max(newHeight, bounds.height);
    }
    
    /* if we support multiple lines, you could have more than one. */
    
    int lineCount = countLines(displayValue);
    // split drops trailing empty strings, so text ending in '\n' yields one part fewer than
    // countLines.
    if (lineCount != parts.length) {
      System.out.println("SmithBubble: line count isn't parts size????");
    }
    newHeight *= parts.length;
    
    LineMetrics lineMetrics = metrics.getLineMetrics(displayValue, graphics);
    double ascent = lineMetrics.getAscent();
    double descent = lineMetrics.getDescent();
    // Example: ascent 12 and descent 3 give round(9)/2 = 4 in integer division, so the baseline
    // sits 4 pixels below the middle.
    vOff = (int)(Math.round(ascent-descent)/2);
    
    
    Dimension rval =new Dimension(
    newWidth + insets.left + insets.right , 
    newHeight + insets.top + insets.bottom 
    );
    return rval;
  }



  /**
   * Returns one plus the number of '\n' characters; null or empty text counts as one line.
   */
  public int countLines(String in) {
    int rval= 1;
    if (in==null) {
      return rval;
    }
    for (int i=0;i<in.length(); i++) {
      if ('\n' == in.charAt(i)) {
        rval+=1;
      }
    }
    return rval;

  }

  /**
   * While a resize is pending, later calls only replace comingDimension, so one task runs and
   * applies the latest size.
   */
  boolean scheduled = false;
  Dimension comingDimension =new Dimension(0,0);

  synchronized void scheduleResize(Dimension newDim) {
    SmithBubble self = this;
    comingDimension = newDim;
    if (scheduled) return;
    scheduled = true;
    MyExecuteLater.later(
        "SmithBubble_Resize",
        () -> {
          setSize(comingDimension);
          layOut();
          GBL.paintThis(self);
          scheduled = false;
        }
        );
  }

  /**
   * True only with autoB set and text that is empty or all whitespace; matches needs the whole
   * string, so "a " gives false.
   */
  public boolean checkAutoB() {
	  	if (!autoB) return false;
	    if (displayValue.equals("")) return true;
	    boolean rval = displayValue.matches("\\s+");  // matches only if all regex is used up..
	    return rval;
	  }

  @Override
  public void paintResizable(Graphics g) {
    g2 = (Graphics2D)g;
    Stroke oldStroke = g2.getStroke();
    int bsw = borderStrokeWidth;
    g2.setStroke(Strokes.basic(bsw));
    
    Dimension tmp = pickNewDimension(g2);
    // A size mismatch means nothing is drawn this pass; the queued task sets the size, lays out
    // and repaints.
    if (!tmp.equals(getSize())) {
      scheduleResize(pickNewDimension(g2));
      return;
    }
    g2.setFont(theFont);
    if (doFflag && fillColor != null) {
      g2.setColor(fillColor);
      g2.fillRect(0,0,getWidth()-1,getHeight());
    }
    if (doX) {
      g2.setColor(Color.BLACK);
      g2.drawLine(0,getHeight()/2 -bsw/2, getWidth(),getHeight()/2 -bsw/2 );
    }
    if ( (doB||checkAutoB()) && borderColor != null) {
      g2.setColor(borderColor);
      Strokes.drawBorder(g2,this,bsw);
    }
    // A null text colour draws no text; the stroke is restored before returning.
    if (textColor==null) {
    	g2.setStroke(oldStroke);
    	return;
    }
    g2.setColor(textColor);
    int off = 0;
    // Example: line height 18 and descent 4 with top inset 2 put baselines at 16, 34 and so on.
    if (countLines(displayValue) > 1) {
      FontMetrics metrics = getFontMetrics(theFont);
      int vPitch = metrics.getHeight();
      vOff = -(metrics.getDescent());
      String [] lines = displayValue.split("\n");
      for (int line=0;line<lines.length;line++) {
        off = computeOffset(line);
        int atY = vPitch * (line+1);
        g2.drawString(lines[line], off, atY+vOff + insets.top);
      }


    } else {
      off = computeOffset(0);
      g2.drawString(displayValue, off, getHeight() / 2+vOff);
    }
    g2.setStroke(oldStroke);
  }

  /**
   * Justification 0 centres within the insets. Example: width 34, line width 14 and insets 2 and 2
   * give (34+2-2-14)/2 = 10. Any other value uses the left inset.
   */
  int computeOffset(int i) {
    int off;
    if (justification == 0) {
      off = (getWidth()+ insets.left-insets.right - lineWidths[i])/2 ;
    } else {
      off = insets.left;
    }
    return off;
  }

  /**
   * The name becomes both the working and the displayed text. The 10x10 size keeps the bubble from
   * having zero size until the first paint schedules the fitted size.
   */
  public SmithBubble(String name,int just) {
    /* remember, "size" is set by the parent/host container manager */
    super(name);
    if ("".equals(name)) {
      System.out.println("name is empty 2!");
      System.out.println("trigger 2");
    }
    justification = just;
    workingValue = name; // this is the old behavioral mapping
    displayValue = name; // this is a subjectively-pleasant display value
    /* we have to have *some* size */
    setSize(10,10);
    layOut();
  }


  public String getValue() {
    return workingValue;
  }


  public String getText() {
    return displayValue;
  }


  public boolean isInside(JComponent what,  Point locationOnScreen) {
	  return XY.isInside(what, locationOnScreen);
  }


  /**
   * Unlike setDisplayValue, this neither skips equal text nor requests a repaint.
   */
  public void setText(String what) {
    displayValue = what;
    layOut();
  }
  public void setDisplayValue(String s) {
	
	  if (displayValue.equals(s)) return;
		  displayValue = s;
		  layOut();
		  GBL.paintThis(this);
	  }


  public void setValue(String str) {
	  // str must not be null, since equals is called on it; equal text returns without a repaint.
	  if (str.equals(workingValue)) return;
    workingValue = str;
    displayValue = str;
    layOut();
    GBL.paintThis(this);
  }


  public void setX(boolean val ) {
    if (val != doX) {
      doX = val;
      GBL.paintThis(this);
    }
  }


  public void setBorderStrokeWidth(int w) {
    borderStrokeWidth = w;
    GBL.paintThis(this);
  }
  /**
   * Takes effect on the next paint; no repaint is requested here.
   */
  public void setAutoB(boolean val ) {
	    autoB = val;
	  }

  public boolean getXFlag() {
  	return doX ;
  }
  public void setF(boolean val) {
		if (val != doFflag) {
			doFflag = val;
			GBL.paintThis(this);
		}
  }

  public boolean getF() {
  	return doFflag;
  }


  public void setB(boolean val ) {
    if (val != doB) {
      doB = val;
      GBL.paintThis(this); 
    }
  }


  public boolean getB() {
    return doB;
  }



  /**
   * A null colour turns off text drawing.
   */
  public void setColor(Color c) {
    textColor = c;
  }


  public Color getColor() {
    return textColor;
  }

  /**
   * A null colour turns off the fill even when the F flag is set.
   */
  public void setFillColor(Color clr) {
    fillColor = clr;
  }

  public String toString() {
    return "SmithBubble:" + getValue();
  }




  public Dimension getFittingDimension = new Dimension(1,1);


  public void setHorizontalAlignment(int just) {
    if (justification != just) {
      justification = just;
      layOut();

    }
  }
  /**
   * Only a real change of visibility is passed on.
   */
  public void setVisible(boolean b) {
	  if (b != isVisible()) {
		  super.setVisible(b);
	  }
	  
  }

}
