package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class f0_2 {
    private f0_2() {
    }

    /** API 29: the call service in the foreground, with the phone-call type the manifest declares. */
    public static void o(Service service, Notification notification) {
        service.startForeground(7702, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }
}
