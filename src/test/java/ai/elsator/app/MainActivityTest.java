/*
 * Checks MainActivity against the bridge: which plugins it loads, how visibility follows the
 * lifecycle, and how call and push notification taps reach the web layer on a cold start and while
 * running. Tap intents are taken from the PendingIntents of notifications the app really posts, so
 * they carry exactly the action and extras a user's tap would. The tests then launch with the
 * intent or pass it to onNewIntent, and check the lock-screen flags, the notification, and the
 * event sent to listeners.
 */
package ai.elsator.app;

import static ai.elsator.app.MessagingTest.notifications;
import static ai.elsator.app.MessagingTest.savedIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {
    /** The intent that the incoming-call notification for callId carries for action. */
    static Intent callIntent(String action, String callId) {
        Map<String, String> data = new HashMap<>();
        data.put("callId", callId);
        data.put("actorName", "Aigerim");
        // Uses the application context, so this works before any activity exists.
        CallNotifier.showIncoming(RuntimeEnvironment.getApplication(), data);
        Notification n = notifications().getNotification(CallNotifier.notificationId(callId));
        if (CallNotifier.ACTION_SHOW.equals(action)) return savedIntent(n.fullScreenIntent);
        for (Notification.Action a : n.actions) {
            Intent intent = savedIntent(a.actionIntent);
            if (action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("no " + action);
    }

    /** Job 1: the bridge is up with the app's plugins and the push plugin; visibility follows the lifecycle. */
    @Test
    public void startsWithItsPluginsAndTracksVisibility() {
        launch(new Intent(Intent.ACTION_MAIN));
        StringBuilder held = new StringBuilder();
        // PushNotifications sits beside the app's two plugins, so the bridge also loads plugins
        // that are not registered in onCreate.
        for (String id : new String[] {"IlmCall", "IlmInsets", "PushNotifications"}) {
            assertNotNull(id, bridge().getPlugin(id));
            held.append(' ').append(bridge().getPlugin(id).getInstance().getClass().getName());
        }
        System.out.println("MainActivity is up; its bridge holds" + held);
        assertTrue(MainActivity.isVisible());
        // Pause alone clears the flag, and resume sets it again.
        controller.pause();
        assertFalse(MainActivity.isVisible());
        controller.resume();
        assertTrue(MainActivity.isVisible());
        controller.pause().stop();
        assertFalse(MainActivity.isVisible());
    }

    /** Job 6: an accept tap that starts the app is held for the web layer and shows over the lock screen. */
    @Test
    public void callTapOnColdStartIsHeldForTheWebLayer() throws Exception {
        launch(callIntent(CallNotifier.ACTION_ACCEPT, "c1"));
        // Accepting cancels that call's ringing notification.
        assertNull(notifications().getNotification(CallNotifier.notificationId("c1")));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        // The tap came before the web layer listened, so the event arrives in answer to
        // addListener.
        JSONObject event = listen("IlmCall", "callAction").getJSONObject("data");
        assertEquals("accept", event.getString("action"));
        assertEquals("c1", event.getJSONObject("call").getString("callId"));
    }

    /** Job 6: a decline tap while the app runs reaches the web layer and does not show over the lock screen. */
    @Test
    public void callTapWhileRunningReachesTheWebLayer() throws Exception {
        // Built before launch, while no activity exists, and only delivered after the app is
        // running.
        Intent decline = callIntent(CallNotifier.ACTION_DECLINE, "c2");
        launch(new Intent(Intent.ACTION_MAIN));
        listen("IlmCall", "callAction");
        // Reaches onNewIntent on the running activity, the path taken when a tap arrives with the
        // app already open.
        controller.newIntent(decline);
        idle();
        JSONObject event = lastToWeb().getJSONObject("data");
        assertEquals("decline", event.getString("action"));
        assertEquals("Aigerim", event.getJSONObject("call").getString("actorName"));
        assertNull(notifications().getNotification(CallNotifier.notificationId("c2")));
        // Only show and accept switch to the lock screen, so a decline leaves it off.
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }

    /** Job 7: a message notification's tap that starts the app brings pushTap with the payload. */
    @Test
    public void pushTapReachesTheWebLayer() throws Exception {
        MessagingTest.push("ilm_draw", "1", "title", "Hi", "tag", "t1");
        // Launching with the content intent sends ACTION_OPEN_PUSH through deliverPush, which
        // keeps the payload until pushTap is listened for.
        launch(savedIntent(notifications().getNotification("push:t1".hashCode()).contentIntent));
        JSONObject event = listen("IlmCall", "pushTap").getJSONObject("data");
        assertEquals("Hi", event.getJSONObject("data").getString("title"));
    }
}
