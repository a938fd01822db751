/*
 * A trampoline: it copies every extra of its own launch intent into an intent for
 * JalrolioPushAlertActivity, starts it and finishes at once, so it never draws anything itself.
 */
package com.jalrolio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A tap on an SDK notification opens this; it passes the alert extras on to the push alert.
 */
public class JalrolioNotificationReceiver extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent alertIntent = new Intent(this, JalrolioPushAlertActivity.class);
		alertIntent.putExtras(getIntent());
		startActivity(alertIntent);
		finish();
	}
}
