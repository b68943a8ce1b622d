/*
 * A plain holder whose constructor sets the registry, key and contract once; the final public
 * fields then expose them unchanged, so the three stay tied to one register call.
 */
package q2;

import androidx.activity.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * What ActivityResultRegistry.register returns: the registry, the key and its contract.
 */
public final class Registration {
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultContract contract;

    public Registration(ActivityResultRegistry registry, String key, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }
}
