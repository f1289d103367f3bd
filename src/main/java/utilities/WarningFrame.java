/*
 * A static warning panel holds a list of (who, what) warnings and shows them as red wrapped text
 * in a non-focusable satellite dialog placed relative to the main frame. A 100 ms Swing timer
 * moves a counter between -5 and 5 toward showing while warnings exist and toward hiding while the
 * list is empty. Redraws and visibility changes are queued through MyExecuteLater. initTheFrame
 * must run before redraw, toXMLLike or fromXMLLike, because they dereference warnFrame.
 */
package utilities;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import analyze.AnalyzeEnv;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Timer;

import parameters.SmithLabel;

public class WarningFrame {
	/**
	 * The last known dialog size, refreshed on redraw and on closing, and saved to file.
	 */
	static Dimension size=new Dimension(300,150);
	static SatelliteDialog warnFrame=null;
	static Window isInside=null;
	static SmithLabel contentLabel=new SmithLabel("empty",2);
	static Timer repeater;
	/**
	 * Starts at 0 and is kept between -5 and 5 by the timer.
	 */
	static int state;

		/**
		 * Offset from the main frame to the screen's bottom-right corner: on a 1920x1080 screen, a
		 * 300x150 dialog sits at 1620,930, and with the frame at 100,50 the offset is 1520,880.
		 */
		public static XY chooseRelativeLocation() {
			Dimension s=Toolkit.getDefaultToolkit().getScreenSize();
			XY rval=new XY(s.width-size.width,s.height-size.height);
			rval=rval.minus(GBL.theFrame.getLocation());
			return rval;
		}

		
		/**
		 * Hysteresis: from 5 (hidden) a warning needs 10 ticks, about one second, to reach -5 and
		 * show, and emptying the list needs 10 ticks to hide it, so a warning added and removed
		 * within a few ticks never shows the dialog.
		 */
		static ActionListener decay=new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean empty=warnings.size()==0;
					if(!empty && warnFrame!=null)
						warnFrame.toFront();
					if(empty)	state=Math.min(state+1, 5);
					else	state=Math.max(state-1, -5);
					
					if(state==5)setVisible(false);
					if(state==-5)setVisible(true);

			    } 
			};
		private static int counter=0;
		/**
		 * Returns the debug-warning preference and prints a numbered message when it is set; it is
		 * false until the preferences menu exists.
		 */
		private static boolean db(String arg) {
			if(GBL.thePreferencesMenu==null)return false;
			boolean rval=PreferencesMenu.debugWarn.has();
			if(rval)System.out.println(++counter+">"+arg);
			return rval;
		}
	public static void initTheFrame(Window inside) {
		// A second call is ignored, so only one timer and one dialog are ever created.
		if(warnFrame!=null)return;
		isInside=inside;
		repeater=new Timer(100,decay); 
        repeater.setDelay(100);
        repeater.start();
		warnFrame=new SatelliteDialog(inside,"Warnings");
		warnFrame.setName("WarningsFrame");
		// Needs GBL.theFrame to be set, since the offset is measured from its location.
		warnFrame.satelliteOffset=chooseRelativeLocation();
		warnFrame.setFocusableWindowState(false);
		warnFrame.setFocusable(false);
		
		warnFrame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				closing();
			}
		});
		// Redrawing on resize makes the label fill the new content area.
		warnFrame.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					redraw();
				}
			});
		warnFrame.setVisible(false);
		warnFrame.add(contentLabel);
		warnFrame.setSize(size);
		warnFrame.setLocation(warnFrame.satelliteOffset.plus(GBL.theFrame.getLocation()));
	    contentLabel.setColor(Color.RED);
	}

	public static void redraw(){	MyExecuteLater.later("WarningFrame_redraw", ()->{deferedRedraw();});	}
	public static synchronized void deferedRedraw(){
		if(GBL.theFrame==null)return;
		// Records any size the user set by hand, so it is saved and restored.
		size=warnFrame.getSize();
		contentLabel.setLocation(0,0);
		contentLabel.setSize(warnFrame.getContentPane().getSize());
		String val="";
		for(Warning w:warnings) {
			String who=w.who;
			who=hyphenate("",who);
			String what=w.what;
			
			// The two steps together give each message a 6-space lead: "a\nb" becomes "     a b",
			// the collapse turns that lead into one space, and another 5 spaces are added,
			// matching the 6-space wrap indent.
			what="     "+what.replaceAll("\n"," ");
			what="     "+what.replaceAll("\\s+"," ");
			what=hyphenate("      ",what);
			
			val+=who+"\n"+what+"\n\n";
		}
		contentLabel.setValue(val);
	}
