/*
 * Stores named Double values in a loosely typed list of tags, finding entries by exact name and
 * creating the list on the first put.
 */
package utilities;

import java.util.ArrayList;

public class Tags {
  public class NamedDouble { String name; Double val; 
    public NamedDouble(String n, Double v) { name = n; val = v;}
  }
  public static NamedDouble findNamedDouble(ArrayList<Object> tags, String n) {
    if (tags==null) return null;
    for (Object o: tags)
      if ((o instanceof NamedDouble) && n.equals(((NamedDouble)o).name)) return (NamedDouble) o;
    
    return null;
  }

  /**
   * Callers must keep the returned list, since a null input yields a new one; an existing name
   * gets its value replaced, otherwise one entry is appended.
   */
  public static ArrayList<Object> putNamedDouble(ArrayList<Object> tags, String n, Double d) {
    if (tags==null) tags = new ArrayList<Object>();
    NamedDouble rval = findNamedDouble(tags, n);
    // NamedDouble is an inner class, so a throwaway Tags supplies its enclosing instance.
    if (rval==null) tags.add(rval = new Tags().new NamedDouble(n,d));
    rval.val = d;
    return tags;
  }

  public static Double getNamedDouble(ArrayList<Object> tags, String n) {
    NamedDouble rval = findNamedDouble(tags, n);
    if (rval==null) return null;
    return rval.val;
  }

  public static NamedDouble makeNamedDouble(String string, double real) {
    NamedDouble rval  = new Tags().new NamedDouble(string, real);
    return rval;
  }
}
