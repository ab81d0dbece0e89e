/*
 * Starts the Capacitor bridge with the app's two plugins registered ahead of it, keeps a
 * process-wide flag of whether the activity is resumed, and routes notification taps. Every intent
 * that reaches onNewIntent is checked first for the show and accept call actions, which make the
 * window show over the lock screen and turn the screen on. It is then handed to IlmCallPlugin:
 * push-open taps go through deliverPush and everything else through deliver. The lock-screen state
 * stays on until IlmCallPlugin calls releaseLockScreen, which posts the reverse switch to the UI
 * thread.
 */
package ai.elsator.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge with the app's own plugins, tracks whether the app is in the
 * foreground, and hands notification taps on to IlmCallPlugin.
 */
public class MainActivity extends BridgeActivity {
    /** Read by IlmMessagingService on Firebase's thread. */
    private static volatile boolean visible;

    /** True while the activity is in the foreground, so pushes then draw no notification. */
    public static boolean isVisible() {
        // A volatile read, so a thread other than the UI thread sees the latest lifecycle value
        // without locking.
        return visible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capacitor takes plugins registered before super.onCreate, which creates the bridge.
        registerPlugin(IlmCallPlugin.class);
        registerPlugin(IlmInsetsPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * BridgeActivity passes the launch intent here too, once the bridge is up, so taps reach the
     * web layer on a cold start and while the app runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        String action = intent.getAction();
        // The call screen is shown over the lock screen until releaseLockScreen().
        if (CallNotifier.ACTION_SHOW.equals(action) || CallNotifier.ACTION_ACCEPT.equals(action)) {
            showOverLockScreen(true);
        }
        // deliver takes the three call actions and ignores any other intent.
        if (CallNotifier.ACTION_OPEN_PUSH.equals(action)) IlmCallPlugin.deliverPush(intent);
        else IlmCallPlugin.deliver(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only after the superclass has resumed, so the flag is true exactly between onResume
        // and onPause.
        visible = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so a push that arrives during the pause already finds the
        // app hidden and draws its notification.
        visible = false;
        super.onPause();
    }

    /** Called by IlmCallPlugin when the call UI no longer needs the lock screen. */
    public void releaseLockScreen() {
        // Window changes must run on the UI thread, and plugin calls arrive on the bridge's.
        runOnUiThread(() -> showOverLockScreen(false));
    }

    private void showOverLockScreen(boolean on) {
        // From API 27 the activity methods set both behaviours; older releases only have the
        // window flags, which are added or cleared together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (on) getWindow().addFlags(flags);
            else getWindow().clearFlags(flags);
        }
    }
}
