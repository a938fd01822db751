/*
 * Drives the Jalrolio SDK's push path under Robolectric. A GCM intent goes straight into
 * JalrolioGCMIntentService.onHandleIntent, the posted notification's content intent opens
 * JalrolioNotificationReceiver, which forwards to JalrolioPushAlertActivity, and a dialog button
 * starts the next activity. Shared state is the notification manager, the faked running-task list
 * that decides whether the app counts as in front, and the static popup switch, which the @After
 * method resets so it does not leak into other tests. The helpers run in the order push,
 * tapIntent, openAlert, click; one test also checks that the location service picks up a GPS fix
 * once the provider is enabled.
 */
package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.pelbelix.trajectory.TrajectoryActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JalrolioPushTest {
    private Application app;
    private NotificationManager notifications;
    /**
     * Created once per test and fed every intent directly, bypassing any receiver; the duplicate
     * test relies on all its pushes reaching this one instance.
     */
    private JalrolioGCMIntentService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(JalrolioGCMIntentService.class).create().get();
        // With the home-screen launcher on top the app counts as in the background by default, so
        // pushes become notifications.
        topActivity("com.android.launcher", "com.android.launcher.Launcher");
    }

    @After
    public void resetSwitch() {
        Jalrolio.setAllowPopupInAppPermission(false);
    }

    private void topActivity(String pkg, String cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, cls);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** GCM hands a RECEIVE intent to the SDK's service; returns what shows, or null. */
    private Notification push(String message) {
        // Clearing first makes the returned notification belong to this push alone; null then
        // means the service posted nothing.
        notifications.cancelAll();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // A null message sends the intent with no message extra at all, which covers the
        // missing-extra case.
        service.onHandleIntent(message == null ? intent : intent.putExtra("message", message));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private Intent tapIntent(Notification shown) {
        // Robolectric keeps the intent wrapped by the PendingIntent, so the tap can be replayed
        // without sending it.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    private JalrolioPushAlertActivity openAlert(Intent tap) {
        JalrolioNotificationReceiver receiver = Robolectric.buildActivity(JalrolioNotificationReceiver.class, tap).setup().get();
        // The receiver must be finishing and must have started the alert activity; that started
        // intent then builds the real alert.
        assertTrue(receiver.isFinishing());
        Intent alert = shadowOf(receiver).getNextStartedActivity();
        assertEquals(JalrolioPushAlertActivity.class.getName(), alert.getComponent().getClassName());
        return Robolectric.buildActivity(JalrolioPushAlertActivity.class, alert).setup().get();
    }

    private Intent click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling the main looper runs work that the click posted, such as the dismiss that
        // finishes the alert activity; the result is null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void registrationMarksAndClearsServerFlag() {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        // Two copies of one REGISTRATION intent: the first carries an id, the second carries the
        // package name under unregistered.
        service.onHandleIntent(new Intent(registration).putExtra("registration_id", "reg-42"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals("GCM registration id: reg-42", ShadowLog.getLogsForTag("Jalrolio SDK").get(0).msg);
        service.onHandleIntent(new Intent(registration).putExtra("unregistered", app.getPackageName()));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void pushShowsNotificationAndTapOpensAlert() {
        Notification shown = push("Reinforcements have arrived");
        // The push carries only a message, yet the title shown is Trajectory and the icon is the
        // drawable named ic_stat_gcm.
        assertEquals("Trajectory", shadowOf(shown).getContentTitle());
        assertEquals("Reinforcements have arrived", shadowOf(shown).getContentText());
        assertEquals(app.getResources().getIdentifier("ic_stat_gcm", "drawable", app.getPackageName()), shown.icon);
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = tapIntent(shown);
        assertEquals(JalrolioNotificationReceiver.class.getName(), tap.getComponent().getClassName());
        // The tap intent must already carry the button labels, because the alert activity reads
        // them only from extras.
        assertEquals("Close", tap.getStringExtra("com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT"));

        openAlert(tap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trajectory", shadowOf(dialog).getTitle().toString());
        assertEquals("Reinforcements have arrived", shadowOf(dialog).getMessage().toString());
        assertEquals("View", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Intent launched = click(DialogInterface.BUTTON_POSITIVE);
        // A plain message has no launch target, so View falls back to this app's launch intent,
        // which resolves to TrajectoryActivity.
        assertEquals(TrajectoryActivity.class.getName(), launched.getComponent().getClassName());
    }

    @Test
    public void urlMessageGivesLabelledButtonThatOpensIt() {
        // The trailing http word becomes the launch target, the word before it the View label, and
        // the rest, Big sale, the notification text.
        Notification shown = push("Big sale Shop http://example.com/sale");
        assertEquals("Big sale", shadowOf(shown).getContentText());
        Intent tap = tapIntent(shown);
        assertEquals("Shop", tap.getStringExtra("com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT"));
        assertEquals("http://example.com/sale", tap.getStringExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME"));

        openAlert(tap);
        Intent opened = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/sale", opened.getDataString());
    }

    @Test
    public void duplicatesBlankAndMissingMessagesAreDropped() {
        assertTrue(push("Supply drop incoming") != null);
        // The same text twice in a row is dropped, different text afterwards shows again, and
        // whitespace-only text never shows.
        assertNull(push("Supply drop incoming"));
        assertTrue(push("Supply drop landed") != null);
        assertNull(push("   "));
        assertNull(push(null));
    }

    @Test
    public void foregroundShowsOnlyWithInAppPopups() {
        // An empty task list counts as background, so this push shows even with popups off.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        assertTrue(push("No task is listed") != null);
        topActivity(app.getPackageName(), TrajectoryActivity.class.getName());
        assertNull(push("Enemy fleet spotted"));
        Jalrolio.setAllowPopupInAppPermission(true);
        Notification shown = push("Enemy fleet spotted");
        JalrolioPushAlertActivity alert = openAlert(tapIntent(shown));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In the foreground the alert has no View button; Close starts nothing, dismisses the
        // dialog and so finishes the activity.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertNull(click(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void deletedMessagesGiveTheirOwnNotice() {
        notifications.cancelAll();
        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "4"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("From GCM: server deleted 4 pending messages!", shadowOf(shown).getContentText());
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart (about five seconds), and returns a final check, so a
        // timeout shows up as a false result rather than an exception.
        for (int tries = 0; tries < 250 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void locationArrivesWhenGpsIsEnabledLater() throws InterruptedException {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        JalrolioLocationService gps = JalrolioLocationService.getInstance(app);
        // The location listener shows up only after a delay, so the test waits for it; with GPS
        // off no location is available yet.
        waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertFalse(gps.locationAvailable());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        // The fix must reach that same listener once GPS is enabled, and latitude 51.5 must come
        // back exactly, with zero tolerance.
        shadowOf(manager).simulateLocation(fix);
        assertTrue(waitFor(gps::locationAvailable));
        assertEquals(51.5, gps.getLatitude(), 0);
    }
}
