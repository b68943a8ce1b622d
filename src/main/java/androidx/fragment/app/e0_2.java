package androidx.fragment.app;

import androidx.activity.result.c_2;

/**
 * The caller's result callback; the library's caller implements it.
 */
public interface e0_2 extends c_2 {
    /**
     * Receives the parsed result.
     */
    void b(Object result);
}
