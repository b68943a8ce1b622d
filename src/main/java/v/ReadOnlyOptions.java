package v;

/**
 * Options that can only be read.
 */
public final class ReadOnlyOptions extends OptionsBundle {
	public static final ReadOnlyOptions EMPTY = new ReadOnlyOptions(null);

	private ReadOnlyOptions(OptionsBundle source) {
		super(source);
	}

	/**
	 * A copy of source's options.
	 */
	public static ReadOnlyOptions from(MutableOptions source) {
		return new ReadOnlyOptions(source);
	}
}
