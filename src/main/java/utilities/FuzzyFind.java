package utilities;

import java.util.ArrayList;

/** fuzzy matching of a string against a list of candidates; run main for a small test */
public class FuzzyFind {
	public static class Result {
		public double value;
		public String what;
		public Result(double d, String w) {
			value = d;
			what = w;
		}
		public String toString() {
			return what + " " + value;
		}
	}
	/**
	 * Every substring of length sz, one per start position. "abc" with 2 gives "ab" and "bc"; a
	 * string shorter than sz gives an empty list.
	 */
	static ArrayList<String> pieces(String s, int sz) {
		ArrayList<String> rval = new ArrayList<String>();
		for (int i = 0; i <= s.length()-sz; i++) {
			rval.add(s.substring(i, i+sz));
		}
		return rval;
	}

	static double smallfuzzy(String candidate, String what) {
		// The leading "_" gives the first letter a pair of its own, so matching starts weigh in.
		ArrayList<String> wPieces = pieces("_" + what, 2);
		ArrayList<String> cPieces = pieces("_" + candidate, 2);

		double commonStart = commonStart(candidate,what);
		double lengthDiff = Math.abs(candidate.length()-what.length());
		// Any length difference costs exactly 1, however large.
		lengthDiff = Math.signum(lengthDiff);

		double common = 0;
		for (String w : wPieces) {
			if (cPieces.contains(w)) {
				// Removing the matched piece lets each candidate piece pair with only one piece of
				// what.
				cPieces.remove(w);
				common+=1;
			}
		}
		double rslt = (commonStart-lengthDiff + 2*common) / (commonStart  + candidate.length() + what.length());
		return rslt;
	}

	/**
	 * Scores shared substrings, each weighted by its length squared. With "dog" against "doug": d,
	 * o and g give 3, "do" gives 4, minus 1 for length, plus 2 for the common start, total 8.
	 */
	static double fuzzy(String candidate, String what) {

		double count = 0;
		int maxSize = min(what.length(),candidate.length());
		// sz stops below the shorter length, so a whole-string match is not counted here;
		// commonStart supplies it.
		for (int sz=1; sz < maxSize; sz++) {
			ArrayList<String> wPieces = pieces(what, sz);
			ArrayList<String> cPieces = pieces(candidate, sz);
			for (String p : wPieces) {
				if (cPieces.contains(p)) {
					count += p.length()*p.length();
					cPieces.remove(p);
				}
			}
		}
		count -= Math.abs(candidate.length()-what.length());
		count += commonStart(candidate,what);
		return count;
	}
	/** @return a number indicating how many beginning characters overlap */
	static int commonStart(String a, String b) {
		// Only b is trimmed; a is compared as given.
		b = b.trim();
		int i=0;
		for (; i<a.length() && i<b.length(); i++) {
			if (a.charAt(i) != b.charAt(i)) break;
		}
		return i;
	}
	static S myS = new S();
	/** this method tries to take a string and find the closest match from a given list of strings
	 * e.g. in=['apple', 'pear', 'pair', 'apears', 'piper'], what='pears' then roughly   fuzzFind{ [0].value > [1].value > [2].value ...}
	 * this code needs tuning. beware meddling.
	 * @param in
	 * @param what
	 * @return a list of possible combinations sorted so 0 is most likely discending to least likely
	 */
	public static ArrayList<Result> fuzzyFind(String[] in, String what) {
		ArrayList<Result> rslts = new ArrayList<Result>();
		// Scoring ignores case, but each Result keeps the candidate's own spelling.
		what = what.toLowerCase();
		for (String candidate : in) {
			String s = candidate.toLowerCase();
			double value = fuzzy(s, what);
			rslts.add(new Result(value,candidate));
			// Pruning after every add keeps at most three results.
			prune(rslts);
		}
		sort(rslts);
		for (int i=1; i<rslts.size(); ) {
			if (rslts.get(i).value > rslts.get(0).value*2) rslts.remove(i);
			else i++;
		}
		return rslts;
	}
	static void sort(ArrayList<Result> rslts) {
		for (int i=0; i<rslts.size(); i++) {
			for (int j=i+1; j<rslts.size(); j++) {
				if (rslts.get(j).value > rslts.get(i).value) {
					Result tmp = rslts.get(i);
					rslts.set(i, rslts.get(j));
					rslts.set(j, tmp);
				}
			}
		}
	}
	/**
	 * Removes at most one duplicate name per call, the lower-scoring copy after the sort.
	 * Otherwise it drops the lowest result once there are more than three.
	 */
	static void prune(ArrayList<Result> rslts) {
		sort(rslts);
		for (int i=0; i<rslts.size(); i++) {
			for (int j=i+1; j<rslts.size(); j++) {
				if (rslts.get(i).what.equals(rslts.get(j).what)) { // duplicates very low probability
					rslts.remove(j);
					return;
				}
			}
		}
		if (rslts.size()>3) rslts.remove(rslts.size()-1);
		return;
	}

	static String dict[] = {"dot"
		, "dog", "doog", "ssceName", "honda", "ComputeInternals", "master", "hourse", "house", "horse"};

	static String tests[] = {"doug", "ssce", "hyundai", "computeinternals", "Computethings", "hose", "dot"};

	/**
	 * dp[i][j] is the edit distance between the first i chars of x and the first j of y; "house"
	 * to "horse" gives 1.
	 */
	public static int levenshstein(String x, String y) {
		int[][] dp = new int[x.length() + 1][y.length() + 1];
 
		for (int i = 0; i <= x.length(); i++) {
			for (int j = 0; j <= y.length(); j++) {
				if (i == 0) {
					dp[i][j] = j;
				}
				else if (j == 0) {
					dp[i][j] = i;
				}
				else {
					dp[i][j] = min(dp[i - 1][j - 1] 
					 + costOfSubstitution(x.charAt(i - 1), y.charAt(j - 1)), 
					  dp[i - 1][j] + 1, 
					  dp[i][j - 1] + 1);
				}
			}
		}
 
		int rval = dp[x.length()][y.length()];
		return rval;
	}
 
	static int min(int... numbers) {
		// With no arguments the result is Integer.MAX_VALUE.
		int rval = Integer.MAX_VALUE;
		for (int i : numbers) rval =  Math.min(rval, i);
		return rval;
	}
 
	static int costOfSubstitution(char a, char b) {
		if (a == b) return 0;
		return 1;
	}
 
	public static void main(String[] args) {
		for (String t : tests) {
			S.p("t", t, rank(fuzzyFind(dict, t),t));
		}
	}
	/** describe the likely matches as text
	 * @param rslts
	 * @param what 
	 * @return the suggestion text, or null if there is none
	 */
	public static String rank(ArrayList<Result> rslts, String what) {
		String rslt = "";
		// Half of Double.MIN_VALUE rounds to zero, so a negative first value stops the loop and
		// null is returned.
		double lastValue = Double.MIN_VALUE;
		String prefix = "";
		for (Result r : rslts) {
			if (what.equalsIgnoreCase(r.what)) return "(maybe: '"+r.what +"' ...Capitalization)";
			// Stops once a value falls below half of the one before; values 10, 6, 2.5 keep only
			// the first two.
			if (r.value < lastValue/2) break;
			lastValue = r.value;
			rslt = rslt + prefix + "'" + r.what + "'";
			prefix = " or ";
		}
		if (rslt.equals("")) return null;
		return "(maybe:" +rslt + ")";
	}

}
