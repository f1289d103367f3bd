/*
 * Callback that takes one int argument and returns nothing.
 */
package interfaces;

public  interface FOfInt {
  public void f(int i);
}
