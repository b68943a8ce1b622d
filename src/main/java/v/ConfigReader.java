package v;

/**
 * Reads options by key.
 */
public interface ConfigReader {
	OptionKey CAMERA_CONFIG = new OptionKey("camera.config");
	OptionKey ROTATION = new OptionKey("rotation");
	OptionKey PRIMARY_FLAG = new OptionKey("flag.primary");
	OptionKey SECONDARY_FLAG = new OptionKey("flag.secondary");

	/**
	 * Throws IllegalArgumentException when the option is unset.
	 */
	Object retrieveOption(OptionKey key);

	Object retrieveOptionOrDefault(OptionKey key, Object defaultValue);
}
