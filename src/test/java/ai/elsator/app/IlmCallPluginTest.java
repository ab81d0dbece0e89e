/*
 * Drives each IlmCall plugin method through the bridge and checks its effect on the system
 * services Robolectric shadows: notification and power state, started and stopped services,
 * activity window flags, and started settings activities. Most tests launch MainActivity first so
 * the plugin has an instance. The last test instead delivers taps before any launch, to check what
 * the plugin keeps until the web layer listens.
 */
package ai.elsator.app;

import static ai.elsator.app.MainActivityTest.callIntent;
import static ai.elsator.app.MessagingTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

public class IlmCallPluginTest extends AppTest {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Job 8: status reports what the system says. */
    @Test
    public void statusReportsTheSystemState() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        notifications().setNotificationsEnabled(false);
        // Battery optimisation is ignored for this package, so status should report batteryFree as
        // true.
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        // The manufacturer comes from Build, so status should pass back whatever value the shadow
        // sets here.
        ShadowBuild.setManufacturer("Xiaomi");
        JSONObject status = call("IlmCall", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("notifications"));
        assertTrue(status.getBoolean("batteryFree"));
        assertEquals("Xiaomi", status.getString("manufacturer"));
        // Compared with the system's own answer rather than a constant, since the result depends
        // on the SDK level Robolectric runs.
        assertEquals(app().getSystemService(NotificationManager.class).canUseFullScreenIntent(), status.getBoolean("fullScreen"));
    }

    /** Job 9: callActive runs the foreground service with its notification and Wi-Fi lock; callEnded stops it. */
    @Test
    public void callActiveRunsTheCallServiceUntilCallEnded() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        call("IlmCall", "callActive", "{\"video\":true,\"title\":\"Aigerim\"}");
        // Without the microphone permission callActive starts no service.
        assertNull("nothing starts without RECORD_AUDIO", shadowOf(app()).getNextStartedService());

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Same call once the permission is granted; it now succeeds and queues one service start.
        assertTrue(call("IlmCall", "callActive", "{\"video\":true,\"title\":\"Aigerim\"}").getBoolean("success"));
        Intent started = shadowOf(app()).getNextStartedService();
        // The service is built from the intent the plugin started, and startCommand runs
        // onStartCommand, which puts it in the foreground.
        ServiceController<IlmCallService> service = Robolectric.buildService(IlmCallService.class, started).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(IlmCallService.CHANNEL_ONGOING, ongoing.getChannelId());
        assertEquals("Aigerim", ongoing.extras.getString(Notification.EXTRA_TEXT));
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Exactly one Wi-Fi lock is held while the call service runs.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(keepsScreenOn());

        call("IlmCall", "callEnded", "{}");
        // callEnded only asks for the stop; the lock is released when the service is destroyed, so
        // the count below is checked after destroy().
        assertEquals(IlmCallService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        // Reads the window flag directly, since the keep-screen-on state lives in the activity's
        // window attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Job 10: releaseLockScreen stops MainActivity showing over the lock screen. */
    @Test
    public void releaseLockScreenStopsShowingOverTheLockScreen() throws Exception {
        launch(callIntent(CallNotifier.ACTION_SHOW, "c1"));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        call("IlmCall", "releaseLockScreen", "{}");
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
    }

    /** Job 11: each settings call opens its screen, app details when it can't, and rejects when neither opens. */
    @Test
    public void settingsCallsOpenTheirScreens() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // With checkActivities on, starting an activity that no package resolves throws, so each
        // settings call must handle that.
        shadowOf(app()).checkActivities(true);
        Uri pkg = Uri.parse("package:" + app().getPackageName());
        Intent[] screens = {
            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS),
            new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg),
            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
        };
        String[] methods = {"openNotificationSettings", "openFullScreenSettings", "openBatterySettings", "openAppSettings"};
        for (String m : methods) {
            // Nothing resolves yet, so each of the four methods rejects with the same message.
            assertEquals(m, "settings unavailable", call("IlmCall", m, "{}").getJSONObject("error").getString("message"));
        }
        // Only the app-details screen resolves at this point.
        resolvable(screens[3]);
        assertTrue(call("IlmCall", "openBatterySettings", "{}").getBoolean("success"));
        // The battery call fell back to app details, since its own screen does not resolve.
        assertTrue(shadowOf(app()).getNextStartedActivity().filterEquals(screens[3]));
        // The resolvable screens accumulate as the loop runs, so each method succeeds with its own
        // screen while the later screens still do not resolve; the last pass checks
        // openAppSettings on app details.
        for (int i = 0; i < methods.length; i++) {
            resolvable(screens[i]);
            assertTrue(methods[i], call("IlmCall", methods[i], "{}").getBoolean("success"));
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertTrue(methods[i] + " started " + started, started.filterEquals(screens[i]));
        }
    }

    /**
     * Registers a settings activity for the intent, so the shadow package manager resolves it and
     * startActivity no longer throws.
     */
    private static void resolvable(Intent screen) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Screen";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(screen, info);
    }

    /** Call taps that come before IlmCall loads are held for it, bad JSON and other actions dropped. */
    @Test
    public void tapsBeforeThePluginLoadsAreHeld() throws Exception {
        // No plugin instance exists yet, so this decline is held.
        IlmCallPlugin.deliver(callIntent(CallNotifier.ACTION_DECLINE, "early"));
        Intent broken = new Intent(CallNotifier.ACTION_ACCEPT).putExtra(CallNotifier.EXTRA_CALL, "{not json");
        // Extra that is not valid JSON.
        IlmCallPlugin.deliver(broken);
        // An action outside the call actions, which deliver ignores.
        IlmCallPlugin.deliver(new Intent(Intent.ACTION_VIEW).putExtra(CallNotifier.EXTRA_CALL, "{}"));
        // With no plugin instance there is no context to cancel through, so the call notification
        // is still posted.
        assertNotNull("no context yet to cancel the ringing", notifications().getNotification(CallNotifier.notificationId("early")));
        launch(new Intent(Intent.ACTION_MAIN));
        // The held event arrives as soon as the web layer listens, and it is the decline, so
        // neither later intent replaced it.
        JSONObject event = listen("IlmCall", "callAction").getJSONObject("data");
        assertEquals("decline", event.getString("action"));
        assertEquals("early", event.getJSONObject("call").getString("callId"));
    }
}
