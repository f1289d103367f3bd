/*
 * Predicate that tests a String and returns a boolean.
 */
package interfaces;

public interface bOfS {
  public boolean	b(String x);
  
}
