/*
 * Parses one number from a string starting at a given offset. It tries binary, hexadecimal, the
 * optional MAC and IPv4 forms, then decimal or scientific text with an optional one-letter scale
 * suffix. It fills the public fields value and end, where end is the absolute index just past the
 * text read, and sets tookSome on success. Constructor option bits enable MAC (2) and IPv4 (4),
 * and bit 8 makes a leading sign stop parsing. Static helpers convert wire gauge to diameter and
 * back.
 */
package interp;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyValueOf {
	public boolean tookSome = false;
	public int end;
	public double value;
	String workset;
	long options = 0;
	public static final Pattern startsWithSign = Pattern.compile("\\s*([+-])");
	public static final Pattern octalPattern = Pattern.compile("\\s*([+-])?0([0-7_]*)");
	public static final Pattern binaryPattern = Pattern.compile("\\s*([+-])?0b([01_]+)",Pattern.CASE_INSENSITIVE);
	
	public static final Pattern macPattern = Pattern.compile("\\s*([0-9a-f]{2}):([0-9a-f]{2}):([0-9a-f]{2}):([0-9a-f]{2}):([0-9a-f]{2}):([0-9a-f]{2})",Pattern.CASE_INSENSITIVE);
	public static final Pattern ipPattern = Pattern.compile("\\s*([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)");
	public static final Pattern hexPattern = Pattern.compile("\\s*([+-])?0x([0123456789abcdef_]+)",Pattern.CASE_INSENSITIVE);
	public static final Pattern sciPattern0 = Pattern.compile("\\s*([+-]?[0-9][0-9_]*\\.[0-9_]*[e][+-]?[0-9]+)",Pattern.CASE_INSENSITIVE);
	public static final Pattern sciPattern2 = Pattern.compile("\\s*([+-]?[0-9][0-9_]*[e][+-]?[0-9][0-9_]*)",Pattern.CASE_INSENSITIVE);
	public static final Pattern double0=Pattern.compile("\\s*([+-]?[0-9][0-9_]*\\.[0-9]*)");
	public static final Pattern double1=Pattern.compile("\\s*([+-]?\\.[0-9][0-9_]*)");
	public static final Pattern double2=Pattern.compile("\\s*([+-]?[0-9][0-9_]*)");

	Matcher matcher;
	
	/**
	 * Accumulates digits in base digits.length() after dropping underscores, lowercasing each
	 * character before lookup; with hex digits "1f" gives 1*16+15 = 31.
	 */
	long integerValue(String s,String digits) {
		long rval = 0;
		s = s.replaceAll("_", "");
		for(int i=0;i<s.length();i++) {
			rval = rval*digits.length()+digits.indexOf(s.substring(i,i+1).toLowerCase());
		}
		return rval;
	}
	
	/**
	 * lookingAt anchors at the start of workset without needing the rest to match, and the matcher
	 * is kept so the caller can read the groups of the last pattern tried.
	 */
	boolean matches(Pattern pattern) {
		matcher = pattern.matcher(workset);
		return matcher.lookingAt();
	}
	
	boolean optn(long option) {
		if (0!=(option&options)) {
			return true;
		}
		return false;
	}
	
	/**
	 * A unit letter's index selects its factor, so "3k" becomes 3*1e3 = 3000; 'k' and 'K' both
	 * mean 1e3, and 'g' has no factor because the constructor treats it as a gauge before
	 * indexing.
	 */
	static String units = "zafpnumkKMGTPg";
	static double[] factors = new double[] {1e-21,1e-18,1e-15,1e-12,1e-9,1e-6,1e-3,1e3,1e3,1e6,1e9,1e12,1e15};
	public static double diameterFromGauge(double awg) {
		// diam = 0.005*(92^((36-awg)/39))
		double tmp = Math.log(92)*((36-awg)/39);
		double rval = 0.005 * Math.exp(tmp);
		// With awg 36 the exponent is zero, so the result is 0.005 + 0.243e-6 = 0.005000243.
		return rval+0.243e-6;
	}
	
	/**
	 * Keys are the exact doubles computed for gauges 0 to 99, so gaugeFromDiameterInInches finds
	 * only diameters produced by this same formula.
	 */
	static HashMap<Double,String> initDiaToGauge() {
		HashMap<Double,String> rval = new HashMap<Double,String>();
		for(int gauge=0;gauge<100;gauge++) {
			double val = diameterFromGauge(gauge);
			
			rval.put(val,gauge+"g");
		}
		return rval;
	}
	
	static HashMap<Double,String> initApproxDiaToGauge() {
		HashMap<Double,String> rval = new HashMap<Double,String>();
		for(int gauge=0;gauge<100;gauge++) {
			double val = diameterFromGauge(gauge);
			
			// Rounding to six decimals here and at lookup lets near values meet on one key; if two
			// gauges round alike, the later, higher gauge wins.
			val = (double)Math.round(val * 1000000)/1000000;
			rval.put(val,gauge+"g");
		}
		return rval;
	}
	
	final static HashMap<Double,String> diaToGauge = initDiaToGauge();
	final static HashMap<Double,String> approxDiaToGauge = initApproxDiaToGauge();
	
	public static String gaugeFromDiameterInInches(double diam) {
		return diaToGauge.get(diam);
	}
	
	public static String approxGaugeFromDiameterInInches(double diam) {
		return approxDiaToGauge.get((double)Math.round(diam * 1000000)/1000000);
	}
	
	public MyValueOf(String e,int start,long... ops) {
		for(long o:ops) {
			options |= o;
		}
		workset = e.substring(start);
		// A leading sign under option 8 returns before end is set, leaving end at 0 and tookSome
		// false.
		if (optn(8)) {
			if (matches(startsWithSign)) {
				return;
			}
		}
		end = start;		
		String sign = null;
		// Binary and hexadecimal go before the decimal patterns, which would otherwise read only
		// the leading "0" of "0x10".
		if (matches(binaryPattern)) {
			sign = matcher.group(1);
			value = integerValue(matcher.group(2),"01");
			end = start+matcher.end();
		} else if (matches(hexPattern)) {
			sign = matcher.group(1);
			value = integerValue(matcher.group(2),"0123456789abcdef");
			end = start+matcher.end();
		} else if (optn(2)&&matches(macPattern)) {
			// The six hex pairs combine big-endian from value's default of 0, so 00:00:00:00:01:02
			// yields 1*256+2 = 258.
			for(int g=1;g<=6;g++) {
				value = value*256 + integerValue(matcher.group(g),"0123456789abcdef");
			}
			end = start+matcher.end();
		} else if (optn(4)&&matches(ipPattern)) {
			for(int g=1;g<=4;g++) {
				value = value*256 + Integer.valueOf(matcher.group(g));
			}
			end = start+matcher.end();
		} else if (matches(sciPattern0)||
						   matches(sciPattern2)||
						   matches(double0)||
						   matches(double1)||
						   matches(double2)) {
			// The || chain stops at the first match, so matcher holds that pattern; Double.valueOf
			// ignores the leading whitespace in group 0, and the sign stays in the text, leaving
			// sign null.
			String str = matcher.group(0).replaceAll("_","");
			value = Double.valueOf(str);
			end = start+matcher.end();
			if (matcher.end()<workset.length()) {
				// Only the one character right after the number is tried as a unit; if it is one,
				// end moves past it, and "12g" replaces value with the diameter of gauge 12.
				String unit = workset.substring(matcher.end(),matcher.end()+1);
				int tmp = units.indexOf(unit);
				if (tmp>=0) {
					end++;
					if (unit.equals("g")) {
						value = diameterFromGauge(value);
					} else {
						value *= factors[tmp];
					}
				}
			}
		} else if (matches(octalPattern)) {
			sign = matcher.group(1);
			value = integerValue(matcher.group(2),"01234567");
			end = start+matcher.end();
		} else {
			return;
		}
		if ("-".equals(sign)) {
			value *= -1;
		}
		tookSome = true;
	}
	
	/**
	 * Prints a message on a wrong value or unconsumed text; nothing is thrown.
	 */
	void check(String s, double expect,int... offsets) {
		MyValueOf mvo = new MyValueOf(s,offsets.length>0?offsets[0]:0);
		if (mvo.value!=expect) {
			System.out.println("didn't match values:"+mvo.value+" and "+expect);
		}
		if (mvo.end!=s.length()) {
			System.out.println("Didn't consume all of:"+s+" only:"+mvo.end);
		}
	}
	
	/**
	 * "12x" stops with end 2 of 3 and yields null; text with no number leaves end at 0 and yields
	 * null too.
	 */
	public static Double valueOf(String s) {
		if (s.length()==0) {
			return null;
		}
		MyValueOf mvo = new MyValueOf(s,0);
		if (mvo.end!=s.length()) {
			return null;
		} else {
			return mvo.value;
		}
	}
	
	public MyValueOf() { }
	
	public void test() {
		check("0",0);
		check("abc123",123,3);	// offset by 3 cuz ignore prefix
		check("1P",1.00e15);
		check("3k",3000);
		check("1a",1.00e-18);
		check("010",8);
		check("0b0100",4);
		check("0x10",16);
		check("1.2",1.2);
		check(" .2",0.2);
		check("1.",1.0);
		check("1e1",10.0);
		check("1e-1",0.1);
		check("-1e-1",-0.1);
		check("1234",1234);
		check("1.2e-1",0.12);
		check(" .2e-1",0.02);
		check("1.e-1",0.1);
	}
}
