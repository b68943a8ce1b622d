package v;

/**
 * Keys of capture session options.
 */
public final class SessionOptions {
	/**
	 * Holds an e0.ValueRange, whose parts mergeConfigs merges.
	 */
	public static final OptionKey VALUE_RANGE = new OptionKey("session.valueRange");

	private SessionOptions() {
	}
}
