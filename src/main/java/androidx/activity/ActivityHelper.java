/*
 * Gathers standalone static helpers: merging two option bundles into a read-only one, turning
 * small integer state codes into uppercase names, reading typed values from a config reader,
 * removing a view or changing its visibility, building strings, and returning single-element
 * service iterators. mergeConfigs calls mergeOption once per key of the old bundle, and
 * mergeOption writes into the mutable copy that mergeConfigs then freezes. visibilityToState and
 * getViewState produce the codes that applyVisibilityChange consumes. Every method is static and
 * works only on its arguments, so no state is shared between calls.
 */
package androidx.activity;

import android.content.SharedPreferences;
import android.hardware.camera2.CaptureResult;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import h2.ValueHolder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.ServiceConfigurationError;

import n.Option;

import p3.Intrinsics;

import t.Range;

import v.CameraConfig;
import v.ConfigProvider;
import v.ConfigReader;
import v.MutableOptions;
import v.OptionKey;
import v.OptionValue;
import v.OptionsBundle;
import v.ReadOnlyOptions;
import v.SessionOptions;
import v.UseCaseConfig;

import e0.ValueRange;

import a5.DefaultServiceA;
import a5.DefaultServiceB;

import e5.ServiceSpec;

import z4.ServiceProvider;

public abstract class ActivityHelper {
	/**
	 * Throws ClassCastException whatever the argument is, without looking at it.
	 */
	public static void failCast(Object object) {
		throw new ClassCastException();
	}
	/**
	 * The result starts as a copy of newConfig, and then every key of oldConfig is written over it
	 * through mergeOption. For a key present in both bundles, oldConfig's value and priority win,
	 * except for VALUE_RANGE, which is merged field by field. The shared EMPTY instance is
	 * returned only when both inputs are null.
	 */
	public static ReadOnlyOptions mergeConfigs(OptionsBundle oldConfig, OptionsBundle newConfig) {
		if (oldConfig == null && newConfig == null) {
			return ReadOnlyOptions.EMPTY;
		}
		MutableOptions mutableOptions;
		// With newConfig null a fresh empty bundle is used, so the result holds only oldConfig's
		// options.
		if (newConfig != null) {
			mutableOptions = MutableOptions.from(newConfig);
		} else {
			mutableOptions = MutableOptions.create();
		}
		if (oldConfig != null) {
			Iterator<OptionKey> it = oldConfig.listOptions().iterator();
			while (it.hasNext()) {
				mergeOption(mutableOptions, newConfig, oldConfig, it.next());
			}
		}
		return ReadOnlyOptions.from(mutableOptions);
	}
	public static void mergeOption(MutableOptions mutableOptions, OptionsBundle newConfig, OptionsBundle oldConfig, OptionKey optionKey) {
		// For VALUE_RANGE, first, second and mode each come from the old range unless unset (null,
		// or 0 for mode), in which case the new range fills the gap; e.g. old (a, null, 0) with
		// new (b, c, 2) gives (a, c, 2).
		if (Objects.equals(optionKey, SessionOptions.VALUE_RANGE)) {
			ValueRange oldRange = (ValueRange) oldConfig.retrieveOptionOrDefault(optionKey, null);
			// newConfig may be null when only oldConfig was given
			ValueRange newRange = newConfig != null ? (ValueRange) newConfig.retrieveOptionOrDefault(optionKey, null) : null;
			// The priority always comes from oldConfig, even when the stored range comes entirely
			// from newConfig.
			OptionValue optionValue = oldConfig.getOptionPriority(optionKey);
			// When the old range is null the new one is stored unchanged, and that may also be
			// null.
			if (oldRange == null) {
				oldRange = newRange;
			} else if (newRange != null) {
				ValueHolder first = oldRange.first;
				if (first == null) {
					first = newRange.first;
				}
				ValueHolder second = oldRange.second;
				if (second == null) {
					second = newRange.second;
				}
				int mode = oldRange.mode;
				if (mode == 0) {
					mode = newRange.mode;
				}
				oldRange = new ValueRange(first, second, mode);
			}
			mutableOptions.insertOption(optionKey, optionValue, oldRange);
			return;
		}
		// Any other key is copied verbatim with its old priority, replacing whatever the copy of
		// newConfig held for it.
		mutableOptions.insertOption(optionKey, oldConfig.getOptionPriority(optionKey), oldConfig.retrieveOption(optionKey));
	}
	/**
	 * Maps codes 1 to 6 to names; any other code reaches throw null and so raises
	 * NullPointerException, unlike the sibling mappers, which return the text "null".
	 */
	public static String workStateName(int i) {
		if (i == 1) {
			return "ENQUEUED";
		}
		if (i == 2) {
			return "RUNNING";
		}
		if (i == 3) {
			return "SUCCEEDED";
		}
		if (i == 4) {
			return "FAILED";
		}
		if (i == 5) {
			return "BLOCKED";
		}
		if (i == 6) {
			return "CANCELLED";
		}
		throw null;
	}
	/**
	 * Codes outside the handled range give the literal string "null", not a null reference; the
	 * mappers below follow the same rule.
	 */
	public static String operationTypeName(int i) {
		if (i == 1) {
			return "NONE";
		}
		if (i == 2) {
			return "ADDING";
		}
		if (i == 3) {
			return "REMOVING";
		}
		return "null";
	}
	public static String fragmentViewStateName(int i) {
		if (i == 1) {
			return "REMOVED";
		}
		if (i == 2) {
			return "VISIBLE";
		}
		if (i == 3) {
			return "GONE";
		}
		if (i == 4) {
			return "INVISIBLE";
		}
		return "null";
	}
	public static String captureSessionStateName(int i) {
		if (i == 1) {
			return "IDLE";
		}
		if (i == 2) {
			return "OPENING";
		}
		if (i == 3) {
			return "CONFIGURING";
		}
		if (i == 4) {
			return "RUNNING";
		}
		if (i == 5) {
			return "STOPPING";
		}
		if (i == 6) {
			return "STOPPED";
		}
		return "null";
	}
	public static String backpressureStrategyName(int i) {
		if (i == 1) {
			return "SUSPEND";
		}
		if (i == 2) {
			return "DROP_OLDEST";
		}
		if (i == 3) {
			return "DROP_LATEST";
		}
		return "null";
	}
	public static String networkTypeName(int i) {
		if (i == 1) {
			return "NOT_REQUIRED";
		}
		if (i == 2) {
			return "CONNECTED";
		}
		if (i == 3) {
			return "UNMETERED";
		}
		if (i == 4) {
			return "NOT_ROAMING";
		}
		if (i == 5) {
			return "METERED";
		}
		if (i == 6) {
			return "TEMPORARILY_UNMETERED";
		}
		return "null";
	}
	/**
	 * Same names as workStateName for 1 to 6, but an unknown code returns "null" instead of
	 * throwing.
	 */
	public static String workInfoStateName(int i) {
		if (i == 1) {
			return "ENQUEUED";
		}
		if (i == 2) {
			return "RUNNING";
		}
		if (i == 3) {
			return "SUCCEEDED";
		}
		if (i == 4) {
			return "FAILED";
		}
		if (i == 5) {
			return "BLOCKED";
		}
		if (i == 6) {
			return "CANCELLED";
		}
		return "null";
	}
	/**
	 * Codes 1 to 8 cover the anchor names; everything else falls through to "null".
	 */
	public static String constraintAnchorName(int i) {
		if (i == 1) {
			return "UNKNOWN";
		}
		if (i == 2) {
			return "HORIZONTAL_DIMENSION";
		}
		if (i == 3) {
			return "VERTICAL_DIMENSION";
		}
		if (i == 4) {
			return "LEFT";
		}
		if (i == 5) {
			return "RIGHT";
		}
		if (i == 6) {
			return "TOP";
		}
		if (i == 7) {
			return "BOTTOM";
		}
		if (i == 8) {
			return "BASELINE";
		}
		return "null";
	}
	public static String cameraStateName(int i) {
		if (i == 1) {
			return "PENDING_OPEN";
		}
		if (i == 2) {
			return "OPENING";
		}
		if (i == 3) {
			return "OPEN";
		}
		if (i == 4) {
			return "CLOSING";
		}
		if (i == 5) {
			return "CLOSED";
		}
		return "null";
	}
	public static String imageFormatName(int i) {
		if (i == 1) {
			return "PRIV";
		}
		if (i == 2) {
			return "YUV";
		}
		if (i == 3) {
			return "JPEG";
		}
		if (i == 4) {
			return "RAW";
		}
		return "null";
	}
	public static String mediaTypeName(int i) {
		if (i == 1) {
			return "IMAGE";
		}
		if (i == 2) {
			return "GIF";
		}
		if (i == 3) {
			return "VIDEO";
		}
		return "null";
	}
	public static String recorderStateName(int i) {
		if (i == 1) {
			return "IDLE";
		}
		if (i == 2) {
			return "RECORDING";
		}
		return "null";
	}
	/**
	 * Adds the option to the provider's current config object in place.
	 */
	public static void addConfigOption(ConfigProvider configProvider, Option option) {
		configProvider.getConfig().addOption(option);
	}
	public static CaptureResult captureResult() {
		return null;
	}
	/**
	 * Looks up CAMERA_CONFIG with no default and casts the result directly to CameraConfig.
	 */
	public static CameraConfig getOptionalConfig(ConfigReader configReader) {
		return (CameraConfig) configReader.retrieveOption(ConfigReader.CAMERA_CONFIG);
	}
	/**
	 * Falls back to Range.DEFAULT when the RANGE option is absent.
	 */
	public static Range getUseCaseConfig(ConfigReader configReader) {
		return (Range) configReader.retrieveOptionOrDefault(UseCaseConfig.RANGE, Range.DEFAULT);
	}
	/**
	 * The value is unboxed with intValue, so it must be a non-null Integer; getRotationOrDefault
	 * below supplies 0 when ROTATION is absent.
	 */
	public static int getRotation(ConfigReader configReader) {
		return ((Integer) configReader.retrieveOption(ConfigReader.ROTATION)).intValue();
	}
	public static int getRotationOrDefault(ConfigReader configReader) {
		return ((Integer) configReader.retrieveOptionOrDefault(ConfigReader.ROTATION, 0)).intValue();
	}
	/**
	 * Reads PRIMARY_FLAG, giving false when it is absent; getBoolOptionAlt reads SECONDARY_FLAG
	 * the same way.
	 */
	public static boolean getBoolOption(ConfigReader configReader) {
		return (Boolean) configReader.retrieveOptionOrDefault(ConfigReader.PRIMARY_FLAG, Boolean.FALSE);
	}
	public static boolean getBoolOptionAlt(ConfigReader configReader) {
		return (Boolean) configReader.retrieveOptionOrDefault(ConfigReader.SECONDARY_FLAG, Boolean.FALSE);
	}
	public static Object getOption(ConfigProvider configProvider, OptionKey optionKey) {
		return configProvider.getConfig().retrieveOption(optionKey);
	}
	public static Object getOptionOrDefault(ConfigProvider configProvider, OptionKey optionKey, Object defaultVal) {
		return configProvider.getConfig().retrieveOptionOrDefault(optionKey, defaultVal);
	}
	/**
	 * The code is shifted down by one. Code 1 removes the view from its parent, 2 makes it
	 * VISIBLE, 3 GONE and 4 INVISIBLE; any other nonzero code does nothing, and 0 reaches throw
	 * null. These are the codes fragmentViewStateName names.
	 */
	public static final void applyVisibilityChange(int i, View view) {
		if (i != 0) {
			int i2 = i - 1;
			if (i2 != 0) {
				if (i2 == 1) {
					// Each branch logs only when FragmentManager verbose logging is enabled, and
					// logs before the visibility changes.
					if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
						Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
					}
					view.setVisibility(View.VISIBLE);
					return;
				}
				if (i2 == 2) {
					if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
						Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
					}
					view.setVisibility(View.GONE);
					return;
				}
				if (i2 != 3) {
					return;
				}
				if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
					Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
				}
				view.setVisibility(View.INVISIBLE);
				return;
			}
			// Removal goes through the parent ViewGroup, so a view without a parent is left
			// untouched.
			ViewGroup viewGroup = (ViewGroup) view.getParent();
			if (viewGroup != null) {
				if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
					Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + viewGroup);
				}
				viewGroup.removeView(view);
				return;
			}
			return;
		}
		throw null;
	}
	/**
	 * Mirrors the visibility branches of applyVisibilityChange: VISIBLE gives 2, GONE 3 and
	 * INVISIBLE 4. Any other value throws with a message such as "Unknown visibility 7".
	 */
	public static int visibilityToState(int i) {
		if (i == View.VISIBLE) {
			return 2;
		}
		if (i == View.INVISIBLE) {
			return 4;
		}
		if (i == View.GONE) {
			return 3;
		}
		throw new IllegalArgumentException(concatWithInt("Unknown visibility ", i));
	}
	public static int getViewState(View view) {
		// A view that is VISIBLE but fully transparent (alpha 0) counts as 4, the INVISIBLE code;
		// any other view is mapped from its real visibility, e.g. VISIBLE with alpha 0.5 gives 2.
		return (view.getAlpha() != 0.0f || view.getVisibility() != View.VISIBLE) ? visibilityToState(view.getVisibility()) : 4;
	}
	public static final boolean isTerminalState(int i) {
		// True for codes 3, 4 and 6, which workStateName names SUCCEEDED, FAILED and CANCELLED.
		return i == 3 || i == 4 || i == 6;
	}
	/**
	 * Turns codes 1 to 5 into ordinals 0 to 4 by subtracting one; any other code reaches throw
	 * null.
	 */
	public static long stateToOrdinal(int i) {
		if (i == 1) {
			return 0L;
		}
		if (i == 2) {
			return 1L;
		}
		if (i == 3) {
			return 2L;
		}
		if (i == 4) {
			return 3L;
		}
		if (i == 5) {
			return 4L;
		}
		throw null;
	}
	/**
	 * For example, ("Unknown visibility ", 5) gives "Unknown visibility 5".
	 */
	public static String concatWithInt(String str, int i) {
		return new StringBuilder(str).append(i).toString();
	}
	public static String concat(String strA, String strB) {
		return strA + strB;
	}
	public static String concat3(String strA, String strB, String strC) {
		return new StringBuilder(strA).append(strB).append(strC).toString();
	}
	/**
	 * Appends to the caller's builder, so the result includes its earlier contents, and the
	 * builder keeps the appended text afterwards.
	 */
	public static String appendAndGet(StringBuilder stringBuilder, String strA, String strB) {
		stringBuilder.append(strA);
		stringBuilder.append(strB);
		return stringBuilder.toString();
	}
	/**
	 * Yields exactly one DefaultServiceB. Any throwable raised while building it is rethrown as
	 * ServiceConfigurationError with the same message and cause.
	 */
	public static Iterator iteratorOfServiceA() {
		try {
			return Arrays.asList(new ServiceProvider[]{new DefaultServiceB()}).iterator();
		} catch (Throwable th) {
			throw new ServiceConfigurationError(th.getMessage(), th);
		}
	}
	public static void noOp() {
	}
	/**
	 * The check fires only when value is 0; any other value returns at once.
	 */
	public static void checkParameterNotNull(int value, String paramName) {
		if (value == 0) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			String className = Intrinsics.class.getName();
			int i = 0;
			// Skip to the first frame after the Intrinsics frames
			while (!stackTrace[i].getClassName().equals(className)) {
				i++;
			}
			while (stackTrace[i].getClassName().equals(className)) {
				i++;
			}
			// This is the first frame after the run of Intrinsics frames, and its class and method
			// name the method reported in the message, together with paramName.
			StackTraceElement caller = stackTrace[i];
			NullPointerException nullPointerException = new NullPointerException("Parameter specified as non-null is null: method " + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + paramName);
			Intrinsics.sanitizeStackTrace(className, nullPointerException);
			throw nullPointerException;
		}
	}
	public static void putBooleanPref(SharedPreferences sharedPreferences, String str, boolean value) {
		// apply writes the change to disk asynchronously, so the value may not be persisted yet
		// when this returns.
		sharedPreferences.edit().putBoolean(str, value).apply();
	}
	/**
	 * Any non-null Parcelable throws ClassCastException, while null passes; throwIfNotNull applies
	 * the same rule to any object.
	 */
	public static void throwIfParcelableSet(Parcelable parcelable) {
		if (parcelable != null) {
			throw new ClassCastException();
		}
	}
	public static void throwIfNotNull(Object obj) {
		if (obj != null) {
			throw new ClassCastException();
		}
	}
	/**
	 * Same pattern as iteratorOfServiceA, but it yields one DefaultServiceA typed as a
	 * ServiceSpec.
	 */
	public static Iterator iteratorOfServiceB() {
		try {
			return Arrays.asList(new ServiceSpec[]{new DefaultServiceA()}).iterator();
		} catch (Throwable th) {
			throw new ServiceConfigurationError(th.getMessage(), th);
		}
	}
}
