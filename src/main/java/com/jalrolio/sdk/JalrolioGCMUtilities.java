/*
 * Checks that the host app is set up for GCM push and keeps the GCM sender id. checkGCMPermissions
 * runs a fixed chain of checks (device, manifest, four permissions, alert activity theme,
 * resources) and stops at the first failure, which leaves its reason in exceptionMessage. Only
 * when every check passes does it set validGCMConfiguration and save the sender id to shared
 * preferences. registerGCM passes the in-memory senderId to GCM, so checkGCMPermissions must have
 * passed first. The intent service reads the id back through getSenderId, and its callbacks call
 * register and unregister to switch GCMRegistrar's registered-on-server flag.
 */
package com.jalrolio.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

class JalrolioGCMUtilities {
	
	private static final String TAG = "Jalrolio SDK / GCMUtilities";
	
	/**
	 * Stays null until checkGCMResources assigns it, which happens only after all earlier checks
	 * pass.
	 */
	private static String senderId = null;
	private static final String PROPERTY_SENDER_ID = "senderId";
	/**
	 * The sender id is kept in this preferences file under PROPERTY_SENDER_ID, so getSenderId can
	 * read it without relying on this static state.
	 */
	private static final String PREFERENCES = "com.google.android.gcm";
	
	/**
	 * Holds the reason from the most recent failed check; a later successful run does not clear
	 * it.
	 */
	protected static String exceptionMessage = null;
	protected static boolean validGCMConfiguration = false;
			
	public static void registerGCM(Context context)
	{
	
		// An empty string means this device has no GCM registration yet.
		String regId = GCMRegistrar.getRegistrationId(context);
		
		//if the reg id exists or not     
		if (regId.equals("")) 
		{
			try{
				// The result arrives later through the intent service's onRegistered, which calls
				// register below.
				GCMRegistrar.register(context, senderId);
			}
			catch (IllegalStateException e)
			{
				Log.e(TAG,"Not all the GCM dependencies were installed",e);
			}
		} 
		else
		{
	        //Device is already registered on GCM, log the registration id
			Jalrolio.logGCMRegId(regId);
		}
	}

	/**
	 * Called from onRegistered; it sets the flag that onUnregistered checks before calling
	 * unregister, and always returns true.
	 */
	protected static boolean register(Context context, String regId) 
	{
		//log the registration id for this device
		Jalrolio.logGCMRegId(regId);

		GCMRegistrar.setRegisteredOnServer(context, true);
		
		return true;
	}

	protected static void unregister(Context context, String regId) 
	{
	    GCMRegistrar.setRegisteredOnServer(context, false);
	}


	protected static boolean checkGCMPermissions(Context ctx, String gcmSenderId)
	{
		// Reset first, so a failed run leaves the flag false even after an earlier success.
		validGCMConfiguration = false;
		
		//no sender id means push is not configured; this is not a failure
		if(gcmSenderId == null)
		{
	    	// The method returns true, but validGCMConfiguration stays false.
	    	return true;
		}
		// Checks run in this order, and each failure returns at once without running the rest.
		if(!checkDevice(ctx))
		{
			return false;
		}
		if(!checkManifest(ctx))
		{
			return false;
		}
		if(!checkReceivePermission(ctx))
		{
			return false;
		}
		if(!checkAccountsPermission(ctx))
		{
			return false;
		}
		if(!checkWakeLockPermission(ctx))
		{
			return false;
		}
		// GET_TASKS is needed by the foreground test in JalrolioGCMIntentService.
		if(!checkGetTasksPermission(ctx))
		{
			return false;
		}
		
		if(!checkPushAlertActivity(ctx))
		{
			return false;
		}

		if(!checkGCMResources(ctx, gcmSenderId))
		{
			return false;
		}

		validGCMConfiguration = true;
		return true;
	}

	private static boolean checkDevice(Context ctx)
	{
		try
		{
			// Throws UnsupportedOperationException when the device cannot use GCM; the message is
			// kept for the caller.
			GCMRegistrar.checkDevice(ctx);
		}
		catch (UnsupportedOperationException e)
		{
			exceptionMessage = e.getMessage();
			return false;
		}
		
		return true;
	}

	private static boolean checkManifest(Context ctx)
	{		
		try
		{
			// Any exception from the manifest check counts as failure.
			GCMRegistrar.checkManifest(ctx);
		}
		catch (Exception e)
		{
			exceptionMessage = e.getMessage();
			return false;
		}

		return true;
	}
	
