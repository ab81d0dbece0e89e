package ai.elsator.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that lives for the duration of a call: shows the ongoing
 * "Идёт звонок" notification and holds a Wi‑Fi lock while the call runs.
 * The camera type is only requested when the camera permission is granted.
 */
public class IlmCallService extends Service {
    static final String CHANNEL_ONGOING = "ilm_ongoing_call";
    private static final String EXTRA_VIDEO = "video";
    private static final String EXTRA_TITLE = "title";
    private static final int NOTIFICATION_ID = 7310;

    private WifiManager.WifiLock wifiLock;

    /**
     * Without microphone permission this does nothing, and no foreground service runs during the
     * call.
     */
    static void start(Context ctx, boolean video, String title) {
        // The service runs as a microphone foreground service, so it needs the mic permission.
        if (!granted(ctx, Manifest.permission.RECORD_AUDIO)) return;
        Intent intent = new Intent(ctx, IlmCallService.class)
            .putExtra(EXTRA_VIDEO, video)
            .putExtra(EXTRA_TITLE, title);
        try {
            // After startForegroundService the service must call startForeground promptly, which
            // onStartCommand does before anything else.
            ContextCompat.startForegroundService(ctx, intent);
        } catch (Exception ignore) {
            // Foreground start not allowed right now; the call goes on without the service.
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, IlmCallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean video = intent != null && intent.getBooleanExtra(EXTRA_VIDEO, false);
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;

        // Promote mic|camera only when allowed (API 30+ and camera permission); the
        // type bitmask is ignored below 30, where we pass 0 → legacy type.
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Asking for the camera type without camera permission would make startForeground
            // fail.
            type = (video && granted(this, Manifest.permission.CAMERA))
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }

        Notification notification = buildNotification(title, video);
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
        } catch (Exception e) {
            try {
                // Retry with the microphone type alone.
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, notification,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
            } catch (Exception e2) {
                // If both attempts fail, the service stops itself rather than staying started but
                // not in the foreground.
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // A repeated start posts the notification again under the same id and keeps the lock
        // already held.
        holdWifi();
        // Not restarted if the process is killed.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String title, boolean video) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Created only if missing. Low importance keeps the ongoing-call notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
            && nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ONGOING, "Идущий звонок", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Пока идёт звонок: микрофон и камера работают при выключенном экране");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // Tapping brings back the existing MainActivity rather than stacking a new one.
        PendingIntent open = PendingIntent.getActivity(
            this, NOTIFICATION_ID,
            new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_elsator)
            .setColor(ContextCompat.getColor(this, R.color.ilm_brand))
            .setContentTitle(video ? "Идёт видеозвонок" : "Идёт звонок")
            .setContentText(title == null || title.isEmpty() ? "Нажмите, чтобы вернуться к звонку" : title)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(open);
        return builder.build();
    }

    /** Hold a Wi‑Fi lock so the Wi‑Fi connection stays up while the screen is off. */
    private void holdWifi() {
        if (wifiLock != null) return; // already held for this call
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            // The low-latency mode exists from API 29. Older versions use high-performance mode.
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wm.createWifiLock(mode, "elsator:call");
            // Without reference counting, one release frees the lock no matter how often it was
            // acquired.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        } catch (Exception ignore) {
            // Left null so a later start can try again.
            wifiLock = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // User swiped the app away mid-call — end cleanly.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (wifiLock != null) {
            try {
                if (wifiLock.isHeld()) wifiLock.release();
            } catch (Exception ignore) {}
            wifiLock = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    private static boolean granted(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
