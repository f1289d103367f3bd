/*
 * Maps one String to another String through fOfS.
 */
package interfaces;

public interface FOfS {
  public String fOfS(String x);
}
