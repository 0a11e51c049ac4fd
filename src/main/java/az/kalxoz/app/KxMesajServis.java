/*
 * Routes each incoming Firebase data message by its "n" key: the two call kinds go to KxZeng, and
 * every other message and each new token go to the Capacitor push plugin.
 */
package az.kalxoz.app;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase mesajlarının qəbulçusu: zəng mesajlarını KxZeng-ə,
 * qalanını PushNotificationsPlugin-ə ötürür.
 */
public class KxMesajServis extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message without "n" gets null here and falls through to the plugin.
        String n = data.get("n");

        if ("zeng_gelen".equals(n)) {
            // Returning here keeps call messages from ever reaching the plugin.
            KxZeng.gelen(getApplicationContext(), data);
            return;
        }
        if ("zeng_son".equals(n)) {
            KxZeng.son(getApplicationContext(), data);
            return;
        }

        // Qalanı — Capacitor-un adi yolu
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        PushNotificationsPlugin.onNewToken(token);
    }
}
