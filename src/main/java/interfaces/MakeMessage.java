package interfaces;

/**
 * Returns a String when called, so the text is built only when f runs.
 */
public interface MakeMessage{
    public String f();
}
