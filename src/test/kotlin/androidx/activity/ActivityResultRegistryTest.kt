package androidx.activity

import android.content.Intent
import androidx.fragment.app.e0_2
import b.AppPrefs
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
    private val callback = e0_2 { results += it }
    private val contract = AppPrefs { data, resultCode -> "${data.action} $resultCode" }
    private val data = Intent("done")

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
        assertTrue(code >= 65536)
    }
}
