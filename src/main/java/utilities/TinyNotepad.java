/*
 * A small editable note is drawn as a white box with a border in the text colour, and it sizes
 * itself to fit the text pane it holds. Each font change and each document edit goes through
 * scaleFonts, which sets the dirty flag. The next paint then lays the component out and asks for
 * another repaint instead of drawing. A right-button press opens a popup menu that is rebuilt on
 * every press, with buttons to scale the font, pick a colour and detach a fixed position. Changes
 * are reported to a single ChangeListener. The state can be saved and restored in XMLLike form.
 */
package utilities;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import fonts.MyFonts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TinyNotepad extends JComponent implements ComponentListener,WeakMouseEventHandler{
	/**
	 * Position as fractions of the parent's width and height; both must be non-null for the note
	 * to count as fixed, and clearing both makes it adrift.
	 */
	Double fracX=null,fracY=null;
	JPanel hackPanel=new JPanel();
	NoWrapJTextPane textPane=new NoWrapJTextPane();
	boolean dirty=false;
	/**
	 * Multiplies the font size on top of fontScale, but toXMLLike does not save it.
	 */
	double auxFontScale=1;
	public void setAuxFontScale(double d){
		if(!(auxFontScale==d)){
			auxFontScale=d;
			poke();
		}
	}
	int cursorWidth=5;

	/**
	 * The left inset is widened by cursorWidth so the caret has room beside the text.
	 */
	Insets insets=new Insets(3,3+cursorWidth,3,3);
	double fontScale=1;
	
	static S myS=new S();
	JPopupMenu popupMenu;
	ChangeListener theChangeListener;
	
	/**
	 * Scales compound: starting at fontScale 1 with a dialog font size of 12, pressing "+" twice
	 * gives 1.1025, and (int)(12*1.1025) = 13 points; the size is truncated to an int.
	 */
	public void scaleFonts(double scale){
		// The clamp runs before the multiply, so one "-" from .1 can leave about .095, which the
		// next call raises back to .1.
		if(fontScale<.1)fontScale=.1;
		fontScale=fontScale*scale;
		Font font=MyFonts.scale((int)(PreferencesMenu.getDialogFontSize()*fontScale*auxFontScale));
		textPane.setFont(font);
		dirty=true;
		textPane.revalidate();
		GBL.paintThis(this);
	}
	/**
	 * The string and graphics arguments are ignored; the result is the pane's preferred size,
	 * floored at 10 in each direction, plus the right and bottom insets.
	 */
	Dimension getTextMetrics(String foo,Graphics g2g){
		Dimension ps = textPane.getPreferredSize();
		int height=Math.max(10,ps.height);
		int width=Math.max(ps.width,10);
		Dimension rval = new Dimension(width+insets.right,height+insets.bottom);
		return rval;
	};

	/**
	 * Example: a preferred size of 100x20 gives text metrics 103x23, and adding cursorWidth makes
	 * 108x23; with insets of top 3, left 8, bottom 3 and right 3 the component becomes 119x29, so
	 * the right and bottom insets are counted twice.
	 */
	void layOut(Graphics g){
		Dimension textSize = getTextMetrics(textPane.getText(),g);
		textSize=new Dimension(textSize.width+cursorWidth,textSize.height);
		int width=insets.left+textSize.width+insets.right;
		int height=insets.top+textSize.height+insets.bottom;
		// Resizing fires componentResized, so every layout that changes the size also notifies the
		// change listener.
		setSize(width,height);
		hackPanel.setLocation(insets.left,insets.top);
		hackPanel.setSize(textSize);
		textPane.setSize(textSize);
	}
	/**
	 * Reapplies the current scale without changing it, only to mark the note dirty and repaint it.
	 */
	void poke(){
		scaleFonts(1.0);
	}
	void addButton(String name,ActionListener al){
		JButton btn=new JButton(name);
		popupMenu.add(btn);
		btn.addActionListener(al);
	}
	/**
	 * A new menu is built on each call, so the "set Adrift" button appears only while a fixed
	 * location exists at that moment.
	 */
	void buildPopup(){
		popupMenu=new JPopupMenu();
		addButton("+",e->scaleFonts(1.05));
		addButton("-",e->scaleFonts(1/1.05));
		addButton("color",e->pickColor(this));
		addButton("done",e->popupMenu.setVisible(false));
		
		if(hasFixedLocation()){
			// Clearing both fractions makes hasFixedLocation false; the listener then hears "set
			// adrift".
			addButton("set Adrift",e-> {fracY=null; fracX=null;popupMenu.setVisible(false);notifyChangeListener("set adrift");});
		}
	}
	/**
	 * The text is set before the document listener is attached, so the initial text does not
	 * trigger poke; after that every insert, remove or attribute change rescales and re-lays out.
	 */
	public TinyNotepad() {
		super();
		
		textPane.setText("text");
		hackPanel.add(textPane);
		add(hackPanel);
		// With a null layout, the panel and the text pane get their bounds only from layOut.
		hackPanel.setLayout(null);
		textPane.getDocument().addDocumentListener(new DocumentListener(){

			@Override
			public void insertUpdate(DocumentEvent e) {
				poke();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				poke();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				poke();
			}});
		
		setLayout(null);
		addComponentListener(this);
		textPane.setName("TinyNotePad");
		new MouseEventContainer(textPane,this);//just need popup
		scaleFonts(1.0);
		// A placeholder size until the first paint, which sees dirty set and lays out to the real
		// size.
		setSize(5,5);
		setVisible(true);
		dirty=true;
	}
	@Override
	public boolean mouseEventHandler(MouseEventContainer mec) {
		// Only a press of button 3 opens the popup, anchored at the component's bottom-right
		// corner; false is returned in every case.
		if(mec.btn3P()){
			if(mec.pressedP()){
				buildPopup();
				popupMenu.show(this,getWidth(),getHeight());
			}
		}
		return false;
	}

	@Override
	public void paintComponent(Graphics g){
		// A dirty paint draws nothing: it lays out, clears the flag and asks for a repaint, which
		// then draws with the new size.
		if(dirty){
			dirty=false;
			layOut(g);
			GBL.paintThis(this);//this causes an update with a layout
			return;
		}

		// Only the background and a 2-pixel border in the text colour are drawn here; the text
		// itself is painted by the child text pane.
		Graphics2D g2=(Graphics2D)g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0,0,getWidth(),getHeight());
		
		g2.setColor(textPane.getForeground());
		g2.setStroke(new BasicStroke(2));
		g2.drawRect(1,1,getWidth()-2,getHeight()-2);
	}
	
	

