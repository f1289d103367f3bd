/*
 * How differential evolution picks its base row: at random, or the best row.
 */
package optimization;

public enum Select {
RANDOM, BEST}
