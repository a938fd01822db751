// Stand-in for the GCM client of Google Play services. GCM's server can't be reached here: a
// registration id is issued locally from the app's package and the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public String register(String... senderIds) throws IOException {
        checkService();
        String ids = String.join(",", senderIds);
        if (!ids.matches("\\d+(,\\d+)*")) {
            throw new IOException("INVALID_SENDER");
        }
        return context.getPackageName() + ":" + ids + ":" + UUID.randomUUID();
    }

    /**
     * This stub only checks for Play services and revokes nothing, unlike the library, which asks
     * GCM to drop the registration.
     */
    public void unregister() throws IOException {
        checkService();
    }

    private void checkService() throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }
}
