/*
 * Paints a text label that picks a font to fit its current size, with an optional fill, border and
 * slash. Text changes only set needsRefit through layOut. The next paintResizable runs
 * pickNewFont, which takes the first font from MyFonts.getAllFonts that fits and records the
 * offsets and line widths used to draw. The class keeps two strings: a working value, which is
 * reported through getValue and pushed to the ScreenImage equation, and displayValue, which is
 * what gets drawn. The fill, border and slash flags repaint only when their value changes. Plot
 * buttons in the dashed preference mode draw a dashed border in place of the slash.
 */
package parameters;

import jalnobex.PreferencesMenu;
import jalnobex.ScreenImage;

import fonts.MyFonts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.LineMetrics;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import utilities.HoverInformer;
import utilities.Resizable;
import utilities.S;
import utilities.Strokes;
import utilities.XY;

/**
 * Label is single line of text by default but can be multiline if
 * user inserts carriage returns.
 */
public class SmithLabel extends Resizable implements HoverInformer, SwingConstants {
	/**
	 * Holds the Graphics of the most recent paint call.
	 */
	Graphics2D g2;
	public enum Shape {
		RECTANGLE,
		OVAL
	}

	/**
	 * The drawn text; it can differ from newWorkingValue, which holds the value reported to
	 * callers.
	 */
	String displayValue = "";
	int justification = CENTER;
	Color textColor = Color.black;
	private String newWorkingValue;
	Color fillColor = Color.white;
	Shape shape = Shape.RECTANGLE;
	/**
	 * Fonts whose tallest line is more than 50 pixels high are skipped while fitting, whatever
	 * space is available.
	 */
	int maxFontHeight = 50;
	Color color = Color.black;
	boolean isPlotButton = false;
	private boolean doFflag = false;
	public boolean doB = false;
	private boolean doX = false;
	public boolean horizontalSlash = false;
	private boolean isHighlighted = false;
	
	public boolean needsRefit = true;
	@Override
	public void layOut() {
		needsRefit = true;
	}
	@Override
	public void setFont(Font font) {

		layOut();
		super.setFont(font);
	}
	private Font fittingFont = MyFonts.scale(8);
	private Font defaultFont = MyFonts.scale(8);
	private FontMetrics metrics;
	private int vOff = 1;
	private int hOff = 1;

