/*
 * Draws the icon for each element type and turns saved type names back into element objects. Each
 * paint recomputes shared geometry fields (g2, r, topY, botY, midX, midY, hspc, vspc) from the
 * current size. A switch on the integer type code then calls small shape helpers that read those
 * fields, so the helpers depend on a paint having set them. Types that carry a BodyGraphic list
 * are drawn from that list in fractional coordinates instead of the built-in shape, and mirroring
 * is decided by reversed(). The static half matches names in typeNames to codes, builds a
 * ComponentBase with specialize, and loads it from XML-like text or whitespace-separated fields.
 */
package components;

import jalnobex.ElementMenu;
import jalnobex.GBL;
import jalnobex.ScreenImage;
import jalnobex.TheRoundChart;

import analyze.AnalyzeEnv;

import fonts.MyFonts;

import graphics.GraphicElement;
import graphics.Map3Dto2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedList;

import javax.swing.JComponent;

import misaNex.VI;

import utilities.HoverInformer;
import utilities.S;
import utilities.Strokes;
import utilities.XMLLike;

/**
 * Paint and reversal logic look at the parent. Only a ComponentBase parent can add its own
 * reversal, and any other parent counts as a menu for the border brightness and the Z symbols.
 */
public class SmithComponent extends JComponent implements ComponentListener, HoverInformer {

  /**
   * When non-null, hovering passes this name to ScreenImage.setEquation and leaving clears the
   * shown equation; null turns both hover callbacks into no-ops.
   */
  public String libraryFileName = null;
  /**
   * When true, paintComponent skips the whole type switch and draws only the border.
   */
  boolean isNarrow = false;
  public void setNarrow(boolean b) {
    isNarrow = b;
  }
  
  /**
   * Decides shunt placement from the type's name in typeNames, not from the code: any name
   * starting SHUNT counts, as do ISOLATE_Z, ISOLATE_Zalt, LOAD and LOADunused. type must index
   * typeNames (0 to 34), so codes such as SPACER would throw ArrayIndexOutOfBoundsException here.
   */
  public boolean knownShunt() {
    String nm = typeNames[type][0];
    boolean rval =    nm.startsWith("SHUNT") 
                   || nm.equals("ISOLATE_Z")
                   || nm.equals("ISOLATE_Zalt")
                   || nm.equals("LOAD")
                   || nm.equals("LOADunused");
    return rval;
  }
  
  /**
   * Every name beginning SERIES counts except SERIES_TLINE itself, so SERIES_TLINE_OPEN,
   * SERIES_TLINE_SHORTED, SERIES_LCL and SERIES_LCC are series, while a plain SERIES_TLINE is
   * neither series nor shunt. type must index typeNames, as in knownShunt.
   */
  public boolean knownSeries() {
    String nm =typeNames[type][0]; 
    if(nm.equalsIgnoreCase("SERIES_TLINE")) return false;
    return nm.startsWith("SERIES");
  }
  
