/*
 * Runs the foreground service that keeps an ongoing call or room notification on screen. Callers
 * start it with basla, passing display texts and a start time, and stop it with dayan. Each start
 * reaches onStartCommand, which rebuilds the notification and calls startForeground under the same
 * notification id, so repeated starts update one notification instead of adding more. The call
 * layout shows a chronometer counting from t0 and an end button that broadcasts KxZengEmr.BITIR;
 * the room layout sends the same broadcast from a "Çıx" button. onDestroy removes the notification
 * together with the service.
 */
package az.kalxoz.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

/**
 * Davam edən zəng (və ya otaq) üçün ön plan xidməti və onun bildirişi.
 * stopService() çağrılanda onDestroy bildirişi də götürür.
 */
public class KxZengServis extends Service {

    /**
     * Notification id shared by both layouts, so switching between call and room replaces the
     * notification rather than stacking a second one.
     */
    static final int BILDIRIS = 7702;
    /**
     * Chronometer base in epoch milliseconds, where 0 means not yet set. It lives in the service
     * instance, so later starts without sifirla keep counting from the first start.
     */
    private long t0 = 0;

    /** Zəng bildirişi ilə başladır (otaq=false). */
    public static void basla(Context c, String nick, String hal, boolean sifirla) {
        basla(c, nick, hal, sifirla, false);
    }

    public static void basla(Context c, String nick, String hal, boolean sifirla, boolean otaq) {
        // t0 is taken when basla is called, so the chronometer counts from the request, not from
        // when the service receives the intent.
        Intent in = new Intent(c, KxZengServis.class)
                .putExtra("nick", nick).putExtra("hal", hal)
                .putExtra("t0", System.currentTimeMillis())
                .putExtra("sifirla", sifirla)
                .putExtra("otaq", otaq);
        // Start failures are swallowed, so the caller gets no signal that the service did not
        // start.
        try {
            if (Build.VERSION.SDK_INT >= 26)
                ChannelBuilder.startForegroundService(c, in);
            else
                c.startService(in);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stopping leads to onDestroy, which takes the notification down; exceptions are ignored.
     */
    public static void dayan(Context c) {
        try {
            c.stopService(new Intent(c, KxZengServis.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent in, int fl, int id) {
        // The defaults cover a null intent as well as missing extras; for example, a null nick
        // shows "Kalxoz".
        String nick = in != null && in.getStringExtra("nick") != null ? in.getStringExtra("nick") : "Kalxoz";
        String hal = in != null && in.getStringExtra("hal") != null ? in.getStringExtra("hal") : "Zəng gedir";
        boolean otaq = in != null && in.getBooleanExtra("otaq", false);
        // Example: a first start at 10:00 sets t0; a later start at 10:05 without sifirla only
        // changes the texts and the chronometer keeps showing 5 minutes, while sifirla restarts it
        // from the new t0. A null intent falls back to the current time.
        if (t0 == 0 || (in != null && in.getBooleanExtra("sifirla", false)))
            t0 = in != null ? in.getLongExtra("t0", System.currentTimeMillis()) : System.currentTimeMillis();

        // Tapping the notification brings MainActivity forward, and SINGLE_TOP delivers it to
        // onNewIntent when the activity is already on top. The request codes 7702 and 7703 keep
        // the activity and broadcast PendingIntents apart.
        PendingIntent ac = PendingIntent.getActivity(this, 7702,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent bit = PendingIntent.getBroadcast(this, 7703,
                new Intent(this, KxZengEmr.class).setAction(KxZengEmr.BITIR),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? ChannelBuilder.newBuilder(this)
                : new Notification.Builder(this);

        if (otaq) {
            // Otaq bildirişi: xronometrsiz, "Çıx" düyməsi ilə.
            b.setSmallIcon(R.drawable.ic_stat_kalxoz).setColor(0xFF2B752B)
                    .setContentTitle(nick).setContentText(hal)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true).setContentIntent(ac)
                    .setShowWhen(false).setUsesChronometer(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setGroup("kx_zeng_davam")
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(this, R.drawable.ic_stat_kalxoz), "Çıx", bit).build());
            // Both branches call startForeground under the phone-call service type on API 29 and
            // up; if the platform refuses, the service stops itself rather than running in the
            // background.
            try {
                if (Build.VERSION.SDK_INT >= 29)
                    startForeground(BILDIRIS, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                else
                    startForeground(BILDIRIS, b.build());
            } catch (Exception e) {
                stopSelf();
            }
            // START_NOT_STICKY means the system does not recreate the service after killing it
            // unless new start requests are pending.
            return START_NOT_STICKY;
        }

        b.setSmallIcon(R.drawable.ic_stat_kalxoz).setColor(0xFF2B752B)
                .setContentTitle(nick).setContentText(hal)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true).setContentIntent(ac)
                .setUsesChronometer(true).setWhen(t0)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setGroup("kx_zeng_davam");
        // Android 12+ (API 31): sistemin CallStyle görünüşü, bitirmə düyməsi ilə.
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and up, CallStyle supplies its own hang-up button bound to bit, so the
            // explicit "Bitir" action is only added on older versions.
            Person karsi = new Person.Builder().setName(nick).setImportant(true).build();
            Notification.CallStyle cs = Notification.CallStyle.forOngoingCall(karsi, bit);
            b.setStyle(cs);
        } else {
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_stat_kalxoz), "Bitir", bit).build());
        }
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(BILDIRIS, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            else
                startForeground(BILDIRIS, b.build());
        } catch (Exception e) {
            // Ön plan xidməti başlaya bilmirsə xidməti dayandır.
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
