/*
 * Outcomes a run records: goal reached, flat values, or failure.
 */
package optimization;

public enum Result {
	ReachedGoal, Flat, Failed
};
