package com.jalrolio.sdk;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

/**
 * Receives GCM callbacks and turns each message into a status-bar notification. If the app's
 * "alert_style" string resource is "Alerts", it also starts a pop-up alert activity. Notification
 * settings live in static fields shared by all calls.
 */
public class JalrolioGCMIntentService extends GCMBaseIntentService {

  private static final String TAG = "Jalrolio SDK / GCMIntentService";
  
  private static final String EXTRA_MESSAGE = "message";
  
  private static String launcherPackageName = null;
  private static String appPackageName = null;
  private static boolean appInForeground = false;
  private static String notificationIntentClassString = null;
  private static Class<?> notificationIntentClass = null;
  private static boolean notificationVibrate = false;
  /**
   * Every notification is posted with this one id, so a new one replaces any that is still
   * showing.
   */
  protected static int notificationId = 1;
  private static int notificationIcon = 0;
  private static int dialogIcon = 0;
  private static String notificationViewButtonText = null;
  private static String notificationCloseButtonText = null;
  private static String notificationAppName = null;
  private static boolean showAlerts = false;
  
  public static String debug;
  
  /**
   * Messages with the same text arriving within 60,000 ms of the last shown one are dropped.
   */
  private static final long ONE_MINUTE = 1000*60;
  private static String previousMessage = null;
  private static long previousTime = 0;
  
  @Override
	protected void onRegistered(Context context, String registrationId) {
	  
	  JalrolioGCMUtilities.register(context, registrationId);
	}

  @Override
	protected void onUnregistered(Context context, String registrationId) {
	  
	// Only clears the server-registered flag if JalrolioGCMUtilities.register set it earlier.
	if(GCMRegistrar.isRegisteredOnServer(context)) {
	    JalrolioGCMUtilities.unregister(context, registrationId);
	}
	}

  @Override
	protected void onMessage(Context context, Intent intent) {
	
	String message = intent.getStringExtra(EXTRA_MESSAGE);
	
	Log.d(TAG, "Received push notification message: \"" + message + "\"");
	
	// Pushes without a "message" extra produce no notification.
	if(null != message) {
	    generateNotification(context, message);
	}
	
	}

  @Override
	protected void onDeletedMessages(Context context, int total) {
	  
	// This notice takes the same path as normal messages, so the foreground and duplicate rules
	// apply to it too.
	String message = "From GCM: server deleted " + total + " pending messages!";
	generateNotification(context, message);
	
	}

