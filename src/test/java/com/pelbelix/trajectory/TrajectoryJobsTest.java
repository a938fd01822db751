/*
 * Tests the Trajectory app's Android layer as a whole. The game starts from whatever the manifest
 * names as launcher, and GCM intents take the real path: a broadcast to GCMBroadcastReceiver, then
 * GCMIntentService. Every message sent to Unity is read back from the lines UnityPlayer logs under
 * the Unity tag. GCMRegister's calls are checked against those lines and against the Play services
 * check, which passes only after installPlayServices adds the package. Async tasks run inline, and
 * the log is cleared after setup, so each test sees only its own Unity messages.
 */
package com.pelbelix.trajectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrajectoryJobsTest {
    private Application app;
    private NotificationManager notifications;
    private Activity game;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every AsyncTask runs on the calling thread, so work it queues is done before the call
        // that queued it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is looked up rather than named, so the first test also checks that
        // it is TrajectoryActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        game = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLog.clear();
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Play services count as present only once this package is installed.
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
        return sent;
    }

    /** Sends a GCM intent as GCM does, through the manifest's receiver, and runs the service it started. */
    private void deliver(Intent gcm) {
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(gcm.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service and Robolectric just records that start, so the
        // test builds the service and runs it on the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        // The service must have released the wake lock that startWakefulService took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void launchActivitiesBecomeUnitysCurrentActivity() {
        assertTrue(game instanceof TrajectoryActivity);
        // Each launch activity sets UnityPlayer.currentActivity when created, and the last one
        // created wins.
        assertSame(game, UnityPlayer.currentActivity);
        Activity nativeActivity = Robolectric.buildActivity(TrajectoryNativeActivity.class).setup().get();
        assertSame(nativeActivity, UnityPlayer.currentActivity);
    }

    @Test
    public void registerAndUnregisterReachUnity() {
        installPlayServices();
        // 1234567890 is an all-digit sender id, so registration succeeds and Unity gets
        // OnRegistered with the new id.
        GCMRegister.register("1234567890");
        String id = GCMRegister.getRegistrationId();
        assertTrue(GCMRegister.isRegistered());
        assertTrue(unity().contains("GoogleplayReceiver.OnRegistered(" + id + ")"));

        // A non-numeric sender fails: OnError carries the existing id, not an error code, and the
        // stored registration is kept.
        GCMRegister.register("not-a-number");
        assertTrue(unity().contains("GoogleplayReceiver.OnError(" + id + ")"));
        assertEquals(id, GCMRegister.getRegistrationId());
        assertTrue(GCMRegister.isRegistered());

        GCMRegister.unregister();
        assertTrue(unity().contains("GoogleplayReceiver.OnUnregistered(" + id + ")"));
        assertFalse(GCMRegister.isRegistered());
        // After unregistering, the id reads back as an empty string, not null.
        assertEquals("", GCMRegister.getRegistrationId());
    }

    @Test
    public void registerErrorsAndEmptyIds() {
        String id = GCMRegister.getRegistrationId();
        boolean registered = GCMRegister.isRegistered();
        // Without Play services, empty, null and valid sender ids all end in the error dialog, and
        // none of them reaches Unity.
        GCMRegister.register("");
        GCMRegister.register(null);
        GCMRegister.register("1234567890");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play services is missing.", shadowOf(dialog).getMessage().toString());
        assertTrue(unity().isEmpty());

        installPlayServices();
        GCMRegister.register("12x");
        // With Play services present, a malformed sender id gives exactly one OnError with the old
        // id and changes nothing.
        assertEquals(List.of("GoogleplayReceiver.OnError(" + id + ")"), unity());
        assertEquals(id, GCMRegister.getRegistrationId());
        assertEquals(registered, GCMRegister.isRegistered());
    }

    @Test
    public void pushGoesToUnityAndNotificationOpensGame() throws Exception {
        deliver(new Intent().putExtra("title", "Base attacked").putExtra("alert", "Your base is under attack")
                .putExtra("ticker", "Attack!").putExtra("badge", "3"));
        String sent = unity().get(0);
        assertTrue(sent.startsWith("GoogleplayReceiver.OnMessage({"));
        // The JSON payload lies between the first brace and the closing parenthesis, which the
        // substring drops.
        JSONObject json = new JSONObject(sent.substring(sent.indexOf('{'), sent.length() - 1));
        assertEquals("Base attacked", json.getString("title"));
        assertEquals("3", json.getString("badge"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Base attacked", shadowOf(shown).getContentTitle());
        assertEquals("Your base is under attack", shadowOf(shown).getContentText());
        assertEquals("Attack!", shown.tickerText);
        // The badge string "3" becomes the notification number 3.
        assertEquals(3, shown.number);
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), shown.icon);

        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        Activity proxy = Robolectric.buildActivity(TrajectoryProxyActivity.class, tap).setup().get();
        assertEquals(TrajectoryActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(proxy.isFinishing());

        GCMRegister.clearAllNotifications();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushWithoutTitleOrBadgeAndOtherMessageTypes() {
        deliver(new Intent().putExtra("alert", "Hello"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // A missing title gives an empty content title, and a missing badge gives number 0.
        assertEquals("", shadowOf(shown).getContentTitle());
        assertEquals(0, shown.number);
        notifications.cancelAll();

        deliver(new Intent().putExtra("message_type", "deleted_messages"));
        // OnDeleteMessages(1) arrives even though no total_deleted extra is sent.
        assertTrue(unity().contains("GoogleplayReceiver.OnDeleteMessages(1)"));
        deliver(new Intent().putExtra("message_type", "send_error").putExtra("error", "TIMEOUT"));
        // A send error reaches OnError with the intent's extras printed as a Bundle; neither this
        // nor the deleted notice posts a notification.
        assertTrue(unity().get(unity().size() - 1).matches("GoogleplayReceiver\\.OnError\\(Bundle\\[.*error=TIMEOUT.*"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void toastShowsOnUiThread() {
        Util.showToast("Saved");
        // The toast exists only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
