/*
 * Shows a resizable text block inside a parent Visual, holding an EvsaZa editor in a JPanel, with
 * two small round sprites. Dragging the top-left location sprite moves the block while keeping its
 * bottom-right corner fixed, and dragging the bottom-right size sprite resizes it. Both sprites
 * clamp the drag to the parent's on-screen bounds and store the result in preferedSize, which
 * setSize uses as a height cap. toString saves the position, preferred size, font scale and editor
 * source as XMLLike entities. fromXMLLike reads them back into a new block, passing the text
 * through tryTranslation before loading it into the editor.
 */
package schematics;

import jalnobex.GBL;

import interfaces.FOfB;

import interp.Crack;
import interp.InputStream;
import interp.Token;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JPanel;

import parameters.WeakActionListener;

import params.SCParamList;

import evsaZa.EvsaZa;

import utilities.S;
import utilities.XMLLike;
import utilities.XY;

public class STextBlock extends Visual{
	EvsaZa evsaZa;
	JPanel dialogPanel;
	LocationSprite locationSprite;
	SizeSprite sizeSprite;
	Visual inside;
	public void setTitle(String n) {
		if(evsaZa != null)evsaZa.setTitle(n);
		}
	Visual thisBlock = this;
	WeakActionListener dialogListener;
	FOfB setErrorIndication;
	class LocationSprite extends ComponentCenter{
		@Override
		public void itemSpecificPaint(){
			g2.drawOval(0, 0, getWidth()-1, getHeight()-1);
			}
	@Override		public String toString(){return "text location";}

		@Override
		public void selected(XY mouseAt) {
			// Records the center and the pointer's offset from it at the moment of selection.
			losWhenSelected = getCenterLOS();
			offsetWhenSelected = mouseAt.minus(losWhenSelected);
			}
		@Override
		public void dragToLOS(XY xy) {
			//get LOS of upper left, constrained.
			XY ul = new XY(inside.getLOS().plus(getSize()));
			XY lr = new XY(inside.getLOS()).plus(inside.getSize()).minus(getSize()).minus(getSize());
			// The requested center is clamped between a point one sprite-size in from the parent's
			// top-left and two sprite-sizes in from its bottom-right.
			XY newLoc = xy.constrain(ul,lr);
			
			// The block moves by the sprite's movement and shrinks by the same amount, so its
			// bottom-right stays put: on a 100x80 block, a drag of 10 right moves x by 10 and
			// gives 90x80.
			XY diff = newLoc.minus(getCenterLOS());
			XY tmp = new XY(thisBlock.getLocation()).plus(diff);
			thisBlock.setLocation(tmp.x,tmp.y);
			
			Dimension newSize = diff.times(-1).plus(thisBlock.getSize()).asDimension();
			// Set before setSize so that the height cap in setSize is the new height, not the
			// previous one.
			preferedSize = newSize;
			thisBlock.setSize(newSize);
			GBL.paintThis(this);
			}
		
		@Override
		public void moveToLOS(XY xy) {dragToLOS(xy);}
		@Override public void releaseAtLOS(XY xy) {}
		}
	class SizeSprite extends ComponentCenter{
		@Override
		public void itemSpecificPaint(){
			g2.drawOval(0, 0, getWidth()-1, getHeight()-1);
			}
	@Override		public String toString(){return "text size";}

		@Override
		public void selected(XY mouseAt) {
			}
		@Override
		public void dragToLOS(XY xy) {
			//get LOS of upper left, constrained.
			XY ul = new XY(locationSprite.getLOS().plus(getWidth(),getHeight()));
			XY lr = new XY(inside.getLOS().plus(inside.getSize()).minus(getSize()));
			// Clamped so the size sprite stays one sprite-size past the location sprite and inside
			// the parent's bottom-right edge.
			XY newLoc = xy.constrain(ul,lr);
			
			XY diff = newLoc.minus(getCenterLOS());
			// The size grows by the center's movement: 15 right and 5 down on 100x80 gives 115x85.
			Dimension newSize = diff.plus(thisBlock.getSize()).asDimension();
			preferedSize = newSize;
			thisBlock.setSize(newSize);
			}
		@Override
		public void moveToLOS(XY xy) {dragToLOS(xy);}
		@Override public void releaseAtLOS(XY xy) {}
		}
	@Override
	public	void itemSpecificPaint(){}
	/**
	 * Adds itself to the parent at once, and the parent must be a Canvas because the action
	 * listener below casts it. The 8x8 location sprite is centered at (4,4), so it sits at (0,0),
	 * while the size sprite is only placed by setSize.
	 */
	public STextBlock(FOfB sei,Visual in,WeakActionListener listener){
		setName("STextBlock");
		setErrorIndication = sei;
		dialogListener = listener;
		inside = in;
		inside.add(this);
		locationSprite = new LocationSprite();
		locationSprite.setSize(8,8);
		add(locationSprite);
		locationSprite.setCenter(locationSprite.getWidth()/2, locationSprite.getHeight()/2);
		
		sizeSprite = new SizeSprite();
		sizeSprite.setSize(8,8);
		add(sizeSprite);

		dialogPanel = new JPanel(new BorderLayout());
		add(dialogPanel);
		
		evsaZa = new EvsaZa("RUSE",(error)->setErrorIndication.f(error),dialogPanel,"",dialogListener,null,new String[0]);
		dialogPanel.add(evsaZa,BorderLayout.CENTER);
		
		// Any editor action clears the errors across the whole parent canvas.
		evsaZa.addActionListener((e)->((Canvas)inside).clearErrors());
		GBL.paintThis(this);
		}
	static S myS = new S();
	
