/*
 * Drives ActivityResultRegistry directly and inspects its keyToRequestCode map and
 * pendingResultKeys set. The contract turns a result into its intent action and code, so a
 * delivery shows up in results as text such as "done 7". A dispatched result reaches the callback
 * at once when its key is pending; otherwise it is held until the key is registered again.
 */
package androidx.activity

import android.content.Intent
import android.content.Context
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityResultRegistryTest {
    private val registry = ActivityResultRegistry()
    private val results = mutableListOf<Any>()
    private val callback = ActivityResultCallback<String> { results += it }
    private val contract = object : ActivityResultContract<Intent, String>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = "${intent?.action} $resultCode"
    }
    private val data = Intent("done")

    /**
     * The request code that register assigned to key, read from the registry's map.
     */
    private fun requestCode(key: String) = registry.keyToRequestCode[key] as Int

    @Test
    fun pendingResultIsDeliveredAtOnce() {
        registry.register("key", contract, callback)
        registry.pendingResultKeys.add("key")
        assertTrue(registry.dispatchResult(requestCode("key"), 7, data))
        assertEquals(listOf("done 7"), results)
        assertFalse(registry.pendingResultKeys.contains("key"))
    }

    @Test
    fun resultIsSavedUntilTheNextRegisterAndDeliveredOnce() {
        registry.register("key", contract, callback)
        // With the key not pending, the result is held rather than delivered; the next register
        // passes it to the callback, and the one after finds nothing left, so it arrives once.
        assertTrue(registry.dispatchResult(requestCode("key"), 7, data))
        assertEquals(emptyList<Any>(), results)
        registry.register("key", contract, callback)
        registry.register("key", contract, callback)
        assertEquals(listOf("done 7"), results)
    }

    @Test
    fun unknownRequestCodeDeliversNothing() {
        registry.register("key", contract, callback)
        assertFalse(registry.dispatchResult(requestCode("key") + 1, 7, data))
        assertEquals(emptyList<Any>(), results)
    }

    @Test
    fun keyKeepsItsRequestCode() {
        registry.register("key", contract, callback)
        val code = requestCode("key")
        registry.register("key", contract, callback)
        assertEquals(code, requestCode("key"))
        // Registering a key again keeps its first code, and that code is at least 65536.
        assertTrue(code >= 65536)
    }
}
