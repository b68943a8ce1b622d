package e0;

import h2.ValueHolder;

/**
 * A range of two parts and a mode. A null part or a mode of 0 is unset.
 */
public final class ValueRange {
	public final ValueHolder first;
	public final ValueHolder second;
	public final int mode;

	public ValueRange(ValueHolder first, ValueHolder second, int mode) {
		this.first = first;
		this.second = second;
		this.mode = mode;
	}
}
