/*
 * Registers and unregisters this device with Google Cloud Messaging for the Unity game, and posts
 * the app's push notifications. The static sender IDs, registration ID and registered flag are
 * shared by register, the background task, unregister and the getters. register keeps the sender
 * IDs, checks Play services and then registers on a worker thread. Results reach Unity through
 * Util.sendMessage as OnRegistered, OnUnregistered or OnError.
 */
package com.pelbelix.trajectory;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GCMRegister {
	
	public static final String ON_UNREGISTERED = "OnUnregistered";
	public static final String ON_REGISTERED = "OnRegistered";
	
	/**
	 * Every notification uses this one ID, so a new message replaces the one still shown instead
	 * of adding another.
	 */
	private static final int ID_NOTIFICATION = 1;

	private static final String TAG = GCMRegister.class.getSimpleName();
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private final static int REQUEST_CODE_UNITY_ACTIVITY = 1001;

	private static String _senderIds = "";
	/**
	 * Empty until a registration succeeds, and reset to empty by unregister; it is also the
	 * payload of OnError.
	 */
	private static String _registrationId = "";
	private static boolean _isRegistered = false;
	
	/**
	 * True only when Play services report SUCCESS; a user-recoverable error shows the fix dialog
	 * on the Unity activity, and any other error is only logged.
	 */
	private static boolean checkPlayServices() {
		Activity activity = UnityPlayer.currentActivity;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private static void registerInBackground() {
		// gcm.register blocks on the network, so it runs on an AsyncTask worker; the outcome goes
		// to Unity from there, and onPostExecute does nothing.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					Activity activity = UnityPlayer.currentActivity;
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
			        _registrationId = gcm.register(_senderIds);
					// The ID is stored before OnRegistered is sent, so getRegistrationId already
					// returns it when Unity handles the message; isRegistered turns true just
					// after.
					Util.sendMessage(ON_REGISTERED, _registrationId);
					_isRegistered = true;
					Log.i(TAG, "Device registered, registration ID="
							+ _registrationId);
				} catch (IOException ex) {
					Log.i(TAG, "Error :" + ex.getMessage());
					Util.sendMessage(GCMIntentService.ON_ERROR, _registrationId);
					msg = "Error :" + ex.getMessage();
					// Registration is not retried here.
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Registers with GCM if Google Play services are available.
     * 
     */
	public static void register(String senderIds) {
		// Null or empty sender IDs do nothing: no message is sent, and the earlier sender IDs
		// stay.
		if (!TextUtils.isEmpty(senderIds)) {
			_senderIds = senderIds; 
			if (checkPlayServices()) {
				registerInBackground();
			}
		}
	}

	/**
	 * Unregisters from GCM.
     * 
     */
	public static void unregister() {
		try {
			Activity activity = UnityPlayer.currentActivity;
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
			// Blocks on the caller's thread. An IOException leaves the stored ID and flag
			// unchanged and sends OnError with that ID to Unity.
			gcm.unregister();
			// OnUnregistered is sent with the old ID before it is cleared, so Unity learns which
			// ID was dropped.
			Util.sendMessage(ON_UNREGISTERED, _registrationId);
			_registrationId = "";
			_isRegistered = false;
		} catch (IOException ex) {
			Util.sendMessage(GCMIntentService.ON_ERROR, _registrationId);
		}
	}
	
	
	/**
	 * Whether registration succeeded.
	 * 
	 */
	public static boolean isRegistered() {
		return _isRegistered;
	}
	
	/**
	 * Get current regId.
	 * 
	 */
	public static String getRegistrationId() {
		return _registrationId;	
	}
	
		/**
		 * Posts one notification that opens TrajectoryProxyActivity when tapped and then removes
		 * itself. For example, an empty ticker with badge 0 shows no ticker and no number, while
		 * badge 3 shows 3.
		 */
		public static void sendNotification(Context context,String contentTitle, String contentText, String ticker, int badge) {
			Log.v(TAG, "sendNotification");            

		    Intent notificationIntent = new Intent(context, TrajectoryProxyActivity.class);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 
		                                                              REQUEST_CODE_UNITY_ACTIVITY, 
		                                                              notificationIntent,
		                                                              PendingIntent.FLAG_UPDATE_CURRENT);
		    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
		    mBuilder.setContentIntent(contentIntent);
		    mBuilder.setContentText(contentText);
		    mBuilder.setContentTitle(contentTitle);
		    mBuilder.setWhen(System.currentTimeMillis());
		    mBuilder.setAutoCancel(true);
            if (!TextUtils.isEmpty(ticker)) // only send ticker if available.
            {
            	mBuilder.setTicker(ticker);
            }
            if(badge>0)
            	{
            		mBuilder.setNumber(badge);
            }
		    
		    // Look up the icon by name at runtime.
		    int resId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
		    mBuilder.setSmallIcon(resId); 

		   	mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		   	
		    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    mgr.notify(ID_NOTIFICATION, mBuilder.build());
		}
		
		public static void clearAllNotifications(){
			Log.v(TAG, "clearAllNotifications");            
		    // cancelAll removes every notification this app posted, not only ID_NOTIFICATION, and
		    // it reaches the service through the current Unity activity.
		    NotificationManager mNotificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		    mNotificationManager.cancelAll();
		}
}
