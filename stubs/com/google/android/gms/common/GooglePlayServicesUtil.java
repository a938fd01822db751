// Stand-in for Google Play services' availability check: Play services are there when the
// package com.google.android.gms is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    /**
     * This stub only ever returns SUCCESS or SERVICE_MISSING; the library also reports Play
     * services that are out of date or disabled.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode >= ConnectionResult.SERVICE_MISSING && errorCode <= ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String[] states = {"missing", "out of date", "disabled"};
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is " + states[errorCode - 1] + ".")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