	/**
	 * Size last chosen by a sprite drag or read from XMLLike; it caps the height in setSize and is
	 * what toString saves, rather than the current size.
	 */
	Dimension preferedSize = new Dimension(50,50);
	@Override
	public void setSize(Dimension p){setSize(p.width,p.height);}
	@Override
	public void setSize(int w,int h){
		if(h>preferedSize.height)h = preferedSize.height;
		if(h<50)h=50;
		super.setSize(w,h);
		
		XY sz = new XY(w,h);
		XY sizeLoc = sz.minus(sizeSprite.getWidth()/2,sizeSprite.getHeight()/2);
		sizeSprite.setCenter(sizeLoc.x,sizeLoc.y);
		
		XY notesLoc = new XY(locationSprite.getWidth()/2,locationSprite.getHeight()/2);
		dialogPanel.setLocation(notesLoc);
		
		XY wh = new XY(w,h);
		XY tmp1 = wh.minus(sizeSprite.getWidth()/2,sizeSprite.getHeight()/2);
		XY tmp2 = tmp1.minus(locationSprite.getWidth()/2,locationSprite.getHeight()/2);
		XY notesSize = new XY(tmp2);
		
		
		
		Dimension d = notesSize.asDimension();
		dialogPanel.setSize(d);
		
		dialogPanel.validate();
		}
		
		
	/**
	 * A zero-width size sprite is saved as a root entity. Position comes from the rounded integer
	 * location, and size comes from preferedSize.
	 */
	public String toString(){
		String rval = "";
		if(sizeSprite!=null && sizeSprite.getWidth()==0)
			rval += XMLLike.encapsulate("root","");
		
		double fontScale = 1;
		if(evsaZa!=null)fontScale=evsaZa.getFontScale();
		rval += XMLLike.encapsulate("fontScale",fontScale);
		
		rval += XMLLike.encapsulate("x", thisBlock.getX());
		rval += XMLLike.encapsulate("y", thisBlock.getY());
		rval += XMLLike.encapsulate("w", preferedSize.width);
		rval += XMLLike.encapsulate("h", preferedSize.height);
		if(dialogPanel!=null)rval += XMLLike.encapsEscaped("text", evsaZa.getSource());
		rval = XMLLike.encapsulate("STextBlock", rval);
		return rval;
		}
	@Override
	public void visualResized() {}