	/**
	 * Filled by pickNewFont with each line's width in the last font it measured, and read by
	 * paintResizable to center multi-line text, one entry per split line.
	 */
	int[]lineWidths;
	/**
	 * The target width is 95% of the component, e.g. 190 of 200 px, and a component under 2 px in
	 * either direction gets the default font. Fonts are tried in getAllFonts order. The first one
	 * whose widest line is narrower than the target and whose total height fits is returned,
	 * setting vOff and hOff. If none fits, the old font is kept.
	 */
	public Font pickNewFont(Font oldFont, Graphics g) {
		String[]parts = displayValue.split("\n");
		lineWidths = new int[parts.length];

		int width = getWidth()*19/20;
		int height = getHeight();
		if (width < 2) {
			return defaultFont;
		}
		if (height < 2) {
			return defaultFont;
		}
		hOff = 1;
		for (Font aFont : MyFonts.getAllFonts()) {
			metrics = getFontMetrics(aFont);

			int maxWidth = 0;
			int maxHeight = 0;
			for (int p=0; p<parts.length; p++) {
				String part = parts[p];
				Rectangle bounds = metrics.getStringBounds(part, g).getBounds();
				lineWidths[p] = bounds.width;
				maxWidth = Math.max(maxWidth, lineWidths[p]);
				maxHeight = Math.max(maxHeight, bounds.height);
			}
			if (maxHeight > maxFontHeight) {
				continue;
			}
			int lineCount = countLines(displayValue);
			// Total height is the tallest line times the line count, e.g. 12 px lines across 3
			// lines need 36 px.
			maxHeight = maxHeight*lineCount;

			if (maxWidth < width && maxHeight <= height) {
				LineMetrics lineMetrics = metrics.getLineMetrics(displayValue, g);
				double ascent = lineMetrics.getAscent();
				double descent = lineMetrics.getDescent();
				// Half of ascent minus descent, added to half the height, centers a single line
				// vertically. For example, ascent 11 and descent 2 round to 9, which the integer
				// division makes 4.
				vOff = (int)(Math.round(ascent-descent)/2);
				if (justification == CENTER) {
					// The offset is taken from the full width, not the 95% target, so centered
					// text sits midway in the component.
					hOff = (getWidth()- maxWidth)/2;
				}
				else if (justification == RIGHT) {
					hOff = getWidth() - maxWidth - 2;
				}
				else {
					hOff = 1;
				}
				return aFont;
			}
		}
		return oldFont;
	}
	public int countLines(String str) {
		// Counts newline characters plus one, so null and "" both count as one line.
		int rval = 1;
		if (str == null) {
			return rval;
		}
		for (int i=0; i<str.length(); i++) {
			if ('\n' == str.charAt(i)) {
				rval++;
			}
		}
		return rval;
	}
	public BasicStroke makeStrokeDashed(int width, int on, int off) {
		BasicStroke pen = Strokes.basic(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {on, off}, 0);
		// A zero gap gives a plain solid stroke of the same width instead of a dash pattern.
		if (off == 0) {
			pen = Strokes.basic(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
		}
		return pen;
	}

	@Override
	public void paintResizable(Graphics g) {
		g2 = (Graphics2D)g;

		Stroke oldStroke = g2.getStroke();
		Color oldColor = g2.getColor();
		
		boolean useDashMode = PreferencesMenu.dashedButton.has();
		// The width is 1, or 2 for plot buttons in dashed mode, and highlighting doubles it, up to
		// 4.
		int baseLW = (useDashMode&&isPlotButton)?2:1;

		// Double lineWidth for highlighted boxes
		if (isHighlighted) {
			baseLW *= 2;
		}
		
		Stroke borderStroke = Strokes.basic(baseLW);
		Stroke slashStroke;
		Stroke inactiveStroke;
		// Plot buttons in dashed mode get no slash, so an X state shows only as the dashed border
		// below.
		if (isPlotButton&&useDashMode) {	// dashed line to show not selected for plotting
			slashStroke = null;
			inactiveStroke = makeStrokeDashed(baseLW, 2,4);
		}
		else {
			slashStroke = Strokes.basic(2);
			inactiveStroke = Strokes.basic(baseLW);	// same as used for border
		}

		// The font search runs only after layOut has flagged a change, not on every paint.
		if (needsRefit) {
			fittingFont = pickNewFont(fittingFont, g2);
			needsRefit = false;
		}

		g2.setFont(fittingFont);

		if (doFflag && fillColor != null) {
			g2.setColor(fillColor);
			if (shape == Shape.RECTANGLE) {
				g2.fillRect(0, 0, getWidth()-1, getHeight());
			}
			else {
				g2.fillOval(0, 0, getWidth()-1, getHeight());
			}
		}

		if (doX && slashStroke != null) {
			g2.setStroke(slashStroke);
			g2.setColor(color);
			if (horizontalSlash) {
				g2.drawLine(0, getHeight()/2, getWidth()-1, getHeight()/2);
			}
			else {
				g2.drawLine(getWidth()-1, 1, 1, getHeight()-1);
			}
		}


		if (doB && borderColor != null) {
			g2.setColor(borderColor);
			
			// With the X flag set, the border uses inactiveStroke (dashed for plot buttons in
			// dashed mode); otherwise it uses the full border stroke.
			if (doX) {
				g2.setStroke(inactiveStroke); // lighter than slash and same as border used if not active
			}
			else {	// only get thru here if has a border and is active
				g2.setStroke(borderStroke);
			}
				
			
			if (shape == Shape.RECTANGLE) {
				Strokes.drawBorder(g2, this);
			}
			else {
				// The oval is inset by half the scaled line width on each side, so the stroke
				// stays inside the component.
				int lineWidth = Strokes.scaled(baseLW);
				g2.drawOval(lineWidth/2, lineWidth/2, getWidth()-lineWidth, getHeight()-lineWidth);
			}
				
		}

		g2.setStroke(Strokes.basic(1));

		g2.setColor(textColor);

		if (countLines(displayValue) > 1) {
			FontMetrics metrics = getFontMetrics(fittingFont);
			// Each baseline sits at vPitch*(line+1), raised by the descent. For example, height 14
			// and descent 3 put the lines at 11, 25, 39.
			int vPitch = metrics.getHeight();
			// This overwrites the vOff shared with pickNewFont. The single-line branch gets a
			// centering value back only after the next refit, which every text setter requests.
			vOff = - metrics.getDescent();
			String[] lines = displayValue.split("\n");

			for (int line=0; line<lines.length;line++) {
				int atY = vPitch * (line+1);
				int atX = hOff;
				if (justification == CENTER) {
					// Centered lines use their own widths from the last fit, and other
					// justifications share hOff.
					atX = (getWidth()-lineWidths[line])/2;
				}
				g2.drawString(lines[line], atX, atY+vOff);
			}
		}
		else {
			int atx = hOff;
			int aty = getHeight()/2+vOff;
			g2.drawString(displayValue, atx,aty);
		}
		// The caller's stroke and color are restored, while the font set above is left on the
		// Graphics.
		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
	}

	public SmithLabel(String name, int just) {
		super(name);
		justification = just;
		// Both strings start as the name, and layOut makes the first paint fit a font.
		newWorkingValue = name;
		displayValue = name;
		layOut();
	}	

	public String getValue() {
		return newWorkingValue;
	}

	public String getText() {
		// Logs and returns a fixed marker string, not the label's text, which comes from getValue
		// or getDisplayValue.
		System.out.println("SMITHLABEL OR SMITHBUTTON GET TEXT");
		return "SMITH LABEL GET TEXT";
	}
	public boolean isInside(JComponent what, Point locationOnScreen) {
		return XY.isInside(what, locationOnScreen);
	}

	public void setText(String what) {
		System.out.println("SMITHLABEL or SMITHBUTTON SET TEXT");
		// Changes only the drawn text; the working value stays as it was.
		displayValue = what;
		layOut();
	}
	public void setDisplayValue(String s) {
		// Equal text returns early, so there is no refit and no repaint.
		if (displayValue.equals(s)) {
			return;
		}
		displayValue = s;
		layOut();
		jalnobex.GBL.paintThis(this);
	}
	public String getDisplayValue() {
		return displayValue;
	}
	public void setValue(String str) {
		// An equal value returns before anything is sent to ScreenImage or repainted.
		if (str.equals(newWorkingValue)) {
			return;
		}
		setWorkingValue(str);
		displayValue = str;
		layOut();
		jalnobex.GBL.paintThis(this);
	}
	public void setXFlag(boolean val) {
		if (val != doX) {
			doX = val;
			jalnobex.GBL.paintThis(this);
		}
	}
	
	public void makePlotButton() {
		isPlotButton = true;  // marks the button as part of the plot
	}
	
	public void setHighlighted(boolean yes) {
		if (isHighlighted == yes) {
			return;
		}
		isHighlighted = yes;
		jalnobex.GBL.paintThis(this);
	}
	public boolean getXFlag() {
		return doX;
	}
	public void setF(boolean val) {
		if (val != doFflag) {
			doFflag = val;
			jalnobex.GBL.paintThis(this);
		}
	}
	public boolean getF() {
		return doFflag;
	}
	public void setB(boolean val) {
		if (val != doB) {
			doB = val;
			jalnobex.GBL.paintThis(this);
		}
	}
	public boolean getB() {
		return doB;
	}
	public void setColor(Color c) {
		textColor = c;
		color = c;
	}
	public Color getColor() {
		return textColor;
	}

	public void setFillColor(Color clr) {
		// A null current fill or a null argument leaves the fill unchanged.
		if (fillColor == null) {
			return;
		}
		if (clr == null) {
			return;
		}
		if (fillColor.equals(clr)) {
			return;
		}
		fillColor = clr;
		jalnobex.GBL.paintThis(this);
	}
	public Color getFillColor() {
		return fillColor;
	}
	public void setShape(Shape s) {
		// Repaints nothing; the new shape shows at the next paint.
		shape = s;
	}
	@Override
	public String toString() {
		return "SmithLabel:"+getValue(); 
	}

	public Font getFittingFont() {
		return fittingFont;
	}

	public void setJustification(int just) {	// must be CENTER, LEFT, etc. 
		if (justification != just) {
			justification = just;
			layOut();
		}
	}
	@Override
	public void setVisible(boolean b) {
		if (b == isVisible()) {
			return;
		}
		super.setVisible(b);
	}
	public void setWorkingValue(String str) {
		this.newWorkingValue = str;
		// Every working-value change is also sent to ScreenImage as this label's equation.
		ScreenImage.setEquation(this, str);
	}
	public String getWorkingValue() {
		return newWorkingValue;
	}

	static S myS = new S();
	@Override
	public void hoverEntered() {
		ScreenImage.setEquation(this, newWorkingValue);
	}

	@Override
	public void hoverExited() {
		ScreenImage.clearEquation("hover exit");
	}

	/**
	 * Bounds are in the parent's coordinates, bottom-aligned, and placed by justification. The
	 * width comes from the whole displayValue as one line.
	 */
	public Rectangle getVisibleBounds() {
		FontMetrics fm = getFontMetrics(fittingFont);
		int width = fm.stringWidth(displayValue);
		int height = fm.getHeight();
		int hOff;
		if (justification == LEFT) {
			hOff = 1;
		}
		else if (justification == RIGHT) {
			hOff = getWidth()-1-width;
		}
		else {	// defaults to center
			hOff = getWidth()/2 - width/2;
		}

		Rectangle rval  = new Rectangle(getX()+hOff,getY()+getHeight()-height, width, height);

		return rval;
	}
	@Override
	public Dimension getPreferredSize() {
		// Uses the dialog font from the preferences, not the fitted font, giving 1.5 times its
		// size by ten "A" widths.
		Font f = PreferencesMenu.getDialogFont();
		FontMetrics metrics = this.getFontMetrics(f);
		int height = (int)((1.5)*f.getSize());
		int width = 10*metrics.stringWidth("A");
		return new Dimension(width, height);
	}
}
