/*
 * Reacts to the app's own update broadcast. It first runs KxKanallar.qur, then tries to bring
 * MainActivity forward, and 2.5 seconds later posts a notification to open the app if
 * MainActivity.acik is still false. goAsync keeps the broadcast pending across that delay until
 * notifyIfHidden finishes it.
 */
package az.kalxoz.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** Tətbiq yeniləndikdən sonra (MY_PACKAGE_REPLACED) onu yenidən açır;
 *  Activity açılmayıbsa bildiriş göstərir. */
public class KxYenilendi extends BroadcastReceiver {

    /**
     * Used both as the notification id and as the PendingIntent request code, so a repeated update
     * replaces the earlier notification.
     */
    static final int BILDIRIS = 7701;

    /** Activity açıq deyilsə bildiriş göstər; hər halda goAsync nəticəsini bitir. */
    private static void notifyIfHidden(Context ctx, PendingResult res) {
        try {
            // Read after the delay, so it reflects whether the activity launch in onReceive took
            // effect.
            if (!MainActivity.acik) {
                bildir(ctx);
            }
        } finally {
            // Finishing in finally releases the broadcast even if bildir throws.
            res.finish();
        }
    }

    private static void bildir(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        PendingIntent toxun = PendingIntent.getActivity(
                ctx,
                BILDIRIS,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // From Android O a notification needs a channel, so the builder comes from ChannelBuilder
        // there.
        Notification.Builder b = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? ChannelBuilder.defaultBuilder(ctx)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_kalxoz)
                .setColor(0xFF2B752B)
                .setContentTitle("Kalxoz yeniləndi")
                .setContentText("Açmaq üçün toxunun")
                .setContentIntent(toxun)
                .setAutoCancel(true);
        // Failures from notify are swallowed; notifyIfHidden still finishes the broadcast.
        try {
            nm.notify(BILDIRIS, b.build());
        } catch (Exception ignore) { }
    }

    @Override
    public void onReceive(Context ctx, Intent in) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(in.getAction())) return;
        Context app = ctx.getApplicationContext();
        // Runs before any notification in bildir can be built.
        KxKanallar.qur(app);
        try {
            // The activity start may fail from a background receiver; that is ignored and the
            // delayed notification serves as the fallback.
            app.startActivity(new Intent(app, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (Exception ignore) { }

        // Activity-yə açılmaq üçün vaxt ver, sonra yoxla
        PendingResult res = goAsync();
        // 2500 ms gives the activity time to set acik before the check runs.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> notifyIfHidden(app, res), 2500);
    }
}
