package ai.elsator.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Extends the Capacitor push service to handle call and ilm_draw messages natively.
public class IlmMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        if ("call".equals(type)) {
            // A call arriving while the app is visible shows nothing here and is not passed on.
            if (!MainActivity.isVisible()) CallNotifier.showIncoming(this, data);
            return;
        }
        if ("call_cancel".equals(type)) {
            // Cancels regardless of visibility.
            CallNotifier.cancel(this, data.get("callId"));
            return;
        }
        // ilm_draw messages get a native notification while the app is not visible.
        if ("1".equals(data.get("ilm_draw")) && !MainActivity.isVisible()) {
            CallNotifier.showMessage(this, data);
            return;
        }
        // Everything else goes through the Capacitor push handler.
        super.onMessageReceived(remoteMessage);
    }
}
