package q2;

import androidx.activity.ActivityResultRegistry;

import b.AppPrefs;

/**
 * What ActivityResultRegistry.register returns: the registry, the key and its contract.
 */
public final class Registration {
    public final ActivityResultRegistry registry;
    public final String key;
    public final AppPrefs contract;

    public Registration(ActivityResultRegistry registry, String key, AppPrefs contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }
}
