// Stand-in for the Capacitor push notifications plugin (@capacitor/push-notifications), which is
// Capacitor code that no registry here serves in a linkable form: hands Firebase messages and new
// tokens to the page's listeners.
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {

    private static volatile PushNotificationsPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    public static void sendRemoteMessage(RemoteMessage message) {
        PushNotificationsPlugin p = instance;
        if (p == null) return;
        JSObject data = new JSObject();
        for (Map.Entry<String, String> e : message.getData().entrySet()) data.put(e.getKey(), e.getValue());
        p.notifyListeners("pushNotificationReceived", new JSObject().put("id", message.getMessageId()).put("data", data), false);
    }

    public static void onNewToken(String token) {
        PushNotificationsPlugin p = instance;
        if (p != null) p.notifyListeners("registration", new JSObject().put("value", token), false);
    }
}
