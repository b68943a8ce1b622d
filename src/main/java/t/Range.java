package t;

/**
 * A range from lower to upper.
 */
public final class Range {
	/**
	 * The range used when none is set.
	 */
	public static final Range DEFAULT = new Range(0, 0);

	public final int lower;
	public final int upper;

	public Range(int lower, int upper) {
		this.lower = lower;
		this.upper = upper;
	}
}