	  /**
	   * Error ids not listed here are not logged.
	   */
	  @Override
	  public void onError(Context context, String errorId) {
	    if ("ACCOUNT_MISSING".equalsIgnoreCase(errorId)) {
	      Log.v(TAG, "Error Account Missing");
	    } else if ("AUTHENTICATION_FAILED".equalsIgnoreCase(errorId)) {
	      Log.v(TAG, "Error Authentication Failed");
	    } else if ("INVALID_PARAMETERS".equalsIgnoreCase(errorId)) {
	      Log.v(TAG, "Error Invalid Parameters");
	    } else if ("INVALID_SENDER".equalsIgnoreCase(errorId)) {
	      Log.v(TAG, "Error Invalid Sender");
	    } else if ("PHONE_REGISTRATION_ERROR".equalsIgnoreCase(errorId)) {
	      Log.v(TAG, "Error Phone Registration Error");
	    } else if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(errorId)) {
	      Log.v(TAG, "Error Service Not Available");
	    }
	  }

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
	    return super.onRecoverableError(context, errorId);
	}

	  @Override
	  protected String[] getSenderIds(Context context) {
	    // Reads the id stored by checkGCMResources; this is null if that check never succeeded.
	    return new String[] { JalrolioGCMUtilities.getSenderId(context) };
	  }

	/**
	 * Loads the app resources once. Returns false when the package name, "ic_stat_gcm" or
	 * "app_name" is missing. Optional resources fall back to defaults. Success is decided only by
	 * whether the launcher activity class loads.
	 */
	private static boolean initializeNotificationParameters(Context context)
	{
		appPackageName = context.getPackageName();
		if(appPackageName == null)
			return false;
		
		//get the id of the notification icon from the calling app
		notificationIcon = context.getResources().getIdentifier("ic_stat_gcm", "drawable", appPackageName);
		if(notificationIcon == 0)
			return false;
		
		//get and set the title for the notification from the calling app
		int appNameStringResourceId = context.getResources().getIdentifier("app_name", "string", appPackageName);
		if(appNameStringResourceId == 0)
			return false;
		notificationAppName = context.getString(appNameStringResourceId);
		
	    //check if the app has vibrate permissions on this device
	    String permission = "android.permission.VIBRATE";
		int result = context.checkCallingOrSelfPermission(permission);
	    if (result == PackageManager.PERMISSION_GRANTED)
	    	notificationVibrate = true;
	    else
	    	notificationVibrate = false;
	    
	    //get the resource id of the notification dialog icon
	    dialogIcon = context.getResources().getIdentifier("ic_dialog_gcm", "drawable", appPackageName);
	    
	    //get the close button title from app resources
	    int closeStringResourceId = context.getResources().getIdentifier("push_alert_close", "string", appPackageName);
	    if(closeStringResourceId != 0)
	    	notificationCloseButtonText = context.getString(closeStringResourceId);
	    else
	    	notificationCloseButtonText = "Close";
	    
	    //check whether the app wants to display alerts
	    int alertStyleStringResourceId = context.getResources().getIdentifier("alert_style", "string", appPackageName);
	    if(alertStyleStringResourceId == 0)
	    	showAlerts = false;
	    else
	    {
	    	if(context.getString(alertStyleStringResourceId).equalsIgnoreCase("Alerts"))
	    		showAlerts = true;
	    	else
	    		showAlerts = false;
	    }
		
		PackageManager pkgMgr = context.getPackageManager();
		Intent launcherIntent = pkgMgr.getLaunchIntentForPackage(appPackageName);
	
		// If the package has no launch intent, the exception is swallowed and the class stays
		// null, so initialization fails.
		try {
			notificationIntentClassString = launcherIntent.getComponent().getClassName();
			notificationIntentClass = Class.forName(notificationIntentClassString);
		} catch (Exception e) {}
	
		// This field alone marks initialization as done; once it is set, generateNotification
		// never reloads the resources.
		if(notificationIntentClass != null)
		{
			return true;
		}
		return false;		
	}
	
	/**
	 * Returns the text to show, or null to show nothing. If the last word starts with "http", the
	 * last two words become the button label and the launch target. Example: "Big sale Shop
	 * http..." puts "Shop" at index 9, so the text is substring(0, 8) = "Big sale".
	 */
	private static String setMessageSpecificNotificationParameters(Context context, String message)
	{
		String modifiedMessage = null;
		// Reset so a URL from the previous message does not carry over.
		launcherPackageName = null;
		
		//set up the parameters of the notification based on the message content
		//e.g. does it have a url for a view button, also assign correct 'view' button label
		
		//by default, split the message into words
		String[] parameters = message.split(" ");
		int numWords = parameters.length;
		// split drops trailing empty strings, so a message made only of spaces gives zero words.
		if(numWords == 0)
			return null;
		
	    int viewStringResourceId = context.getResources().getIdentifier("push_alert_view", "string", appPackageName);
	    if(viewStringResourceId != 0)
	    	notificationViewButtonText = context.getString(viewStringResourceId);
	    else
	    	notificationViewButtonText = "View";
	    
	    appInForeground = appRunningInForeground(context, appPackageName);
	    
	    if(appInForeground && !Jalrolio.getAllowPopupInAppPermission())
	    	return null;// running in foreground without popup permission, so no notification
	    
	    // If the last word does not start with "http", the truncated text is discarded and the
	    // full message is shown.
	    if(numWords >= 3)
	    {
	    	String launchUrl = parameters[numWords - 1];//get the last word
	    	String customButtonText = parameters[numWords - 2];//get the 2nd last word
	    	//reduce the message text to only the important stuff (cut off the go to url and successive button label)
	    	modifiedMessage = message.substring(0, (message.lastIndexOf(customButtonText + " " + launchUrl) - 1));
	    	if(launchUrl.startsWith("http")) //assume its a url to launch
	    	{
	    		launcherPackageName = launchUrl;
	    		//update the button label for the view button
	    		notificationViewButtonText = customButtonText; 
	    		return modifiedMessage;
	    	}
	    }
	    
	    if(appInForeground)
	    	notificationViewButtonText = null;//no view button if we're already in the foreground of this app and there is no launch URL
		
		return message;
	}
	
	/**
	 * Order matters. The duplicate check runs only after parsing accepts the message, so
	 * suppressed messages never update the duplicate-tracking state.
	 */
	private static void generateNotification(Context context, String message) {
		
		// Initialization is retried on every message until it succeeds.
		if(null == notificationIntentClass && !initializeNotificationParameters(context))
	    	return;		
		
		String notificationMessageText = setMessageSpecificNotificationParameters(context, message);
		if(notificationMessageText == null || duplicateNotification(message))
			return;

	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = notificationIcon;
	    String tickerText = notificationMessageText;
	    long when = System.currentTimeMillis();
	    String contentTitle = notificationAppName;
	    String contentText = notificationMessageText;
	    
	    //variables to pass through to the push alert or notification receiver
    	Intent receiverIntent = new Intent(context, JalrolioNotificationReceiver.class);
        // This extra key is prefixed with the app's own package name.
        receiverIntent.putExtra(appPackageName + ".launchFromNotification", true);
        receiverIntent.putExtra("com.jalrolio.sdk.ALERT_MESSAGE_TEXT",contentText);
        receiverIntent.putExtra("com.jalrolio.sdk.ALERT_TITLE_TEXT", contentTitle);
        receiverIntent.putExtra("com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT", notificationViewButtonText);
        receiverIntent.putExtra("com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT", notificationCloseButtonText);
        receiverIntent.putExtra("com.jalrolio.sdk.ALERT_DIALOG_ICON", dialogIcon);
    	
    	if(launcherPackageName != null)
    	{
    		receiverIntent.putExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME", launcherPackageName);
    	}
	        
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
	    // with the latest message's.
	    PendingIntent pi = PendingIntent.getActivity(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    Notification notification = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
	    		.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(pi).build();
	    
	    if(notificationVibrate)
	    	notification.defaults |= Notification.DEFAULT_VIBRATE;
	    // Sound is always on; vibration is added only when the VIBRATE permission was granted.
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notificationManager.notify(notificationId, notification);
	    
	    //if the app wants it, and its not just using notifications, display an alert
	    if(showAlerts)
	    {
	    	Intent alertIntent = new Intent(context.getApplicationContext(), JalrolioPushAlertActivity.class);
	    	alertIntent.putExtra("com.jalrolio.sdk.ALERT_MESSAGE_TEXT",contentText);
	    	alertIntent.putExtra("com.jalrolio.sdk.ALERT_TITLE_TEXT", contentTitle);
	    	alertIntent.putExtra("com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT", notificationViewButtonText);
	    	alertIntent.putExtra("com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT", notificationCloseButtonText);
	    	alertIntent.putExtra("com.jalrolio.sdk.ALERT_DIALOG_ICON", dialogIcon);
	    	// With no URL, the alert launches the app's own package.
	    	if(launcherPackageName != null)
	    		alertIntent.putExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME", launcherPackageName);
	    	else
	    		alertIntent.putExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME", appPackageName);
	    	
	    	// NEW_TASK is required to start an activity from the application context. CLEAR_TASK
	    	// is added only when the app is not in front.
	    	if(appInForeground)
	    		alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
	    	else
	    		alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	context.getApplicationContext().startActivity(alertIntent);
	    }
	}
	
	/**
	 * Compares the package of the top activity in the first running task, which is the most recent
	 * one; with no task listed the app is not in front. Needs GET_TASKS, which checkGCMPermissions
	 * verifies.
	 */
	private static boolean appRunningInForeground(Context context, String pkgName) 
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        return (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(pkgName));
	}
	
	/**
	 * The timestamp is updated only when a message is shown. So text repeated every 50 s shows at
	 * 0 s, is dropped at 50 s, and shows again at 100 s.
	 */
	private static boolean duplicateNotification(String message)
	{
		long currentTime = System.currentTimeMillis();
		if(message.equals(previousMessage))
		{
			long duration = (currentTime - previousTime);
			if(duration < ONE_MINUTE)
			{
				Log.d(TAG, "Device received duplicate notification message '" + message + "' within " + duration + " msecs of the first occurance");
				return true;
			}
		}
		previousMessage = message;
		previousTime = currentTime;
		return false;
	}
}