	/**
	 * Returns false when takeTagIf does not find an STextBlock tag. Entities may come in any
	 * order, and unknown ones are discarded. Missing w and h stay 0, so the block ends up 0 wide
	 * and 50 high after the minimum in setSize.
	 */
	public static boolean fromXMLLike(FOfB sei,Canvas xmlCanvas,XMLLike xmlLike) {
		String kind = "STextBlock";

		if(!xmlLike.takeTagIf(kind))return false;
		boolean root = false;
		double x = 0;
		double y = 0;
		int w = 0;
		int h = 0;
		double fontScale = 1;
		String text = "";
		while(xmlLike.continueUntilEnd(kind)){
			if(xmlLike.takeEntityIf("root")){root = true;continue;}
			else if(xmlLike.takeEntityIf("fontScale")){fontScale=xmlLike.getDouble();continue;}
			else if(xmlLike.takeEntityIf("x")){x=xmlLike.getDouble();continue;}
			else if(xmlLike.takeEntityIf("y")){y=xmlLike.getDouble();continue;}
			else if(xmlLike.takeEntityIf("w")){w=(int)xmlLike.getDouble();continue;}
			else if(xmlLike.takeEntityIf("h")){h=(int)xmlLike.getDouble();continue;}
			else if(xmlLike.takeEntityIf("text")){text=xmlLike.getEscapedTextString();continue;}
			else xmlLike.discardEntity();
			}

		STextBlock tb = new STextBlock((error)->sei.f(error),xmlCanvas,xmlCanvas.dialogListener);

		// A zero-size size sprite is what toString checks for, so the root flag survives a save
		// and reload.
		if(root){tb.sizeSprite.setSize(0,0);}
		// Assigned before setSize so the saved height becomes the cap.
		tb.preferedSize = new Dimension(w,h);
		tb.setSize(w,h);
		
		tb.setLocation(x,y);
		text=tryTranslation(text);//As needed, translate declared identifiers to rl/ct
		tb.evsaZa.jam(text);
		tb.evsaZa.setFontScale(fontScale);
		return true;
		}
	String getText() {
		
		String str =  evsaZa.getSource();
		return str;
		}
	public InputStream getInputStream() {return evsaZa.getInputStream(true);}
	public void addError(Token t, String m, boolean showInSource) {evsaZa.addError(t,m,false);}
	public void clearErrors() {evsaZa.clearErrors();}
	
	
	/**
	 * Reads the leading run of identifier-semicolon pairs as declarations and records a
	 * substitution for each name that SCParamList.likelyRLCT changes. It then replaces matching
	 * identifier tokens throughout the text. For example, if likelyRLCT maps p to q, the text "p;
	 * p+1" becomes "q; q+1 ".
	 */
	public static String tryTranslation(String from) {
		//the idea of this is so people can write their own N and Ruse in text.
		//this is done after reading the xmlLike String, before it gets stuck in the text of the new STextBlock
		
		from += " ";//so two untils can always be run
		String original = ""+from;
		Crack cracked = new Crack(new String[0],0L);
		ArrayList<Token> tkns = cracked.crack(from);
		
		ArrayList<String[]> subs = new ArrayList<String[]>();
		
		gather:{
			// Steps two tokens at a time and stops at the first pair that is not an identifier
			// followed by the ";" operator. The bound size-1 keeps i+1 in range.
			for(int i = 0;i<tkns.size()-1;i+=2){//we gather as long as we have n;, rl;, ct;
				Token a = tkns.get(i);
				Token b = tkns.get(i+1);

				if(!a.isType(Token.Type.IDNT) || !b.isType(Token.Type.OPR) || ! ";".equals(b.gets()))break gather;
				String tmp = tkns.get(i).gets();
				String tmp2 = SCParamList.likelyRLCT(tmp);
				if(!tmp.equals(tmp2)) {
					String[] sub = {a.gets(),tmp2};
					subs.add(sub);
					S.e("DOING A TRANSLATION");
					}
				
				}
			}
		// Both early returns give back the text with its added trailing space.
		if(subs.size()==0) {
			return from;
			}
		if(!GBL.thePreferencesMenu.xlateNAndRuse())return from;
		
		boolean change;
		do {
			change = false;
			for(int j = 0;j<tkns.size()-1;j++){		//simple substitutions in normal code
				Token a = tkns.get(j);
				if(!a.isType(Token.Type.IDNT))continue;
				Token b = tkns.get(j+1);
				// An identifier directly followed by "." is left unchanged.
				if(a.isType(Token.Type.IDNT) && ".".equals(b.gets())) continue;
				
				for(String[] sub:subs){
					if(!a.gets().equals(sub[0]))continue;
					// The token's start and end offsets into the current text are used to splice
					// in the replacement name.
					int start = a.getStart();
					int end = a.getEnd();
					String before = from.substring(0,start);
					String mdl = from.substring(start,end);
					String after = from.substring(end);
					String foo = before+mdl+after;
					// These two checks only print diagnostics and do not affect the result.
					if(!foo.equals(from))S.p("couldn't reconstruct:"+foo);
					if(!mdl.equals(sub[0]))S.p("mdl isn't sub:"+mdl+" "+sub);
					String mod = before+sub[1]+after;
					
					from = mod;
					
					change = true;
					break;
					}
				// After a splice, later token offsets are stale because the lengths differ. So the
				// text is tokenized again and the scan restarts, and the loop ends after a full
				// pass with no replacement.
				if(change) {
					cracked = new Crack(new String[0],0L);
					tkns = cracked.crack(from);
					break;
					}
				}
			}while(change);
			
		
		return from;
		}
	public void closeErrorFrame() {evsaZa.closeErrorFrame();}
	}
