package v;

/**
 * Keys of use case options.
 */
public final class UseCaseConfig {
	/**
	 * Holds a t.Range.
	 */
	public static final OptionKey RANGE = new OptionKey("useCase.range");

	private UseCaseConfig() {
	}
}
