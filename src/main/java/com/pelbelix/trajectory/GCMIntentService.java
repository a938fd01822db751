package com.pelbelix.trajectory;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the IntentService worker thread. Each GCM intent is forwarded to Unity, and a data
 * message also posts a notification.
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();
	
	// IDs of Unity UnitySendMessage()
	public static final String ON_MESSAGE = "OnMessage";
	public static final String ON_DELETE_MESSAGES = "OnDeleteMessages";
	public static final String ON_ERROR = "OnError";
	
	public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

	public GCMIntentService() {
		// Used to name the worker thread, important only for debugging.
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips all handling, but its wake lock is still released at the
		// end.
		if (!extras.isEmpty()) { // has effect of unparcelling
									// Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 * */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.v(TAG, "onError " + extras.toString());
				Util.sendMessage(ON_ERROR, extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.v(TAG, "onDeleteMessage");
				// The deleted-message count reported to Unity is always 1.
				final int total = 1;
				// TODO:: check total message deleted
				Util.sendMessage(ON_DELETE_MESSAGES, Integer.toString(total));
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.v(TAG, "onMessage");
                
                Bundle bundle = intent.getExtras();
                Set<String> keys = bundle.keySet();
                JSONObject params = new JSONObject();
                String content = "";
                String title = "";
                String ticker = "";

                int badge = 0;
                try {
                    // Every extra, including title, ticker, alert and badge, is also copied into
                    // the JSON that Unity receives.
                    for (String key : keys) {
                        if (key.equals("title")) {
                            title = bundle.get(key).toString();
                        }
                        if (key.equals("ticker")) {
                            ticker = bundle.get(key).toString();
                        } else if (key.equals("alert")) {
                            content = bundle.get(key).toString();
                        } else if (key.equals("badge")) {
                            try {
                                badge = Integer.parseInt(bundle.get(key).toString());
                            } catch (NumberFormatException e) {
                                // A badge that is not a whole number sets no number.
                            }

                        }

                        Log.v(TAG, key + ": " + bundle.get(key));

                        params.put(key, bundle.get(key));
                    }
                    
                    Log.i(TAG, "Received: " + extras.toString());
                    
                    // make sure the unity activity is not killed;
                    if (UnityPlayer.currentActivity != null) {
                        Util.sendMessage(ON_MESSAGE, params.toString());
                    }
                    
                    // The notification is posted whether or not Unity is running. Keys that are
                    // absent leave an empty title or text and a badge of 0, which sets no number.
                    GCMRegister.sendNotification(this, title, content, ticker, badge);

                } catch (JSONException e) {
                    // A JSON failure skips both the Unity message and the notification.
                    e.printStackTrace();
                }
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

}
