package v;

/**
 * The priority stored with each option.
 */
public enum OptionValue {
	REQUIRED,
	OPTIONAL
}
