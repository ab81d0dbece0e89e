/*
 * Builds and posts two kinds of notifications: incoming-call alerts whose full-screen, accept and
 * decline taps open MainActivity with the call payload as JSON, and push-message alerts whose tap
 * opens MainActivity with the push payload. Both paths call ensureChannels first, so the channels
 * exist before posting. Each call notification's id comes from notificationId, which cancel reuses
 * so a call's alert can be removed later. Message notifications use an id derived from the
 * payload's tag, so messages sharing a tag replace each other.
 */
package ai.elsator.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.Map;

import org.json.JSONObject;

/**
 * CallStyle notifications for incoming calls (with Accept/Decline buttons and a
 * full-screen intent) and high-importance notifications for push messages.
 */
public final class CallNotifier {
    public static final String CHANNEL_CALLS = "ilm_calls";
    public static final String CHANNEL_MESSAGES = "ilm_messages";
    public static final String ACTION_SHOW = "ai.elsator.app.CALL_SHOW";
    public static final String ACTION_ACCEPT = "ai.elsator.app.CALL_ACCEPT";
    public static final String ACTION_DECLINE = "ai.elsator.app.CALL_DECLINE";
    public static final String ACTION_OPEN_PUSH = "ai.elsator.app.OPEN_PUSH";
    public static final String EXTRA_CALL = "ilm_call";
    public static final String EXTRA_PUSH = "ilm_push";
    private static final long RING_TIMEOUT_MS = 45000L;

    private CallNotifier() {}

    /**
     * Creates the call and message channels on API 26+; below that, channels do not exist and the
     * builders' priority settings apply instead. Re-creating an existing channel id does not
     * change its sound, vibration or importance, so those settings only take effect on first
     * creation.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel calls = new NotificationChannel(
            CHANNEL_CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Входящие звонки: экран звонка и мелодия");
        calls.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        calls.enableVibration(true);
        // Vibration pattern entries alternate off and on durations in milliseconds: start at once,
        // buzz 800, pause 600, buzz 800, pause 600.
        calls.setVibrationPattern(new long[] { 0, 800, 600, 800, 600 });
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.setBypassDnd(false);
        nm.createNotificationChannel(calls);

        NotificationChannel messages = new NotificationChannel(
            CHANNEL_MESSAGES, "Сообщения и уведомления", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Новые сообщения, оценки, домашние задания и новости школы");
        messages.enableVibration(true);
        nm.createNotificationChannel(messages);
    }

    /**
     * Hashes the call id with a "call:" prefix, so showIncoming, cancel and activityIntent all
     * agree on one int per call. A null id hashes the same as an empty one.
     */
    public static int notificationId(String callId) {
        return ("call:" + (callId == null ? "" : callId)).hashCode();
    }

    /**
     * Silently does nothing without a non-empty callId, because the id keys both the notification
     * and its pending intents.
     */
    public static void showIncoming(Context ctx, Map<String, String> data) {
        String callId = data.get("callId");
        if (callId == null || callId.isEmpty()) return;
        ensureChannels(ctx);

        JSONObject callJson = new JSONObject();
        // Copies every payload entry into JSON for the activity intents. A put failure stops the
        // copy, and the entries copied so far are kept.
        try {
            for (Map.Entry<String, String> e : data.entrySet()) {
                callJson.put(e.getKey(), e.getValue());
            }
        } catch (Exception ignore) {}
        String callJsonStr = callJson.toString();

        String caller = nonEmpty(data.get("actorName"), "Собеседник");
        String callType = data.get("callType");
        boolean video = "video".equals(callType);

        // Distinct base values 1 to 3 give the full-screen, accept and decline intents separate
        // request codes for the same call.
        PendingIntent fullScreen = activityIntent(ctx, ACTION_SHOW, callJsonStr, callId, 1);
        PendingIntent accept = activityIntent(ctx, ACTION_ACCEPT, callJsonStr, callId, 2);
        PendingIntent decline = activityIntent(ctx, ACTION_DECLINE, callJsonStr, callId, 3);

        Person callerPerson = new Person.Builder().setName(caller).setImportant(true).build();

        Notification notification = new NotificationCompat.Builder(ctx, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_stat_elsator)
            .setColor(0xFF2F5BFF)
            .setContentTitle(caller)
            .setContentText(video ? "Входящий видеозвонок · ilm ai" : "Входящий звонок · ilm ai")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(RING_TIMEOUT_MS)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)
            .setStyle(NotificationCompat.CallStyle
                .forIncomingCall(callerPerson, decline, accept)
                .setIsVideo(video))
            .build();

