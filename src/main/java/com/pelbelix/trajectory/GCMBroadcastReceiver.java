/*
 * Points the received intent itself at GCMIntentService, so every GCM extra travels along, and
 * reports RESULT_OK; the wake lock taken by startWakefulService stays held until the service
 * completes the wakeful intent.
 */
package com.pelbelix.trajectory;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each GCM intent to GCMIntentService under a wake lock, which the service releases.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context, GCMIntentService.class);
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
