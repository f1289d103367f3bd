/*
 * Compares strings in a natural order that reads digit runs as numbers, and rewrites strings into
 * file-name-safe forms.
 */
package utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
  static final S               myS    = new S();
  static final Pattern         digits = Pattern.compile("(^\\d+)(.*)");
  static final Pattern         notDigits = Pattern.compile("(^\\D+)(.*)");

  /**
   * Walks both strings one run at a time: digit runs compare by numeric value, so "file9" sorts
   * before "file10", and non-digit runs ignore case; a case-only difference is kept as a last
   * tie-breaker.
   */
  public static int stringCompare(String str1, String str2) {
    int ifNothingElse = 0;
    while (str1.length() != 0 && str2.length() != 0) {
      Matcher m1 = digits.matcher(str1);
      Matcher m2 = digits.matcher(str2);
      Matcher m3 = notDigits.matcher(str1);
      Matcher m4 = notDigits.matcher(str2);

      if (m1.lookingAt() && m2.lookingAt()) {
        String s1 = m1.group(1);
        String s2 = m2.group(1);
        // With leading zeros stripped, a longer run is a larger number: "10" against "9" gives
        // lengths 2 and 1.
        String p1 = s1.replaceAll("^0+", "");
        String p2 = s2.replaceAll("^0+", "");
        Integer len1 = p1.length();
        Integer len2 = p2.length();
        int tmp = len1.compareTo(len2);
        if (tmp != 0) return tmp;
        /* If lengths equal, simple  comparison works... */
        tmp = p1.compareTo(p2);
        if (tmp != 0) return tmp;
        
        // Equal values with different padding still order: "007" comes before "7".
        tmp = s1.compareTo(s2);
        if (tmp != 0) return tmp;
       
        str1 = m1.group(2);
        str2 = m2.group(2);
      } else if (m3.lookingAt() && m4.lookingAt()) {
        String tmp1 = m3.group(1);
        String tmp2 = m4.group(1);

        int cmp = tmp1.toLowerCase().compareTo(tmp2.toLowerCase());
        if (cmp != 0) return cmp;

        // Reversed operands, so "a" sorts before "A"; only the first such difference is kept.
        cmp = tmp2.compareTo(tmp1);
        if (ifNothingElse == 0) ifNothingElse = cmp;
        str1 = m3.group(2);
        str2 = m4.group(2);
      } else {
        /* One string starts with digits, the other doesn't; do simple string comparison... */
        return str1.compareTo(str2);
      }
    }
    // Once either string runs out, the shorter remainder comes first; with both empty the kept
    // case difference decides.
    int cmp = str1.compareTo(str2);
    if (cmp == 0) cmp = ifNothingElse;
    return cmp;
  }

  /*
   * Make sure that the least surprising transformations take place
   **/
  public String makeFileNameSafe(String rval) {
    rval = rval.replaceAll("\\s", "_");
    rval = rval.replaceAll("\\(", "_lp_");
    rval = rval.replaceAll("\\)", "_rp_");
    rval = rval.replaceAll("\\.", "p");
    rval = rval.replaceAll("/", "_fs_");
    rval = rval.replaceAll("\\\\", "_bs_");
    rval = rval.replaceAll("<", "");
    rval = rval.replaceAll(">", "");
    rval = rval.replaceAll("\"", "_dq_");
    rval = rval.replaceAll("'", "_sq_");
    rval = rval.replaceAll("\\:", "_cln_");
    rval = rval.replaceAll("\\;", "_scln_");
    return rval;
  }
  
  static final Pattern alphanumeric = Pattern.compile("^(\\w+)(.*)$");
  /**
   * Keeps runs of word characters and turns each other char into its code between underscores: "a
   * b.c" gives "a_32_b_46_c".
   */
  public static final String makeSafeFileName(String s) {
    String rval = "";
    while (s.length() != 0)  {
      Matcher m = alphanumeric.matcher(s);
      if (m.lookingAt()) {
       rval += m.group(1);
       s = m.group(2);
      } else {
        int ch = (int) s.charAt(0);
        s = s.substring(1);
        rval += "_" + ch + "_";
      }
    }
    return rval;
  }
}