  public void initBodyGraphics() {
    // Emptying the list makes FUNCTION, NETWORK, USE_BLOCK and DAEMON fall back to their built-in
    // drawings on the next paint.
    bodyGraphics.clear();
  }
  public LinkedList<BodyGraphic> getBodyGraphics() {
      // Returns the field itself, so adding or removing entries through it changes what the next
      // paint draws and what getSmithComponentProperties saves.
      return bodyGraphics;
  }
  // scales the first numbers of a body graphic to the component size; nums[4] != 0 means rotated
  void getxywh(BodyGraphic bg) {
    width = getWidth();
    height = getHeight();
    if (bg.nums.size() > 4) o = bg.nums.get(4);
    else o = 0.;
    x = width * bg.nums.get(0);
    y = height * bg.nums.get(1);
    if (o == 0.) {
      w = width * bg.nums.get(2);
      h = height * bg.nums.get(3);
    }
    else {
      w = height * bg.nums.get(2);
      h = width * bg.nums.get(3);
    }
  }
  /**
   * Indices 0 and 1 give the start point, and from index 2 on each pair is a step relative to the
   * previous point, scaled by width and height. The list therefore needs an even length of at
   * least four; the w and h that getxywh reads from indices 2 and 3 are not used here. Example on
   * 20x60: 0.1, 0.5, 0.2, 0 draws from (2,30) to (6,30).
   */
  void drawBodyLine(BodyGraphic bg) {
    getxywh(bg);
    LinkedList<Double> nums = bg.nums;
    int ptr = 2;
    while (ptr < nums.size()) {
      double x1, y1;
      x1 = nums.get(ptr++)*width + x;
      y1 = nums.get(ptr++)*height + y;
      drawLineRef(x, y, x1, y1);
      x = x1;
      y = y1;
    }
  }
  /**
   * Needs six values: indices 0 to 3 give the arc's centre and size, 4 the start angle and 5 the
   * extent in degrees. Because getxywh also reads index 4 as its rotation value, any nonzero start
   * angle scales w by height and h by width. The centre is then shifted to the top-left corner
   * that drawArcRef expects.
   */
  void drawBodyArc(BodyGraphic bg) {
    getxywh(bg);
    double s = bg.nums.get(4);
    double e = bg.nums.get(5);
    x -= w / 2;
    y -= h / 2;
    drawArcRef(x, y, w, h, s, e);
  }
  /**
   * Returns the left-right mirror of an angle, 180 minus deg, which atan2 brings into the range
   * -180 to 180. Example: 30 gives atan2(0.5, -0.866), which is 150 degrees; 0 gives 180. Dividing
   * by PI, then by 2, then multiplying by 360 converts radians to degrees.
   */
  double reflectAngle(double deg) {
    double theta = deg * (Math.PI / 180.);
    double y = Math.sin(theta);
    double x = Math.cos(theta);
    double tmp = Math.atan2(y, -x);
    double rval = tmp / Math.PI/2 * 360.;
    return rval;
  }
  boolean reversed() {
    // The displayReversed flag is XORed with the parent's isReversed, so a reversed element inside
    // a reversed display is drawn unmirrored. A parent that is not a ComponentBase leaves the flag
    // as it is.
    boolean rval = GBL.displayReversed;
    Component comp = getParent();
    if (comp instanceof ComponentBase) rval ^= ((ComponentBase)comp).isReversed();
    return rval;
  }
  void drawArcRef(double x, double y, double w, double h, double s, double a) {
    // Mirrors an arc inside the component's own box. The start angle is reflected, x moves so the
    // right edge lands where the left edge was, and the extent is negated so the sweep runs the
    // other way. Example: start 0, extent 180 (the upper half) becomes start 180, extent -180,
    // which is still the upper half.
    if(reversed()) {
      s = reflectAngle(s); 
      x = getWidth() - 1 - x - w;
      a = -a;
    }
    drawArc(x, y, w, h, s, a);
  }
  void drawBodyString(BodyGraphic bg){
    // The values are the font height, x and y as fractions of the size, then the justification
    // code j. Example with j = 4 and font height 0.1 on a 60-high icon: the font is scaled to 6
    // pixels, x moves left by half the text width, and the baseline drops by half the text height,
    // so the string is centred on the point. It draws through g2, so it needs a prior
    // paintComponent.
    double width = getWidth();
    double height = getHeight();
    double fontHeight = height * bg.nums.get(0);
    double x = width * bg.nums.get(1);
    double y = height * bg.nums.get(2);
    double j = bg.nums.get(3);
    Font font = MyFonts.scale((int)fontHeight);
    FontMetrics fontMetrics = getFontMetrics(font);
    String str = bg.str;
    Rectangle r = fontMetrics.getStringBounds(str,g2).getBounds();
    // j % 3 selects the horizontal justification, j / 3 the vertical one
    if (j%3 == 1.D) {
      x -= (double)(r.width / 2);
    }
    if (j%3 == 2.D) {
      x -= (double)r.width;
    }
    // When mirrored, the right end of the text is reflected, so the text keeps its left-to-right
    // direction and lands in the mirror image of its box.
    if(reversed()) x = reflect(x + r.width);
    // getStringBounds reports y as a negative offset above the baseline. Codes below 3 push the
    // baseline down so y sits near the top of the text, codes 3 to 5 push it down by half the text
    // height to centre it, and 6 and above keep y as the baseline.
    if (j < 3.D) {
      y -= (double)(r.y + fontMetrics.getDescent());
    }
    else if (j < 6.D) {
      y -= (double)(r.y / 2);
    }
    g2.setFont(font);
    g2.drawString(str, (int)x, (int)y);
  }
  void drawBodyTLine(BodyGraphic bg) {
    // Draws a line symbol from x over length w with thickness h: a full ellipse at the near end, a
    // half ellipse at the far end, and two rails joining them. The rotated branch runs the same
    // shape downward from y with the axes swapped.
    getxywh(bg);
    if (o == 0.) {
      drawArcRef(x - w / 8, y - h / 2, w / 4, h, 0., 360.);
      drawArcRef(x + w - w / 4, y - h / 2, w / 4, h, -90., 180.);
      drawLineRef(x, y - h / 2, x + w - w / 8, y - h / 2);
      drawLineRef(x, y + h / 2, x + w - w / 8, y + h / 2);
    }
    else {
      drawArcRef(x - h / 2, y - w / 8, h, w / 4, 0., 360.);
      drawArcRef(x - h / 2, y + w - w / 4, h, w / 4, 180., 180.);
      drawLineRef(x + h / 2, y, x + h / 2, y + w - w / 8);
      drawLineRef(x - h / 2, y, x - h / 2, y + w - w / 8);
    }
  }
  void drawBodyRes(BodyGraphic bg) {
    // Draws a three-segment zigzag from (x, y) to (x + w, y) with peaks h/2 above and below; the
    // rotated branch runs downward from (x, y) to (x, y + w).
    getxywh(bg);
    if (o == 0.) {
      drawLineRef(x, y, x + w / 3., y - h / 2);
      drawLineRef(x + w / 3., y - h / 2, x + w * 2. / 3., y + h / 2);
      drawLineRef(x + w * 2. / 3., y + h / 2, x + w, y);
    }
    else {
      drawLineRef(x, y, x + h / 3., y + w / 4.);
      drawLineRef(x + h / 3., y + w / 4., x - h / 2, y + w * 2. / 3.);
      drawLineRef(x - h / 2, y + w * 2. / 3., x, y + w);
    }
  }
  void drawBodyImp(BodyGraphic bg) {
    // d is a quarter of the smaller side, so the inner Z stays inside the box. Horizontally the
    // box is w by h and centred on y; rotated, it is h by w and centred on x. The last three lines
    // draw the Z's diagonal and its top and bottom bars around (cx, cy).
    getxywh(bg);
    double d = Math.min(w, h) * 2. / 8;
    double cx, cy;
    if (o == 0.) {
      y -= h / 2;
      drawLineRef(x, y, x + w, y);
      drawLineRef(x, y, x, y + h);
      drawLineRef(x + w, y + h, x, y + h);
      drawLineRef(x + w, y + h, x + w, y);
      cx = x + w / 2;
      cy = y + h / 2;
    }
    else {
      x -= h / 2;
      drawLineRef(x, y, x + h, y);
      drawLineRef(x, y, x, y + w);
      drawLineRef(x + h, y + w, x, y + w);
      drawLineRef(x + h, y + w, x + h, y);
      cx = x + h / 2;
      cy = y + w / 2;
    }
    drawLineRef(cx + d, cy - d, cx - d, cy + d);
    drawLineRef(cx - d, cy - d, cx + d, cy - d);
    drawLineRef(cx - d, cy + d, cx + d, cy + d);
  }
  void drawBodyInd(BodyGraphic bg) {
    // Draws three loops, each a third of the length. Horizontally they are upper half-ellipses
    // (start 0, extent 180) side by side; rotated, they are left half-ellipses (start 90, extent
    // 180) stacked downward.
    getxywh(bg);
    if (o == 0.) {
      y -= h / 2;
      drawArcRef(x, y, w / 3., h, 0., 180.);
      drawArcRef(x + w * 1 / 3., y, w / 3., h, 0., 180.);
      drawArcRef(x + w * 2 / 3., y, w / 3., h, 0., 180.);
    }
    else {
      x -= h / 2;
      drawArcRef(x, y, h, w / 3., 90., 180.);
      drawArcRef(x, y + w * 1 / 3., h, w / 3., 90., 180.);
      drawArcRef(x, y + w * 2 / 3., h, w / 3., 90., 180.);
    }
  }
  void drawBodyCap(BodyGraphic bg) {
    // The leads cover the first and last two fifths of the length, and the two plates stand at the
    // 2/5 and 3/5 marks across the full height h, centred on y, or on x when rotated.
    getxywh(bg);
    if (o == 0.) {
      y -= h / 2;
      drawLineRef(x, y + h / 2, x + w * 2 / 5, y + h / 2);
      drawLineRef(x + w * 3. / 5., y + h / 2, x + w, y + h / 2);
      drawLineRef(x + w * 2. / 5., y, x + w * 2. / 5., y + h);
      drawLineRef(x + w * 3. / 5., y, x + w * 3. / 5., y + h);
    }
    else {
      x -= h / 2;
      drawLineRef(x + h / 2, y, x + h / 2, y + w * 2. / 5.);
      drawLineRef(x + h / 2, y + w * 3. / 5., x + h / 2, y + w);
      drawLineRef(x, y + w * 2. / 5., x + h, y + w * 2. / 5.);
      drawLineRef(x, y + w * 3. / 5., x + h, y + w * 3. / 5.);
    }
  }
  void drawBodyGraphics() {
    // Entries are drawn in list order, so later entries paint over earlier ones; a command without
    // a case here draws nothing.
    for (BodyGraphic bg : bodyGraphics) {
      switch (bg.cmd) {
        case line:
          drawBodyLine(bg);
          break;
        case arc:
          drawBodyArc(bg);
          break;
        case cap:
          drawBodyCap(bg);
          break;
        case tLine:
          drawBodyTLine(bg);
          break;
        case ind:
          drawBodyInd(bg);
          break;
        case res:
          drawBodyRes(bg);
          break;
        case imp:
          drawBodyImp(bg);
          break;
        case _STRING_:
          drawBodyString(bg);
          break;
      }
    }
  }
  public void setDisplayOption(double op) {
    // Paint compares this value as an exact double: 0, 1, 2, 3, 4 and Math.PI select variants for
    // certain types, and values with no matching test get each type's fallback drawing.
    newDisplayOption = op;
  }
  public double getDisplayOption() {
    return newDisplayOption;
  }
  public double getSeconaryDisplayOption() {
    return secondaryDisplayOption;
  }
  public void setSecondaryDisplayOption(double op) {
    secondaryDisplayOption = op;
  }
  public String toString() {
    return "SmithComponent type " + type + " color " + theTagColor;
  }
  public SmithComponent(int t) {
    // Starts at 10x10 in black. Registering itself as ComponentListener makes componentResized
    // rebuild the label font whenever the size changes.
    super();
    setName("SmithComponent");
    type = t;
    setSize(10, 10);
    setLocation(0, 0);
    addComponentListener(this);
    theTagColor = Color.black;
  }
  public void setLocation(int x, int y) {
    super.setLocation(x, y);
  }
  public void setLocation(Point lp) {
    super.setLocation(lp);
  }
  // mirrors an x coordinate when the display is reversed
  double reflect(double x) {
    // Uses getWidth() - 1, so column 0 and the last column swap places. Example at width 20: x = 3
    // maps to 16.
    if(reversed()) x = getWidth() - 1 - x;
    return x;
  }
  public void drawLineRef(double x1, double y1, double x2, double y2) {
    // Used by the body-graphic helpers; the built-in icons in paintComponent mostly call drawLine
    // directly and handle mirroring with their own reversed() checks.
    drawLine(reflect(x1), y1, reflect(x2), y2);
  }
  public void drawLine(double x1, double y1, double x2, double y2) {
    // Each coordinate is rounded to the nearest pixel rather than truncated, so 2.5 draws at 3.
    g2.drawLine((int)Math.round(x1),(int) Math.round(y1),(int) Math.round(x2),(int) Math.round(y2));
  }
  public void drawRect(double x, double y, double w, double h) {
    g2.drawRect((int)Math.round(x),(int) Math.round(y),(int) Math.round(w),(int) Math.round(h));
  }
  public void drawOval(double x, double y, double w, double h) {
    g2.drawOval((int)Math.round(x),(int) Math.round(y),(int) Math.round(w),(int) Math.round(h));
  }
  public void drawArc(double x, double y, double w, double h, double ba, double ea) {
    g2.drawArc((int)Math.round(x),(int) Math.round(y),(int) Math.round(w),(int) Math.round(h),(int) Math.round(ba),(int) Math.round(ea));
  }
  public void drawHTline(int x, int y) {
    // Spans x - 8 to x + 8 hspc, a quarter of the width on each side since hspc is width/32. It
    // has a full ellipse near the left end, a right half-ellipse at the right end, rails 2 vspc
    // above and below y, and short leads at y.
    int top = (int)(y - 2.0D * vspc);
    int bot = (int)(y + 2.0D * vspc);
    drawArc((x - 5.5D * hspc), top, 3.0D * hspc, (bot - top), 0.0D, 360.0D);
    drawArc((x + 3.5D * hspc), top, 3.0D * hspc, (bot - top), -90.0D, 180.0D);
    drawLine((x - 4.0D * hspc), top, (x + 5.0D * hspc), top);
    drawLine((x - 4.0D * hspc), bot, (x + 5.0D * hspc), bot);
    drawLine((x - 8.0D * hspc), y, (x - 4.0D * hspc), y);
    drawLine((x + 6.5D * hspc), y, (x + 8.0D * hspc), y);
  }
  public void drawStringAt(String s, double x, double y) {
    drawStringAt(s, (int)x, (int)y);
  }
  public void drawStringAt(String s, int x, int y) {
    g2.drawString(s,x, y);
  }
  public void drawShuntTline(Boolean open) {
    // Draws the horizontal line symbol at the centre and wires its left end to the top and bottom
    // rails. Unless open is true, extra segments close the right end for the shorted form. open is
    // unboxed, so a null argument throws NullPointerException.
    drawHTline(midX, midY);
    drawLine((midX - 8.0D * hspc), topY, (midX - 8.0D * hspc), midY);
    drawLine((midX - 8.0D * hspc), botY, (midX - 8.0D * hspc), (midY + 3.0D * vspc));
    drawLine((midX - 8.0D * hspc), (midY + 3.0D * vspc), (midX - 4.0D * hspc), (midY + 3.0D * vspc));
    drawLine((midX - 4.0D * hspc), (midY + 3.0D * vspc), (midX - 4.0D * hspc), (midY + 2.0D * vspc));
    if (!open.booleanValue()) {
      drawLine((midX + 5.5D * hspc), (midY + 3.0D * vspc), (midX + 8.0D * hspc), (midY + 3.0D * vspc));
      drawLine((midX + 8.0D * hspc), (midY + 3.0D * vspc), (midX + 8.0D * hspc), (midY + 0.0D * vspc));
      drawLine((midX + 5.0D * hspc), (midY + 3.0D * vspc), (midX + 5.0D * hspc), (midY + 2.0D * vspc));
    } 
  }
  public void drawVTline(int x, int y, Boolean open) {
    // Vertical form used by the series open and shorted types: an ellipse above, a half-ellipse
    // below, and side walls from y - 4 to y + 2 vspc. When open is false, a return path on the
    // right closes the far end.
    drawLine(x, (y - 4.5D * hspc), x, topY);
    drawLine((x + 2.0D * hspc), (y - 4.5D * vspc), (x + 3.0D * hspc), (y - 4.5D * vspc));
    drawLine((x + 3.0D * hspc), (y - 4.5D * vspc), (x + 3.0D * hspc), topY);
    drawLine(x, (y - 4.5D * vspc), x, topY);
    drawLine(x, (y + 3.5D * vspc), x, (y + 5.0D * vspc));
    drawArc((x - 2.0D * hspc), (y - 6.0D * vspc), 4.0D * hspc, 3.0D * vspc, 90.0D, 360.0D);
    drawArc((x - 2.0D * hspc), (y + 0.5D * vspc), 4.0D * hspc, 3.0D * vspc, 180.0D, 180.0D);
    drawLine((x - 2.0D * hspc), (y - 4.0D * vspc), (x - 2.0D * hspc), (y + 2.0D * vspc));
    drawLine((x + 2.0D * hspc), (y - 4.0D * vspc), (x + 2.0D * hspc), (y + 2.0D * vspc));
    if (!open.booleanValue()) {
      drawLine((x + 2.0D * hspc), (y + 2.5D * vspc), (x + 3.0D * hspc), (y + 2.5D * vspc));
      drawLine(x, (y + 5.0D * vspc), (x + 3.0D * hspc), (y + 5.0D * vspc));
      drawLine((x + 3.0D * hspc), (y + 5.0D * vspc), (x + 3.0D * hspc), (y + 2.5D * vspc));
    } 
  }
  public void drawHInd(double x, double y) {
    // Three upper half-ellipses, each 2 hspc wide and 6 vspc tall, drawn middle, left, then right.
    // Together they cover x - 3 to x + 3 hspc, the gap callers leave in the wire.
    drawArc((x - hspc), (y - 3.0D * vspc), 2.0D * hspc, 6.0D * vspc, 0.0D, 180.0D);
    drawArc((x - 3.0D * hspc), (y - 3.0D * vspc), 2.0D * hspc, 6.0D * vspc, 0.0D, 180.0D);
    drawArc((x + 1.0D * hspc), (y - 3.0D * vspc), 2.0D * hspc, 6.0D * vspc, 0.0D, 180.0D);
  }
  public void drawVInd(double x, double y) {
    // Three left half-ellipses (start 90, extent 180), each 2 vspc tall, stacked from y - 3 to y +
    // 3 vspc; callers end their vertical leads 3 vspc from the centre to meet them.
    drawArc((x - 3.0D * hspc), (y - 3.0D * vspc), 6.0D * hspc, 2.0D * vspc, 90.0D, 180.0D);
    drawArc((x - 3.0D * hspc), (y - 1.0D * vspc), 6.0D * hspc, 2.0D * vspc, 90.0D, 180.0D);
    drawArc((x - 3.0D * hspc), (y + 1.0D * vspc), 6.0D * hspc, 2.0D * vspc, 90.0D, 180.0D);
  }
  public void drawHRes(int x, int y) {
    // Spans x - 4 to x + 4 hspc: flat ends, then a zigzag rising to y - 2 vspc and dropping to y +
    // 2 vspc.
    drawLine((x - 4.0D * hspc), y, (x - 2.5D * hspc), y);
    drawLine((x - 2.5D * hspc), y, (x - 2.0D * hspc), y);
    drawLine((x - 2.0D * hspc), y, (x - 1.0D * hspc), (y - 2.0D * vspc));
    drawLine((x - 1.0D * hspc), (y - 2.0D * vspc), (x + 1.0D * hspc), (y + 2.0D * vspc));
    drawLine((x + 1.0D * hspc), (y + 2.0D * vspc), (x + 2.0D * hspc), y);
    drawLine((x + 2.5D * hspc), y, (x + 2.0D * hspc), y);
    drawLine((x + 2.0D * hspc), y, (x + 4.0D * hspc), y);
  }
  public void drawVRes(int x, int y) {
    // A vertical zigzag swinging 2 hspc to each side of x; SHUNT_RES and SHUNT_Z stop their leads
    // 2.5 vspc from midY to meet it.
    drawLine(x, (y - 2.5D * vspc), x, (y - 2.0D * vspc));
    drawLine(x, (y - 2.0D * vspc), (x - 2.0D * hspc), (y - 1.0D * vspc));
    drawLine((x - 2.0D * hspc), (y - 1.0D * vspc), (x + 2.0D * hspc), (y + 1.0D * vspc));
    drawLine((x + 2.0D * hspc), (y + 1.0D * vspc), x, (y + 2.0D * vspc));
    drawLine(x, (y + 2.5D * hspc), x, (y + 2.0D * vspc));
  }
  public void drawHZ(double xarg, double yarg) {
    // Draws an 8 hspc by 6 vspc box (vscl is 1.5 vspc) centred on the point, with a Z inside that
    // is 3 hspc wide and 4 vspc tall. The arguments are truncated to int first.
    int x = (int)xarg;
    int y = (int)yarg;
    double hscl = 1.5D * this.hspc;
    double vscl = 1.5D * this.vspc;
    drawRect((x - 4.0D * hspc), (y - 2.0D * vscl), 8.0D * this.hspc, 4.0D * vscl);
    drawLine((x - 1.0D * hscl), (y - 2.0D * vspc), (x + 1.0D * hscl), (y - 2.0D * vspc));
    drawLine((x + 1.0D * hscl), (y - 2.0D * vspc), (x - 1.0D * hscl), (y + 2.0D * vspc));
    drawLine((x - 1.0D * hscl), (y + 2.0D * vspc), (x + 1.0D * hscl), (y + 2.0D * vspc));
  }
  public void drawVZ(int x, int y) {
    // A taller box, 6 hspc by 8 vspc, with the same Z; callers stop their leads 4 vspc from the
    // centre so they touch the box edges.
    double hscl = 1.5D * this.hspc;
    drawRect((x - 3.0D * hspc), (y - 4.0D * vspc), 6.0D * this.hspc, 8.0D * vspc);
    drawLine((x - 1.0D * hscl), (y - 2.0D * vspc), (x + 1.0D * hscl), (y - 2.0D * vspc));
    drawLine((x + 1.0D * hscl), (y - 2.0D * vspc), (x - 1.0D * hscl), (y + 2.0D * vspc));
    drawLine((x - 1.0D * hscl), (y + 2.0D * vspc), (x + 1.0D * hscl), (y + 2.0D * vspc));
  }
  public void drawHCap(double x, double y, double h) {
    // The plates stand hspc apart, each reaching h vspc above and below y; callers stop the wire
    // hspc/2 on each side of x.
    drawLine((x - this.hspc / 2.0D), (y - this.vspc * h), (x - this.hspc / 2.0D), (y + this.vspc * h));
    drawLine((x + this.hspc / 2.0D), (y - this.vspc * h), (x + this.hspc / 2.0D), (y + this.vspc * h));
  }
  public void drawHCap(double x, double y) {
    // Uses a default plate half-height of 4 vspc.
    drawHCap(x, y, 4.0D);
  }
  public void drawVCap(double x, double y) {
    // Two horizontal plates, 2 vspc apart and 4 hspc wide; shunt callers end their leads vspc from
    // the centre.
    drawLine((x - this.hspc * 2.0D), (y - this.vspc), (x + this.hspc * 2.0D), (y - this.vspc));
    drawLine((x - this.hspc * 2.0D), (y + this.vspc), (x + this.hspc * 2.0D), (y + this.vspc));
  }
  public void drawLoad() {
    // Draws a box at a quarter of the width (midX / 2), with rails running from there to the right
    // edge and leads from the rails to the box.
    drawLine(this.midX / 2, this.topY, this.r, this.topY);
    drawLine(this.midX / 2, this.botY, this.r, this.botY);
    drawLine(this.midX / 2, this.topY, (this.midX / 2), (this.midY - 4.0D * vspc));
    drawLine((this.midX / 2), (this.midY + 4.0D * vspc), (this.midX / 2), this.botY);
    drawRect((this.midX / 2 - 3.0D * hspc), (this.midY - 4.0D * vspc), 6.0D * hspc, 8.0D * vspc);
  }
  public void drawF() {
    // g2.drawRect bypasses the rounding helpers. All coordinates are int arithmetic on midX, so
    // fractions such as midX * 1 / 2 are floored. The inner strokes form an F-shaped glyph inside
    // the box.
    drawLine(0, botY, r, botY);
    drawLine(0, topY, midX * 1 / 2, topY);
    drawLine(r, topY, midX * 3 / 2, topY);
    drawLine(midX, botY - topY / 2, midX, botY);
    g2.drawRect(midX * 1 / 2, topY / 2, midX, botY - topY);
    drawLine(midX * 3 / 4, topY, midX * 3 / 4, botY - topY);
    drawLine(midX * 3 / 4, topY, midX * 5 / 4, topY);
    drawLine(midX * 3 / 4, midY * 4 / 5, midX, midY * 4 / 5);
  }
  public void drawDaemon() {
    // left and right sit at 4.5/12 and 7.5/12 of r, and c, 2 vspc, is the size of the clipped
    // corners on the box's right side. Example with r = 19: left 7.125, right 11.875.
    double left = r * 4.5 / 12.;
    double right = r * 7.5 / 12.;
    double top = topY + 2. * vspc;
    double bot = botY - 2. * vspc;
    double c = vspc * 2.;
    // A non-empty body-graphic list replaces the whole default drawing, rails included.
    if (bodyGraphics.size() != 0) {
      drawBodyGraphics();
      return;
    }
    // Only display option 0 draws the through rails.
    if (getDisplayOption() == 0.) {
      drawLine(0, topY, r, topY);
      drawLine(0, botY, r, botY);
    }
    drawLine(left, top, left, bot);
    drawLine(left, top, right - c, top);
    drawLine(right - c, top, right, top + c);
    drawLine(right, top + c, right, bot - c);
    drawLine(right - c, bot, right, bot - c);
    drawLine(left, bot, right - c, bot);
  }
  // draws a polyline: a start point followed by relative steps
  public void zigzag(double... coords) {
    // The first pair is absolute and each later pair is an offset, so the count must be even.
    // Fewer than four values draw nothing, and an odd count throws ArrayIndexOutOfBoundsException.
    // Example: zigzag(0, 0, 5, 0, 0, 5) draws (0,0) to (5,0) to (5,5).
    if (coords.length < 4) return;
    double sx = coords[0];
    double sy = coords[1];
    for (int i = 2; i < coords.length; ) {
      double ex = sx + coords[i++];
      double ey = sy + coords[i++];
      drawLine(sx, sy, ex, ey);
      sx = ex;
      sy = ey;
    }
  }
  public void drawGen() {

    // Draws a circle of diameter midX / 2 at cntr, three quarters of the width or a quarter when
    // reversed, and a box on the top wire centred at 6/8 of midX, mirrored about r when reversed.
    // Option 0 puts a resistor zigzag on the wire, 2 and 3 draw a boxed stroke, 4 adds an arrow
    // inside the circle, and other values draw a plain wire.
    double boxw = 8. * hspc;

    // midX * 6/8 is integer arithmetic, so the centre is floored before it becomes a double.
    // Example: midX = 10 and hspc = 0.625 give boxC = 7, boxw = 5, boxOutr = 4.5 and boxInr = 9.5.
    double boxC = midX * 6/8;
    double boxOutr = boxC - boxw/2.;
    double boxInr = boxC + boxw/2.;
    if(reversed()) {
      boxOutr = r - boxOutr;
      boxInr = r - boxInr;
    }
    // lft is the box's left edge in either orientation, since mirroring swaps which of the two
    // edges is smaller.
    double lft = Math.min(boxInr,boxOutr);

    int cntr = (reversed() ? midX * 1/2 : midX * 3/2);
    int mrgn = (reversed() ? r : 0);
    drawLine(cntr, topY, boxInr, topY);
    drawLine(boxOutr, topY, mrgn, topY);
    if (getDisplayOption() == 0.) {
      drawLine(mrgn, topY, boxOutr, topY);
      drawHRes((int) ((boxOutr + boxInr) / 2.), topY);
    }
    else if (getDisplayOption() == 2.) {
      drawRect(lft, topY - vspc * 4., boxw, vspc*8.);
      // Draws from the lower left up, down to the middle, up on the right, then down: an M-shaped
      // stroke inside the box.
      zigzag(lft + 2.*hspc, topY + 3.*vspc, 0, -6.*vspc, 2.*hspc, 3.*vspc, 2.*hspc, -3.*vspc, 0, 6.*vspc);
    }
    else if (getDisplayOption() == 3.) {
      drawRect(lft, topY - vspc * 4., boxw, vspc*8.);
      // A top bar, a diagonal back to the lower left, and a bottom bar: a Z-shaped stroke.
      zigzag(lft + 2.*hspc, topY - 2.5*vspc, 4.*hspc, 0., -4.*hspc, 5.*vspc, 4.*hspc, 0.);
    }
    else {
      drawLine(lft, topY, midX * 3/2, topY); 
    }
    if (getDisplayOption() == 4.) {
      drawLine(cntr, midY - midX/6, cntr, midY + midX/6);
      drawLine(cntr, midY - midX/6, cntr - midX/10, midY);
      drawLine(cntr, midY - midX/6, cntr + midX/10, midY);
    }
    drawLine(cntr, topY, cntr, midY - midX/4);
    drawLine(cntr, botY, cntr, midY + midX/4);
    drawArc(cntr - midX/4, midY - midX/4, midX/2, midX/2, 0, 360);
    drawLine(mrgn, botY, cntr, botY);
  }
  public void drawAutoTransformer() {
    // Draws one coil of ten left half-ellipses between topY and botY, then a tap lead whose height
    // is the display option taken as a fraction of the coil from the bottom. Example: option 0.5
    // puts the tap at the coil's midpoint; option 2 is inverted to 0.5 and the two margins swap,
    // so the same tap point is fed from the other side.
    int x = midX;
    drawLine(0, botY, r, botY);
    String s1 = reversed() ? "Lr" : "Ll";
    String s2 = reversed() ? "Ll" : "Lr";
    drawStringAt(s1, midX * 1 * 3/5 - 2 - stringWidth("Ll"), midY + fontHeight/2);
    drawStringAt(s2, midX * 2 * 3/5 + (int) (2 * hspc), midY + fontHeight/2);
    double num = 10;
    double sz = (botY - topY)/num;
    for( int i = 0; i < num; ++i){
      double y = topY + sz*i;
      drawArc(x - 2. * hspc, y, 6. * hspc, sz, 90, 180);
    }
    double opt = getDisplayOption();
    double mrgnL = 0;
    double mrgnH = r-1;
    // When mirrored, the margins become r and 1 instead of 0 and r - 1.
    if(reversed()) mrgnL = r - mrgnL;
    if(reversed()) mrgnH = r - mrgnH;
    if(getDisplayOption() > 1 ) {
      opt = 1./opt;
      double tmp = mrgnL;
      mrgnL = mrgnH;
      mrgnH = tmp;
    }
    drawLine(mrgnH, topY, r/2, topY);
    // vloc counts up from botY: a fraction of 0 lands on botY and 1 on topY. Options above 1 were
    // inverted, so they also fall in this range.
    int vloc = (int) Math.round(botY - (botY-topY) * opt);
    double hloc = (mrgnL + r/2)/2.;
    drawLine(hloc, topY, hloc,vloc);
    drawLine(hloc,vloc,r/2,vloc);
    drawLine(hloc,topY,mrgnL,topY);
  }
  public void drawTransformer() {
    // Draws two coils at 2/5 and 3/5 of the width, each tied to the top and bottom rails. Display
    // option Math.PI, compared exactly, replaces the two coil labels with a single N beside the
    // left coil, or beside the right coil when mirrored.
    drawLine(0, botY, midX * 2 * 2 / 5, botY);
    drawLine(r, botY, midX * 2 * 3 / 5, botY);
    drawLine(0, topY, midX * 2 * 2 / 5, topY);
    drawLine(r, topY, midX * 2 * 3 / 5, topY);
    drawLine(midX * 2 * 2 / 5, botY, midX * 2 * 2 / 5, midY + 3 * vspc);
    drawLine(midX * 2 * 3 / 5, botY, midX * 2 * 3 / 5, midY + 3 * vspc);
    if(getDisplayOption() != Math.PI) {
      drawLine(midX * 2 * 2 / 5, topY, midX * 2 * 2 / 5, midY - 3 * vspc);
      drawLine(midX * 2 * 3 / 5, topY, midX * 2 * 3 / 5, midY - 3 * vspc);
    }
    else {
      drawLine(midX * 2 * 2 / 5, topY, midX * 2 * 2 / 5, midY - 3 * vspc);
      drawLine(midX * 2 * 3 / 5, topY, midX * 2 * 3 / 5, midY - 3 * vspc);
    }
    drawVInd(midX * 2 * 2 / 5,  midY);
    drawVInd(midX * 2 * 3 / 5,  midY);
    if(getDisplayOption() != Math.PI) {
      // The labels swap when mirrored so each stays beside the same coil; the left label's x uses
      // the width of Ll in both cases, so the offset does not change.
      String s1 = reversed() ? "Lr" : "Ll";
      String s2 = reversed() ? "Ll" : "Lr";
      drawStringAt(s1, midX * 1 * 3/5 - 2 - stringWidth("Ll"), midY + fontHeight/2);
      drawStringAt(s2, midX * 2 * 3/5 + (int) (2 * hspc), midY + fontHeight/2);
    }
    else {
      if (reversed()) {
        drawStringAt("N", midX * 2 * 3/5 + (int) (2 * hspc), midY + fontHeight/2);
      }
      else {
        drawStringAt("N", midX * 1 * 3/5 - 2 - stringWidth("Ll"), midY + fontHeight/2);
      }
    }
  }
  public void paintComponent(Graphics wasG) {
    // Each paint recomputes the shared geometry before any helper runs. Example at 20x60: r = 19,
    // topY = 15, botY = round(52.5) = 53, midY = 34, midX = 10, hspc = 0.625 and vspc = 1.875.
    // SPACER returns at once and draws neither symbol nor border.
    g2 = (Graphics2D) wasG;
    lineWidth = Strokes.scaled(1);
    if (type == SPACER) return;
    int width = getWidth(), height = getHeight();
    r = getWidth()-1;
    topY = (int) Math.round(getSize().height / 4.);
    botY = (int) Math.round(getSize().height - getSize().height / 8.);
    midY = (topY + botY) / 2;
    midX = getSize().width / 2;
    hspc = getWidth() / 32.;
    vspc = getHeight() / 32.;
    g2.setPaint(theTagColor);
    Strokes.set(g2, Strokes.basic(1));
    g2.setFont(aFont);
    // This test treats any parent that is not a ComponentBase as a menu, which is broader than
    // inMenu(), which checks for ElementMenu only.
    boolean inMenu = (! ( getParent() instanceof ComponentBase) );
    if(!isNarrow) 
    switch (type) {
      case FUNCTION:
        // A component with body graphics draws only them, without the default rails.
        if (bodyGraphics.size() != 0) {
          drawBodyGraphics();
          break;
        }
        drawLine(0, botY, r, botY);
        drawF();
        break;
      case SCATTERING:
        {
          // crossY lies halfway between a third of the height and botY. The bars at a third of the
          // height, at crossY and at botY are joined by two pointed shapes near the quarter and
          // three-quarter marks.
          int crossY = (height * 1 / 3 + botY) / 2;
          drawLine(0, topY, midX / 5, topY);
          drawLine(r, topY, r - midX / 5, topY);
          drawLine(0, botY, midX / 5, botY);
          drawLine(r, botY, r - midX / 5, botY);
          g2.drawRect(midX / 5, height / 6, width - midX * 2 / 5, height - height / 6 - height / 16);
          drawLine(width * 2 / 6, height * 1 / 3, width * 4 / 6, height * 1 / 3);
          drawLine(width * 2 / 6, crossY, width * 4 / 6, crossY);
          drawLine(width * 2 / 6, botY, width * 4 / 6, botY);
          drawLine(width / 4, (height * 1 / 3 + crossY) / 2, width * 2 / 6, height * 1 / 3);
          drawLine(width / 4, (height * 1 / 3 + crossY) / 2, width * 2 / 6, crossY);
          drawLine(width * 3 / 4, (botY + crossY) / 2, width * 4 / 6, botY);
          drawLine(width * 3 / 4, (botY + crossY) / 2, width * 4 / 6, crossY);
          String s1 = reversed() ? "2" : "1";
          String s2 = reversed() ? "1" : "2";
          // a non-zero display option swaps the port labels
          if (getDisplayOption() == 0) {
            drawStringAt(s1, midX / 5 + 2, midY + fontHeight/2);
            drawStringAt(s2, width - midX / 5 - 2 - stringWidth("2"), midY + fontHeight/2);
          }
          else {
            drawStringAt(s2, midX / 5 + 2, midY + fontHeight/2);
            drawStringAt(s1, width - midX / 5 - 2 - stringWidth("1"), midY + fontHeight/2);
          }
          break;
        }
      case TRANSFORMER2:
      case TRANSFORMER:
        // Exactly 0 or Math.PI gives the two-coil drawing; any other value is treated as an
        // autotransformer tap fraction.
        if(getDisplayOption() == 0 || getDisplayOption() == Math.PI) {
          drawTransformer();
        } else {
          drawAutoTransformer();
        }
        break;
      case SERIES_TLINE:
        // Option 0 draws the line symbol on the top wire with drops to the bottom rail, option 1
        // draws two parallel bars whose ends fan out to the four rail stubs, and other values draw
        // nothing inside.
        if(getDisplayOption() == 0) {
          drawLine(0, topY, midX - 8 * hspc, topY);
          drawLine(r, topY, midX + 8 * hspc, topY);
          drawHTline(midX, topY);
          drawLine(midX - hspc * 7 / 2, topY + vspc * 2, midX - hspc * 7 / 2, botY);
          drawLine(midX + hspc * 5, topY + vspc * 2, midX + hspc * 5, botY);
          drawLine(midX - hspc * 7 / 2, botY, 0, botY);
          drawLine(midX + hspc * 5, botY, r, botY);
        }
        else if (getDisplayOption() == 1.D) {
          double w = 12 * hspc;
          drawLine(0, topY, midX - w, topY);
          drawLine(midX + w, topY, r, topY);
          drawLine(0, botY, midX - w, botY);
          drawLine(midX + w, botY, r, botY);
          double v = 1 * vspc;
          double h = 7 * hspc;
          drawLine(midX - h, midY - v, midX + h, midY - v);
          drawLine(midX - h, midY + v, midX + h, midY + v);
          drawLine(midX - h, midY - v, midX - w, topY);
          drawLine(midX - h, midY + v, midX - w, botY);
          drawLine(midX + h, midY - v, midX + w, topY);
          drawLine(midX + h, midY + v, midX + w, botY);
        }
        break;
      case SERIES_CAP:
        drawLine(0, topY, midX - hspc / 2, topY);
        drawLine(r, topY, midX + hspc / 2, topY);
        drawLine(0, botY, r, botY);
        drawHCap(midX, topY);
        break;
      case SERIES_IND:
        drawLine(0, topY, midX - 3 * hspc, topY);
        drawLine(r, topY, midX + 3 * hspc, topY);
        drawLine(0, botY, r, botY);
        drawHInd(midX, topY);
        break;
      case SHUNT_CAP:
        drawLine(0, topY, r, topY);
        drawLine(0, botY, r, botY);
        drawLine(midX, topY, midX, midY - vspc);
        drawLine(midX, botY, midX, midY + vspc);
        drawVCap(midX, midY);
        break;
      case SHUNT_IND:
        drawLine(0, topY, r, topY);
        drawLine(0, botY, r, botY);
        drawLine(midX, topY, midX, midY - 3 * vspc);
        drawLine(midX, botY, midX, midY + 3 * vspc);
        drawVInd(midX, midY);
        break;
      case SERIES_TLINE_OPEN:
        drawLine(0, botY, r, botY);
        drawLine(0, topY, midX, topY);
        drawLine(r, topY, midX + 3 * hspc, topY);
        drawLine(midX, topY, midX, midY - 4.5 * vspc);
        drawVTline(midX, midY, true);
        break;
      case SERIES_TLINE_SHORTED:
        drawLine(0, botY, r, botY);
        drawLine(0, topY, midX, topY);
        drawLine(r, topY, midX + 3 * hspc, topY);
        drawVTline(midX, midY, false);
        break;
      case SHUNT_TLINE_OPEN:
      case SHUNT_TLINE_SHORTED:
        drawLine(0, topY, r, topY);
        drawLine(0, botY, r, botY);
        // The open flag is just the type comparison, so SHUNT_TLINE_SHORTED draws the closed form.
        drawShuntTline(type == SHUNT_TLINE_OPEN);
        break;
      case SERIES_PARALLEL_TRAP:
        {
          drawLine(0, botY, r, botY);
          drawLine(0, topY, midX - 4 * hspc, topY);
          drawLine(r, topY, midX + 4 * hspc, topY);
          drawLine(midX - 3 * hspc, topY - vspc, midX - 4 * hspc, topY - vspc);
          drawLine(midX + 3 * hspc, topY - vspc, midX + 4 * hspc, topY - vspc);
          drawHInd(midX, topY - vspc);
          drawLine(midX - 4 * hspc, topY - vspc, midX - 4 * hspc, topY + 4 * vspc);
          drawLine(midX + 4 * hspc, topY - vspc, midX + 4 * hspc, topY + 4 * vspc);
          drawHCap(midX, topY + 4 * vspc);
          drawLine(midX - hspc / 2, topY + 4 * vspc, midX - 4 * hspc, topY + 4 * vspc);
          drawLine(midX + hspc / 2, topY + 4 * vspc, midX + 4 * hspc, topY + 4 * vspc);
          break;
        }
      case SERIES_SERIES_TRAP:
        {
          drawLine(0, topY, midX * 2 * 1 / 3 - hspc, topY);
          drawHCap(midX * 2 * 1 / 3, topY);
          drawLine(midX * 2 * 1 / 3 + hspc, topY, midX * 2 * 2 / 3 - 3 * hspc, topY);
          drawHInd(midX * 2 * 2 / 3, topY);
          drawLine(midX * 2 * 2 / 3 + 3 * hspc, topY, r, topY);
          drawLine(0, botY, r, botY);
          break;
        }
      case SHUNT_SERIES_TRAP:
        {
          drawLine(0, topY, r, topY);
          drawLine(0, botY, r, botY);
          // The leads meet the capacitor plates at midY - 4 and - 2 vspc and the inductor loops at
          // midY and midY + 6 vspc; each term is written as an offset from its symbol's centre.
          drawLine(midX, topY, midX, midY - 3 * vspc - vspc);
          drawVCap(midX, midY - 3 * vspc);
          drawLine(midX, midY - 3 * vspc + vspc, midX, midY + 3 * vspc - 3 * vspc);
          drawVInd(midX, midY + 3 * vspc);
          drawLine(midX, botY, midX, midY + 3 * vspc + 3 * vspc);
          break;
        }
      case SHUNT_PARALLEL_TRAP:
        {
          // left and rght are the floored 2/5 and 3/5 of the width; the capacitor leads stop vspc
          // from midY and the inductor leads 3 vspc from it.
          int left = midX * 2 * 2 / 5;
          int rght = midX * 2 * 3 / 5;
          drawLine(0, topY, r, topY);
          drawLine(left, topY, left, midY - 1 * vspc);
          drawLine(rght, topY, rght, midY - 3 * vspc);

          drawLine(left, botY, left, midY + 1 * vspc);
          drawLine(rght, botY, rght, midY + 3 * vspc);
          drawVCap(left, midY);
          drawVInd(rght, midY);

          drawLine(0, botY, r, botY);
          break;
        }
      case SERIES_RES:
        drawLine(0, topY, midX - 2 * hspc, topY);
        drawLine(r, topY, midX + 2 * hspc, topY);
        drawHRes(midX, topY);
        drawLine(0, botY, r, botY);
        break;
      case SHUNT_RES:
        drawLine(0, topY, r, topY);
        drawLine(midX, topY, midX, midY - 2.5 * vspc);
        drawLine(midX, botY, midX, midY + 2.5 * vspc);
        drawVRes(midX, midY);
        drawLine(0, botY, r, botY);
        break;
      case SERIES_Z:
        // The boxed Z form needs an option other than 1 and a ComponentBase parent; option 1, or
        // any other parent, shows the resistor zigzag instead.
        if(getDisplayOption() != 1 && !inMenu) {
          drawLine(0, topY, midX - 4 * hspc, topY);
          drawLine(r, topY, midX + 4 * hspc, topY);
          drawLine(0, botY, r, botY);
          drawHZ(midX, topY);
          break;
        }
        drawLine(0, topY, midX - 2 * hspc, topY);
        drawLine(r, topY, midX + 2 * hspc, topY);
        drawHRes(midX,  topY);
        drawLine(0, botY, r, botY);
        break;
      case SHUNT_Z:
        if(getDisplayOption() != 1 && !inMenu) {
          drawLine(0, topY, r, topY);
          drawLine(0, botY, r, botY);
          drawLine(midX, topY, midX, midY - 4 * vspc);
          drawLine(midX, botY, midX, midY + 4 * vspc);
          drawVZ(midX, midY);
          break;
        }
        drawLine(0, topY, r, topY);
        drawLine(midX, topY, midX, midY - 2.5 * vspc);
        drawLine(midX, botY, midX, midY + 2.5 * vspc);
        drawVRes(midX, midY);
        drawLine(0, botY, r, botY);
        break;
      case ISOLATE_Z:
        drawIsolate();
        break;
      case NETWORK:
        if (bodyGraphics.size() != 0) {
          drawBodyGraphics();
          break;
        }
        drawLine(0, topY, midX / 5, topY);
        drawLine(r, topY, r - midX / 5, topY);
        drawLine(0, botY, midX / 5, botY);
        drawLine(r, botY, r - midX / 5, botY);
        g2.drawRect(midX / 5, height / 6, width - midX * 2 / 5, height - height / 6 - height / 16);
        {
          String s1 = reversed() ? "P2" : "P1";
          String s2 = reversed() ? "P1" : "P2";
          drawStringAt(s1, midX / 5 + 2, midY + fontHeight/2);
          drawStringAt(s2, width - midX / 5 - 2 - stringWidth("P2"), midY + fontHeight/2);
        }
        drawLine(width * 7 / 20, height / 4, width * 7 / 20, height - height / 6);
        drawLine(width * 7 / 20, height / 4, width * 13 / 20, height - height / 6);
        drawLine(width * 13 / 20, height / 4, width * 13 / 20, height - height / 6);

        break;
      case XMATCH:
        {
          drawLine(0, topY, midX - 3 * hspc, topY);
          drawLine(r, topY, midX + 3 * hspc, topY);
          drawLine(0, botY, r, botY);
          // The shunt branch sits at a quarter of r, or at three quarters for options 1 and 3, and
          // is mirrored when reversed. Options 0 and 1 draw a series inductor with a shunt
          // capacitor; any other value draws a series capacitor with a shunt inductor.
          double locX = r * 1/4;
          if (getDisplayOption() == 1.D || getDisplayOption() == 3.) locX = r * 3/4;
          if (reversed()) locX = r - locX;
          if (getDisplayOption() != 0.D && getDisplayOption() != 1.D) {
            drawHCap(midX, topY);
            drawLine(midX - 3 * vspc,  topY, midX - vspc, topY);
            drawLine(midX + 3 * vspc, topY, midX + vspc, topY);
            drawVInd(locX, midY);
            drawLine(locX, topY, locX, midY - 3 * vspc);
            drawLine(locX, botY, locX, midY + 3 * vspc);
            break;
          }
          drawHInd(midX, topY);
          drawVCap(locX, midY);
          drawLine(locX, topY, locX, midY - vspc);
          drawLine(locX, botY, locX, midY + vspc);
          break;
        }
      case USE_BLOCK:
        if (bodyGraphics.size() != 0) {
          drawBodyGraphics();
          break;
        }
        drawLine(0, topY, midX / 5, topY);
        drawLine(r, topY, r - midX / 5, topY);
        drawLine(0, botY, midX / 5, botY);
        drawLine(r, botY, r - midX / 5, botY);
        {
          String s1 = reversed() ? "P2" : "P1";
          String s2 = reversed() ? "P1" : "P2";
          drawStringAt(s1, midX / 5 + 2, midY + fontHeight/2);
          drawStringAt(s2, width - midX / 5 - 2 - stringWidth("P2"), midY + fontHeight/2);
        }
        g2.drawRect(midX / 5, height / 6, width - midX * 2 / 5, height - height / 6 - height / 16);

        // The inner sketch places a capacitor, an inductor, a line symbol and a Z box at fixed
        // fractions of midX, each with its own short leads.
        drawHCap(midX * 2 / 3, (topY + midY)/2 + vspc);
        drawLine(midX * 2 / 3 - 3 * hspc, (topY + midY)/2 + vspc, midX * 2 / 3 - hspc / 2.D, (topY + midY)/2 + vspc);
        drawLine(midX * 2 / 3 + 3 * hspc, (topY + midY)/2 + vspc, midX * 2 / 3 + hspc / 2.D, (topY + midY)/2 + vspc);
        drawVInd( midX * 4 / 5, (botY + midY)/2);
        drawLine(midX * 4 / 5, (botY + midY)/2 - 4 * vspc, midX * 4 / 5, (botY + midY)/2 - 3 * vspc);
        drawLine(midX * 4 / 5, (botY + midY)/2 + 4 * vspc, midX * 4 / 5, (botY + midY)/2 + 3 * vspc);
        drawHTline(midX * 5 / 4, (topY + midY)/2);
        drawHZ(midX*5/4 , (botY + midY)/2 + vspc);
        drawLine(midX * 5 / 4, (botY + midY)/2 - 4 * vspc, midX * 5 / 4, (botY + midY)/2 - 2 * vspc);
        drawLine(midX * 5 / 4, (botY + midY)/2 + 6 * vspc, midX * 5 / 4, (botY + midY)/2 + 4 * vspc);

        break;
      case SERIES_LCL:
      case SERIES_LCC:
        {double locX = r/3 ;
          double locX2 = 3 * r/4 ;
          double locY = midY + (botY-midY)/3;
          drawLine(0, topY, locX - 3 * hspc, topY);
          drawHInd(locX,topY);
          drawStringAt("La",  locX - 2 * hspc, topY + 7 * vspc);
          if (type ==  SERIES_LCL) {
            drawLine(locX + 3 * hspc, topY, locX2 - 3 * hspc, topY);
            drawHInd(locX2,topY);
            drawStringAt("Lb",  locX2 - 3 * hspc, topY + 7 * vspc);
            drawLine(locX2 + 3 * hspc, topY, r, topY);
          }
          else {
            drawLine(locX + 3 * hspc, topY, locX2 - 1 * hspc, topY);
            drawHCap(locX2,topY);
            drawStringAt("Cb",  locX2 - 2 * hspc, topY + 9 * vspc);
            drawLine(locX2 + 1 * hspc, topY, r, topY);
          }
          drawLine(locX - 5 * hspc, topY, locX - 5 * hspc, locY);
          drawLine(locX - 5 * hspc, locY, locX - hspc, locY);
          drawHCap(locX,locY);
          drawStringAt("Ca",  locX + hspc, locY + 6 * vspc);
          drawLine(locX + hspc, locY, locX + 5 * hspc, locY);
          drawLine(locX + 5 * hspc, locY, locX + 5 * hspc, topY);
          drawLine(0, topY, 5 * hspc, topY);
          drawLine(0, botY, r, botY);
          break;}
      case SHUNT_LCL:
      case SHUNT_LCC:
        {double locX = 1 * r/3 ;
          double locX2 = 2 * r/3 ;
          double locY = topY + 1 * (botY-topY)/4;
          double locY2 = topY + 3 * (botY-topY)/4;
          drawLine(0, topY, r, topY);
          drawVInd(locX,locY2);
          drawStringAt("La", locX  + 2 * hspc, locY2 + 3 * vspc);
          drawVCap(locX2,locY2);
          drawStringAt("Ca",  locX2 + 4 * hspc, locY2 + 3 * vspc);
          if (type ==  SHUNT_LCL) {
            drawLine(midX, topY, midX, locY - 3 * vspc);
            drawVInd(midX,locY);
            drawStringAt("Lb",  midX + 2 * hspc, locY + 3 * vspc);
            drawLine(midX, locY + 3 * vspc, midX, midY);
          }
          else {
            drawLine(midX, topY, midX, locY - 1 * vspc);
            drawVCap(midX,locY);
            drawStringAt("Cb",  midX + 4 * hspc, locY + 3 * vspc);
            drawLine(midX, locY + 1 * vspc, midX, midY);
          }
          drawLine(locX, midY, locX2, midY);
          drawLine(locX, midY, locX, locY2 - 3 * vspc);
          drawLine(locX2, midY, locX2, locY2 - 1 * vspc);

          drawLine(locX, locY2 + 3 * vspc, locX, botY);
          drawLine(locX2, locY2 + 1 * vspc, locX2, botY);
          drawLine(0, botY, r, botY);
          break;}
      case DAEMON:
        drawDaemon();
        break;
      case ISOLATE_Zalt:
        drawIsolate();
        break;
      case LOAD:
      case LOADunused:
        { int algn = (reversed() ? 0 : r);
          drawLine(midX, topY, algn, topY);
          drawLine(midX, botY, algn, botY);
          drawLine(midX, topY, (midX), (midY - 4 * vspc));
          drawLine((midX), (midY + 4 * vspc), (midX), botY);
          drawVZ(midX, midY);
          break;
        }
      case GENERATOR:
        drawGen();
        break;
      default:
        break;
    }
    // The border colour is the current colour passed through TheRoundChart.light with the
    // preference brightness, which is forced to 255 for highlighted or menu tiles. The border is 2
    // pixels thick when highlighted, and the old colour is put back on g2 afterwards.
    Color oldColor = g2.getColor();
    int brightness = GBL.thePreferencesMenu.getCLineBrightness();
    if(highlighted || inMenu) brightness = 255;
    g2.setColor(TheRoundChart.light(oldColor,brightness));
    Strokes.drawBorder(g2, this,(highlighted) ? 2 : 1);
    g2.setColor(oldColor);
  }
  void drawIsolate() {
    // Draws a circle at half of r with radius vr and a Z box at 24/30 of r, both mirrored when
    // reversed. The top wire between them varies with the option as in drawGen: 0 a resistor
    // zigzag, 2 and 3 a boxed stroke, 4 an arrow in the circle.
    int h = getHeight()-1;
    double cntrG = r * 1/2;
    double boxw = r * 1/4;
    double cntrB = (reversed() ? r - cntrG/2. : cntrG/2.);
    double boxLeft = cntrB - boxw/2.;
    
    if (getDisplayOption() == 0.D) {
      // The steps add up to exactly cntrG: 6 + 1 + 2 + 1 hspc of zigzag plus cntrG - 10 hspc of
      // wire. So the line ends at the circle's column when it starts from 0, and runs from cntrG
      // to twice cntrG when mirrored.
      zigzag((reversed() ? cntrG : 0), topY, 
          6. * hspc, 0., 
          1. * hspc, -2. * vspc, 
          2. * hspc, 4. * vspc, 
          1. * hspc, -2. * vspc, 
          cntrG - 10. * hspc, 0.);
    }
    else if (getDisplayOption() == 2.) {
      drawRect(boxLeft, topY - vspc * 4., boxw, vspc*8.);
      zigzag(boxLeft + 2.*hspc, topY + 3.*vspc, 0, -6.*vspc, 2.*hspc, 3.*vspc, 2.*hspc, -3.*vspc, 0, 6.*vspc);
      drawLine(boxLeft, topY, boxLeft - 4. * hspc, topY);
      drawLine(boxLeft + boxw, topY, boxLeft + boxw + 4. * hspc, topY);

    }
    else if (getDisplayOption() == 3.) {
      drawRect(boxLeft, topY - vspc * 4., boxw, vspc*8.);
      zigzag(boxLeft + 2.*hspc, topY - 2.5*vspc, 4.*hspc, 0., -4.*hspc, 5.*vspc, 4.*hspc, 0.);
      drawLine(boxLeft, topY, boxLeft - 4. * hspc, topY);
      drawLine(boxLeft + boxw, topY, boxLeft + boxw + 4. * hspc, topY);
    }

    else {
      drawLine((reversed() ? r - 1 : 0), topY, cntrG, topY);
    }
    // h is an int, so h/8 is floored before widening; example: height 60 gives h = 59 and vr = 7.
    double vr = h/8;
    drawLine(cntrG, topY, cntrG, midY - vr);
    drawOval(cntrG - vr,midY - vr,vr*2.,vr*2.);
    drawLine(cntrG, botY, cntrG, midY + vr);
    if (getDisplayOption() == 4.) {
      drawLine(cntrG, midY - midX/8, cntrG, midY + midX/8);
      drawLine(cntrG, midY - midX/8, cntrG - midX/12, midY);
      drawLine(cntrG, midY - midX/8, cntrG + midX/12, midY);
    }

    // r * 24/30 is integer arithmetic; with r = 19 it gives 15, or 4 when mirrored.
    double zx = r * 24/30;
    if(reversed()) zx = r-zx;
    drawLine(zx, topY,zx,midY - 4 * vspc);
    drawVZ((int) zx, midY);
    drawLine(zx, botY,zx,midY + 4 * vspc);

    drawLine(reversed() ? 0 : r-1, topY, zx, topY);
    drawLine(reversed() ? 0 : r-1, botY, zx, botY);
    drawLine(reversed() ? r-1 : 0, botY, midX, botY);
  }
  boolean inMenu() {
    // True only for an ElementMenu parent; paintComponent uses its own broader test instead.
    boolean rval = (getParent() instanceof ElementMenu);
    return rval;
  }
  
