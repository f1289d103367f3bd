package fonts;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.WeakHashMap;

import utilities.S;
import utilities.TourGuides;

public class FontUtils{
	public WeakHashMap<String, Object> forceWeakHash;
	public HashMap<String, Object> forceHash;
	/*
	 * Set components recursively to a particular font
	 * if that component is not target of automatic
	 * font tracking update
	 */
	public static void  refont(Font font, Component... comps){
		for(Component scan:comps){
			// Listeners are skipped here because they get the font through notifyListeners
			// instead.
			if(! (scan instanceof FontChangeListener)){
				TourGuides.visitComponentAndChildren
				(scan, (c)->{
					c.setFont(font);
					c.validate();
					return false;
					});
				if(scan!=null)scan.validate();
			}
		}

	}
	/*
	 * FONT CHANGE HANDLING
	 * This is the part that takes care of components
	 * that are notified when the font
	 * is changed
	 */
	static S myS = new S();
	/**
	 * Weak keys mean registering does not keep a listener alive, and registering the same listener
	 * again replaces its arg.
	 */
	static WeakHashMap<FontChangeListener, Object>
		listeners =
			new WeakHashMap<>();
	public static void addFontChangeListener
				(FontChangeListener fcl, Object arg){
		listeners.put(fcl, arg);
	}
	public static void notifyListeners(Font f){
		for(FontChangeListener fcl : listeners.keySet()){
			if(fcl==null) S.p("FCL is null?");
			else
				fcl.fontChanged(f, listeners.get(fcl));
		}
	}
	public static Font pickFontToFitIn
					(
						Graphics2D g2,
						Dimension box,
						String what){
		// Null or empty text becomes a space so the measured bounds still have a height.
		if(what==null) what = " ";
		if("".equals(what)) what = " ";
		Font aFont;
		// getAllFonts runs from largest to smallest, so the first font that fits with 4 px of
		// width and 2 px of height to spare is the largest that fits. If none fits, the current
		// font is returned.
		for(Font each : MyFonts.getAllFonts()){
			aFont = each;
			FontMetrics fm = g2.getFontMetrics(aFont);
			Rectangle2D r = fm.getStringBounds(what, g2);
			if(r.getWidth()>=box.getWidth()-4) continue;
			if(r.getHeight()>=box.getHeight()-2) 
				continue;
			return aFont;
		}
		return g2.getFont();
	}
}
