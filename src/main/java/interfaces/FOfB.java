/*
 * Callback that takes one boolean and returns nothing.
 */
package interfaces;

public interface FOfB {
    public void f(boolean b);
}
