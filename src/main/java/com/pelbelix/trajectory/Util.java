package com.pelbelix.trajectory;

import android.text.TextUtils;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class Util {

    private static final String RECEIVER_NAME = "GoogleplayReceiver";
	
	/**
	 * Delivers to the Unity object GoogleplayReceiver. Does nothing when there is no Unity
	 * activity. A missing native bridge is only logged.
	 */
	public static void sendMessage(String method, String message) {
		if (UnityPlayer.currentActivity != null) {
	    	try {
		    	// A null message is sent as an empty string.
		    	if(TextUtils.isEmpty(message)) {
		    		UnityPlayer.UnitySendMessage(RECEIVER_NAME, method, "");
		    	} else {
		    		UnityPlayer.UnitySendMessage(RECEIVER_NAME, method, message);
		    	}
	    	} 
	    	catch (UnsatisfiedLinkError e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
     * Show String in toast.
     * 
     */
    public static void showToast(String message) 
    {
    	 //A toast must be shown on the UI thread, so it is posted there in a Runnable.
        
    	// Requires UnityPlayer.currentActivity to be non-null.
    	UnityPlayer.currentActivity.runOnUiThread (new Runnable() {  
	    	public void run()  
	    	{
	    		Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();  
	    	}   
    	});
     }

}
