/*
 * Callback that takes no argument and returns an Object.
 */
package interfaces;

public  interface FOfNil {
  public Object f();
}