static int fragSize=40;
/**
 * Text under 50 characters is returned unchanged. Otherwise it is broken at a non-word character
 * after position 0 and at or before position 40, or at position 40 when there is none, while more
 * than 50 characters remain.
 */
static String hyphenate(String indent,String s) {
	String rval="";
	if(s.length()<50)return s;
	// A string of exactly 50 characters is also returned unchanged. For 70 characters with the
	// last space at 37, the first line is characters 0 to 36, and the remaining 33 characters,
	// starting with that space, follow the indent.
	while(s.length()>fragSize+10){
		int i=Math.min(s.length(), fragSize);
		while(i>0 && s.substring(i,i+1).matches("\\w"))i--;
		// A run of word characters back to position 0 means there is no break point, so the text
		// is cut hard at 40.
		if(i<=0)i=fragSize;
		rval+=s.substring(0, i)+"\n";
		rval+=indent;
		s=s.substring(i);
	}
	rval+=s;
	return rval;
}


	public static void closing(){
		size=warnFrame.getSize();
		// Clearing the list lets the timer count the dialog back toward hidden.
		warnings.clear();
		WarningFrame.db("closing: clearing warnings");
	}

	public static boolean isVisible(){
		if(warnFrame==null)return false;
		return warnFrame.isVisible();
	}
	public static void setVisible(boolean visibility){
		// The comparison uses the visibility at call time, but the change is applied later, and
		// showing is suppressed while AnalyzeEnv reports loading.
		if(visibility!=isVisible())
		MyExecuteLater.later("WarningFrame_setVisible",
				()->{WarningFrame.db("setVisible:"+visibility);warnFrame.setVisible(visibility&&!AnalyzeEnv.getLoading());});
		
	}

	//////////////////////////////
	/////the file
	////////////////////////////////////
	public static  String toXMLLike(){
		String rval="";
		rval+=XMLLike.encapsulate("relx",warnFrame.satelliteOffset.x);
		rval+=XMLLike.encapsulate("rely",warnFrame.satelliteOffset.y);
		rval+=XMLLike.encapsulate("w",size.width);
		rval+=XMLLike.encapsulate("h",size.height);

		return XMLLike.encapsulate("WARNINGFRAME",rval);
	}
	public static boolean  fromXMLLike(XMLLike  xmlLike){
		// The defaults 50, 50, 100 and 100 apply to any missing tag; the dialog is moved only when
		// relx or rely was read.
		int relx=50,rely=50;
		int w=100,h=100;
		boolean sawLocation=false;
		while(xmlLike.continueUntilEnd("WARNINGFRAME")){
			if(xmlLike.takeEntityIf("relx")){
				sawLocation=true;
				relx=xmlLike.getInteger();
			} else if(xmlLike.takeEntityIf("rely")){
				rely=xmlLike.getInteger();
				sawLocation=true;
			} else if(xmlLike.takeEntityIf("w")){
				w=xmlLike.getInteger();
			} else if(xmlLike.takeEntityIf("h")){
				h=xmlLike.getInteger();
			} else xmlLike.discardEntity();
		}
		// The offset is replaced even when no location tag was read, so it falls back to 50,50.
		warnFrame.satelliteOffset=new XY(relx,rely);
		size=new Dimension(w,h);
		warnFrame.setSize(size);
		if(sawLocation)warnFrame.setLocation(warnFrame.satelliteOffset.plus(GBL.theFrame.getLocation()));

		//note, this is not reading the visibility bit yet. take note of discrepancy!
		redraw();
		return true;
	}