  LinkedList<GraphicElement> initialGraphicElements() {
    // Builds three GraphicElement segments from (x, y, z) to (x, -y, z), at x = -0.2, 0 and 0.6
    // with half-heights 1, 0.9 and 0.7, coloured black, blue and red. It calls remap before
    // returning the list.
    LinkedList<GraphicElement> rval  = new LinkedList<GraphicElement>();
    double z = 1;
    double x = -.2;
    double y = 1;
    GraphicElement ge = new GraphicElement(5, new double[] {x, y, z, x, -y, z});
    ge.setColor(Color.BLACK);
    rval.add(ge);
    x = 0;
    y = .9;
    ge = new GraphicElement(5, new double[] {x, y, z, x, -y, z});
    ge.setColor(Color.BLUE);
    rval.add(ge);
    x = .6;
    y = .7;
    ge = new GraphicElement(5, new double[] {x, y, z, x, -y, z});
    ge.setColor(Color.RED);
    rval.add(ge);
    remap();
    return rval;
  }
  void remap() {
  }
  public void setType(int t) {
    // Changes only the code; size, colour and body graphics stay, and the next paint draws the new
    // type.
    type = t;
  }
  public boolean isInside(Point p) {
    // A hit test in screen coordinates with inclusive edges. Example: an on-screen origin of (100,
    // 200) and a size of 20x60 accept x from 100 to 119 and y from 200 to 259. A null point, or an
    // icon that is not showing, returns false before getLocationOnScreen is called.
    if (p == null) return false;
    if (!isShowing()) return false;
    int x = p.x;
    int y = p.y;
    int minY = getLocationOnScreen().y;
    int minX = getLocationOnScreen().x;
    int maxX = minX - 1 + getSize().width;
    int maxY = minY - 1 + getSize().height;
    Boolean rval = (minX <= x) && (x <= maxX) && (minY <= y) && (y <= maxY);
    return rval;
  }
  public int getType() {
    return type;
  }
  public SmithComponent duplicate() {
    // Copies only type, size and location. The tag colour returns to black, and body graphics,
    // display options, highlight and libraryFileName start at their defaults.
    SmithComponent dup = new SmithComponent(type);
    dup.setSize(this.getSize());
    dup.setLocation(this.getLocation());
    return dup;
  }
  public void componentHidden(ComponentEvent e) {
  }
  public void componentMoved(ComponentEvent e) {
  }
  public void componentResized(ComponentEvent e) {
    // The label font is a sixth of the height, so a 60-pixel icon gets a 10-pixel font.
    // paintComponent and stringWidth both use aFont, so text offsets follow this size.
    int height = getSize().height;
    fontHeight = height / 6;
    aFont = MyFonts.scale(fontHeight);
    GBL.paintThis(this);
    remap();
  }
  public void componentShown(ComponentEvent e) {
  }
  public int stringWidth(String lbl) {
    // Measures with aFont, the font paintComponent sets on g2, so label offsets match the drawn
    // text.
    FontMetrics fm = getFontMetrics(aFont);
    return fm.stringWidth(lbl);
  }
  public static ComponentBase specialize(SmithComponent sc) {
    // Picks the ComponentBase subclass for the icon's type. SERIES_RES and SHUNT_RES get a
    // ComponentZ around a new SERIES_Z or SHUNT_Z icon, and LOAD and GENERATOR are built without
    // the passed icon, so sc is dropped in these four cases. Any other code gets an anonymous
    // ComponentBase with a null rotation group, an empty generateABCD, a null propRight and an
    // empty viReport.
    switch (sc.getType()) {
      case FUNCTION:
        return new ComponentFunc(sc);
      case SCATTERING:
        return new ComponentScattering(sc);
      case TRANSFORMER:
        return new ComponentNewTransformer(sc);
      case SERIES_TLINE:
        return new ComponentTLine(sc);
      case SERIES_CAP:
        return new ComponentCap(sc);
      case SERIES_IND:
        return new ComponentInd(sc);
      case SHUNT_CAP:
        return new ComponentCap(sc);
      case SHUNT_IND:
        return new ComponentInd(sc);
      case SERIES_TLINE_OPEN:
        return new ComponentTLine(sc);
      case SERIES_TLINE_SHORTED:
        return new ComponentTLine(sc);
      case SHUNT_TLINE_OPEN:
        return new ComponentTLine(sc);
      case SHUNT_TLINE_SHORTED:
        return new ComponentTLine(sc);
      case SERIES_PARALLEL_TRAP:
        return new ComponentTrap(sc);
      case SERIES_SERIES_TRAP:
        return new ComponentTrap(sc);
      case SHUNT_SERIES_TRAP:
        return new ComponentTrap(sc);
      case SHUNT_PARALLEL_TRAP:
        return new ComponentTrap(sc);
      case SERIES_RES:
        return new ComponentZ(new SmithComponent(SERIES_Z));
      case SHUNT_RES:
        return new ComponentZ(new SmithComponent(SHUNT_Z));
      case SERIES_Z:
        return new ComponentZ(sc);
      case SHUNT_Z:
        return new ComponentZ(sc);
      case ISOLATE_Z:
        return new ComponentZ(sc);
      case NETWORK:
        return new ComponentNBlock(sc);
      case XMATCH:
        return new ComponentXMatch(sc);
      case USE_BLOCK:
        return new ComponentRuse(sc);
      case SERIES_LCL:
      case SERIES_LCC:
      case SHUNT_LCL:
      case SHUNT_LCC:
        return new ComponentMultiRes(sc);
      case DAEMON:
        return new ComponentFunc(sc);
      case ISOLATE_Zalt:
        return new ComponentIsolate(sc);
      case TRANSFORMER2:
        return new ComponentNewTransformer(sc);
      case LOAD:
        return new ComponentLoad();
      case GENERATOR:
        return new ComponentGenerator();
      default:
        return new ComponentBase(sc) {
          @Override
          public void setRotationGroup() {
            setRotationGroup(null);
          }
          
          @Override
          public void generateABCD() {}
          
          @Override
          public VI propRight(VI viRight) {
            return null;
          }
          
          @Override
          public String viReport() {
            return "";
          }
        };
    }
  }
  public void setTagColor(Color c) {
    theTagColor = c;
  }
  public Color getTagColor() {
    return theTagColor;
  }
  static S myS = new S();
  int setTypeByName(String name) {
    // A case-insensitive linear search over typeNames. A match sets type and returns the index, so
    // series_cap returns 4; no match returns -1 and leaves type unchanged.
    int i = 0;
    for(;i < typeNames.length && !name.equalsIgnoreCase(typeNames[i][0]); ++i);
    int rval;
    if(i < typeNames.length ) { rval = type = i;}
    else rval = -1;
    return rval;
  }
  public static ComponentBase fromXMLLike(XMLLike xmlLike) {
    // Expects the type entity first and reports through xmlLike.exception when it is missing. The
    // name match is exact and case-sensitive, unlike setTypeByName, and an unknown name returns
    // null. The loading flag is forced on while the element reads its own fields and is restored
    // in the finally block even if reading throws.
    ComponentBase item = null;
    if(!xmlLike.takeEntityIf("type")) {
      xmlLike.exception("expected type");
      return null;
    }
    String name = xmlLike.getEscapedTextString();
    String label = "";
    if(xmlLike.takeEntityIf("sweeperLabel")) label = xmlLike.getEscapedTextString();
    boolean save = AnalyzeEnv.getLoading();
    try {
      save = AnalyzeEnv.getLoading();
      AnalyzeEnv.setLoading(true);
      for(int i = 0; i < typeNames.length; ++i) {
        if(name.equals(typeNames[i][0])) {
          SmithComponent sc = new SmithComponent(i);
          item =  SmithComponent.specialize(sc);
          item.fromXMLLike(xmlLike);
          break;
        }
      }
    } finally { 
      AnalyzeEnv.setLoading(save); 
    }
    if(item != null) {
      // Loaded items start at 20x60 and get the sweeper label, which is empty when that entity was
      // absent.
      item.setSize(20,60);
      item.setSweeperLabel(label);
    }
    return item;
  }
  public static ComponentBase create(String [] fields) {
    // fields[0] is the type name, and the whole array, name included, goes to fromFields. An empty
    // array throws on fields[0], and an unknown name gives null.
    ComponentBase item = null;
    for(int i = 0; i < typeNames.length; ++i) {
      if(fields[0].equals(typeNames[i][0])) {
        SmithComponent sc = new SmithComponent(i);
        item =  SmithComponent.specialize(sc);
        item.fromFields(fields);
        break;
      }
    }
    if(item != null) {
      item.setSize(20,60);
      item.setSweeperLabel("");
    }
    return item;
  }
  public static ComponentBase fromString(String s) {
    // Whitespace runs are collapsed before splitting, so SERIES_CAP and 1e-12 separated by several
    // spaces give exactly two fields. A blank string yields one empty field, which matches no type
    // and returns null.
    if(s == null) return null;
    s = s.trim().replaceAll("\\s+", " ");
    String [] fields = s.split("\\s");
    return create(fields);
  }
  public void setSize(Dimension d) {
    setSize(d.width, d.height);
  }
  public String getSSCEPrefix() {
      // Returns the second column of typeNames; type must be below 35, the table length.
      return typeNames[type][1];
  }
  public void setSmithComponentProperties(XMLLike xmlLike) {
    // Appends to the existing list rather than replacing it, so call initBodyGraphics first when
    // reloading. The outer tag is optional, and every entity other than bodyGraphics, and every
    // child other than BodyGraphic, is discarded.
    xmlLike.takeTagIf(SMITHCOMPONENT);
    while(xmlLike.continueUntilEnd(SMITHCOMPONENT)) {
      if(xmlLike.takeTagIf(BODYGRAPHICS)) {
        while(xmlLike.continueUntilEnd(BODYGRAPHICS)) {
          if(xmlLike.takeTagIf("BodyGraphic")) {
            bodyGraphics.add(BodyGraphic.fromXMLLike(xmlLike));
          } else xmlLike.discardEntity();
        }
      } else xmlLike.discardEntity();
    }
  }
  public String getSmithComponentProperties() {
    // Returns null when there are no body graphics. Otherwise the BodyGraphic entries are wrapped
    // in bodyGraphics inside SmithComponent, the nesting that setSmithComponentProperties reads
    // back.
    String rval = "";
    if(bodyGraphics.size() != 0) {
      String tmp = "";
      for(BodyGraphic g : bodyGraphics) tmp += g.toXMLLike();
      rval += XMLLike.encapsulate(BODYGRAPHICS, tmp);
    }
    if(rval.equals("")) return null;
    else  return XMLLike.encapsulate(SMITHCOMPONENT, rval);
  }
  public void hoverEntered() {
    if(libraryFileName != null) ScreenImage.setEquation(this, libraryFileName);
  }
  public void hoverExited() {
    if(libraryFileName != null) ScreenImage.clearEquation("Element Menu Exit");
  }

