/*
 * Supplies a String key for an object through getKey.
 */
package interfaces;

public interface HasHashKey {
  public String getKey();
}
