/*
 * Callback with no arguments and no result, run for effect.
 */
package interfaces;

public interface FOfV {
    public void f();
}