  public static final String SMITHCOMPONENT = "SmithComponent";
  public static final String BODYGRAPHICS = "bodyGraphics";
  /**
   * Codes 0 to 34 equal their row index in typeNames, which the name lookups and knownShunt rely
   * on; codes 96 to 99 have no typeNames row and are used in elementMenu.
   */
  public static final int FUNCTION = 0;
  public static final int SCATTERING = 1;
  public static final int TRANSFORMER = 2;
  public static final int SERIES_TLINE = 3;
  public static final int SERIES_CAP = 4;
  public static final int SERIES_IND = 5;
  public static final int SHUNT_CAP = 6;
  public static final int SHUNT_IND = 7;
  public static final int SERIES_TLINE_OPEN = 8;
  public static final int SERIES_TLINE_SHORTED = 9;
  public static final int SHUNT_TLINE_OPEN = 10;
  public static final int SHUNT_TLINE_SHORTED = 11;
  public static final int SERIES_PARALLEL_TRAP = 12;
  public static final int SERIES_SERIES_TRAP = 13;
  public static final int SHUNT_SERIES_TRAP = 14;
  public static final int SHUNT_PARALLEL_TRAP = 15;
  public static final int SERIES_RES = 16;
  public static final int SHUNT_RES = 17;
  public static final int SERIES_Z = 18;
  public static final int SHUNT_Z = 19;
  public static final int ISOLATE_Z = 20;
  public static final int NETWORK = 21;
  public static final int XMATCH = 22;
  public static final int USE_BLOCK = 23;
  public static final int SERIES_LCL = 24;
  public static final int SERIES_LCC = 25;
  public static final int SHUNT_LCL = 26;
  public static final int SHUNT_LCC = 27;
  public static final int DAEMON = 28;
  public static final int ISOLATE_Zalt = 29;
  public static final int TRANSFORMER2 = 30;
  public static final int FIRST_UNUSED = 31;
  public static final int LOAD = 32;
  public static final int LOADunused = 33;
  public static final int GENERATOR = 34;
  public static final int KINDLE = 96;
  public static final int SPACER = 97;
  public static final int LIBRARY = 98;
  public static final int GARBAGE_CAN = 99;
  /**
   * Column 0 is the name used for saving and lookup, and column 1 is the prefix from
   * getSSCEPrefix. Prefixes repeat: x and spt each appear on two rows.
   */
  public static final String [][] typeNames = {
    { "FUNCTION", "f"},
    { "SCATTERING", "s"},
    { "TRANSFORMER", "x"},
    { "SERIES_TLINE", "t"},
    { "SERIES_CAP", "sc"},
    { "SERIES_IND", "si"},
    { "SHUNT_CAP", "pc"},
    { "SHUNT_IND", "pi"},
    { "SERIES_TLINE_OPEN", "so"},
    { "SERIES_TLINE_SHORTED", "ss"},
    { "SHUNT_TLINE_OPEN", "po"},
    { "SHUNT_TLINE_SHORTED", "ps"},
    { "SERIES_PARALLEL_TRAP", "spt"},
    { "SERIES_SERIES_TRAP", "sst"},
    { "SHUNT_SERIES_TRAP", "pst"},
    { "SHUNT_PARALLEL_TRAP", "spt"},
    { "SERIES_RES", "sr"},
    { "SHUNT_RES", "pr"},
    { "SERIES_Z", "sz"},
    { "SHUNT_Z", "pz"},
    { "ISOLATE_Z", "iz"},
    { "NETWORK", "n"},
    { "XMATCH", "x"},
    { "USE_BLOCK", "u"},
    { "SERIES_LCL", "slcl"},
    { "SERIES_LCC", "slcc"},
    { "SHUNT_LCL", "plcl"},
    { "SHUNT_LCC", "plcc"},
    { "DAEMON", "daemon"},
    { "ISOLATE_Zalt", "iza"},
    { "TRANSFORMER2", "x2"},
    { "FIRST_UNUSED","firstUnused"},
    { "LOAD","load"},
    { "LOADunused","loadUnused"},
    { "GENERATOR","generator"}
  };
  /**
   * Five rows of six codes. SPACER, LIBRARY, KINDLE and GARBAGE_CAN appear here without a
   * typeNames row, so knownShunt, knownSeries and getSSCEPrefix must not be called with them.
   */
  public static int [][] elementMenu = {
    { SERIES_CAP, SHUNT_CAP, SERIES_IND, SHUNT_IND, SPACER, SPACER, },
    { SERIES_TLINE_OPEN, SHUNT_TLINE_OPEN, SERIES_TLINE_SHORTED, SHUNT_TLINE_SHORTED, SERIES_TLINE, SPACER, },
    { SERIES_PARALLEL_TRAP, SHUNT_PARALLEL_TRAP, SERIES_SERIES_TRAP, SHUNT_SERIES_TRAP, SERIES_LCL, LIBRARY, },
    { ISOLATE_Zalt, SERIES_Z, SHUNT_Z, TRANSFORMER2, XMATCH, KINDLE, },
    { DAEMON, FUNCTION, NETWORK, SCATTERING, USE_BLOCK, GARBAGE_CAN, }
  };
  /**
   * The stroke colour for the symbol; the border colour is derived from it on each paint.
   */
  Color theTagColor;
  public boolean highlighted = false;
  /**
   * Read through getDisplayOption by every variant test in paint.
   */
  private double newDisplayOption = 0.;
  private double secondaryDisplayOption = 0.;
  /**
   * Rail and centre geometry recomputed on each paint: topY is a quarter of the height down, botY
   * an eighth of it up from the bottom, midY lies between them, and midX is half the width.
   */
  int topY;
  int botY;
  int midX;
  int midY;
  /**
   * Set only by componentResized, so it stays 0 until that runs; label y positions add half of it.
   */
  int fontHeight;

// Items used by bodyGraphics follow
  private LinkedList<BodyGraphic> bodyGraphics = new LinkedList<BodyGraphic>();
  /**
   * Scratch values written by getxywh and read by the drawBody helpers. Several helpers move x and
   * y in place, so each one must call getxywh first.
   */
  double x, y, w, h;
  double o;
  /**
   * Component size as doubles from the last getxywh; drawBodyString and paintComponent use locals
   * with the same names instead.
   */
  double width, height;

  /**
   * One thirty-second of the width or height, the unit in which every fixed-size symbol is
   * measured.
   */
  double hspc;
  double vspc;
  /**
   * The rightmost pixel column, getWidth() - 1.
   */
  int r;
  /**
   * The Graphics2D from the latest paintComponent. Every draw helper writes through it, so calling
   * one before the first paint fails on null.
   */
  Graphics2D g2;
  /**
   * The index into typeNames for codes below 35; the constructor overwrites this default.
   */
  int type = FUNCTION;
  /**
   * Replaced by a height-scaled font on each resize.
   */
  Font aFont = MyFonts.scale(24);
  int lineWidth = 1;
  Map3Dto2D mapper;
  int result;
}
