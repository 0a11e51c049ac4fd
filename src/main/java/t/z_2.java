package t;

import android.app.NotificationManager;
import android.content.Context;

/** Notification manager of a context. */
public final class z_2 {
    public final NotificationManager b;

    public z_2(Context context) {
        this.b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
