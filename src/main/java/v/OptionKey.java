package v;

/**
 * The key of one option. Keys are constants: two keys are equal only when they are the same object.
 */
public final class OptionKey {
	private final String name;

	public OptionKey(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
