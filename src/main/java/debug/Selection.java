/*
 * Holds a dotted path built up from nested pages and its kind; only ELEMENT paths take an
 * enclosing name as prefix.
 */
package debug;

public class Selection {
  String text;
  Type  type;
  
  static enum Type {VALUE, ELEMENT, NONE};
  
  public Selection(String s, Type t) {
    type = t;
    text = s;
  }
  
  
  public void prepend(String s) {
    if (type == Type.VALUE) return;
    if (type == Type.ELEMENT) {
      if (text.equals("")) {
        text = s;
      }
      else {
        text = s + "." + text;
      }
    }
    if (type == Type.NONE) {
      
    }
  }
}
