package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * A callback and the contract that parses its results.
 */
public final class CallbackAndContract {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public CallbackAndContract(ActivityResultCallback callback, ActivityResultContract contract) {
        this.callback = callback;
        this.contract = contract;
    }
}
