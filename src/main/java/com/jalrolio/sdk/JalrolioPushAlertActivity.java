/*
 * Builds its dialog only from com.jalrolio.sdk.ALERT_* extras of its launch intent, with no layout
 * of its own. The dismiss listener ties the activity's life to the dialog, so Close, a View click
 * that dismisses, or Back all end the activity.
 */
package com.jalrolio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows a push as a dialog. View opens the message's URL, or launches the named package (this app
 * by default); Close just closes. The activity finishes when the dialog goes.
 */
public class JalrolioPushAlertActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(intent.getStringExtra("com.jalrolio.sdk.ALERT_TITLE_TEXT"))
				.setMessage(intent.getStringExtra("com.jalrolio.sdk.ALERT_MESSAGE_TEXT"))
				.setNegativeButton(intent.getStringExtra("com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT"), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
		int icon = intent.getIntExtra("com.jalrolio.sdk.ALERT_DIALOG_ICON", 0);
		// An icon extra of 0, or none at all, leaves the dialog without an icon.
		if (icon != 0)
			builder.setIcon(icon);
		String viewText = intent.getStringExtra("com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT");
		// Without view-button text no positive button is set, so the dialog offers only Close; the
		// tests see that button as GONE.
		if (viewText != null) {
			builder.setPositiveButton(viewText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String target = intent.getStringExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME");
					if (target == null)
						target = getPackageName();
					Intent launch;
					if (target.startsWith("http")) {
						launch = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
					} else {
						launch = getPackageManager().getLaunchIntentForPackage(target);
						// The launched app gets all of the alert's extras too.
						launch.putExtras(intent);
					}
					startActivity(launch);
				}
			});
		}
		builder.show();
	}
}
