/*
 * Stores options in insertion order keyed by OptionKey, copying a source bundle's entries when
 * constructed. Reads of value or priority go through find, which turns a missing key into
 * IllegalArgumentException, while retrieveOptionOrDefault returns the fallback instead.
 */
package v;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import n.Option;

/**
 * A set of options, each with its priority and value.
 */
public abstract class OptionsBundle implements ConfigReader {
	final Map<OptionKey, Option> options = new LinkedHashMap<>();

	OptionsBundle(OptionsBundle source) {
		if (source != null) {
			// putAll copies the entries into this bundle's own map, so later puts on either bundle
			// stay separate.
			options.putAll(source.options);
		}
	}

	public Set<OptionKey> listOptions() {
		return Collections.unmodifiableSet(options.keySet());
	}

	@Override
	public Object retrieveOption(OptionKey key) {
		return find(key).value;
	}

	@Override
	public Object retrieveOptionOrDefault(OptionKey key, Object defaultValue) {
		Option option = options.get(key);
		return option != null ? option.value : defaultValue;
	}

	public OptionValue getOptionPriority(OptionKey key) {
		return find(key).priority;
	}

	private Option find(OptionKey key) {
		Option option = options.get(key);
		if (option == null) {
			throw new IllegalArgumentException("Option does not exist: " + key);
		}
		return option;
	}
}
