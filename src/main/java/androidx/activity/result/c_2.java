package androidx.activity.result;

/**
 * A result callback, as held in d_2.
 */
public interface c_2 {
}
