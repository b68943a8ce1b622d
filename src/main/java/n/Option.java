package n;

import v.OptionKey;
import v.OptionValue;

/**
 * One option: its key, priority and value.
 */
public final class Option {
	public final OptionKey key;
	public final OptionValue priority;
	public final Object value;

	public Option(OptionKey key, OptionValue priority, Object value) {
		this.key = key;
		this.priority = priority;
		this.value = value;
	}
}
