/*
 * Links request codes, string keys, callbacks and pending results, so a result reaches its
 * callback whether it arrives before or after registration. register gives each new key a unique
 * random request code, records the callback with its contract, and then delivers any result
 * already waiting for that key. dispatchResult finds the key by request code and either delivers
 * the parsed result at once or stores the raw result in savedResults until register runs.
 */
package androidx.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.CallbackAndContract;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;

import q2.Registration;

import t4.RandomSource;

/**
 * Registry for the results of activity results.
 */
public final class ActivityResultRegistry {

    /**
     * requestCodeToKey and keyToRequestCode are filled together in register, so each is the exact
     * inverse of the other.
     */
    public final HashMap requestCodeToKey = new HashMap();
    public final HashMap keyToRequestCode = new HashMap();
    public final HashMap keyToContract = new HashMap();
    /**
     * dispatchResult delivers directly only for keys in this list and removes each key once it has
     * been delivered.
     */
    public ArrayList pendingResultKeys = new ArrayList();

    public final transient HashMap callbacksByKey = new HashMap();

    /**
     * pendingResults holds already parsed outputs, while savedResults holds raw ActivityResult
     * parcelables, both stored under the string key.
     */
    public final HashMap pendingResults = new HashMap();
    public final Bundle savedResults = new Bundle();

    /**
     * Delivers a result to the callback registered for the request code, or saves it
     * until a callback is registered.
     *
     * @return false if no key is registered for the request code
     */
    public final boolean dispatchResult(final int requestCode, int resultCode,
                                        Intent data) {
        String key = (String) requestCodeToKey.get(requestCode);
        if (key == null) {
            return false;
        }

        CallbackAndContract callbackAndContract = (CallbackAndContract) callbacksByKey.get(key);
        ActivityResultCallback callback;
        // Direct delivery needs a registered entry, a non-null callback and the key listed in
        // pendingResultKeys; if any of these is missing, the raw result is parked instead.
        if (callbackAndContract != null && (callback = callbackAndContract.callback) != null
                && pendingResultKeys.contains(key)) {
            callback.onActivityResult(callbackAndContract.contract.parseResult(resultCode,
                    data));
            pendingResultKeys.remove(key);
        } else {
            // Remove any parsed pending result
            pendingResults.remove(key);
            ActivityResult pendingResult = new ActivityResult(resultCode, data);
            // Save the intent for later
            savedResults.putParcelable(key, pendingResult);
        }
        // True means only that the request code was known, whether the result was delivered or
        // saved.
        return true;
    }

    /**
     * Register a key to activity result callback.
     */
    public final Registration register(final String key,
                                       final ActivityResultContract contract,
                                       final ActivityResultCallback callback) {
        // A key that was registered before keeps its request code, so registering it again only
        // replaces the callback and contract.
        Integer requestCode = (Integer) keyToRequestCode.get(key);
        if (requestCode == null) {
            // nextInt(2147418112) gives 0 to 2147418111, so adding 65536 yields codes from 65536
            // to 2147483647 without overflow; the loop draws again while the code is taken.
            do {
                requestCode = Integer.valueOf(RandomSource.defaultRandom.getImpl().nextInt(2147418112) + 65536);
            } while (requestCodeToKey.containsKey(requestCode));
            requestCodeToKey.put(requestCode, key);
            keyToRequestCode.put(key, requestCode);
        }
        callbacksByKey.put(key, new CallbackAndContract(callback, contract));

        if (pendingResults.containsKey(key)) {
            final Object output = pendingResults.get(key);
            // Remove any parsed pending result
            pendingResults.remove(key);
            // Dispatch it through to the callback
            callback.onActivityResult(output);
        }

        // A raw result saved by dispatchResult is parsed with the contract passed here, after any
        // parsed output above has already been delivered.
        final ActivityResult pendingResult = savedResults.getParcelable(key);
        if (pendingResult != null) {
            savedResults.remove(key);
            callback.onActivityResult(contract.parseResult(pendingResult.getResultCode(),
                    pendingResult.getData()));
        }

        return new Registration(this, key, contract);
    }
}
