package p3;

import androidx.activity.ActivityHelper;

import java.util.Arrays;

/**
 * Parameter checks.
 */
public final class Intrinsics {
	private Intrinsics() {
	}

	/**
	 * Throws NullPointerException naming the calling method and paramName when value is null.
	 */
	public static void checkParameterIsNotNull(Object value, String paramName) {
		ActivityHelper.checkParameterNotNull(value == null ? 0 : 1, paramName);
	}

	/**
	 * Drops from t's stack trace every frame up to and including the last one of className.
	 */
	public static void sanitizeStackTrace(String className, Throwable t) {
		StackTraceElement[] stackTrace = t.getStackTrace();
		int last = -1;
		for (int i = 0; i < stackTrace.length; i++) {
			if (stackTrace[i].getClassName().equals(className)) {
				last = i;
			}
		}
		t.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, stackTrace.length));
	}
}
