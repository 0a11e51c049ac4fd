/*
 * Connects the web layer to device notification settings, sound, vibration and the call service.
 * Each plugin method reads its arguments from the PluginCall and resolves it, either directly or
 * by handing it to bildirisAyari, which resolves it itself. The ringing player is kept in the
 * static zilMp so zilDayandir can stop it from any caller. load() stores the live instance in son
 * so the static hadise can push events to listeners. Settings screens are opened with fallbacks: a
 * specific screen first, then the app's general details page when startActivity throws.
 */
package az.kalxoz.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KxAyar")
public class KxAyarPlugin extends Plugin {

    /**
     * Volatile so the write in load() is seen by hadise on other threads; while it is still null,
     * hadise drops events.
     */
    static volatile KxAyarPlugin son;
    /**
     * The looping ringtone player, null when nothing rings; only zil assigns it, so one-shot
     * sounds from ses() are never held here.
     */
    private static MediaPlayer zilMp;

    /** Zəngi dayandırır: çalan səsi və titrəməni kəsir. */
    public static void zilDayandir(Context ctx) {
        // stop and release each sit in their own try so a throwing stop still lets release run;
        // resetting to null lets a second call go straight to the vibrator.
        if (zilMp != null) {
            try {
                zilMp.stop();
            } catch (Exception ignore) {}
            try {
                zilMp.release();
            } catch (Exception ignore) {}
            zilMp = null;
        }
        // Cancels whatever vibration is running, including the one-shot pattern from ses(), not
        // only the ringing loop.
        Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) vib.cancel();
    }

    /**
     * Plays a raw resource and returns the started player, or null if any step throws, after
     * releasing the half-built player. Only non-looping players get a completion listener.
     */
    private static MediaPlayer cal(Context ctx, int resId, int usage, boolean loop) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(usage)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(resId);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setLooping(loop);
            if (!loop) {
                mp.setOnCompletionListener(new PlayerCompletionListener());
            }
            // prepare() is synchronous, so start() can follow directly.
            mp.prepare();
            mp.start();
            return mp;
        } catch (Exception e) {
            try {
                mp.release();
            } catch (Exception ignore) {}
            return null;
        }
    }

    /**
     * Pattern values are millisecond durations, starting with a delay and then alternating on and
     * off; repeat is the index to loop from, or -1 for once. Example: {0, 900, 700} with 0 starts
     * at once, vibrates 900, pauses 700 and loops until cancelled. Returns quietly when there is
     * no vibrator.
     */
    private static void titre(Context ctx, long[] pattern, int repeat) {
        Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib == null || !vib.hasVibrator()) return;
        // API 26+ wraps the same pattern and repeat in a VibrationEffect; older levels pass them
        // directly.
        if (Build.VERSION.SDK_INT >= 26) {
            vib.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vib.vibrate(pattern, repeat);
        }
    }

    /** Köməkçi: istənilən yerdən UI-a hadisə göndərir. */
    public static void hadise(String ad, JSObject data) {
        // Reads son once into a local so the null check and the call use the same instance.
        KxAyarPlugin p = son;
        if (p != null) p.notifyListeners(ad, data, false);
    }

    @PluginMethod
    public void bildirisAyari(PluginCall call) {
        String pkg = getContext().getPackageName();
        Intent i;
        // Below API 26 the screen gets the package and uid under plain string extras instead of
        // EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT >= 26) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra("app_package", pkg)
                    .putExtra("app_uid", getContext().getApplicationInfo().uid);
        }
        // NEW_TASK is needed because the activity is started from a Context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            // bəzi cihazlarda ekran yoxdur — proqramın ümumi ayar ekranına düşürük
            Intent f = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)
            );
            f.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(f);
        }
        call.resolve();
    }

    @PluginMethod
    public void durum(PluginCall call) {
        // Builds one status snapshot for the UI. Keys set inside the AudioManager and API 26
        // blocks are absent when those are unavailable.
        JSObject o = new JSObject();
        Context ctx = getContext();
        o.put("acik", ctx.getSystemService(NotificationManager.class).areNotificationsEnabled());
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("kanal", 2);

        // Səs rejimi və zəng/bildiriş səs səviyyələri
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int r = am.getRingerMode();
            // Any ringer mode other than normal or vibrate is reported as "sessiz".
            o.put("rejim", r == AudioManager.RINGER_MODE_NORMAL ? "normal"
                    : r == AudioManager.RINGER_MODE_VIBRATE ? "titreme" : "sessiz");
            o.put("zengSes", am.getStreamVolume(AudioManager.STREAM_RING));
            o.put("zengMaks", am.getStreamMaxVolume(AudioManager.STREAM_RING));
            o.put("bildirisSes", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            o.put("bildirisMaks", am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getContext().getSystemService(NotificationManager.class);
            if (nm != null) {
                // Narahatlıq Qadağan (DND) rejimi
                o.put("dnd", nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL);

                // Zəng və Mesaj kanalları səslidirmi?
                String[][] ok = {{"zeng", KxKanallar.ZENG}, {"mesaj", KxKanallar.MESAJ}};
                for (String[] k : ok) {
                    // A channel counts as sounding only if it exists, has at least default
                    // importance and has a sound set; a missing channel yields false.
                    NotificationChannel ch = nm.getNotificationChannel(k[1]);
                    o.put(k[0] + "Kanal",
                            ch != null && ch.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                                    && ch.getSound() != null);
                }
                // Tam ekran (zəng) icazəsi — Android 14-dən
                o.put("tamEkran", Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent());
            }
        }

        // Xiaomi/Redmi/POCO istehsalçısı
        String ik = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER.toLowerCase();
        // MANUFACTURER is lowercased, with null becoming "", and matched by substring against
        // three brand names.
        o.put("xiaomi", ik.contains("xiaomi") || ik.contains("redmi") || ik.contains("poco"));
        call.resolve(o);
    }

    /** Bir kanalın öz ayar səhifəsini açır — istifadəçi səsi əl ilə qoyur. */
    @PluginMethod
    public void kanalAyari(PluginCall call) {
        String id = call.getString("id", KxKanallar.ZENG);
        // A missing id, or one outside the three known channel ids, falls back to ZENG; for
        // example "x" opens the ZENG channel.
        if (!KxKanallar.ZENG.equals(id) && !KxKanallar.MESAJ.equals(id) && !KxKanallar.FERMA.equals(id)) id = KxKanallar.ZENG;
        if (Build.VERSION.SDK_INT >= 26) {
            Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On success the call resolves and returns here. On failure, or below API 26,
            // bildirisAyari opens a broader screen and resolves the call itself.
            try {
                getContext().startActivity(i);
                call.resolve();
                return;
            } catch (Exception ignore) { }
        }
        // 8-dən aşağı və ya açılmadısa — proqramın ümumi səhifəsi
        bildirisAyari(call);
    }

    @PluginMethod
    public void kilidUstu(PluginCall call) {
        // Boolean.TRUE.equals treats a null argument as false.
        boolean ac = Boolean.TRUE.equals(call.getBoolean("ac", false));
        // The lock-screen change happens only when the host activity is MainActivity, and it runs
        // on the UI thread; the call resolves either way.
        if (getActivity() instanceof MainActivity) {
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).kilidUstu(ac));
        }
        call.resolve();
    }

    @Override
    public void load() {
        // Publishes this instance for hadise; a later load replaces it.
        son = this;
    }

    /** Bildiriş üçün qısa səs (səssiz rejimdə çalınmır). */
    @PluginMethod
    public void ses(PluginCall call) {
        String k = call.getString("ad", "kx_mesaj");
        // Only "kx_bildiris" picks that sound; any other name, including the default, plays
        // kx_mesaj.
        int res = "kx_bildiris".equals(k) ? R.raw.kx_bildiris : R.raw.kx_mesaj;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as normal mode. Normal mode plays the sound once, vibrate
        // mode vibrates 250 ms, pauses 150 and vibrates 250 once, and silent mode does nothing.
        int rejim = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        if (rejim == AudioManager.RINGER_MODE_NORMAL) {
            cal(getContext(), res, AudioAttributes.USAGE_NOTIFICATION, false);
        } else if (rejim == AudioManager.RINGER_MODE_VIBRATE) {
            titre(getContext(), new long[]{0, 250, 150, 250}, -1);
        }
        call.resolve();
    }

    /** Tam ekran intent icazəsi — Android 14 ("zəngi ekrana çıxar") */
    @PluginMethod
    public void tamEkranAyari(PluginCall call) {
        Intent i;
        // At API 34+ the dedicated full-screen-intent screen opens; below that, the app details
        // page.
        if (Build.VERSION.SDK_INT >= 34) {
            i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            // Delegates and returns, because bildirisAyari resolves the call itself.
            bildirisAyari(call);
            return;
        }
        call.resolve();
    }

    /** Xiaomi-nin proqram icazələri ekranını açır; alınmasa proqramın ümumi ayar səhifəsini. */
    @PluginMethod
    public void xiaomiIcaze(PluginCall call) {
        String pkg = getContext().getPackageName();
        // A vendor-specific permission editor action. Where no activity handles it, startActivity
        // throws and the general details page is tried instead.
        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
            return;
        } catch (Exception e) { /* ekran yoxdur — ümumi səhifəyə keçirik */ }
        Intent f = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failure here is swallowed, so the call still resolves.
        try {
            getContext().startActivity(f);
        } catch (Exception ignore) {}
        call.resolve();
    }

    /** Zəng xidmətini başladır. */
    @PluginMethod
    public void zengBasla(PluginCall call) {
        // Missing arguments fall back to these defaults, and a null boolean counts as false.
        KxZengServis.basla(getContext(),
                call.getString("nick", "Kalxoz"),
                call.getString("hal", "Zəng gedir"),
                Boolean.TRUE.equals(call.getBoolean("sifirla", false)),
                Boolean.TRUE.equals(call.getBoolean("otaq", false)));
        call.resolve();
    }

    @PluginMethod
    public void zengDayan(PluginCall call) {
        // Stops the call service, then switches the lock-screen display off on the UI thread if
        // the host is MainActivity.
        KxZengServis.dayan(getContext());
        if (getActivity() instanceof MainActivity) {
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).kilidUstu(false));
        }
        call.resolve();
    }

    /** Bildirişdən gələn zəng niyyətini qaytarır və sıfırlayır. */
    @PluginMethod
    public void zengNiyyet(PluginCall call) {
        // Read-and-clear: returns the stored call id and accept flag, then resets them to 0 and
        // false, so a repeat call gets those reset values until new ones are stored.
        JSObject o = new JSObject();
        o.put("zid", KxZeng.niyyetZid);
        o.put("qebul", KxZeng.niyyetQebul);
        KxZeng.niyyetZid = 0;
        KxZeng.niyyetQebul = false;
        call.resolve(o);
    }

    /** Zəng səsini çalır (ac=true, təkrarlanan) və ya dayandırır. */
    @PluginMethod
    public void zil(PluginCall call) {
        // ac defaults to true, so a call without arguments starts ringing.
        boolean ac = Boolean.TRUE.equals(call.getBoolean("ac", true));
        // Stopping first keeps repeated ac=true calls from stacking two players and makes ac=false
        // a plain stop.
        zilDayandir(getContext());
        if (ac) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int rejim = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
            if (rejim == AudioManager.RINGER_MODE_NORMAL) {
                // Sound plays only in normal mode; if cal fails, zilMp stays null.
                zilMp = cal(getContext(), R.raw.kx_zeng, AudioAttributes.USAGE_NOTIFICATION_RINGTONE, true);
            }
            // Vibration runs in both normal and vibrate mode: 900 ms on, 700 off, looping from
            // index 0 until zilDayandir cancels it.
            if (rejim != AudioManager.RINGER_MODE_SILENT) {
                titre(getContext(), new long[]{0, 900, 700}, 0);
            }
        }
        call.resolve();
    }
}
