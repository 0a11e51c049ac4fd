/*
 * Sets up the app's notification channels on API 26 and up. qur deletes the old v1 ids, creates
 * three channels with sound through kanal, and creates one silent channel inline. sesUnvani turns
 * a raw resource id into the sound Uri that kanal attaches. Each create is skipped when a channel
 * with that id already exists, so qur can run repeatedly.
 */
package az.kalxoz.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Bildiriş kanalları.
 *
 * Android kanalın səsini yaradılanda bağlayır və onu sonradan dəyişmək
 * olmur — yalnız yenisini yaratmaqla. Odur ki kanal ID-ləri versiyalıdır (_v2).
 */
final class KxKanallar {

    /** Zənglər kanalı. */
    static final String ZENG = "kx_zeng_v2";
    /** Mesajlar kanalı. */
    static final String MESAJ = "kx_mesaj_v2";
    /** Ferma xəbərləri kanalı. */
    static final String FERMA = "kx_ferma_v2";
    /** Davam edən zəng üçün kanal. */
    static final String DAVAM = "kx_zeng_davam_v1";

    /** Köhnə (v1) kanallar — qur() onları silir. */
    private static final String[] KOHNE = {"kx_zeng_v1", "kx_mesaj_v1", "kx_ferma_v1"};

    private KxKanallar() { }

    private static void kanal(NotificationManager nm, Context ctx, String id, String ad, String aciqlama,
                              int oncelik, int sesRes, int sesTipi, long[] melohra) {
        // An existing channel is left as it is, so changes to sound, vibration or importance here
        // only take effect for ids not yet created.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, ad, oncelik);
        ch.setDescription(aciqlama);
        ch.setSound(sesUnvani(ctx, sesRes), new AudioAttributes.Builder()
                .setUsage(sesTipi)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        // The pattern starts with a delay and then alternates on and off in milliseconds.
        ch.setVibrationPattern(melohra);
        ch.enableLights(true);
        ch.setLightColor(0xFF2FB84F);
        ch.setShowBadge(true);
        // Kilidli ekranda məzmun görünsün
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    public static void qur(Context ctx) {
        // Notification channels do not exist below API 26, so nothing is done there.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        for (String kohne : KOHNE) {
            // Each delete has its own try, so one failure neither skips the others nor stops
            // channel creation.
            try { nm.deleteNotificationChannel(kohne); } catch (Exception ignore) { }
        }

        kanal(nm, ctx, ZENG, "Zənglər",
                "Səsli və görüntülü zənglər",
                NotificationManager.IMPORTANCE_HIGH, R.raw.kx_zeng,
                AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                new long[]{0, 900, 700, 900, 700, 900, 700, 900});

        kanal(nm, ctx, MESAJ, "Mesajlar",
                "Şəxsi mesajlar və Sistem məktubları",
                NotificationManager.IMPORTANCE_HIGH, R.raw.kx_mesaj,
                AudioAttributes.USAGE_NOTIFICATION,
                new long[]{0, 250, 150, 250});

        kanal(nm, ctx, FERMA, "Ferma xəbərləri",
                "Məhsul hazırdır, Otlaq, Zirzəmi, Hovuzlar",
                NotificationManager.IMPORTANCE_HIGH, R.raw.kx_bildiris,
                AudioAttributes.USAGE_NOTIFICATION,
                new long[]{0, 200});

        // High importance but no sound and no vibration; it is built inline because kanal always
        // sets both.
        if (nm.getNotificationChannel(DAVAM) == null) {
            NotificationChannel ch = new NotificationChannel(DAVAM, "Diqqət",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Tənəffüsdə üç düymə ilə soruşur — yoxlanıb rədd edilir");
            ch.setSound(null, null);          // cingilti YOX
            ch.enableVibration(false);        // titrəmə YOX
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
    }

    /** res/raw-dakı səs — APK-nın daxilindən, ayrıca yüklənmir */
    public static Uri sesUnvani(Context ctx, int ref) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + ctx.getPackageName() + "/raw/" + ctx.getResources().getResourceEntryName(ref));
    }
}
