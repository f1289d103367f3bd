/*
 * Swing component that paints one line of text centered on a white background, with an optional
 * 2-pixel border, text and border both in a settable color. Its preferred size comes from the
 * current font's metrics. One constructor instead routes mouse events through MouseEventContainer
 * to a caller-supplied relay and skips the font-change registration.
 */
package nec2;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import fonts.FontChangeListener;
import fonts.FontUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import utilities.MouseEventContainer;
import utilities.S;
import utilities.WeakMouseEventHandler;

public class SimpleLabel extends JComponent implements FontChangeListener {
	private static final long serialVersionUID = 1L;
	UserLine.UserLineList ull;
	String text = "";
	boolean border = true;
	public SimpleLabel(String txt) {
		this(txt,true);
	}
	public SimpleLabel(String txt,boolean _border) {
		text = txt;
		
		// Registers for font change notices, though fontChanged ignores them.
		FontUtils.addFontChangeListener(this, null);
		setFont(PreferencesMenu.getDialogFont());
		
		border = _border;
	}
	public String getText() {
		return(text);
	}
	public void setText(String s) {
		// Skipping an unchanged value avoids a needless relayout and repaint.
		if(text.equals(s)) return;
		text = s;
		invalidate();
		GBL.paintThis(this);
	}
	
	interface MouseRelay {
		boolean relay(MouseEventContainer e);
	}
	/**
	 * Default relay accepts every event.
	 */
	MouseRelay relay = (e)->{return(true);};
	/**
	 * Border stays at its default of true with this constructor.
	 */
	public SimpleLabel(String txt,MouseRelay _relay) {
		text = txt;
		setName(txt);
		relay = _relay;
		setFont(PreferencesMenu.getDialogFont());
		new MouseEventContainer(this,relayEventHandler);
		this.setBackground(Color.white);
		this.setOpaque(true);
	}
	/**
	 * Reads the relay field on each event, so a later reassignment of relay takes effect.
	 */
	WeakMouseEventHandler relayEventHandler = (mec)->{return(relay.relay(mec));};
	static final S myS = new S();
	
	public Dimension getPreferredSize() {
		FontMetrics metrics;
		int height,width;
		Dimension rval;
		Font f;
		f = this.getFont();
		metrics = this.getFontMetrics(f);
		height = f.getSize();
		width  = metrics.stringWidth(text);
		// Width pads the text by one font size, height adds 6: a 12-point font with 50-pixel text
		// gives 62 by 18.
		rval = new Dimension(width+height,height+6);
		return(rval);
	}
	Color color = Color.black;
	public void setColor(Color c) {
		color = c;
		repaint();
	}
	public void setBorder(boolean b) {
		if(border != b) {
			repaint();
			border = b;
		}
	}
	@Override
	public void paintComponent(Graphics g) {	
		Graphics2D g2 = (Graphics2D)g;
		Color was = g2.getColor();
		g2.setColor(Color.white);
		g2.fillRect(0, 0,getWidth(),getHeight());
		g2.setColor(was);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(2));
		if(border)
			g2.drawRect(0, 0,getWidth(),getHeight());
		// The background and border are still painted when there is no text.
		if(text.isEmpty()) return;
		FontRenderContext context = g2.getFontRenderContext();
		TextLayout txt = new TextLayout(text, g2.getFont(), context);
		Rectangle2D bounds = txt.getBounds();
		// Horizontal position centers the laid-out text bounds within the component width.
		int x = (getWidth() - (int) bounds.getWidth()) / 2;
		int y = (int) ((getHeight() - (bounds.getHeight() - txt.getDescent())) / 2);
		// Shifts the centered position down to the baseline using the layout's ascent and descent.
		y += txt.getAscent() - txt.getDescent();
		g2.setColor(color);
		g2.drawString(text, x, y);
	}
@Override
public void fontChanged(Font f,Object arg) {}
}
