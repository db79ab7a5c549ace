/*
 * Static logger whose tag and Callback apply to the whole process; each plain message checks the
 * Callback anew.
 */
package jp.jalvevik.sdk.core.util;

import android.util.Log;

/**
 * The SDK's log. Plain messages appear only while the callback enables them, with their
 * exceptions only when it is verbose; warnings and errors always appear.
 */
public class AdsLogger {

	public interface Callback {
		boolean isLogEnabled();

		boolean isVerbose();
	}

	/**
	 * While this is null, plain messages are dropped.
	 */
	private static Callback callback;
	/**
	 * The tag used until setTag is called.
	 */
	private static String tag = "AdsLogger";

	public static void setCallback(Callback callbackParam) {
		callback = callbackParam;
	}

	public static void setTag(String tagParam) {
		tag = tagParam;
	}

	public static void log(String message) {
		if (callback != null && callback.isLogEnabled()) {
			Log.d(tag, message);
		}
	}

	public static void log(String message, Throwable throwable) {
		if (callback != null && callback.isLogEnabled()) {
			// Passing null as the throwable logs the message without a stack trace.
			Log.d(tag, message, callback.isVerbose() ? throwable : null);
		}
	}

	public static void logWarning(String message) {
		Log.w(tag, message);
	}

	public static void logError(String message) {
		Log.e(tag, message);
	}
}