/////////////////////////////////////////////////////////////////
//generic methods for saving and restoring annotations
//////////////////////////////////////////////////////////////////////////
	public String toXMLLike(String encapsulationString){
		// Saves fontScale, the escaped text and the colour, plus fracX and fracY only when both
		// are set; auxFontScale is not saved.
		String rval="";
		rval+=XMLLike.encapsulate("fontScale",fontScale);
		rval+=XMLLike.encapsEscaped("text",textPane.getText());	
		rval+=XMLLike.encapsulate("color",getColor());
		if(hasFixedLocation()){
			rval+=XMLLike.encapsulate("fracX", fracX.doubleValue());
			rval+=XMLLike.encapsulate("fracY", fracY.doubleValue());
		}
		rval=XMLLike.encapsulate(encapsulationString,rval);
		return rval;
	}
	public void setChangeListener(ChangeListener cl){
		theChangeListener=cl;
	}
	void notifyChangeListener(String msg){
		if(theChangeListener==null)return;
		ChangeEvent e=new ChangeEvent(msg);
		theChangeListener.stateChanged(e);
	}
	/**
	 * The packed ARGB int is carried as a double, and setColor casts it back; new Color(int)
	 * treats it as opaque RGB.
	 */
	double getColor(){
		Color c=textPane.getForeground();
		return c.getRGB();
	}
	void setColor(double val){
		Color c=new Color((int)val);
		textPane.setForeground(c);
	}
	public void pickColor(JComponent host){
		Color chosenColor=JColorChooser.showDialog(host, "Choose A color", textPane.getForeground());
		// A cancelled dialog returns null, which leaves the colour unchanged and sends no
		// notification.
		if(chosenColor==null)return;
		setColor(chosenColor.getRGB());
		notifyChangeListener("color change");
	}
	
	//UNLIKE most components, this one needs to be able to read the fontSize
	//before it can scale it's text, so it cannot work directly with rescaleComponent
	public boolean fromXMLLike(XMLLike xmlLike,String encapsulationString){
		// The saved scale is applied once after the loop as a multiplier on the current fontScale,
		// so a fresh note at 1 reading 1.1025 ends at 1.1025; with no fontScale entry the factor
		// stays 1.
		double scaleArg=1;
		while(xmlLike.continueUntilEnd(encapsulationString)){
			if(xmlLike.takeEntityIf("fontScale")){
				scaleArg=xmlLike.getDouble();
			} else 
			if(xmlLike.takeEntityIf("color")){
				setColor(xmlLike.getDouble());
			} else
			if(xmlLike.takeEntityIf("fracX")){
				fracX=xmlLike.getDouble();
			} else
			if(xmlLike.takeEntityIf("fracY")){
				fracY=xmlLike.getDouble();
			} else /*this one last*/
			if(xmlLike.takeEntityIf("text")){
				String txt=xmlLike.getEscapedTextString();
				textPane.setText(txt);
			} else {
				// Unknown entities are skipped, so extra tags in saved data do no harm.
				xmlLike.discardEntity();
			}
		}
		scaleFonts(scaleArg);	
		return true;
	}
	
	@Override
	public void componentResized(ComponentEvent e) {
		notifyChangeListener("resized");
	}
	public void setSize(int w, int h) {
		super.setSize(w, h);
	}
	@Override
	public void setSize(Dimension d) {
		setSize(d.width,d.height);
	}

	@Override
	public void componentMoved(ComponentEvent componentEvent) {}
	@Override
	public void componentShown(ComponentEvent componentEvent) {}
	@Override
	public void componentHidden(ComponentEvent componentEvent) {}
	public Color getBorderColor() {return textPane.getForeground();}

	public void setFixedLocation(XY locationInHolder) {
		// Fractions make the position follow parent resizes: x = 50 in a 200-wide parent stores
		// .25, and getFixedLocation in a 400-wide parent returns 100.
		fracX=(double)locationInHolder.x/getParent().getWidth();
		fracY=(double)locationInHolder.y/getParent().getHeight();
		setLocation(locationInHolder);
	}
	public XY getFixedLocation(){
		// Call this only when hasFixedLocation is true; a null fraction throws
		// NullPointerException when it is unboxed.
		return new XY((int)Math.round(fracX*getParent().getWidth()),
				(int)Math.round(fracY*getParent().getHeight()));
	}

	public boolean hasFixedLocation() {
	if((fracX==null)||(fracY==null))return false;
	return true;
	}
}
