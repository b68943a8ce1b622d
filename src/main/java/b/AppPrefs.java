package b;

import android.content.Intent;

/**
 * The contract that the caller hands in: it turns a raw result into the callback's value.
 */
public interface AppPrefs {
    Object parseResult(Intent data, int resultCode);
}
