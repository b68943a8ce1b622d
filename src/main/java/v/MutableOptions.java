package v;

import n.Option;

/**
 * Options that can be set.
 */
public final class MutableOptions extends OptionsBundle {
	private MutableOptions(OptionsBundle source) {
		super(source);
	}

	public static MutableOptions create() {
		return new MutableOptions(null);
	}

	/**
	 * A copy of source's options.
	 */
	public static MutableOptions from(OptionsBundle source) {
		return new MutableOptions(source);
	}

	/**
	 * Sets the option, replacing any earlier value and priority of the key.
	 */
	public void insertOption(OptionKey key, OptionValue priority, Object value) {
		addOption(new Option(key, priority, value));
	}

	public void addOption(Option option) {
		options.put(option.key, option);
	}
}
