/*
 * Caches plain fonts of one family by point size and builds a list of 38 sizes, from 150 down to
 * 2, for callers that try sizes largest first. Switching family through the two-argument scale
 * resets the list and the size cache, so no font of the old family is handed out.
 */
package fonts;

import jalnobex.GBL;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

public class MyFonts {
	static Font[] fonts = null;
	static HashMap<Integer, Font> 
	hashedFonts = new HashMap<>();
	static String fontName = "Dialog";
	public static Font scale(int size){
		// The cache is keyed by size alone, so it has to be emptied whenever fontName changes.
		Font cached = hashedFonts.get(size);
		if(cached!=null) return cached;
		Font font = new Font(fontName,
			Font.PLAIN, size);
		hashedFonts.put(size,font);
		return font;
		}
	/**
	 * Switch to the named font family, falling back to
	 * "Dialog" if it is not available, and return it
	 * at the given size.
	 */
	public static Font scale(int size, String name){
		if(fontName.equals(name)) return scale(size);
		String okName = null;
		GraphicsEnvironment genv =  GraphicsEnvironment.
			getLocalGraphicsEnvironment();
		for(String ffname: genv.getAvailableFontFamilyNames()){
			if(ffname.equals(name)) {
				okName = name; break;}
		}
		// An unknown family is reported in a dialog and replaced by Dialog.
		if(okName==null) {
			GBL.doDialog("UNAVAILABLE FONT REQUEST in Features:"+ name);
			okName = "Dialog";
			}
		fontName = okName;
		// Nulling the list forces getAllFonts to rebuild it, and that call also clears the size
		// cache.
		fonts = null;
		getAllFonts();
		return scale(size);
		}
	public static Font[] getAllFonts(){
		// Runs on every call, even when the list is already built, so later scale calls create
		// fresh Font objects.
		hashedFonts.clear(); //get ready to redo all
		if(fonts!=null) return fonts;
		ArrayList<Font> tmp = new ArrayList<>();
		tmp.add(scale(150));		tmp.add(scale(100));		tmp.add(scale(90));		tmp.add(scale(80));
		tmp.add(scale(70));			tmp.add(scale(60));			tmp.add(scale(55));		tmp.add(scale(50));
		tmp.add(scale(45));			tmp.add(scale(41));			tmp.add(scale(37));		tmp.add(scale(33));
		tmp.add(scale(29));			tmp.add(scale(26));			tmp.add(scale(25));		tmp.add(scale(24));
		tmp.add(scale(23));			tmp.add(scale(22));			tmp.add(scale(21));		tmp.add(scale(20));
		tmp.add(scale(19));			tmp.add(scale(18));			tmp.add(scale(17));		tmp.add(scale(16));
		tmp.add(scale(15));			tmp.add(scale(14));			tmp.add(scale(13));		tmp.add(scale(12));
		tmp.add(scale(11));			tmp.add(scale(10));			tmp.add(scale(9));		tmp.add(scale(8));
		tmp.add(scale(7));			tmp.add(scale(6));			tmp.add(scale(5));		tmp.add(scale(4));
		tmp.add(scale(3));			tmp.add(scale(2));
		fonts = tmp.toArray(new Font[0]);
		return fonts;
		}
	public static String getFontName(){return fontName;}
}
