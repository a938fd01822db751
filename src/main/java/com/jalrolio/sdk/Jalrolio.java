/*
 * Keeps one process-wide static switch for showing pushes while the app is in front (false until
 * set, and not stored anywhere), and logs registration ids under the SDK's tag.
 */
package com.jalrolio.sdk;

import android.util.Log;

/**
 * The SDK's settings and logging that its GCM classes call.
 */
public class Jalrolio {

	private static final String TAG = "Jalrolio SDK";

	private static boolean allowPopupInApp = false;

	public static boolean getAllowPopupInAppPermission() {
		return allowPopupInApp;
	}

	public static void setAllowPopupInAppPermission(boolean allow) {
		allowPopupInApp = allow;
	}

	public static void logGCMRegId(String regId) {
		Log.i(TAG, "GCM registration id: " + regId);
	}
}
