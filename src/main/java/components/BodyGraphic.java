/*
 * Represents one drawing command: a command name with a list of numbers. The name becomes a CMD
 * constant when it matches one, otherwise it is kept as a free-text item. The command converts to
 * and from the XML-like text form, and can be built in bulk from object rows. For element and line
 * commands it can compute where the drawn shape ends. main exercises a Gson round trip of a sample
 * list.
 */
package components;

import jalnobex.Complex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import interp.AnArray;

import java.util.LinkedList;

import utilities.S;
import utilities.XMLLike;

public class BodyGraphic {
	public static final String BODYGRAPHIC = "BodyGraphic" ;
	/**
	 * numArgs is only exposed through getNumArgs; nothing in this class checks argument counts
	 * against it.
	 */
	public enum CMD {
		// A line segment connecting the last point with the next point
		line(-4), 
		arc(6), 
		cap(5),
		tLine(5),
		ind(5),
		res(5), 
		imp(5),
		_STRING_(4);
		private final int numArgs ;
		private CMD(int numArgs) {this.numArgs = numArgs ; }
		public int getNumArgs() { return numArgs ; }
	} 
	CMD 				cmd ; 
	String str ;
	LinkedList<Double>	nums = new LinkedList<>() ;
	
	public static Object[][] sample = {
			{"p1\"", 1, 2, 3, 4},
			{"arc", 1, 2, 3, 4},
	} ; 

	static Gson gson = new Gson () ;
	static S myS = new S() ; 
	public BodyGraphic(Object name, LinkedList<Double> numbers) {
		// valueOf is case-sensitive, so "Arc" becomes _STRING_ rather than arc. The numbers list
		// is kept by reference.
		str = name.toString() ;
		try {
			cmd = CMD.valueOf(str) ;
		} catch (IllegalArgumentException ia) {
			cmd = CMD._STRING_ ;
		}
		nums = numbers ;  		
	}
	
	@Override
	public String toString() {
		String rval = "" ;
		if (cmd == CMD._STRING_) rval = "\"" + str + "\"" ; 
		else rval = cmd.toString() ;
		for (Double num : nums) {
			rval = rval + " " + num ;
		}
		return rval ;
	}
	
	/**
	 * num entities are appended in reading order, and a later str replaces an earlier one. Any
	 * other entity is discarded. Without a str entity the result is null, because the command is
	 * re-derived from that text.
	 */
	public static BodyGraphic fromXMLLike (XMLLike xmlLike) {
		xmlLike.takeTagIf(BODYGRAPHIC) ;
		LinkedList<Double> nums = new LinkedList<>() ;
		// For this XML like translation we will only have one string message
		// in the items read.
		String text = null ;
		while (xmlLike.continueUntilEnd(BODYGRAPHIC)) {
			if (xmlLike.takeEntityIf("num")) {
				nums.add(xmlLike.getDouble()) ;
				continue;
			}
			if (xmlLike.takeEntityIf("str")) {
				text = xmlLike.getEscapedTextString() ;
				continue; 
			}
			xmlLike.discardEntity();
		}
		if (text != null) return new BodyGraphic(text, nums) ;
		else return null ; 
	}

	public String toXMLLike() {
		String rval = "" ; 
		// The name is always written as str, even for commands, so reading it back re-derives cmd
		// through the constructor.
		rval = XMLLike.encapsEscaped("str", str) ; 
		for (int i = 0 ; i < nums.size() ; i++) {
			rval += XMLLike.encapsulate("num", nums.get(i)) ;
		}
		return XMLLike.encapsulate(BODYGRAPHIC, rval) ;
	}
	/**
	 * Each row is {name, numbers...}. Integer values are widened, and any other value is cast to
	 * Double, so a non-numeric entry throws ClassCastException.
	 */
	public static LinkedList<BodyGraphic> createBodyGraphics (Object[] ... args) { 
		LinkedList<BodyGraphic> rval = new LinkedList<>() ;
		for (int i = 0; i < args.length; i++) {
			LinkedList<Double> nums = new LinkedList<>() ;
			for (int j = 1 ; j < args[i].length ; j++) {
				Object o = args[i][j] ;
				double d ;
				if (o instanceof Integer) {
					d =  ((Integer)o).doubleValue() ; 
				} else {
					d = ((Double)o).doubleValue() ;
				}
				nums.add(d) ;
			}
			rval.add(new BodyGraphic(args[i][0], nums)) ;
		}
		return rval ;
	}
	public AnArray getEndPoint() {
		AnArray rval = null ; 
		switch(cmd) {
			case cap:
			case tLine:
			case ind:
			case res:
			case imp: {
				// The element starts at (nums[0], nums[1]) and runs nums[2] along x, or along y if
				// a fifth value is present and nonzero. Example: cap 1,2,3,4,1 gives (1,5).
				double deltaX = 0.0 ;
				double deltaY = 0.0 ;
				double flag = 0.0 ;
				if (nums.size() > 4) flag = nums.get(4) ; 
				if (flag != 0.0) {
					deltaY =  nums.get(2) ; 
				} else {
					deltaX =  nums.get(2) ; 
				}
				rval = new AnArray() ;
				rval.add(new Object[] {new Complex(nums.get(0) + deltaX)}) ;
				rval.add(new Object[] {new Complex(nums.get(1) + deltaY)}) ;
			}
				break ;
			// Arc and free-text items have no end point and return null.
			case arc:
				 break ; 
			case line: {
				double x = 0.0 ;
				double y = 0.0 ;
				
				for (int i = 0; i < nums.size() ; i += 2) {
					x += nums.get(i) ;
					y += nums.get(i + 1) ;
				}
				rval = new AnArray() ;
				rval.add(new Object[] {new Complex(x)}) ;
				rval.add(new Object[] {new Complex(y)}) ;
			}
				break ; 
			case _STRING_:
				break ; 
		}
		return rval ; 
	}
	
	public static void main(String[] args) {
		LinkedList<BodyGraphic> tmp = createBodyGraphics(sample); 
		BodyGraphics graphics = new BodyGraphics() ; 
		graphics.graphics = tmp ;
		String rval = gson.toJson(graphics) ; 
		S.p("rval", rval) ;
		String foo = XMLLike.encapsEscaped("esc", rval) ; 
		S.p("foo", foo) ;
		GsonBuilder builder = new GsonBuilder();
		// The first Gson serialized compactly; the rebuilt one is used only for parsing back.
		builder.setPrettyPrinting() ; // The operative line.
		gson = builder.create() ;
		BodyGraphics mirror = gson.fromJson(rval, BodyGraphics.class);
 	}

	// A holder class for the JSON parser
	static class BodyGraphics {
		/**
		 * The single field that Gson maps to and from the JSON "graphics" array.
		 */
		LinkedList<BodyGraphic> graphics ;
	}
}
