/*
 * Checks how call and message notifications pick their ids, titles, channels and categories, by
 * sending pushes through MessagingTest.push and reading the shadow NotificationManager.
 */
package ai.elsator.app;

import static ai.elsator.app.MessagingTest.notifications;
import static ai.elsator.app.MessagingTest.push;
import static ai.elsator.app.MessagingTest.savedIntent;
import static org.junit.Assert.assertEquals;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;

public class CallNotifierTest extends AppTest {
    @Test
    public void callIdsAndFallbacks() {
        // A null callId and an empty one map to the same notification id.
        assertEquals(CallNotifier.notificationId(null), CallNotifier.notificationId(""));
        // A blank actor name falls back to the default caller title checked below.
        push("type", "call", "callId", "a", "actorName", "  ");
        Notification n = notifications().getNotification(CallNotifier.notificationId("a"));
        assertEquals("Собеседник", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Входящий звонок · ilm ai", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageIdsChannelsAndCategories() throws Exception {
        // Without a title or tag: the app's name, and the id of its tag.
        push("ilm_draw", "1", "body", "x", "notifType", "broadcast");
        // The id is the hash of "push:" plus the tag, and with no tag the app's name takes the
        // tag's place.
        Notification n = notifications().getNotification("push:ilm ai".hashCode());
        assertEquals("ilm ai", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_RECOMMENDATION, n.category);
        // One tag, one notification, whose tap carries the latest payload; the payload picks the channel.
        push("ilm_draw", "1", "title", "A", "tag", "chat", "channel", CallNotifier.CHANNEL_CALLS);
        push("ilm_draw", "1", "title", "B", "tag", "chat", "channel", CallNotifier.CHANNEL_CALLS);
        // Two: the broadcast one from above, plus one for tag chat, since the second chat push
        // replaced the first instead of adding a third.
        assertEquals(2, notifications().size());
        n = notifications().getNotification("push:chat".hashCode());
        assertEquals(CallNotifier.CHANNEL_CALLS, n.getChannelId());
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        assertEquals("B", new JSONObject(savedIntent(n.contentIntent).getStringExtra(CallNotifier.EXTRA_PUSH)).getString("title"));
    }
}
