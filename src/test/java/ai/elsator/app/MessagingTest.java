/*
 * Feeds data-only FCM payloads to a fresh IlmMessagingService and checks the result: call pushes
 * draw or cancel CallStyle notifications, ilm_draw pushes draw message notifications, and other
 * pushes reach the web layer through the push plugin. The static helpers push, notifications and
 * savedIntent are shared with the other test classes. Whether a notification appears depends on
 * MainActivity.isVisible(), so tests that launch the activity expect fewer notifications.
 */
package ai.elsator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push payloads handed to IlmMessagingService as Firebase hands them. */
public class MessagingTest extends AppTest {
    /**
     * Arguments alternate key and value, so an odd count throws. Each push creates a new service,
     * and idle() then runs whatever it posted.
     */
    static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Pairs go into a map, so a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(IlmMessagingService.class).create().get()
            .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        idle();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    static Intent savedIntent(android.app.PendingIntent pi) {
        // A PendingIntent hides its intent; the shadow exposes the intent it was built from.
        return shadowOf(pi).getSavedIntent();
    }

    /** Job 2: a CallStyle notification for the caller with Accept, Decline and a full-screen intent; none while visible or without a callId. */
    @Test
    public void incomingCallShowsCallStyleNotification() {
        // An empty callId draws nothing.
        push("type", "call", "callId", "", "actorName", "A");
        assertEquals(0, notifications().size());
        push("type", "call", "callId", "c1", "actorName", "Aigerim", "callType", "video");
        Notification n = notifications().getNotification(CallNotifier.notificationId("c1"));
        assertEquals(CallNotifier.CHANNEL_CALLS, n.getChannelId());
        assertEquals("Aigerim", n.extras.getString(Notification.EXTRA_TITLE));
        // Reads the template extra to check the CallStyle builder was used, not just the channel.
        assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent fullScreen = savedIntent(n.fullScreenIntent);
        assertEquals(CallNotifier.ACTION_SHOW, fullScreen.getAction());
        assertEquals(MainActivity.class.getName(), fullScreen.getComponent().getClassName());
        // Decline is the first action and accept the second.
        assertEquals(CallNotifier.ACTION_DECLINE, savedIntent(n.actions[0].actionIntent).getAction());
        assertEquals(CallNotifier.ACTION_ACCEPT, savedIntent(n.actions[1].actionIntent).getAction());

        // After launch the activity is visible.
        launch(new Intent(Intent.ACTION_MAIN));
        push("type", "call", "callId", "c2", "actorName", "A");
        // Still one, the c1 notification: a call push while visible draws none.
        assertEquals(1, notifications().size());
    }

    /** Job 3: call_cancel removes that call's notification. */
    @Test
    public void callCancelRemovesTheNotification() {
        push("type", "call", "callId", "c3", "actorName", "A");
        assertNotNull(notifications().getNotification(CallNotifier.notificationId("c3")));
        push("type", "call_cancel", "callId", "c3");
        // call_cancel clears the notification id derived from the same callId.
        assertNull(notifications().getNotification(CallNotifier.notificationId("c3")));
    }

    /** Job 4: an ilm_draw push draws a BigText notification whose tap carries the payload. */
    @Test
    public void messagePushShowsNotificationThatOpensTheApp() throws Exception {
        push("ilm_draw", "1", "title", "Homework", "body", "Page 12", "tag", "hw", "sender", "Teacher");
        // Message notifications use the hash of "push:" plus the tag as their id.
        Notification n = notifications().getNotification(("push:hw").hashCode());
        assertNotNull(n);
        assertEquals(CallNotifier.CHANNEL_MESSAGES, n.getChannelId());
        // The body goes into the big-text extra, so long text can expand.
        assertEquals("Page 12", n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        Intent tap = savedIntent(n.contentIntent);
        assertEquals(CallNotifier.ACTION_OPEN_PUSH, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the whole payload as a JSON string, which deliverPush later passes on.
        assertEquals("Page 12", new JSONObject(tap.getStringExtra(CallNotifier.EXTRA_PUSH)).getString("body"));
    }

    /** Job 5: other pushes, and ilm_draw while visible, reach the web layer through the push plugin. */
    @Test
    public void otherPushesReachTheWebLayer() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        listen("PushNotifications", "pushNotificationReceived");
        push("ilm_draw", "1", "title", "Seen", "tag", "t");
        JSONObject event = lastToWeb();
        // The event arrives through the callback of the addListener call, which is why the script
        // carries that method's name.
        assertEquals("addListener", event.getString("methodName"));
        assertEquals("Seen", event.getJSONObject("data").getJSONObject("data").getString("title"));
        // A push that is neither a call nor ilm_draw also goes to the web layer.
        push("kind", "news");
        assertEquals("news", lastToWeb().getJSONObject("data").getJSONObject("data").getString("kind"));
        // Neither push drew a notification, since the activity is visible.
        assertEquals(0, notifications().size());
    }
}