/////////////////////////////////////
////end the file
//////////////////////////////////


	class Warning {
		String who;
		String what;
		long time;
		/**
		 * Warning is an inner class, which is why addWarn creates a throwaway WarningFrame to
		 * construct one.
		 */
		public Warning(String who,String what) {
			this.who=who;
			this.what=what;
			updateTime();
		}
		public void updateTime() {
			time=new Date().getTime();			
		}
	}
	
	static ArrayList<Warning> warnings=new ArrayList<Warning>();
	
	
	// a null "what" removes every warning from "who"
	public static synchronized void addWarn(String who,String what){
		// An empty message is only logged; it is still stored as a warning.
		if("".equals(what)) {
			System.out.println("WHAT WARNING IS EMPTY STRING:"+who);
		}
		db("addWarn:"+who+" what:"+what);
		boolean changed=false;
		boolean deleting=(what==null);
		// Iterating over a copy lets warnings be removed from the list during the loop.
		for(Warning w:new ArrayList<>(warnings)) {
			if(deleting) {
				if(who.equals(w.who)) {
					db("addWarn: removing:"+who);
					warnings.remove(w);
					changed=true;
				}
			} else {
				// An exact who-and-what duplicate only refreshes its time and returns without a
				// redraw; a new message from the same who is added beside the old ones.
				if(who.equals(w.who) && what.equals(w.what)) {
					w.updateTime();
					db("addWarn: again:"+who+" what:"+what);					
					return;
					}
			}
		}
		if(!deleting) {
					warnings.add((new WarningFrame()).new Warning(who,what));
					db("addWarn not deleting:"+who+" what:"+what);
					changed=true;
		}
		if(changed)redraw();
	}
	public static synchronized void addWarn(String name){
		// A null message removes every warning from that source.
		addWarn(name,null);
	}
	public static synchronized void addWarn(String who,boolean yes,String what){
		db("addWarn conditional"+who+" tf:"+yes+" what:"+what);
		// True adds the message, and false removes all of the source's warnings.
		if(yes)	addWarn(who,what);
		else addWarn(who);
	}
	
	
	
	/**
	 * Sources that have already raised a range warning; further checks from them are skipped until
	 * clearRangeWarnings.
	 */
	static ArrayList<String> rangeWarningSources=new ArrayList<String>();
	public static synchronized void warnIfOutOfRange(String who,Double a, double freq, Double b) {
		if(!PreferencesMenu.warnOutOfRange.has())return;
		for(String w:rangeWarningSources) {
			if(who.equals(w))return;
		}
					// Bounds get 1% slack: with a=100 and b=200, 99.5 and 202 pass but 203 warns.
					if(!(a*.99<=freq&&freq<=b*1.01)) {
						// Reversed bounds are accepted too: with a=200 and b=100, a value of 150
						// fails the first test, but 198 ≥ 150 ≥ 101 returns here.
						if((a*.99)>=freq&&freq>=(b*1.01))return;
						String msg=" Range "+SCMath.doubleToEng(a)+"<>"+SCMath.doubleToEng(b);
						msg+="\n    doesn't cover Value: "+SCMath.doubleToEng(freq);
						db("rangeWarningSources:"+msg);
						rangeWarningSources.add(who);
						addWarn(who,msg);
					}
	}
	public static synchronized void clearRangeWarnings() {
		db("clearRangeWarnings");
		// Removes all warnings from each recorded source, then forgets the sources so they can
		// warn again.
		for(String w:rangeWarningSources) 
			addWarn(w);
		if(rangeWarningSources.size()!=0) {
		rangeWarningSources.clear();
		redraw();
		}
	}
	
	public static synchronized void removeByPrefix(String prefix) {
		int size=warnings.size();
		for(Warning w:new ArrayList<>(warnings)) {
			if(w.who.startsWith(prefix)) {
				warnings.remove(w);
				db("removed by prefix:"+prefix+" who:"+w.who);
				
			}
		}
		// Only a change in count triggers a redraw.
		if(size!=warnings.size()) {
		redraw();
		}
	}

	public static Window getTheFrame() {
		return warnFrame;
	}

	public static void clearEverything() {
		// rangeWarningSources is kept, so those sources stay silenced until clearRangeWarnings.
		warnings.clear();
		redraw();
	}

}