	private static boolean checkReceivePermission(Context ctx)
	{
		String permission = "com.google.android.c2dm.permission.RECEIVE";
		// For this app's own process the result tells whether the manifest grants the permission;
		// the same test is used for each permission below.
		int result = ctx.checkCallingOrSelfPermission(permission);
		if(result != PackageManager.PERMISSION_GRANTED)
		{
			exceptionMessage = "GCM: Application does not define " + permission;
		}
		return (result == PackageManager.PERMISSION_GRANTED);
	}
	
	private static boolean checkAccountsPermission(Context ctx)
	{
		String permission = "android.permission.GET_ACCOUNTS";
		int result = ctx.checkCallingOrSelfPermission(permission);
		if(result != PackageManager.PERMISSION_GRANTED)
		{
			exceptionMessage = "GCM: Application does not define " + permission;
		}
		return (result == PackageManager.PERMISSION_GRANTED);	
	}
	
	private static boolean checkWakeLockPermission(Context ctx)
	{
		String permission = "android.permission.WAKE_LOCK";
		int result = ctx.checkCallingOrSelfPermission(permission);
		if(result != PackageManager.PERMISSION_GRANTED)
		{
			exceptionMessage = "GCM: Application does not define " + permission;
		}
		return (result == PackageManager.PERMISSION_GRANTED);	
	}
	
	private static boolean checkGetTasksPermission(Context ctx)
	{
		String permission = "android.permission.GET_TASKS";
		int result = ctx.checkCallingOrSelfPermission(permission);
		if(result != PackageManager.PERMISSION_GRANTED)
		{
			exceptionMessage = "GCM: Application does not define " + permission;
		}
		return (result == PackageManager.PERMISSION_GRANTED);	
	}
	
	private static boolean checkPushAlertActivity(Context ctx)
	{
		PackageManager packageManager = ctx.getPackageManager();
		
	    Intent alertIntent = new Intent(ctx.getApplicationContext(), JalrolioPushAlertActivity.class);
	    
	    ComponentName cn = alertIntent.getComponent();
	    ActivityInfo ai;
	    
		try 
		{
			ai = packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
	    	// The manifest theme resource id must equal the platform translucent no-title-bar
	    	// style exactly; an activity with no theme attribute fails as well.
	    	if(ai.theme != android.R.style.Theme_Translucent_NoTitleBar)
	    	{
	    		exceptionMessage = "GCM: Manifest does not describe theme for activity \"com.jalrolio.sdk.JalrolioPushAlertActivity\" as \"@android:style/Theme.Translucent.NoTitleBar\"";
	    		return false;
	    	}
		} 
		catch (PackageManager.NameNotFoundException e1) 
		{
			exceptionMessage = "GCM: Manifest does not describe activity \"com.jalrolio.sdk.JalrolioPushAlertActivity\"";
			return false;
		}
		
		return true;
	}
	
	private static boolean checkGCMResources(Context ctx, String gcmSenderId)
	{
		//check some GCM resources
		String pkgName = ctx.getPackageName();
		
		// These are the same icon and app_name lookups that the intent service makes when it
		// builds a notification, and getIdentifier returns 0 when a resource is missing.
		int notificationIcon = ctx.getResources().getIdentifier("ic_stat_gcm", "drawable", pkgName);
		if(notificationIcon == 0)
		{
			exceptionMessage = "To implement push notifications the SDK requires application have drawable resource: \"ic_stat_gcm.png\"";
			return false;
		}
		
		int appNameStringResourceId = ctx.getResources().getIdentifier("app_name", "string", pkgName);
		if(appNameStringResourceId == 0)
		{
			exceptionMessage = "To implement push notifications the SDK requires application have string resource named: \"app_name\"";
			return false;
		}

		//all checked ok, so set senderId and push to preferences
		senderId = gcmSenderId;
		// The sender id is stored only after every check has passed.
		setSenderId(ctx);
		
		return true;
	}

	
	private static void setSenderId(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_SENDER_ID, senderId);
		// commit writes synchronously, so getSenderId sees the new value as soon as this returns.
		editor.commit();
	}
	
	protected static String getSenderId(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Returns null if no successful check has stored an id yet.
		return prefs.getString(PROPERTY_SENDER_ID, null);
	}
				
}
