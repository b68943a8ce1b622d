/*
 * Checks ActivityHelper's static helpers under Robolectric: merging option bundles and their range
 * parts, typed option reads with and without defaults, int codes mapped to names and view
 * visibility, string joins, service lookups and throwing guards. Inputs are built fresh in each
 * test, mostly through options, and only returned values and side effects are asserted. The three
 * fixed OptionKeys match by identity, so reads must use the same instances.
 */
package androidx.activity

import a5.DefaultServiceA
import a5.DefaultServiceB
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import e0.ValueRange
import h2.ValueHolder
import n.Option
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import p3.Intrinsics
import t.Range
import v.CameraConfig
import v.ConfigProvider
import v.ConfigReader
import v.MutableOptions
import v.OptionKey
import v.OptionValue
import v.ReadOnlyOptions
import v.SessionOptions
import v.UseCaseConfig

@RunWith(RobolectricTestRunner::class)
class ActivityHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val shared = OptionKey("shared")
    private val onlyOld = OptionKey("onlyOld")
    private val onlyNew = OptionKey("onlyNew")

    /**
     * Inserts the triples in order into a new MutableOptions; a repeated key would keep only its
     * last priority and value.
     */
    private fun options(vararg entries: Triple<OptionKey, OptionValue, Any?>) =
        MutableOptions.create().apply { entries.forEach { insertOption(it.first, it.second, it.third) } }

    @Test
    fun mergeConfigsLetsOldWinAndKeepsEveryKey() {
        val old = options(Triple(shared, OptionValue.REQUIRED, "old"), Triple(onlyOld, OptionValue.OPTIONAL, 1))
        val new = options(Triple(shared, OptionValue.OPTIONAL, "new"), Triple(onlyNew, OptionValue.OPTIONAL, 2))
        // shared sits in both bundles, and the old REQUIRED "old" beats the new OPTIONAL "new",
        // value and priority alike; keys found on one side only carry over unchanged.
        val merged = ActivityHelper.mergeConfigs(old, new)
        assertEquals(setOf(shared, onlyOld, onlyNew), merged.listOptions())
        assertEquals("old", merged.retrieveOption(shared))
        assertEquals(OptionValue.REQUIRED, merged.getOptionPriority(shared))
        assertEquals(2, merged.retrieveOption(onlyNew))
        // A null new side keeps old's options, and two nulls return the shared
        // ReadOnlyOptions.EMPTY instance itself.
        assertEquals(1, ActivityHelper.mergeConfigs(old, null).retrieveOption(onlyOld))
        assertSame(ReadOnlyOptions.EMPTY, ActivityHelper.mergeConfigs(null, null))
    }

    @Test
    fun mergeConfigsFillsTheUnsetPartsOfTheOldRange() {
        val a = ValueHolder()
        val b = ValueHolder()
        val c = ValueHolder()
        val newRange = ValueRange(b, c, 2)
        val new = options(Triple(SessionOptions.VALUE_RANGE, OptionValue.OPTIONAL, newRange))
        val old = options(Triple(SessionOptions.VALUE_RANGE, OptionValue.REQUIRED, ValueRange(a, null, 0)))
        // Old (a, null, 0) has its second part and mode unset, so those come from new (b, c, 2); a
        // is kept over b, giving (a, c, 2).
        val merged = ActivityHelper.mergeConfigs(old, new)
        val range = merged.retrieveOption(SessionOptions.VALUE_RANGE) as ValueRange
        assertEquals(listOf(a, c, 2), listOf(range.first, range.second, range.mode))
        assertEquals(OptionValue.REQUIRED, merged.getOptionPriority(SessionOptions.VALUE_RANGE))

        // An old option whose value is null takes the new range object itself, not a rebuilt copy.
        val unsetOld = options(Triple(SessionOptions.VALUE_RANGE, OptionValue.REQUIRED, null))
        assertSame(newRange, ActivityHelper.mergeConfigs(unsetOld, new).retrieveOption(SessionOptions.VALUE_RANGE))
    }

    @Test
    fun configOptionsAreAddedAndRead() {
        val config = MutableOptions.create()
        // ConfigProvider has a single method, so this lambda is the provider; writes through it
        // land in config, which the later direct reads share.
        val provider = ConfigProvider { config }
        ActivityHelper.addConfigOption(provider, Option(shared, OptionValue.REQUIRED, "value"))
        assertEquals("value", ActivityHelper.getOption(provider, shared))
        assertEquals("value", ActivityHelper.getOptionOrDefault(provider, shared, "default"))
        assertEquals("default", ActivityHelper.getOptionOrDefault(provider, onlyNew, "default"))

        // On a bundle without those keys the range falls back to Range.DEFAULT, rotation throws
        // unless the default 0 is asked for, and both flags read false.
        assertSame(Range.DEFAULT, ActivityHelper.getUseCaseConfig(config))
        assertThrows(IllegalArgumentException::class.java) { ActivityHelper.getRotation(config) }
        assertEquals(0, ActivityHelper.getRotationOrDefault(config))
        assertFalse(ActivityHelper.getBoolOption(config))
        assertFalse(ActivityHelper.getBoolOptionAlt(config))

        val cameraConfig = object : CameraConfig {}
        val range = Range(15, 30)
        config.insertOption(ConfigReader.CAMERA_CONFIG, OptionValue.REQUIRED, cameraConfig)
        config.insertOption(UseCaseConfig.RANGE, OptionValue.REQUIRED, range)
        config.insertOption(ConfigReader.ROTATION, OptionValue.REQUIRED, 90)
        config.insertOption(ConfigReader.PRIMARY_FLAG, OptionValue.REQUIRED, true)
        config.insertOption(ConfigReader.SECONDARY_FLAG, OptionValue.REQUIRED, true)
        // Once every key is set, each getter returns the stored object or number instead of its
        // fallback; captureResult is expected to give null regardless.
        assertSame(cameraConfig, ActivityHelper.getOptionalConfig(config))
        assertSame(range, ActivityHelper.getUseCaseConfig(config))
        assertEquals(90, ActivityHelper.getRotation(config))
        assertEquals(90, ActivityHelper.getRotationOrDefault(config))
        assertTrue(ActivityHelper.getBoolOption(config))
        assertTrue(ActivityHelper.getBoolOptionAlt(config))
        assertNull(ActivityHelper.captureResult())
    }

    @Test
    fun stateNamesAreNullOutOfRange() {
        // Each pair holds one in-range code and its expected name; code 9 lies outside every
        // range, where each function returns the four-letter string "null", not a null reference.
        val names = mapOf<(Int) -> String, Pair<Int, String>>(
            ActivityHelper::workInfoStateName to (6 to "CANCELLED"),
            ActivityHelper::operationTypeName to (2 to "ADDING"),
            ActivityHelper::fragmentViewStateName to (4 to "INVISIBLE"),
            ActivityHelper::captureSessionStateName to (5 to "STOPPING"),
            ActivityHelper::backpressureStrategyName to (3 to "DROP_LATEST"),
            ActivityHelper::networkTypeName to (6 to "TEMPORARILY_UNMETERED"),
            ActivityHelper::constraintAnchorName to (8 to "BASELINE"),
            ActivityHelper::cameraStateName to (3 to "OPEN"),
            ActivityHelper::imageFormatName to (1 to "PRIV"),
            ActivityHelper::mediaTypeName to (3 to "VIDEO"),
            ActivityHelper::recorderStateName to (2 to "RECORDING"),
        )
        names.forEach { (name, expected) ->
            assertEquals(expected.second, name(expected.first))
            assertEquals("null", name(9))
        }
        // workStateName behaves differently: past its range, at 7, it throws NullPointerException.
        assertEquals("BLOCKED", ActivityHelper.workStateName(5))
        assertThrows(NullPointerException::class.java) { ActivityHelper.workStateName(7) }
    }

    @Test
    fun visibilityChangesFollowTheStateCodes() {
        // The view is given a parent because code 1 is expected to detach it.
        val parent = FrameLayout(context)
        val view = View(context)
        parent.addView(view)
        // Codes 3, 4 and 2 set GONE, INVISIBLE and VISIBLE, and getViewState reads the code back.
        ActivityHelper.applyVisibilityChange(3, view)
        assertEquals(View.GONE, view.visibility)
        assertEquals(3, ActivityHelper.getViewState(view))
        ActivityHelper.applyVisibilityChange(4, view)
        assertEquals(View.INVISIBLE, view.visibility)
        ActivityHelper.applyVisibilityChange(2, view)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(2, ActivityHelper.getViewState(view))
        // A VISIBLE view at alpha 0 reads as 4, the code that sets INVISIBLE, so the reported
        // state depends on alpha too.
        view.alpha = 0f
        assertEquals(4, ActivityHelper.getViewState(view))
        ActivityHelper.applyVisibilityChange(1, view)
        assertNull(view.parent)
        assertThrows(NullPointerException::class.java) { ActivityHelper.applyVisibilityChange(0, view) }
        assertThrows(IllegalArgumentException::class.java) { ActivityHelper.visibilityToState(1) }
    }

    @Test
    fun workStatesAreTerminalAndOrdered() {
        // Only 3, 4 and 6 of codes 1 to 6 are terminal; stateToOrdinal gives the code minus one
        // for 1 to 5, and 6 throws.
        assertEquals(listOf(3, 4, 6), (1..6).filter { ActivityHelper.isTerminalState(it) })
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L), (1..5).map { ActivityHelper.stateToOrdinal(it) })
        assertThrows(NullPointerException::class.java) { ActivityHelper.stateToOrdinal(6) }
    }

    @Test
    fun stringHelpersJoinTheirParts() {
        assertEquals("a1", ActivityHelper.concatWithInt("a", 1))
        assertEquals("ab", ActivityHelper.concat("a", "b"))
        assertEquals("abc", ActivityHelper.concat3("a", "b", "c"))
        val builder = StringBuilder("x")
        // The result and the builder both read xab, so appendAndGet appends into the caller's
        // builder and returns all of its text.
        assertEquals("xab", ActivityHelper.appendAndGet(builder, "a", "b"))
        assertEquals("xab", builder.toString())
    }

    @Test
    fun serviceIteratorsYieldOneDefaultService() {
        // Each iterator yields exactly one service: iteratorOfServiceA gives a DefaultServiceB and
        // iteratorOfServiceB gives a DefaultServiceA.
        assertEquals(listOf(DefaultServiceB::class.java), ActivityHelper.iteratorOfServiceA().asSequence().map { it!!.javaClass }.toList())
        assertEquals(listOf(DefaultServiceA::class.java), ActivityHelper.iteratorOfServiceB().asSequence().map { it!!.javaClass }.toList())
    }

    @Test
    fun nullParameterIsReportedAtItsCaller() {
        Intrinsics.checkParameterIsNotNull("value", "x")
        // The failing check's message names this test method as the caller, and the top stack
        // frame is this method rather than one inside the check.
        val error = try {
            Intrinsics.checkParameterIsNotNull(null, "x")
            null
        } catch (e: NullPointerException) {
            e
        }
        assertEquals("Parameter specified as non-null is null: method ${javaClass.name}.nullParameterIsReportedAtItsCaller, parameter x", error!!.message)
        assertEquals("nullParameterIsReportedAtItsCaller", error.stackTrace[0].methodName)
    }

    @Test
    fun booleanPrefIsReadableAtOnce() {
        val prefs = context.getSharedPreferences("prefs", 0)
        // The value is read straight after the call, so putBooleanPref must make it visible
        // through the same SharedPreferences object at once.
        ActivityHelper.putBooleanPref(prefs, "key", true)
        assertTrue(prefs.getBoolean("key", false))
    }

    @Test
    fun castGuardsThrowOnAValue() {
        // failCast throws even for null, while throwIfParcelableSet, given an empty Bundle, and
        // throwIfNotNull, given a string, throw only for a non-null value.
        assertThrows(ClassCastException::class.java) { ActivityHelper.failCast(null) }
        assertThrows(ClassCastException::class.java) { ActivityHelper.throwIfParcelableSet(Bundle()) }
        assertThrows(ClassCastException::class.java) { ActivityHelper.throwIfNotNull("value") }
        ActivityHelper.throwIfParcelableSet(null)
        ActivityHelper.throwIfNotNull(null)
    }
}