        // Insistent makes the ringtone repeat until the notification is cancelled or opened. The
        // 45-second timeout removes the notification if nobody answers.
        notification.flags |= Notification.FLAG_INSISTENT;
        try {
            NotificationManagerCompat.from(ctx).notify(notificationId(callId), notification);
        } catch (SecurityException ignore) {
            // Notification permission not granted.
        }
    }

    /**
     * The payload may name any channel id through "channel". Only the two channels from
     * ensureChannels are created here.
     */
    public static void showMessage(Context ctx, Map<String, String> message) {
        ensureChannels(ctx);

        String title = nonEmpty(message.get("title"), "ilm ai");
        String body = message.get("body") == null ? "" : message.get("body");
        // With no tag, the title becomes the tag, so two untagged messages with the same title
        // share an id.
        String tag = nonEmpty(message.get("tag"), title);
        String channelId = nonEmpty(message.get("channel"), CHANNEL_MESSAGES);
        String type = message.get("notifType");
        String sender = message.get("sender");

        // Deliver the push payload to the app on tap.
        JSONObject pushJson = new JSONObject();
        try {
            for (Map.Entry<String, String> e : message.entrySet()) {
                pushJson.put(e.getKey(), e.getValue());
            }
        } catch (Exception ignore) {}
        // Used both as the PendingIntent request code and the notification id. With
        // FLAG_UPDATE_CURRENT, a newer message with the same tag replaces the older notification
        // and its tap payload.
        int requestCode = ("push:" + tag).hashCode();
        Intent openIntent = new Intent(ctx, MainActivity.class)
            .setAction(ACTION_OPEN_PUSH)
            .putExtra(EXTRA_PUSH, pushJson.toString())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(
            ctx, requestCode, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Only notifType "broadcast" is posted as a recommendation. Every other or missing type is
        // posted as a message.
        String category = "broadcast".equals(type)
            ? NotificationCompat.CATEGORY_RECOMMENDATION
            : NotificationCompat.CATEGORY_MESSAGE;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_elsator)
            .setColor(0xFF2F5BFF)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body)
                .setSummaryText(sender == null || sender.isEmpty() ? null : sender))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category)
            .setAutoCancel(true)
            .setContentIntent(open);

        try {
            NotificationManagerCompat.from(ctx).notify(requestCode, builder.build());
        } catch (SecurityException ignore) {
            // Notification permission not granted.
        }
    }

    /**
     * Uses the same id as showIncoming, so it removes that call's notification. A null or empty id
     * is ignored.
     */
    public static void cancel(Context ctx, String callId) {
        if (callId == null || callId.isEmpty()) return;
        NotificationManagerCompat.from(ctx).cancel(notificationId(callId));
    }

    private static PendingIntent activityIntent(Context ctx, String action, String callJson,
                                                String callId, int base) {
        Intent intent = new Intent(ctx, MainActivity.class).setAction(action)
            .putExtra(EXTRA_CALL, callJson)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // For example, if notificationId gives 10 and base is 2, the request code is 42.
        // Multiplying by 4 leaves the low two bits free for base, so different calls and actions
        // seldom share a code. Int overflow simply wraps.
        int requestCode = notificationId(callId) * 4 + base;
        return PendingIntent.getActivity(
            ctx, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Blank or whitespace-only values fall back, but a non-blank value is returned untrimmed.
     */
    private static String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }
}
