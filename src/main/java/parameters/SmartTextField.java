package parameters;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.ScreenImage;

import fonts.FontUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import utilities.HoverInformer;
import utilities.S;
import utilities.Strokes;

/*
 * SmartTextField deals with a special circumstance where jamming a new text value
 * triggers the paintComponent stuff which then fires up yet another new text value
 * and this issue arises.
 * 
 * SmartTextField ignores change/insert/remove during jamming operations
 */

public class SmartTextField extends JTextField 
													implements 
																		ActionListener, 
																		DocumentListener,
																		HoverInformer {
	/**
	 * True only while jam() runs. Document events, action events and verification seen then come
	 * from a programmatic setText, so they are not reported as user edits.
	 */
	boolean jamming = false;
	
	/**
	 * Text last jammed, verified or submitted by Enter. The verifier compares against it to tell
	 * whether the user changed anything.
	 */
	String lastTold = null;
	private boolean focused=false;
	
	Formatter formatter = (x) -> x + "";
	public void setJustReport(boolean justReport) {
		Color c = getBackground();

		if (justReport) {
			 // Alpha 0 makes the background transparent but keeps the RGB, so turning justReport
			 // off restores the same opaque colour.
			 setBackground(new Color(c.getRed(),c.getGreen(),c.getBlue(),0));
			} else {
			 setBackground(new Color(c.getRed(),c.getGreen(),c.getBlue(),255));
			}
		setFocusable(!justReport);
	}
	
	public void setFormatter(Formatter fmt) {
		formatter = fmt;
	}
	
	public SmartTextField( OnKeyStroke keyStroke) {
		// Placeholder until the first edit value is applied.
		super("<uninit>");
		// Field initializers run before this body, so this replaces the no-op default listener.
		onKeyStroke = keyStroke;
		errorAttr = new SimpleAttributeSet();
		StyleConstants.setForeground(errorAttr, Color.RED);
		StyleConstants.setItalic(errorAttr, true);
		StyleConstants.setBold(errorAttr, true);
		StyleConstants.setUnderline(errorAttr, true);
		getDocument().addDocumentListener(this);
		// Goes to super because the local addActionListener only stores a delegate. Calling it
		// here would never register this field with JTextField.
		super.addActionListener(this);
		// Same reason: the local setInputVerifier only stores the delegate that verifier()
		// consults.
		super.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent component) {
				return verifier(component);
			}
		});
		addComponentListener(componentListener);
	}
  ComponentListener componentListener=new ComponentListener() {
		
		@Override
		public void componentResized(ComponentEvent e) {
			/* arrange for the fonts to be picked again. */
			mainFont=null;
			overlayFont=null;
		}
		
		@Override
		public void componentMoved(ComponentEvent e) {
			// nothing
		}
		
		@Override
		public void componentShown(ComponentEvent e) {
		}
		
		@Override
		public void componentHidden(ComponentEvent e) {
		}
	};
	static S myS = new S();
	boolean doB =false;
	Font overlayFont;
	public void setB(boolean flag) {
		doB  =flag;
	}
  public boolean getB() {
  	return doB ;
  }
	int lastThickness = -1;
	Object editValue; 
	Object overlayObject;
	public String getOverlay() {
		return overlayObject+"";
	}
	public void setOverlay(Object obj) {
		// Identity test: an equal but distinct object still counts as a change and forces a
		// repaint.
		boolean unchanged = (overlayObject == obj) ;
		if (unchanged) return;
		overlayObject = obj;
		overlayFont=null;
		GBL.paintThis(this);
	}
	
	/**
	 * Applied lazily by paintComponent. Until then getText() returns the formatted pending value.
	 */
	public void setEditValue(Object obj) {
		editValue = obj;
		 GBL.paintThis(this); // it'll get here eventually
	}
	/*
	 * public void setFocused{
	 * 		if not already the same
	 * 			change focused
	 * 			repaint
	 * 
	 */
	
	public void setFocused(boolean focus) {
		if (focused != focus) {
			focused = focus;
			GBL.paintThis(this); // it'll get here eventually
		}		
	}
	/*
   * paint component
   * 
   * if the component is focused or there is no overlay
   * 	then do super.paintComponent()
   *  else:
   *  	fill a white rectangle
   *  	set a blue color
   *  	use a new method "pickFontToFitIn" in FontUtils
   *  	draw a string in the middle
   * 
   */
	@Override
	public void paintComponent(Graphics g ) {
		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		g2.setColor(PreferencesMenu.getBackgroundColor());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(oldColor);
		
		if (doB) {
		int thickness = Strokes.scaled(1);
		if (thickness != lastThickness) {
			lastThickness = thickness;
			setBorder(BorderFactory.createLineBorder(Color.BLACK,thickness));
		}
		}
		
		if (editValue != null ) {
			String txt = formatter.format(editValue) ;
			// Must be cleared before getText() below. Otherwise getText() returns this same
			// formatted value, the comparison always matches, and the text is never written.
			editValue = null;
			if (!txt.equals(getText())) {
				// jam() keeps the resulting document events from firing onKeyStroke.
				jam(txt);
			}
		}
		
		// Null after any edit (refont) or resize, so the font is fitted to the current text and
		// size.
		if (mainFont == null) {
			mainFont = FontUtils.pickFontToFitIn(g2, getSize(), getText());
			setFont(mainFont);
		}
			
		// The overlay hides the edited text except while the field is focused.
		if (!focused && overlayObject != null) {
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, getWidth(), getHeight());
				
				g2.setColor(Color.BLUE);
				String txt = formatter.format(overlayObject) ;
				if (overlayFont == null) {
					overlayFont = FontUtils.pickFontToFitIn(g2, getSize(), txt);	
				}
				g2.setFont(overlayFont);
				FontMetrics fm = g2.getFontMetrics();
				Rectangle2D r =	fm.getStringBounds(txt,g2);
				// Centres the string. Example: width 100, bounds x 0 and width 40 give atx 50 - 20
				// = 30.
				double atx = (getWidth()/2) - ((r.getX()+r.getWidth())/2);
				if (getHorizontalAlignment() == JTextField.RIGHT) {
					atx = (getWidth() -4 -(r.getX() + r.getWidth()));
			  }
				if (getHorizontalAlignment() == JTextField.LEFT){
					atx = 4;
				}
				double aty = r.getY();
				double h = r.getHeight();
				double centery = aty + h;
				// r.getY() is minus the ascent, so y + h is the descent. Example: height 20, y
				// -12, h 15 give a baseline at 17, descent above the bottom edge.
				aty=getHeight() - centery;
				g2.drawString(txt,(int)atx,(int)(aty));
			} else {
				super.paintComponent(g);
				}
	}
	/*
	 * jam method is simpler than it looks:
	 * 		set a flag so that when we refresh...
	 * 			update is ignored
	 */
	
	public void jam(String s) {
		// Document listeners run synchronously inside setText, so they see jamming true. The
		// finally block clears the flag even if setText throws.
		try {
			jamming = true;
			lastTold = s;
			super.setText(s);
			GBL.paintThis(this);
		}
		finally {
			jamming = false;
		}
	}
	OnKeyStroke onKeyStroke = new OnKeyStroke() {
		@Override
		public void onKeyStroke() {
		}};
		Font mainFont;
	void stroke() {
		if (!jamming){
		onKeyStroke.onKeyStroke();
		}
	}
	@Override
	public void changedUpdate(DocumentEvent event) { refont();stroke();}
	@Override
	public void insertUpdate(DocumentEvent event) {refont(); stroke();}
	@Override
	public void removeUpdate(DocumentEvent event) {refont(); stroke();}
	
	void refont() {
		mainFont = null;
	}
	/*
	 * action listener:
	 *  does 2 things
	 *  		(1) constructor makes first call to super.addActionlistener
	 *  		(2) Picks up the event and only pass it down if we're not jamming
	 */
	
	ActionListener actionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
		}
	};
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Enter during a jam is swallowed. Recording the text means the following verify sees it
		// as unchanged.
		if (!jamming) {
			lastTold = getText();
			actionListener.actionPerformed(e);
		}
		
	}
	/**
	 * Replaces rather than adds: only one delegate is kept, and it is called only from
	 * actionPerformed.
	 */
	@Override public void addActionListener(ActionListener al) {
		actionListener = al;
	}
	
	InputVerifier inputVerifier = new InputVerifier() {
		@Override
		public boolean verify(JComponent component) {
			return true;
		}
	};
	@Override
	public void setInputVerifier(InputVerifier verifier) {
		inputVerifier = verifier;
	}
	/**
	 * When the text is unchanged since lastTold, the delegate receives a null component. The
	 * non-short-circuit | means the delegate is always consulted, but the result is true while
	 * jamming.
	 */
	boolean verifier(JComponent component) {
		String s = getText();
		if (s.equals(lastTold)) {
			// no change in text: the verifier gets no component
			component = null;
		}
		lastTold=s;
		return jamming | inputVerifier.verify(component);
	}
	
	public void setJustification(int justification) {
		// Any value except RIGHT gives LEFT, so centring cannot be set here.
		if (justification == JTextField.RIGHT) {
		
		setHorizontalAlignment(JTextField.RIGHT);
		} else {
			setHorizontalAlignment(JTextField.LEFT);
			
		}
	}

	public interface  OnKeyStroke {
		void	onKeyStroke();
	}
	
	SimpleAttributeSet errorAttr;

	@Override
	public void requestFocus() {
		super.requestFocus();
	}
	
	@Override
public void setVisible(boolean b) {
	super.setVisible(b);
	}

	@Override public void hoverEntered() {
		ScreenImage.setEquation(this, getText());
	}
	
	@Override public void hoverExited() {
		ScreenImage.clearEquation("hover exit");
	}
	
	@Override
	public String getText() {
		String rval;
		// A pending edit value takes precedence over the document text.
		if (editValue != null) {
			rval =  formatter.format(editValue);
		} else {
			rval = super.getText();
		}
		return rval;
	}
	public interface Formatter {
		String format(Object value);
	}
}
