/*
 * Capacitor plugin "IlmCall" that turns notification taps into "callAction" and "pushTap" events
 * for the web app. It also exposes methods to start or stop the call service, report permission
 * state and open system settings screens. The static instance field links the static deliver
 * methods, which the activity calls with intents, to the live plugin. When no plugin is loaded
 * yet, the latest event of each kind is held in a static field and emitted by load.
 */
package ai.elsator.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Bridge between the Capacitor WebView and the native call code.
 * - callActive()/callEnded(): start/stop the call foreground service.
 * - status(): permission probe for the settings UI.
 * - open*Settings(): deep links to the relevant system settings screens.
 * Notification Accept/Decline/open taps are delivered back through "callAction",
 * push taps through "pushTap", with pending buffers for cold starts.
 */
@CapacitorPlugin(name = "IlmCall")
public class IlmCallPlugin extends Plugin {
    /**
     * Set by load and never cleared here. The static deliver methods use it to reach the plugin.
     */
    private static IlmCallPlugin instance;
    /**
     * Only the most recent undelivered call action is kept; a later one overwrites it.
     */
    private static JSObject pending;
    private static JSObject pendingPush;

    @Override
    public void load() {
        // Must be set before flushing, so events arriving after load go straight to listeners
        // rather than into the buffers.
        instance = this;
        if (pending != null) {
            JSObject last = pending;
            pending = null;
            // The true flag asks Capacitor to keep the event until a listener for it is
            // registered, which covers the web layer not having subscribed yet.
            notifyListeners("callAction", last, true);
        }
        if (pendingPush != null) {
            JSObject last = pendingPush;
            pendingPush = null;
            notifyListeners("pushTap", last, true);
        }
    }

    /** Deliver a tapped push-message intent to the web app ("pushTap"). */
    static void deliverPush(Intent intent) {
        String json = intent.getStringExtra(CallNotifier.EXTRA_PUSH);
        if (json == null) return;
        JSObject data = new JSObject();
        try {
            // A payload that is not valid JSON is dropped, with no event and no buffering.
            data.put("data", new JSObject(json));
        } catch (Exception ignore) {
            return;
        }
        if (instance != null) {
            instance.notifyListeners("pushTap", data, true);
        } else {
            pendingPush = data;
        }
    }

    /** Called for notification Accept/Decline/tap-open intents. */
    static void deliver(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action;
        // Maps the three CallNotifier actions to "decline", "accept" and "show". Any other action,
        // such as the push-open action, is ignored here.
        switch (intent.getAction()) {
            case CallNotifier.ACTION_DECLINE: action = "decline"; break;
            case CallNotifier.ACTION_ACCEPT: action = "accept"; break;
            case CallNotifier.ACTION_SHOW: action = "show"; break;
            default: return;
        }
        String json = intent.getStringExtra(CallNotifier.EXTRA_CALL);
        if (json == null) return;
        JSObject data = new JSObject();
        try {
            data.put("call", new JSObject(json));
        } catch (Exception ignore) {
            return;
        }
        data.put("action", action);
        if (instance != null) {
            instance.notifyListeners("callAction", data, true);
        } else {
            pending = data;
        }
        // The call notification is cancelled only when a plugin instance supplies a context. On a
        // cold start it stays posted. optString yields an empty id when callId is missing, which
        // cancel ignores.
        try {
            JSONObject callObj = new JSONObject(json);
            Context ctx = instance != null ? instance.getContext() : null;
            if (ctx != null) CallNotifier.cancel(ctx, callObj.optString("callId"));
        } catch (Exception ignore) {}
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        JSObject result = new JSObject();
        result.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        // Stays true below API 34, where full-screen intents need no separate grant.
        boolean fullScreen = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            fullScreen = nm != null && nm.canUseFullScreenIntent();
        }
        result.put("fullScreen", fullScreen);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        boolean batteryFree = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        result.put("batteryFree", batteryFree);
        result.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        call.resolve(result);
    }

    /** Start the call-time foreground service (ongoing notification + WiFi lock). */
    @PluginMethod
    public void callActive(PluginCall call) {
        // Boolean.TRUE.equals guards against a null result, so a missing flag counts as audio.
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        String title = call.getString("title", "");
        // IlmCallService.start returns without starting the service when microphone permission is
        // not granted, yet the screen-on flag below is still applied.
        IlmCallService.start(getContext(), video, title);
        keepScreenOn(video);
        call.resolve();
    }

    /** Stop the call-time foreground service (call ended or cancelled). */
    @PluginMethod
    public void callEnded(PluginCall call) {
        IlmCallService.stop(getContext());
        keepScreenOn(false);
        call.resolve();
    }

    /**
     * Window flags are changed on the UI thread because plugin methods can be called off it. Only
     * video calls keep the screen on.
     */
    private void keepScreenOn(boolean on) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** Lets MainActivity release its lock-screen display when the call UI stops. */
    @PluginMethod
    public void releaseLockScreen(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).releaseLockScreen();
        }
        call.resolve();
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        open(intent, call);
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + ctx.getPackageName()));
            open(intent, call);
        } else {
            // Below API 34 there is no full-screen settings screen, so the app's notification
            // settings are opened and resolve the same call.
            openNotificationSettings(call);
        }
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        open(intent, call);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        open(intent, call);
    }

    /**
     * If the requested settings screen cannot be started, this falls back to the app details
     * screen. The call is rejected only when both attempts fail.
     */
    private void open(Intent intent, PluginCall call) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
                call.resolve();
            } catch (Exception ex) {
                call.reject("settings unavailable");
            }
        }
    }
}
