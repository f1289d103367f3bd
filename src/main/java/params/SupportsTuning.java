package params;

/**
 * Tuning support: a value can be set from text, or stepped by a number of
 * mouse-wheel clicks using a pair of scaling values.
 */
public interface SupportsTuning {
    /**
     * Sets the value from text; the result reports whether it was accepted.
     */
    public boolean tuneSet(String to);
    public boolean tuneDo(int clicks, double clickScale,double controlScale);

}
