package h2;

/**
 * One part of an e0.ValueRange.
 */
public class ValueHolder {
}
