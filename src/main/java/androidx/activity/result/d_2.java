package androidx.activity.result;

import b.AppPrefs;

/**
 * A callback and the contract that parses its results.
 */
public final class d_2 {
    public final c_2 a;
    public final AppPrefs b;

    public d_2(c_2 a, AppPrefs b) {
        this.a = a;
        this.b = b;
    }
}
